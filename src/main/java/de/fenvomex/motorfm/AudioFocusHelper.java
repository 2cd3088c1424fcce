/*
 * Connects the platform's audio focus callbacks to a MusicFocusable: requestFocus and abandonFocus
 * register and unregister this object as the listener, and onAudioFocusChange turns each focus
 * code into a gain or loss call.
 */
package de.fenvomex.motorfm;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for music playback and passes focus changes on to a
 * MusicFocusable.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private AudioManager mAM;
	private MusicFocusable mFocusable;

	public AudioFocusHelper(Context ctx, MusicFocusable focusable) {
		mAM = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		mFocusable = focusable;
	}

	/**
	 * Returns true when the system granted the focus.
	 */
	public boolean requestFocus() {
		// Asks for lasting focus on the music stream; the same instance goes to abandonFocus, so
		// the system can match the two calls.
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
				mAM.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	/**
	 * Returns true when the focus was given up.
	 */
	public boolean abandonFocus() {
		return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Permanent and short losses both report false; only a loss that allows ducking reports
		// true; other codes are ignored.
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				mFocusable.onGainedAudioFocus();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				mFocusable.onLostAudioFocus(false);
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				mFocusable.onLostAudioFocus(true);
				break;
			default:
		}
	}
}
