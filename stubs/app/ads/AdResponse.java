package app.ads;

/**
 * Stand-in for the ad SDK's response; the ad service is not rebuilt.
 */
public class AdResponse {
    public LoadResult result;
}
