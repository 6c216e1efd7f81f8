/*
 * Handles taps on a BaseChoiceDialog's entries by reading the file from the tapped view's tag. A
 * nameless remote root folder sends a device-list request and selects its path. Any other VFile
 * starts a scan in the dialog.
 */
package com.teltario.filemanager.dialog;

import android.view.View;

import com.teltario.filemanager.utility.VFile;
import com.teltario.remote.utility.FileManagerProvider;
import com.teltario.remote.utility.RemoteVFile;
import com.teltario.service.cloudstorage.common.HandlerCommand.CloudStorageServiceHandlerMsg;

import java.io.File;

public class BaseChoiceItemClickListener implements View.OnClickListener {
    final BaseChoiceDialog dialog;

    public BaseChoiceItemClickListener(BaseChoiceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // A nameless remote root folder: request its child list and select its root
        if (v.getTag() instanceof RemoteVFile) {
            RemoteVFile folder = (RemoteVFile) v.getTag();
            // The root test needs all three: storage type 106, a null or empty name, and an
            // absolute path equal to the separator plus the storage name, such as "/Box" for
            // storage "Box".
            if (folder.getStorageType() == 106 &&
                    (folder.getName() == null || folder.getName().equals(""))
                    && folder.getAbsolutePath().equals(File.separator + folder.getStorageName())) {
                FileManagerProvider fileProvider = FileManagerProvider.getInstance(dialog.getActivity());
                fileProvider.sendRemoteRequest(folder.getStorageName(), null, null, folder.getStorageAddress(),
                        CloudStorageServiceHandlerMsg.MSG_APP_REQUEST_GET_DEVICE_LIST);
                dialog.selectPath(folder.getStorageName());
                // Returning here skips the scan step below for this folder.
                return;
            }
        }
        // A plain VFile is scanned only once the dialog has a current folder; otherwise the tap
        // does nothing.
        if (v.getTag() instanceof VFile) {
            if (null != dialog.currentFolder) {
                dialog.startScanFile((VFile) v.getTag(), 1);
            }
        }

    }
}
