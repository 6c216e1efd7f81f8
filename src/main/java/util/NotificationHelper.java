/*
 * Returns a notification builder tied to one channel id, and creates that channel on API 26 and up
 * when it is missing.
 */
package util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.teltario.filemanager.R;

/** Builds the app's notifications on its one channel, made on first use. */
public class NotificationHelper {
    public static final String CHANNEL_ID = "file_manager";

    public static NotificationCompat.Builder createBuilder(Context context, NotificationManager manager) {
        // Channels exist only from API 26, and the lookup keeps later calls from creating the
        // channel again.
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.file_manager), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID);
    }
}
