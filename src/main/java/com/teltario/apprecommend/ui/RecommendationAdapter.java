/*
 * Binds each cursor row to a list item showing the title, the description and an icon read from
 * the provider's icon_image stream. The constructor registers the adapter with
 * IconDownloadService, and each icon notification redraws the list on the main thread. release
 * undoes that registration and is the owner's to call when the list goes away.
 */
package com.teltario.apprecommend.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.apprecommend.provider.ProviderConfig;
import com.teltario.apprecommend.service.IconDownloadService;
import com.teltario.filemanager.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

/** Rows of the recommended apps: icon, title and description; an icon that arrives later is shown then. */
class RecommendationAdapter extends CursorAdapter implements Observer {
    /**
     * Observer notifications may arrive off the main thread. This handler moves the redraw onto
     * the main looper, where views may be changed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    RecommendationAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        IconDownloadService.addIconObserver(this);
    }

    /** Stops following the icon downloads. */
    void release() {
        IconDownloadService.removeIconObserver(this);
    }

    @Override
    public void update(Observable observable, Object packageName) {
        // The package name passed in is ignored, and every visible row is bound again.
        handler.post(this::notifyDataSetChanged);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.recommendation_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ((TextView) view.findViewById(R.id.app_name)).setText(cursor.getString(cursor.getColumnIndexOrThrow("appTitle")));
        ((TextView) view.findViewById(R.id.app_description))
                .setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        ImageView icon = view.findViewById(R.id.app_icon);
        // Rows are recycled, so the icon is cleared first. Otherwise a row with no image would
        // keep the previous row's picture.
        icon.setImageBitmap(null);
        // The cursor's second column is the key of the icon image.
        Uri uri = Uri.withAppendedPath(ProviderConfig.getBaseUri(context), "icon_image/" + cursor.getString(1));
        // An image not yet stored surfaces as an IOException and leaves the icon empty.
        // decodeStream returning null for unreadable data also leaves it empty.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            icon.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // not downloaded yet
        }
    }
}
