package actions;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.teltario.filemanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The "more" menu of the contextual action bar: one row for each action whose flag is set. A
 * row's view carries the id of its action; a click closes the dialog and goes to the listener.
 */
public class MoreActionsDialog extends AlertDialog {
    public static final int FLAG_RENAME = 8;
    public static final int FLAG_INFO = 32;
    public static final int FLAG_COMPRESS = 64;
    public static final int FLAG_SHARE = 128;

    /** Flag, action id and title of each action, in the order of the rows. */
    public static final int[][] ACTIONS = {
            {FLAG_SHARE, R.id.share_action, R.string.action_share},
            {FLAG_RENAME, R.id.rename_action, R.string.rename},
            {FLAG_INFO, R.id.info_action, R.string.properties},
            {FLAG_COMPRESS, R.id.compress_action, R.string.compress},
    };

    private AdapterView.OnItemClickListener listener;

    public MoreActionsDialog(Context context, int flags) {
        super(context);
        final List<int[]> shown = new ArrayList<int[]>();
        List<String> titles = new ArrayList<String>();
        for (int[] action : ACTIONS) {
            if ((flags & action[0]) != 0) {
                shown.add(action);
                titles.add(context.getString(action[2]));
            }
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                row.setId(shown.get(position)[1]);
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
        setView(list);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }
}
