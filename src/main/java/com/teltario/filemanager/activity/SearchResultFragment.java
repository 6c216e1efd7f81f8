package com.teltario.filemanager.activity;

import android.widget.ArrayAdapter;

import com.teltario.filemanager.utility.ListGridFragment;
import com.teltario.filemanager.utility.VFile;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The files a search found, one row each. The search adds them one by one; after a delete or a
 * hide the rows of files that are gone are dropped.
 */
public class SearchResultFragment extends ListGridFragment {

    private final ArrayList<VFile> results = new ArrayList<VFile>();
    private ArrayAdapter<VFile> resultAdapter;

    private ArrayAdapter<VFile> getResultAdapter() {
        if (resultAdapter == null) {
            resultAdapter = new ArrayAdapter<VFile>(getActivity(), android.R.layout.simple_list_item_1, results);
            setListAdapter(resultAdapter);
        }
        return resultAdapter;
    }

    public void addResultFile(VFile file) {
        results.add(file);
        getResultAdapter().notifyDataSetChanged();
    }

    /** Drops the results whose files no longer exist; clear drops them all. */
    public void updateResults(boolean clear) {
        if (clear) {
            results.clear();
        }
        for (Iterator<VFile> it = results.iterator(); it.hasNext(); ) {
            if (!it.next().exists()) {
                it.remove();
            }
        }
        getResultAdapter().notifyDataSetChanged();
    }

    public void reloadResults() {
        updateResults(false);
    }

    public void displayDialog(int id, Object arg) {
        ((FileManagerActivity) getActivity()).displayDialog(id, arg);
    }
}
