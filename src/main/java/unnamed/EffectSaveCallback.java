/*
 * The caller implements these and hands them to EffectSaveTask, which calls the three in order.
 */
package unnamed;

/**
 * The three steps of an EffectSaveTask: before, in the background, after.
 */
public interface EffectSaveCallback {
	void onPreExecute();

	void doInBackground();

	void onPostExecute();
}
