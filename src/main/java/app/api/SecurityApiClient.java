/*
 * Builds one shared Retrofit service for the security endpoints, aimed at the service.url system
 * property or its default. Requests go through an OkHttp client that adds the WebView's cookie,
 * and Gson reads responses. getApi returns the same SecurityApi proxy to every caller.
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

public class SecurityApiClient {
    private static final Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(System.getProperty("service.url", "https://m.service.example/"))
            .client(buildClient())
            .addConverterFactory(GsonConverterFactory.create())
            .build();

    /**
     * Must follow retrofit: static fields initialize in textual order, and in reverse order create
     * would run on a null reference.
     */
    private static final SecurityApi api = retrofit.create(SecurityApi.class);

    public static SecurityApi getApi() {
        return api;
    }


    // Sends the WebView session cookie along with every request.
    private static OkHttpClient buildClient(){
        Interceptor networkInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                // Looked up per request, so a cookie the WebView saves later, such as after a
                // login, is still attached.
                String cookie = CookieManager.getInstance().getCookie(System.getProperty("service.url", "https://m.service.example/"));
                Request request = chain.request();
                // With no stored cookie the request is forwarded untouched, with no Cookie header
                // added.
                if (cookie == null) {
                    return chain.proceed(request);
                }
                Request cookieRequest = request.newBuilder().addHeader("Cookie", cookie).build();
                return chain.proceed(cookieRequest);
            }
        };

        // A network interceptor also runs again on each redirect follow-up.
        return new OkHttpClient().newBuilder().addNetworkInterceptor(networkInterceptor).build();
    }
}
