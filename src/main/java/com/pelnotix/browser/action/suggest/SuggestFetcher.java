/*
 * Requests search suggestions for a query over HTTP with Retrofit and hands the parsed result to
 * the caller's callback. fetch builds the service from the shared RetrofitClient and enqueues the
 * call so it runs off the calling thread. It reads the raw body as a string and passes it to
 * SuggestParser together with the original query. A network failure, or any exception while
 * reading or parsing, is reported through onError instead of onResult.
 */
package com.pelnotix.browser.action.suggest;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.pelnotix.browser.network.ApiDefinitions;
import com.pelnotix.browser.network.RetrofitClient;

public class SuggestFetcher {
    private static SuggestFetcher instance;

    public static SuggestFetcher getInstance() {
        if (instance == null) {
            instance = new SuggestFetcher();
        }
        return instance;
    }

    /**
     * The host passed to createService() below is the address actually requested.
     */
    private static String baseUrl = "http://suggestion.baidu.com/su?wd=";

    public interface SuggestCallback {
        void onResult(SuggestResult results);
        void onError();
    }

    /**
     * A null callback is allowed: the request still runs and its outcome is dropped.
     */
    public void fetch(final String query, final SuggestCallback callback) {
        ApiDefinitions.SuggestService apiService = RetrofitClient.getInstance().createService(ApiDefinitions.SuggestService.class, "http://suggestion.baidu.com/");

        Call<ResponseBody> call = apiService.suggest(query);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (callback != null) {
                    callback.onError();
                }
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (callback != null) {
                        // body() may be null for a non-success response; the resulting exception
                        // is caught below and reported as an error.
                        String str = response.body().string();
                        // The query is passed along so the result records what was typed, which
                        // SuggestAdapter later highlights in each word.
                        callback.onResult(SuggestParser.parseBaiduResponse(query, str));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError();
                    }
                }
            }
        });
    }
}
