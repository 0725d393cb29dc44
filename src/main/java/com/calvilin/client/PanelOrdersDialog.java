/*
 * Builds and runs the account order browser, either inside a panel LinearLayout the caller passes
 * in or inside its own AlertDialog. open builds the search row, status spinner, result rows and
 * pager, then starts the first search and fetches the status options. startSearch freezes the
 * keyword and status into the submitted fields, and load posts them along with a page number.
 * Every async callback compares its captured counters and the account sessionVersion with the
 * current ones, so late responses are dropped. The detail dialog is drawn by NativeOrderViews, and
 * its actions call back into refresh, payment, support, replace and refund.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PanelOrdersDialog {
    final MainActivity activity;
    AlertDialog dialog;
    AlertDialog detailDialog;
    /**
     * Non-null means embedded mode. visible, sessionExpired and the error display all branch on
     * it.
     */
    LinearLayout pane;
    LinearLayout content;
    LinearLayout rows;
    LinearLayout pager;
    TextView pageLabel;
    View query;
    Button retryOptions;
    Button previous;
    Button next;
    EditText search;
    Spinner status;
    /**
     * Parallel to the spinner's label list: position N in the spinner maps to statusValues.get(N),
     * and index 0 is always the empty value used for all statuses.
     */
    final List<String> statusValues = new ArrayList<>();
    /**
     * Captured only by startSearch, so paging with previous and next reuses the last submitted
     * filters even if the user has edited the inputs since.
     */
    String submittedKeyword = "";
    String submittedStatus = "";
    int page = 1;
    int last = 1;
    /**
     * Bumped on every open and on list-dialog dismiss. Status-option and list callbacks started
     * under an older value are ignored.
     */
    int listVersion = 0;
    /**
     * Per-request id for load, so only the newest list response or failure is applied when
     * searches overlap.
     */
    int listSequence = 0;
    int detailVersion = 0;
    /**
     * Bumped by refresh, by detail dismiss and before replace or refund. Pending refresh and
     * payment-poll callbacks that captured an older value are skipped.
     */
    int refreshVersion = 0;

    PanelOrdersDialog(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * In embedded mode, asks the account whether this pane still owns the panel. Otherwise it
     * reports whether the list dialog is showing.
     */
    boolean visible() {
        return pane != null ? activity.account.ownsPanel(pane)
                : dialog != null && dialog.isShowing();
    }

    void open() {
        open(null);
    }

    void open(LinearLayout target) {
        open(target, "");
    }

    void openAfterPayment(String orderNo) {
        open(null, orderNo);
    }

    /**
     * Returns early while already visible, so a second open does not stack another UI.
     * initialKeyword is non-empty only from openAfterPayment, which prefills the search box.
     */
    private void open(LinearLayout target, String initialKeyword) {
        if (visible()) {
            return;
        }
        pane = target;
        // Invalidates callbacks still pending from any earlier open of this instance.
        listVersion++;
        content = pane == null
                ? activity.column()
                : NativePanelUi.card(activity, pane);
        if (pane == null) {
            content.setPadding(activity.dp(14), 0, activity.dp(14), activity.dp(10));
        }
        LinearLayout row = activity.row();
        row.setBaselineAligned(false);
        content.addView(row);
        search = activity.input("订单号/下单账号", InputType.TYPE_CLASS_TEXT);
        search.setText(initialKeyword);
        NativePanelUi.compactInput(activity, search);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            startSearch();
            return true;
        });
        row.addView(search, new LinearLayout.LayoutParams(
                0, activity.dp(44), 1f));
        FrameLayout statusFrame = new FrameLayout(activity);
        NativeStyle.round(activity, statusFrame, 0xfff8fafc, 8, 0xffe2e8f0);
        status = new Spinner(activity);
        status.setContentDescription("订单状态筛选");
        status.setBackground(null);
        status.setPadding(activity.dp(7), 0, activity.dp(18), 0);
        // The spinner starts with only the all-status entry and stays disabled until
        // loadStatusOptions succeeds.
        setStatusOptions(new JSONArray());
        status.setEnabled(false);
        statusFrame.addView(status, new FrameLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT));
        ImageView statusChevron = NativeGlyph.image(activity, "chevron", 13,
                0xff64748b);
        statusChevron.setRotation(90f);
        FrameLayout.LayoutParams statusChevronParams =
                new FrameLayout.LayoutParams(activity.dp(16), activity.dp(16),
                        Gravity.END | Gravity.CENTER_VERTICAL);
        statusChevronParams.rightMargin = activity.dp(5);
        statusFrame.addView(statusChevron, statusChevronParams);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                activity.dp(105), activity.dp(44));
        statusParams.leftMargin = activity.dp(6);
        row.addView(statusFrame, statusParams);
        // The enabled state of this button also serves as the in-flight lock. load disables it,
        // and both startSearch and load refuse to run while it is disabled.
        query = NativePanelUi.iconButton(activity, "查询账户订单", "search", true, view -> startSearch());
        LinearLayout.LayoutParams queryParams = new LinearLayout.LayoutParams(
                activity.dp(44), activity.dp(44));
        queryParams.leftMargin = activity.dp(6);
        row.addView(query, queryParams);
        retryOptions = NativePanelUi.button(activity, "状态选项加载失败，重新加载", false,
                view -> loadStatusOptions());
        retryOptions.setVisibility(View.GONE);
        content.addView(retryOptions);
        NativePanelUi.gap(activity, content, 9);
        rows = activity.column();
        content.addView(rows);
        pager = activity.row();
        pager.setBaselineAligned(false);
        pager.setGravity(Gravity.CENTER);
        pager.setPadding(0, activity.dp(8), 0, 0);
        pager.setVisibility(View.GONE);
        content.addView(pager, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // load rejects page 0, and next is disabled once page reaches last, so these can only move
        // within 1..last.
        previous = NativePanelUi.button(activity, "上一页", false, view -> load(page - 1));
        next = NativePanelUi.button(activity, "下一页", false, view -> load(page + 1));
        pager.addView(previous, new LinearLayout.LayoutParams(WRAP_CONTENT, activity.dp(44)));
        pageLabel = NativePanelUi.single(activity, "", 13, 0xffffffff,
                700);
        pageLabel.setGravity(Gravity.CENTER);
        pageLabel.setPadding(activity.dp(8), 0, activity.dp(8), 0);
        NativeStyle.round(activity, pageLabel, 0xff4f46e5, 8, 0);
        LinearLayout.LayoutParams pageLabelParams = new LinearLayout.LayoutParams(
                WRAP_CONTENT, activity.dp(44));
        pageLabelParams.leftMargin = activity.dp(4);
        pageLabelParams.rightMargin = activity.dp(4);
        pageLabel.setMinWidth(activity.dp(44));
        pager.addView(pageLabel, pageLabelParams);
        pager.addView(next, new LinearLayout.LayoutParams(WRAP_CONTENT, activity.dp(44)));
        if (pane == null) {
            dialog = new AlertDialog.Builder(activity).setTitle("账户订单")
                    .setView(activity.scroll(content)).setNegativeButton("关闭", null)
                    .create();
            // Closing the list dialog bumps both counters, so list, option and detail responses
            // still in flight are discarded.
            dialog.setOnDismissListener(ignored -> {
                listVersion++;
                detailVersion++;
            });
            dialog.show();
            NativeStyle.dialog(activity, dialog);
        }
        // The search runs before the options arrive, so the first query always has an empty status
        // filter.
        startSearch();
        loadStatusOptions();
    }

    /**
     * Rebuilds labels and statusValues together. Entries that are not objects, or that lack a
     * value or label, are skipped, and a repeated value keeps its first label. For example, {value
     * "1", label A}, {value "1", label B}, {value "", label C} yields values ["", "1"]. The custom
     * getView styles only the closed spinner. Drop-down rows use the stock layout.
     */
    void setStatusOptions(JSONArray array)
            {
        ArrayList<String> labels = new ArrayList<>();
        statusValues.clear();
        labels.add("全部状态");
        statusValues.add("");
        for (int index = 0; index < array.length(); index++) {
            JSONObject option = array.optJSONObject(index);
            if (option == null) {
                continue;
            }
            String value = option.optString("value");
            String label = option.optString("label");
            if (!value.isEmpty() && !label.isEmpty()
                    && !statusValues.contains(value)) {
                statusValues.add(value);
                labels.add(label);
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView label = (TextView) super.getView(position, convertView,
                        parent);
                label.setTextSize(12f);
                label.setSingleLine(true);
                label.setEllipsize(TextUtils.TruncateAt.END);
                label.setTextColor(0xff0f172a);
                return label;
            }
        };
        adapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        status.setAdapter(adapter);
    }

    /**
     * Accepts two shapes. An array under "_root" is returned unchanged. Otherwise the
     * integer-looking keys of the object become values, and the label is taken from a string, or
     * from an object's "label" field. For example, {"1":"Paid","x":"y","2":{"label":"Done"}} gives
     * two options, 1 and 2. An empty body yields an empty array. A non-empty body that yields
     * nothing throws, which sends loadStatusOptions down its failure path.
     */
    private JSONArray normalizeStatusOptions(JSONObject body) throws JSONException {
        JSONArray list = body.optJSONArray("_root");
        if (list != null) {
            return list;
        }
        JSONArray result = new JSONArray();
        Iterator<String> keys = body.keys();
        while (keys.hasNext()) {
            String value = keys.next();
            if (!value.matches("-?[0-9]+")) {
                continue;
            }
            Object rawLabel = body.opt(value);
            String label = "";
            if (rawLabel instanceof String) {
                label = (String) rawLabel;
            } else if (rawLabel instanceof JSONObject) {
                label = ((JSONObject) rawLabel).optString("label", "");
            }
            if (!label.trim().isEmpty()) {
                result.put(new JSONObject().put("value", value)
                        .put("label", label));
            }
        }
        if (result.length() == 0 && body.length() > 0) {
            throw new JSONException("订单状态选项返回格式不正确");
        }
        return result;
    }

    /**
     * The status tag records the outcome: null while loading, 1 on success, and the negated HTTP
     * status (or -1 when there is none) on failure.
     */
    void loadStatusOptions() {
        int generation = listVersion;
        int session = activity.account.sessionVersion;
        retryOptions.setVisibility(View.GONE);
        status.setTag(null);
        activity.request("读取订单状态选项", () -> {
            JSONObject body = activity.account.readAny(
                    "/panel/api/orders/status-options");
            return new JSONObject().put("options", normalizeStatusOptions(body));
        }, body -> {
            if (generation != listVersion
                    || session != activity.account.sessionVersion || !visible()) {
                return;
            }
            setStatusOptions(body.getJSONArray("options"));
            status.setTag(1);
            // Left disabled when the server offers no real options beyond the all-status entry.
            status.setEnabled(statusValues.size() > 1);
        }, exception -> {
            if (generation != listVersion
                    || session != activity.account.sessionVersion || !visible()) {
                return;
            }
            // A 401 in embedded mode is handed to the panel's failure handling, and the retry
            // button stays hidden.
            if (sessionExpired(exception)) {
                return;
            }
            int code = exception instanceof NativeApi.ApiException
                    ? ((NativeApi.ApiException) exception).status : 0;
            status.setTag(code > 0 ? -code : -1);
            retryOptions.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Handles only a 401 in embedded mode and returns true to stop the caller's own error
     * handling. In dialog mode it always returns false, so callers show their normal failure UI.
     */
    boolean sessionExpired(Exception exception) {
        if (pane != null && exception instanceof NativeApi.ApiException
                && ((NativeApi.ApiException) exception).status == 401) {
            activity.account.panelFailure(pane, "订单会话已失效", exception, () -> {});
            return true;
        }
        return false;
    }

    /**
     * An out-of-range spinner position, such as -1 when nothing is selected, falls back to the
     * empty all-status filter.
     */
    void startSearch() {
        if (!query.isEnabled()) {
            return;
        }
        submittedKeyword = search.getText().toString().trim();
        int selected = status.getSelectedItemPosition();
        submittedStatus = selected >= 0 && selected < statusValues.size()
                ? statusValues.get(selected) : "";
        load(1);
    }

    /**
     * Clears the rows, locks the query button and pager, and shows a loading placeholder before
     * the request. query's tag ends up null while loading, the request id on success, or the
     * negated status on failure.
     */
    void load(int targetPage) {
        if (targetPage < 1 || !query.isEnabled()) {
            return;
        }
        int generation = listVersion;
        int requestId = ++listSequence;
        int session = activity.account.sessionVersion;
        String keyword = submittedKeyword;
        String orderStatus = submittedStatus;
        rows.removeAllViews();
        query.setTag(null);
        query.setEnabled(false);
        next.setEnabled(false);
        previous.setEnabled(false);
        pager.setVisibility(View.GONE);
        rows.addView(NativePanelUi.empty(activity, "receipt", "正在加载订单…"));
        activity.request("查询账户订单", () -> {
            // Runs off the UI thread. It aborts before posting if the account session changed
            // after the click.
            if (session != activity.account.sessionVersion) {
                throw new IOException("账户会话已变化");
            }
            JSONObject response = activity.api.post("/panel/api/orders/search",
                    activity.obj("kw", keyword, "status", orderStatus,
                            "page", targetPage));
            // A response without a "data" array is turned into a failure rather than rendered as
            // an empty list.
            if (response.optJSONArray("data") == null) {
                throw new IOException("订单列表返回格式不正确");
            }
            return response;
        }, body -> {
            // Stale if the UI was reopened or closed, a newer search started, the session changed,
            // or the pane is gone. In that case the query button stays locked, because a newer
            // request or the closing UI now owns it.
            if (generation != listVersion || requestId != listSequence
                    || session != activity.account.sessionVersion || !visible()) {
                return;
            }
            query.setTag(requestId);
            query.setEnabled(true);
            // The server's page numbers win over the requested one, and a missing last_page makes
            // last equal page, which disables next. For example, current_page 2 with last_page 5
            // enables both buttons and shows "2".
            page = body.optInt("current_page",
                    targetPage);
            last = body.optInt("last_page", page);
            previous.setEnabled(page > 1);
            next.setEnabled(page < last);
            pageLabel.setText(Integer.toString(page));
            pageLabel.setContentDescription("第 " + page + " / " + last + " 页 · 共 "
                    + body.optInt("total") + " 条");
            previous.setAlpha(previous.isEnabled() ? 1f : .48f);
            next.setAlpha(next.isEnabled() ? 1f : .48f);
            pager.setVisibility(View.VISIBLE);
            rows.removeAllViews();
            LinearLayout head = activity.row();
            head.setMinimumHeight(activity.dp(32));
            head.setPadding(activity.dp(6), 0, activity.dp(5), 0);
            NativeStyle.round(activity, head, 0xfff8fafc, 6, 0);
            // The header shares orderCells with the data rows, plus the same 54dp spacer, so the
            // columns line up.
            orderCells(head, "商品", "金额", "状态");
            head.addView(activity.text("", 12, 0xff667085),
                    new LinearLayout.LayoutParams(
                            activity.dp(54), WRAP_CONTENT));
            rows.addView(head);
            JSONArray data = activity.array(body, "data");
            for (int index = 0; index < data.length(); index++) {
                JSONObject item = data.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                LinearLayout row = activity.row();
                row.setPadding(activity.dp(6), 0, activity.dp(5), 0);
                row.setMinimumHeight(activity.dp(48));
                orderCells(row, item.optString("product_name", "订单"),
                        item.optString("amount"), item.optString("status_label",
                                item.optString("status")));
                // Falls back to "order_id". When both are missing the id is 0, and the detail
                // button is disabled because detail ignores ids that are not positive.
                long orderId = item.optLong("id", item.optLong("order_id"));
                Button open = activity.button("详情", ignored -> detail(orderId));
                open.setEnabled(orderId > 0);
                open.setMinimumWidth(0);
                row.addView(open, new LinearLayout.LayoutParams(
                        activity.dp(54), WRAP_CONTENT));
                rows.addView(row);
                NativePanelUi.rule(activity, rows);
            }
            // An empty page keeps the header row and adds the empty-state view below it.
            if (data.length() == 0) {
                rows.addView(NativePanelUi.empty(activity, "receipt", "暂无订单"));
            }
        }, exception -> {
            // sessionExpired is evaluated last, so a 401 reaches panel failure handling only for
            // the current request.
            if (generation != listVersion || requestId != listSequence
                    || session != activity.account.sessionVersion || !visible()
                    || sessionExpired(exception)) {
                return;
            }
            int code = exception instanceof NativeApi.ApiException
                    ? ((NativeApi.ApiException) exception).status : 0;
            query.setTag(code > 0 ? -code : -1);
            query.setEnabled(true);
            pager.setVisibility(View.GONE);
            rows.removeAllViews();
            // A 419 status gets its own empty-state text, and everything else shares the generic
            // failure text.
            rows.addView(NativePanelUi.empty(activity, "receipt",
                    code == 419 ? "查询会话校验已过期，请重新搜索。" : "订单加载失败，请重新搜索。"));
            if (pane == null) {
                activity.showError(exception, null);
            }
        });
    }

    /**
     * Three columns: the product takes the remaining width and wraps to at most two lines, while
     * amount and status have fixed 70dp and 59dp widths.
     */
    void orderCells(LinearLayout parent, String product,
            String amount, String status)  {
        TextView productText = activity.text(product, 13, 0xff222222);
        productText.setMaxLines(2);
        productText.setEllipsize(TextUtils.TruncateAt.END);
        parent.addView(productText, new LinearLayout.LayoutParams(
                0, WRAP_CONTENT, 1f));
        parent.addView(activity.text(amount, 12, 0xff222222),
                new LinearLayout.LayoutParams(
                        activity.dp(70), WRAP_CONTENT));
        parent.addView(activity.text(status, 12, 0xff222222),
                new LinearLayout.LayoutParams(
                        activity.dp(59), WRAP_CONTENT));
    }

    void detail(long orderId) {
        detail(orderId, () -> true);
    }

    void detail(long orderId, BooleanSupplier stillCurrent) {
        detail(orderId, stillCurrent, false);
    }

    void detailAfterPayment(long orderId) {
        detail(orderId, () -> true, true);
    }

    /**
     * Each call bumps detailVersion, so only the latest detail request renders or reports an
     * error. parent is the list dialog at call time (none when embedded), and its closing cancels
     * rendering. stillCurrent lets a caller cancel for its own reasons, as the support flow does.
     */
    private void detail(long orderId, BooleanSupplier stillCurrent,
            boolean paymentFlow) {
        if (orderId <= 0) {
            return;
        }
        int generation = ++detailVersion;
        int session = activity.account.sessionVersion;
        AlertDialog parent = pane == null ? dialog : null;
        activity.request("读取账户订单详情", () -> activity.api.get(
                "/panel/api/orders/" + orderId), body -> {
            if (!stillCurrent.getAsBoolean()
                    || session != activity.account.sessionVersion
                    || generation != detailVersion
                    || (pane != null && !visible())
                    || (parent != null && !parent.isShowing())) {
                return;
            }
            // Keeps at most one detail dialog open by dismissing the previous one.
            if (detailDialog != null && detailDialog.isShowing()) {
                detailDialog.dismiss();
            }
            LinearLayout detail = activity.column();
            detail.setPadding(activity.dp(16), activity.dp(6), activity.dp(16),
                    activity.dp(14));
            NativeDialogHost host = new NativeDialogHost(activity, "账户订单详情",
                    false);
            host.content.addView(activity.scroll(detail),
                    new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            detailDialog = host.dialog;
            // Dismissing the detail dialog bumps refreshVersion, which stops any payment polling
            // and pending refresh for it.
            host.onDismiss(() -> refreshVersion++);
            renderDetail(detail, orderId, body, detailDialog);
            host.show();
            // The poll captures refreshVersion as it stands after rendering, so a manual refresh
            // or a replace or refund ends the polling. At most six extra fetches run, about three
            // seconds apart.
            if (paymentFlow) {
                pollPayment(orderId, detail, detailDialog, body, refreshVersion,
                        session, 6);
            }
        }, exception -> {
            if (!stillCurrent.getAsBoolean()
                    || session != activity.account.sessionVersion
                    || generation != detailVersion) {
                return;
            }
            // After payment, a 404 for the order falls back to opening the order list instead of
            // showing an error.
            if (paymentFlow && exception instanceof NativeApi.ApiException
                    && ((NativeApi.ApiException) exception).status == 404) {
                open();
                return;
            }
            activity.showError(exception, null);
        });
    }

    // Re-checks a pending, unpaid order every 3 seconds while attempts remain.
    private void pollPayment(long orderId, LinearLayout content,
            AlertDialog host, JSONObject order, int generation, int session,
            int attemptsLeft)  {
        // Stops as soon as attempts reach zero, the order status is no longer "pending", or
        // paid_at is set, so a paid order is never re-fetched.
        JSONObject snapshot = order.optJSONObject("order");
        if (attemptsLeft <= 0 || !"pending".equals(NativeOrderViews.value(snapshot,
                "status")) || !NativeOrderViews.value(snapshot, "paid_at").isEmpty()) {
            return;
        }
        activity.handler.postDelayed(() -> {
            // Each tick also requires the host still showing, the activity active on tab 3, the
            // same session and an unchanged refreshVersion, and otherwise ends silently without
            // rescheduling.
            if (!host.isShowing() || activity.tab != 3 || !activity.active
                    || session != activity.account.sessionVersion
                    || generation != refreshVersion) {
                return;
            }
            activity.request("核对支付状态", () -> activity.api.get(
                    "/panel/api/orders/" + orderId), refreshed -> {
                if (!host.isShowing() || session != activity.account.sessionVersion
                        || generation != refreshVersion) {
                    return;
                }
                renderDetail(content, orderId, refreshed, host);
                // Recurses with one fewer attempt, using the freshly fetched order to decide
                // whether to continue.
                pollPayment(orderId, content, host, refreshed, generation, session,
                        attemptsLeft - 1);
            }, exception -> {
                // A failed check appends a note to the content and does not reschedule, so polling
                // ends there.
                if (host.isShowing() && session == activity.account.sessionVersion
                        && generation == refreshVersion) {
                    content.addView(activity.text("自动核对暂时中断，请手动刷新。",
                            12, 0xff667085));
                }
            });
        }, 3000L);
    }

    /**
     * The increment invalidates both older refreshes and any running payment poll, since the poll
     * compares against refreshVersion.
     */
    void refresh(long orderId, LinearLayout content, AlertDialog host) {
        if (!host.isShowing()) {
            return;
        }
        int generation = ++refreshVersion;
        activity.request("刷新账户订单", () -> activity.api.get(
                "/panel/api/orders/" + orderId), body -> {
            if (!host.isShowing() || generation != refreshVersion) {
                return;
            }
            renderDetail(content, orderId, body, host);
        }, exception -> {
            if (!host.isShowing() || generation != refreshVersion) {
                return;
            }
            activity.showError(exception, null);
        });
    }

    /**
     * Hands layout to NativeOrderViews.render. The Actions are bound to this order id, content
     * view and host dialog, so every action re-renders into the same dialog.
     */
    void renderDetail(LinearLayout content, long orderId, JSONObject order,
            AlertDialog host)
             {
        NativeOrderViews.render(activity, content, order,
                new NativeOrderViews.Actions() {
                    @Override
                    public void refresh() {
                        PanelOrdersDialog.this.refresh(orderId, content, host);
                    }

                    @Override
                    public void pay(Button payButton) {
                        // Once the payment flow completes, the callback calls the Actions refresh,
                        // which re-fetches the order into this dialog.
                        NativeOrderViews.resumePayment(activity, order, orderId,
                                true, host, payButton, () -> refresh());
                    }

                    @Override
                    public void support() {
                        // Dismisses the detail dialog and opens the panel chat. Its callback
                        // reopens the orders route and shows the detail through a new instance.
                        // That detail renders only while the orders pane is still owned.
                        activity.confirm("咨询此订单", "将打开此订单的账户客服会话，不会自动发送订单卡片或消息。", () -> {
                            if (!host.isShowing()) {
                                return;
                            }
                            host.dismiss();
                            activity.account.panelChat("new", orderId, () -> {
                                activity.account.openPanelRoute("orders");
                                LinearLayout ordersPane =
                                        activity.account.panelHome.content;
                                new PanelOrdersDialog(activity).detail(orderId, () -> activity.account.ownsPanel(ordersPane));
                            });
                        });
                    }

                    @Override
                    public void replace(Button button) {
                        activity.confirm("确认账户订单换号", "换号将消耗一次可用次数并发放新账号，请先保存当前卡密。确定继续？", () -> {
                            if (!host.isShowing()) {
                                return;
                            }
                            // Bumped before the request so a pending poll or refresh cannot
                            // overwrite the view while the replacement is submitted. On success,
                            // refresh re-fetches the order.
                            refreshVersion++;
                            activity.mutate(button, "申请账户订单换号", () -> activity.api.post("/panel/api/orders/" + orderId + "/replace", new JSONObject()), body -> {
                                activity.notice(body.optString("message", "换号申请已提交，请核对发货信息"));
                                refresh();
                            });
                        });
                    }

                    @Override
                    public void refund(Button button) {
                        activity.confirm("确认申请退款", "将为此订单提交退款申请。提交成功不等于审核通过或已到账，请核对最新退款状态和流水。确定继续？", () -> {
                            if (!host.isShowing()) {
                                return;
                            }
                            // Same ordering as replace: pending updates are invalidated first, and
                            // the detail is re-fetched only after the refund request succeeds.
                            refreshVersion++;
                            activity.mutate(button, "提交订单退款申请", () -> activity.api.post("/panel/api/orders/" + orderId + "/refund-requests", new JSONObject()), body -> {
                                activity.notice(body.optString("message", "退款申请已提交，请刷新核对"));
                                refresh();
                            });
                        });
                    }
                });
    }
}
