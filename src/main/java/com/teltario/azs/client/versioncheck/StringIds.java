/*
 * Fixed string resource ids that VersionChecker falls back to when the AZS package has no matching
 * string; the names passed with them match these field names.
 */
package com.teltario.azs.client.versioncheck;

public final class StringIds {
	public static final int alert_msg_azs_update = 2131230825;
	public static final int alert_msg_client_update = 2131230826;
	public static final int alert_msg_compatible = 2131230827;
	public static final int alert_msg_match = 2131230828;
	public static final int alert_cb_msg = 2131230824;
	public static final int alert_msg_not_found = 2131230829;
	public static final int alert_title = 2131230830;
	public static final int alert_title_update = 2131230831;
	/**
	 * VersionChecker looks vc_version up by name in the AZS resources, not through this id.
	 */
	public static final int vc_version = 2131231709;
}
