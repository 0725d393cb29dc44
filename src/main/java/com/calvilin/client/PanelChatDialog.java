/*
 * Runs one customer-service chat session inside a host pane: it builds the card UI, loads the
 * conversation (or opens a new one for an order), polls for newer messages every four seconds, and
 * sends text, images and order cards. All network work goes through activity.request. Its
 * callbacks update the shared flags sid, closed, blocked, busy, fetching and more, plus the
 * id-ordered history map, and then controls() re-derives every widget state. open() must be called
 * once after construction; it installs the detach listener and posts the first load. Every
 * callback re-checks current(), so results that arrive after logout, navigation or detachment are
 * dropped.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class PanelChatDialog {
    /**
     * session snapshots the account's sessionVersion at construction; any later change makes
     * current() false and makes queued background work throw.
     */
    final MainActivity activity; final String requested; final long orderId; final LinearLayout pane; final BooleanSupplier origin; final Runnable back; final int session;
    /**
     * sid stays empty until a reset fetch returns a valid id. While it is empty, polling and
     * composing are off and reload performs a full reload.
     */
    String sid="", statusLabel=""; long linkedId; boolean closed, busy, fetching, blocked, more;
    /**
     * history is keyed by message id, so firstKey and lastKey serve as the before_id and after_id
     * cursors, and messages repeated across overlapping pages are stored once.
     */
    final TreeMap<Long, JSONObject> history = new TreeMap<>(); LinearLayout messages, linked, compose; ScrollView scroll; EditText draft;
    Button reload, older, image, send, sendOrder; TextView state, error, readOnly; final Runnable poll;
    PanelChatDialog(MainActivity activity, String requested, long orderId, LinearLayout pane, BooleanSupplier origin, Runnable back) {
        this.activity = activity; this.requested = requested; this.orderId = orderId; this.pane = pane; this.origin = origin; this.back = back; session = activity.account.sessionVersion;
        // When the activity is inactive or a send is in flight, the poll only reschedules itself.
        // Otherwise it runs a silent incremental fetch, which reschedules when it completes.
        poll = () -> { if (!current() || blocked || sid.isEmpty()) return; if (!activity.active || busy) schedule(); else fetch(false, false, true); };
    }
    boolean current() { return session == activity.account.sessionVersion && origin.getAsBoolean() && pane.isAttachedToWindow(); }
    boolean writable() { return current() && !sid.isEmpty() && !closed && !blocked && !busy; }
    void open() {
        pane.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { }
            // Detaching stops polling and frees the activity-wide picker slot, so a late image
            // result is not routed to this dead dialog.
            @Override public void onViewDetachedFromWindow(View v) { activity.handler.removeCallbacks(poll); if (activity.pendingPanelChat == PanelChatDialog.this) activity.pendingPanelChat = null; }
        });
        LinearLayout c = activity.card(pane); LinearLayout top = activity.row(); c.addView(top); top.addView(activity.button("返回", view -> { if (current()) back.run(); })); top.addView(activity.text("会话详情", 16, 0xff222222), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        reload = activity.button("刷新", view -> fetch(sid.isEmpty(), false, false)); top.addView(reload); state = activity.text("正在加载会话…", 14, 0xff222222); c.addView(state); c.addView(activity.button("消息通知", view -> activity.notificationMenu()));
        error = activity.text("", 13, 0xffb42318); error.setVisibility(View.GONE); c.addView(error); linked = activity.column(); c.addView(linked); older = activity.button("加载更早消息", view -> fetch(false, true, false)); c.addView(older);
        messages = activity.column(); scroll = activity.scroll(messages); scroll.setFillViewport(false);
        // The inner scroll claims the gesture only when it can actually scroll, so a short message
        // list leaves scrolling to the outer container; returning false keeps normal handling.
        scroll.setOnTouchListener((view, event) -> { if (event.getActionMasked() == MotionEvent.ACTION_DOWN && (scroll.canScrollVertically(-1) || scroll.canScrollVertically(1))) view.getParent().requestDisallowInterceptTouchEvent(true); return false; });
        c.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(250))); readOnly = activity.text("会话已关闭，不能继续发送", 13, 0xff667085); c.addView(readOnly);
        // The 1000-character cap matches the length check in sendText.
        compose = activity.column(); c.addView(compose); draft = activity.input("输入消息…", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); draft.setMaxLines(3); draft.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)}); compose.addView(draft);
        LinearLayout actions = activity.row(); compose.addView(actions); image = activity.button("发送图片", view -> chooseImage()); send = activity.button("发送", view -> sendText()); actions.addView(image, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); actions.addView(send, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Re-running controls on every edit enables send only when the draft has non-blank text.
        draft.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) { } public void onTextChanged(CharSequence s, int start, int before, int count) { controls(); } public void afterTextChanged(Editable s) { } });
        // initial=true makes the first fetch a full reset load using the requested id.
        controls(); pane.post(() -> fetch(true, false, false));
    }
    void controls() {
        // Every widget state is derived from the flags here, so each flag change must be followed
        // by a call to this method.
        reload.setText(sid.isEmpty() && !fetching ? "重新加载" : "刷新"); reload.setEnabled(!fetching && !busy); older.setVisibility(more && !blocked ? View.VISIBLE : View.GONE); older.setEnabled(!fetching && !busy);
        readOnly.setVisibility(closed && !blocked ? View.VISIBLE : View.GONE); compose.setVisibility(!sid.isEmpty() && !closed && !blocked ? View.VISIBLE : View.GONE); draft.setEnabled(!busy); image.setEnabled(!busy); send.setEnabled(!busy && !draft.getText().toString().trim().isEmpty());
        if (sendOrder != null) { sendOrder.setVisibility(closed || blocked ? View.GONE : View.VISIBLE); sendOrder.setEnabled(!busy); }
    }
    void showError(String value) { error.setText(value); error.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE); }
    /**
     * Removing the queued poll first keeps at most one poll pending.
     */
    void schedule() { activity.handler.removeCallbacks(poll); if (current() && !blocked && !sid.isEmpty()) activity.handler.postDelayed(poll, 4000L); }
    String path(String id) { return "/panel/api/chat/" + activity.enc(id); }
    void fetch(boolean initial, boolean older, boolean silent) {
        // A refused silent call still reschedules, so a poll that lands during a fetch or send
        // does not end polling.
        if (!current() || fetching || busy || (!initial && sid.isEmpty()) || (older && (!more || history.isEmpty()))) { if (silent) schedule(); return; }
        // a blocked session is always reloaded from scratch
        boolean reset = initial || blocked; fetching = true; activity.handler.removeCallbacks(poll); controls(); if (!silent) showError("");
        // Before a session id is known, the requested id is used, and it may be "new".
        String target = sid.isEmpty() ? requested : sid;
        // With history keys 10..25, an incremental suffix is "/messages?after_id=25", an
        // older-page suffix is "before_id=10", and an empty history gives after_id=0. A reset of
        // "new" with orderId 77 gives "?order_id=77", though that case calls openOrderConversation
        // instead.
        String suffix = reset ? path(target) + ("new".equals(target) ? "?order_id=" + orderId : "") : path(target) + "/messages?" + (older ? "before_id=" + history.firstKey() : "after_id=" + (history.isEmpty() ? 0L : history.lastKey()));
        activity.request("读取账户消息", () -> {
            // The session is re-checked inside the work, so a logout between queuing and running
            // aborts before any request.
            if (session != activity.account.sessionVersion) throw new IOException("账户会话已变化");
            JSONObject o = reset && "new".equals(target) ? activity.api.openOrderConversation(orderId) : activity.api.get(suffix);
            if (o.optJSONArray("messages") == null) throw new IOException("会话消息返回不完整");
            if (reset) {
                String returned = o.optString("session_id", "new".equals(target) ? "" : target);
                // A reset must return a valid id other than "new", and when a concrete id was
                // requested, that same id; anything else fails as an IOException.
                if (!NativePanelChat.validId(returned) || "new".equals(returned) || (!"new".equals(target) && !target.equals(returned))) throw new IOException("未获得有效会话编号");
            }
            return o;
        }, o -> {
            // fetching is cleared before the staleness check so the flag never stays set.
            fetching = false; if (!current()) return;
            // A reset replaces all session state and clears blocked, which is how a 403/404 state
            // recovers.
            if (reset) { sid = o.optString("session_id", target); blocked = false; history.clear(); more = o.optBoolean("has_more_messages"); linked(o.optJSONObject("order")); }
            // If status is present and not "closed", closed becomes false; status_code 1 can still
            // set it true. Responses without either field keep the previous value.
            if (o.has("status")) closed = "closed".equals(o.optString("status")); if (o.has("status_code")) closed = closed || o.optInt("status_code", -1) == 1;
            // The title is kept in the state view's tag, so incremental responses without a title
            // keep the last one.
            if (o.has("status_label")) statusLabel = o.optString("status_label"); if (reset || o.has("title")) state.setTag(o.optString("title", "在线客服")); state.setText((state.getTag() == null ? "在线客服" : state.getTag().toString()) + " · " + (closed ? "已关闭" : statusLabel.isEmpty() ? "进行中" : statusLabel));
            // more changes only on older-page loads; an empty page ends paging even if has_more is
            // true.
            JSONArray values = o.getJSONArray("messages"); if (older) more = o.optBoolean("has_more") && values.length() > 0; boolean changed = reset;
            // Non-object items, ids ≤ 0 and already-known ids are skipped; changed decides whether
            // the list is rebuilt.
            for (int i = 0; i < values.length(); i++) { JSONObject item = values.optJSONObject(i); if (item == null) continue; long id = item.optLong("id"); if (id <= 0 || history.containsKey(id)) continue; history.put(id, item); changed = true; }
            if (changed) renderHistory(older, reset); if (!silent) showError(""); controls(); schedule();
        }, error -> { fetching = false; if (!current()) return; failure(error, silent); });
    }
    void failure(Exception e, boolean silent) {
        // Exceptions that are not API errors count as status 0 and take the generic branch.
        int status = e instanceof NativeApi.ApiException ? ((NativeApi.ApiException) e).status : 0;
        // A 401 is handed to the account's panel failure handling and returns without
        // rescheduling, so polling stops.
        if (status == 401) { activity.account.panelFailure(activity.account.panelHome.content, "会话已失效", e, () -> { }); return; }
        // A 403 or 404 sets blocked, which hides compose and paging, stops polls through
        // schedule's guard, and forces the next fetch to be a reset.
        if (status == 403 || status == 404) { blocked = true; history.clear(); messages.removeAllViews(); linked.removeAllViews(); showError("当前无法访问此会话：" + activity.error(e)); }
        else if (!silent) { if (sid.isEmpty()) state.setText("会话未加载"); showError(activity.error(e)); }
        controls(); schedule();
    }
    void linked(JSONObject order) {
        // sendOrder is nulled so controls skips it when no order is linked.
        linked.removeAllViews(); sendOrder = null; linkedId = orderNumber(order);
        if (linkedId <= 0) return;
        addOrder(linked, order, "关联订单");
        // The id is captured at click time, before the confirm dialog, and send re-checks writable
        // when confirmed.
        sendOrder = activity.button("发送订单卡片", view -> { long id = linkedId; if (!writable()) return; activity.confirm("发送订单卡片", "将关联订单卡片发送到当前会话。", () -> send("发送订单卡片", () -> activity.api.post(path(sid) + "/send", activity.obj("type", "order", "order_id", id)), false)); });
        linked.addView(sendOrder);
    }
    /**
     * Prefers "id", falls back to "order_id", and returns 0 for a null order or when both are
     * absent.
     */
    long orderNumber(JSONObject order) { return order == null ? 0 : order.optLong("id", order.optLong("order_id")); }
    void addOrder(LinearLayout parent, JSONObject order, String prefix) {
        long number = orderNumber(order);
        parent.addView(activity.text(prefix + " #" + number + " · " + order.optString("product_name", "订单咨询"), 14, 0xff222222));
        // trim drops the lone space when both fields are empty, so no blank line is added.
        String line = (order.optString("trade_no") + " " + order.optString("status_label", order.optString("status"))).trim();
        if (!line.isEmpty()) parent.addView(activity.text(line, 12, 0xff667085));
        parent.addView(activity.button("查看订单", view -> {
                if (!current() || blocked) return;
                // The order detail receives a supplier so it can tell later whether this chat is
                // still valid.
                new PanelOrdersDialog(activity).detail(number, () -> current() && !blocked);
            }));
    }
    void renderHistory(boolean older, boolean force) {
        // Scroll position, content height and the at-bottom state are captured before the list is
        // cleared, so the view can be restored afterwards.
        int oldY = scroll.getScrollY(); int oldH = messages.getHeight(); boolean wasBottom = !scroll.canScrollVertically(1); messages.removeAllViews();
        for (JSONObject m : history.values()) {
            LinearLayout bubble = activity.card(messages); boolean mine = m.optBoolean("is_mine"); bubble.setBackgroundColor(mine ? 0xffeef2ff : 0xfff8fafc); bubble.addView(activity.text((mine ? "我" : m.optString("sender_name", "客服")) + " · " + m.optString("created_at"), 12, 0xff667085));
            String type = m.optString("message_type", m.optString("type", "text")); JSONObject order = m.optJSONObject("order");
            if ("image".equals(type)) {
                // The preview falls back to the original URL.
                String original = m.optString("image_url"), preview = m.optString("image_preview_url", original);
                if (original.isEmpty()) { bubble.addView(activity.text("图片暂不可用", 14, 0xff667085)); continue; }
                ImageView image = new ImageView(activity); image.setContentDescription("查看聊天图片"); image.setScaleType(ImageView.ScaleType.FIT_CENTER); bubble.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(144))); activity.images.load(preview.isEmpty() ? original : preview, image); image.setOnClickListener(view -> { if (current() && !blocked) activity.support.preview(original); });
            } else if ("order".equals(type) && orderNumber(order) > 0) addOrder(bubble, order, "订单");
            else { TextView text = activity.text(m.optString("content"), 15, 0xff222222); text.setTextIsSelectable(true); bubble.addView(text); }
        }
        if (history.isEmpty()) messages.addView(activity.text("暂无消息", 14, 0xff667085));
        scroll.post(() -> {
            if (!current()) return;
            // Older messages are inserted above, so the height growth is added to keep the same
            // message in view: oldY 0, oldH 800, new height 1400 gives 600.
            if (older) scroll.scrollTo(0, Math.max(0, oldY + messages.getHeight() - oldH));
            else if (force || wasBottom) scroll.fullScroll(View.FOCUS_DOWN);
            else scroll.scrollTo(0, oldY);
        });
    }
    /**
     * writable is not checked here; send performs that check.
     */
    void sendText() { String text = draft.getText().toString().trim(); if (text.isEmpty() || text.length() > 1000) return; send("发送账户消息", () -> activity.api.post(path(sid) + "/send", activity.obj("message", text)), true); }
    void chooseImage() {
        // The slot is activity-wide, so only one picker can be open across dialogs. It is set
        // before launching so the result can be routed back here.
        if (!writable() || activity.pendingPanelChat != null) return; Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType("image/*"); intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"}); intent.addCategory(Intent.CATEGORY_OPENABLE); activity.pendingPanelChat = this;
        // If no picker exists, the slot is released at once.
        try { activity.startActivityForResult(intent, 52); } catch (ActivityNotFoundException e) { activity.pendingPanelChat = null; showError("没有可用的图片选择器"); }
    }
    void selectedImage(Uri uri) {
        // State may have changed while the picker was open, so writability is checked again.
        if (!writable()) return;
        activity.confirm("发送账户客服图片", "选中图片将上传给此账户会话，确认继续？", () -> send("上传账户聊天图片", () -> {
            // The session check runs after image preparation, so a logout during preparation still
            // prevents the upload.
            byte[] data = UploadImage.prepare(activity, uri); if (session != activity.account.sessionVersion) throw new IOException("账户会话已变化");
            return activity.api.upload(path(sid) + "/images", "image", "chat.jpg", "image/jpeg", data); }, false));
    }
    void send(String title, MainActivity.Work work, boolean clearDraft) {
        // Sending is refused while a fetch runs, and the user is told to wait.
        if (!writable()) return; if (fetching) { showError("正在刷新会话，请稍后再发送"); return; }
        // busy blocks fetches and polls until one of the callbacks clears it.
        busy = true; showError(""); controls(); activity.handler.removeCallbacks(poll);
        // On success, the draft is cleared only for text, and a non-silent incremental fetch pulls
        // the new message and restarts polling; failures go through failure().
        activity.request(title, () -> { if (session != activity.account.sessionVersion) throw new IOException("账户会话已变化"); return work.run(); }, value -> { busy = false; if (!current()) return; if (clearDraft) draft.setText(""); controls(); fetch(false, false, false); }, error -> { busy = false; if (!current()) return; failure(error, false); });
    }
}
