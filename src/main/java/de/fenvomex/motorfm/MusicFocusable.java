/*
 * Callbacks an implementer receives when audio focus is gained or lost.
 */
package de.fenvomex.motorfm;

public interface MusicFocusable {
    void onGainedAudioFocus();
    void onLostAudioFocus(boolean canDuck);
}
