/*
 * Receives download progress as a percent of the expected length.
 */
package com.rennevik.main;

public interface ProgressListener {
	public void onProgress(int aProgress);
}
