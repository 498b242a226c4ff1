/*
 * Hands the given receiver component to the audio manager so that hardware media-button key events
 * are delivered to it.
 */
package com.calribex.whisperings;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Makes MusicIntentReceiver the receiver of media-button events.
 */
class MediaButtonRegistrar {
	static void register(AudioManager audioManager, ComponentName receiver) {
		audioManager.registerMediaButtonEventReceiver(receiver);
	}
}
