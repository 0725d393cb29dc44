/*
 * Lists the sites under the user's own site, 50 per page. Each load first re-reads the site
 * endpoint to confirm the account is bound to a site with a positive id. It then fetches the
 * requested page and renders one card per entry, plus previous and next controls when there is
 * more than one page. The request counter, the session version and pane ownership together decide
 * whether a result is still wanted; stale results are dropped.
 */
package com.calvilin.client;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePanelSubordinates {
    private static final String PATH = "/panel/api/subordinates";

    private final AccountScreen account;
    private final MainActivity mainActivity;
    private final LinearLayout pane;
    private final LinearLayout body;
    private final int session;
    /**
     * Incremented by each load; each callback compares its captured copy with this field so only
     * the newest load renders.
     */
    private int request;

    NativePanelSubordinates(AccountScreen account, LinearLayout pane) {
        this.account = account;
        mainActivity = account.activity;
        this.pane = pane;
        session = account.sessionVersion;
        body = mainActivity.column();
        pane.addView(body);
    }

    private boolean current(int request) {
        return request == this.request && session == account.sessionVersion && account.ownsPanel(pane);
    }

    void load(int page) {
        // The field is compared with itself, so this line checks only the session and pane
        // ownership.
        if (!current(request)) return;
        // This local shadows the field and is the copy the callbacks capture.
        int request = ++this.request;
        body.removeAllViews();
        text(mainActivity.card(body), "加载中…");
        mainActivity.request("读取下级分站", () -> {
            // The session is checked before each of the two network calls.
            if (session != account.sessionVersion) throw new IOException("账户会话已变化");
            JSONObject binding = mainActivity.api.get("/panel/api/site");
            if (!binding.has("site")) throw new IOException("未能核验分站归属");
            // This marker object lets the success callback tell an unbound account from an empty
            // list without a second request.
            if (binding.isNull("site")) return new JSONObject().put("unbound", true);
            JSONObject site = binding.optJSONObject("site");
            // A site object without a positive id fails the load rather than listing subordinates.
            if (site == null || site.optLong("id") <= 0) throw new IOException("未能核验分站归属");
            if (session != account.sessionVersion) throw new IOException("账户会话已变化");
            JSONObject response = mainActivity.api.get(PATH + "?page=" + page + "&per_page=50");
            // optJSONArray returns null for a missing or non-array field, so this check ensures
            // the later getJSONArray finds an array.
            if (response.optJSONArray("data") == null) throw new IOException("下级分站数据返回不完整");
            return response;
        }, response -> {
            if (!current(request)) return;
            body.removeAllViews();
            if (response.optBoolean("unbound")) {
                text(mainActivity.card(body), "当前账号未绑定分站。");
                return;
            }
            JSONArray data = response.getJSONArray("data");
            if (data.length() == 0) text(mainActivity.card(body), "暂无下级分站");
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item == null) continue;
                LinearLayout card = mainActivity.card(body);
                card.addView(mainActivity.heading(value(item, "site_name", "未命名分站")));
                TextView identifier = mainActivity.text("ID：" + value(item, "id", "—"), 14, 0xFF667085);
                identifier.setContentDescription("下级分站记录");
                card.addView(identifier);
                text(card, "域名：" + value(item, "domain", "—"));
                // Falls back from status_label to the raw status, then to a dash.
                text(card, "状态：" + value(item, "status_label", value(item, "status", "—")));
                text(card, "到期：" + value(item, "expires_at", "—"));
            }
            // Pagination is read from meta when present, otherwise from top-level fields; missing
            // values default to the requested page, last page 1, and the row count of this page.
            JSONObject paginationObject = response.optJSONObject("meta");
            int currentPage = paginationObject == null ? response.optInt("page", page)
                    : paginationObject.optInt("current_page", page);
            int lastPage = paginationObject == null ? response.optInt("last_page", 1)
                    : paginationObject.optInt("last_page", 1);
            long total = paginationObject == null ? response.optLong("total", data.length())
                    : paginationObject.optLong("total", data.length());
            // With lastPage 3 and currentPage 1, previous is disabled and next loads page 2; a
            // single page shows no controls.
            if (lastPage > 1) {
                LinearLayout pagination = mainActivity.card(body);
                text(pagination, "共 " + total + " 条，第 " + currentPage + " / " + lastPage + " 页");
                LinearLayout controls = mainActivity.row();
                pagination.addView(controls);
                Button previous = mainActivity.button("上一页", view -> load(currentPage - 1));
                Button next = mainActivity.button("下一页", view -> load(currentPage + 1));
                previous.setEnabled(currentPage > 1);
                next.setEnabled(currentPage < lastPage);
                controls.addView(previous, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                controls.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
        }, error -> {
            if (!current(request)) return;
            body.removeAllViews();
            // Retrying reloads the same page.
            account.panelReadFailure(pane, PATH, "下级分站", error, () -> load(page));
        });
    }

    private void text(LinearLayout parent, String value) {
        parent.addView(mainActivity.text(value, 14, 0xFF667085));
    }

    /**
     * Blank or whitespace-only strings also fall back, unlike the helper in the site panel; the
     * object must be non-null.
     */
    private static String value(JSONObject object, String key, String fallback) {
        if (object.isNull(key)) return fallback;
        String value = object.optString(key, "").trim();
        return value.isEmpty() ? fallback : value;
    }
}
