package com.teltario.service.cloudstorage;

/**
 * Told once when a CloudTask ends: 1 success, -1 the account needs authorization, 0 anything else.
 */
public interface CompletionListener {
	void onComplete(int flag);
}
