/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.teltario.filemanager.utility;

public class UtilityException extends RuntimeException {

    public UtilityException(String message) {
        super(message);
    }
}
