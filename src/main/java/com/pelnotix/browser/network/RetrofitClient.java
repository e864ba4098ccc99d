package com.pelnotix.browser.network;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnotix.browser.util.LogUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Builds the Retrofit services the app calls. Callbacks always run on the main thread, so callers
 * may touch views from them.
 * <p>
 * One setting: when the system property {@link #API_HOST_PROPERTY} holds an address such as
 * {@code http://127.0.0.1:8089}, its scheme, host and port replace those of every base URL, while
 * the base URL's path is kept. Unset, the URLs given by the code are used as they are.
 */
public class RetrofitClient {
    private static final String TAG = "RetrofitClient";
    public static final String API_HOST_PROPERTY = "browser.api.host";

    private static RetrofitClient instance;

    /**
     * One OkHttpClient serves every service, so they all share its connection pool and timeouts.
     */
    private final OkHttpClient httpClient;
    private final Executor mainThreadExecutor;

    private RetrofitClient() {
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Given to Retrofit as the callback executor. Each onResponse and onFailure is posted to
        // the main looper instead of running on a network thread.
        mainThreadExecutor = new Executor() {
            @Override
            public void execute(Runnable command) {
                mainHandler.post(command);
            }
        };
    }

    public static synchronized RetrofitClient getInstance() {
        if (instance == null) {
            instance = new RetrofitClient();
        }
        return instance;
    }

    /**
     * Creates the service interface for the given base URL, which must end in "/".
     */
    public <T> T createService(Class<T> service, String baseUrl) {
        // A new Retrofit is built on each call, and the host setting is read then. Changing the
        // property later leaves services that were already created unchanged.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(resolveBaseUrl(baseUrl))
                .client(httpClient)
                .callbackExecutor(mainThreadExecutor)
                .build();
        return retrofit.create(service);
    }

    /**
     * Applies the host setting to a base URL; an unset or unparseable setting leaves it unchanged.
     */
    static String resolveBaseUrl(String baseUrl) {
        String apiHost = System.getProperty(API_HOST_PROPERTY);
        if (TextUtils.isEmpty(apiHost)) {
            return baseUrl;
        }
        // HttpUrl.parse accepts only http and https URLs with a host. A setting such as a bare
        // host name without a scheme parses to null and is ignored.
        HttpUrl original = HttpUrl.parse(baseUrl);
        HttpUrl replacement = HttpUrl.parse(apiHost);
        if (original == null || replacement == null) {
            LogUtils.logError(TAG, "ignored " + API_HOST_PROPERTY + "=" + apiHost + " for " + baseUrl);
            return baseUrl;
        }
        // Only the path and query of the base URL survive. A setting without a port gets its
        // scheme's default, 80 for http or 443 for https, and does not keep the base URL's port.
        return original.newBuilder()
                .scheme(replacement.scheme())
                .host(replacement.host())
                .port(replacement.port())
                .build()
                .toString();
    }
}
