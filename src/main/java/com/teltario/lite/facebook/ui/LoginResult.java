/*
 * Possible outcomes of a login attempt, held in FBLoginActivity's loginState.
 */
package com.teltario.lite.facebook.ui;

enum LoginResult {
	NONE,
	SUCCESS,
	FAIL,
	PERMISSION_DENY,
	ACCOUNT_ERROR,
	CANCEL,
}
