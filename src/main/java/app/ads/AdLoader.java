/*
 * Loads an ad for a request either synchronously or through a background task that runs the same
 * synchronous load; an exception while starting that task is logged, not thrown.
 */
package app.ads;

import com.alimama.mobile.e;

public class AdLoader extends RequestBase {
    private static final String logTag = AdLoader.class.getName();

    public final LoadResult loadAd(AdRequest adRequest) {
        AdResponse response = (AdResponse) execute(adRequest, AdResponse.class);
        // A missing response becomes FAIL, so callers get a result rather than null.
        if (response == null) {
            return LoadResult.FAIL;
        }
        return response.result;
    }

    public void loadAdAsync(AdRequest adRequest, e callback) {
        try {
            new RequestTask(this, adRequest, callback).execute();
        } catch (Exception ex) {
            DebugLog.logErrorWithStack(logTag, "", ex);
        }
    }
}
