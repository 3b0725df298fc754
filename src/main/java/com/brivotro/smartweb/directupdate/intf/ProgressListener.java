package com.brivotro.smartweb.directupdate.intf;

/**
 * Handles progress update to the user
 */
public interface ProgressListener {
	/**
	 * Called when progress is updated with a percent completed.
	 * @param progress Percent complete : 0-100
	 */
	public void onProgress(int progress);
}
