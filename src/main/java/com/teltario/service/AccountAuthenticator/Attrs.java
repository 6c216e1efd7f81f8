/*
 * Declares no members at all; this final class holds no attribute ids.
 */
package com.teltario.service.AccountAuthenticator;

public final class Attrs {}
