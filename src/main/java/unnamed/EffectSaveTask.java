/*
 * Adapts an EffectSaveCallback to an AsyncTask with no parameters, progress or result. Each
 * execute() call runs the three hooks in order. Because doInBackground runs off the main thread,
 * views must be touched only in the other two hooks.
 */
package unnamed;

import android.os.AsyncTask;

/**
 * Runs an EffectSaveCallback: onPreExecute and onPostExecute on the main thread, doInBackground
 * on a worker thread.
 */
public class EffectSaveTask extends AsyncTask<Void, Void, Void> {
	private final EffectSaveCallback callback;

	public EffectSaveTask(EffectSaveCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		callback.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		callback.doInBackground();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		callback.onPostExecute();
	}
}
