/*
 * Saves a support attachment chosen by the user. begin checks and remembers an API path, then
 * opens the system create-document picker. result, called from the activity's result dispatch,
 * fetches the bytes through activity.api and writes them to the chosen URI. The pending path lives
 * in static fields between the two calls, so only one save can be pending and a second begin
 * overwrites the first.
 */
package com.calvilin.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.io.OutputStream;

final class NativeFileSave {
    /**
     * Request code that result matches; it must differ from other request codes the activity uses.
     */
    static final int REQUEST = 84;
    private static String pendingPath;
    private static String pendingName;

    private NativeFileSave() { }

    /** Downloads only routes owned by the website and asks Android for the user-selected URI. */
    static void begin(MainActivity activity, String apiPath, String suggestedName) {
        if (apiPath == null || apiPath.isEmpty()) { activity.notice("附件链接缺失"); return; }
        String prefix = activity.api.origin();
        // Absolute URLs on the API origin are cut to their path, so origin + "/panel/api/chat/5"
        // becomes "/panel/api/chat/5"; other absolute URLs keep their scheme and fail the route
        // check.
        if (apiPath.startsWith(prefix + "/")) apiPath = apiPath.substring(prefix.length());
        boolean ownApiRoute = apiPath.startsWith("/api/storefront/support/files/")
            || apiPath.startsWith("/panel/api/chat/");
        if (!ownApiRoute) { activity.notice("附件地址未匹配本站客服接口"); return; }
        pendingPath = apiPath;
        // A blank name falls back to the default; path separators, reserved characters and control
        // characters become underscores, so "a/b:c.txt" becomes "a_b_c.txt".
        pendingName = suggestedName == null || suggestedName.trim().isEmpty()
            ? "support-attachment.txt"
            : suggestedName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE).setType("text/plain")
            .putExtra(Intent.EXTRA_TITLE, pendingName);
        try { activity.startActivityForResult(intent, REQUEST); }
        catch (ActivityNotFoundException missing) { pendingPath = null; activity.notice("系统没有可用的保存位置选择器"); }
    }

    static boolean result(MainActivity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST) return false;
        // Pending state is cleared before any check, so a cancelled or repeated result cannot
        // reuse it.
        String path = pendingPath; pendingPath = null; pendingName = null;
        // Returns true for its own code even when nothing is saved, so the caller treats the
        // result as handled.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || path == null) return true;
        Uri target = data.getData();
        activity.request("保存客服附件", () -> {
            byte[] bytes = activity.api.bytes(path);
            try (OutputStream stream = activity.getContentResolver().openOutputStream(target, "w")) {
                if (stream == null) throw new IOException("保存位置不可写");
                stream.write(bytes);
            }
            return activity.obj("message", "客服附件已保存");
        }, response -> activity.notice(response.optString("message")), error -> {
            // On failure the newly created document is deleted, so an empty or partial file is not
            // left behind; errors from deleting are ignored.
            try { DocumentsContract.deleteDocument(activity.getContentResolver(), target); }
            catch (Exception ignored) { }
            activity.showError(error, null);
        });
        return true;
    }
}
