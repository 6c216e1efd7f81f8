package com.teltario.service.cloudstorage.client;

import com.teltario.service.cloudstorage.dumgr.SystemPropertyHelper;

public class HcConstants {
	/**
	 * Gates debug logging only. isEnabled() always returns true, so feature checks never skip.
	 */
	public static final boolean enabled = SystemPropertyHelper.isDebuggable();

	public static final boolean isEnabled() {

		return true;
	}

	/**
	 * Whether the home cloud takes requests: true while it is enabled, which it always is.
	 */
	public static final boolean isStopState() {

		return isEnabled();
	}
}
