/*
 * Drives MainActivity under Robolectric and checks the portal WebView from outside: the URLs it
 * loads, the error layout, JavaScript interface callbacks, downloads, the sign-in result, a socket
 * link to StubServer and lifecycle notices. start goes through create and start only, then grabs
 * the shadow WebView, the "jsi" interface and the first loaded URL before calling resume. That way
 * startUrl holds what startup loaded, not what resuming might add. Most checks then read the last
 * loaded URL through lastUrl, which first runs posted main-thread work so deferred loads have
 * already happened.
 */
package lt.lanlelin.protegus_gmseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import lt.lanlelin.protegus_gmseg.activities.MainActivity;
import lt.lanlelin.protegus_gmseg.fragments.MainActivityFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import settings.AppSettings;

import stub.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PortalScreenTest {
    private static final String PORTAL = "https://m.web.portal.example/";

    /**
     * Kept so tests can pause, resume, recreate and destroy the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private ShadowWebView web;
    private MainActivityFragment.JavaScriptInterface jsi;
    private String startUrl;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).create().start();
        activity = controller.get();
        webView = activity.findViewById(R.id.web_view);
        web = shadowOf(webView);
        jsi = (MainActivityFragment.JavaScriptInterface) web.getJavascriptInterface("jsi");
        // Read before resume, so a load triggered on resume cannot replace the startup URL checked
        // later.
        startUrl = web.getLastLoadedUrl();
        controller.resume().visible();
    }

    private String lastUrl() {
        // Loads posted to the main looper only reach the WebView once it is idled, so reading
        // without this could return an older URL.
        shadowOf(Looper.getMainLooper()).idle();
        return web.getLastLoadedUrl();
    }

    @Test
    public void startLoadsPortalWithUserAgentAndInterface() {
        assertEquals(PORTAL + "?android_app=1", startUrl);
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" AndroidApp/1.0 lang/en"));
        assertNotNull(jsi);
    }

    @Test
    public void errorScreenAndReload() {
        AppSettings.getInstance().saveTranslation("mobileapp.errors.noConnection", "No connection");
        WebViewClient client = web.getWebViewClient();
        // Reporting the page as started at PORTAL + "a" gives the retry button a target; the click
        // further down reloads exactly this URL.
        client.onPageStarted(webView, PORTAL + "a", null);
        // A host-lookup failure shows the saved noConnection translation, hides the contact email
        // and blanks the WebView with about:blank.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup failed", PORTAL + "a");
        TextView errorText = activity.findViewById(R.id.error_tv);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_layout).getVisibility());
        assertEquals("No connection", errorText.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.contact_email).getVisibility());
        assertEquals("about:blank", lastUrl());

        // A bad-URL failure shows the error's own description and brings the contact email back,
        // unlike the lookup case.
        client.onReceivedError(webView, WebViewClient.ERROR_BAD_URL, "Bad address", PORTAL + "a");
        assertEquals("Bad address", errorText.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.contact_email).getVisibility());

        activity.findViewById(R.id.error_ib).performClick();
        assertEquals(PORTAL + "a", lastUrl());

        webView.loadUrl("about:blank");
        // With no active network, the retry click below loads nothing: the WebView stays on
        // about:blank and only a toast with the noConnection text appears.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity.findViewById(R.id.error_ib).performClick();
        assertEquals("about:blank", lastUrl());
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backActionsFromPageAndBackKey() {
        // The "#func:name;args" form becomes a JavaScript call with each comma-separated argument
        // quoted, so "goTo;home,1" loads javascript:goTo('home','1'). A plain URL is loaded as
        // given.
        jsi.setBackButtonUrl("#func:goTo;home,1");
        assertEquals("javascript:goTo('home','1')", lastUrl());
        jsi.setBackButtonUrl(PORTAL + "list");
        assertEquals(PORTAL + "list", lastUrl());

        // The first "close" only toasts the clickToExit key, which is shown raw because no
        // translation for it was saved. The second "close" starts an activity carrying EXIT.
        jsi.setBackButtonUrl("close");
        lastUrl();
        assertEquals("mobileapp.titles.clickToExit", ShadowToast.getTextOfLatestToast());
        jsi.setBackButtonUrl("close");
        lastUrl();
        Intent exit = shadowOf(activity).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        // Relaunching MainActivity with that EXIT intent makes it finish immediately.
        assertTrue(Robolectric.buildActivity(MainActivity.class, exit).create().get().isFinishing());

        // With history available, the back key goes back in the WebView exactly once.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void downloadAsksPermissionThenNamesFileAndSendsCookie() {
        // The file name comes from the date and n query values, and the zeros in front of n are
        // dropped: date=17 and n=0042 give "17_42.pdf".
        String url = PORTAL + "invoice?date=17&n=0042";
        CookieManager.getInstance().setCookie(url, "session=abc");
        // Without the storage permission, a download only requests it; the request is queued on
        // the second try after the grant.
        web.getDownloadListener().onDownloadStart(url, "UA", "", "application/pdf", 10);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        web.getDownloadListener().onDownloadStart(url, "UA", "", "application/pdf", 10);
        DownloadManager.Request request = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals("17_42.pdf", shadowOf(request).getTitle().toString());
        // The page's session cookie for the URL goes out as a Cookie header on the download
        // request.
        assertTrue(shadowOf(request).getRequestHeaders().contains(new Pair<>("Cookie", "session=abc")));
    }

    @Test
    public void googlePageStartsSignInWhoseResultLoadsCheckPage() {
        WebViewClient client = web.getWebViewClient();
        String shown = lastUrl();
        // Portal URLs stay in the WebView. The sign-in URL is taken over instead: it starts an
        // activity for result with request code 100 and leaves the shown page unchanged.
        assertFalse(client.shouldOverrideUrlLoading(webView, PORTAL + "login"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://accounts.google.com/o/oauth2/auth?client=1"));
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, signIn.requestCode);
        assertEquals(shown, lastUrl());

        // A successful result loads the check page with id_token and server_auth_code passed as
        // id_token and ac. A cancelled result reloads the start URL.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("id_token", "tok").putExtra("server_auth_code", "code"));
        assertTrue(lastUrl().endsWith("/check/google?id_token=tok&ac=code"));
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(PORTAL + "?android_app=1", lastUrl());
    }

    @Test
    public void socketMessageReachesPageUntilFragmentIsDestroyed() throws Exception {
        StubServer server = StubServer.shared();
        // The page passes socket parameters as JSON: the socket URL and the name of the page
        // function that receives state messages.
        jsi.onSocketParamsGot("{\"url\":\"" + server.socketUrl() + "\",\"callback\":\"onState\"}");
        waitForSockets(server, 1);
        server.setOn(11, true);
        // The message comes in on another thread, so this polls for up to 250 x 20 ms = 5 s,
        // idling the looper on each pass through lastUrl.
        for (int i = 0; i < 250 && !lastUrl().startsWith("javascript:onState("); i++) {
            Thread.sleep(20);
        }
        // The server's JSON is handed to the callback as a single-quoted string argument.
        assertEquals("javascript:onState('{\"id\":11,\"on\":true}')", lastUrl());

        // A rotation rebuilds the view with a new controller, and the old one's socket closes.
        controller.recreate();
        waitForSockets(server, 0);
        // The interface captured in start is called again after recreate and again opens exactly
        // one socket, which destroying the activity must then close.
        jsi.onSocketParamsGot("{\"url\":\"" + server.socketUrl() + "\",\"callback\":\"onState\"}");
        waitForSockets(server, 1);

        controller.pause().stop().destroy();
        waitForSockets(server, 0);
    }

    /**
     * Polls the server's live socket count for up to 5 s and then asserts, so a slow close or open
     * fails with the count actually seen.
     */
    private static void waitForSockets(StubServer server, int count) throws InterruptedException {
        for (int i = 0; i < 250 && server.socketCount() != count; i++) {
            Thread.sleep(20);
        }
        assertEquals(count, server.socketCount());
    }

    @Test
    public void pauseAndResumeTellThePage() {
        // Pausing tells the page to suppress its preloader and resuming tells it to stop, each as
        // a javascript: load.
        controller.pause();
        assertEquals("javascript:setSuppressPreloader()", lastUrl());
        controller.resume();
        assertEquals("javascript:unsetSuppressPreloader()", lastUrl());
    }
}
