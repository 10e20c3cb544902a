package app.ads;

/**
 * Stand-in for the ad SDK's request layer: the ad service is not rebuilt, so a request reaches no
 * ad server and returns no response.
 */
public class RequestBase {
    protected Object execute(AdRequest request, Class responseClass) {
        return null;
    }
}
