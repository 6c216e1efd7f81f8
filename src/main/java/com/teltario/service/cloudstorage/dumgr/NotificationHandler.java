/*
 * Turns progress messages into a status bar notification for a transfer. Each message carries its
 * details in a Bundle. The handler refreshes the shared builder on holder with title, text, icon
 * and tap intent. msg.what then decides whether to post progress, post again, or cancel the
 * notification whose id comes from CloudServices.getErrorCode.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.teltario.service.cloudstorage.StringRes;

class NotificationHandler extends Handler{
    
    /**
     * Supplies the context, the shared notification builder and manager, and the isRunning and
     * showSpeed flags.
     */
    final DownloadAndUploadManager holder;
    
    NotificationHandler(DownloadAndUploadManager holder) {
        this.holder = holder;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();

        int notificationType = bundle.getInt("type");
        final int progress = bundle.getInt("progress");
        final String fileName = bundle.getString("fileName");
        int taskType = bundle.getInt("tasktype");
        String content = bundle.getString("description");

        String app_name = bundle.getString("app_name");

        long speed = bundle.getLong("speed");

        int netType = bundle.getInt("netType");

        // get error code from notification type
        int notificationId = CloudServices.getErrorCode(notificationType, netType);

        if (holder.showSpeed) {
            // the transfer speed is only appended for type 6
            if(notificationType == 6)
            {
                // Example: content Uploading with speed 512 becomes Uploading (512KB/s).
                content = content + " (" + speed + "KB/s)";
            }
        }

        Intent intent = new Intent(holder.context, ProgressInfoActivity.class);
        // A fresh action for each message makes this Intent unequal to earlier ones. getActivity
        // with flags 0 therefore creates a new PendingIntent instead of returning a matching
        // existing one.
        intent.setAction(String.valueOf(System.currentTimeMillis()));

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        holder.pendingIntent = PendingIntent.getActivity(holder.context, 0, intent, 0);

        // taskType 1 is shown as an upload, and every other value as a download.
        if (taskType == 1) {
            holder.notificationBuilder.setContentTitle(fileName)
                    .setContentText(holder.context.getResources().getString(StringRes.dumuploadto) + " " + CloudServices.getServiceName(holder.context, notificationType) + " (" + app_name + ")")
                    .setContentInfo(content)
                    .setSmallIcon(CloudServices.getNotificationIcon(notificationType))
                    .setContentIntent(holder.pendingIntent);
        } else {
            holder.notificationBuilder.setContentTitle(fileName)
                    .setContentText(holder.context.getResources().getString(StringRes.dumdownloadfrom) + " " + CloudServices.getServiceName(holder.context, notificationType) + " (" + app_name + ")")
                    .setContentInfo(content)
                    .setSmallIcon(CloudServices.getNotificationIcon(notificationType))
                    .setContentIntent(holder.pendingIntent);
        }

        // The builder lives on holder, so fields set here carry into later messages; case 3 posts
        // again with the last progress it was given.
        switch (msg.what) {
            case 0: {
                    // Progress is shown out of 100 with a fresh timestamp. Nothing is posted once
                    // holder.isRunning is false.
                    if (holder.isRunning) {
                        holder.notificationBuilder.setProgress(100, progress, false);
                        holder.notificationBuilder.setWhen(System.currentTimeMillis());

                        Notification notification = holder.notificationBuilder.build();
                        // The assignment replaces every flag the built notification had, leaving
                        // only FLAG_NO_CLEAR, so the user cannot swipe it away.
                        notification.flags = Notification.FLAG_NO_CLEAR;
                        holder.notificationManager.notify(notificationId, notification);
                    }
                }
                break;

            case 1: {
                    if (holder.isRunning) {
                        // A progress value above 100 cancels the current notification before it is
                        // posted again.
                        if (progress > 100) {
                            holder.notificationManager.cancel(notificationId);
                        }

                        holder.notificationBuilder.setProgress(100, progress, false);
                        
                        Notification notification = holder.notificationBuilder.build();
                        notification.flags = Notification.FLAG_NO_CLEAR;
                        holder.notificationManager.notify(notificationId, notification);
                    }
                }
                break;

            case 2: {
                    // Cancels even when holder.isRunning is false.
                    holder.notificationManager.cancel(notificationId);
                }
                break;
                
            case 3: {
                    if (holder.isRunning) {
                        Notification notification = holder.notificationBuilder.build();
                        notification.flags = Notification.FLAG_NO_CLEAR;
                        holder.notificationManager.notify(notificationId, notification);
                    }
                }
                break;
        }
    }    
}
