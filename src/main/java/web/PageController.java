/*
 * Acts as the WebView's client: it reports page start, finish and error to a PageListener and
 * keeps the last error text for getErrorMessage. Google sign-in links are diverted to a native
 * sign-in started on the hosting activity. Page functions are called by loading javascript: URLs
 * on the WebView's thread. That same path delivers each message of the optional live socket, which
 * connectSocket replaces and release closes.
 */
package web;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import lt.lanlelin.protegus_gmseg.R;
import lt.lanlelin.protegus_gmseg.objects.simplejsonobjects.SocketParams;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;
import okio.Buffer;

import util.Logger;

/**
 * Passes the WebView's page events to its listener, calls the page's JS functions and keeps the
 * page's live socket.
 */
public class PageController extends WebViewClient {

    public interface PageListener {
        void onPageStarted(String url);

        void onPageFinished(String url);

        void onPageError(int errorCode);
    }

    /**
     * Must be an Activity, because the sign-in path casts it to start the sign-in for a result.
     */
    private final Context context;
    private final PageListener listener;
    /**
     * Set on each page error, and left empty for connection failures.
     */
    private String errorMessage = "";

    /**
     * False until setSocketEnabled(true) is called; connectSocket does nothing until then.
     */
    private boolean socketEnabled = false;
    private WebSocketCall socketCall;
    /**
     * Volatile because OkHttp sets and clears it on its own thread while release reads it.
     */
    private volatile WebSocket socket;

    public PageController(Context context, PageListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Google's sign-in page is not used inside the WebView: the app signs in itself, for request
     * 100, and the fragment hands the result to the portal. Every other page loads as usual.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Only this exact host is diverted. A URL with no host gives null here and loads normally.
        if (!"accounts.google.com".equals(Uri.parse(url).getHost())) {
            return false;
        }
        String serverClientId = context.getString(R.string.server_client_id);
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId).requestServerAuthCode(serverClientId).build();
        Activity activity = (Activity) context;
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), 100);
        // Returning true stops the WebView from loading the Google page itself.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        listener.onPageStarted(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        listener.onPageFinished(url);
    }

    /**
     * A failure to connect leaves the message empty, so the listener shows its no-connection
     * text; any other error keeps the WebView's description.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Host lookup, connect and timeout errors all count as no connection.
        if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT) {
            errorMessage = "";
        } else {
            errorMessage = description;
        }
        listener.onPageError(errorCode);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void goBack(WebView webView) {
        // Does nothing on the first page of the history.
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    /**
     * Calls the page's function with the arguments as quoted strings, on the WebView's thread:
     * "goTo" with ["home","1"] runs goTo('home','1').
     */
    public void callJsFunction(final WebView webView, String name, String[] args) {
        StringBuilder js = new StringBuilder("javascript:").append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                js.append(',');
            }
            // Backslashes are escaped before quotes, because the reverse order would double the
            // backslash added for each quote. For example, O'Neil becomes 'O\'Neil'.
            js.append('\'').append(args[i].replace("\\", "\\\\").replace("'", "\\'")).append('\'');
        }
        final String url = js.append(')').toString();
        // Posted because socket messages arrive on an OkHttp thread, while loadUrl must run on the
        // WebView's thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    public void setSocketEnabled(boolean socketEnabled) {
        this.socketEnabled = socketEnabled;
    }

    /**
     * Opens a socket to the page's address; each message goes to the page's callback function.
     */
    public void connectSocket(final WebView webView, final SocketParams params) {
        if (!socketEnabled) {
            return;
        }
        // Closes the previous socket or pending call so that only one stays live.
        release();
        socketCall = WebSocketCall.create(new OkHttpClient(), new Request.Builder().url(params.getUrl()).build());
        socketCall.enqueue(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                // Kept only once the socket is open; before that, release can only cancel the
                // call.
                socket = webSocket;
            }

            @Override
            public void onFailure(IOException e, Response response) {
                Logger.log(false, "PageController", "Socket failed: " + e);
            }

            @Override
            public void onMessage(ResponseBody message) throws IOException {
                // The body of each text message becomes the single string argument of the page
                // callback.
                callJsFunction(webView, params.getCallback(), new String[]{message.string()});
            }

            @Override
            public void onPong(Buffer payload) {
            }

            @Override
            public void onClose(int code, String reason) {
                // A closed socket is forgotten so that release does not close it again.
                socket = null;
            }
        });
    }

    public void release() {
        try {
            if (socket != null) {
                // 1000 is the normal-closure code.
                socket.close(1000, "");
            } else if (socketCall != null) {
                socketCall.cancel();
            }
        } catch (IOException e) {
            Logger.log(false, "PageController", "Socket close failed: " + e);
        }
        // Cleared even if closing fails, so the next connect starts fresh.
        socket = null;
        socketCall = null;
    }
}
