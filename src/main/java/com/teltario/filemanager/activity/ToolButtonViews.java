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
   * For example, 3dp at density 2.0 gives 6px. Math.round keeps fractional densities from
   * truncating.
   */
  private static int dpToPx(Activity paramActivity, float paramFloat)
  {
    return Math.round(paramFloat * paramActivity.getResources().getDisplayMetrics().density);
  }

  public static View findRecommendView(Activity paramActivity, int paramInt1, int paramInt2)
  {
    // The badge tag is "TAG_RECOMMEND" plus the tool id, for example "TAG_RECOMMEND1001". It must
    // match the tag set in addToolButton.
    return ((TableLayout)paramActivity.findViewById(paramInt1)).findViewWithTag("TAG_RECOMMEND" + paramInt2);
  }

  private static FrameLayout inflateToolButton(Activity paramActivity, TableRow paramTableRow)
  {
    return (FrameLayout)paramActivity.getLayoutInflater().inflate(R.layout.tool_button, paramTableRow, false);
  }

  private static FrameLayout addToolButton(Activity paramActivity, TableRow paramTableRow, ToolItem paramToolItem, int paramInt, View.OnClickListener paramOnClickListener)
  {
    FrameLayout localFrameLayout = inflateToolButton(paramActivity, paramTableRow);
    Button localButton = (Button)localFrameLayout.findViewById(R.id.tool_button_enter);
    RelativeLayout localRelativeLayout = (RelativeLayout)localFrameLayout.findViewById(R.id.tool_button_container);
    // The click listener reads the tool id back from this Integer tag.
    localButton.setTag(Integer.valueOf(paramToolItem.toolId));
    localButton.setText(paramToolItem.label);
    // A placeholder has iconRes 0, which leaves the button without a drawable.
    localButton.setCompoundDrawablesWithIntrinsicBounds(paramToolItem.iconRes, 0, 0, 0);
    ImageView localImageView = (ImageView)localFrameLayout.findViewById(R.id.tools_button_recommend);
    localImageView.setTag("TAG_RECOMMEND" + paramToolItem.toolId);
    // an id of -1 marks a placeholder cell
    if (paramToolItem.toolId == -1)
      localRelativeLayout.setVisibility(4);
    // The badge is only ever turned visible here, never hidden, so it keeps the layout's default
    // otherwise.
    if (paramToolItem.recommended)
      localImageView.setVisibility(0);
    localButton.setOnClickListener(paramOnClickListener);
    // Zero width with weight 1 makes every cell in a row the same width.
    TableRow.LayoutParams localLayoutParams = new TableRow.LayoutParams(0, -2, 1.0F);
    int i = dpToPx(paramActivity, 3.0F);
    int j = dpToPx(paramActivity, 3.0F);
    // Cells get 3dp on each side and 8dp below. The first cell in a row drops its left margin, and
    // the cell that fills the row drops its right one.
    if (paramTableRow.getChildCount() == 0)
      i = 0;
    else if (1 + paramTableRow.getChildCount() == paramInt)
      j = 0;
    localLayoutParams.setMargins(i, 0, j, dpToPx(paramActivity, 8.0F));
    paramTableRow.addView(localFrameLayout, localLayoutParams);
    return localFrameLayout;
  }

  /**
   * The table is rebuilt from scratch each call. A new row starts every paramInt2 items. A column
   * count of zero throws on the modulo. An empty list adds no rows and no placeholders.
   */
  public static void populateToolTable(Activity paramActivity, int paramInt1, List<ToolItem> paramList, int paramInt2, View.OnClickListener paramOnClickListener)
  {
    TableLayout localTableLayout = (TableLayout)paramActivity.findViewById(paramInt1);
    localTableLayout.removeAllViews();
    int i = 0;
    TableRow localTableRow = null;
    Iterator localIterator = paramList.iterator();
    while (localIterator.hasNext())
    {
      ToolItem localToolItem2 = (ToolItem)localIterator.next();
      if (i % paramInt2 == 0)
      {
        localTableRow = new TableRow(paramActivity);
        // The weight sum is fixed at 2 whatever the column count.
        localTableRow.setWeightSum(2.0F);
        localTableLayout.addView(localTableRow);
      }
      addToolButton(paramActivity, localTableRow, localToolItem2, paramInt2, paramOnClickListener);
      i++;
      continue;
    }
    // fill the last row with invisible placeholder cells
    for (int j = 0; j < paramList.size() % paramInt2; j++)
    {
      // With 2 columns and 5 tools, 5 % 2 = 1 placeholder completes the last row. Placeholders get
      // no click listener.
      ToolItem localToolItem1 = new ToolItem(paramActivity, -1);
      addToolButton(paramActivity, localTableRow, localToolItem1, paramInt2, null);
    }
  }

  /**
   * Same lookup as findRecommendView.
   */
  public static View findRecommendBadge(Activity paramActivity, int paramInt1, int paramInt2)
  {
    return ((TableLayout)paramActivity.findViewById(paramInt1)).findViewWithTag("TAG_RECOMMEND" + paramInt2);
  }
}
