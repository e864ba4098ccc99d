/*
 * Turns a channel-list response into Channel objects. It walks data, then apps, then data down to
 * a JSON array and copies url, title, description, author and thumb from each object in it. The
 * returned list is never null.
 */
package com.pelnotix.browser.activity.main.fragment.page.home.channel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelnotix.browser.data.channel.Channel;

public class ChannelJsonParser {
    public static List<Channel> parseChannels(String json) {
        List<Channel> channels = new ArrayList<Channel>();
        try {
            JSONObject jsonObject = new JSONObject(json);

            // The opt lookups return null instead of throwing, so a missing level at any step
            // gives an empty list. Only the top-level parse can throw, and in that case the empty
            // list is returned as well.
            JSONObject data = jsonObject.optJSONObject("data");
            JSONObject apps = data != null ? data.optJSONObject("apps") : null;
            JSONArray jsonArray = apps != null ? apps.optJSONArray("data") : null;
            if(jsonArray != null && jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    // Entries that are not JSON objects are skipped. A missing string field
                    // becomes an empty string rather than null.
                    if (obj == null) continue;
                    Channel channel = new Channel();
                    channel.url = obj.optString("url");
                    channel.title = obj.optString("title");
                    channel.description = obj.optString("description");
                    channel.author = obj.optString("author");
                    channel.thumb = obj.optString("thumb");

                    channels.add(channel);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return channels;
    }
}
