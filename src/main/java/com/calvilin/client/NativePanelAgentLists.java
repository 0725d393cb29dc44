/*
 * Builds two account-panel cards: a product ranking with sales and revenue tabs, and a
 * recommendation list with an optional shareable link. Each one loads JSON through
 * activity.request and draws rows into the shared body column. rank() or recommend() must run
 * first, because they create body and the tab buttons that the load methods write to. Every load
 * increments request and keeps that value as a token. Each callback checks current() and the
 * token, so a reply from an earlier load, tab or account session is dropped. Failures go through
 * failed(), which hands 401 to the account screen and offers a retry for other errors.
 */
package com.calvilin.client;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePanelAgentLists {
    final AccountScreen account;
    final MainActivity activity;
    final LinearLayout pane;
    /**
     * Captured when the panel is built; current() compares it with the account's live
     * sessionVersion, so work started under an earlier session is ignored.
     */
    final int session;
    LinearLayout body;
    Button sales, revenue;
    String tab = "sales";
    // Incremented per load so that stale responses are ignored.
    int request;

    NativePanelAgentLists(AccountScreen account, LinearLayout pane) {
        this.account = account; this.activity = account.activity; this.pane = pane; this.session = account.sessionVersion;
    }
    /**
     * Both conditions must hold: the session is unchanged and the account still shows this pane.
     */
    boolean current() { return session == account.sessionVersion && account.ownsPanel(pane); }

    void rank() {
        LinearLayout card = activity.card(pane); LinearLayout tabs = activity.row();
        card.addView(activity.heading("商品排行")); card.addView(tabs);
        sales = activity.button("销量榜", v -> rankLoad("sales")); revenue = activity.button("收入榜", v -> rankLoad("revenue"));
        tabs.addView(sales, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); tabs.addView(revenue, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        body = activity.column(); card.addView(body); rankLoad(tab);
    }
    void rankLoad(String next) {
        if (!current()) return;
        // The token is taken before the request starts, so only the latest load renders. For
        // example, switching sales → revenue → sales gives tokens 1, 2 and 3, and replies for 1
        // and 2 return early.
        tab = next; int token = ++request; boolean sale = "sales".equals(tab);
        // The active tab's button is disabled, so pressing it again does not reload; only the
        // other tab can be chosen.
        sales.setSelected(sale); revenue.setSelected(!sale); sales.setEnabled(!sale); revenue.setEnabled(sale);
        sales.setTextColor(sale ? NativePanelUi.BRAND : MainActivity.MUTED); revenue.setTextColor(sale ? MainActivity.MUTED : NativePanelUi.BRAND);
        // The content description is cleared while loading and set to the result label only after
        // a successful reply.
        body.setContentDescription(null); body.removeAllViews(); text(body, "正在加载排行…");
        activity.request("读取商品排行", () -> readRank(next), payload -> {
            // getJSONArray cannot miss here, because readRank always wraps the rows under
            // "records".
            if (!current() || token != request) return; body.removeAllViews(); JSONArray list = payload.getJSONArray("records");
            body.setContentDescription("sales".equals(next) ? "销量榜结果" : "收入榜结果");
            if (list.length() == 0) { text(body, "暂无数据"); return; }
            // Non-object entries are skipped, but i still advances, so later rows keep their
            // position: a null at index 1 makes the next row read "3 · ".
            for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (item == null) continue;
                LinearLayout row = activity.row(); body.addView(row);
                row.addView(activity.text((i + 1) + " · " + item.optString("name", "商品"), 14, MainActivity.INK), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                row.addView(activity.text(item.optString("value", "—"), 14, MainActivity.INK)); }
        }, error -> { if (current() && token == request) failed("商品排行", error, () -> rankLoad(next)); });
    }
    void recommend() {
        LinearLayout card = activity.card(pane); card.addView(activity.heading("推荐商品")); body = activity.column(); card.addView(body); recommendLoad();
    }
    void recommendLoad() {
        if (!current()) return; int token = ++request; body.removeAllViews(); text(body, "正在加载推荐商品…");
        activity.request("读取商品推荐", () -> read("/panel/api/recommend", "products"), payload -> {
            if (!current() || token != request) return; body.removeAllViews(); String link = payload.optString("link", "");
            // The link block appears only when webLink accepts the value; the product list below
            // is drawn either way.
            if (webLink(link)) { text(body, "推荐链接"); TextView text = activity.text(link, 13, NativePanelUi.BRAND); text.setTextIsSelectable(true); body.addView(text);
                LinearLayout row = activity.row(); body.addView(row);
                row.addView(activity.button("打开链接", v -> { if (current()) activity.external(link); }), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                row.addView(activity.button("复制", v -> { if (!current()) return; ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // After copying, the tapped button shows a confirmation for 1500 ms and then
                    // goes back to its label.
                    if (clipboard == null) return; clipboard.setPrimaryClip(ClipData.newPlainText("推荐链接", link)); Button button = (Button) v; button.setText("已复制"); button.postDelayed(() -> button.setText("复制"), 1500); }),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); }
            // read() has already rejected replies without a "products" array.
            JSONArray list = payload.getJSONArray("products"); if (list.length() == 0) { text(body, "暂无推荐商品"); return; }
            for (int i = 0; i < list.length(); i++) { JSONObject item = list.optJSONObject(i); if (item == null) continue; LinearLayout card = activity.card(body);
                card.addView(activity.text(item.optString("name", "商品"), 15, MainActivity.INK)); text(card, "推荐价：" + item.optString("recommend_price", "—")); text(card, "分类：" + item.optString("category_name", "—")); }
        }, error -> { if (current() && token == request) failed("商品推荐", error, () -> recommendLoad()); });
    }
    JSONObject readRank(String tab) throws Exception {
        // Checked before calling the API, so a session change fails fast with an IOException
        // instead of fetching data for the wrong account.
        if (session != account.sessionVersion) throw new IOException("账户会话已变化");
        JSONObject payload = activity.api.get("/panel/api/shop-rank?tab=" + tab); JSONArray rows = payload.optJSONArray("rows");
        // Either "rows" or "records" is accepted from the server and passed on under "records".
        if (rows == null) rows = payload.optJSONArray("records");
        if (rows == null) throw new IOException("商品排行数据返回不完整"); return new JSONObject().put("records", rows);
    }
    JSONObject read(String path, String array) throws Exception {
        if (session != account.sessionVersion) throw new IOException("账户会话已变化"); JSONObject payload = activity.api.get(path);
        if (payload.optJSONArray(array) == null) throw new IOException("页面数据返回不完整"); return payload;
    }
    void failed(String label, Exception error, Runnable retry) {
        // Errors that are not ApiException get status 0 and reach the generic branch with a retry
        // button.
        body.removeAllViews(); int status = error instanceof NativeApi.ApiException ? ((NativeApi.ApiException) error).status : 0;
        // A 401 is handed to the account screen with a no-op retry, and no message is drawn in
        // body.
        if (status == 401) { account.panelFailure(pane, "会话已失效", error, () -> {}); return; }
        // A 403 or 422 shows only the error text, with no retry button.
        if (status == 403 || status == 422) { text(body, activity.error(error)); return; }
        text(body, label + "加载失败：" + activity.error(error)); body.addView(activity.button("重新加载", v -> retry.run()));
    }
    void text(LinearLayout parent, String value) { parent.addView(activity.text(value, 13, MainActivity.MUTED)); }
    static boolean webLink(String value) { try { URI uri = URI.create(value); if (uri.getHost() == null || uri.getRawUserInfo() != null) return false; String scheme = uri.getScheme(); return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme); } catch (IllegalArgumentException e) { return false; } }
}
