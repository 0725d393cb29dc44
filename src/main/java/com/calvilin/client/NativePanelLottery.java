/*
 * Builds a native lottery panel inside an account pane. The panel has a header with a draw button,
 * an overview card with counters and a prize table, and a paged, horizontally scrolling table of
 * won records with claim and exchange actions. load fetches one page from the panel API through
 * activity.request, then render rebuilds the body from the summary and records objects. Every
 * callback and click handler checks current() and the readVersion counter, so replies from an
 * older load and buttons from an older render are dropped. Writes go through confirm, which sets
 * writing, disables every button in writes, posts, then stores a feedback message and reloads.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePanelLottery {
    static final String PATH = "/panel/api/lottery";

    final AccountScreen account;
    final MainActivity activity;
    final LinearLayout pane;
    /**
     * Snapshot of account.sessionVersion taken at construction. current() and the write request
     * compare against it, so a session change makes this panel inert.
     */
    final int session;
    /**
     * Owned by Header as a child and reconfigured by setDraw on every load and render, never
     * recreated.
     */
    final Button draw;
    final LinearLayout body;
    /**
     * Buttons that issue writes in the current render. Cleared on every load and render, and
     * disabled together in confirm while a post is in flight.
     */
    final ArrayList<Button> writes = new ArrayList<>();
    /**
     * True from the moment a confirmed write starts until its response or error arrives. load
     * returns early while it is set, so the body is never rebuilt under a pending post.
     */
    boolean writing;
    /**
     * Survives re-renders: render shows it at the top of the body until the close button in
     * showFeedback empties it.
     */
    String feedback = "";
    /**
     * Bumped by each load and captured by the callbacks and click handlers, so any work started
     * under an older value is discarded.
     */
    int readVersion;

    NativePanelLottery(AccountScreen account, LinearLayout pane) {
        this.account = account;
        activity = account.activity;
        this.pane = pane;
        session = account.sessionVersion;
        // The draw button is created disabled before Header is built because Header adds it as a
        // child. body is added last so later renders only ever clear body and leave the header in
        // place.
        LinearLayout heading = activity.column();
        heading.addView(NativePanelUi.title(activity, "gift", "订单抽奖", 18));
        NativePanelUi.gap(activity, heading, 3);
        heading.addView(text("符合条件的订单可参与抽奖并查看中奖记录", 12, 0xff64748B, 400));
        draw = NativePanelUi.button(activity, "立即抽奖", true, null);
        draw.setEnabled(false);
        pane.addView(new Header(heading), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        NativePanelUi.gap(activity, pane, 12);
        body = activity.column();
        pane.addView(body);
    }

    /**
     * True only while the session is unchanged and the account still shows this pane. Every
     * asynchronous path checks it before touching views.
     */
    boolean current() {
        return session == account.sessionVersion && account.ownsPanel(pane);
    }

    /**
     * The target page is clamped to at least 1. Incrementing readVersion first invalidates any
     * earlier pending read and every button from the previous render. The placeholder sits in a
     * fresh overview card because the body was just emptied.
     */
    void load(int page) {
        if (!current() || writing) {
            return;
        }
        final int target = Math.max(1, page);
        final int version = ++readVersion;
        setDraw("立即抽奖", false);
        writes.clear();
        body.removeAllViews();
        overview().addView(centered("正在加载抽奖数据…"));
        activity.request("读取订单抽奖", () -> {
            // The request lambda validates the reply: a missing summary, records or records.data
            // becomes an IOException. That is why render and renderHistory can use these objects
            // without null checks.
            JSONObject data = activity.api.get(PATH + "?page=" + target);
            JSONObject summary = data.optJSONObject("summary");
            JSONObject records = data.optJSONObject("records");
            if (summary == null || records == null || records.optJSONArray("data") == null) {
                throw new java.io.IOException("抽奖数据返回不完整");
            }
            return data;
        }, data -> {
            if (current() && version == readVersion) {
                render(data, target);
            }
        }, error -> {
            // A stale error is ignored like a stale success. Otherwise the body is cleared and the
            // account's failure UI gets a retry that reloads the same page.
            if (current() && version == readVersion) {
                body.removeAllViews();
                account.panelReadFailure(pane, PATH, "订单抽奖", error, () -> load(target));
            }
        });
    }

    void render(JSONObject data, int page) {
        JSONObject summary = data.optJSONObject("summary");
        JSONObject records = data.optJSONObject("records");
        body.removeAllViews();
        writes.clear();
        // Feedback is added before the overview so it appears first in the freshly cleared body.
        if (!feedback.isEmpty()) {
            showFeedback();
        }
        LinearLayout overview = overview();
        int available = summary.optInt("available_draws");
        int todayUsed = summary.optInt("today_used");
        int dailyLimit = summary.optInt("daily_limit");
        boolean enabled = summary.optBoolean("enabled");
        boolean configured = summary.optBoolean("configured");
        // A daily limit of 0 or less means no limit. Limit 0 with 5 used is not reached; limit 3
        // with 3 used is reached.
        boolean dailyLimitReached = dailyLimit > 0 && todayUsed >= dailyLimit;
        // The label reports the first failing condition in this order. For example, enabled and
        // configured with 2 draws available but 3 of 3 used today gives "今日次数已用完", and the button
        // stays disabled.
        String action = !enabled ? "抽奖未开启"
                : !configured ? "暂无可用奖品"
                : available <= 0 ? "暂无抽奖次数"
                : dailyLimitReached ? "今日次数已用完"
                : "立即抽奖";
        setDraw(action, enabled && configured && available > 0 && !dailyLimitReached);
        // Today's usage is shown as "used / limit", so with no limit it reads like "5 / 0".
        statRow(overview, "可抽次数", Integer.toString(available), "今日已抽", todayUsed + " / " + dailyLimit);
        statRow(overview, "累计次数", summary.optString("total_draws", "0"), "已用次数", summary.optString("used_draws", "0"));
        String daily = summary.optString("daily_message");
        String next = summary.optString("next_message");
        // The daily message shows only when the limit is reached and the server sent one.
        // Otherwise the next-draw message, if any, is shown as plain text.
        if (dailyLimitReached && !daily.isEmpty()) {
            notice(overview, daily, 0xfffff7df, 0xff875500);
        } else if (!next.isEmpty()) {
            overview.addView(text(next, 12, 0xff64748B, 400));
        }
        NativePanelUi.gap(activity, overview, 10);
        // Prizes are only listed when configured; passing null falls through to the empty text in
        // renderPrizes.
        renderPrizes(overview, configured ? summary.optJSONArray("prizes") : null);
        renderHistory(records, data.optJSONObject("exchangeOptions"), page);
    }

    void setDraw(String label, boolean enabled) {
        draw.setText(label);
        draw.setEnabled(enabled);
        draw.setAlpha(enabled ? 1 : .62f);
        // The old listener is removed first so a disabled button never keeps a handler from an
        // earlier render. When enabled, readVersion is captured now, so a click after a later load
        // is rejected by confirm. A draw always reloads page 1.
        draw.setOnClickListener(null);
        draw.setClickable(enabled);
        if (enabled) {
            int version = readVersion;
            draw.setOnClickListener(view -> confirm(label, "确认使用一次抽奖机会？",
                    PATH + "/draw", new JSONObject(), true, 1, version));
            writes.add(draw);
        }
    }

    LinearLayout section(String icon, String title) {
        // Each call appends a new card to body, so load and render each get their own overview
        // card after clearing body.
        LinearLayout card = NativePanelUi.card(activity, body);
        card.addView(NativePanelUi.title(activity, icon, title, 14));
        NativePanelUi.gap(activity, card, 9);
        NativePanelUi.rule(activity, card);
        NativePanelUi.gap(activity, card, 8);
        return card;
    }

    LinearLayout overview() {
        return section("star", "抽奖概况");
    }

    void renderPrizes(LinearLayout parent, JSONArray prizes) {
        // A header row is followed by data rows separated by rules. Null entries are skipped, and
        // columns use weights 3:2:3.
        if (prizes == null || prizes.length() == 0) {
            parent.addView(text("暂无可用奖品", 12, 0xff64748B, 400));
            return;
        }
        LinearLayout row = tableRow(parent, true);
        prizeCell(row, "奖品", 3, true);
        prizeCell(row, "类型", 2, true);
        prizeCell(row, "内容", 3, true);
        for (int index = 0; index < prizes.length(); index++) {
            JSONObject prize = prizes.optJSONObject(index);
            if (prize == null) {
                continue;
            }
            NativePanelUi.rule(activity, parent);
            row = tableRow(parent, false);
            prizeCell(row, prize.optString("name", "奖品"), 3, false);
            prizeCell(row, prize.optString("prize_type_label"), 2, false);
            prizeCell(row, prize.optString("content_label"), 3, false);
        }
    }

    void prizeCell(LinearLayout row, String value, int weight, boolean header) {
        TextView cell = text(value, 12, header ? 0xff0F172A : 0xff64748B,
                header ? 700 : 400);
        cell.setPadding(activity.dp(6), 0, activity.dp(6), 0);
        // Zero width with a weight lets the row split its full width among the cells in proportion
        // to their weights.
        row.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, weight));
    }

    void renderHistory(JSONObject records, JSONObject exchange, int page) {
        LinearLayout history = section("receipt", "中奖记录");
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout table = activity.column();
        // The table's minimum width is the sum of RECORD_WIDTHS in dp (54+132+82+148+130+174 = 720
        // dp), so the scroll view scrolls sideways on narrower screens.
        int contentWidth = 0;
        for (int width : RECORD_WIDTHS) {
            contentWidth += activity.dp(width);
        }
        table.setMinimumWidth(contentWidth);
        scroll.addView(table, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        history.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        LinearLayout head = tableRow(table, true);
        String[] labels = {"ID", "奖品", "状态", "来源订单", "时间", "操作"};
        for (int index = 0; index < labels.length; index++) {
            recordCell(head, index).addView(text(labels[index], 12, 0xff0F172A, 700));
        }
        JSONArray items = records.optJSONArray("data");
        // items is non-null because load rejected replies without it. The empty message goes into
        // the card below the scroll view, not into the table.
        if (items.length() == 0) {
            NativePanelUi.rule(activity, history);
            history.addView(centered("暂无中奖记录"));
        }
        for (int index = 0; index < items.length(); index++) {
            JSONObject row = items.optJSONObject(index);
            if (row == null) {
                continue;
            }
            NativePanelUi.rule(activity, table);
            LinearLayout line = tableRow(table, false);
            long id = row.optLong("id");
            recordCell(line, 0).addView(text("#" + id, 12, 0xff64748B, 400));
            LinearLayout prizeCell = recordCell(line, 1);
            prizeCell.addView(text(row.optString("prize_name", "奖品"), 13, 0xff0F172A, 700));
            String content = row.optString("content_label");
            if (!content.isEmpty()) {
                NativePanelUi.gap(activity, prizeCell, 3);
                prizeCell.addView(text(content, 12, 0xff64748B, 400));
            }
            LinearLayout statusCell = recordCell(line, 2);
            TextView status = text(row.optString("status_label", "—"), 11, 0xffffffff, 600);
            status.setPadding(activity.dp(5), activity.dp(3), activity.dp(5), activity.dp(3));
            NativeStyle.round(activity, status, 0xff64748B, 5, 0);
            statusCell.addView(status, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            recordCell(line, 3).addView(text(row.optString("source_trade_no", "—"), 12, 0xff64748B, 400));
            recordCell(line, 4).addView(text(row.optString("qualified_at"), 12, 0xff64748B, 400));

            LinearLayout actions = recordCell(line, 5);
            // Claim appears only for a positive id that the server marks claimable. It reloads the
            // same page after the write.
            if (id > 0 && row.optBoolean("claimable")) {
                int version = readVersion;
                Button claim = NativePanelUi.button(activity, "领取", true, view -> confirm(
                        "领取", "确认领取该奖品？", PATH + "/" + id + "/claim",
                        new JSONObject(), false, page, version));
                claim.setBackgroundTintList(ColorStateList.valueOf(0xff198754));
                writes.add(claim);
                actions.addView(claim, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            }
            // Exchange options are looked up by the record id as a string key in exchangeOptions.
            if (id > 0 && row.optBoolean("exchangeable") && exchange != null) {
                addExchange(actions, id, exchange.optJSONArray(Long.toString(id)), page);
            }
        }
        // If current_page is missing, the requested page is used. If last_page is missing, it
        // equals current, which hides the pager.
        int current = records.optInt("current_page", page);
        int last = records.optInt("last_page", current);
        if (last > 1) {
            history.addView(centered("第 " + current + " / " + last + " 页"));
            LinearLayout pager = activity.row();
            history.addView(pager);
            // Pager targets come from the server's current page, and load clamps anything below 1.
            Button previous = NativePanelUi.button(activity, "上一页", false, view -> load(current - 1));
            Button next = NativePanelUi.button(activity, "下一页", false, view -> load(current + 1));
            previous.setEnabled(current > 1);
            next.setEnabled(current < last);
            pager.addView(previous, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            nextParams.leftMargin = activity.dp(8);
            pager.addView(next, nextParams);
        }
    }

    /**
     * Column widths in dp, indexed in the order of the header labels. recordCell applies the same
     * widths to header and data rows so the columns line up.
     */
    private static final int[] RECORD_WIDTHS = {54, 132, 82, 148, 130, 174};

    LinearLayout tableRow(LinearLayout parent, boolean header) {
        LinearLayout row = activity.row();
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, activity.dp(7), 0, activity.dp(7));
        if (header) {
            row.setBackgroundColor(0xfff8fafc);
        }
        // Rows always span the parent's width; only header rows get the shaded background.
        parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return row;
    }

    LinearLayout recordCell(LinearLayout row, int index) {
        LinearLayout cell = activity.column();
        cell.setPadding(activity.dp(6), 0, activity.dp(6), 0);
        row.addView(cell, new LinearLayout.LayoutParams(activity.dp(RECORD_WIDTHS[index]), WRAP_CONTENT));
        return cell;
    }

    void addExchange(LinearLayout actions, long id, JSONArray options, int page) {
        // labels and ruleIds are parallel lists sharing one index. Options without a positive id
        // are skipped, and when none remain no spinner or button is added.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Long> ruleIds = new ArrayList<>();
        for (int index = 0; options != null && index < options.length(); index++) {
            JSONObject option = options.optJSONObject(index);
            if (option != null && option.optLong("id") > 0) {
                ruleIds.add(option.optLong("id"));
                labels.add(option.optString("name", "奖品"));
            }
        }
        if (labels.isEmpty()) {
            return;
        }
        // The gap is added only when a claim button already occupies the actions cell.
        if (actions.getChildCount() > 0) {
            NativePanelUi.gap(activity, actions, 5);
        }
        Spinner choice = new Spinner(activity);
        choice.setContentDescription("可兑换奖品");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        choice.setAdapter(adapter);
        actions.addView(choice);
        int version = readVersion;
        Button exchange = NativePanelUi.button(activity, "兑换", false, view -> {
            // The selection is read at click time and bounds-checked against ruleIds. The state
            // checks repeat here because the spinner can outlive a reload.
            int selected = choice.getSelectedItemPosition();
            if (!current() || version != readVersion || writing
                    || selected < 0 || selected >= ruleIds.size()) {
                return;
            }
            confirm("兑换", "确认兑换「" + labels.get(selected) + "」？",
                    PATH + "/" + id + "/exchange",
                    activity.obj("new_rule_id", ruleIds.get(selected)), false, page, version);
        });
        writes.add(exchange);
        actions.addView(exchange, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    }

    void confirm(String label, String message, String path, JSONObject data,
                 boolean drawing, int page, int version) {
        // State is checked once before showing the dialog and again after the user accepts,
        // because a reload or another write can happen while the dialog is open.
        if (!current() || writing || version != readVersion) {
            return;
        }
        activity.confirm(label, message, () -> {
            if (!current() || writing || version != readVersion) {
                return;
            }
            // Setting writing and disabling every write button before the post keeps a double tap
            // or a second button from sending another write. It also blocks reloads until the
            // reply arrives.
            writing = true;
            for (Button button : writes) {
                button.setEnabled(false);
            }
            activity.request(label, () -> {
                // The session is checked again inside the request, so a session change between
                // acceptance and sending aborts the post.
                if (session != account.sessionVersion) {
                    throw new java.io.IOException("账户会话已变化");
                }
                return activity.api.post(path, data);
            }, response -> {
                // writing is reset before the current() check, so the flag clears even when the
                // panel is no longer shown.
                writing = false;
                if (!current()) {
                    return;
                }
                // The server message wins. Otherwise the default depends on whether this was a
                // draw, then on whether the label is the claim label.
                String text = response.optString("message",
                        drawing ? "抽奖完成" : "领取".equals(label) ? "奖品已领取" : "奖品已兑换");
                feedback = text;
                if (drawing) {
                    // The draw result dialog opens before the reload; the same text is also kept
                    // as feedback.
                    showResult(response.optJSONObject("record"), text);
                }
                load(page);
            }, error -> {
                writing = false;
                if (!current()) {
                    return;
                }
                // A 401 hands over to the account's session-failure UI with a no-op retry and
                // skips the reload.
                if (error instanceof NativeApi.ApiException
                        && ((NativeApi.ApiException) error).status == 401) {
                    account.panelFailure(pane, "会话已失效", error, () -> { });
                    return;
                }
                // For any other error the outcome is unknown, so the feedback asks the user to
                // check the refreshed records before trying again.
                feedback = "操作未确认：" + activity.error(error) + "。已刷新记录，请先核对结果。";
                load(page);
            });
        });
    }

    void showResult(JSONObject record, String fallback) {
        LinearLayout dialog = activity.column();
        dialog.setGravity(Gravity.CENTER_HORIZONTAL);
        dialog.setPadding(activity.dp(19), activity.dp(22), activity.dp(19), activity.dp(16));
        dialog.addView(NativeGlyph.image(activity, "gift", 38, 0xfff59e0b),
                new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)));
        NativePanelUi.gap(activity, dialog, 10);
        dialog.addView(text("抽奖完成", 18, 0xff0F172A, 700));
        // Without a record the fallback message is shown. An empty or missing prize name falls
        // back to "谢谢参与".
        String prize = record == null ? fallback : record.optString("prize_name", "谢谢参与");
        String content = record == null ? "" : record.optString("content_label");
        TextView prizeText = text(prize.isEmpty() ? "谢谢参与" : prize, 14, 0xff0F172A, 700);
        prizeText.setGravity(Gravity.CENTER);
        NativePanelUi.gap(activity, dialog, 7);
        dialog.addView(prizeText);
        if (!content.isEmpty()) {
            TextView detail = text(content, 13, 0xff64748B, 400);
            detail.setGravity(Gravity.CENTER);
            NativePanelUi.gap(activity, dialog, 4);
            dialog.addView(detail);
        }
        // The dialog is created before the button is added so the button's handler can dismiss it.
        AlertDialog result = new AlertDialog.Builder(activity).setView(activity.scroll(dialog)).create();
        NativePanelUi.gap(activity, dialog, 13);
        dialog.addView(NativePanelUi.button(activity, "知道了", true, view -> result.dismiss()),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        result.show();
        NativeStyle.dialog(activity, result);
    }

    void showFeedback() {
        LinearLayout row = activity.row();
        row.setPadding(activity.dp(10), activity.dp(5), activity.dp(4), activity.dp(5));
        NativeStyle.round(activity, row, 0xffeaf1ff, 7, 0);
        row.addView(text(feedback, 13, 0xff29486f, 400),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Closing clears feedback so the next render omits it, and hides the row in place without
        // re-rendering.
        Button close = NativePanelUi.button(activity, "×", false, view -> {
            feedback = "";
            row.setVisibility(View.GONE);
        });
        close.setContentDescription("关闭抽奖提示");
        row.addView(close, new LinearLayout.LayoutParams(activity.dp(44), WRAP_CONTENT));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.bottomMargin = activity.dp(10);
        body.addView(row, params);
    }

    void notice(LinearLayout parent, String message, int background, int color) {
        TextView text = text(message, 12, color, 400);
        text.setPadding(activity.dp(8), activity.dp(7), activity.dp(8), activity.dp(7));
        NativeStyle.round(activity, text, background, 7, 0);
        parent.addView(text);
    }

    void statRow(LinearLayout parent, String leftTitle, String leftValue,
                 String rightTitle, String rightValue) {
        LinearLayout row = activity.row();
        row.setBaselineAligned(false);
        parent.addView(row);
        // Two stat cells share the row equally. Passing true for the second cell gives it the 7 dp
        // left margin that separates the two.
        stat(row, leftTitle, leftValue, false);
        stat(row, rightTitle, rightValue, true);
        NativePanelUi.gap(activity, parent, 7);
    }

    void stat(LinearLayout row, String title, String value, boolean second) {
        LinearLayout cell = activity.column();
        cell.setMinimumHeight(activity.dp(60));
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setPadding(activity.dp(11), activity.dp(8), activity.dp(7), activity.dp(8));
        NativeStyle.round(activity, cell, 0xffffffff, 10, 0xffe2e8f0);
        // A MATCH_PARENT height makes both cells match the row's height, with 60 dp as the minimum.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
        if (second) {
            params.leftMargin = activity.dp(7);
        }
        row.addView(cell, params);
        cell.addView(text(value, 19, 0xff0F172A, 700));
        NativePanelUi.gap(activity, cell, 3);
        cell.addView(text(title, 11, 0xff64748B, 400));
    }

    TextView text(String value, int size, int color, int weight) {
        return NativePanelUi.text(activity, value, size, color, weight);
    }

    TextView centered(String value) {
        TextView text = text(value, 13, 0xff64748B, 400);
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, activity.dp(12), 0, activity.dp(12));
        return text;
    }

    /**
     * Places the heading and the draw button side by side, and stacks them when they cannot fit.
     */
    private final class Header extends LinearLayout {
        final View heading;

        Header(View heading) {
            super(activity);
            this.heading = heading;
            setBaselineAligned(false);
            setGravity(Gravity.TOP | Gravity.START);
            addView(heading, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
            addView(draw, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Both children are first measured unconstrained to get their natural widths. They
            // stack when the sum plus a 10 dp gap exceeds the available width; for example, 220 +
            // 96 + 10 = 326 dp inside 320 dp stacks. An UNSPECIFIED width never stacks.
            int childSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int gap = activity.dp(10);
            heading.measure(childSpec, childSpec);
            draw.measure(childSpec, childSpec);
            boolean stacked = MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED
                    && heading.getMeasuredWidth() + draw.getMeasuredWidth() + gap
                    > MeasureSpec.getSize(widthSpec);
            setOrientation(stacked ? VERTICAL : HORIZONTAL);
            // The layout params are rewritten before super.onMeasure so LinearLayout measures with
            // the chosen arrangement. Side by side, the heading takes the remaining width via
            // weight 1; stacked, it fills the width and the button gets a top margin instead.
            LayoutParams headingParams = (LayoutParams) heading.getLayoutParams();
            headingParams.width = stacked ? MATCH_PARENT : 0;
            headingParams.weight = stacked ? 0 : 1;
            LayoutParams drawParams = (LayoutParams) draw.getLayoutParams();
            drawParams.leftMargin = stacked ? 0 : gap;
            drawParams.topMargin = stacked ? gap : 0;
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
