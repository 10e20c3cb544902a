package com.alimama.mobile;

/**
 * Stand-in for the ad SDK's callback type that AdLoader and RequestTask hold; no member is called.
 */
public interface e {
}
