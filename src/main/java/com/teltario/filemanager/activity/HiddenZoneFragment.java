package com.teltario.filemanager.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Toast;

import com.teltario.filemanager.R;
import com.teltario.filemanager.adapter.DisplayItem;
import com.teltario.filemanager.functionaldirectory.CapacityCheckTask;
import com.teltario.filemanager.functionaldirectory.DirectoryProvider;
import com.teltario.filemanager.functionaldirectory.FileDeleter;
import com.teltario.filemanager.functionaldirectory.RecycleType;
import com.teltario.filemanager.functionaldirectory.hiddenzone.HiddenZoneEntry;
import com.teltario.filemanager.functionaldirectory.hiddenzone.HiddenZoneManager;
import com.teltario.filemanager.functionaldirectory.recyclebin.RecycleBinManager;
import com.teltario.filemanager.paste.CopyProgressInfo;
import com.teltario.filemanager.paste.EditState;
import com.teltario.filemanager.paste.PasteController;
import com.teltario.filemanager.utility.VFile;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * The hidden zone's page (tag "HiddenZoneFragment"), shown once its PIN was entered: the hidden
 * items of all storages. A tap checks an item and starts the edit mode (EditModeCallback2):
 * moving or copying brings the items back to their former folder, deleting puts them into the
 * recycle bin. The workers report to handler.
 */
public class HiddenZoneFragment extends FunctionalDirectoryFragment<HiddenZoneEntry> {
    Context context;
    ActionMode actionMode;
    /** Where the items of a move or copy go. */
    VFile targetFolder;
    /** Set by HiddenZoneFlagListener. */
    boolean flagSet;
    final PasteProgressHandler handler = new PasteProgressHandler(this);

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        context = getActivity();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    DirectoryProvider<HiddenZoneEntry> provider() {
        return HiddenZoneManager.getInstance();
    }

    @Override
    public void onItemsLoaded(List<HiddenZoneEntry> items) {
        showItems(items, R.string.hidden_zone_empty);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.toggle(position);
        int checked = adapter.getSelectedItems().size();
        if (actionMode == null && checked > 0) {
            getActivity().startActionMode(new EditModeCallback2(this));
        } else if (actionMode != null && checked == 0) {
            actionMode.finish();
            actionMode = null;
        } else if (actionMode != null) {
            actionMode.invalidate();
        }
    }

    VFile[] getSelectedFiles(Iterator<DisplayItem> items, int count) {
        VFile[] files = new VFile[count];
        for (int i = 0; i < count; i++) {
            files[i] = ((HiddenZoneEntry) items.next()).getFile();
        }
        return files;
    }

    /** Puts the items into the recycle bin, from where they go back into the hidden zone. */
    void deleteFiles(final VFile[] files) {
        EditState.inProgress = true;
        new Thread(new Runnable() {
            public void run() {
                CopyProgressInfo result = FileDeleter.getInstance(RecycleType.RECYCLE_BIN, handler).deleteFiles(files, false);
                EditState.inProgress = false;
                handler.obtainMessage(0, result.status == 0 ? 1 : 0, 0, files).sendToTarget();
            }
        }, "DeleteThread").start();
    }

    /** Moves (or copies) the checked items to the former folder of the first, once they fit there. */
    static void startPaste(HiddenZoneFragment fragment, int actionId) {
        Iterator<DisplayItem> items = fragment.adapter.getSelectedItems().values().iterator();
        HiddenZoneEntry first = (HiddenZoneEntry) fragment.adapter.getSelectedItems().values().iterator().next();
        VFile[] files = fragment.getSelectedFiles(items, fragment.adapter.getSelectedItems().size());
        fragment.targetFolder = new VFile(new File(first.getPath()).getParent());
        fragment.targetFolder.mkdirs();
        PasteController.prepare(fragment.getActivity(), fragment.handler, actionId == R.id.copy_to_action);
        ((FileManagerActivity) fragment.getActivity()).displayDialog(6, null);
        new CapacityCheckTask(new RestoreSpaceCallback(fragment, files)).execute(files);
    }

    /** Gives the item another name; it keeps its former folder. */
    void renameFile(final HiddenZoneEntry entry) {
        final EditText name = new EditText(context);
        name.setText(entry.getName());
        new AlertDialog.Builder(context).setTitle(R.string.rename).setView(name)
                .setPositiveButton(R.string.rename, (dialog, which) -> {
                    File hidden = entry.getOriginal();
                    String root = hidden.getParentFile().getParent();
                    String former = new File(new File(entry.getPath()).getParent(), name.getText().toString()).getPath();
                    if (!hidden.renameTo(new File(hidden.getParentFile(), RecycleBinManager.encode(former.substring(root.length() + 1))))) {
                        Toast.makeText(context, R.string.rename_fail, Toast.LENGTH_LONG).show();
                    }
                    dismissDialog("RenameDialogFragment");
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    static void showInfo(HiddenZoneFragment fragment, DisplayItem item) {
        ((FileManagerActivity) fragment.getActivity()).displayDialog(10, ((HiddenZoneEntry) item).getFile());
    }

    void clearSelection() {
        adapter.deselectAll();
        actionMode = null;
    }

    /** An operation ended: its dialog goes, the edit mode ends and the items are listed again. */
    void dismissDialog(String tag) {
        dismissByTag(tag);
        if (actionMode != null) {
            actionMode.finish();
        }
        reload();
    }
}
