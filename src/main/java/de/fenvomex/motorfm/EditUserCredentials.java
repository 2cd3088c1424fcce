/*
 * Builds the dialog's two fields in code each time it opens, filled from the stored values, so
 * reopening after a cancel shows the stored values again rather than what was typed.
 * NetworkerManager reads the same keys when it logs in.
 */
package de.fenvomex.motorfm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.fenvomex.motorfm.scrobbler.NetApp;

/**
 * Preference with a dialog for the user name and password of the scrobbling service. On OK both
 * are stored in MOTORFM_PRO_PREFS and the dirty flag tells the playlist to authenticate again.
 */
public class EditUserCredentials extends DialogPreference {

	private NetApp mNetApp;

	private EditText mUsername;
	private EditText mPassword;

	public EditUserCredentials(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNetApp(NetApp netApp) {
		this.mNetApp = netApp;
	}

	@Override
	protected View onCreateDialogView() {
		SharedPreferences prefs = getContext().getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// 16 dp turned into pixels: at density 2.0 the padding is 32 px on each side.
		int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);

		mUsername = new EditText(getContext());
		mUsername.setHint("User name");
		mUsername.setSingleLine(true);
		mUsername.setInputType(InputType.TYPE_CLASS_TEXT);
		mUsername.setText(prefs.getString("lastfm_user", ""));
		layout.addView(mUsername);

		mPassword = new EditText(getContext());
		mPassword.setHint("Password");
		mPassword.setSingleLine(true);
		// The password variation masks the input only when combined with the text class.
		mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		mPassword.setText(prefs.getString("lastfm_password", ""));
		layout.addView(mPassword);

		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// On cancel nothing is written, and on OK the dirty flag is set even when the values are
		// unchanged.
		if (positiveResult) {
			SharedPreferences.Editor editor = getContext().getSharedPreferences("MOTORFM_PRO_PREFS", Context.MODE_PRIVATE).edit();
			editor.putString("lastfm_user", mUsername.getText().toString());
			editor.putString("lastfm_password", mPassword.getText().toString());
			editor.putBoolean("dirty", true);
			// commit writes synchronously, so the values are stored by the time the dialog has
			// closed.
			editor.commit();
		}
	}
}
