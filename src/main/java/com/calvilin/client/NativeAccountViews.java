/*
 * Builds native Android views for account pages from JSON responses. renderPanel turns a request
 * path into a kind string with kind(). It then lays out summary cards and per-row record cards
 * whose field lists depend on that kind. value() and rows() accept missing or differently shaped
 * JSON, so rendering does not depend on one exact response layout. Browser puts this in a dialog:
 * it builds the query string, calls activity.request, re-renders its content column on each
 * response, and drives the prev/next buttons from the object that pagination() finds.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAccountViews {
    /**
     * Every view here is created through this activity's helpers (card, text, button, row,
     * column), and it also supplies requests, notices and the clipboard service.
     */
    final MainActivity activity;

    NativeAccountViews(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns "" when the object is null, the key is absent or JSON null, or the value is a nested
     * object or array, so containers are never printed as raw JSON. For example, {"a":5} gives "5"
     * and {"a":{"b":1}} gives "". Callers treat "" as "nothing to show".
     */
    static String value(JSONObject object, String name) {
        if (object == null || object.isNull(name)) return "";
        Object nested = object.opt(name);
        return nested instanceof JSONObject || nested instanceof JSONArray ? "" : object.optString(name, "");
    }

    /**
     * Tries each name in order and accepts either a direct array or an object wrapping a "data"
     * array; the first match wins. For example, rows({"records":{"data":[x]}}, "records") returns
     * [x]. If no name matches, it falls back to top-level "data", then "_root", then a new empty
     * array, so callers can loop without null checks.
     */
    static JSONArray rows(JSONObject root, String... names) {
        if (root == null) return new JSONArray();
        for (String name : names) {
            JSONArray direct = root.optJSONArray(name);
            if (direct != null) return direct;
            JSONObject nested = root.optJSONObject(name);
            if (nested != null && nested.optJSONArray("data") != null) return nested.optJSONArray("data");
        }
        JSONArray data = root.optJSONArray("data");
        if (data != null) return data;
        JSONArray top = root.optJSONArray("_root");
        return top == null ? new JSONArray() : top;
    }

    /**
     * Returns root itself when it carries current_page or last_page, otherwise the first listed
     * nested object that does. Null means the response is unpaged, and Browser then hides its
     * pager. Root must be non-null because it is dereferenced directly.
     */
    static JSONObject pagination(JSONObject root) {
        if (root.has("current_page") || root.has("last_page")) return root;
        for (String name : new String[]{"meta", "records", "tickets", "rewards", "products"}) {
            JSONObject nested = root.optJSONObject(name);
            if (nested != null && (nested.has("current_page") || nested.has("last_page"))) return nested;
        }
        return null;
    }

    /**
     * Placeholder card used for both error messages and empty lists; the heading is fixed and only
     * the body text varies.
     */
    void empty(LinearLayout parent, String text) {
        LinearLayout card = activity.card(parent);
        card.addView(activity.heading("暂无记录"));
        card.addView(activity.text(text, 14, 0xff667085));
    }

    /**
     * Skips empty values so absent keys leave no blank lines; the text is selectable so users can
     * copy numbers such as order IDs.
     */
    void field(LinearLayout parent, JSONObject row, String key, String label) {
        String value = value(row, key);
        if (value.isEmpty()) return;
        TextView line = activity.text(label + "  " + value, 14, 0xff222222);
        line.setTextIsSelectable(true);
        parent.addView(line);
    }

    /**
     * Each spec entry is a {key, label} pair, and the array order is the display order.
     */
    void fields(LinearLayout parent, JSONObject row, String[][] spec) {
        for (String[] item : spec) field(parent, row, item[0], item[1]);
    }

    /**
     * Adds the label text, then a row with a weighted input and a fixed 64dp toggle button. It
     * returns the EditText so the caller can read the entered value later.
     */
    static EditText password(MainActivity activity, LinearLayout parent, String label) {
        parent.addView(activity.text(label, 14, 0xff222222));
        LinearLayout row = activity.row();
        EditText value = activity.input(label, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        value.setSingleLine(true);
        value.setAutofillHints("password");
        row.addView(value, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        final Button toggle = activity.button("显示", null);
        toggle.setContentDescription("显示或隐藏" + label);
        toggle.setOnClickListener(unused -> {
            // The current state is read from the transformation method instead of a separate flag,
            // so the toggle cannot drift out of step with what the field actually shows.
            boolean hidden = value.getTransformationMethod() instanceof PasswordTransformationMethod;
            // The caret position is saved before the swap and restored afterwards, clamped to [0,
            // length], so the caret stays where the user left it.
            int cursor = value.getSelectionStart();
            value.setTransformationMethod(hidden
                    ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            toggle.setText(hidden ? "隐藏" : "显示");
            value.setSelection(Math.max(0, Math.min(cursor, value.length())));
        });
        row.addView(toggle, new LinearLayout.LayoutParams(activity.dp(64), WRAP_CONTENT));
        parent.addView(row);
        return value;
    }

    /**
     * Shows one row in its full, non-compact form inside a scrollable dialog. NativeStyle.dialog
     * is applied to the dialog after show() has returned it.
     */
    void detail(String title, JSONObject row, String kind) {
        LinearLayout content = activity.column();
        content.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(12));
        record(content, row, kind, false);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(activity.scroll(content))
                .setNegativeButton("关闭", null)
                .show();
        NativeStyle.dialog(activity, dialog);
    }

    /**
     * Strips the query string, then uses substring checks in list order, so earlier entries win.
     * For example, "/x/withdrawals/history?page=2" gives "withdrawals", and
     * "/x/subordinates/users" gives "subordinates" because that entry comes before "users".
     * "site-register/result" is tested before the "/site" entry. Unmatched paths give "record",
     * which uses the default field list in record().
     */
    String kind(String path) {
        String base = path.split("\\?")[0];
        if (base.contains("site-register/result")) return "opening";
        for (String known : new String[]{"gift-log", "recommend", "subordinates", "users", "shop-rank", "messages",
                "complaints", "tickets", "withdrawals", "lottery", "rewards", "checkin", "products", "ledger", "site"}) {
            if (base.contains("/" + known)) return known;
        }
        return "record";
    }

    /**
     * The title is the first non-empty value among the prioritized keys. The field set is chosen
     * by kind; any kind without its own branch uses the final generic list. Compact mode is for
     * list rows and adds a detail button; full mode adds the ID and rich body text.
     */
    void record(LinearLayout parent, JSONObject row, String kind, boolean compact) {
        LinearLayout card = activity.card(parent);
        String title = "";
        for (String key : new String[]{"product_name", "prize_name", "title", "site_name", "username", "name", "type_label", "display_no"}) {
            title = value(row, key);
            if (!title.isEmpty()) break;
        }
        // Falls back to a numbered title built from "id"; if "id" is also empty, the title ends at
        // the "#".
        if (title.isEmpty()) title = "记录 #" + value(row, "id");
        card.addView(activity.heading(title));
        if (kind.equals("subordinates")) fields(card, row, new String[][]{{"username", "账号"}, {"domain", "域名"},
                {"power_label", "版本"}, {"status_label", "状态"}, {"balance", "余额"},
                {"registered_at", "注册时间"}, {"expires_at", "到期时间"}});
        else if (kind.equals("users")) fields(card, row, new String[][]{{"username", "账号"}, {"status_label", "状态"},
                {"balance", "余额"}, {"registered_at", "注册时间"}, {"email", "邮箱"}, {"qq", "QQ"}});
        else if (kind.equals("shop-rank")) fields(card, row, new String[][]{{"rank", "名次"}, {"sales_count", "成交单数"},
                {"price", "商品价格 ¥"}, {"revenue", "成交金额 ¥"}});
        else if (kind.equals("gift-log") || kind.equals("lottery")) fields(card, row, new String[][]{{"prize_type_label", "奖品类型"},
                {"content_label", "奖品内容"}, {"status_label", "状态"}, {"source_trade_no", "来源订单"},
                {"draw_sequence", "抽奖序号"}, {"qualified_at", "获得时间"}, {"claimed_at", "领取时间"}});
        else if (kind.equals("recommend")) fields(card, row, new String[][]{{"recommend_price", "推荐价 ¥"},
                {"category_name", "分类"}, {"stock_label", "库存"}});
        else if (kind.equals("messages")) fields(card, row, new String[][]{{"status_label", "状态"}, {"date", "时间"}});
        else if (kind.equals("tickets")) fields(card, row, new String[][]{{"ticket_no", "工单号"}, {"status_label", "状态"},
                {"category_label", "分类"}, {"trade_no", "关联订单"}, {"last_sender_label", "最近回复"},
                {"last_message", "消息摘要"}, {"last_replied_at", "更新时间"}, {"created_at", "创建时间"}});
        else if (kind.equals("complaints")) fields(card, row, new String[][]{{"display_no", "投诉编号"}, {"status_label", "状态"},
                {"amount", "投诉金额 ¥"}, {"order_trade_no", "订单号"}, {"problem_type", "问题类型"},
                {"complained_at", "投诉时间"}, {"order_status_label", "订单状态"}, {"closed_at", "关闭时间"}});
        else if (kind.equals("withdrawals")) fields(card, row, new String[][]{{"display_no", "申请单号"}, {"status_label", "状态"},
                {"amount", "申请金额 ¥"}, {"fee", "手续费 ¥"}, {"payout_amount", "实际到账 ¥"},
                {"method_label", "收款方式"}, {"requested_at", "申请时间"}, {"processed_at", "处理时间"},
                {"reject_reason", "驳回原因"}, {"admin_remark", "审核备注"}});
        else if (kind.equals("rewards")) fields(card, row, new String[][]{{"amount_label", "奖励"},
                {"condition_label", "达标条件"}, {"status_label", "状态"}, {"time_label", "时间"},
                {"expires_at", "有效期"}});
        else if (kind.equals("ledger")) fields(card, row, new String[][]{{"signed_amount", "变动金额 ¥"},
                {"direction_label", "收支方向"}, {"trade_no", "订单号"}, {"occurred_at", "时间"}, {"remark", "说明"}});
        else if (kind.equals("products")) fields(card, row, new String[][]{{"ordinary_user_price", "零售价 ¥"},
                {"downline_site_price", "下级价 ¥"}, {"category_name", "分类"}, {"stock_label", "库存"}});
        else fields(card, row, new String[][]{{"status_label", "状态"}, {"amount", "金额 ¥"}, {"trade_no", "单号"},
                {"created_at", "时间"}, {"remark", "说明"}});
        // Only the full view shows the record ID and body. The recommend kind passes "description"
        // unconditionally, while other kinds attach "content" only when it is non-empty.
        if (!compact) {
            field(card, row, "id", "记录编号");
            if (kind.equals("recommend")) NativeRichText.attach(activity, card, value(row, "description"));
            else if (!value(row, "content").isEmpty()) NativeRichText.attach(activity, card, value(row, "content"));
        }
        // List rows get a button that reopens the same row in full inside a dialog. Messages,
        // tickets and complaints get no button because their full view is rendered in the panel
        // itself.
        if (compact && !kind.equals("messages") && !kind.equals("tickets") && !kind.equals("complaints"))
            card.addView(activity.button("查看详情", unused -> detail(titleFor(row), row, kind)));
    }

    /**
     * Uses a different priority from record(): prize_name comes before product_name, and
     * type_label and display_no are not considered. It falls back to a generic detail title.
     */
    String titleFor(JSONObject row) {
        for (String key : new String[]{"prize_name", "product_name", "title", "site_name", "username", "name"})
            if (!value(row, key).isEmpty()) return value(row, key);
        return "记录详情";
    }

    /** Renders an account endpoint's response according to the kind derived from its path. */
    void renderPanel(LinearLayout parent, JSONObject root, String path) {
        // The kind is computed once from the path. It selects both the layout branch below and the
        // field lists used by record().
        String kind = kind(path);
        // Any non-empty "error" field replaces the whole panel with a single message card, and
        // nothing else is rendered.
        if (!value(root, "error").isEmpty()) { empty(parent, value(root, "error")); return; }
        // Adds one card for each of payment, request and site that is present. All three share one
        // field spec because field() shows only the keys that each object actually has. The login
        // link card follows only if the URL is valid.
        if (kind.equals("opening")) {
            for (String name : new String[]{"payment", "request", "site"}) {
                JSONObject object = root.optJSONObject(name);
                if (object == null) continue;
                LinearLayout card = activity.card(parent);
                card.addView(activity.heading(name.equals("payment") ? "开通支付" : name.equals("request") ? "开通信息" : "已开通站点"));
                fields(card, object, new String[][]{{"trade_no", "开通单号"}, {"amount", "金额 ¥"}, {"status_label", "支付状态"},
                        {"paid_at", "支付时间"}, {"plan_label", "版本"}, {"username", "账号"}, {"site_name", "站点名称"},
                        {"domain", "域名"}, {"expires_at", "到期时间"}});
            }
            shareLink(parent, "登录地址", value(root, "login_url"));
        } else if (kind.equals("checkin")) {
            LinearLayout card = activity.card(parent);
            // "Checked in today" takes precedence over "enabled", so an enabled day that is
            // already checked in shows the checked heading.
            card.addView(activity.heading(root.optBoolean("is_today_checked_in") ? "今日已签到" : root.optBoolean("enabled") ? "每日签到" : "签到暂未开放"));
            fields(card, root, new String[][]{{"streak", "连续签到天数"}, {"today_reward", "今日奖励 ¥"},
                    {"today_expected", "下次预计奖励 ¥"}, {"total_reward", "累计奖励 ¥"}, {"today_count", "今日签到人数"}});
            // "preview" goes through rows(), so either a plain array or a {data:[...]} wrapper is
            // accepted. Non-object entries are skipped.
            JSONArray cycle = rows(root, "preview");
            for (int index = 0; index < cycle.length(); index++) { JSONObject day = cycle.optJSONObject(index); if (day != null)
                card.addView(activity.text(value(day, "day_label") + " · ¥" + value(day, "reward"), 14, 0xff222222)); }
        } else if (kind.equals("site")) {
            // Site details and the renewal or upgrade prices from root share one card. Each bound
            // domain then gets its own card, followed by the raw-JSON toggle.
            JSONObject site = root.optJSONObject("site");
            if (site != null) {
                LinearLayout card = activity.card(parent); card.addView(activity.heading(value(site, "site_name")));
                fields(card, site, new String[][]{{"username", "账号"}, {"power_label", "版本"}, {"domain", "域名"},
                        {"expires_at", "到期时间"}, {"status_label", "状态"}});
                fields(card, root, new String[][]{{"renew_price", "续期价格 ¥"}, {"renew_new_expires_at", "续期后到期"},
                        {"upgrade_price", "升级价格 ¥"}});
            }
            JSONArray domains = rows(root, "domains");
            for (int index = 0; index < domains.length(); index++) { JSONObject item = domains.optJSONObject(index);
                if (item != null) fields(activity.card(parent), item, new String[][]{{"domain", "绑定域名"}, {"status_label", "状态"}}); }
            technical(parent, root);
        } else {
            // Only the withdrawal overview, meaning a path without "history", gets the account
            // summary card above the list.
            if (kind.equals("withdrawals") && !path.contains("history")) {
                LinearLayout card = activity.card(parent);
                card.addView(activity.heading("提现账户"));
                // If "balance" is absent, optJSONObject returns null, value() then yields "" for
                // every key, and the card keeps only its heading.
                fields(card, root.optJSONObject("balance"), new String[][]{{"available", "可用余额 ¥"}, {"frozen", "冻结余额 ¥"}});
                fields(card, root, new String[][]{{"min_amount", "最低提现 ¥"}, {"fee_rate", "手续费率"}, {"status_notice", "说明"}});
            }
            if (kind.equals("gift-log")) {
                LinearLayout card = activity.card(parent); card.addView(activity.heading("赠品统计"));
                fields(card, root, new String[][]{{"total_wins", "全部记录"}, {"total_claimed", "已领取"}, {"total_pending", "待领取"}});
            }
            if (kind.equals("lottery")) {
                JSONObject summary = root.optJSONObject("summary");
                if (summary != null) { LinearLayout card = activity.card(parent); card.addView(activity.heading("抽奖机会"));
                    fields(card, summary, new String[][]{{"available_draws", "可用次数"}, {"today_used", "今日已用"},
                            {"daily_limit", "每日上限"}, {"next_message", "参与说明"}, {"daily_message", "每日提示"}}); }
            }
            if (kind.equals("recommend")) {
                shareLink(parent, "推荐链接", value(root, "link"));
                if (value(root, "link").isEmpty())
                    parent.addView(activity.text("推荐商品由平台提供；当前接口未提供专属推广链接或二维码，不生成带归属的虚构地址。",
                            13, 0xff667085));
                // The QR image is added only for an http(s) URL with a host, and it is loaded into
                // a fixed 200dp-high, full-width slot.
                String qr = value(root, "qr_code_url");
                if (!qr.isEmpty() && validUrl(qr)) { ImageView image = new ImageView(activity); image.setAdjustViewBounds(true);
                    parent.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(200))); activity.images.load(qr, image); }
            }
            // Tickets read "ticket" and complaints read "complaint". Every other kind looks up
            // "__none", which yields null unless the response has that key, so it falls through to
            // the list branches.
            JSONObject detail = root.optJSONObject(kind.equals("tickets") ? "ticket" : kind.equals("complaints") ? "complaint" : "__none");
            // The detail view shows the ticket or complaint in full, followed by one card per
            // thread message.
            if (detail != null) {
                record(parent, detail, kind, false);
                JSONArray messages = rows(root, "messages");
                for (int index = 0; index < messages.length(); index++) {
                    JSONObject message = messages.optJSONObject(index);
                    if (message == null) continue;
                    LinearLayout card = activity.card(parent);
                    // The message heading tries display_label, then sender_type_label, then
                    // sender_label, and falls back to a generic heading when all three are empty.
                    String author = value(message, "display_label");
                    if (author.isEmpty()) author = value(message, "sender_type_label");
                    if (author.isEmpty()) author = value(message, "sender_label");
                    card.addView(activity.heading(author.isEmpty() ? "沟通记录" : author));
                    // created_at and sent_at share one label; field() shows whichever ones are
                    // present.
                    fields(card, message, new String[][]{{"sender_name", "发送人"}, {"created_at", "时间"}, {"sent_at", "时间"}});
                    NativeRichText.attach(activity, card, value(message, "content"));
                }
            } else if (kind.equals("messages") && root.has("content")) record(parent, root, kind, false);
            else {
                // The primary array name depends on the kind (shop-rank uses "rows", recommend
                // uses "products", the rest use "records"), and the shared fallbacks follow. For
                // shop-rank the search order is rows, tickets, rewards, products, recent, then
                // data and _root.
                JSONArray records = rows(root, kind.equals("shop-rank") ? "rows" : kind.equals("recommend") ? "products" : "records", "tickets", "rewards", "products", "recent");
                for (int index = 0; index < records.length(); index++) { JSONObject row = records.optJSONObject(index);
                    if (row != null) record(parent, row, kind, true); }
                // An empty result adds the placeholder card, with a kind-specific message for
                // recommend. The raw-JSON toggle is added in either case.
                if (records.length() == 0) empty(parent, kind.equals("recommend") ? "暂无推荐商品，请稍后刷新。" : "没有符合当前条件的记录。");
                technical(parent, root);
            }
        }
    }

    /**
     * The hidden column is filled by renderJson only on the first open, while it has no children.
     * Later clicks only toggle visibility, so the JSON is rendered once per panel.
     */
    void technical(LinearLayout parent, JSONObject root) {
        Button button = activity.button("查看接口补充信息", null);
        LinearLayout extra = activity.column();
        extra.setVisibility(View.GONE);
        button.setOnClickListener(unused -> {
            boolean open = extra.getVisibility() != View.VISIBLE;
            extra.setVisibility(open ? View.VISIBLE : View.GONE);
            button.setText(open ? "收起接口补充信息" : "查看接口补充信息");
            if (open && extra.getChildCount() == 0) activity.account.renderJson(extra, root, 0);
        });
        parent.addView(button);
        parent.addView(extra);
    }

    /**
     * Accepts only http or https URIs that have a host and no user-info part. Any parse exception
     * yields false, so callers can pass unchecked strings.
     */
    static boolean validUrl(String raw) {
        try { URI uri = new URI(raw);
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getUserInfo() == null; }
        catch (Exception ignored) { return false; }
    }

    void shareLink(LinearLayout parent, String label, String raw) {
        // Invalid or missing URLs add nothing, so callers can pass optional response fields
        // directly.
        if (!validUrl(raw)) return;
        LinearLayout card = activity.card(parent);
        card.addView(activity.heading(label));
        TextView url = activity.text(raw, 14, 0xff1677ff);
        url.setTextIsSelectable(true);
        card.addView(url);
        LinearLayout actions = activity.row();
        actions.addView(activity.button("复制链接", unused -> {
            ((ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText(label, raw));
            activity.notice("链接已复制");
        }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        actions.addView(activity.button("分享链接", unused -> {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, raw);
            // Failure to start the chooser is caught and reported as a notice instead of
            // propagating.
            try { activity.startActivity(Intent.createChooser(share, "分享" + label)); }
            catch (Exception ignored) { activity.notice("没有可用的分享应用"); }
        }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        card.addView(actions);
    }

    /**
     * Each call creates a new Browser, so every dialog has its own page, filter and request state.
     */
    void browse(String title, String path) { new Browser(title, path).open(); }

    /** Paginated list dialog with an optional keyword field and status or period filter. */
    final class Browser {
        final String title;
        final String path;
        /**
         * keyword and filter stay null when the path does not call for them; load() tests them to
         * decide which query parameters to add.
         */
        EditText keyword;
        Spinner filter;
        /**
         * Parallel to the spinner labels: the selected position indexes this array to get the
         * query value.
         */
        String[] filterValues;
        Button search;
        Button prev;
        Button next;
        TextView status;
        LinearLayout content;
        AlertDialog dialog;
        /**
         * The page shown and the highest page, both taken from the last successful response; both
         * are 1 before the first response.
         */
        int current = 1;
        int last = 1;
        /**
         * Incremented on every load; a response whose captured generation no longer matches is
         * ignored.
         */
        int serial = 0;
        /**
         * Blocks overlapping loads while a request is outstanding; it is cleared only by the
         * response callbacks.
         */
        boolean busy;

        Browser(String title, String path) { this.title = title; this.path = path; }

        void open() {
            LinearLayout layout = activity.column();
            layout.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(12));
            // The keyword field is added only for paths ending in gift-log or users, with a
            // placeholder that matches that endpoint.
            if (path.endsWith("gift-log") || path.endsWith("users")) {
                keyword = activity.input(path.endsWith("users") ? "账号 / 邮箱 / QQ / 手机" : "订单号 / 赠品关键词", InputType.TYPE_CLASS_TEXT);
                keyword.setSingleLine(true);
                layout.addView(keyword);
            }
            if (path.endsWith("gift-log") || path.endsWith("shop-rank")) {
                filter = new Spinner(activity);
                String[] labels;
                // For shop-rank the filter picks a period and has no "all" option. For gift-log
                // the first value is empty, which sends an empty status.
                if (path.endsWith("shop-rank")) { filterValues = new String[]{"today", "yesterday", "week", "month"};
                    labels = new String[]{"今日销量", "昨日销量", "本周销量", "本月销量"}; }
                else { filterValues = new String[]{"", "pending", "claimed", "lost", "reversed"};
                    labels = new String[]{"全部状态", "待领取", "已领取", "未中奖", "已撤回"}; }
                filter.setAdapter(new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_dropdown_item, labels));
                layout.addView(filter);
            }
            // The button label depends on whether any filter control exists. It always reloads
            // from page 1 so the new criteria start at the first page.
            search = activity.button(keyword == null && filter == null ? "刷新记录" : "查询 / 刷新", unused -> load(1));
            layout.addView(search);
            status = activity.text("", 13, 0xff667085);
            layout.addView(status);
            content = activity.column();
            layout.addView(content);
            LinearLayout pager = activity.row();
            prev = activity.button("上一页", unused -> load(current - 1));
            next = activity.button("下一页", unused -> load(current + 1));
            pager.addView(prev, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            pager.addView(next, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            layout.addView(pager);
            dialog = new AlertDialog.Builder(activity).setTitle(title).setView(activity.scroll(layout))
                    .setNegativeButton("关闭", null).show();
            NativeStyle.dialog(activity, dialog);
            // The first load runs only after the dialog is shown, because the success handler
            // returns early unless dialog.isShowing().
            load(1);
        }

        /**
         * Builds path?page=N plus an optional kw or search parameter and an optional tab or status
         * parameter, with the page clamped to at least 1. For example, a shop-rank path, page 0
         * and filter index 2 give "...shop-rank?page=1&tab=week".
         */
        void load(int page) {
            if (busy) return;
            busy = true;
            // All three buttons are disabled until a callback runs. Search is always re-enabled,
            // and prev/next are re-enabled from the current and last pages.
            search.setEnabled(false); prev.setEnabled(false); next.setEnabled(false);
            status.setText("正在读取…");
            StringBuilder query = new StringBuilder(path);
            query.append("?page=").append(Math.max(1, page));
            if (keyword != null) query.append(path.endsWith("users") ? "&kw=" : "&search=")
                    .append(activity.enc(keyword.getText().toString().trim()));
            if (filter != null) query.append(path.endsWith("shop-rank") ? "&tab=" : "&status=")
                    .append(activity.enc(filterValues[filter.getSelectedItemPosition()]));
            // The generation is captured before the request so the callback can compare it with
            // serial when the response arrives.
            int generation = ++serial;
            activity.request("读取" + title,
                    () -> activity.account.readAny(query.toString()),
                    root -> {
                        if (!dialog.isShowing() || generation != serial) return;
                        busy = false;
                        search.setEnabled(true);
                        // The old content is cleared only once a fresh response has arrived, so
                        // the previous list stays visible during loading.
                        content.removeAllViews();
                        renderPanel(content, root, path);
                        JSONObject meta = pagination(root);
                        // The current page comes from current_page, then "page", then the
                        // requested page; last is at least 1. For example, meta
                        // {current_page:2,last_page:5,total:93} shows page 2 of 5 with 93 items
                        // and enables both buttons.
                        current = meta == null ? 1 : meta.optInt("current_page", meta.optInt("page", page));
                        last = meta == null ? 1 : Math.max(1, meta.optInt("last_page", current));
                        // Unpaged responses show a plain status message instead of a page count,
                        // and their pager buttons are hidden.
                        status.setText(meta == null ? (path.endsWith("shop-rank") ? "按所选周期统计，最多20项" : "已更新")
                                : "第 " + current + " / " + last + " 页 · 共 "
                                + meta.optInt("total", root.optInt("total")) + " 条");
                        status.setTextColor(0xff667085);
                        prev.setEnabled(current > 1);
                        next.setEnabled(current < last);
                        prev.setVisibility(meta == null ? View.GONE : View.VISIBLE);
                        next.setVisibility(meta == null ? View.GONE : View.VISIBLE);
                    }, error -> {
                        // On error the existing list is kept, and prev/next are restored from the
                        // last successful current and last values. The error text replaces the
                        // status line in red.
                        if (!dialog.isShowing()) return;
                        busy = false;
                        search.setEnabled(true);
                        prev.setEnabled(current > 1); next.setEnabled(current < last);
                        status.setText(activity.error(error) + "\n请点查询重试。原记录保留，未提交任何更改。");
                        status.setTextColor(0xffb42318);
                    });
        }
    }
}
