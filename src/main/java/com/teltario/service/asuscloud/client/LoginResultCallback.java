/*
 * Single-method callback that reports an outcome as true or false.
 */
package com.teltario.service.asuscloud.client;

public abstract interface LoginResultCallback {
    public abstract void onResult(boolean result);
}
