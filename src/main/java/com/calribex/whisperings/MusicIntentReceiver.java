/*
 * Turns media button broadcasts into the app's own remote control broadcasts for play/pause, next
 * and previous, addressed only to this package. Dedicated keys map one to one on their first down
 * event. The headset hook and combined play/pause key are timed to give three commands from one
 * button, and a long volume-up press also means previous. Timing is kept in two static fields so
 * it carries over from one call to the next.
 */
package com.calribex.whisperings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

public class MusicIntentReceiver extends BroadcastReceiver {

    /**
     * Uptime of the last first down of a headset hook, play/pause or volume-up key, shared by all
     * three and read on the matching up event.
     */
    private static long lastDownTime = 0;
    /**
     * Uptime of the last tap that produced play/pause; a tap that produces next does not update
     * it.
     */
    private static long lastTapTime = 0;

    @Override
    public void onReceive(Context context, Intent broadcastIntent) {
        Log.i("MusicIntentReceiver", ":onReceive()!!!!");

        String intentAction = broadcastIntent.getAction();
        Intent senderIntent = null;

        // Any other action is ignored, including the abort below.
        if (intentAction.equalsIgnoreCase(Intent.ACTION_MEDIA_BUTTON)) {
            KeyEvent keyEvent = broadcastIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            if (keyEvent == null) {
                return;
            }

            switch (keyEvent.getKeyCode()) {
                // Play, pause and stop all send the same play/pause toggle as the combined key, and
                // these single keys (next and previous too) act on the key's first down only.
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyEvent.getRepeatCount() > 0) break;
                    senderIntent = new Intent("com.calribex.whisperings.REMOTE_CONTROL_PLAYPAUSE_INTENT");
                    senderIntent.setPackage("com.calribex.whisperings");
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyEvent.getRepeatCount() > 0) break;
                    senderIntent = new Intent("com.calribex.whisperings.REMOTE_CONTROL_PLAYPAUSE_INTENT");
                    senderIntent.setPackage("com.calribex.whisperings");
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyEvent.getRepeatCount() > 0) break;
                    senderIntent = new Intent("com.calribex.whisperings.REMOTE_CONTROL_PLAYPAUSE_INTENT");
                    senderIntent.setPackage("com.calribex.whisperings");
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyEvent.getRepeatCount() > 0) break;
                    senderIntent = new Intent("com.calribex.whisperings.REMOTE_CONTROL_NEXT_INTENT");
                    senderIntent.setPackage("com.calribex.whisperings");
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyEvent.getRepeatCount() > 0) break;
                    senderIntent = new Intent("com.calribex.whisperings.REMOTE_CONTROL_PREV_INTENT");
                    senderIntent.setPackage("com.calribex.whisperings");
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    /* fall through */
                case KeyEvent.KEYCODE_HEADSETHOOK: {
                    // long press: previous, quick second tap: next, single tap: play/pause
                    long eventtime = SystemClock.uptimeMillis();

                    int action = keyEvent.getAction();
                    if (action == KeyEvent.ACTION_DOWN) {
                        // Auto-repeat downs while the button is held keep the first down time, so
                        // hold length is measured from the initial press.
                        if (keyEvent.getRepeatCount() <= 0) {
                            lastDownTime = eventtime;
                        }
                        break;
                    } else if (action == KeyEvent.ACTION_UP) {
                        // Times come from the moment of receipt, not the key event's own
                        // timestamp. Example: down at 10000 and up at 11200 gives 1200, which is
                        // at least 1000, so previous. A short press released at 10300 after a
                        // play/pause tap at 9900 gives 400, at most 500, so next. A further short
                        // press released at 10600 is 700 after 9900, so play/pause again.
                        if (eventtime - lastDownTime >= 1000) {
                            senderIntent = new Intent("com.calribex.whisperings.REMOTE_CONTROL_PREV_INTENT");
                            senderIntent.setPackage("com.calribex.whisperings");
                        } else if (eventtime - lastTapTime <= 500) {
                            senderIntent = new Intent("com.calribex.whisperings.REMOTE_CONTROL_NEXT_INTENT");
                            senderIntent.setPackage("com.calribex.whisperings");
                        } else {
                            senderIntent = new Intent("com.calribex.whisperings.REMOTE_CONTROL_PLAYPAUSE_INTENT");
                            senderIntent.setPackage("com.calribex.whisperings");
                            lastTapTime = eventtime;
                        }
                        break;
                    }
                    break;
                }
                // Writes the same lastDownTime as the headset keys; a press under 1000 ms sends
                // nothing here.
                case KeyEvent.KEYCODE_VOLUME_UP: {
                    long eventtime = SystemClock.uptimeMillis();
                    int action = keyEvent.getAction();
                    if (action == KeyEvent.ACTION_DOWN) {
                        if (keyEvent.getRepeatCount() <= 0) {
                            lastDownTime = eventtime;
                        }
                    } else if (action == KeyEvent.ACTION_UP) {
                        if (eventtime - lastDownTime >= 1000) {
                            senderIntent = new Intent("com.calribex.whisperings.REMOTE_CONTROL_PREV_INTENT");
                            senderIntent.setPackage("com.calribex.whisperings");
                        }
                    }
                    break;
                }
            }

            // Runs for every media button event, whether or not a command was mapped, so
            // lower-priority receivers of an ordered broadcast never see it.
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
            if (senderIntent != null) {
                context.sendBroadcast(senderIntent);
            }
        }
    }
}
