/*
 * Registers the given client with the audio manager so the lock screen shows its metadata and
 * transport controls.
 */
package common;

import android.media.AudioManager;

/**
 * Registers the lock-screen remote-control client with the audio manager.
 */
public class SessionRegistrar {
	public static void register(AudioManager audioManager, SessionState sessionState) {
		audioManager.registerRemoteControlClient(sessionState);
	}
}
