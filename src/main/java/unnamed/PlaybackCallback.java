/*
 * One-method callback interface; resetPlayback takes no arguments and returns nothing.
 */
package unnamed;

public interface PlaybackCallback {
	void resetPlayback();
}
