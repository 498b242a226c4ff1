/*
 * Callback pair for audio focus being regained, or lost with a flag that marks a temporary loss.
 */
package common;

/**
 * Told of audio focus changes by AudioFocusHandler.
 */
public interface FocusListener {
	void onFocusGained();

	void onFocusLost(boolean isTransient);
}
