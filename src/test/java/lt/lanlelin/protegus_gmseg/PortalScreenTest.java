package lt.lanlelin.protegus_gmseg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import lt.lanlelin.protegus_gmseg.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalScreenTest {

    @Test
    public void startLoadsPortalWithUserAgent() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().get();
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals("https://m.web.portal.example/?android_app=1", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" AndroidApp/1.0 lang/en"));
    }
}
