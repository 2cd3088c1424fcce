/*
 * Drives a full app start under Robolectric, used both as its own test and, through launch and
 * rows, by StartTest. launch registers the playback service's binder, starts the manifest's
 * launcher activity and pumps the main looper until that activity starts another one, which it
 * then builds. rows renders every adapter row to text. start prints those rows and draws the
 * resulting screen into a 720×1280 PNG, the pixel size of the xhdpi 360×640 dp configuration.
 */
package de.fenvomex.motorfm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host for a start of the app: Robolectric plays Android's part. It launches the launcher
 * activity of the manifest, follows the activity it starts, prints the rows that the playlist
 * screen shows and writes a PNG of that screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	/**
	 * Starts the launcher activity as Android does and returns the activity it hands on to. The
	 * playback service is created first, so that binding to it connects as it does on a device.
	 */
	public static Activity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The service must exist before the registration below, because its onBind binder is what
		// every later bindService for this component receives.
		PlaybackService service = Robolectric.buildService(PlaybackService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlaybackService.class),
				service.onBind(new Intent(app, PlaybackService.class)));
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// The manifest must declare a launcher activity; the first match is used, and an empty
		// list throws IndexOutOfBoundsException.
		ResolveInfo launcher = app.getPackageManager()
				.queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> splash = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Robolectric.buildActivity(splash, main).setup();
		Intent next = null;
		// This polls at most 300 times with 100 ms sleeps, about 30 s. Idling runs tasks posted to
		// the main thread, and the real sleep gives other threads time to finish. If nothing
		// starts in that time, next stays null and the getComponent call below throws
		// NullPointerException.
		for (int i = 0; i < 300 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app).getNextStartedActivity();
			if (next == null) Thread.sleep(100);
		}
		// Robolectric only records the started intent, so the target activity is built here from
		// the intent's component class name.
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		// Runs the tasks posted while the screen was created, so the list is filled before it is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The rows as the list shows them: each row's text views, joined by " - ". */
	public static String[] rows(MyListActivity activity) {
		ListAdapter adapter = activity.getListAdapter();
		String[] rows = new String[adapter.getCount()];
		for (int i = 0; i < rows.length; i++) {
			// A null convertView builds a fresh row. Each row must contain TextViews with the ids
			// time, label and label2.
			View row = adapter.getView(i, null, activity.getListView());
			StringBuilder line = new StringBuilder();
			for (int id : new int[] { R.id.time, R.id.label, R.id.label2 }) {
				CharSequence text = ((TextView) row.findViewById(id)).getText();
				// Empty texts are skipped, so " - " appears only between non-empty parts. For
				// example, "10:04", "A" and "" give "10:04 - A".
				if (text.length() > 0) line.append(line.length() > 0 ? " - " : "").append(text);
			}
			rows[i] = line.toString();
		}
		return rows;
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		for (String row : rows((MyListActivity) activity)) {
			System.out.println(row);
		}
		View decor = activity.getWindow().getDecorView();
		// EXACTLY fixes the size at 720×1280 px, which matches 360×640 dp at xhdpi's factor of 2.
		decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 720, 1280);
		Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(screen));
		File png = new File("target/start/playlist.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so Android ignores the quality value 100.
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
