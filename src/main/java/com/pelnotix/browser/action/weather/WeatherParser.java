/*
 * Turns response text from the update and weather services into model objects. Two JSON readers,
 * for update info and realtime weather, fill a fresh object from optional keys and swallow errors,
 * so they always return an object, possibly with empty fields. Three XML readers share one
 * pull-parser loop: the list is created at the document start, a model is built from the
 * attributes of each city start tag and added at the matching end tag. The XML readers throw
 * parser errors to their caller, which WeatherManager catches.
 */
package com.pelnotix.browser.action.weather;

import android.text.TextUtils;
import android.util.Xml;

import com.pelnotix.browser.action.weather.model.CityDetail;
import com.pelnotix.browser.action.weather.model.DistrictDetail;
import com.pelnotix.browser.action.weather.model.DistrictInfo;
import com.pelnotix.browser.action.weather.model.WeatherInfo;
import com.pelnotix.browser.util.AppUpdateHelper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 天气信息解析工具类
 */

public class WeatherParser {

    // 解析更新信息
    public static AppUpdateHelper.UpdateInfo parseAppUpdate(String data) {
        // Several keys map to fields under other names: updateTitle to label, updateMsg to
        // description and fileName to packageName. Missing keys give optString's empty text or
        // optInt's 0, and empty or malformed input returns the object without any fields filled;
        // the result is never null.
        AppUpdateHelper.UpdateInfo updateInfo = new AppUpdateHelper.UpdateInfo();
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject jsonObject = new JSONObject(data);

                updateInfo.versionCode = jsonObject.optInt("versionCode");
                updateInfo.versionName = jsonObject.optString("versionName");
                updateInfo.fileSize = jsonObject.optString("fileSize");
                updateInfo.label = jsonObject.optString("updateTitle");
                updateInfo.description = jsonObject.optString("updateMsg");
                updateInfo.downloadUrl = jsonObject.optString("downloadUrl");
                updateInfo.packageName = jsonObject.optString("fileName");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return updateInfo;
    }


    // 查询当前地点实况天气
    public static WeatherInfo parseRealtimeWeather(String data) {
        // The response is first cut down to its outermost brace block, so text around the JSON is
        // ignored; WD and WS become the wind direction and speed. No block or bad JSON returns the
        // unfilled WeatherInfo rather than null.
        WeatherInfo info = new WeatherInfo();
        String weatherJsonStr = extractJsonBlock(data);
        if (!TextUtils.isEmpty(weatherJsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(weatherJsonStr);

                info.date = jsonObject.optString("date");
                info.weather = jsonObject.optString("weather");
                info.aqiPm25 = jsonObject.optString("aqi_pm25");
                info.temp = jsonObject.optString("temp");
                info.cityName = jsonObject.optString("cityname");
                info.windDirection = jsonObject.optString("WD");
                info.windSpeed = jsonObject.optString("WS");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    // 查询省市信息
    public static List<DistrictInfo> parseBasicCities(String xml) throws Exception {
        // Stays null until the START_DOCUMENT event creates the list; that is the parser's first
        // event, so the loop sees it before any tag.
        List<DistrictInfo> baseCities = null;

        DistrictInfo baseCity = null;
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例

        parser.setInput(new ByteArrayInputStream(xml.getBytes()), "utf-8");  //设置输入流 并指明编码方式
        int eventType = parser.getEventType();
        // parser.next advances event by event until END_DOCUMENT; text and other event types fall
        // through the switch untouched.
        while (XmlPullParser.END_DOCUMENT != eventType) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    baseCities = new ArrayList<DistrictInfo>();
                    break;

                case XmlPullParser.START_TAG:
                    if ("city".equals(parser.getName())) {
                        baseCity = new DistrictInfo();
                        // Attributes are read in order, and the loop stops as soon as quName,
                        // pyName and cityname are all set; other attributes are ignored and
                        // missing ones stay unset.
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attributeName = parser.getAttributeName(i);
                            if (attributeName.equals("quName")) {
                                baseCity.quName = parser.getAttributeValue(i);
                            } else if (attributeName.equals("pyName")) {
                                baseCity.pyName = parser.getAttributeValue(i);
                            } else if (attributeName.equals("cityname")) {
                                baseCity.cityName = parser.getAttributeValue(i);
                            }

                            if (!TextUtils.isEmpty(baseCity.quName) && !TextUtils.isEmpty(baseCity.pyName) && !TextUtils.isEmpty(baseCity.cityName)) {
                                break;
                            }
                        }

                    }

                    break;

                case XmlPullParser.END_TAG:
                    // A city is added only at its end tag after its start tag built it, and the
                    // slot is then cleared for the next one.
                    if ("city".equals(parser.getName()) && baseCities != null && baseCity != null) {
                        baseCities.add(baseCity);
                        baseCity = null;
                    }

                    break;
            }
            eventType = parser.next();
        }
        // A document without city tags yields an empty list.
        return baseCities;
    }

    /**
     * Same loop as parseBasicCities, reading stateDetailed, pyName, cityname and url into
     * DistrictDetail entries; a city lacking any of them is still added with that field unset.
     */
    public static List<DistrictDetail> parseDetailedCities(String xml) throws Exception {
        List<DistrictDetail> districtDetailList = null;

        DistrictDetail districtDetail = null;
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例

        parser.setInput(new ByteArrayInputStream(xml.getBytes()), "utf-8");  //设置输入流 并指明编码方式
        int eventType = parser.getEventType();
        while (XmlPullParser.END_DOCUMENT != eventType) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    districtDetailList = new ArrayList<DistrictDetail>();
                    break;

                case XmlPullParser.START_TAG:
                    if ("city".equals(parser.getName())) {
                        districtDetail = new DistrictDetail();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attributeName = parser.getAttributeName(i);
                            if (attributeName.equals("stateDetailed")) {
                                districtDetail.stateDetailed = parser.getAttributeValue(i);
                            } else if (attributeName.equals("pyName")) {
                                districtDetail.pyName = parser.getAttributeValue(i);
                            } else if (attributeName.equals("cityname")) {
                                districtDetail.cityName = parser.getAttributeValue(i);
                            } else if (attributeName.equals("url")) {
                                districtDetail.url = parser.getAttributeValue(i);
                            }

                            if (!TextUtils.isEmpty(districtDetail.stateDetailed) && !TextUtils.isEmpty(districtDetail.pyName)
                                    && !TextUtils.isEmpty(districtDetail.cityName) && !TextUtils.isEmpty(districtDetail.url)) {
                                break;
                            }
                        }

                    }

                    break;

                case XmlPullParser.END_TAG:
                    if ("city".equals(parser.getName()) && districtDetailList != null && districtDetail != null) {
                        districtDetailList.add(districtDetail);
                        districtDetail = null;
                    }

                    break;
            }
            eventType = parser.next();
        }
        return districtDetailList;
    }

    // 查询天气状况
    public static List<CityDetail> parseCitiesWithUrl(String xml) throws Exception {
        List<CityDetail> cities = null;

        CityDetail city = null;
        XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例

        parser.setInput(new ByteArrayInputStream(xml.getBytes()), "utf-8");  //设置输入流 并指明编码方式
        int eventType = parser.getEventType();
        while (XmlPullParser.END_DOCUMENT != eventType) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    cities = new ArrayList<CityDetail>();
                    break;

                case XmlPullParser.START_TAG:
                    if ("city".equals(parser.getName())) {
                        city = new CityDetail();
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attributeName = parser.getAttributeName(i);
                            if (attributeName.equals("stateDetailed")) {
                                city.stateDetailed = parser.getAttributeValue(i);
                            } else if (attributeName.equals("pyName")) {
                                city.pyName = parser.getAttributeValue(i);
                            } else if (attributeName.equals("cityname")) {
                                city.cityName = parser.getAttributeValue(i);
                            } else if (attributeName.equals("url")) {
                                city.url = parser.getAttributeValue(i);
                            }

                            if (!TextUtils.isEmpty(city.stateDetailed) && !TextUtils.isEmpty(city.pyName)
                                    && !TextUtils.isEmpty(city.cityName) && !TextUtils.isEmpty(city.url)) {
                                break;
                            }
                        }

                    }

                    break;

                case XmlPullParser.END_TAG:
                    if ("city".equals(parser.getName()) && cities != null && city != null) {
                        cities.add(city);
                        city = null;
                    }

                    break;
            }
            eventType = parser.next();
        }

        return cities;
    }

    /**
     * The greedy pattern with DOTALL spans from the first opening brace to the last closing brace
     * across line breaks; for example, var d={"a":{"b":1}}; yields {"a":{"b":1}}. With no braces
     * the result is empty text, which parseRealtimeWeather skips.
     */
    private static String extractJsonBlock(String text) {
        Pattern pattern = Pattern.compile("\\{(.*)\\}", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(text);
        String formattedText = "";
        if (matcher.find()) {
            formattedText = "{" + matcher.group(1) + "}";
        }

        return formattedText;
    }

}
