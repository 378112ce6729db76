/*
 * Runs the app's background services directly against the shared StubServer and checks the local
 * broadcasts, settings, files and server records they leave. setUp resets the server and sets
 * ANDROID_ID to ID, so device records on the server are keyed by it. It swaps all cookies for a
 * stub session cookie and registers one receiver on both broadcast actions, so every broadcast
 * lands in got. Services come from Robolectric.setupService and their handlers run synchronously
 * on the test thread. drain and one then idle the main looper so queued local broadcasts are
 * delivered before being read.
 */
package lt.lanlelin.protegus_gmseg.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.*;

import lt.lanlelin.protegus_gmseg.AppContext;
import lt.lanlelin.protegus_gmseg.R;
import lt.lanlelin.protegus_gmseg.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import settings.AppSettings;
import storage.SessionStarter;
import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private static final String PORTAL = "https://m.web.portal.example/";
    private static final String ID = "a1b2c3";
    private static final StubServer server = StubServer.shared();
    /**
     * Collects broadcasts from both actions in arrival order; drain empties it so each check sees
     * only what the latest call sent.
     */
    private final List<Intent> got = new ArrayList<>();
    private Application app;

    @Before
    public void setUp() {
        server.reset();
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ID);
        // Clears cookies left by earlier tests so only the stub session is sent.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().setCookie(server.url(), "session=1");
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter("lt.protegus_gmseg.BROADCAST"));
        LocalBroadcastManager.getInstance(app).registerReceiver(r, new IntentFilter("lt.protegus_gmseg.SWITCH_LIST"));
    }

    private static <T extends Service> T svc(Class<T> c) {
        return Robolectric.setupService(c);
    }

    private List<Intent> drain() {
        // Local broadcasts are posted to the main looper, so without idling, got could still be
        // empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> l = new ArrayList<>(got);
        got.clear();
        return l;
    }

    private Intent one() {
        List<Intent> l = drain();
        assertEquals(1, l.size());
        return l.get(0);
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> c) throws Exception {
        // Polls for up to 100 x 50 ms = 5 s and then asserts, for work finishing on other threads.
        for (int i = 0; i < 100 && !c.call(); i++) Thread.sleep(50);
        assertTrue(c.call());
    }

    // interrupted thread: okio throws InterruptedIOException
    private static void failIo(Runnable r) {
        Thread.currentThread().interrupt();
        try {
            r.run();
        } finally {
            // Clears the interrupt flag even if the service throws, so it cannot break later
            // sleeps or tests.
            Thread.interrupted();
        }
    }

    @Test
    public void loginRunsStartUpWorkAndLogoutResetsState() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        CookieManager.getInstance().setCookie(PORTAL, "session=1");
        File icons = new File(a.getFilesDir(), "switch_icons");
        new File(icons, "3").mkdirs();
        WebView w = a.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(w).getWebViewClient();
        // A finished portal page with a session cookie counts as login and schedules exactly four
        // jobs, ids 1 to 4.
        client.onPageFinished(w, PORTAL + "?android_app=1");
        Set<Integer> jobs = new HashSet<>();
        for (JobInfo j : a.getSystemService(JobScheduler.class).getAllPendingJobs()) jobs.add(j.getId());
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4)), jobs);

        // The jobs' services are run by hand in turn: push registration, translations, device id
        // and switch icons.
        svc(IntentServiceGCMRegistration.class).onHandleWork(new Intent("action_register_to_gcm_and_send_token"));
        svc(IntentServiceGetTranslation.class).onHandleWork(new Intent());
        svc(IntentServiceSetId.class).onHandleWork(new Intent());
        svc(IntentServiceGetSwitchIcons.class).onHandleWork(new Intent());

        String token = AppSettings.getInstance().getGcmToken();
        // The server records pairs of new token and previous token; a first registration sends an
        // empty previous token.
        assertArrayEquals(new String[] {token, ""}, server.pushTokens().get(0));
        assertTrue(AppSettings.getInstance().isGcmTokenSent());
        assertEquals("Bypass zones", AppSettings.getInstance().getTranslation("systems.titles.bypassZones"));
        assertEquals(Arrays.asList("shortcuts_supported:yes", "device_type:android"), server.devices().get(ID));
        assertTrue(AppContext.getInstance().isDeviceIdSent());
        assertTrue(new File(icons, "7/on/icon.png").length() > 0);
        assertTrue(new File(icons, "7/off/icon.png").length() > 0);
        // The empty folder 3 made beforehand counts as icon 3 already being present, so only icon
        // 7 is fetched.
        assertFalse(new File(icons, "3/on").exists());
        // The shortcut list reaches the server asynchronously, hence the wait.
        waitFor(() -> server.shortcuts().containsKey(ID));

        assertTrue(AppContext.getInstance().isLoggedIn());
        // A notAuthenticated cookie on the next finished page logs out and also clears the sent
        // device id flag.
        CookieManager.getInstance().setCookie(PORTAL, "notAuthenticated=1");
        client.onPageFinished(w, PORTAL);
        assertFalse(AppContext.getInstance().isLoggedIn());
        assertFalse(AppContext.getInstance().isDeviceIdSent());
    }

    @Test
    public void iconsThatFailedToDownloadAreFetchedAgain() {
        String iconsUrl = System.getProperty("icons.url");
        // Points icon downloads at an unreachable port for one run; the finally restores the real
        // URL for the next call.
        System.setProperty("icons.url", "http://localhost:1/");
        try {
            svc(IntentServiceGetSwitchIcons.class).onHandleWork(new Intent());
        } finally {
            System.setProperty("icons.url", iconsUrl);
        }
        // The failed run left nothing that counts as present, so this run fetches icons 3 and 7.
        svc(IntentServiceGetSwitchIcons.class).onHandleWork(new Intent());
        File icons = new File(app.getFilesDir(), "switch_icons");
        assertTrue(new File(icons, "3/on/icon.png").length() > 0);
        assertTrue(new File(icons, "7/off/icon.png").length() > 0);
    }

    @Test
    public void pushTokenOnlySentWhenStored() {
        Intent send = new Intent("action_send_token");
        // With no stored token, send does nothing on the server and leaves the sent flag unset.
        svc(IntentServiceGCMRegistration.class).onHandleWork(send);
        assertTrue(server.pushTokens().isEmpty());
        assertFalse(AppSettings.getInstance().isGcmTokenSent());

        AppSettings.getInstance().setGcmToken("tok");
        svc(IntentServiceGCMRegistration.class).onHandleWork(send);
        // A stored "tok" is sent as both the new and the previous value; a fresh registration then
        // sends {fresh, "tok"}.
        assertArrayEquals(new String[] {"tok", "tok"}, server.pushTokens().get(0));
        assertTrue(AppSettings.getInstance().isGcmTokenSent());

        svc(IntentServiceGCMRegistration.class).onHandleWork(new Intent("action_register_to_gcm_and_send_token"));
        String fresh = AppSettings.getInstance().getGcmToken();
        assertNotEquals("tok", fresh);
        assertArrayEquals(new String[] {fresh, "tok"}, server.pushTokens().get(1));
    }

    @Test
    public void statusForWidgetAndShortcutThenSessionSync() throws Exception {
        // The shortcut id reads "pgmId|type|widget". With a widget_id, the reply broadcast carries
        // pgm 12 on system 1 with widget_type 0, and the pgm service gives type 1. Widget requests
        // are not stored as shortcuts.
        svc(IntentServiceGetSwitchStatus.class).onHandleIntent(new Intent().putExtra("shortcut_id", "12|switch|5").putExtra("widget_id", 5));
        Intent b = one();
        assertTrue(b.getBooleanExtra("is_on", false));
        assertEquals(12, b.getIntExtra("pgm_id", 0));
        assertEquals(1, b.getIntExtra("system_id", 0));
        assertEquals(0, b.getIntExtra("widget_type", -1));
        svc(IntentServiceGetPgmStatus.class).onHandleIntent(new Intent().putExtra("shortcut_id", "22|pgm|6").putExtra("widget_id", 6));
        b = one();
        assertEquals(22, b.getIntExtra("pgm_id", 0));
        assertEquals(2, b.getIntExtra("system_id", 0));
        assertEquals(1, b.getIntExtra("widget_type", -1));
        android.content.SharedPreferences prefs = app.getSharedPreferences("lt.lanlelin.protegus_gmseg.shortcuts", 0);
        assertTrue(prefs.getAll().isEmpty());

        // A pgm id sent to the switch status service gets no broadcast; each service answers only
        // its own type, and each answer is stored under the shortcut id.
        svc(IntentServiceGetSwitchStatus.class).onHandleIntent(new Intent().putExtra("shortcut_id", "21|pgm|s"));
        assertTrue(drain().isEmpty());
        svc(IntentServiceGetSwitchStatus.class).onHandleIntent(new Intent().putExtra("shortcut_id", "12|switch|s"));
        svc(IntentServiceGetPgmStatus.class).onHandleIntent(new Intent().putExtra("shortcut_id", "21|pgm|s"));
        assertEquals(2, drain().size());
        JSONObject s = new JSONObject(prefs.getString("12|switch|s", "{}"));
        assertTrue(s.getBoolean("on"));
        assertEquals("switch", s.getString("type"));
        assertEquals(12, s.getInt("id"));
        assertEquals("pgm", new JSONObject(prefs.getString("21|pgm|s", "{}")).getString("type"));

        // Starting a session restarts the matching status service for each stored shortcut and
        // registers both ids with the server under ID.
        new SessionStarter(app).start();
        Map<String, String> started = new HashMap<>();
        waitFor(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null) started.put(i.getStringExtra("shortcut_id"), i.getComponent().getClassName());
            return started.size() == 2;
        });
        assertEquals(IntentServiceGetSwitchStatus.class.getName(), started.get("12|switch|s"));
        assertEquals(IntentServiceGetPgmStatus.class.getName(), started.get("21|pgm|s"));
        assertEquals(new HashSet<>(Arrays.asList("12|switch|s", "21|pgm|s")), new HashSet<>(server.shortcuts().get(ID)));

        IntentServiceGetSwitchStatus sw = svc(IntentServiceGetSwitchStatus.class);
        // A failed request still sends one broadcast, with connection_error set and the widget_id
        // kept.
        failIo(() -> sw.onHandleIntent(new Intent().putExtra("shortcut_id", "11|switch|5").putExtra("widget_id", 5)));
        b = one();
        assertTrue(b.getBooleanExtra("connection_error", false));
        assertEquals(5, b.getIntExtra("widget_id", 0));
    }

    @Test
    public void switchListOrNotLoggedIn() throws Exception {
        svc(IntentServiceGetSwitchList.class).onHandleIntent(new Intent());
        JSONArray list = new JSONArray(one().getStringExtra("list"));
        assertEquals(4, list.length());
        assertEquals("Garden lights", list.getJSONObject(0).getString("name"));

        // Without a session the list extra is missing and error_not_logged_in is present, with the
        // value false.
        CookieManager.getInstance().removeAllCookies(null);
        svc(IntentServiceGetSwitchList.class).onHandleIntent(new Intent());
        Intent b = one();
        assertFalse(b.hasExtra("list"));
        assertTrue(b.hasExtra("error_not_logged_in"));
        assertFalse(b.getBooleanExtra("error_not_logged_in", true));
    }

    /**
     * icon_number carries the target state, and step is echoed back in every reply.
     */
    private Intent area(int id, String pin, String state) {
        return new Intent().putExtra("item_id", id).putExtra("area_pin", pin).putExtra("icon_number", state).putExtra("step", "st");
    }

    @Test
    public void areaStatusOutcomes() {
        // A correct PIN replies with only the step and sets area 1 to "1".
        svc(IntentServiceSetAreaStatus.class).onHandleIntent(area(1, "1234", "1"));
        Intent b = one();
        assertEquals(Collections.singleton("step"), b.getExtras().keySet());
        assertEquals("st", b.getStringExtra("step"));
        assertEquals("1", server.areaState(1));

        // A wrong PIN returns the server's error and leaves the area state unchanged.
        svc(IntentServiceSetAreaStatus.class).onHandleIntent(area(1, "0000", "0"));
        b = one();
        assertEquals("Wrong PIN", b.getStringExtra("error"));
        assertEquals("st", b.getStringExtra("step"));
        assertEquals("1", server.areaState(1));

        // Failed zones come back as a JSON array without an error, and the area stays "0".
        svc(IntentServiceSetAreaStatus.class).onHandleIntent(area(2, "5678", "1"));
        b = one();
        assertEquals("[\"Zone 2 Door\"]", b.getStringExtra("area_failed_zones"));
        assertFalse(b.hasExtra("error"));
        assertEquals("0", server.areaState(2));

        IntentServiceSetAreaStatus as = svc(IntentServiceSetAreaStatus.class);
        // A failed request replies with connection_error and still echoes the step.
        failIo(() -> as.onHandleIntent(area(1, "1234", "0")));
        b = one();
        assertTrue(b.getBooleanExtra("connection_error", false));
        assertEquals("st", b.getStringExtra("step"));
    }

    @Test
    public void reactAnswersWithOneBroadcast() {
        // Success replies with only the step; the server logs "system/area", here "1/2".
        svc(IntentServiceReact.class).onHandleIntent(new Intent().putExtra("system_id", 1).putExtra("area_id", 2).putExtra("step", "r"));
        Intent b = one();
        assertEquals(Collections.singleton("step"), b.getExtras().keySet());
        assertEquals(Collections.singletonList("1/2"), server.reacts());

        // An unknown area returns the server's error message together with the step.
        svc(IntentServiceReact.class).onHandleIntent(new Intent().putExtra("system_id", 1).putExtra("area_id", 9).putExtra("step", "r"));
        b = one();
        assertEquals("Unknown area", b.getStringExtra("error"));
        assertEquals("r", b.getStringExtra("step"));
    }
}
