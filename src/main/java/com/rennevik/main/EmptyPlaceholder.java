/*
 * Memberless class; HomeActivity.onResume constructs an instance without using it.
 */
package com.rennevik.main;

public final class EmptyPlaceholder {
}
