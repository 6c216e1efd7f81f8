/*
 * Builds the ordered list of tool items: storage analyzer (1003), recycle bin (1004), file
 * transfer (1000), an optional tool 1001, then hidden zone (1005), so the list holds four or five
 * items.
 */
package com.teltario.filemanager.activity;

import android.content.Context;

import com.teltario.filemanager.config.DeviceFeatures;

import java.util.ArrayList;
import java.util.List;

public class ToolItemFactory
{
  public static List<ToolItem> createToolList(Context context)
  {
    ArrayList<ToolItem> tools = new ArrayList<ToolItem>();
    tools.add(new ToolItem(context, 1003));
    tools.add(new ToolItem(context, 1004));
    tools.add(new ToolItem(context, 1000));
    addOptionalTools(context, tools);
    tools.add(new ToolItem(context, 1005));
    return tools;
  }

  private static void addOptionalTools(Context context, ArrayList<ToolItem> tools)
  {
    if (shouldShowCleanMaster(context))
      tools.add(new ToolItem(context, 1001));
  }

  /**
   * True only when DeviceFeatures has not disabled tool 1001 and reports it available for this
   * context.
   */
  public static boolean shouldShowCleanMaster(Context context)
  {
    return (!DeviceFeatures.cleanMasterDisabled) && (DeviceFeatures.isCleanMasterAvailable(context));
  }
}
