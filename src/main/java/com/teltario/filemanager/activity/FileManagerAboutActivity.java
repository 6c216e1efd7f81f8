/*
 * Shows the settings' about page as a list of three text rows, in the order version, what's new
 * and tutorial. A click at position 0 opens the about dialog, position 1 the what's-new dialog,
 * and any other position starts the tutorial activity. Long clicks go to a separate listener built
 * with this activity.
 */
package com.teltario.filemanager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.teltario.filemanager.R;
import com.teltario.filemanager.dialog.AboutDialog;
import com.teltario.filemanager.dialog.WhatsNewDialogFragment;

/** The about page of the settings: the version, what's new and the tutorial. */
public class FileManagerAboutActivity extends BaseAppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about);
        setContentView(R.layout.about_activity);
        ListView list = (ListView) findViewById(R.id.about_list);
        // The order of this array fixes the positions that onItemClick tests, so reordering the
        // rows means reordering those branches too.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{
                getString(R.string.about_version), getString(R.string.whats_new), getString(R.string.tutorial)}));
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(new AboutItemLongClickListener(this));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            AboutDialog.newInstance().show(getFragmentManager(), "AboutDialog");
        } else if (position == 1) {
            WhatsNewDialogFragment.newInstance().show(getFragmentManager(), WhatsNewDialogFragment.TAG);
        } else {
            // Every position past 1 lands here, which with three rows is only the tutorial row.
            startActivity(new Intent(this, TutorialActivity.class));
        }
    }
}
