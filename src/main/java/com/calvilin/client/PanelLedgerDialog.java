/*
 * Builds a modal funds-ledger screen where the user filters records by date range, entry type and
 * keyword, pages through server results, and can share the loaded page as CSV text. open assembles
 * the views and sends two requests: an overview call that fills the totals line and the type
 * spinner, and load(1) for the first page. load checks the filters and uses the busy flag to lock
 * the buttons, and its callbacks unlock them, redraw the rows and rebuild currentCsv. The types
 * list and the spinner labels stay index-aligned, so a spinner position selects its filter value.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PanelLedgerDialog {
    /**
     * The pager buttons and the share texts read page and last, and the error callback uses them
     * to restore the pager to its previous state.
     */
    int page = 1;
    int last = 1;
    /**
     * True while a ledger request is in flight; load returns early while it is set, so repeated
     * taps cannot start overlapping requests.
     */
    boolean busy;
    /**
     * Holds the CSV of the last successfully loaded non-empty page; an empty value means there is
     * nothing to share.
     */
    String currentCsv = "";
    EditText from, to, search;
    Spinner type;
    Button query, prev, next, share;
    TextView summary, info;
    LinearLayout rows;

    final MainActivity activity;

    PanelLedgerDialog(MainActivity activity) {
        this.activity = activity;
    }

    void open() {
        open("");
    }

    void open(String prefillSearch) {
        LinearLayout root = activity.column();
        root.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(12));
        summary = activity.text("收支汇总读取中…", 15, 0xFF1677FF);
        root.addView(summary);
        root.addView(activity.text("日期按服务器时区；分享仅当前页，资金与单号请妥善保管。", 12, 0xFF667085));
        from = activity.input("起始日期 YYYY-MM-DD（可选）", InputType.TYPE_CLASS_DATETIME);
        to = activity.input("结束日期 YYYY-MM-DD（可选）", InputType.TYPE_CLASS_DATETIME);
        root.addView(from);
        root.addView(to);
        LinearLayout dateRow = activity.row();
        dateRow.addView(activity.button("选择起日", v -> pick(from)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        dateRow.addView(activity.button("选择止日", v -> pick(to)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        dateRow.addView(activity.button("清空日期", v -> {
            from.setText("");
            to.setText("");
        }), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(dateRow);
        search = activity.input("订单号 / 备注关键词（可选）", InputType.TYPE_CLASS_TEXT);
        search.setText(prefillSearch);
        // A non-empty prefill means the dialog was opened for a specific recharge order number, so
        // an extra note about delayed records is shown.
        if (!prefillSearch.isEmpty()) {
            root.addView(activity.text("已按充值单号查询。若刚完成付款，请稍后刷新核对；暂无记录不代表付款失败。", 13, 0xFF667085));
        }
        search.setSingleLine(true);
        root.addView(search);
        type = new Spinner(activity);
        // Index 0 holds the empty value for the "all types" label, so spinner position 0 sends no
        // type filter; the overview callback appends values in the same order as labels.
        types.add("");
        type.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"全部流水类型"}));
        root.addView(type);
        // A query always restarts at page 1, so changed filters are never applied to a page number
        // from the previous result set.
        query = activity.button("查询流水", v -> load(1));
        root.addView(query);
        info = activity.text("", 13, 0xFF667085);
        root.addView(info);
        rows = activity.column();
        root.addView(rows);
        LinearLayout pager = activity.row();
        prev = activity.button("上一页", v -> load(page - 1));
        next = activity.button("下一页", v -> load(page + 1));
        pager.addView(prev, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        pager.addView(next, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        root.addView(pager);
        share = activity.button("分享当前页 CSV 文本", v -> {
            if (currentCsv.isEmpty()) {
                return;
            }
            activity.confirm("分享当前页资金流水",
                    "仅分享已加载的第" + page + "页，不代表全部流水导出。内容含资金变动与订单号，请确认接收人可信。",
                    () -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, "资金流水 第" + page + "页（仅当前页）");
                intent.putExtra(Intent.EXTRA_TEXT, currentCsv);
                // startActivity throws when no app can take the intent, which is shown as a notice
                // instead of failing.
                try {
                    activity.startActivity(Intent.createChooser(intent, "分享当前页流水"));
                } catch (Exception e) {
                    activity.notice("没有可用的分享应用");
                }
            });
        });
        share.setEnabled(false);
        root.addView(share);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("资金流水")
                .setView(activity.scroll(root))
                .setNegativeButton("关闭", null)
                .show();
        NativeStyle.dialog(activity, dialog);
        activity.request("读取收支汇总",
                () -> activity.api.get("/panel/api/ledger/overview"),
                data -> {
                    JSONObject totals = data.optJSONObject("summary");
                    summary.setText("累计收入 ¥" + NativeAccountViews.value(totals, "income")
                            + "  支出 ¥" + NativeAccountViews.value(totals, "expense")
                            + "\n净收支 ¥" + NativeAccountViews.value(totals, "net"));
                    JSONArray options = activity.array(data, "type_options");
                    java.util.List<String> labels = new ArrayList<>();
                    labels.add("全部流水类型");
                    // Non-object entries are skipped in both lists, which keeps types and labels
                    // at matching indexes; a missing label falls back to the value.
                    for (int i = 0; i < options.length(); i++) {
                        JSONObject option = options.optJSONObject(i);
                        if (option != null) {
                            types.add(option.optString("value"));
                            labels.add(option.optString("label", option.optString("value")));
                        }
                    }
                    type.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
                },
                error -> summary.setText("收支汇总暂不可用，不影响查询流水"));
        load(1);
    }

    void pick(EditText target) {
        Calendar calendar = Calendar.getInstance();
        // DatePickerDialog counts months from 0, so month + 1 is needed; picking March 5, 2024
        // writes 2024-03-05. The picker opens on today's date.
        new DatePickerDialog(activity, (picker, year, month, day) -> target.setText(
                String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Empty input is valid because both dates are optional. The regex checks the shape, then a
     * non-lenient parse and a round-trip comparison reject impossible dates such as 2024-02-30.
     */
    boolean date(String value) {
        if (value.isEmpty()) {
            return true;
        }
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            return false;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
            format.setLenient(false);
            return value.equals(format.format(format.parse(value)));
        } catch (Exception e) {
            return false;
        }
    }

    final java.util.List<String> types = new ArrayList<>();

    void load(int targetPage) {
        if (busy) {
            return;
        }
        String start = from.getText().toString().trim();
        String end = to.getText().toString().trim();
        // Math.max maps the -1 position reported when nothing is selected to the empty all-types
        // value.
        String selectedType = types.get(Math.max(0, type.getSelectedItemPosition()));
        // Plain string order is enough because valid dates are fixed-width and zero-padded, so
        // 2024-03-01 compares greater than 2024-02-28.
        if (!date(start) || !date(end) || (!start.isEmpty() && !end.isEmpty() && start.compareTo(end) > 0)) {
            info.setText("日期格式须为YYYY-MM-DD，且起始日期不能晚于结束日期");
            return;
        }
        // All buttons stay disabled until a callback runs, so the user cannot page or share while
        // a result is pending.
        busy = true;
        query.setEnabled(false);
        prev.setEnabled(false);
        next.setEnabled(false);
        share.setEnabled(false);
        String path = "/panel/api/ledger?page=" + Math.max(1, targetPage)
                + "&date_from=" + activity.enc(start) + "&date_to=" + activity.enc(end)
                + "&type=" + activity.enc(selectedType)
                + "&search=" + activity.enc(search.getText().toString().trim());
        activity.request("读取资金流水",
                () -> activity.api.get(path),
                data -> {
                    busy = false;
                    query.setEnabled(true);
                    page = data.optInt("current_page", targetPage);
                    last = data.optInt("last_page", page);
                    prev.setEnabled(page > 1);
                    next.setEnabled(page < last);
                    rows.removeAllViews();
                    JSONArray array = activity.array(data, "data");
                    info.setText("第 " + page + " / " + last + " 页 · 共 " + data.optInt("total") + " 条");
                    // The CSV starts with a header row of the same keys used for each record, then
                    // one line per record with every value double-quoted.
                    StringBuilder csv = new StringBuilder();
                    String[] keys = {"id", "order_id", "trade_no", "type", "type_label", "direction", "amount",
                            "signed_amount", "occurred_at", "remark"};
                    for (String key : keys) {
                        if (csv.length() > 0) {
                            csv.append(',');
                        }
                        csv.append(key);
                    }
                    csv.append('\n');
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item == null) {
                            continue;
                        }
                        new NativeAccountViews(activity).record(rows, item, "ledger", true);
                        for (int k = 0; k < keys.length; k++) {
                            if (k > 0) {
                                csv.append(',');
                            }
                            String value = NativeAccountViews.value(item, keys[k]);
                            // 防止公式注入：以公式起首的值在表格中会被执行，前置引号以中和。
                            if (value.matches("(?s)^[=+@-].*")) {
                                value = "'" + value;
                            }
                            // Embedded quotes are doubled, so ab"c becomes "ab""c".
                            csv.append('"').append(value.replace("\"", "\"\"")).append('"');
                        }
                        csv.append('\n');
                    }
                    // An empty page clears currentCsv, so a header-only CSV is never shared and
                    // the share button stays off.
                    currentCsv = array.length() == 0 ? "" : csv.toString();
                    share.setEnabled(array.length() > 0);
                    if (array.length() == 0) {
                        new NativeAccountViews(activity).empty(rows, "没有符合筛选条件的流水，请调整日期或类型。");
                    }
                },
                error -> {
                    // On failure the rows and currentCsv from the last success are kept, and the
                    // buttons are restored from the previous page and last values.
                    busy = false;
                    query.setEnabled(true);
                    prev.setEnabled(page > 1);
                    next.setEnabled(page < last);
                    share.setEnabled(!currentCsv.isEmpty());
                    info.setText(activity.error(error) + "\n原记录保留，请点查询重试。");
                });
    }
}
