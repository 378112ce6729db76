/*
 * Hosts the portal web app in a WebView and ties its page lifecycle to the app's background work.
 * PageController is installed as the WebView client with this fragment as its PageListener, so
 * page start, finish and error events drive the progress bar, the error panel and, once a live
 * session cookie is seen, the token, translation, device id, icon and session services. Page
 * JavaScript reaches the fragment through the "jsi" interface to hand over socket parameters and a
 * back action, which handleBackButton carries out. The fragment is retained, so currentUrl, the
 * load flag and the exit flags survive view rebuilds, while pageController is replaced in every
 * onViewCreated.
 */
package lt.lanlelin.protegus_gmseg.fragments;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import settings.AppSettings;
import storage.SessionStarter;

import util.Logger;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import web.PageController;

import json.JsonParser;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.lanlelin.protegus_gmseg.AppContext;
import lt.lanlelin.protegus_gmseg.R;
import lt.lanlelin.protegus_gmseg.activities.MainActivity;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.SocketParams;
import lt.lanlelin.protegus_gmseg.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus_gmseg.services.IntentServiceGetSwitchIcons;
import lt.lanlelin.protegus_gmseg.services.IntentServiceGetTranslation;
import lt.lanlelin.protegus_gmseg.services.IntentServiceSetId;

public class MainActivityFragment extends Fragment implements PageController.PageListener {
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private TextView errorText;
    private TextView contactEmailText;

    private PageController pageController;

    /**
     * Last URL a load started for, other than about:blank; the reload button on the error panel
     * reloads it.
     */
    private String currentUrl;
    /**
     * Back action supplied by page JavaScript; onPageFinished clears it on every finished load, so
     * handleBackButton(false) does nothing until the page sets it again.
     */
    private String backButtonUrl = null;

    /**
     * True until the first onPageFinished; it selects the startup branch there and is the only
     * case in which onPageStarted shows the progress bar.
     */
    private boolean firstPageLoad = true;
    /**
     * exitPending and lastBackPressTime implement press-twice-to-exit for the "close" back action;
     * loadPath and every other back action reset exitPending.
     */
    private boolean exitPending = false;
    private Date lastBackPressTime = null;

    // Intentionally does nothing.
    private void logMessage(String msg) {
    }

    /**
     * Registers for a push token when none is stored, otherwise resends the stored token only if
     * it is not marked as sent; both cases queue IntentServiceGCMRegistration with different
     * actions, so an already-sent token causes no work.
     */
    private void checkGcmToken() {
        Context context;

        logMessage("Check GCM token");

        if (AppSettings.getInstance().getGcmToken().equals("")) {
            context = getSafeContext();
            if (context == null) {
                logMessage("Ner konteksto kai bandoma inicijuoti GCM token registracija.");
                return;
            }

            Intent intent = new Intent(context, IntentServiceGCMRegistration.class);
            intent.setAction("action_register_to_gcm_and_send_token");
            IntentServiceGCMRegistration.enqueueWork(intent, context);
        } else {

            // gcm token yra, tokeno persiuntimas
            if (!AppSettings.getInstance().isGcmTokenSent()) {
                sendGcmToken();
            }
        }
    }

    private void startSwitchIconsService() {
        Context context;
        Intent i;

        context = getSafeContext();
        if (context != null) {
            i = new Intent(context, IntentServiceGetSwitchIcons.class);
            IntentServiceGetSwitchIcons.enqueueWork(i, context);
        }
    }

    private void fetchTranslations() {
        Context context;
        Intent intent;

        context = getSafeContext();
        if (context == null) {
            logMessage("Nera galimybes gauti vertimu, kadangi " +
                    "kontekstas nerastas.");
        } else {
            intent = new Intent(context, IntentServiceGetTranslation.class);
            IntentServiceGetTranslation.enqueueWork(intent, context);
        }

    }

    /**
     * Reads the account from the finished sign-in task and passes its ID token and server auth
     * code to the portal's check path; an ApiException loads the default start page instead.
     */
    private void handleGoogleSignIn(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            String authCode = account.getServerAuthCode();
            String token = account.getIdToken();
            loadPath("/check/google?id_token=" + token + "&ac=" + authCode, true);
        } catch (ApiException e) {
            loadDefaultUrl();
        }
    }

    /**
     * Looks up the views and applies the condensed font from assets to the error and contact
     * texts; getActivity() must be attached for the font lookup.
     */
    private void bindViews(View fragmentView) {

        webView = fragmentView.findViewById(R.id.web_view);
        progressBar = fragmentView.findViewById(R.id.progressbar);
        errorLayout = fragmentView.findViewById(R.id.error_layout);

        errorText = fragmentView.findViewById(R.id.error_tv);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(),
                "fonts/roboto-condensed.light.ttf");
        errorText.setTypeface(tf);

        contactEmailText = fragmentView.findViewById(R.id.contact_email);
        contactEmailText.setTypeface(tf);

        ImageButton reloadButton = fragmentView.findViewById(R.id.error_ib);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reload button retries only when the network is available; with no currentUrl
                // yet it only shows the progress bar.
                if (Logger.isNetworkAvailable()) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    }
                } else
                    ((MainActivity) getActivity()).showMessage(
                            AppSettings.getInstance().getTranslation("mobileapp.errors.noConnection"),
                            Gravity.TOP);
            }
        });
    }

    /**
     * Treats the session as expired only when the portal cookie contains "notAuthenticated"; a
     * missing cookie becomes empty and so counts as live. On expiry while marked logged in, it
     * clears the logged-in and device-id-sent flags so a later login sends the device id again.
     */
    private boolean checkSessionCookie() {
        String cookie = CookieManager.getInstance()
                .getCookie("https://m.web.portal.example/");

        if (cookie == null)
            cookie = "";


        boolean sessionExpired = cookie.contains("notAuthenticated");

        if (sessionExpired && AppContext.getInstance().isLoggedIn()) {
            AppContext.getInstance().setLoggedIn(false);
            AppContext.getInstance().setDeviceIdSent(false);
            Logger.log(false, "MainActivityFragment", "logged out");
        }

        return !sessionExpired;
    }

    /**
     * Tries the activity, then the fragment's context, then the application-wide AppContext, so
     * services can still be queued while the fragment is detached.
     */
    private Context getSafeContext() {
        Context c;

        c = getActivity();

        if (c == null)
            c = getContext();

        if (c == null)
            c = AppContext.getInstance();

        return c;
    }

    private void sendDeviceId() {
        Context context;
        Intent intent;

        // Skips the work when AppContext already records the device id as sent; checkSessionCookie
        // clears that flag on expiry.
        if (AppSettings.getInstance() != null)
            if (AppContext.getInstance().isDeviceIdSent()) {
                logMessage("Irenginio ID jau issiustas, todel nieko " +
                        "nebus daroma.");
                return;
            }

        context = getSafeContext();
        if (context != null) {
            intent = new Intent(context, IntentServiceSetId.class);
            IntentServiceSetId.enqueueWork(context, intent);
        }
    }

    private void sendGcmToken() {
        Context context;
        Intent intent;

        context = getSafeContext();
        if (context != null) {
            intent = new Intent(context, IntentServiceGCMRegistration.class);
            intent.setAction("action_send_token");
            IntentServiceGCMRegistration.enqueueWork(intent, context);
        }
    }

    private void startSession() {
        Context context;
        context = getSafeContext();
        if (context != null) {
            new SessionStarter(context).start();
        }
    }

    //region WebView interface called from js
    public class JavaScriptInterface {
        /**
         * Exposed to page scripts as "jsi". Marks the socket as enabled, parses the JSON into
         * SocketParams and lets pageController open the socket for this WebView; bad URL or URI
         * data surfaces as the declared exceptions.
         */
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void onSocketParamsGot(String json) throws MalformedURLException, URISyntaxException {
            pageController.setSocketEnabled(true);
            JsonParser jsonParser = new JsonParser();
            SocketParams sp = jsonParser.fromJson(json, SocketParams.class);
            pageController.connectSocket(webView, sp);
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void setBackButtonUrl(final String url) {
            // The action is stored first and then run at once through handleBackButton(false),
            // which reads the field rather than taking an argument.
            backButtonUrl = url;
            // Handle it on the WebView's thread
            webView.post(new Runnable() {
                @Override
                public void run() {
                    handleBackButton(false);
                }
            });
        }
    }

    //endregion

    //region PageListener methods
    @Override
    public void onPageFinished(String url) {
        // Hides the progress bar and drops the previous page's back action before deciding whether
        // a session has begun.
        Logger.log(false, "MainActivityFragment", "onFinished()");
        progressBar.setVisibility(View.GONE);

        backButtonUrl = null;
        // Lowercasing with a fixed locale makes the base-URL check below case-insensitive
        // regardless of device language.
        url = url.toLowerCase(Locale.ENGLISH);

        // On the first load, a live session on the portal marks the user logged in and starts the
        // token, translation, device id, icon and session services; the app is marked ready
        // whether or not a session exists.
        if (firstPageLoad) {
            if (checkSessionCookie() && url.contains("https://m.web.portal.example/")) {
                Logger.log(false, "MainActivityFragment", "still has session");
                AppContext.getInstance().setLoggedIn(true);
                checkGcmToken();
                fetchTranslations();
                sendDeviceId();
                startSwitchIconsService();
                startSession();
            }
            AppContext.getInstance().setReady(true);
            firstPageLoad = false;
        } else {
            // Later loads start the same services only on the change from logged out to logged in,
            // clearing the token-sent flag first so the token is resent for the new login.
            if (checkSessionCookie() && !AppContext.getInstance().isLoggedIn()) {
                Logger.log(false, "MainActivityFragment", "has session");
                AppContext.getInstance().setReady(true);
                AppContext.getInstance().setLoggedIn(true);
                AppSettings.getInstance().setGcmTokenSent(false);
                checkGcmToken();
                fetchTranslations();
                sendDeviceId();
                startSwitchIconsService();
                startSession();
            }
        }
    }

    @Override
    public void onPageStarted(String url) {
        Logger.log(false, "MainActivityFragment", "onStarted()");

        // Only the first load shows the native progress bar; onPageFinished and onPageError hide
        // it.
        if (firstPageLoad)
            progressBar.setVisibility(View.VISIBLE);

        // Hides the error panel from an earlier failure as soon as a new load begins.
        errorLayout.setVisibility(View.GONE);

        if (!url.equals("about:blank")) // Otherwise, we wouldn't have a page to refresh
            currentUrl = url;
    }

    @Override
    public void onPageError(int errorCode) {
        Logger.log(false, "MainActivityFragment", "onErrorOccurred()");
        String message;

        // Blanking the page hides the broken content; onPageStarted ignores about:blank, so
        // currentUrl still holds the failed URL for the reload button.
        webView.loadUrl("about:blank");

        //Custom error messages
        message = pageController.getErrorMessage();

        errorLayout.setVisibility(View.VISIBLE);

        // An empty message from pageController shows the translated no-connection text and hides
        // the contact email; any other message is shown together with the contact email.
        if (message.contentEquals("")) {
            if (!errorText.getText().equals(AppSettings.getInstance().getTranslation("mobileapp.errors.noConnection")))
                errorText.setText(AppSettings.getInstance().getTranslation("mobileapp.errors.noConnection"));
            contactEmailText.setVisibility(View.GONE);
        } else {
            contactEmailText.setVisibility(View.VISIBLE);
            errorText.setText(message);
        }

        progressBar.setVisibility(View.GONE);
    }
    //endregion

    public void handleBackButton(boolean backPressedInWebKit) {
        // True means back came from the WebView itself and is handed to pageController; otherwise
        // the stored page action runs, and nothing happens when none is set.
        if (backPressedInWebKit)
            pageController.goBack(webView);
        else {
            if (backButtonUrl != null) {
                // Format "#func:name;args": the part before ";" minus its six-character prefix is
                // the function name and the part after is split on commas, so "#func:goHome;1,2"
                // calls goHome with ["1","2"]; any other part count, including "#func:x;" whose
                // empty tail split drops, is ignored.
                if (backButtonUrl.startsWith("#func:")) {
                    exitPending = false;
                    String[] splitUrl = backButtonUrl.split(";");
                    if (splitUrl.length != 2)
                        return;
                    String funcName = splitUrl[0].substring(6);
                    String[] funcArgs = splitUrl[1].split(",");
                    pageController.callJsFunction(webView, funcName, funcArgs);
                } else if (backButtonUrl.contentEquals("close")) {
                    Date curDate = Calendar.getInstance().getTime();
                    long millis = 0;
                    // With no earlier press millis stays 0, but exitPending is then false too, so
                    // the hint branch runs.
                    if (lastBackPressTime != null)
                        millis = curDate.getTime() - lastBackPressTime.getTime();
                    if (exitPending && millis < getContext().getResources().getInteger(R.integer.back_timeout_milliseconds)) {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("EXIT", true);
                        startActivity(intent);
                    } else {
                        exitPending = true;
                        lastBackPressTime = curDate;
                        ((MainActivity) getActivity()).showMessage(AppSettings.getInstance().getTranslation("mobileapp.titles.clickToExit"), Gravity.BOTTOM);
                    }
                } else {
                    // Any other value is treated as a URL and loaded.
                    exitPending = false;
                    webView.loadUrl(backButtonUrl);
                }
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 100 are read as sign-in results; other requests only reach the
        // superclass.
        if (requestCode == 100) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignIn(task);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(false, "MainActivityFragment", "onCreate");

        // The retained instance keeps the load flags across configuration changes, while the views
        // and pageController are rebuilt in onCreateView and onViewCreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView;

        Logger.log(false, "MainActivityFragment", "onCreateView");

        fragmentView = inflater.inflate(R.layout.fragment_main, container, false);
        bindViews(fragmentView);

        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard covers a fragment destroyed before onViewCreated built a controller.
        if (pageController != null)
            pageController.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells the page through JavaScript to suppress its preloader while paused; onResume lifts
        // it again.
        if (pageController != null)
            pageController.callJsFunction(webView, "setSuppressPreloader", new String[0]);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageController != null)
            pageController.callJsFunction(webView, "unsetSuppressPreloader", new String[0]);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Logger.log(false, "MainActivityFragment", "onViewCreated");

        // The previous view's controller closes its socket and lets go of the old activity.
        if (pageController != null)
            pageController.release();
        // The new controller gets the fragment's current context and this fragment as listener, so
        // page events for the new view come back here.
        pageController = new PageController(getContext(), this);
        webView.setWebViewClient(pageController);
        webView.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The user agent comes from a string resource formatted with the WebView's default agent
        // and the device language code.
        webSettings.setUserAgentString(getString(
                R.string.f_ma_user_agent,
                webView.getSettings().getUserAgentString(), Locale.getDefault().getLanguage()));
        webView.setDownloadListener(new DownloadListener() {
            // Registered on the application context only when a download is enqueued; it
            // unregisters itself on the first completion broadcast it receives and shows the
            // finished toast, so each enqueue gives at most one toast.
            BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    context.unregisterReceiver(this);
                    Toast.makeText(context.getApplicationContext(), AppSettings.getInstance().getTranslation("general.download.finished"), Toast.LENGTH_SHORT).show();
                }
            };

            // Names invoice downloads from the URL: "date=123&n=0045" gives "123_45.pdf" with
            // leading zeros dropped, a date alone gives "123_", a number alone gives "45.pdf", and
            // with neither the name is guessed from URL, content disposition and MIME type.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Check Build info
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and later, a missing storage-write permission is requested with
                    // request code 1 and this download returns without being enqueued.
                    if (getContext().getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        return;
                    }
                }

                String dateStr = "";
                Pattern datePattern = Pattern.compile("date=(\\d+)");
                Matcher dateMatcher = datePattern.matcher(url);
                if (dateMatcher.find()) {
                    dateStr = dateMatcher.group(1) + "_";
                }

                String invNr = dateStr;
                Pattern invNrPattern = Pattern.compile("n=0*(\\d+)");
                Matcher invNrMatcher = invNrPattern.matcher(url);
                if (invNrMatcher.find()) {
                    invNr = invNr + invNrMatcher.group(1) + ".pdf";
                }

                // Spaces are escaped after the patterns have matched and before the URL is parsed
                // for the request and the name guess.
                url = url.replace(" ", "%20");

                String filename = invNr;
                // If the invoice download was somehow misconfigured
                if (invNr.equals("")) {
                    filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                }

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimetype);
                // The WebView's cookies for this URL and its user agent are copied onto the
                // request so the download runs in the same portal session.
                String cookies = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("Cookie", cookies);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription(AppSettings.getInstance().getTranslation("general.download.started"));
                request.setTitle(filename);
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file lands in the public Downloads directory under the computed name, with a
                // notification that stays after completion.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                DownloadManager dm = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                // Without a DownloadManager nothing is queued and no receiver is registered, but
                // the started toast below still shows.
                if (dm != null) {
                    getContext().getApplicationContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                    dm.enqueue(request);
                }

                Toast.makeText(getContext().getApplicationContext(), AppSettings.getInstance().getTranslation("general.download.started"), Toast.LENGTH_SHORT).show();
            }
        });

        // Page scripts call the interface methods through the name "jsi".
        webView.addJavascriptInterface(new JavaScriptInterface(), "jsi");
    }

    //region Load URLs
    public void loadDefaultUrl() {
        Logger.log(false, "MainActivityFragment", "loadDefaultUrl");
        // Start page is the portal base URL with the android_app=1 query.
        String newUrl = "https://m.web.portal.example/".concat("?android_app=1");
        webView.loadUrl(newUrl);
    }

    public void loadPath(String path, boolean addBaseUrl) {
        Logger.log(false, "MainActivityFragment", "Path " + path);

        // Any navigation cancels a pending double-press exit.
        exitPending = false;

        // With addBaseUrl the path is appended directly to the base URL, which already ends in
        // "/"; otherwise the path is loaded as a full URL.
        if (addBaseUrl) {
            String newUrl = "https://m.web.portal.example/".concat(path);
            webView.loadUrl(newUrl);
            Logger.log(false, "MainActivityFragment", "new Url " + newUrl);
        } else {
            webView.loadUrl(path);
        }
    }
    //endregion
}
