/*
 * Fixed view ids; showUpdateDialog puts the dialog message into tv.
 */
package com.teltario.azs.client.versioncheck;

public final class ViewIds {
	public static final int tv = 2131755312;
	public static final int cb = 2131755313;
}
