/*
 * Resolves theme-driven tints for a fixed set of drawable resource ids and applies them as
 * PorterDuff color filters. A manager is kept per context and maps an id either to one
 * ColorStateList (getTintList) or to an array with one list per layer (getLayerTintList).
 * getDrawable either tints the two progress layer drawables in place or wraps other layered
 * drawables in LayerTintDrawableWrapper. Colors come from theme attributes through ThemeUtils, and
 * filters come from one static cache shared by all managers. The id checks isAsusDrawable and
 * isAsusLayerDrawable mirror the branches of getTintList and getDrawable, and tintViewBackground
 * applies already-resolved TintInfo entries to a view's current background.
 */
package android.support.v7.internal.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.appcompat.R;
import android.util.SparseArray;
import android.view.View;

import com.teltario.filemanager.utility.ThemeUtils;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class AsusTintManager
{
  /**
   * Shared by every manager and every context; getPorterDuffColorFilter keys it on color and mode,
   * so drawables tinted with the same pair get the same filter object.
   */
  private static final ColorFilterLruCache COLOR_FILTER_CACHE = new ColorFilterLruCache(6);
  /**
   * Used whenever no mode is given: tintDrawable falls back to it for a null mode,
   * tintViewBackground for TintInfo entries without a mode, and getTintMode returns it for every
   * id.
   */
  static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;
  private static final WeakHashMap<Context, AsusTintManager> INSTANCE_CACHE = new WeakHashMap();
  /**
   * Ids tinted with one color that does not depend on state; membership is tested with
   * arrayContains, so the order of entries does not matter.
   */
  private static final int[] TINT_COLOR_ACTIONBUTTON_LIST = { R.drawable.asussl_ic_ab_back, R.drawable.asussl_ic_menu_cut, R.drawable.asussl_ic_menu_copy, R.drawable.asussl_ic_menu_paste, R.drawable.asussl_ic_menu_selectall, R.drawable.asussl_ic_menu_moreoverflow };
  private static final int[] TINT_COLOR_CONTROL_SEARCHVIEW_IC_LIST;
  private static final int[] TINT_COLOR_CONTROL_SEARCHVIEW_LIST;
  static final int[] COLORFILTER_COLOR_CONTROL_ACTIVATED = { R.drawable.asussl_text_select_handle_left, R.drawable.asussl_text_select_handle_middle, R.drawable.asussl_text_select_handle_right, R.drawable.asussl_text_cursor };
  /**
   * Weak so that the manager, stored as a value in INSTANCE_CACHE, does not keep its own key
   * alive, since a WeakHashMap entry whose value strongly references its key is never removed.
   * Methods read the context with get() at each call.
   */
  private final WeakReference<Context> mContextRef;
  /**
   * These six int fields memoize resolved colors for the progress and scrubber layers, with 0
   * meaning not yet resolved, so a theme color that resolves to 0 is looked up again on every
   * call.
   */
  private int mProgressHoriBgColor;
  private int mProgressHoriProgressColor;
  private int mProgressHoriSecondaryProgressColor;
  private int mScrubberTrackBgColor;
  private int mScrubberTrackProgressColor;
  private int mScrubberTrackSecondaryProgressColor;
  /**
   * Cache of layer tint arrays keyed by resource id; it stays null until getLayerTintList first
   * builds an array.
   */
  private SparseArray<ColorStateList[]> mLayerTintLists;
  
  static
  {
    // Search field backgrounds share the two-layer tint built in getLayerTintList, while the icon
    // ids below share one single-color list from getTintList.
    TINT_COLOR_CONTROL_SEARCHVIEW_LIST = new int[] { R.drawable.asussl_textfield_searchview, R.drawable.asussl_textfield_searchview_full, R.drawable.asussl_textfield_searchview_right };
    TINT_COLOR_CONTROL_SEARCHVIEW_IC_LIST = new int[] { R.drawable.asussl_ic_commit, R.drawable.asussl_ic_go, R.drawable.asussl_ic_voice };
  }
  
  /**
   * Private, so instances come only from get, one per context.
   */
  private AsusTintManager(Context context)
  {
    mContextRef = new WeakReference(context);
  }
  
  /**
   * Scans the whole array and returns true if any element equals value; an empty array gives
   * false.
   */
  private static boolean arrayContains(int[] array, int value)
  {
    boolean found = false;
    int i = 0;
    int length = array.length;
    while (i < length)
    {
      if (array[i] == value) {
        found = true;
      }
      i++;
    }
    return found;
  }
  
  /**
   * Accepts exactly the ids getDrawable treats specially: the two progress ids tinted in place,
   * plus every id for which getLayerTintList builds lists.
   */
  public static boolean isAsusLayerDrawable(int resId)
  {
    if ((resId == R.drawable.asussl_edit_text) || (arrayContains(TINT_COLOR_CONTROL_SEARCHVIEW_LIST, resId)) || (resId == R.drawable.asussl_btn_default) || (resId == R.drawable.asussl_switch_inner) || (resId == R.drawable.asussl_progress_horizontal) || (resId == R.drawable.asussl_spinner_background) || (resId == R.drawable.asussl_scrubber_control_selector) || (resId == R.drawable.asussl_scrubber_progress_horizontal) || (resId == R.drawable.asussl_expander_group) || (resId == R.drawable.abc_ratingbar_full_material)) {
      return true;
    }
    return false;
  }
  
  /**
   * Accepts exactly the ids for which getTintList returns a non-null list.
   */
  static boolean isAsusDrawable(int resId)
  {
    if ((arrayContains(TINT_COLOR_ACTIONBUTTON_LIST, resId)) || (resId == R.drawable.asussl_ic_search) || (arrayContains(TINT_COLOR_CONTROL_SEARCHVIEW_IC_LIST, resId)) || (resId == R.drawable.asussl_ic_clear) || (resId == R.drawable.asussl_btn_check) || (resId == R.drawable.asussl_spinner_ab_background) || (resId == R.drawable.asussl_btn_radio)) {
      return true;
    }
    return false;
  }
  
  /**
   * ColorStateList takes the color of the first state set the view's state matches, so earlier
   * entries win. For example, a state that matches both the first and second sets gets the first
   * color here.
   */
  private ColorStateList createAbSpinnerColorStateList(Context context)
  {
    return new ColorStateList(new int[][] { ThemeUtils.DISABLED_STATE_SET, ThemeUtils.PRESSED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.abSpinnerDiabledColor), ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated), ThemeUtils.getThemeAttrColor(context, R.attr.abSpinnerNormalColor) });
  }
  
  /**
   * Only one state set, so the action button color applies in every state.
   */
  private ColorStateList createActionButtonColorStateList(Context context)
  {
    return new ColorStateList(new int[][] { ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.actionButtonColor) });
  }
  
  /**
   * Four entries are checked in order, and the first combines two raw state ids, so it must come
   * before the broader single-state sets. Its color uses the float from getThemeAttrAlpha as a
   * third argument. Pressed and the last entry share the activated color, which is read once.
   */
  private ColorStateList createButtonLayer1ColorStateList(Context context)
  {
    int activatedColor = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
    return new ColorStateList(new int[][] { { -16842910, 16842908 }, ThemeUtils.DISABLED_STATE_SET, ThemeUtils.PRESSED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.buttonBgDisabledFocusedColor, getThemeAttrAlpha(context, R.attr.buttonBgDisabledFocusedAlpha)), ThemeUtils.getThemeAttrColor(context, R.attr.buttonBgDisabledColor), activatedColor, activatedColor });
  }
  
  private ColorStateList createButtonLayer2ColorStateList(Context context)
  {
    // Same state order as layer 1, so both layers switch at the same state changes; the last color
    // comes from a framework color resource rather than the theme.
    return new ColorStateList(new int[][] { { -16842910, 16842908 }, ThemeUtils.DISABLED_STATE_SET, ThemeUtils.PRESSED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.buttonStrokesDisabledFocusedColor, getThemeAttrAlpha(context, R.attr.buttonStrokesDisabledFocusedAlpha)), ThemeUtils.getThemeAttrColor(context, R.attr.buttonStrokesDisabledColor), ThemeUtils.getThemeAttrColor(context, R.attr.buttonStrokesFocusedColor), ContextCompat.getColor(context, 17170445) });
  }
  
  private ColorStateList createCheckBoxColorStateList(Context context)
  {
    return new ColorStateList(new int[][] { ThemeUtils.DISABLED_STATE_SET, ThemeUtils.CHECKED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.checkBoxDisabledColor), ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated), ThemeUtils.getThemeAttrColor(context, R.attr.checkBoxNormalColor) });
  }
  
  private ColorStateList createEditTextBgColorStateList(Context context)
  {
    return new ColorStateList(new int[][] { ThemeUtils.DISABLED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.editTextBgDisabledColor), ThemeUtils.getThemeAttrColor(context, R.attr.editTextBgNormalColor) });
  }
  
  /**
   * Focused and pressed both take the activated color, which is read from the theme once and
   * reused.
   */
  private ColorStateList createEditTextStrokesColorStateList(Context context)
  {
    int activatedColor = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
    return new ColorStateList(new int[][] { ThemeUtils.DISABLED_STATE_SET, ThemeUtils.FOCUSED_STATE_SET, ThemeUtils.PRESSED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.editTextStrokesDisabledColor), activatedColor, activatedColor, ThemeUtils.getThemeAttrColor(context, R.attr.editTextStrokesNormalColor) });
  }
  
  private ColorStateList createExpanderBgColorStateList(Context context)
  {
    int bgColor = ThemeUtils.getThemeAttrColor(context, R.attr.expanderBgColor);
    // Both entries hold the same color, so a state change never changes this tint.
    return new ColorStateList(new int[][] { { 16842920 }, ThemeUtils.EMPTY_STATE_SET }, new int[] { bgColor, bgColor });
  }
  
  private ColorStateList createExpanderFgColorStateList(Context context)
  {
    int activatedColor = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
    // Same two-entry shape as the background list, filled with the activated color.
    return new ColorStateList(new int[][] { { 16842920 }, ThemeUtils.EMPTY_STATE_SET }, new int[] { activatedColor, activatedColor });
  }
  
  /**
   * Resolved on the first call and kept in the field for later calls on this manager, so once a
   * nonzero color is stored the context argument is no longer used.
   */
  private int createProgressHoriBgColor(Context context)
  {
    if (mProgressHoriBgColor == 0) {
      mProgressHoriBgColor = ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorControlNormal);
    }
    return mProgressHoriBgColor;
  }
  
  private int createProgressHoriProgressColor(Context context)
  {
    if (mProgressHoriProgressColor == 0) {
      mProgressHoriProgressColor = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
    }
    return mProgressHoriProgressColor;
  }
  
  private int createProgressHoriSecondaryProgressColor(Context context)
  {
    if (mProgressHoriSecondaryProgressColor == 0) {
      mProgressHoriSecondaryProgressColor = ThemeUtils.getDisabledThemeAttrColor(context, R.attr.colorControlActivated);
    }
    return mProgressHoriSecondaryProgressColor;
  }
  
  private ColorStateList createRadioButtonColorStateList(Context context)
  {
    return new ColorStateList(new int[][] { ThemeUtils.DISABLED_STATE_SET, ThemeUtils.CHECKED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.radioButtonOffColor), ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated), ThemeUtils.getThemeAttrColor(context, R.attr.radioButtonNormalColor) });
  }
  
  /**
   * getLayerTintList uses this one list for all three rating bar layers.
   */
  private ColorStateList createRatingBarColorStateList(Context context)
  {
    return new ColorStateList(new int[][] { ThemeUtils.PRESSED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated), ThemeUtils.getThemeAttrColor(context, R.attr.colorControlNormal) });
  }
  
  /**
   * Reads the same attribute as createScrubberTrackBgColor, but caches it in its own field.
   */
  private int createScrubber2ndProgressColor(Context context)
  {
    if (mScrubberTrackSecondaryProgressColor == 0) {
      mScrubberTrackSecondaryProgressColor = ThemeUtils.getThemeAttrColor(context, R.attr.scrubberTrackNormalColor);
    }
    return mScrubberTrackSecondaryProgressColor;
  }
  
  private ColorStateList createScrubberControlBgColorStateList(Context context)
  {
    int normalColor = ThemeUtils.getThemeAttrColor(context, R.attr.scrubberControlBgNormalColor);
    // Only the second entry differs; the other three states all use the normal color.
    return new ColorStateList(new int[][] { ThemeUtils.DISABLED_STATE_SET, ThemeUtils.PRESSED_STATE_SET, ThemeUtils.SELECTED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { normalColor, ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated), normalColor, normalColor });
  }
  
  private ColorStateList createScrubberControlStrokeColorStateList(Context context)
  {
    int activatedColor = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
    return new ColorStateList(new int[][] { ThemeUtils.DISABLED_STATE_SET, ThemeUtils.PRESSED_STATE_SET, ThemeUtils.SELECTED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.scrubberControlStrokeDisabledColor), activatedColor, activatedColor, ThemeUtils.getThemeAttrColor(context, R.attr.scrubberControlStrokeNormalColor) });
  }
  
  private int createScrubberProgressColor(Context context)
  {
    if (mScrubberTrackProgressColor == 0) {
      mScrubberTrackProgressColor = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
    }
    return mScrubberTrackProgressColor;
  }
  
  private int createScrubberTrackBgColor(Context context)
  {
    if (mScrubberTrackBgColor == 0) {
      mScrubberTrackBgColor = ThemeUtils.getThemeAttrColor(context, R.attr.scrubberTrackNormalColor);
    }
    return mScrubberTrackBgColor;
  }
  
  private ColorStateList createSearchBgColorStateList(Context context)
  {
    return new ColorStateList(new int[][] { ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.searchViewBgColor) });
  }
  
  private ColorStateList createSearchIcClearColorStateList(Context context)
  {
    // Two entries, so the clear icon changes color only between the first state set and everything
    // else.
    return new ColorStateList(new int[][] { ThemeUtils.DISABLED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.searchViewIcDisabledColor), ThemeUtils.getThemeAttrColor(context, R.attr.searchViewIcNormalColor) });
  }
  
  private ColorStateList createSearchIcColorStateList(Context context)
  {
    return new ColorStateList(new int[][] { ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.searchViewIcNormalColor) });
  }
  
  private ColorStateList createSearchIcSearchColorStateList(Context context)
  {
    return new ColorStateList(new int[][] { ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.searchViewEditTextHintColor) });
  }
  
  private ColorStateList createSearchStrokesColorStateList(Context context)
  {
    return new ColorStateList(new int[][] { ThemeUtils.FOCUSED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated), ThemeUtils.getThemeAttrColor(context, R.attr.editTextStrokesNormalColor) });
  }
  
  private ColorStateList createSpinnerArrowColorStateList(Context context)
  {
    int normalColor = ThemeUtils.getThemeAttrColor(context, R.attr.spinnerArrowNormalColor);
    return new ColorStateList(new int[][] { ThemeUtils.DISABLED_STATE_SET, ThemeUtils.PRESSED_STATE_SET, ThemeUtils.FOCUSED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.spinnerArrowDisabledColor), normalColor, normalColor, normalColor });
  }
  
  private ColorStateList createSpinnerBgColorStateList(Context context)
  {
    // The second color is the activated color combined with the float read from
    // spinnerBgPressedAlpha; when that attribute is unset, getThemeAttrAlpha yields 0.
    return new ColorStateList(new int[][] { ThemeUtils.DISABLED_STATE_SET, ThemeUtils.PRESSED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.spinnerBgDisabledColor), ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated, getThemeAttrAlpha(context, R.attr.spinnerBgPressedAlpha)), ThemeUtils.getThemeAttrColor(context, R.attr.spinnerBgNormalColor) });
  }
  
  private ColorStateList createSpinnerStrokesColorStateList(Context context)
  {
    return new ColorStateList(new int[][] { ThemeUtils.DISABLED_STATE_SET, ThemeUtils.PRESSED_STATE_SET, ThemeUtils.FOCUSED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.spinnerStrokesDisabledColor), ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated), ThemeUtils.getThemeAttrColor(context, R.attr.spinnerStrokesFocusedColor), ThemeUtils.getThemeAttrColor(context, R.attr.spinnerStrokesNormalColor) });
  }
  
  private ColorStateList createSwitchThumbColorStateList(Context context)
  {
    int activatedColor = ThemeUtils.getThemeAttrColor(context, R.attr.colorControlActivated);
    return new ColorStateList(new int[][] { ThemeUtils.DISABLED_STATE_SET, ThemeUtils.PRESSED_STATE_SET, ThemeUtils.CHECKED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.switchThumbDisabledColor), activatedColor, activatedColor, ThemeUtils.getThemeAttrColor(context, R.attr.switchThumbNormalColor) });
  }
  
  private ColorStateList createSwitchThumbPressedMaskColorStateList(Context context)
  {
    // Second layer of switch_inner; outside the first state set it takes a color from a framework
    // color resource.
    return new ColorStateList(new int[][] { ThemeUtils.PRESSED_STATE_SET, ThemeUtils.EMPTY_STATE_SET }, new int[] { ThemeUtils.getThemeAttrColor(context, R.attr.switchThumbPressMaskColor), ContextCompat.getColor(context, 17170445) });
  }
  
  /**
   * Returns null when either input is null; otherwise it picks the list's color for the given
   * state, 0 if no entry matches, and fetches the cached filter for it.
   */
  private static PorterDuffColorFilter createTintFilter(ColorStateList tintList, PorterDuff.Mode mode, int[] state)
  {
    if ((tintList == null) || (mode == null)) {
      return null;
    }
    return getPorterDuffColorFilter(tintList.getColorForState(state, 0), mode);
  }
  
  // One manager per context, held weakly so contexts can still be collected.
  public static AsusTintManager get(Context context)
  {
    AsusTintManager manager = (AsusTintManager)INSTANCE_CACHE.get(context);
    if (manager == null)
    {
      manager = new AsusTintManager(context);
      INSTANCE_CACHE.put(context, manager);
    }
    return manager;
  }
  
  /**
   * Cache or create: on a miss a new filter is built and stored, so later calls with the same
   * color and mode get the same object.
   */
  private static PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode)
  {
    PorterDuffColorFilter filter = COLOR_FILTER_CACHE.get(color, mode);
    if (filter == null)
    {
      filter = new PorterDuffColorFilter(color, mode);
      COLOR_FILTER_CACHE.put(color, mode, filter);
    }
    return filter;
  }
  
  /**
   * Reads one float from the context's theme, giving 0 when the attribute is not set. The
   * TypedArray is recycled in finally, even if getFloat throws.
   */
  private float getThemeAttrAlpha(Context context, int attr)
  {
    TypedArray array = context.obtainStyledAttributes(null, new int[] { attr });
    try
    {
      float alpha = array.getFloat(0, 0.0F);
      return alpha;
    }
    finally
    {
      array.recycle();
    }
  }
  
  /**
   * Applies a cached filter in the given mode, or SRC_IN when mode is null. An alpha of -1 leaves
   * the drawable's alpha as it is; any other value is passed to setAlpha.
   */
  static void tintDrawable(Drawable drawable, int color, int alpha, PorterDuff.Mode mode)
  {
    if (mode == null) {
      mode = DEFAULT_MODE;
    }
    drawable.setColorFilter(getPorterDuffColorFilter(color, mode));
    if (alpha != -1) {
      drawable.setAlpha(alpha);
    }
  }
  
  /**
   * Needs a view with a background and at least one TintInfo. Filters are built from the view's
   * current drawable state, so this must run again when that state changes. An entry with a mode
   * but no list gets a null filter from createTintFilter, which removes an earlier filter just as
   * clearColorFilter does.
   */
  public static void tintViewBackground(View view, TintInfo[] tintInfos)
  {
    ColorStateList tintList = null;
    Drawable background = view.getBackground();
    Drawable base;
    // From API 21 a RippleDrawable background is unwrapped to its first layer, so the content is
    // tinted rather than the ripple.
    if ((Build.VERSION.SDK_INT >= 21) && ((background instanceof RippleDrawable))) {
      base = ((RippleDrawable)background).getDrawable(0);
    } else {
      base = background;
    }
    // getCurrent returns the child a container such as a selector is showing now, so only that
    // child receives the filter.
    Drawable drawable = base.getCurrent();
    if ((drawable instanceof LayerDrawable))
    {
      // Each layer gets the tint of the TintInfo at the same index.
      LayerDrawable layerDrawable = (LayerDrawable)drawable;
      int layerCount = layerDrawable.getNumberOfLayers();
      // Layers past tintInfos.length, and entries past the layer count, are left alone. For
      // example, 3 layers and 2 entries tint layers 0 and 1 only.
      for (int i = 0; (i < layerCount) && (i < tintInfos.length); i++)
      {
        drawable = layerDrawable.getDrawable(i);
        // With neither a list nor a mode the layer gets no tint, so any earlier filter is cleared.
        if ((tintInfos[i].mHasTintList) || (tintInfos[i].mHasTintMode))
        {
          ColorStateList layerTintList = null;
          if (tintInfos[i].mHasTintList) {
            layerTintList = tintInfos[i].mTintList;
          }
          PorterDuff.Mode layerMode = DEFAULT_MODE;
          if (tintInfos[i].mHasTintMode) {
            layerMode = tintInfos[i].mTintMode;
          }
          drawable.setColorFilter(createTintFilter(layerTintList, layerMode, view.getDrawableState()));
        }
        else
        {
          drawable.clearColorFilter();
        }
      }
    }
    else
    {
      // A drawable without layers uses only the first entry.
      if ((tintInfos[0].mHasTintList) || (tintInfos[0].mHasTintMode))
      {
        if (tintInfos[0].mHasTintList) {
          tintList = tintInfos[0].mTintList;
        }
        PorterDuff.Mode tintMode = DEFAULT_MODE;
        if (tintInfos[0].mHasTintMode) {
          tintMode = tintInfos[0].mTintMode;
        }
        drawable.setColorFilter(createTintFilter(tintList, tintMode, view.getDrawableState()));
      }
      else
      {
        drawable.clearColorFilter();
      }
    }
    // On API 10 and below the view is redrawn explicitly after the filter changes.
    if (Build.VERSION.SDK_INT <= 10) {
      view.invalidate();
    }
  }
  
  /**
   * Returns the given drawable, or a wrapper around it for layered ids that have a tint array; any
   * other id comes back unchanged.
   */
  Drawable getDrawable(int resId, Drawable drawable)
  {
    Context context = (Context)mContextRef.get();
    // Progress drawables are tinted in place; other layer drawables get wrapped.
    if (resId == R.drawable.asussl_progress_horizontal)
    {
      // The cast and fixed indexes need a LayerDrawable with at least three layers: 0 gets the
      // background color, 1 the secondary progress color and 2 the progress color. These are
      // single colors, not state lists, so the tint ignores view state.
      LayerDrawable progressDrawable = (LayerDrawable)drawable;
      tintDrawable(progressDrawable.getDrawable(0), createProgressHoriBgColor(context), -1, null);
      tintDrawable(progressDrawable.getDrawable(1), createProgressHoriSecondaryProgressColor(context), -1, null);
      tintDrawable(progressDrawable.getDrawable(2), createProgressHoriProgressColor(context), -1, null);
    }
    else if (resId == R.drawable.asussl_scrubber_progress_horizontal)
    {
      LayerDrawable scrubberDrawable = (LayerDrawable)drawable;
      // Same three-layer layout as the progress case, filled with the scrubber track colors.
      tintDrawable(scrubberDrawable.getDrawable(0), createScrubberTrackBgColor(context), -1, null);
      tintDrawable(scrubberDrawable.getDrawable(1), createScrubber2ndProgressColor(context), -1, null);
      tintDrawable(scrubberDrawable.getDrawable(2), createScrubberProgressColor(context), -1, null);
    }
    else if (isAsusLayerDrawable(resId))
    {
      // getLayerTintList returns null for ids it has no branch for, and in that case the drawable
      // stays unwrapped.
      ColorStateList[] tintLists = getLayerTintList(resId);
      if (tintLists != null) {
        drawable = new LayerTintDrawableWrapper(drawable, tintLists, getTintMode(resId));
      }
    }
    return drawable;
  }
  
  /**
   * Checks the cache first; on a miss it builds the array from the current theme and stores it by
   * id, so later calls on this manager reuse the first colors. Ids with no branch return null and
   * nothing is cached. The array length equals the number of layers tinted: 2 for most ids, 3 for
   * the spinner and the rating bar.
   */
  ColorStateList[] getLayerTintList(int resId)
  {
    ColorStateList[] tintLists = null;
    Context context = (Context)mContextRef.get();
    if (mLayerTintLists != null) {
      tintLists = (ColorStateList[])mLayerTintLists.get(resId);
    }
    if (tintLists == null)
    {
      if (resId == R.drawable.asussl_edit_text) {
        tintLists = new ColorStateList[] { createEditTextBgColorStateList(context), createEditTextStrokesColorStateList(context) };
      } else if (arrayContains(TINT_COLOR_CONTROL_SEARCHVIEW_LIST, resId)) {
        tintLists = new ColorStateList[] { createSearchBgColorStateList(context), createSearchStrokesColorStateList(context) };
      } else if (resId == R.drawable.asussl_btn_default) {
        tintLists = new ColorStateList[] { createButtonLayer1ColorStateList(context), createButtonLayer2ColorStateList(context) };
      } else if (resId == R.drawable.asussl_switch_inner) {
        tintLists = new ColorStateList[] { createSwitchThumbColorStateList(context), createSwitchThumbPressedMaskColorStateList(context) };
      } else if (resId == R.drawable.asussl_spinner_background) {
        tintLists = new ColorStateList[] { createSpinnerBgColorStateList(context), createSpinnerStrokesColorStateList(context), createSpinnerArrowColorStateList(context) };
      } else if (resId == R.drawable.asussl_scrubber_control_selector) {
        tintLists = new ColorStateList[] { createScrubberControlBgColorStateList(context), createScrubberControlStrokeColorStateList(context) };
      } else if (resId == R.drawable.asussl_expander_group) {
        tintLists = new ColorStateList[] { createExpanderBgColorStateList(context), createExpanderFgColorStateList(context) };
      } else if (resId == R.drawable.abc_ratingbar_full_material) {
        // One list shared by all three layers, so every layer takes the same color in each state.
        ColorStateList ratingBarList = createRatingBarColorStateList(context);
        tintLists = new ColorStateList[] { ratingBarList, ratingBarList, ratingBarList };
      }
      if (tintLists != null)
      {
        if (mLayerTintLists == null) {
          mLayerTintLists = new SparseArray();
        }
        // The id was just found absent, so appending adds a new entry rather than replacing one.
        mLayerTintLists.append(resId, tintLists);
      }
    }
    return tintLists;
  }
  
  /**
   * Builds a new list on every call and caches nothing, unlike getLayerTintList. Returns null for
   * every id that isAsusDrawable rejects.
   */
  ColorStateList getTintList(int resId)
  {
    ColorStateList tintList = null;
    Context context = (Context)mContextRef.get();
    if (arrayContains(TINT_COLOR_ACTIONBUTTON_LIST, resId)) {
      tintList = createActionButtonColorStateList(context);
    } else if (resId == R.drawable.asussl_ic_search) {
      tintList = createSearchIcSearchColorStateList(context);
    } else if (arrayContains(TINT_COLOR_CONTROL_SEARCHVIEW_IC_LIST, resId)) {
      tintList = createSearchIcColorStateList(context);
    } else if (resId == R.drawable.asussl_ic_clear) {
      tintList = createSearchIcClearColorStateList(context);
    } else if (resId == R.drawable.asussl_btn_check) {
      tintList = createCheckBoxColorStateList(context);
    } else if (resId == R.drawable.asussl_spinner_ab_background) {
      tintList = createAbSpinnerColorStateList(context);
    } else if (resId == R.drawable.asussl_btn_radio) {
      tintList = createRadioButtonColorStateList(context);
    }
    return tintList;
  }
  
  /**
   * resId is ignored, so every id uses SRC_IN.
   */
  final PorterDuff.Mode getTintMode(int resId)
  {
    return DEFAULT_MODE;
  }
  
  /**
   * Resolves attr to a color from this manager's context at call time, then applies it through
   * tintDrawable with the same alpha and mode rules.
   */
  void tintDrawableByAttr(Drawable drawable, int attr, int alpha, PorterDuff.Mode mode)
  {
    Context context = (Context)mContextRef.get();
    tintDrawable(drawable, ThemeUtils.getThemeAttrColor(context, attr), alpha, mode);
  }
}
