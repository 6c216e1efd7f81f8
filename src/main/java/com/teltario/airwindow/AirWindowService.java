/*
 * An abstract Android service that shows a floating overlay window near a screen point passed in
 * its start intent, and stops itself once the pointer hovers away or a touch ends. A subclass
 * supplies the content view with setAirWindow, then the layout params with setWindowManagerParams,
 * which builds the window's inner layout; createBinder supplies the binder returned from onBind.
 * Each start command either handles a close request or reads the position extras, loads cell
 * dimensions from another package's resources, computes x and y, and adds the window through
 * WindowManager. The state in wmParams, the placement flags and the hover and touch flags is
 * shared by these paths and by the delayed stop runnable.
 */
package com.teltario.airwindow;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public abstract class AirWindowService extends Service {
    private static final String TAG = "com.teltario.airwindow.AirWindowService";
    private static final boolean DEBUG = false;

    public static final String EXTRA_POSITION_X = "EXTRA_POSITION_X";
    public static final String EXTRA_POSITION_Y = "EXTRA_POSITION_Y";
    public static final String EXTRA_IS_HOTSEAT = "EXTRA_IS_HOTSEAT";
    public static final String EXTRA_ASK_TO_CLOSE_WINDOW = "EXTRA_ASK_TO_CLOSE_WINDOW";

    private static final int HOTSEAT_X_OFFSET = 10;
    private static final int HOTSEAT_Y_OFFSET = 18;

    /*
     * Airwindow's layout params
     */
    public static final int AIR_WINDOW_CONTENT_MARGIN = 33;
    private static final int AIR_WINDOW_MARGIN = 0;

    /*
     * Launcher configurations
     */
    private static final int INVALID_VALUE = -1;
    /**
     * Set from the display metrics in onCreate; the fallback sizes in getLauncherConfiguration are
     * dp values multiplied by it.
     */
    private static float SCREEN_DENSITY = 0;
    private static boolean sIsLandMode = false;
    private int SCREEN_HEIGHT;
    private int SCREEN_WIDTH;
    private int mStatusBarHeight = 0;
    /**
     * -1 marks a size not yet loaded. These fields are never reset, so once a start command fills
     * them, later starts keep the old values unless the resource lookup succeeds again.
     */
    private int iconSize = INVALID_VALUE;
    private int widthGap = INVALID_VALUE;
    private int heightGap = INVALID_VALUE;

    /*
     * To get the launcher's configurations
     */
    private PackageManager pm;

    /*
     * Positions where my AirWindow placed.
     */
    private boolean isAtBottom = false;
    private boolean isAtRight = false;
    /*
     * Incoming's position x & y
     */
    private int mPositionX;
    private int mPositionY;

    /*
     * Windows parameters
     */
    private WindowManager wm;
    private WindowManager.LayoutParams wmParams;
    private AirWindow mAirWindow;

    /*
     * Some flags
     */
    private boolean isAirWindowShowed = false;
    private boolean isHovered = false;
    /**
     * Written by touch callbacks and read by mStopSelf when it runs later.
     */
    private volatile boolean isTouched = false;

    /**
     * Created without a Looper, so it posts to the looper of the thread that constructs the
     * service.
     */
    private Handler mAirWindowServiceHandler = new Handler();
    private static final int STOPSELF_DELAYED_TIME = 500;
    private static final boolean PUT_WINDOW_AT_BOTTOM_OF_ICON = false;

    private boolean isHotSeatIcon = false;

    private IAirWindowService.Stub mBinder;

    /**
     * Set only by setWindowManagerParams and read only to log a warning in onStartCommand.
     */
    private boolean CHECK_isWmParamsSet = false;
    

    @Override
    public void onCreate() {
        super.onCreate();
        pm = getApplicationContext().getPackageManager();
        // Orientation is captured once here and picks which resource names
        // getLauncherConfiguration reads.
        sIsLandMode = getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? true
                : false;
        SCREEN_DENSITY = getResources().getDisplayMetrics().density;
        SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;
        SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
        wm = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);

        // The defaults have width and height 0, so a subclass must replace them through
        // setWindowManagerParams for the window to have a size.
        wmParams = getDefaultWindowManagerParamsSettings();

        // If the system dimen is not found, the identifier is 0 and mStatusBarHeight stays 0, so
        // computeParamY subtracts nothing.
        int statusBarHeightId = Resources.getSystem().getIdentifier(
                "status_bar_height", "dimen", "android");
        if (statusBarHeightId != 0) {
            mStatusBarHeight = (int) getResources().getDimension(
                    statusBarHeightId);
        }

        startForegroundService();
    }

    private void startForegroundService() {
        startForegroundService(new Notification());
    }

    private final void startForegroundService(Notification noti) {
        // The notification id is the runtime class's hash code, so each subclass uses its own id.
        startForeground(getClass().hashCode(), noti);
    }

    /**
     * Get default WindowManager.LayoutParams settings
     * 
     * @return default WindowManager.LayoutParams
     */
    public final static WindowManager.LayoutParams getDefaultWindowManagerParamsSettings() {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.height = 0;
        wmParams.width = 0;
        // Gravity LEFT|TOP below makes x and y offsets from the top-left corner of the screen.
        wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        wmParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the window's bounds go to the windows behind
        // it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.horizontalWeight = 0.0f;
        wmParams.verticalWeight = 0.0f;
        wmParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

        return wmParams;
    }

    @Override
    public void onDestroy() {
        // The view is removed only if it was added, because removeView on a view that is not
        // attached throws.
        if (isAirWindowShowed && mAirWindow != null) {
            wm.removeView(mAirWindow);
        }

        mAirWindow = null;
        isAirWindowShowed = false;

        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Any value of this extra, even an empty string, counts as a close request; a null intent
        // is handled as a launch.
        String askToClose = intent == null ? null : intent
                .getStringExtra(AirWindowService.EXTRA_ASK_TO_CLOSE_WINDOW);
        int result;

        // Handle close window
        if (askToClose != null) {
            // After a hover enter has been seen, the close request is ignored and the hover-exit
            // runnable decides when to stop.
            if (isHovered == false) {
                stopSelf();
            }
            result = super.onStartCommand(intent, flags, startId);
        }
        // Handle launch window
        else {
            // A null window means the subclass never called setAirWindow, or called it with a null
            // argument.
            if(mAirWindow == null){

                Log.w(TAG, "AirWindow is not initialized properly, I am going to stop the AirWindowService");
                stopSelf();
                result = super.onStartCommand(intent, flags, startId);
            }
            else {
                /*
                 * Check if wmParams is set in subclass
                 */
                if (CHECK_isWmParamsSet == false) {
                    Log.w(TAG,
                            "You may need to set the window manager params, especially height & width, in method \"onCreate\" "
                                    + "(right after method \"setAirWindow\"");
                }
                /*
                 * Analyze incoming icon's position and size
                 */
                if (intent != null) {
                    isHotSeatIcon = intent.getBooleanExtra(EXTRA_IS_HOTSEAT,
                            false);
                    // Must run before computeParamX and computeParamY, which both read iconSize.
                    getLauncherConfiguration();
                    // computeParamX also sets isAtRight and computeParamY sets isAtBottom, which
                    // the binder can then report.
                    wmParams.x = computeParamX(intent.getIntExtra(EXTRA_POSITION_X, 0));
                    wmParams.y = computeParamY(intent.getIntExtra(EXTRA_POSITION_Y, 0));
                }

                // A new binder is made on every launch start, and onBind returns the latest one.
                mBinder = createBinder();
                // showAirWindow adds the view only on the first launch; later starts change
                // wmParams without calling updateViewLayout.
                showAirWindow();
                if (intent != null) {
                    // The raw position is stored so updateAirWindow(params) can recompute x and y
                    // when the size changes.
                    mPositionX = intent.getIntExtra(EXTRA_POSITION_X, 0);
                    mPositionY = intent.getIntExtra(EXTRA_POSITION_Y, 0);
                }
                result = START_NOT_STICKY;
            }
        }
        return result;
    }
    /**
     * Update the AirWindow.
     */
    public void updateAirWindow() {
        if (mAirWindow != null) {
            // Pushes the current wmParams, for example after a caller edits the object returned by
            // getWindowManagerParams.
            wm.updateViewLayout(mAirWindow, wmParams);
        }
    }

    /**
     * Update the AirWindow with the new params.
     * 
     * @param wmParams
     *            window manager params to set
     */
    public void updateAirWindow(WindowManager.LayoutParams wmParams) {
        if (mAirWindow != null) {
            // The field is replaced before computing, so computeParamX and computeParamY use the
            // new width and height with the stored position.
            this.wmParams = wmParams;
            wmParams.x = computeParamX(mPositionX);
            wmParams.y = computeParamY(mPositionY);
            wm.updateViewLayout(mAirWindow, wmParams);
        }
    }

    /**
     * Get ASUS Launcher's configurations
     */
    private void getLauncherConfiguration() {
        try {
            String packageName = "com.teltario.launcher";
            Resources appResource;
            String iconSizeName;
            String widthGapName;
            String heightGapName;
            // Throws NameNotFoundException when the package is absent, and a null pm gives a
            // NullPointerException; both leave the sizes for the fallback below.
            appResource = pm.getResourcesForApplication(packageName);

            // The hotseat names take priority over the orientation.
            if (isHotSeatIcon) {
                iconSizeName = "hotseat_cell_width";
                widthGapName = "hotseat_width_gap";
                heightGapName = "hotseat_height_gap";
            } else if (sIsLandMode) {
                iconSizeName = "workspace_cell_width_land";
                widthGapName = "workspace_width_gap_land";
                heightGapName = "workspace_height_gap_land";
            } else {
                iconSizeName = "workspace_cell_width_port";
                widthGapName = "workspace_width_gap_port";
                heightGapName = "workspace_height_gap_port";
            }

            // getIdentifier returns 0 for a missing name; getDimension(0) then throws, the general
            // catch logs it, and the sizes read before that point are kept.
            int iconSizeID = appResource.getIdentifier(iconSizeName, "dimen",
                    packageName);
            int widthGapID = appResource.getIdentifier(widthGapName, "dimen",
                    packageName);
            int heightGapID = appResource.getIdentifier(heightGapName, "dimen",
                    packageName);

            iconSize = (int) appResource.getDimension(iconSizeID);
            widthGap = (int) appResource.getDimension(widthGapID);
            heightGap = (int) appResource.getDimension(heightGapID);

        } catch (PackageManager.NameNotFoundException e1) {
            // Launcher not installed: fall back to the defaults below
        } catch (NullPointerException e) {
            // pm not initialized: fall back to the defaults below
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        // Only fields still at -1 get fallbacks: for example, in portrait at density 2.0 a missing
        // icon size becomes 192.
        if (isHotSeatIcon) {
            iconSize = (iconSize == -1) ? (int) (70 * SCREEN_DENSITY)
                    : iconSize;
            widthGap = (widthGap == -1) ? (int) (-1 * SCREEN_DENSITY)
                    : widthGap;
            heightGap = (heightGap == -1) ? (int) (-1 * SCREEN_DENSITY)
                    : heightGap;
        } else if (sIsLandMode) {
            iconSize = (iconSize == -1) ? (int) (88 * SCREEN_DENSITY)
                    : iconSize;
            widthGap = (widthGap == -1) ? (int) (32 * SCREEN_DENSITY)
                    : widthGap;
        } else {
            iconSize = (iconSize == -1) ? (int) (96 * SCREEN_DENSITY)
                    : iconSize;
            heightGap = (heightGap == -1) ? (int) (24 * SCREEN_DENSITY)
                    : heightGap;
        }
    }

    /**
     * To put window at the center of the icon
     * 
     * @param _PositionX
     *            icon's position x
     * @return position x for window to put at the center of the icon, or -1
     *         if the window would not fit on the screen
     */
    private int putWindowAtCenter(int _PositionX) {
        int x = -1;
        // Example: position 300, width 400, icon 192 gives 300 - 208/2 = 196; on a 1080-wide
        // screen 196 lies between 0 and 680, so 196 is returned.
        int xTmp = (_PositionX - ((wmParams.width - iconSize) / 2));
        // Both bounds are strict, so a result of exactly 0 or exactly SCREEN_WIDTH - width is
        // rejected and the edge fallback in computeParamX is used.
        if (xTmp > 0 && xTmp < (SCREEN_WIDTH - wmParams.width)) {
            x = xTmp;
        }
        return x;
    }

    /**
     * Using method putWindowAtCenter to compute the position x; if the window
     * cannot be centered, align it to a screen edge
     * 
     * @param _PositionX
     *            icon's position x
     * @return position x of the window
     */
    private int computeParamX(int _PositionX) {
        // Reset on each call, so a centred window reports true.
        isAtRight = true;
        int tryToPutAtCenter = putWindowAtCenter(_PositionX);
        int x = _PositionX;
        if (tryToPutAtCenter != -1) {
            return tryToPutAtCenter;
        } else {
            int overflowX = 0;
            // Example: position 900, width 400, screen 1080: centring gives 796, which is over
            // 680, and 900 + 400 overflows, so the window goes flush right at 680. Position 50
            // gives centred -54 and no overflow, so it goes flush left at 0.
            if (x + wmParams.width > SCREEN_WIDTH) {
                overflowX = (x - wmParams.width) + iconSize;
                isAtRight = false;
            }

            if (isAtRight) {
                x = AIR_WINDOW_MARGIN;
            } else {
                x = SCREEN_WIDTH - wmParams.width + AIR_WINDOW_MARGIN;
            }
        }
        return x;
    }

    /**
     * Compute position y of the window, above the icon or below it if there is
     * no room above.
     * 
     * @param _positionY
     *            icon's position y
     * @return position y of the window
     */
    private int computeParamY(int _positionY) {
        // Example: position 300, height 400 gives -100, so the window moves below the icon: 300 +
        // 192 = 492, minus 18 for a hotseat icon, then minus a 48 status bar gives 426.
        int y = _positionY - wmParams.height;
        isAtBottom = false;

        if (y < 0) {
            isAtBottom = true;
            y = _positionY + iconSize;
            y = (isHotSeatIcon ? y - HOTSEAT_Y_OFFSET : y);
        }

        // Applied in both branches, above and below the icon.
        y = y - mStatusBarHeight;

        return y;
    }

    /**
     * Set window manager params.
     * 
     * @param wmParams
     *            window manager params to set
     */
    public void setWindowManagerParams(WindowManager.LayoutParams wmParams) {
        this.wmParams = wmParams;
        CHECK_isWmParamsSet = true;
        /**
         * If mAirWindow is not null, call its createAirWindow method to
         * initialize.
         */
        if (mAirWindow != null) {
            // createAirWindow sizes its child from wmParams.height, so this call must come after
            // the field is assigned; if setAirWindow has not run yet, no layout is built.
            mAirWindow.createAirWindow();
        }
    }

    /**
     * Get window manager params.
     * 
     * @return window manager params set in this service.
     */
    public WindowManager.LayoutParams getWindowManagerParams() {
        return wmParams;
    }

    /**
     * Using this method to create the AirWindow.
     * 
     * @param airView
     *            view you want to show in the AirWindow
     * @param packageName
     *            package name of the main frame
     * @param className
     *            class name of the main frame
     */
    public void setAirWindow(View airView, String packageName, String className) {
        // Any null argument stops the service and leaves any earlier window in place.
        if (airView == null || packageName == null || className == null) {
            Log.e(TAG, "Too insufficient info to creating AirWindow");
            stopSelf();
        } else {
            if (isAirWindowShowed) {
                // The old window is removed and the flag cleared below, so the next showAirWindow
                // adds the new view.
                wm.removeView(mAirWindow);
            }
            // The new layout stays empty until createAirWindow runs through
            // setWindowManagerParams.
            mAirWindow = new AirWindow(this, airView);

            mAirWindow.setAirWindowProvider(packageName, className);

            isAirWindowShowed = false;
        }
    }

    /**
     * Get AirWindow object in this service.
     * 
     * @return this service's AirWindow object.
     */
    public View getAirWindow() {
        return mAirWindow;
    }

    /**
     * add mAirWindow to show
     */
    private void showAirWindow() {
        if (!isAirWindowShowed) {
            if (mAirWindow != null) {
                wm.addView(mAirWindow, wmParams);
            }
        }
        // Set even when mAirWindow is null, so a window created later is not added by this method.
        isAirWindowShowed = true;
    }

    /**
     * Provider info about this AirWindow's provider
     * 
     */
    class AirWindowProvider {
        private String packageName = null;
        private String className = null;

        public AirWindowProvider(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;
        }

        /**
         * Builds an explicit component intent from the stored package and class names.
         */
        public Intent getServiceIntent() {
            Intent mServiceIntent = new Intent();
            mServiceIntent.setClassName(packageName, className);
            return mServiceIntent;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getClassName() {
            return className;
        }
    }

    class AirWindow extends LinearLayout implements View.OnHoverListener,
            View.OnTouchListener {
        private AirWindowProvider mAirWindowProvider;
        private View mAirView;

        public AirWindow(Context ctx, View airView) {
            super(ctx);
            this.setOrientation(VERTICAL);
            this.mAirView = airView;
        }

        public void setAirWindowProvider(String packageName, String className) {
            mAirWindowProvider = new AirWindowProvider(packageName, className);
        }

        public AirWindowProvider getAirWindowProvider() {
            return mAirWindowProvider;
        }

        public void createAirWindow() {
            this.setOnHoverListener(this);
            this.setOnTouchListener(this);

            // Clearing first lets repeated calls re-add mAirView without the error for adding a
            // child that already has a parent.
            this.removeAllViews();

            LayoutParams params = new LayoutParams(
                    LayoutParams.MATCH_PARENT, wmParams.height);
            this.addView(mAirView, params);
        }

        public void removeAirWindow(View mAirView) {
            this.removeView(mAirView);
        }

        @Override
        public boolean onInterceptHoverEvent(MotionEvent event) {
            // Hover enter cancels any pending stop; hover exit schedules one 500 ms later.
            if (MotionEvent.ACTION_HOVER_ENTER == event.getAction()) {
                mAirWindowServiceHandler.removeCallbacks(mStopSelf);
                isHovered = true;
            } else if (MotionEvent.ACTION_HOVER_EXIT == event.getAction()) {
                mAirWindowServiceHandler.postDelayed(mStopSelf,
                        STOPSELF_DELAYED_TIME);
            }
            // We don't want to intercept these events
            return false;
        }

        @Override
        public boolean onHover(View v, MotionEvent event) {
            return false;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Intercept every touch; onTouch forwards it to the content view
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Every touch is forwarded to the content view, since onInterceptTouchEvent keeps the
            // child from getting events directly.
            mAirView.dispatchTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isTouched = true;
            } else if (MotionEvent.ACTION_UP == event.getAction()) {
                isTouched = false;
                // The runnable is not cancelled by a later down; instead it checks isTouched when
                // it runs, so a new touch within 500 ms keeps the service alive.
                mAirWindowServiceHandler.postDelayed(mStopSelf,
                        STOPSELF_DELAYED_TIME);

            }
            return true;
        }
    }

    /**
     * Runnable to detect that the user's focus is not on the AirWindow
     */
    private Runnable mStopSelf = new Runnable() {
        @Override
        public void run() {
            // Only touch state is checked here; hover state is not.
            if (!isTouched) {
                stopSelf();
            }
        }
    };

    public abstract IAirWindowService.Stub createBinder();

    /**
     * When client connect to the AirWindowService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Null until the first launch start command has called createBinder.
        return mBinder;
    }

    /**
     * 
     * @return false if the AirWindow had to be aligned to the right edge of
     *         the screen, true otherwise.
     */
    public final boolean isAtRight() {
        // Also true when the window was centred or pushed to the left edge.
        return isAtRight;
    }

    /**
     * 
     * @return true if the AirWindow is placed below the icon.
     */
    public final boolean isAtBottom() {
        return isAtBottom;
    }
}
