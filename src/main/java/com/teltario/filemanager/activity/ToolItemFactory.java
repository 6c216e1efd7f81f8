package com.teltario.filemanager.activity;

import android.content.Context;

import com.teltario.filemanager.config.DeviceFeatures;

import java.util.ArrayList;
import java.util.List;

public class ToolItemFactory
{
  /**
   * Fixed order: analyzer, recycle bin, transfer, optional tools, then hidden zone always last.
   */
  public static List<ToolItem> createToolList(Context paramContext)
  {
    ArrayList<ToolItem> localArrayList = new ArrayList<ToolItem>();
    localArrayList.add(new ToolItem(paramContext, 1003));
    localArrayList.add(new ToolItem(paramContext, 1004));
    localArrayList.add(new ToolItem(paramContext, 1000));
    addOptionalTools(paramContext, localArrayList);
    localArrayList.add(new ToolItem(paramContext, 1005));
    return localArrayList;
  }

  private static void addOptionalTools(Context paramContext, ArrayList<ToolItem> paramArrayList)
  {
    if (shouldShowCleanMaster(paramContext))
      paramArrayList.add(new ToolItem(paramContext, 1001));
  }

  public static boolean shouldShowCleanMaster(Context paramContext)
  {
    // The disabled flag is checked first, so availability is never queried when clean master is
    // disabled.
    return (!DeviceFeatures.cleanMasterDisabled) && (DeviceFeatures.isCleanMasterAvailable(paramContext));
  }
}
