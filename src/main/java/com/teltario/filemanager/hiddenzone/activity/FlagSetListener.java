package com.teltario.filemanager.hiddenzone.activity;

/**
 * Told when a flag is set: HiddenZoneFlagListener marks the hidden zone's page (flagSet) with it.
 */
public interface FlagSetListener {
    void onFlagSet();
}
