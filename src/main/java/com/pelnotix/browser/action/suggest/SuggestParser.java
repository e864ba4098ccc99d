/*
 * Turns the suggestion service's script-style reply into a SuggestResult, always returning a
 * result whose words stay null when the reply is empty or does not match.
 */
package com.pelnotix.browser.action.suggest;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SuggestParser {

    public static SuggestResult parseBaiduResponse(String query, String response) {

        SuggestResult result = new SuggestResult();
        result.source = "baidu";
        result.query = query;

        if (!TextUtils.isEmpty(response)) {
            // 第3组为联想词列表
            String regex = "window.baidu.sug\\(\\{q:(.*?),p:(.*?),s:\\[(.*?)\\]\\}\\);";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(response);
            // Only the first match is used, and group 3 is the text inside the square brackets
            // after s:. For example, a reply ending in s:["abc","abd"]}); yields "abc","abd";
            // removing the quotes and splitting on commas gives the two words abc and abd.
            if (matcher.find()) {
                String str = matcher.group(3);
                if (!TextUtils.isEmpty(str)) {
                    result.words = str.replaceAll("\\\"", "").split(",");
                }
            }
        }

        return result;
    }
}
