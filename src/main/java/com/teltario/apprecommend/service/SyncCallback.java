package com.teltario.apprecommend.service;

/** Receives the result (1 success, 2 failure) of a sync of one apps source. */
interface SyncCallback {
	void onSyncResult( int appsSource, int resultStatus );
}
