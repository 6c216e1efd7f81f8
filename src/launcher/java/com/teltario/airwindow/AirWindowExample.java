/*
 * Runs a subclass of AirWindowService under Robolectric to show how a launcher floats a 200 x 150
 * text window beside an icon. NoteWindowService sets its content and size in onCreate, and its
 * binder reports the window parameters and the results of isAtRight and isAtBottom. show declares
 * the service, creates and starts it with the icon's position extras, registers its binder for
 * bindService, and idles the main looper so the connection receives the binder before it is
 * wrapped. Run prints what the binder reports and how many views the shadow window manager holds.
 */
package com.teltario.airwindow;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltario.filemanager.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's example of the AirWindowService library part: a launcher's subclass that floats a
 * note beside an icon. A launcher declares the service, starts it with the icon's position and
 * binds it; the bound client reads where the window went. Robolectric is the host here:
 * mvn -q test-compile exec:exec@airwindow
 */
public class AirWindowExample {

    /** The launcher's subclass: a 200 x 150 note window. */
    public static class NoteWindowService extends AirWindowService {
        @Override
        public void onCreate() {
            super.onCreate();
            TextView note = new TextView(this);
            note.setText("Note beside the icon");
            setAirWindow(note, getPackageName(), "com.teltario.launcher.Launcher");
            // Starts from the base class's default parameters and overrides only the size, so the
            // x and y that the binder reports are whatever the base class sets.
            WindowManager.LayoutParams params = getDefaultWindowManagerParamsSettings();
            params.width = 200;
            params.height = 150;
            setWindowManagerParams(params);
        }

        @Override
        public IAirWindowService.Stub createBinder() {
            // Each getter fetches the current parameters on every call, so a client sees changes
            // made after it bound.
            return new IAirWindowService.Stub() {
                public int getX() {
                    return getWindowManagerParams().x;
                }

                public int getY() {
                    return getWindowManagerParams().y;
                }

                public int getWidth() {
                    return getWindowManagerParams().width;
                }

                public int getHeight() {
                    return getWindowManagerParams().height;
                }

                public boolean atRight() {
                    return isAtRight();
                }

                public boolean atBottom() {
                    return isAtBottom();
                }
            };
        }
    }

    /**
     * Declares the service (as the launcher's manifest does), starts it for an icon at (x, y) and
     * binds it: the bound client.
     */
    public static IAirWindowService show(int x, int y, boolean hotseat) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, NoteWindowService.class);
        // Makes the component known to the package manager, as the launcher's manifest declaration
        // would; the service is built and bound through this component.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        Intent start = new Intent().setComponent(component)
                .putExtra(AirWindowService.EXTRA_POSITION_X, x)
                .putExtra(AirWindowService.EXTRA_POSITION_Y, y)
                .putExtra(AirWindowService.EXTRA_IS_HOTSEAT, hotseat);
        // create() runs onCreate before startCommand hands onStartCommand the intent carrying the
        // position and hotseat extras; flags 0 and start id 1 are those of a first start.
        NoteWindowService service = Robolectric.buildService(NoteWindowService.class, start).create().startCommand(0, 1).get();
        // The binder from onBind is registered for the component, and the connection below
        // receives that binder when bindService is called.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(start));
        // A one-element array lets the anonymous connection hand the binder back to this method.
        final IBinder[] bound = new IBinder[1];
        app.bindService(new Intent().setComponent(component), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper; without idling it, bound[0] would
        // still be null when it is wrapped.
        shadowOf(Looper.getMainLooper()).idle();
        return IAirWindowService.Stub.asInterface(bound[0]);
    }

    public static void main(String[] args) {
        Launcher.run(Run.class);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            // An icon at (100, 300) that is not in the hotseat.
            IAirWindowService window = show(100, 300, false);
            System.out.println("Window at " + window.getX() + "," + window.getY() + ", " + window.getWidth() + " x "
                    + window.getHeight() + ", atRight " + window.atRight() + ", atBottom " + window.atBottom());
            WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
            // The shadow window manager's view count shows whether the service added its window.
            System.out.println("Windows added: " + ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());
        }
    }
}
