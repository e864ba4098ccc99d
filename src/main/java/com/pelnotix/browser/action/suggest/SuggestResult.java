/*
 * Carries one suggestion reply: the service that produced it, the query it answers, and the
 * suggested words, which stay null when none were parsed.
 */
package com.pelnotix.browser.action.suggest;

public class SuggestResult {
    public String source;
    public String query;
    public String[] words;
}
