/*
 * Declares an empty final class with no members.
 */
package com.teltario.azs.client.versioncheck;

public final class AttrIds {
}
