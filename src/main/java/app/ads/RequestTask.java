/*
 * Runs an ad load off the main thread: the constructor stores the loader, request and callback,
 * and doInBackground passes the request to the loader's synchronous loadAd and returns its
 * LoadResult.
 */
package app.ads;

import android.os.AsyncTask;
import com.alimama.mobile.e;

final class RequestTask extends AsyncTask {
    private AdLoader loader;
    private e mCallback;
    private AdRequest request;

    public RequestTask(AdLoader loader, AdRequest requestMessage, e callback) {
        this.loader = loader;
        this.request = requestMessage;
        this.mCallback = callback;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        return this.loader.loadAd(this.request);
    }

    @Override
    protected final void onPostExecute(Object result) {
    }

    @Override
    protected final void onPreExecute() {
    }
}
