package com.teltario.filemanager.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.teltario.filemanager.R;
import com.teltario.remote.utility.ConnectionHelper;

/**
 * Lists the clouds an account can be added for; a pick asks the cloud's authenticator for a login.
 */
public class AddCloudAccountActivity extends ListActivity {

    /** Cloud types of ConnectionHelper, in the order of R.array.add_cloud_account_names. */
    private static final int[] CLOUD_TYPES = {2, 3, 4, 5, 6, 9};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.add_cloud_account_names)));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        ConnectionHelper.getInstance(this).requestLogin(CLOUD_TYPES[position]);
        finish();
    }
}
