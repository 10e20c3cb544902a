/*
 * Mutable static switches; HomeActivity reads updateCheckEnabled to decide whether to schedule the
 * Html update timer.
 */
package com.rennevik.main;

public final class AppFlags {
	public static boolean defaultEnabled = true;
	public static boolean updateCheckEnabled = true;
}
