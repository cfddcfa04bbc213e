/*
 * One-method callback that receives an effect state, a seconds value and an int position.
 */
package unnamed;

/**
 * Told when a row's seek bar is moved while it plays.
 */
public interface EffectActionListener {
	void onSeekChanged(PlaybackState state, int seconds, int position);
}
