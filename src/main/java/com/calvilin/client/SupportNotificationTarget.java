/*
 * Builds and parses the support notification path: path appends a session id only if it has 1–128
 * letters, digits, underscores or hyphens, and session returns the id only from an exact
 * whole-path match, else empty.
 */
package com.calvilin.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SupportNotificationTarget {
    private static final Pattern ID = Pattern.compile("[a-zA-Z0-9_-]{1,128}");
    private static final Pattern PATH = Pattern.compile("/\\?app_support=1&support_session=([a-zA-Z0-9_-]{1,128})");

    static String path(String sessionId) {
        return "/?app_support=1" + (sessionId != null && ID.matcher(sessionId).matches() ? "&support_session=" + sessionId : "");
    }

    static String session(String path) {
        Matcher matcher = PATH.matcher(path == null ? "" : path);
        return matcher.matches() ? matcher.group(1) : "";
    }
}
