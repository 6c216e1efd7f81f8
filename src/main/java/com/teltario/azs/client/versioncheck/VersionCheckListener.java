package com.teltario.azs.client.versioncheck;

/**
 * The listener interface for receiving push button events.
 * The class that is interested in processing the button push events
 * from the alert dialog implements this interface. The listener
 * object created from that class is then passed to
 * "VersionChecker.showUpdateDialog" method.
 */
public interface VersionCheckListener {

	/**
	 * Called when positive button clicked.
	 *
	 * @param mode Value is the same as the return value of 'VersionChecker.checkVersion'.
	 */
	void onPositive(int mode);

	/**
	 * Called when negative button clicked.
	 *
	 * @param mode Value is the same as the return value of 'VersionChecker.checkVersion'.
	 */
	void onNegative(int mode);
}
