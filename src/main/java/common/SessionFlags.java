/*
 * Holds LISTEN_NONE, so a listener registered with this value receives no phone-state events.
 */
package common;

import android.telephony.PhoneStateListener;

/**
 * Phone-state events the player listens to.
 */
public class SessionFlags {
	public static final int value = PhoneStateListener.LISTEN_NONE;
}
