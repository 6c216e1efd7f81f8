/*
 * Builds a grid of tool buttons inside a TableLayout and later finds a tool's recommend badge by
 * tag. populateToolTable clears the table, starts a TableRow every columnCount tools and adds one
 * inflated cell per tool through addToolButton. That method sets the label, icon, listener, badge
 * visibility and margins. Each button is tagged with its tool id as an Integer, and each badge
 * with the string TAG_RECOMMEND plus the id, which both find methods look up.
 */
package com.teltario.filemanager.activity;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.teltario.filemanager.R;

import java.util.Iterator;
import java.util.List;

public class ToolButtonViews
{
  /**
   * Rounds dp times screen density; at density 2.0, 3dp gives 6px and 8dp gives 16px.
   */
  private static int dpToPx(Activity activity, float dp)
  {
    return Math.round(dp * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * findViewWithTag matches the tag by equality and returns null when no badge in the table has
   * this tool id.
   */
  public static View findRecommendView(Activity activity, int tableId, int toolId)
  {
    return ((TableLayout)activity.findViewById(tableId)).findViewWithTag("TAG_RECOMMEND" + toolId);
  }

  private static FrameLayout inflateToolButton(Activity activity, TableRow row)
  {
    // Not attached here; the cell is added to the row later with explicit layout params.
    return (FrameLayout)activity.getLayoutInflater().inflate(R.layout.tool_button, row, false);
  }

  private static FrameLayout addToolButton(Activity activity, TableRow row, ToolItem item, int columnCount, View.OnClickListener listener)
  {
    FrameLayout cell = inflateToolButton(activity, row);
    Button button = (Button)cell.findViewById(R.id.tool_button_enter);
    RelativeLayout container = (RelativeLayout)cell.findViewById(R.id.tool_button_container);
    // The Integer id tag is what tells apart buttons that share one listener.
    button.setTag(Integer.valueOf(item.toolId));
    button.setText(item.label);
    button.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
    ImageView recommendBadge = (ImageView)cell.findViewById(R.id.tools_button_recommend);
    recommendBadge.setTag("TAG_RECOMMEND" + item.toolId);
    // an id of -1 marks a placeholder cell
    if (item.toolId == -1)
      container.setVisibility(4);
    // 0 is View.VISIBLE; only recommended tools have their badge shown here.
    if (item.recommended)
      recommendBadge.setVisibility(0);
    button.setOnClickListener(listener);
    // Width 0 with weight 1 sizes cells by weight, so against the row's weight sum of 2 each cell
    // takes half the row; -2 is WRAP_CONTENT height.
    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, -2, 1.0F);
    int leftMargin = dpToPx(activity, 3.0F);
    int rightMargin = dpToPx(activity, 3.0F);
    // The first cell in a row drops its left margin and the cell that completes the row drops its
    // right one; other cells keep 3dp on both sides, and every cell gets an 8dp bottom margin.
    if (row.getChildCount() == 0)
      leftMargin = 0;
    else if (1 + row.getChildCount() == columnCount)
      rightMargin = 0;
    layoutParams.setMargins(leftMargin, 0, rightMargin, dpToPx(activity, 8.0F));
    row.addView(cell, layoutParams);
    return cell;
  }

  /**
   * The table is rebuilt from scratch each call. A new row starts every columnCount items. A column
   * count of zero throws on the modulo. An empty list adds no rows and no placeholders.
   */
  public static void populateToolTable(Activity activity, int tableId, List<ToolItem> tools, int columnCount, View.OnClickListener listener)
  {
    TableLayout table = (TableLayout)activity.findViewById(tableId);
    table.removeAllViews();
    int i = 0;
    TableRow row = null;
    Iterator iterator = tools.iterator();
    while (iterator.hasNext())
    {
      ToolItem tool = (ToolItem)iterator.next();
      // With columnCount 2 and five tools, i values 0, 2 and 4 start rows, giving rows of two, two
      // and one.
      if (i % columnCount == 0)
      {
        row = new TableRow(activity);
        row.setWeightSum(2.0F);
        table.addView(row);
      }
      addToolButton(activity, row, tool, columnCount, listener);
      i++;
      continue;
    }
    // fill the last row with invisible placeholder cells
    for (int j = 0; j < tools.size() % columnCount; j++)
    {
      // Id -1 leaves icon and label unset and makes addToolButton hide the cell, with no listener;
      // with columnCount 2 and five tools, 5 % 2 adds one placeholder.
      ToolItem placeholder = new ToolItem(activity, -1);
      addToolButton(activity, row, placeholder, columnCount, null);
    }
  }

  /**
   * Looks up the same tag as findRecommendView and likewise returns null when no badge matches.
   */
  public static View findRecommendBadge(Activity activity, int tableId, int toolId)
  {
    return ((TableLayout)activity.findViewById(tableId)).findViewWithTag("TAG_RECOMMEND" + toolId);
  }
}
