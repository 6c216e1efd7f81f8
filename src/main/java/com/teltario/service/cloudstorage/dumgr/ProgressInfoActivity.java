/*
 * Shows one list row per transfer group and keeps the rows in step with progress broadcasts. The
 * activity talks to the transfer side through broadcasts: on resume it announces itself and asks
 * for unfinished tasks, and on pause it sends a stop. Pause, resume and cancel requests carry a
 * task id, group id and type as extras. Progress data lives in progressMap keyed by group id, and
 * groupIds gives each group's list position; handleUpdateMessage uses both to repaint one visible
 * row or else refresh the whole adapter.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.service.cloudstorage.ColorRes;
import com.teltario.service.cloudstorage.DrawableRes;
import com.teltario.service.cloudstorage.IdRes;
import com.teltario.service.cloudstorage.LayoutRes;
import com.teltario.service.cloudstorage.StringRes;

import java.util.ArrayList;
import java.util.HashMap;

public class ProgressInfoActivity extends Activity
{
  private static final String TAG = ProgressInfoActivity.class.getSimpleName();
  static final boolean DEBUG = DebugConfig.debugEnabled;
  private ListView listView;
  private ProgressAdapter adapter;
  /**
   * Latest progress, description, file name and status per group id, read when a single row is
   * repainted.
   */
  HashMap<String, TaskProgressInfo> progressMap = new HashMap();
  /**
   * Group ids in list order; a group's index here is used as its adapter position.
   */
  ArrayList<String> groupIds = new ArrayList();
  /**
   * The receiver listens for UPDATE_PROGRESS, COMPLETE and RESPONSE_UNFINISH_TASK; this activity
   * sends the other actions.
   */
  private static final String ACTION_ACTIVITY_UPDATE_PROGRESS = "com.teltario.service.cloudstorage.dumgr.notificationactivity.update_progress";
  private static final String ACTION_ACTIVITY_STOP = "com.teltario.service.cloudstorage.dumgr.notificationactivity.stop";
  private static final String ACTION_ACTIVITY_CANCEL = "com.teltario.service.cloudstorage.dumgr.notificationactivity.cancel";
  private static final String ACTION_ACTIVITY_COMPLETE = "com.teltario.service.cloudstorage.dumgr.notificationactivity.complete";
  private static final String ACTION_ACTIVITY_PAUSE = "com.teltario.service.cloudstorage.dumgr.notificationactivity.pause";
  private static final String ACTION_ACTIVITY_RESUME = "com.teltario.service.cloudstorage.dumgr.notificationactivity.resume";
  private static final String ACTION_ACTIVITY_BEGIN = "com.teltario.service.cloudstorage.dumgr.notificationactivity.begin";
  private static final String ACTION_ACTIVITY_GET_UNFINISH_TASK = "com.teltario.service.cloudstorage.dumgr.notificationactivity.getUnFinishTask";
  private static final String ACTION_ACTIVITY_RESPONSE_UNFINISH_TASK = "com.teltario.service.cloudstorage.dumgr.notificationactivity.responseUnFinishTask";
  private static final String EXTRA_TASK_INFO_TASK_ID = "taskId";
  private static final String EXTRA_TASK_INFO_GROUP_ID = "groupId";
  private static final String EXTRA_TASK_INFO_TYPE = "type";
  Activity activity;
  private BroadcastReceiver receiver = new ProgressInfoReceiver(this);

  // Returns -1 for a missing group id, -2 if the group is not listed.
  private int indexOfGroup(String groupId)
  {
    if ((groupId != null) && (groupId.length() != 0))
    {
      for (int i = 0; i < this.groupIds.size(); i++)
      {
        if (groupId.equals(this.groupIds.get(i)))
          return i;
      }
      return -2;
    }
    return -1;
  }

  /**
   * Repaints one row in place. A list view holds children only for visible rows, so the adapter
   * index is shifted by the first visible position: index 5 with position 3 on top gives child 2.
   * A negative result means the row is above the screen and it is skipped. A missing child falls
   * back to a full adapter refresh.
   */
  private void updateProgressView(int index, int progress, String description, String fileName, int status)
  {
    int visiblePos = this.listView.getFirstVisiblePosition();
    int childIndex = index - visiblePos;
    if (DEBUG)
      Log.d("ProgressInfoActivity", "in updateProgress," + "index=" + index + ",visiblePos=" + visiblePos);
    if (childIndex < 0)
    {
      Log.e("ProgressInfoActivity", "in updateProgress,index error.");
    }
    else
    {
      View view = this.listView.getChildAt(childIndex);
      if (view == null)
      {
        Log.e("ProgressInfoActivity", "in updateProgress,view is null.");
        this.adapter.notifyDataSetChanged();
      }
      else
      {
        ViewHolder holder = (ViewHolder)view.getTag();
        if (DEBUG)
          Log.d("ProgressInfoActivity", "descrip=" + description + ",progress=" + progress + ",filename=" + fileName + ",status=" + status);
        holder.descriptionView.setText(description);
        holder.progressBar.setProgress(progress);
        holder.fileNameView.setText(fileName);
        // Statuses 3 and 6 show the resume icon; every other status shows pause.
        if ((status == 3) || (status == 6))
          holder.pauseOrResumeButton.setBackgroundResource(DrawableRes.asus_ep_task_resume);
        else
          holder.pauseOrResumeButton.setBackgroundResource(DrawableRes.asus_ep_task_pause);
      }
    }
  }

  /**
   * Act 0 repaints a group's row; act 1 follows a response with unfinished tasks and refreshes all
   * rows; other values only log.
   */
  final void handleUpdateMessage(int act, String groupId)
  {
    if (DEBUG)
      Log.d("ProgressInfoActivity", "updateProgressUI act:" + act);
    switch (act) {
    case 0:
    {
      int index = indexOfGroup(groupId);
      if (DEBUG)
        Log.d(TAG, "mUpdateProgressHandler groupId:" + groupId + " index:" + index);
      // An unlisted group means the list is behind, so the whole adapter is refreshed rather than
      // one row.
      if (index == -2)
      {
        if (DEBUG)
          Log.d(TAG, "in HANDLER_UPDATE_PROGRESS,index = -2.");
        this.adapter.notifyDataSetChanged();
      }
      else
      {
        // A row is repainted only when progress is stored and the id was non-empty. A null or
        // empty id (index -1), or a missing progress entry, also leads to a full refresh.
        if ((this.progressMap.get(groupId) != null) && (index != -1))
          updateProgressView(index, this.progressMap.get(groupId).progress, this.progressMap.get(groupId).description, this.progressMap.get(groupId).fileName, this.progressMap.get(groupId).status);
        else
        {
          if (DEBUG)
            Log.d(TAG, "in HANDLER_UPDATE_PROGRESS,other");
          this.adapter.notifyDataSetChanged();
        }
      }
      break;
    }
    case 1:
      if (DEBUG)
        Log.d(TAG, "in HANDLER_RESPONSE_UNFINISH_TASK");
      this.adapter.notifyDataSetChanged();
      break;
    default:
      if (DEBUG)
        Log.d(TAG, "in OTHER_HANDLER");
      break;
    }
  }

  final void cancelTask(String taskId, String groupId, int type)
  {
    Log.d(TAG, "cancel taskId:" + taskId + " groupId:" + groupId + " storageType:" + type);
    sendTaskBroadcast(ACTION_ACTIVITY_CANCEL, taskId, groupId, type);
  }

  /**
   * All task requests share this shape; the lifecycle broadcasts pass empty ids and type -1.
   */
  private void sendTaskBroadcast(String action, String taskId, String groupId, int type)
  {
    Intent intent = new Intent();
    intent.setAction(action);
    intent.putExtra(EXTRA_TASK_INFO_TASK_ID, taskId);
    intent.putExtra(EXTRA_TASK_INFO_GROUP_ID, groupId);
    intent.putExtra(EXTRA_TASK_INFO_TYPE, type);
    sendBroadcast(intent);
  }

  private void registerUpdateReceiver()
  {
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(ACTION_ACTIVITY_UPDATE_PROGRESS);
    intentFilter.addAction(ACTION_ACTIVITY_COMPLETE);
    intentFilter.addAction(ACTION_ACTIVITY_RESPONSE_UNFINISH_TASK);
    registerReceiver(receiver, intentFilter);
  }

  final void pauseTask(String taskId, String groupId, int type)
  {
    Log.d(TAG, "pause taskId:" + taskId + " groupId:" + groupId + " storageType:" + type);
    // The row is refreshed from the stored progress before the pause request goes out, so it shows
    // whatever status was last received.
    handleUpdateMessage(0, groupId);
    sendTaskBroadcast(ACTION_ACTIVITY_PAUSE, taskId, groupId, type);
  }

  private void unregisterUpdateReceiver()
  {
    unregisterReceiver(receiver);
  }

  final void resumeTask(String taskId, String groupId, int type)
  {
    Log.d(TAG, "resume taskId:" + taskId + " groupId:" + groupId + " storageType:" + type);
    handleUpdateMessage(0, groupId);
    sendTaskBroadcast(ACTION_ACTIVITY_RESUME, taskId, groupId, type);
  }

  /**
   * Colors the layout's status-bar and action-bar text views and sizes them to the system bars. It
   * reads this.activity for the title, so onCreate must set that field first.
   */
  private void initStatusAndActionBar()
  {
    TextView statusBarTextView = (TextView)findViewById(IdRes.tvStatusBarColorful);
    TextView actionBarTextView = (TextView)findViewById(IdRes.tvActionBarColorful);
    int statusBarHeight = getStatusBarHeight();
    int actionBarHeight = getActionBarHeight();
    statusBarTextView.setHeight(statusBarHeight);
    statusBarTextView.setBackgroundColor(getResources().getColor(ColorRes.statusbar_color));
    actionBarTextView.setHeight(actionBarHeight);
    actionBarTextView.setBackgroundColor(getResources().getColor(ColorRes.actionbar_color));
    actionBarTextView.setGravity(16);
    actionBarTextView.setText(this.activity.getResources().getString(StringRes.progressactivity_title));
    actionBarTextView.setPadding(18, 0, 0, 0);
  }

  /**
   * Uses the platform status_bar_height dimension, but only when the display is missing or has id
   * 0; any other display, or a missing resource, gives 0.
   */
  private int getStatusBarHeight()
  {
    int height = 0;
    Display display = getWindowManager().getDefaultDisplay();
    if ((display == null) || (display.getDisplayId() == 0))
    {
      int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
      if (resId > 0)
        height = getResources().getDimensionPixelSize(resId);
    }
    return height;
  }

  /**
   * Resolves the theme's actionBarSize attribute to a resource and converts it to pixels.
   */
  private int getActionBarHeight()
  {
    TypedValue typedValue = new TypedValue();
    getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
    return getResources().getDimensionPixelSize(typedValue.resourceId);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must come before initStatusAndActionBar, which reads this.activity.
    this.activity = this;
    // The layout must be set before any findViewById call below.
    setContentView(LayoutRes.progressbar_list);
    initStatusAndActionBar();
    this.listView = ((ListView)findViewById(IdRes.progressbarList));
    this.adapter = new ProgressAdapter(this);
    this.listView.setAdapter(this.adapter);
    // Registering last means no broadcast is handled before the list and adapter exist.
    registerUpdateReceiver();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    Log.d(TAG, "onDestroy");
    // Pairs with the registration in onCreate.
    unregisterUpdateReceiver();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    Log.d(TAG, "onPause");
    // Empty ids and type -1 mark lifecycle broadcasts that are not about one task.
    sendTaskBroadcast(ACTION_ACTIVITY_STOP, "", "", -1);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    Log.d(TAG, "onResume, and getUnFinishTaskFromResumeDB");
    // BEGIN is sent before the request for unfinished tasks; the reply comes back as
    // ACTION_ACTIVITY_RESPONSE_UNFINISH_TASK.
    sendTaskBroadcast(ACTION_ACTIVITY_BEGIN, "", "", -1);
    sendTaskBroadcast(ACTION_ACTIVITY_GET_UNFINISH_TASK, "", "", -1);
  }
}
