/*
 * Adds nothing to RemoteControlClient; the PendingIntent passed in is fired when its lock-screen
 * media buttons are pressed.
 */
package common;

import android.app.PendingIntent;
import android.media.RemoteControlClient;

/**
 * Lock-screen remote-control client, driven by the media-button PendingIntent.
 */
public class SessionState extends RemoteControlClient {
	public SessionState(PendingIntent mediaButtonIntent) {
		super(mediaButtonIntent);
	}
}
