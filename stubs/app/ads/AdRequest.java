package app.ads;

/**
 * Stand-in for the ad SDK's request; the ad service is not rebuilt.
 */
public class AdRequest {
}
