/*
 * Exposes one static flag, read once at class load from SystemPropertyHelper.isDebuggable().
 */
package com.teltario.service.cloudstorage.dumgr;

public class DebugConfig {
    public static final boolean debugEnabled = SystemPropertyHelper.isDebuggable();
}
