/*
 * Builds one shared Retrofit service for the push-token endpoints, aimed at the base URL from the
 * service.url system property or its default. The Retrofit instance uses an OkHttp client that
 * copies the WebView's stored cookie onto each request, and Gson to read responses. getApi hands
 * every caller the same PushTokenApi proxy.
 */
package app.api;

import android.webkit.CookieManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.GsonConverterFactory;
import retrofit2.Retrofit;

public class PushApiClient {
    private static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(System.getProperty("service.url", "https://m.service.example/"))
            .client(buildClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    /**
     * Declared after retrofit because static fields initialize in textual order; swapped, create
     * would run on a null retrofit and class loading would fail.
     */
    private static final PushTokenApi api = retrofit.create(PushTokenApi.class);

    public static PushTokenApi getApi() {
        return api;
    }


    // Sends the WebView session cookie along with every request.
    private static OkHttpClient buildClient(){
        Interceptor networkInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // The cookie is read on every request, so a session cookie the WebView stores
                // after this client is built is still sent.
                String cookie = CookieManager.getInstance().getCookie(System.getProperty("service.url", "https://m.service.example/"));
                Request request = chain.request();
                // With no cookie stored for that URL, the request goes out unchanged rather than
                // with an empty Cookie header.
                if (cookie == null) {
                    return chain.proceed(request);
                }
                Request cookieRequest = request.newBuilder().addHeader("Cookie", cookie).build();
                return chain.proceed(cookieRequest);
            }
        };

        // As a network interceptor it also runs again on each redirect follow-up.
        return new OkHttpClient().newBuilder().addNetworkInterceptor(networkInterceptor).build();
    }
}
