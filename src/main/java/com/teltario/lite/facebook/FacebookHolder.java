/*
 * Declares a final class with no members, so it carries no state and can't be subclassed.
 */
package com.teltario.lite.facebook;

public final class FacebookHolder {
}
