/*
 * Two-value enum of sync states: Updating and End.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

public enum SyncState {

    Updating,
    End;
}
