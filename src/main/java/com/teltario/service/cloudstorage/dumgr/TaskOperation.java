/*
 * A TaskGroup that also keeps an operation id and its AsusWebStorage;
 * AsusWebStorageIOTask.getOperationId reads the id through its task group.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;

final class TaskOperation extends TaskGroup {
    private String operationId;
    final AsusWebStorage storage;

    public TaskOperation(AsusWebStorage storage, Context context, String groupName, String operationId) {
        super(context, storage.getServiceType(), groupName);
        this.operationId = null;
        this.storage = storage;
        this.operationId = operationId;
    }

    public String getOperationId() {
        return this.operationId;
    }
}
