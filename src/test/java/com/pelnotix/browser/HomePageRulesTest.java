/*
 * Feeds the channel-list parser and the realtime-weather parser inputs at their edges, and checks
 * that missing keys, text that is not JSON, or a script with no braced object give empty results
 * rather than errors.
 */
package com.pelnotix.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelnotix.browser.action.weather.WeatherParser;
import com.pelnotix.browser.action.weather.model.WeatherInfo;
import com.pelnotix.browser.activity.main.fragment.page.home.channel.ChannelJsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsing rules the home page's jobs rest on, at their edges. */
@RunWith(RobolectricTestRunner.class)
public class HomePageRulesTest {

    @Test
    public void channelListWithoutDataOrAppsOrJsonIsEmpty() {
        // An object without data, or data without apps, gives an empty list. Plain markup that is
        // not JSON gives one too, so a parse failure reaches the caller as an empty list and not
        // as an exception.
        assertTrue(ChannelJsonParser.parseChannels("{}").isEmpty());
        assertTrue(ChannelJsonParser.parseChannels("{\"data\":{}}").isEmpty());
        assertTrue(ChannelJsonParser.parseChannels("<html>").isEmpty());
        assertEquals("t", ChannelJsonParser.parseChannels(
                "{\"data\":{\"apps\":{\"data\":[{\"title\":\"t\"}]}}}").get(0).getTitle());
    }

    @Test
    public void realtimeReadingIsCutFromItsScriptAndEmptyWithoutBraces() {
        // The reading sits inside a JavaScript assignment, so the parser has to cut the braced
        // object out of the script. An empty aqi_pm25 string comes back as an empty string, not as
        // null.
        WeatherInfo info = WeatherParser.parseRealtimeWeather(
                "var dataSK = {\"temp\":\"-3\",\"WD\":\"北风\",\"WS\":\"3级\",\"aqi_pm25\":\"\",\"weather\":\"雪\"};");
        assertEquals("-3", info.temp);
        assertEquals("北风", info.windDirection);
        assertEquals("", info.aqiPm25);
        // With nothing between the assignment and the semicolon there is no object to cut, and the
        // temperature stays null.
        assertEquals(null, WeatherParser.parseRealtimeWeather("var dataSK = ;").temp);
    }
}
