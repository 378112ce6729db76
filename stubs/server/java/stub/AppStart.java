package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.lang.reflect.Method;

import lt.lanlelin.protegus_gmseg.R;
import lt.lanlelin.protegus_gmseg.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import settings.AppSettings;

/**
 * The start command (see README): starts the stub server, then the app as Android's launcher
 * would, under Robolectric, plays the WebView's and JobScheduler's parts, and prints what the
 * screen shows and what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.shared();
        System.out.println("Stub server: " + server.url());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create().start();
        MainActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.web_view);
        ShadowWebView web = shadowOf(webView);
        String url = web.getLastLoadedUrl();
        controller.resume().visible();
        System.out.println("Screen: MainActivity loaded " + url + " with user agent " + webView.getSettings().getUserAgentString());

        // The device's part: its ANDROID_ID. The WebView's part: the portal's first page
        // finishes with a session cookie set.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        CookieManager.getInstance().setCookie("https://m.web.portal.example/", "session=1");
        CookieManager.getInstance().setCookie(server.url(), "session=1");
        // Robolectric's WebView loads nothing, so the client's onPageFinished, which a real
        // WebView calls after each page it loads, is called here once by hand.
        web.getWebViewClient().onPageFinished(webView, url);

        // JobScheduler's part: the work that the page enqueued runs.
        Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        String tokenAction = AppSettings.getInstance().getGcmToken().isEmpty() ? "action_register_to_gcm_and_send_token" : "action_send_token";
        for (JobInfo job : activity.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            Class<?> service = Class.forName(job.getService().getClassName());
            System.out.println("Running job " + job.getId() + ": " + service.getSimpleName());
            // Each pending job runs once, with a fresh Intent whose action depends on the stored
            // push token, rather than with the work the app enqueued, which JobIntentService would
            // pass to onHandleWork.
            onHandleWork.invoke(Robolectric.setupService(service.asSubclass(JobIntentService.class)),
                    new Intent(activity, service).setAction(tokenAction));
        }
        for (int i = 0; i < 250 && server.shortcuts().isEmpty(); i++) {
            Thread.sleep(20);
        }

        System.out.println("Screen shows: web view " + shown(webView) + ", progress bar " + shown(activity.findViewById(R.id.progressbar))
                + ", error screen " + shown(activity.findViewById(R.id.error_layout)));
        System.out.println("Server received: " + server.paths());
        System.out.println("Devices: " + server.devices());
        for (String[] token : server.pushTokens()) {
            System.out.println("Push token: " + token[0] + " (old: " + token[1] + ")");
        }
        System.out.println("Shortcut syncs: " + server.shortcuts());
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
