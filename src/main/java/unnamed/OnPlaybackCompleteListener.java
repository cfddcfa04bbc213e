/*
 * VoicePlayer posts this to the main thread from its end-of-stream sync.
 */
package unnamed;

/**
 * Called when a VoicePlayer reaches the end of its file.
 */
public interface OnPlaybackCompleteListener {
	void onPlaybackComplete();
}
