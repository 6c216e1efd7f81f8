/*
 * Tests the README's floating window shown beside a launcher icon: each test shows it for an icon
 * position and size, then reads its placement through the service interface and the views that
 * Robolectric's window manager holds. The screen is 400 by 800 dp at mdpi, so the numbers below
 * are pixels.
 */
package com.teltario.airwindow;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The README's example: a launcher's subclass started beside an icon and read by a bound client. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-port-mdpi")
public class AirWindowServiceTest {

    /**
     * The platform's status bar height in pixels, looked up by resource name; the expected Y
     * values subtract it.
     */
    private static int statusBar() {
        return (int) Resources.getSystem().getDimension(
                Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"));
    }

    /**
     * The views added through the application's window manager, read from its Robolectric shadow.
     */
    private static List<View> windows() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    @Test
    public void startedServiceAddsItsWindowCenteredAboveTheIcon() throws Exception {
        IAirWindowService window = AirWindowExample.show(100, 300, false);
        // centered over a 96 px icon: 100 - (200 - 96) / 2; above it: 300 - 150, less the status bar
        assertEquals(48, window.getX());
        assertEquals(150 - statusBar(), window.getY());
        assertEquals(200, window.getWidth());
        assertEquals(150, window.getHeight());
        assertTrue(window.atRight());
        assertFalse(window.atBottom());

        List<View> added = windows();
        assertEquals(1, added.size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) added.get(0).getLayoutParams();
        assertEquals(48, params.x);
        // The window's root is a view group whose first child shows the note's text.
        View note = ((ViewGroup) added.get(0)).getChildAt(0);
        assertEquals("Note beside the icon", ((TextView) note).getText().toString());
    }

    @Test
    public void iconNearTheRightEdgeAndTopPutsWindowAtTheEdgeBelowIt() throws Exception {
        IAirWindowService window = AirWindowExample.show(350, 40, false);
        // Centering would give 350 - 52 = 298 and end at 498, past the 400 px screen, so the
        // window is pushed left to 400 - 200 = 200.
        assertEquals(400 - 200, window.getX());
        assertFalse(window.atRight());
        // Above the icon it would start at 40 - 150 = -110, so it goes below, from the icon's
        // bottom edge at 40 + 96.
        assertEquals(40 + 96 - statusBar(), window.getY());
        assertTrue(window.atBottom());
    }

    @Test
    public void hotseatIconIsSmallerAndLiftsAWindowBelowIt() throws Exception {
        // a 70 px hotseat icon at the left edge: the window goes to the left, 18 px higher
        IAirWindowService window = AirWindowExample.show(0, 100, true);
        // Centering the 200 px window over a 70 px icon at 0 would give -65, so it is held at the
        // left edge.
        assertEquals(0, window.getX());
        assertTrue(window.atRight());
        assertEquals(100 + 70 - 18 - statusBar(), window.getY());
    }

    @Test
    public void serviceThatTheSystemStartsAgainWithoutAnIntentShowsItsWindow() {
        // a started service whose process was killed is started again by the system with no intent
        AirWindowExample.NoteWindowService service =
                Robolectric.buildService(AirWindowExample.NoteWindowService.class).create().get();
        // A null intent with start id 1 is what the system passes on such a restart; the window
        // must still be added.
        service.onStartCommand(null, 0, 1);
        assertEquals(1, windows().size());
    }
}
