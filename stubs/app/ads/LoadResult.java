package app.ads;

/**
 * Stand-in for the ad SDK's load outcome.
 */
public enum LoadResult {
    FAIL
}
