package com.pelnotix.browser.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The web APIs the app calls. Every call returns the raw body, which the callers parse themselves.
 */
public class ApiDefinitions {

    /**
     * Remote channel list, paged by offset and limit.
     */
    public interface ChannelApi {
        /**
         * Relative paths like this one resolve against the path of the base URL given to
         * createService, so that path must end in "/".
         */
        @GET("channels")
        Call<ResponseBody> getChannels(@Query("offset") int offset, @Query("limit") int limit);
    }

    /**
     * Search suggestions for a keyword.
     */
    public interface SuggestService {
        /**
         * The keyword goes in the wd query parameter, which Retrofit URL-encodes.
         */
        @GET("su")
        Call<ResponseBody> suggest(@Query("wd") String keyword);
    }

    /**
     * The JSON describing the newest app version.
     */
    public interface AppsJsonService {
        @GET("update.json")
        Call<ResponseBody> getAppInfo();
    }

    /**
     * Province and city lists, and the realtime reading of a weather station.
     */
    public interface WeatherService {
        @GET("china.xml")
        Call<ResponseBody> fetchProvinces();

        /**
         * pyName fills a single path segment and is encoded by Retrofit, so it cannot add further
         * segments.
         */
        @GET("{pyName}.xml")
        Call<ResponseBody> fetchCities(@Path("pyName") String pyName);

        /**
         * The station's page address goes in the Referer header, which the weather site checks.
         */
        @GET("sk_2d/{code}.html")
        Call<ResponseBody> fetchRealtime(@Path("code") String code, @Header("Referer") String referer,
                                         @Query("_") String timestamp);
    }
}
