/*
 * Bridges system audio focus changes to a FocusListener and to the playback service's broadcast
 * action. A full or transient loss records whether PlayerState reported playing and broadcasts a
 * pause. A later regain rebroadcasts the stored stream URL only if that flag was set, so getting
 * focus back does not restart audio that was already stopped. A duckable loss goes to the listener
 * alone.
 */
package com.calribex.whisperings;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import common.FocusListener;

class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    private AudioManager audioManager;
    private FocusListener callback;
    /**
     * Set only by a full or transient loss and cleared as soon as a regain uses it, so one loss
     * leads to at most one resume broadcast.
     */
    private boolean resumeAfterFocus = false;
    Context context;

    AudioFocusHandler(Context context, FocusListener callback) {
        this.audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        this.callback = callback;
        this.context = context;
    }

    /**
     * Asks for long-lived music-stream focus with this object as the listener; returns true only
     * when the request is granted outright.
     */
    boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Without a listener nothing is recorded or broadcast on any change, not even the pause.
        if (callback == null) {
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onFocusGained();
                if (resumeAfterFocus) {
                    resumeAfterFocus = false;
                    Intent intent = new Intent("com.calribex.whisperings.playservice").setPackage("com.calribex.whisperings");
                    intent.setAction("com.calribex.whisperings.playservice");
                    intent.putExtra("MediaUrl", PlayerState.getStreamUrl(context));
                    context.sendBroadcast(intent);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onFocusLost(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                if (PlayerState.playing) {
                    resumeAfterFocus = true;
                } else {
                    resumeAfterFocus = false;
                }
                callback.onFocusLost(false);
                Intent intent = new Intent("com.calribex.whisperings.playservice").setPackage("com.calribex.whisperings");
                intent.setAction("com.calribex.whisperings.playservice");
                intent.putExtra("MediaPause", true);
                context.sendBroadcast(intent);
                break;
        }
    }
}
