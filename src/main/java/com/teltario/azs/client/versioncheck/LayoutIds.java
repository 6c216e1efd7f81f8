/*
 * Holds the layout resource id that showUpdateDialog inflates as the dialog body.
 */
package com.teltario.azs.client.versioncheck;

public final class LayoutIds {
	public static final int azs_vc_dialog = 2130968643;
}
