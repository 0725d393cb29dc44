/*
 * Builds a finance panel that shows an income and expense summary, a filter form and a paged list
 * of ledger entries from the ledger API. The constructor lays out the form and the empty summary
 * and results containers. open() then starts the summary request and the first page of entries.
 * Each request goes through activity.request with three parts: a fetch step that rejects
 * incomplete responses, a success handler that redraws its container, and an error handler that
 * calls failure(). Every handler checks current() first, so replies that arrive after a session
 * change or after the pane is replaced are dropped.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.DatePickerDialog;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePanelFinance {
    static final String PATH = "/panel/api/ledger";
    final AccountScreen account;
    final MainActivity activity;
    final LinearLayout pane;
    /**
     * Session version captured at construction; current() compares it with the account's live
     * value to detect a later session change.
     */
    final int session;
    final LinearLayout summary;
    final LinearLayout results;
    EditText search;
    Spinner types;
    Button from, to, submit;
    /**
     * start and end hold the dates picked in the form as yyyy-MM-dd, or empty for no bound;
     * keyword and kind hold the filter last submitted.
     */
    String start = "", end = "", keyword = "", kind = "";
    /**
     * Copies of start and end taken on submit, so paging keeps the submitted range even if the
     * pickers change without pressing the filter button.
     */
    String savedStart = "", savedEnd = "";
    /**
     * Holds only the all-types label until the summary response supplies the type options.
     */
    NativePanelRecords.Choices choices = new NativePanelRecords.Choices("全部类型");
    int page = 1;
    /**
     * Set while an entry request is in flight; load() refuses to start another until a handler
     * clears it.
     */
    boolean loading;

    NativePanelFinance(AccountScreen account, LinearLayout pane) {
        this.account = account;
        activity = account.activity;
        this.pane = pane;
        session = account.sessionVersion;
        summary = activity.column();
        pane.addView(summary);
        LinearLayout form = activity.card(pane);
        search = activity.input("搜索", InputType.TYPE_CLASS_TEXT);
        search.setSingleLine(true);
        form.addView(search);
        types = new Spinner(activity);
        types.setContentDescription("流水类型");
        setChoices();
        // The type selector stays disabled until loadSummary() replaces the choices with the
        // server's type options.
        types.setEnabled(false);
        form.addView(types, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(44)));
        LinearLayout dateRow = activity.row();
        form.addView(dateRow);
        from = activity.button("起始日期", view -> chooseDate(true));
        to = activity.button("结束日期", view -> chooseDate(false));
        dateRow.addView(from, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        dateRow.addView(to, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        form.addView(activity.button("清空日期", view -> { start = ""; end = ""; dates(); }));
        submit = activity.button("筛选", view -> {
            // Zero-padded yyyy-MM-dd strings sort in the same order as the dates, so a plain
            // string comparison works: 2024-11-01 against 2024-03-05 is positive, and the filter
            // is refused.
            if (!start.isEmpty() && !end.isEmpty() && start.compareTo(end) > 0) {
                activity.notice("起始日期不能晚于结束日期"); return;
            }
            keyword = search.getText().toString().trim();
            kind = choices.value(types.getSelectedItemPosition());
            // Filters are captured only here, and every submitted query restarts at page 1.
            savedStart = start; savedEnd = end; load(1);
        });
        form.addView(submit);
        results = activity.column();
        pane.addView(results);
    }

    /**
     * True only while the session version still matches the captured one and the account screen
     * still owns this pane.
     */
    boolean current() { return session == account.sessionVersion && account.ownsPanel(pane); }

    void open() {
        loadSummary();
        load(1);
    }

    void setChoices() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_item, choices.labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        types.setAdapter(adapter);
    }

    void dates() {
        from.setText(start.isEmpty() ? "起始日期" : start);
        to.setText(end.isEmpty() ? "结束日期" : end);
    }

    void chooseDate(boolean isStart) {
        String current = isStart ? start : end;
        Calendar calendar = Calendar.getInstance();
        // An empty date splits into a single part, so the dialog opens on today. A stored value
        // like 2024-03-05 splits into three parts and reopens on that day, with the month made
        // zero-based for the dialog.
        String[] parts = current.split("-");
        int year = parts.length == 3 ? Integer.parseInt(parts[0]) : calendar.get(Calendar.YEAR);
        int month = parts.length == 3 ? Integer.parseInt(parts[1]) - 1 : calendar.get(Calendar.MONTH);
        int day = parts.length == 3 ? Integer.parseInt(parts[2]) : calendar.get(Calendar.DAY_OF_MONTH);
        new DatePickerDialog(activity, (picker, pickedYear, pickedMonth, pickedDay) -> {
            if (!current()) return;
            // The dialog reports months from zero, so a picked month of 2 with day 5 in 2024 is
            // stored as 2024-03-05 after adding one.
            String value = String.format(Locale.ROOT, "%04d-%02d-%02d",
                    pickedYear, pickedMonth + 1, pickedDay);
            if (isStart) start = value; else end = value;
            dates();
        }, year, month, day).show();
    }

    void loadSummary() {
        if (!current()) return;
        summary.removeAllViews();
        summary.addView(activity.text("正在加载收支汇总…", 13, 0xff475569));
        activity.request("读取收支汇总", () ->{
            JSONObject response = activity.api.get(PATH + "/overview");
            // A response without a summary object becomes an error, so the error handler shows a
            // retry card instead of the success handler failing.
            if (response.optJSONObject("summary") == null)
                throw new IOException("收支汇总返回不完整");
            return response;
        }, data -> {
            if (!current()) return;
            summary.removeAllViews();
                JSONObject values = data.getJSONObject("summary");
                LinearLayout cards = activity.row();
                summary.addView(cards);
                metric(cards, "总收入", values, "income", 0xffb91c1c);
                metric(cards, "总支出", values, "expense", 0xff047857);
                metric(cards, "净收入", values, "net", NativePanelUi.BRAND);
                // The type options arrive with the summary, so the spinner gets a new adapter here
                // and is enabled only after that.
                choices = NativePanelRecords.Choices.parse("全部类型", data.opt("type_options"));
                setChoices();
                types.setEnabled(true);
        }, error -> {
            if (!current()) return;
            summary.removeAllViews();
            failure(summary, "收支汇总暂不可用", error, this::loadSummary);
        });
    }

    /**
     * Adds one of three equal-width cards (zero width, weight 1) to the row, showing the value
     * under key from the summary, or a dash when it is empty.
     */
    void metric(LinearLayout row, String label, JSONObject values, String key, int color) {
        LinearLayout card = activity.column();
        card.setPadding(activity.dp(7), activity.dp(8), activity.dp(7), activity.dp(8));
        NativeStyle.round(activity, card, NativePanelUi.WHITE, 12, 0xffe2e8f0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, MATCH_PARENT, 1);
        params.setMargins(activity.dp(2), activity.dp(4), activity.dp(2), activity.dp(4));
        row.addView(card, params);
        String value = NativePanelRecords.str(values, key);
        card.addView(activity.text(value.isEmpty() ? "—" : value, 15, color));
        card.addView(activity.text(label, 12, 0xff475569));
    }

    /**
     * Fetches one page of entries using the filters saved at the last submit and replaces the
     * results list; the submit button stays disabled until a handler runs.
     */
    void load(int requestedPage) {
        if (!current() || loading) return;
        // Page numbers below 1 are raised to 1, so a request for page 0 asks for page 1.
        int pageNumber = Math.max(1, requestedPage); loading = true; submit.setEnabled(false);
        results.removeAllViews();
        results.addView(activity.text("正在加载流水…", 13, 0xff475569));
        // All filter values pass through activity.enc, and empty filters are still sent as empty
        // parameters.
        String path = PATH + "?page=" + pageNumber + "&search=" + activity.enc(keyword)
                + "&type=" + activity.enc(kind) + "&date_from=" + activity.enc(savedStart)
                + "&date_to=" + activity.enc(savedEnd);
        activity.request("读取收支明细", () ->{ JSONObject response = activity.api.get(path);
                if (response.optJSONArray("data") == null)
                    throw new IOException("流水列表返回不完整");
                return response; }, data -> {
                    if (!current()) return; loading = false; submit.setEnabled(true); results.removeAllViews();
                    JSONArray rows = data.getJSONArray("data");
                    if (rows.length() == 0) activity.card(results).addView(activity.text("暂无记录", 14, 0xff475569));
                    for (int index = 0; index < rows.length(); index++) {
                        // Entries that are not JSON objects are skipped rather than failing the
                        // whole page.
                        JSONObject item = rows.optJSONObject(index); if (item == null) continue;
                        LinearLayout card = activity.card(results); LinearLayout line = activity.row();
                        card.addView(line); String direction = NativePanelRecords.str(item, "direction");
                        line.addView(activity.text(NativePanelRecords.str(item, "type_label") + " / "
                                + NativePanelRecords.str(item, "direction_label"), 14, NativePanelUi.INK),
                                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                        // The amount comes from signed_amount or amount through
                        // NativePanelRecords.first; debit entries get one color and every other
                        // direction gets the other.
                        line.addView(activity.text(NativePanelRecords.first(item, "signed_amount", "amount"),
                                14, "debit".equals(direction) ? 0xffb91c1c : 0xff047857));
                        String remark = NativePanelRecords.str(item, "remark");
                        if (!remark.isEmpty()) card.addView(activity.text(remark, 13, 0xff475569));
                        card.addView(activity.text(NativePanelRecords.str(item, "occurred_at"), 12, 0xff475569));
                    }
                    // The server's current_page replaces page and falls back to the requested
                    // number; last_page falls back to that page, so a response without it shows no
                    // pager.
                    int current = data.optInt("current_page", pageNumber); page = current; int pages = data.optInt("last_page", current);
                    if (pages > 1) { LinearLayout pager = activity.row(); results.addView(pager);
                        Button previous = activity.button("上一页", view -> load(page - 1));
                        Button next = activity.button("下一页", view -> load(page + 1));
                        // With current_page 2 and last_page 5 both buttons are enabled; on page 1
                        // previous is disabled, and on page 5 next is disabled.
                        previous.setEnabled(page > 1); next.setEnabled(page < pages);
                        pager.addView(previous, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                        pager.addView(next, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); }
        }, error -> {
            if (!current()) return; loading = false; submit.setEnabled(true); results.removeAllViews();
            // Retry repeats the same page number rather than going back to page 1.
            failure(results, "流水加载失败", error, () -> load(pageNumber));
        });
    }

    /**
     * Shows a load error inside parent as a card with the prefix and the error text, plus a button
     * that runs retry.
     */
    void failure(LinearLayout parent, String prefix, Exception error, Runnable retry) {
        // An unauthorized response is handed to the account screen instead of showing a retry card.
        if (error instanceof NativeApi.ApiException
                && ((NativeApi.ApiException) error).status == 401) {
            // The retry passed on is empty, so this panel takes no further action after handing
            // off.
            account.panelFailure(pane, prefix, error, () -> { });
            return;
        }
        // A 403 replaces the prefix with a no-access message and leaves out the reload button.
        boolean denied = error instanceof NativeApi.ApiException
                && ((NativeApi.ApiException) error).status == 403;
        LinearLayout card = activity.card(parent);
        card.addView(activity.text((denied ? "当前账号无权访问" : prefix) + "：" + activity.error(error), 13, 0xff475569));
        if (!denied) card.addView(activity.button("重新加载", view -> retry.run()));
    }
}
