/*
 * Describes one tool button: its id, icon resource, label and whether its recommend badge shows.
 * The constructor derives all three from the id through fixed switch tables. Ids 1000 to 1005 get
 * an icon and label; any other id, such as the -1 placeholder, leaves the icon at 0 and the label
 * null.
 */
package com.teltario.filemanager.activity;

import android.content.Context;
import android.content.res.Resources;

import com.teltario.filemanager.R;
import com.teltario.filemanager.config.DeviceFeatures;

public class ToolItem
{
  public int iconRes;
  public String label;
  public boolean recommended = false;
  public int toolId;

  public ToolItem(Context context, int toolId)
  {
    this.toolId = toolId;
    setIconForId(toolId);
    setLabelForId(context.getResources(), toolId);
    updateRecommend(context, toolId);
  }

  public void setIconForId(int toolId)
  {
    // Each listed case assigns and returns, except 1005, which leaves the switch and reaches the
    // hidden-zone assignment below; default returns with the icon unchanged.
    switch (toolId)
    {
    default:
      return;
    case 1000:
      this.iconRes = R.drawable.asus_filemanager_filetransfer;
      return;
    case 1001:
      this.iconRes = R.drawable.asus_filemanager_cleanmaster;
      return;
    case 1002:
      this.iconRes = R.drawable.asus_filemanager_zenuiupdate;
      return;
    case 1003:
      this.iconRes = R.drawable.asus_filemanager_storageanalyzer;
      return;
    case 1004:
      this.iconRes = R.drawable.asus_filemanager_recyclebin;
      return;
    case 1005:
    }
    this.iconRes = R.drawable.asus_filemanager_hiddenzone;
  }

  public void setLabelForId(Resources resources, int toolId)
  {
    // Same shape as setIconForId: 1005 falls out to the hidden-zone string, and unknown ids leave
    // the label unchanged.
    switch (toolId)
    {
    default:
      return;
    case 1000:
      this.label = resources.getString(R.string.tools_file_transfer);
      return;
    case 1001:
      this.label = resources.getString(R.string.tools_clean_master);
      return;
    case 1002:
      this.label = resources.getString(R.string.tools_zenui_instant_update);
      return;
    case 1003:
      this.label = resources.getString(R.string.tools_storage_analyzer);
      return;
    case 1004:
      this.label = resources.getString(R.string.tools_recycle_bin);
      return;
    case 1005:
    }
    this.label = resources.getString(R.string.tools_hidden_zone);
  }

  public void updateRecommend(Context context, int toolId)
  {
    // Only id 1001 reaches the availability check; every other id ends up not recommended.
    switch (toolId)
    {
    default:
      this.recommended = false;
      return;
    case 1001:
    }
    // For 1001 the badge flag is false when DeviceFeatures reports the tool available, and true
    // when it does not.
    if (DeviceFeatures.isCleanMasterAvailable(context))
    {
      this.recommended = false;
      return;
    }
    this.recommended = true;
  }
}
