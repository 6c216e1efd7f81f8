/*
 * Draws one list row per group id in the activity's groupIds list, filling it from that group's
 * TaskProgressInfo in the progress map. Rows are recycled through a ViewHolder kept in the view
 * tag. Each getView call rebinds the text, progress, icons and both button listeners for the group
 * at that position. Button clicks go back to the activity through CancelClickListener and
 * PauseResumeClickListener, which read the same progress map.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.service.cloudstorage.DrawableRes;
import com.teltario.service.cloudstorage.IdRes;
import com.teltario.service.cloudstorage.LayoutRes;
import com.teltario.service.cloudstorage.StringRes;

class ProgressAdapter extends BaseAdapter {
    /**
     * Created on the first inflation from the system service of activity.activity, then reused.
     */
    LayoutInflater inflater = null;
	final ProgressInfoActivity activity;
    ProgressAdapter(ProgressInfoActivity progressInfoActivity) {
		super();
		activity = progressInfoActivity;
	}

	@Override
    public int getCount() {
        return activity.groupIds.size();
    }

    /**
     * Items and ids are unused; rows are found by position in groupIds, and the listeners carry
     * the group id.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null){
            if (inflater == null) {
                inflater = (LayoutInflater) activity.activity.getSystemService("layout_inflater");
            }
            convertView = inflater.inflate(LayoutRes.progress_item, null);
            holder = new ViewHolder();
            holder.storageTypeView = (TextView) convertView.findViewById(IdRes.storageTypeText);
            holder.fileNameView = (TextView) convertView.findViewById(IdRes.fileNameText);
            holder.iconView = (ImageView) convertView.findViewById(IdRes.du_img);
            holder.progressBar = (CircleProgressBar) convertView.findViewById(IdRes.downloadProgress);
            holder.descriptionView = (TextView) convertView.findViewById(IdRes.description);
            holder.cancelButton = (ImageButton) convertView.findViewById(IdRes.cancel_btn);
            holder.pauseOrResumeButton = (ImageButton) convertView.findViewById(IdRes.pause_or_resume_btn);
            // The holder is stored in the tag so a recycled row skips the findViewById calls.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final String groupId = activity.groupIds.get(position);
        // If the group has no progress entry, the row's text, progress and icons are cleared so a
        // recycled row does not show another group's details.
        if(activity.progressMap.get(groupId) != null) {
            final int storageType = activity.progressMap.get(groupId).storageType;
            // Direction 1 picks the upload icon and label, and any other value the download ones.
            // The label joins the string resource, the service name and the size text in
            // parentheses, so for a fresh entry the size part reads (Unknow).
            if (activity.progressMap.get(groupId).direction == 1) {
                holder.iconView.setBackgroundResource(DrawableRes.asus_ep_upload_icon);
                holder.storageTypeView.setText(activity.activity.getResources().getString(StringRes.dumuploadto) + " " + CloudServices.getServiceName(activity.activity, storageType) + " (" + activity.progressMap.get(groupId).sizeText + ")");
            } else {
                holder.iconView.setBackgroundResource(DrawableRes.asus_ep_download_icon);
                holder.storageTypeView.setText(activity.activity.getResources().getString(StringRes.dumdownloadfrom) + " " + CloudServices.getServiceName(activity.activity, storageType) + " (" + activity.progressMap.get(groupId).sizeText + ")");
            }
            holder.fileNameView.setText(activity.progressMap.get(groupId).fileName);
            holder.progressBar.setProgress(activity.progressMap.get(groupId).progress);
            holder.descriptionView.setText(activity.progressMap.get(groupId).description);
            // Status 3 or 6 shows the resume icon and any other status the pause icon, matching
            // what PauseResumeClickListener toggles.
            if (activity.progressMap.get(groupId).status == 3
                    || activity.progressMap.get(groupId).status == 6) {
                holder.pauseOrResumeButton
                        .setBackgroundResource(DrawableRes.asus_ep_task_resume);
            } else {
                holder.pauseOrResumeButton
                        .setBackgroundResource(DrawableRes.asus_ep_task_pause);
            }
            if (ProgressInfoActivity.DEBUG) {
                Log.d("ProgressInfoActivity", "getView groupId:" + groupId + " status:"
                        + activity.progressMap.get(groupId).status + " description:"
                        + activity.progressMap.get(groupId).description);
            }
        } else {
            holder.iconView.setBackgroundResource(0);
            holder.storageTypeView.setText("");
            holder.fileNameView.setText("");
            holder.progressBar.setProgress(0);
            holder.descriptionView.setText("");
            holder.pauseOrResumeButton.setBackgroundResource(DrawableRes.asus_ep_task_pause);
        }
        // The pause button is enabled on every bind, whatever state the row had when it was
        // recycled.
        holder.pauseOrResumeButton.setClickable(true);
        holder.pauseOrResumeButton.setEnabled(true);

        // New listeners are set on every call because a recycled row may now show a different
        // group; keeping the old ones would act on the group the row showed before.
        holder.cancelButton.setOnClickListener(new CancelClickListener(this, groupId));
        holder.pauseOrResumeButton.setOnClickListener(new PauseResumeClickListener(this, groupId, holder));
        return convertView;
    }

	
}
