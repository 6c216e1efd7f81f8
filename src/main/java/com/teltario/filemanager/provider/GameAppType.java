/*
 * App classifications, matched by ordinal against the _is_game column.
 */
package com.teltario.filemanager.provider;

public enum GameAppType {
    NOT_GAME_APP,
    GAME_APP,
    UNKNOWN
}
