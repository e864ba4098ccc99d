/*
 * Looks up the current weather for the device's location and hands each value to one registered
 * WeatherCallback, while also writing it to WeatherCache. searchWeather decides what to refresh: a
 * cached district code goes straight to fetchRealtimeWeather, otherwise locateAndSearch runs a
 * chain of asynchronous requests. That chain locates the device, matches its address against a
 * province list in findProvince and matchDistrict, narrows through queryDistricts, and ends in
 * findDistrictByPinyin, which obtains the code and stores it for later calls. Network failures of
 * the weather requests end in an empty temperature sent through notifyTemperature.
 */
package com.pelnotix.browser.action.weather;

import android.text.TextUtils;

import com.pelnotix.browser.action.location.LocationCallbacks;
import com.pelnotix.browser.action.location.LocationInfo;
import com.pelnotix.browser.action.weather.model.BaseWeatherInfo;
import com.pelnotix.browser.action.weather.model.CityDetail;
import com.pelnotix.browser.action.weather.model.DistrictDetail;
import com.pelnotix.browser.action.weather.model.DistrictInfo;
import com.pelnotix.browser.action.weather.model.WeatherInfo;
import com.pelnotix.browser.network.ApiDefinitions;
import com.pelnotix.browser.network.RetrofitClient;
import com.pelnotix.browser.util.LogUtils;
import com.pelnotix.browser.util.config.ConfigManager;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 天气请求类
 */

public class WeatherManager implements WeatherCallback {
    /**
     * The one receiver of results; each searchWeather call replaces it, and the on* methods
     * forward to it before caching, so results of a chain started earlier go to whichever listener
     * is set when they arrive.
     */
    private WeatherCallback listener;
    private static String TAG = "WeatherHelper";
    private static WeatherManager instance;

    /**
     * Creates the shared instance on the first call and returns the same one afterwards, so every
     * caller shares the listener field.
     */
    public static WeatherManager getInstance(){
        if(instance == null){
            instance = new WeatherManager();
        }
        return instance;
    }


    // 查询天气
    public void searchWeather(WeatherCallback listener) {
        // The three checks below are independent, so one call can start more than one lookup: with
        // the weather expired, no saved code and the location also expired, locateAndSearch runs
        // twice. If nothing is expired and logging is off, the call only sets the listener.
        this.listener = listener;

        // 1、先判断localcache存储的aqi_pm25，temp，weather，过期的话再次刷新
        if (WeatherCache.getInstance().isWeatherExpired()) {
            // 根据  districtCode code 查询对应地区的信息
            String districtCode = WeatherCache.getInstance().getDistrictCode();
            // The code is the url value saved by findDistrictByPinyin; without it, as before any
            // successful lookup, the full location chain has to run to find one.
            if (!TextUtils.isEmpty(districtCode)) {
                fetchRealtimeWeather(districtCode);
                LogUtils.logDebug(TAG, "searchWeatherInfomation() ->findDistrictWeatherInfo()");
            } else {
                locateAndSearch();
            }
        }

        // 2、是否需要刷新定位信息,过期则执行，根据当前定位，查询基本信息
        if (WeatherCache.getInstance().isLocationExpired()) {
            locateAndSearch();
            LogUtils.logDebug(TAG, "searchWeatherInfomation() ->refreshLocationData()");
        }

        // 3、日志开关打开时，强制走一遍流程
        if (LogUtils.isLoggingEnabled()) {
            locateAndSearch();
        }
    }

    // 定位，查询城市所在省，当前pinyin，cityNameTarget
    private void locateAndSearch() {
        // Each step below starts only after the previous asynchronous one reports back, so the
        // order is fixed: location, province match, optional district narrowing, city lookup,
        // weather fetch.
        ConfigManager.getInstance().requestLocation(new LocationCallbacks.LocationListener() {

            @Override
            public void onLocated(LocationInfo location) {
                if (location != null) {
                    // The raw location is saved first; onLocation then forwards the district name,
                    // caches it and stamps the location time.
                    WeatherCache.getInstance().saveLocation(location);
                    //定位成功
                    // 1、存储位置。
                    WeatherManager.this.onLocation(location.district);

                    // 2、查询地点基本信息，如贵州，黔、贵、贵阳
                    WeatherManager.this.findProvince(location.address, new DistrictCallback() {
                        @Override
                        public void onError(int error) {
                            WeatherManager.this.notifyTemperature("");
                        }

                        @Override
                        public void onDistrictFound(DistrictInfo data) {//查询对应的区县页面
                            // 3、查询区县的拼音
                            if (data != null) {
                                // When the matched entry's quName equals its cityName, its pyName
                                // goes straight to the city lookup; otherwise a status 2 query on
                                // that pyName first picks the entry whose cityName occurs in
                                // location.city, and that entry's pyName is used instead.
                                if (data.quName.equals(data.cityName)) {
                                    // location.city and location.district fill
                                    // findDistrictByPinyin's address and nameTarget, so the final
                                    // match is made against the district name and falls back to
                                    // the city name.
                                    findDistrictByPinyin(data.pyName, location.city, location.district);
                                } else {
                                    WeatherManager.this.queryDistricts(data.pyName, location.address, location.city, 2, new WeatherManager.PlaceCallback() {
                                        @Override
                                        public void onError(int error) {
                                            WeatherManager.this.notifyTemperature("");
                                        }

                                        @Override
                                        public void onPlaceFound(BaseWeatherInfo data, int flag) {
                                            // data here is the DistrictDetail chosen by the status
                                            // 2 branch of queryDistricts.
                                            findDistrictByPinyin(data.pyName, location.city, location.district);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    @Override
    public void onLocation(String location) {
        if (listener != null) {
            listener.onLocation(location);
        }
        // 缓存地点信息
        WeatherCache.getInstance().setDistrict(location);
        //存储位置，并用于刷新
        WeatherCache.getInstance().setLocationTime(System.currentTimeMillis());
    }

    @Override
    public void onWind(String windDirection, String windSpeed) {
        // Direction and speed are forwarded and cached as two separate values; unlike onWeather,
        // no time is stamped.
        if (listener != null) {
            listener.onWind(windDirection, windSpeed);
        }
        WeatherCache.getInstance().setWindDirection(windDirection);
        WeatherCache.getInstance().setWindSpeed(windSpeed);
    }

    /**
     * Stores the weather text and stamps the weather time.
     */
    @Override
    public void onWeather(String weather) {
        if (listener != null) {
            listener.onWeather(weather);
        }
        WeatherCache.getInstance().setWeather(weather);
        WeatherCache.getInstance().setWeatherTime(System.currentTimeMillis());
    }

    /**
     * Forwards and caches the PM2.5 text without stamping a time; onTemperature below follows the
     * same pattern.
     */
    @Override
    public void onPm25(String pm25Text) {
        if (listener != null) {
            listener.onPm25(pm25Text);
        }
        WeatherCache.getInstance().setPm25(pm25Text);
    }

    @Override
    public void onTemperature(String temp) {
        if (listener != null) {
            listener.onTemperature(temp);
        }
        WeatherCache.getInstance().setTemperature(temp);
    }

    /**
     * Tells the listener only and leaves the cached temperature untouched, so the error paths that
     * pass an empty text do not overwrite the last cached value.
     */
    public void notifyTemperature(String temp) {
        if (listener != null) {
            listener.onTemperature(temp);
        }
    }

    //区县查询
    public void queryDistricts(final String districtPinyin, final String address,
                               final String cityNameTarget, final int status, final PlaceCallback cb) {

        // A missing pinyin, target name or callback ends the query silently, with no callback at
        // all.
        if (TextUtils.isEmpty(districtPinyin)) return;

        if (TextUtils.isEmpty(cityNameTarget)) return;

        if (cb == null) return;

        // The pinyin chooses which list the service returns; both statuses use this same request
        // and differ only in parsing and matching.
        RetrofitClient.getInstance().createService(ApiDefinitions.WeatherService.class, "http://flash.weather.com.cn/wmaps/xml/")
                .fetchCities(districtPinyin).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Unsuccessful responses end without calling cb; network failures and parse
                // exceptions call cb.onError(1).
                if (response.isSuccessful()) {
                    try {
                        String resultData = response.body().string();

                        // Status 2 picks the first district entry whose cityName occurs inside
                        // cityNameTarget; for example, with target AB and entries C then B, the B
                        // entry is passed on. Only a null or empty list reports onError(1); a
                        // non-empty list with no match returns with no callback. A status other
                        // than 2 or 3 reads the body and reports nothing.
                        if (status == 2) {//查询区县列表
                            List<DistrictDetail> districtDetailList = WeatherParser.parseDetailedCities(resultData);
                            if (districtDetailList != null && districtDetailList.size() > 0) {
                                for (DistrictDetail district
                                        : districtDetailList) {
                                    if (district != null && cityNameTarget.contains(district.cityName)) {

                                        if (cb != null) cb.onPlaceFound(district, status);
                                        break;
                                    }
                                }
                                return;
                            }
                            if (cb != null) {
                                cb.onError(1);
                            }
                        } else if (status == 3) {//查询实况天气入口
                            // Status 3 parses entries that carry a url and first looks for one
                            // whose cityName occurs in cityNameTarget.
                            List<CityDetail> cities = WeatherParser.parseCitiesWithUrl(resultData);

                            boolean findFlag = false;
                            if (cities != null && cities.size() > 0) {
                                for (CityDetail cityDetail : cities) {
                                    if (cityDetail != null && cityNameTarget.contains(cityDetail.cityName)) {
                                        if (cb != null) {
                                            cb.onPlaceFound(cityDetail, status);
                                        }
                                        findFlag = true;
                                        break;
                                    }
                                }

                                // If nothing matched the target, a second pass takes the first
                                // entry whose cityName occurs in address or in the fixed text 市中心;
                                // when neither pass matches, nothing is reported.
                                if (!findFlag) {
                                    for (CityDetail cityDetail :
                                            cities) {
                                        if (cityDetail != null && (address.contains(cityDetail.cityName) || "市中心".contains(cityDetail.cityName))) {
                                            if (cb != null) cb.onPlaceFound(cityDetail, status);

                                            break;
                                        }
                                    }
                                }
                                return;
                            }

                            if (cb != null) {
                                cb.onError(1);
                            }
                        }

                    } catch (Exception e) {
                        // Exceptions thrown by the XML parsers land here and report onError(1).
                        e.printStackTrace();
                        cb.onError(1);
                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                cb.onError(1);
            }
        });
    }




    /*通过城市拼音进行查询*/
    public void findDistrictByPinyin(String pinyin, final String address, final String nameTarget) {
        // 查询城市
        LogUtils.logDebug(TAG, "findDistricatInfo() pyName=" + pinyin + " citynameTarget=" + nameTarget);

        // Status 3 is the last lookup: the matched CityDetail's url serves both as the code for
        // the weather request and as the district code cached so that later searchWeather calls
        // can skip the location chain.
        queryDistricts(pinyin, address, nameTarget, 3, new WeatherManager.PlaceCallback() {
            @Override
            public void onError(int error) {
                WeatherManager.this.notifyTemperature("");
                LogUtils.logDebug(TAG, "onFindWeatherError() ");
            }

            @Override
            public void onPlaceFound(BaseWeatherInfo data, int flag) {
                // Only a status 3 CityDetail with a non-empty url continues; any other result just
                // logs.
                if (flag == 3) {
                    if (data instanceof CityDetail) {
                        CityDetail cityDetail = (CityDetail) data;

                        if (cityDetail != null) {
                            // 查询当前地点的天气状态
                            if (!TextUtils.isEmpty(cityDetail.url)) {
                                fetchRealtimeWeather(cityDetail.url);
                                WeatherCache.getInstance().setDistrictCode(cityDetail.url);
                            }
                        }
                    }
                }
                LogUtils.logDebug(TAG, "findBasePlaceSuccess() ");

            }
        });
    }

    /**
     * 区县查询回调接口
     */
    public interface PlaceCallback {
        void onError(int error);

        void onPlaceFound(BaseWeatherInfo data, int flag);
    }

    public interface DistrictCallback {
        void onError(int error);

        void onDistrictFound(DistrictInfo data);
    }


    // 查询当前地点的天气状态
    public void fetchRealtimeWeather(final String districtCode) {
        // The current millisecond time is appended as the _ query value, so each request URL
        // differs from the previous one.
        String currentTime = System.currentTimeMillis() + "";
        final String url = String.format("http://d1.weather.com.cn/sk_2d/%s.html?_=", districtCode) + currentTime;
        RetrofitClient.getInstance().createService(ApiDefinitions.WeatherService.class, "http://d1.weather.com.cn/")
                .fetchRealtime(districtCode, url, currentTime).enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        String resultData = response.body().string();
                        LogUtils.logDebug(TAG, "findDistrictWeatherInfo resultData=" + resultData);

                        // An empty body ends the request with no notification.
                        if (!TextUtils.isEmpty(resultData)) {

                            WeatherInfo weatherInfo = WeatherParser.parseRealtimeWeather(resultData);
                            // Values are dispatched only while a listener is set, and each on*
                            // call both forwards and caches, so with no listener nothing is cached
                            // either; onWeather here also stamps the weather time.
                            if (weatherInfo != null && listener != null) {
                                onTemperature(weatherInfo.temp);
                                onWeather(weatherInfo.weather);
                                onPm25(weatherInfo.aqiPm25);
                                onWind(weatherInfo.windDirection, weatherInfo.windSpeed);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure while reading or parsing shows as an empty temperature.
                        notifyTemperature("");
                    }

                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                notifyTemperature("");
            }
        });
    }


    // 查找对应省份
    public void findProvince(final String address, final DistrictCallback cb) {
        // An empty address or a null callback returns without any callback.
        if (TextUtils.isEmpty(address)) return;
        if (cb == null) return;
        // 查询基本省市，优先使用缓存
        String cityData = WeatherCache.getInstance().getProvincesInfo();
        if (!TextUtils.isEmpty(cityData)) {
            matchDistrict(address, cityData, cb);
        } else {
            RetrofitClient.getInstance().createService(ApiDefinitions.WeatherService.class, "http://flash.weather.com.cn/wmaps/xml/")
                    .fetchProvinces().enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            String resultData = response.body().string();
                            WeatherCache.getInstance().setProvincesInfo(resultData);
                            LogUtils.logDebug(TAG, "findProvinceInfo resultData=" + resultData);
                            matchDistrict(address, resultData, cb);
                        } catch (Exception e) {
                            e.printStackTrace();
                            cb.onError(1);
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    cb.onError(1);
                }
            });
        }
    }

    /**
     * Matching checks whether quName occurs inside the address.
     */
    private void matchDistrict(String address, String response, DistrictCallback cb){
        // An empty list text returns with no callback.
        if(TextUtils.isEmpty(response)){
            return;
        }
        try {
            List<DistrictInfo> districts = WeatherParser.parseBasicCities(response);
            // Only a null or empty parse result reports onError(1); a list with no entry whose
            // quName occurs in address returns silently, and parse exceptions are only printed.
            if (districts != null && districts.size() > 0) {
                for (DistrictInfo districtInfo : districts) {
                    if (districtInfo != null && address.contains(districtInfo.quName)) {
                        if (cb != null) cb.onDistrictFound(districtInfo);
                        return;
                    }
                }
                return;
            } else {
                if (cb != null) {
                    cb.onError(1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
