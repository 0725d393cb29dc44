/*
 * Runs the customer-service panel. It lists the account's chat sessions, lets the user search
 * their orders to start a consultation, and opens a PanelChatDialog for one session. show() builds
 * the list view, and the list then refreshes in the background every 10 seconds. toggle() opens
 * the order picker, which pages through order search results. viewVersion guards session-list work
 * and orderVersion guards order searches. Each is incremented whenever the view or picker is
 * rebuilt, closed or left, so late callbacks and queued polls see a mismatch and do nothing.
 * shell.innerBack is replaced for each view, so Back first closes the picker or leaves a chat.
 */
package com.calvilin.client;

import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePanelChat {
    static final String PATH = "/panel/api/chat";
    final AccountScreen account;
    final MainActivity activity;
    final LinearLayout pane;
    final NativePanelHome shell;
    final int session;
    final LinearLayout root;
    LinearLayout sessions;
    LinearLayout orderRows;
    LinearLayout picker;
    EditText orderSearch;
    Button toggle;
    /**
     * Holds the single pending poll, so stopPoll can cancel it before another is scheduled.
     */
    Runnable listPoll;
    int viewVersion;
    int orderVersion;
    /**
     * True while the order picker is visible; polling and order callbacks both check it.
     */
    boolean open;
    /**
     * The two loading flags stop overlapping requests of the same kind; the callback that clears
     * each flag also checks its version.
     */
    boolean loadingOrders;
    boolean loadingSessions;
    /**
     * Kept outside the views, so the search text survives show() rebuilding the picker.
     */
    String query = "";
    Button orderGo;

    NativePanelChat(AccountScreen account, LinearLayout pane) {
        this.account = account; this.activity = account.activity;
        this.shell = account.panelHome; this.pane = pane; session = account.sessionVersion;
        root = activity.column(); pane.addView(root);
        // Detaching the root cancels the pending poll, so the handler stops reloading a view that
        // is no longer shown.
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) { stopPoll(); }
        });
    }

    boolean current() { return account.ownsPanel(pane) && session == account.sessionVersion; }

    void show() {
        // Incrementing both versions makes replies from the previous view return early. The
        // loading flags are reset here because those ignored replies will never clear them.
        if (!current()) return; stopPoll(); int version = ++viewVersion; orderVersion++;
        open = false; loadingOrders = loadingSessions = false; root.removeAllViews();
        LinearLayout card = activity.card(root); LinearLayout row = activity.row(); card.addView(row);
        row.addView(activity.heading("在线客服"), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        toggle = activity.button("订单咨询", v -> toggle()); row.addView(toggle);
        card.addView(activity.button("消息通知", v -> activity.notificationMenu()));
        picker = activity.column(); picker.setVisibility(View.GONE); card.addView(picker);
        orderSearch = activity.input("搜索订单号或下单账号", InputType.TYPE_CLASS_TEXT); orderSearch.setSingleLine(true);
        orderSearch.setText(query); picker.addView(orderSearch);
        orderGo = activity.button("搜索", v -> { query = orderSearch.getText().toString().trim(); orders(1); });
        picker.addView(orderGo); orderRows = activity.column(); picker.addView(orderRows);
        sessions = activity.column(); card.addView(sessions);
        // Back closes an open picker and reports the key as handled; otherwise it returns false
        // and leaves Back to the shell.
        shell.innerBack = () -> { if (current() && open) { toggle(); return true; } return false; };
        loadSessions(version);
    }

    void toggle() {
        if (!current()) return; open = !open; picker.setVisibility(open ? View.VISIBLE : View.GONE);
        // Closing increments orderVersion to discard any search in flight, then restores the flag
        // and button state that the discarded reply would have reset.
        toggle.setSelected(open); if (open) { orderSearch.setText(query); orders(1); }
        else { orderVersion++; loadingOrders = false; orderGo.setEnabled(true); }
    }

    void stopPoll() { if (listPoll != null) { activity.handler.removeCallbacks(listPoll); listPoll = null; } }
    // Refreshes the session list every 10 seconds while the picker is closed and the activity is active.
    void planPoll(int version) {
        stopPoll(); if (!current() || version != viewVersion) return;
        // While the activity is inactive or the picker is open, the poll skips loading and
        // reschedules itself, so refreshing resumes once both conditions allow it.
        listPoll = () -> { if (current() && version == viewVersion) { if (activity.active && !open) loadSessions(version, true); else planPoll(version); } };
        activity.handler.postDelayed(listPoll, 10000L);
    }

    void loadSessions(int version) { loadSessions(version, false); }

    void loadSessions(int version, boolean background) {
        // A load already in progress blocks another, so pressing refresh during a background poll
        // does nothing.
        if (!current() || version != viewVersion || loadingSessions) return;
        // No poll can fire during a load; success, or a background failure that is not 401 or 403,
        // schedules the next one.
        stopPoll(); loadingSessions = true;
        // Background refreshes keep the current list on screen until the reply replaces it.
        if (!background) { sessions.removeAllViews(); text(sessions, "正在加载聊天…"); }
        activity.request("读取账户会话", () -> {
            // The list may arrive under "_root" or "data"; a reply with neither counts as a
            // failure.
            JSONObject payload = account.readAny(PATH); if (payload.optJSONArray("_root") == null && payload.optJSONArray("data") == null) throw new IOException("会话列表返回不完整"); return payload;
        }, payload -> {
            if (!current() || version != viewVersion) return; loadingSessions = false; sessions.removeAllViews();
            JSONArray array = payload.optJSONArray("_root") != null ? payload.optJSONArray("_root") : payload.getJSONArray("data");
            if (array.length() == 0) text(sessions, "暂无会话，选择订单发起咨询。");
            // Entries whose session_id fails validId get no card, so no dialog is opened with an
            // invalid id.
            for (int i = 0; i < array.length(); i++) { JSONObject item = array.optJSONObject(i); if (item == null) continue; String id = item.optString("session_id"); if (!validId(id)) continue;
                LinearLayout card = activity.card(sessions); String name = NativePanelRecords.first(item, "title", "other_name");
                // The unread count falls back to "unread_count", then to 0, and a badge shows only
                // when it is above 0.
                int unread = item.optInt("unread", item.optInt("unread_count"));
                card.addView(activity.heading((name.isEmpty() ? "在线客服" : name) + (unread > 0 ? "  未读 " + unread : "")));
                // Empty fields add nothing, because text() skips empty strings. Without
                // status_label, a "closed" status reads 已关闭 and any other status reads 进行中.
                text(card, item.optString("updated_at")); text(card, item.optString("last_message")); text(card, item.optString("status_label", "closed".equals(item.optString("status")) ? "已关闭" : "进行中"));
                card.addView(activity.button("打开会话", v -> detail(id, 0))); }
            sessions.addView(activity.button("刷新会话", v -> loadSessions(version))); planPoll(version);
        }, error -> { if (!current() || version != viewVersion) return; loadingSessions = false;
            int status = error instanceof NativeApi.ApiException ? ((NativeApi.ApiException) error).status : 0;
            // Foreground failures always replace the list. Background failures replace it only for
            // 401 or 403; otherwise the old list stays and polling continues. After a 401 or 403,
            // polling stops.
            if (!background || status == 401 || status == 403) { sessions.removeAllViews(); failure(sessions, error, () -> loadSessions(version)); }
            if (background && status != 401 && status != 403) planPoll(version); });
    }

    void orders(int page) {
        if (!current() || !open || loadingOrders) return; loadingOrders = true; int version = ++orderVersion;
        // The page number is clamped to at least 1, and the keyword is captured so edits made
        // during the request do not affect it.
        int requested = Math.max(1, page); String keyword = query; orderGo.setEnabled(false); orderRows.removeAllViews(); text(orderRows, "加载订单中…");
        activity.request("查询可咨询订单", () -> {
            JSONObject payload = activity.api.post("/panel/api/orders/search", activity.obj("kw", keyword, "page", requested));
            if (payload.optJSONArray("data") == null) throw new IOException("订单列表返回不完整"); return payload;
        }, payload -> {
            if (!current() || version != orderVersion || !open) return; loadingOrders = false; orderGo.setEnabled(true); orderRows.removeAllViews();
            JSONArray orders = payload.getJSONArray("data"); if (orders.length() == 0) text(orderRows, "暂无可咨询订单");
            // optLong yields 0 for a missing id, so orders without a positive id are skipped.
            for (int i = 0; i < orders.length(); i++) { JSONObject order = orders.optJSONObject(i); if (order == null) continue; long id = order.optLong("id"); if (id < 1) continue;
                LinearLayout card = activity.card(orderRows); card.addView(activity.heading(order.optString("product_name", "订单"))); text(card, order.optString("trade_no", "#" + id)); text(card, order.optString("status_label"));
                card.addView(activity.button("咨询此订单", v -> activity.confirm("订单咨询", "打开此订单的客服会话，不自动发送消息或订单卡片。", () -> {
                    // Checked again on confirm, because the picker may have closed or a newer
                    // search started while the dialog was open.
                    if (current() && version == orderVersion && open) detail("new", id); }))); }
            // The defaults make a reply without paging fields count as one page with no controls.
            // For example, current_page 2 and last_page 5 show "第 2 / 5 页" with both buttons
            // enabled.
            int current = payload.optInt("current_page", requested); int pages = payload.optInt("last_page", current);
            if (pages > 1) { text(orderRows, "第 " + current + " / " + pages + " 页"); LinearLayout row = activity.row(); orderRows.addView(row);
                Button previous = activity.button("上一页", v -> orders(current - 1)); Button next = activity.button("下一页", v -> orders(current + 1));
                previous.setEnabled(current > 1); next.setEnabled(current < pages);
                row.addView(previous, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); row.addView(next, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); }
        }, error -> { if (!current() || version != orderVersion || !open) return; loadingOrders = false; orderGo.setEnabled(true); orderRows.removeAllViews(); failure(orderRows, error, () -> orders(requested)); });
    }

    /**
     * Allows 1 to 128 letters, digits, underscores or hyphens; "new" passes and marks a session
     * started from an order.
     */
    static boolean validId(String value) { return value != null && value.matches("[a-zA-Z0-9_-]{1,128}"); }
    void detail(String value, long orderId) { detail(value, orderId, null); }
    void detail(String value, long orderId, Runnable back) {
        // A "new" session needs a positive orderId. Incrementing both versions and stopping the
        // poll discards every list and search reply still in flight.
        if (!current() || !validId(value) || ("new".equals(value) && orderId < 1)) return; stopPoll(); viewVersion++; orderVersion++; open = false; root.removeAllViews();
        LinearLayout layout = activity.column(); root.addView(layout);
        // Leaving the chat runs the caller's back action when one is given, or rebuilds the
        // session list.
        Runnable exit = () -> { if (!current()) return; if (back != null) back.run(); else show(); };
        shell.innerBack = () -> { if (!current()) return false; exit.run(); return true; };
        // The dialog's liveness check fails once this panel stops being current or show() or
        // another detail replaces the layout under root.
        new PanelChatDialog(activity, value, orderId, layout, () -> current() && layout.getParent() == root, exit).open();
    }
    void text(LinearLayout parent, String value) { if (!value.isEmpty()) parent.addView(activity.text(value, 13, 0xff475569)); }
    void failure(LinearLayout parent, Exception error, Runnable retry) {
        // A 401 is handed to the account screen, and nothing is added to parent.
        if (error instanceof NativeApi.ApiException && ((NativeApi.ApiException) error).status == 401) { account.panelFailure(pane, "会话", error, () -> {}); return; }
        boolean denied = error instanceof NativeApi.ApiException && ((NativeApi.ApiException) error).status == 403;
        text(parent, (denied ? "当前账号无权访问：" : "加载失败：") + activity.error(error));
        // A 403 shows the no-permission message without a retry button; other errors get one.
        if (!denied) parent.addView(activity.button("重新加载", v -> retry.run()));
    }
}
