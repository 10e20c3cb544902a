package com.rennevik.videos;

/**
 * Holds no entries: the app declares no custom attributes of its own.
 */
public final class R$attr {
}
