/*
 * Runs the switch home-screen widget end to end under Robolectric against the shared StubServer. A
 * widget is created through the shadow AppWidgetManager, set up in SwitchWidgetConfigureActivity
 * and tapped to launch SwitchActionActivity. Both activities only start services, and runService
 * must be called after each start before its results become visible. Results are checked in the
 * MASTER shared preferences, in per-switch preference files and in the views the shadow manager
 * inflates for each widget id. start gives the stub server a session cookie, so listing and
 * toggling succeed unless a test removes it.
 */
package lt.lanlelin.protegus_gmseg;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import lt.lanlelin.protegus_gmseg.activities.SwitchActionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SwitchWidgetTest {
    private static final StubServer server = StubServer.shared();
    /**
     * Maps each widget to its switch under w<widgetId> and w<widgetId>_t; each switch's name,
     * state and icon live in MASTER + "." + switch id, e.g. MASTER + ".11", or MASTER + ".21.1"
     * for the item at position 2.
     */
    private static final String MASTER = "lt.lanlelin.protegus_gmseg.SwitchWidget";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    /**
     * Holds the most recently created widget; place returns it so a test can keep several.
     */
    private int id;

    @Before
    public void start() {
        server.reset();
        CookieManager.getInstance().setCookie(server.url(), "session=1");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // startCommand would run onHandleIntent later on the service's own thread.
    private void runService() throws Exception {
        Intent i = shadowOf(app).getNextStartedService();
        // Builds the service whose class the started intent names, so one helper serves every
        // service the activities launch.
        Service s = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().get();
        // Runs the handler on the test thread; idling afterwards delivers any broadcasts and
        // widget updates it posted.
        ReflectionHelpers.callInstanceMethod(s, "onHandleIntent", ClassParameter.from(Intent.class, i));
        idle();
    }

    private SwitchWidgetConfigureActivity configure() throws Exception {
        id = shadowOf(widgets).createWidget(SwitchWidget.class, R.layout.switch_widget);
        SwitchWidgetConfigureActivity a = Robolectric.buildActivity(SwitchWidgetConfigureActivity.class,
                new Intent().putExtra(EXTRA_APPWIDGET_ID, id)).setup().get();
        // The configure activity starts a list service on creation; running it here fills the list
        // before the caller looks.
        runService();
        return a;
    }

    private int place(int position) throws Exception {
        SwitchWidgetConfigureActivity a = configure();
        ((ListView) a.findViewById(R.id.switch_list)).setItemChecked(position, true);
        a.findViewById(R.id.add_button).performClick();
        return id;
    }

    private void tap(int widget, BooleanSupplier done) throws Exception {
        view(widget, R.id.appwidget_text).performClick();
        // The widget's click opens SwitchActionActivity with the tapped widget's id.
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(widget, tapped.getIntExtra("widget_id", 0));
        SwitchActionActivity a = Robolectric.buildActivity(SwitchActionActivity.class, tapped).setup().get();
        runService();
        // The result arrives through posted work, so this polls done for up to 300 x 10 ms = 3 s,
        // idling each time.
        for (int n = 0; n < 300 && !done.getAsBoolean(); n++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(a.isFinishing());
    }

    private View view(int widget, int viewId) {
        return shadowOf(widgets).getViewFor(widget).findViewById(viewId);
    }

    private Drawable icon(int widget) {
        return ((ImageView) view(widget, R.id.widget_icon)).getDrawable();
    }

    private boolean shows(int widget, int res) {
        // Equal constant state means both drawables were loaded from the same resource, which
        // identifies the icon shown.
        return icon(widget).getConstantState() == app.getDrawable(res).getConstantState();
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    @Test
    public void placingListsItemsStoresChoiceAndDrawsWidget() throws Exception {
        // A 7x5 bitmap stored as icon 3's "off" image; the first switch uses icon 3 and starts
        // off, so the widget must show exactly this bitmap.
        File png = new File(app.getFilesDir(), "switch_icons/3/off/icon.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SwitchWidgetConfigureActivity a = configure();
        ListView list = a.findViewById(R.id.switch_list);
        assertEquals(4, list.getCount());
        assertEquals("Hall lamp", list.getItemAtPosition(2));
        a.findViewById(R.id.add_button).performClick();

        // TreeMap sorts the keys so the string compare is stable; the widget maps to switch 11
        // with type 0.
        assertEquals("{w" + id + "=11, w" + id + "_t=0}", new TreeMap<>(prefs(MASTER).getAll()).toString());
        assertEquals("{icon_number=3, pgm_id=11, pgm_state=false, switch_name=Garden lights}",
                new TreeMap<>(prefs(MASTER + ".11").getAll()).toString());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(EXTRA_APPWIDGET_ID, -1));
        assertEquals("Garden lights", ((TextView) view(id, R.id.appwidget_text)).getText().toString());
        Bitmap shown = ((BitmapDrawable) icon(id)).getBitmap();
        assertEquals("7x5", shown.getWidth() + "x" + shown.getHeight());
    }

    @Test
    public void noSessionOrEmptyListShowsWhy() throws Exception {
        // With no session the status shows the notLoggedIn key as is, since no translation was
        // saved.
        CookieManager.getInstance().removeAllCookies(null);
        TextView status = configure().findViewById(R.id.configure_status);
        assertEquals("mobileapp.errors.notLoggedIn", status.getText().toString());
        // An empty list sent on the list action replaces the status with the noSwitchesFound key.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("lt.protegus_gmseg.SWITCH_LIST").putExtra("list", "[]"));
        idle();
        assertEquals("mobileapp.statuses.noSwitchesFound", status.getText().toString());
    }

    @Test
    public void tapTurnsSwitchOnAndRedrawsEveryWidgetOfIt() throws Exception {
        // Two widgets are placed on the same switch; tapping only the second must redraw both.
        int first = place(0);
        int second = place(0);
        tap(second, () -> prefs(MASTER + ".11").getBoolean("pgm_state", false));
        assertTrue(server.isOn(11));
        assertTrue(shows(first, R.drawable.icon_pgm_on));
        assertTrue(shows(second, R.drawable.icon_pgm_on));
    }

    @Test
    public void tapTurnsPgmOff() throws Exception {
        // Switch 21 starts on, so the newly placed widget already shows the on icon and the tap
        // turns it off.
        server.setOn(21, true);
        int pgm = place(2);
        assertTrue(shows(pgm, R.drawable.icon_pgm_on));
        tap(pgm, () -> !prefs(MASTER + ".21.1").getBoolean("pgm_state", true));
        assertFalse(server.isOn(21));
        assertTrue(shows(pgm, R.drawable.icon_pgm_off));
    }

    @Test
    public void failedTapToastsServerError() throws Exception {
        int widget = place(0);
        // Dropping the session after placing makes the tap fail; the server's message is toasted
        // and the switch stays off.
        CookieManager.getInstance().removeAllCookies(null);
        tap(widget, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Not logged in", ShadowToast.getTextOfLatestToast());
        assertFalse(server.isOn(11));
    }

    @Test
    public void removingWidgetDeletesItsData() throws Exception {
        int widget = place(0);
        // Deleting the only widget of switch 11 clears both its MASTER entries and the switch's
        // own preference file.
        new SwitchWidget().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(EXTRA_APPWIDGET_ID, widget));
        assertTrue(prefs(MASTER).getAll().isEmpty());
        assertTrue(prefs(MASTER + ".11").getAll().isEmpty());
    }
}
