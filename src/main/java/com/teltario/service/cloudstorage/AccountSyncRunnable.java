package com.teltario.service.cloudstorage;

/**
 * Run on its own thread when the device's accounts changed: drops the data of accounts that are
 * gone from the data provider's database.
 */
final class AccountSyncRunnable implements Runnable {
	final CloudStorageService service;

	AccountSyncRunnable(CloudStorageService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.updateAccountsInDatabase();
	}
}
