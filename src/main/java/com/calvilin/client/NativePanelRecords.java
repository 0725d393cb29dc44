/*
 * Builds one native panel screen for system messages, complaints or tickets inside a pane owned by
 * the account screen. It switches between a paged list, a ticket detail view and a ticket create
 * form by clearing and rebuilding the root column. Every screen change bumps revision, and each
 * callback from activity.request first checks current(expected), so responses that arrive after
 * navigation, a session change or loss of the pane are dropped. Status and category options are
 * fetched once into shared Choices objects and reused by the list filter and the create form.
 * Writes go through mutate, which asks for confirmation and allows only one post at a time through
 * the writing flag.
 */
package com.calvilin.client;

import android.graphics.Typeface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// List, detail and create flows for messages, complaints and tickets.
final class NativePanelRecords {
    /**
     * Each constant carries its API base path, page title, empty-list text and the optional key
     * under which the paged list may be nested in the response. COMPLAINTS has no nested key, so
     * its list must sit at the top level.
     */
    enum Page {
        MESSAGES("/panel/api/messages", "系统消息", "暂无消息", "records"),
        COMPLAINTS("/panel/api/complaints", "投诉记录", "暂无投诉", null),
        TICKETS("/panel/api/tickets", "我的工单", "暂无工单", "tickets");

        final String path, title, empty, nested;

        Page(String path, String title, String empty, String nested) {
            this.path = path;
            this.title = title;
            this.empty = empty;
            this.nested = nested;
        }
    }

    final AccountScreen account;
    final MainActivity activity;
    final NativePanelHome shell;
    final LinearLayout pane;
    final LinearLayout root;
    final Page kind;
    /**
     * Session version captured at construction; once the account's version moves on, current()
     * fails and this instance stops touching the UI.
     */
    final int session;

    /**
     * writing keeps mutate to one post in flight; reading stops loadList from starting a second
     * fetch; optionsReady means statuses, and for tickets categories, hold server data.
     */
    boolean optionsReady, optionsLoading, reading, writing;
    /**
     * Incremented whenever a screen is rebuilt; async callbacks compare it with the value they
     * captured to discard results meant for an earlier screen.
     */
    int revision;
    String keyword = "";
    /**
     * One of list, create or detail; innerBack, tabs and loadList all branch on it.
     */
    String screen = "list";
    /**
     * One-shot message shown at the top of the next list render and then cleared.
     */
    String banner = "";
    // Current list page as reported by the backend.
    int page = 1;
    /**
     * Both option sets start with only the placeholder entry until loadOptions replaces them;
     * keyword and filter persist across list reloads and rebuilds.
     */
    Choices statuses = new Choices("全部状态");
    String filter = "";
    Choices categories = new Choices("请选择");

    EditText search;
    Spinner status;
    Button go;
    LinearLayout results;

    NativePanelRecords(AccountScreen account, LinearLayout pane, Page kind) {
        this.account = account;
        this.activity = account.activity;
        this.shell = account.panelHome;
        this.pane = pane;
        this.kind = kind;
        session = account.sessionVersion;
        root = activity.column();
        pane.addView(root);
        // Back is consumed only off the list screen, returning to the list at the last known page;
        // on the list, or once stale, it returns false so the outer handler takes over.
        shell.innerBack = () -> {
            if (!current() || "list".equals(screen)) return false;
            showList(page);
            return true;
        };
    }

    /**
     * Valid only while the account session is unchanged and the account still owns this pane.
     */
    boolean current() {
        return session == account.sessionVersion && account.ownsPanel(pane);
    }

    /**
     * Adds the revision check, so a callback started for an earlier screen is rejected even when
     * the session is still current.
     */
    boolean current(int expected) {
        return expected == revision && current();
    }

    static String str(JSONObject object, String key) {
        return NativePanelProfile.value(object, key);
    }

    /**
     * Returns the first non-empty value among the keys in order, or empty if all are empty, so
     * records tolerate differing field names.
     */
    static String first(JSONObject object, String... keys) {
        for (String key : keys) {
            String value = str(object, key);
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Finds the object holding the paged data array: the source itself if it has a top-level data
     * array, otherwise the object under kind.nested. A tickets response shaped as tickets → data →
     * [...] returns the inner object, while a complaints response without a top-level data array
     * always throws because COMPLAINTS has no nested key.
     */
    static JSONObject listObject(JSONObject source, Page page) throws IOException {
        JSONObject value = page.nested == null ? null : source.optJSONObject(page.nested);
        if (source.optJSONArray("data") != null) return source;
        if (value == null || value.optJSONArray("data") == null) {
            throw new IOException("列表返回格式不完整");
        }
        return value;
    }

    /**
     * Skips empty values so missing fields leave no blank lines.
     */
    void text(LinearLayout holder, String value) {
        if (!value.isEmpty()) {
            holder.addView(activity.text(value, 13, 0xff475569));
        }
    }

    void empty(LinearLayout holder, String value) {
        TextView note = activity.text(value, 14, 0xff475569);
        note.setPadding(0, activity.dp(12), 0, activity.dp(12));
        holder.addView(note);
    }

    Spinner spinner(LinearLayout holder, String description, Choices choices,
                           String selected) {
        Spinner picker = new Spinner(activity);
        picker.setContentDescription(description);
        installChoices(picker, choices, selected);
        holder.addView(picker, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(45)));
        return picker;
    }

    /**
     * A selected value not among the choices gives indexOf -1, which Math.max turns into position
     * 0, the placeholder.
     */
    void installChoices(Spinner picker, Choices choices, String selected) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                activity, android.R.layout.simple_spinner_item, choices.labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        picker.setAdapter(adapter);
        picker.setSelection(Math.max(0, choices.values.indexOf(selected)));
    }

    EditText input(LinearLayout holder, String hint, int inputType) {
        EditText field = activity.input(hint, inputType);
        holder.addView(field);
        return field;
    }

    /**
     * Rebuilds the whole list screen. reading is reset before loadList so a fetch still running
     * for the previous revision cannot block the new one; its late result is discarded by the
     * revision check.
     */
    void showList(int page) {
        if (!current()) return;
        revision++;
        screen = "list";
        reading = false;
        root.removeAllViews();
        if (kind == Page.TICKETS) tabs(root);
        LinearLayout query = activity.card(root);
        if (kind == Page.MESSAGES) {
            LinearLayout header = activity.row();
            query.addView(header);
            header.addView(activity.heading("系统消息"), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Button readAll = activity.button("全部已读", null);
            header.addView(readAll);
            // The read-all success callback reloads whatever page is current when the post
            // finishes.
            readAll.setOnClickListener(v -> mutate(readAll, "全部已读",
                    "将当前账号的全部消息标为已读？", kind.path + "/read-all",
                    new JSONObject(), () -> showList(this.page)));
        }
        if (!banner.isEmpty()) {
            text(query, banner);
            banner = "";
        }
        search = input(query, kind == Page.MESSAGES ? "搜索消息" : "搜索", InputType.TYPE_CLASS_TEXT);
        search.setSingleLine(true);
        search.setText(keyword);
        if (kind != Page.MESSAGES) {
            status = spinner(query, "状态筛选", statuses, filter);
            // The status spinner stays disabled until options arrive; apply below installs the
            // loaded statuses and enables it.
            status.setEnabled(optionsReady);
        }
        // Copies the typed keyword and chosen status into fields, so pager clicks and later
        // rebuilds keep the same query, and restarts at page 1.
        go = activity.button(kind == Page.MESSAGES ? "搜索" : "筛选", v -> {
            keyword = search.getText().toString().trim();
            filter = status == null ? "" : statuses.value(status.getSelectedItemPosition());
            loadList(1);
        });
        query.addView(go);
        // Options are fetched only until they have loaded once; later rebuilds reuse the stored
        // statuses.
        if (kind != Page.MESSAGES && !optionsReady) {
            TextView optionLoading = activity.text("正在加载状态选项…", 12, 0xff475569);
            query.addView(optionLoading);
            Button retry = activity.button("重试加载状态", null);
            retry.setVisibility(View.GONE);
            query.addView(retry);
            Runnable apply = () -> {
                installChoices(status, statuses, filter);
                status.setEnabled(true);
            };
            retry.setOnClickListener(v -> loadOptions(optionLoading, retry, apply));
            loadOptions(optionLoading, retry, apply);
        }
        results = activity.column();
        root.addView(results);
        loadList(page);
    }

    /**
     * The tab for the current screen is disabled; on the detail screen both tabs stay enabled.
     */
    void tabs(LinearLayout holder) {
        LinearLayout tabs = activity.row();
        holder.addView(tabs);
        Button list = activity.button("工单列表", v -> showList(page));
        list.setEnabled(!screen.equals("list"));
        tabs.addView(list, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button create = activity.button("新建工单", v -> createTicket());
        create.setEnabled(!screen.equals("create"));
        tabs.addView(create, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    // Loads status (and, for tickets, category) options; the result is applied
    // only while the revision is unchanged.
    void loadOptions(TextView indicator, Button retry, Runnable apply) {
        if (!current()) return;
        int expected = revision;
        indicator.setVisibility(View.VISIBLE);
        indicator.setText("正在加载选项…");
        retry.setVisibility(View.GONE);
        optionsLoading = true;
        // Tickets fetch both status and category options from /options; complaints fetch statuses
        // only from /status-options.
        String endpoint = kind.path + (kind == Page.TICKETS ? "/options" : "/status-options");
        activity.request("读取" + kind.title + "选项", () -> {
            JSONObject value = account.readAny(endpoint);
            // Tickets need both option lists; complaints accept _root, data or status_options.
            if (kind == Page.TICKETS) {
                if (!value.has("status_options") || !value.has("category_options")) {
                    throw new IOException("工单选项不完整");
                }
            } else if (!value.has("_root") && !value.has("data") && !value.has("status_options")) {
                throw new IOException("投诉状态选项不完整");
            }
            return value;
        }, value -> {
            // A revision change drops the result without touching the views or the option state.
            if (!current(expected)) return;
            optionsLoading = false;
            // For complaints the first present key among _root, data and status_options supplies
            // the statuses, matching the check made in the background step.
            Object states = kind != Page.TICKETS
                    ? (value.has("_root") ? value.opt("_root") : value.has("data") ? value.opt("data") : value.opt("status_options"))
                    : value.opt("status_options");
            statuses = Choices.parse("全部状态", states);
            if (kind == Page.TICKETS) categories = Choices.parse("请选择", value.opt("category_options"));
            optionsReady = true;
            indicator.setVisibility(View.GONE);
            apply.run();
        }, error -> {
            if (!current(expected)) return;
            optionsLoading = false;
            // On 401 the account screen handles the failure, so the retry button stays hidden.
            if (unauthorized(error)) return;
            indicator.setText("选项加载失败：" + activity.error(error));
            retry.setVisibility(View.VISIBLE);
        });
    }

    // Replaces the result area with one page fetched from the backend.
    void loadList(int pageNumber) {
        // Ignored while a fetch is running or off the list screen, which also makes rapid pager
        // taps harmless.
        if (!current() || reading || !screen.equals("list")) return;
        int expected = revision;
        // Page numbers below 1 are clamped, so a request for page 0 asks for page 1.
        int target = Math.max(1, pageNumber);
        reading = true;
        go.setEnabled(false);
        results.removeAllViews();
        empty(results, "正在加载…");
        // Messages have no status filter, so the status parameter is added only for complaints and
        // tickets.
        String endpoint = kind.path + "?page=" + target + "&search=" + activity.enc(keyword)
                + (kind == Page.MESSAGES ? "" : "&status=" + activity.enc(filter));
        activity.request("读取" + kind.title, () -> {
            JSONObject value = activity.api.get(endpoint);
            // Validating the shape in the background step sends a malformed response to the error
            // callback instead of failing while drawing.
            listObject(value, kind);
            return value;
        }, value -> {
            if (!current(expected)) return;
            reading = false;
            go.setEnabled(true);
            results.removeAllViews();
            JSONObject list = listObject(value, kind);
            // The backend's page replaces the requested one, and last is never below it: with
            // current_page 3 and no last_page, last is 3, the pager shows and next is disabled.
            this.page = list.optInt("current_page", target);
            int last = Math.max(this.page, list.optInt("last_page", this.page));
            if (kind == Page.MESSAGES && value.optInt("total") > 0) {
                text(results, "消息 · " + value.optInt("total") + " 条");
            }
            if (kind == Page.TICKETS) {
                JSONArray overview = value.optJSONArray("overview");
                if (overview != null && overview.length() > 0) {
                    LinearLayout card = activity.card(results);
                    for (int i = 0; i < overview.length(); i++) {
                        JSONObject item = overview.optJSONObject(i);
                        if (item != null) text(card, str(item, "label") + "  " + str(item, "value"));
                    }
                }
            }
            // getJSONArray cannot fail here because listObject already confirmed the array exists.
            JSONArray rows = list.getJSONArray("data");
            if (rows.length() == 0) empty(activity.card(results), kind.empty);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject item = rows.optJSONObject(i);
                if (item != null) record(item);
            }
            // Single-page results get no pager.
            if (last > 1) {
                LinearLayout pager = activity.row();
                results.addView(pager);
                // The pager buttons read this.page when tapped, so they follow the page actually
                // displayed.
                Button previous = activity.button("上一页", v -> loadList(this.page - 1));
                Button next = activity.button("下一页", v -> loadList(this.page + 1));
                previous.setEnabled(this.page > 1);
                next.setEnabled(this.page < last);
                pager.addView(previous, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                pager.addView(next, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                text(results, "第 " + this.page + " / " + last + " 页");
            }
        }, error -> {
            if (!current(expected)) return;
            reading = false;
            go.setEnabled(true);
            results.removeAllViews();
            // Retry reloads the same clamped target page.
            failed(results, error, () -> loadList(target));
        });
    }

    /**
     * Draws one card per row using kind-specific fields; only ticket rows with a positive id get a
     * button that opens the detail view.
     */
    void record(JSONObject item) {
        LinearLayout card = activity.card(results);
        if (kind == Page.MESSAGES) {
            TextView title = activity.text(first(item, "title"), 15, 0xff0f172a);
            // Unread messages get a bold title.
            if (!item.optBoolean("is_read")) title.setTypeface(null, Typeface.BOLD);
            card.addView(title);
            String summary = first(item, "summary", "content");
            // Only text taken from content is cut to 80 characters; a real summary is shown whole.
            if (str(item, "summary").isEmpty() && summary.length() > 80) summary = summary.substring(0, 80);
            text(card, first(item, "created_at", "date"));
            text(card, summary);
            return;
        }
        if (kind == Page.COMPLAINTS) {
            card.addView(activity.heading(first(item, "title", "problem_type", "content")));
            text(card, "编号  " + first(item, "display_no", "id"));
            text(card, "订单  " + first(item, "order_trade_no", "payment_trade_no",
                    "pay_trade_no", "out_trade_no"));
            text(card, first(item, "status_label", "status"));
            text(card, first(item, "complained_at", "created_at"));
            return;
        }
        card.addView(activity.heading(first(item, "title")));
        text(card, first(item, "ticket_no"));
        text(card, str(item, "category_label") + "  " + str(item, "status_label"));
        text(card, first(item, "last_replied_at", "updated_at"));
        long id = item.optLong("id");
        if (id > 0) card.addView(activity.button("查看", v -> ticket(id)));
    }

    /**
     * Builds the ticket form; category choices come from the shared categories set, loaded here if
     * not yet ready.
     */
    void createTicket() {
        if (!current() || writing) return;
        revision++;
        screen = "create";
        root.removeAllViews();
        tabs(root);
        LinearLayout card = activity.card(root);
        card.addView(activity.heading("新建工单"));
        Spinner category = spinner(card, "分类", categories, "");
        EditText orderId = input(card, "关联订单 ID（可选）", InputType.TYPE_CLASS_NUMBER);
        orderId.setSingleLine(true);
        EditText title = input(card, "标题", InputType.TYPE_CLASS_TEXT);
        title.setSingleLine(true);
        EditText content = input(card, "问题描述", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        content.setMinLines(4);
        Button submit = activity.button("提交工单", null);
        // Submit needs at least one real category beyond the placeholder at index 0.
        submit.setEnabled(optionsReady && categories.values.size() > 1);
        card.addView(submit);
        submit.setOnClickListener(v -> {
            // Index 0 or an invalid position maps to an empty value, which is rejected below.
            String categoryValue = categories.value(category.getSelectedItemPosition());
            String cleanTitle = title.getText().toString().trim();
            String body = content.getText().toString().trim();
            String relatedOrderId = orderId.getText().toString().trim();
            if (categoryValue.isEmpty()) {
                activity.notice("请选择工单分类");
                return;
            }
            if (cleanTitle.isEmpty()) {
                title.setError("请输入标题");
                return;
            }
            if (body.isEmpty()) {
                content.setError("请输入问题描述");
                return;
            }
            JSONObject request = activity.obj("category", categoryValue, "title", cleanTitle,
                    "content", body);
            if (!relatedOrderId.isEmpty()) {
                // Zero, negatives and numbers too large for a long all land in the catch and mark
                // the field instead of sending.
                try {
                    long parsedId = Long.parseLong(relatedOrderId);
                    if (parsedId < 1) throw new NumberFormatException();
                    request.put("order_id", parsedId);
                } catch (Exception error) {
                    orderId.setError("请输入有效订单 ID");
                    return;
                }
            }
            // On success the list is rebuilt at page 1 with a confirmation banner.
            mutate(submit, "提交工单", "确认创建此工单？", kind.path, request, () -> {
                banner = "工单已创建";
                showList(1);
            });
        });
        if (!optionsReady) {
            TextView optionLoading = activity.text("正在加载工单分类…", 13, 0xff475569);
            card.addView(optionLoading);
            Button retry = activity.button("重试加载分类", null);
            card.addView(retry);
            Runnable apply = () -> {
                installChoices(category, categories, "");
                submit.setEnabled(categories.values.size() > 1);
                // A size of one means only the placeholder exists.
                if (categories.values.size() == 1) empty(card, "当前没有可选分类");
            };
            retry.setOnClickListener(v -> loadOptions(optionLoading, retry, apply));
            loadOptions(optionLoading, retry, apply);
        } else if (categories.values.size() == 1) {
            empty(card, "当前没有可选分类");
        }
    }

    /**
     * Opens a ticket's detail; revision is incremented and captured in one step so this load and
     * the reply and complete callbacks check against this screen.
     */
    void ticket(long id) {
        if (!current()) return;
        int expected = ++revision;
        screen = "detail";
        root.removeAllViews();
        tabs(root);
        root.addView(activity.button("返回列表", v -> showList(page)));
        LinearLayout detail = activity.card(root);
        empty(detail, "正在加载工单详情…");
        String endpoint = kind.path + "/" + id;
        activity.request("读取工单详情", () -> {
            JSONObject value = activity.api.get(endpoint);
            // A response without a ticket object goes to the error callback.
            if (value.optJSONObject("ticket") == null) throw new IOException("工单详情不完整");
            return value;
        }, value -> {
            if (!current(expected)) return;
            detail.removeAllViews();
            JSONObject ticket = value.getJSONObject("ticket");
            detail.addView(activity.heading(first(ticket, "title")));
            text(detail, first(ticket, "ticket_no") + "  " + str(ticket, "category_label"));
            text(detail, str(ticket, "status_label"));
            text(detail, str(ticket, "created_at"));
            JSONArray thread = value.optJSONArray("messages");
            if (thread != null) {
                for (int i = 0; i < thread.length(); i++) {
                    JSONObject message = thread.optJSONObject(i);
                    if (message == null) continue;
                    LinearLayout card = activity.card(detail);
                    text(card, first(message, "display_label", "sender_label") + "  "
                            + str(message, "created_at"));
                    card.addView(activity.text(str(message, "content"), 14, 0xff0f172a));
                }
            }
            // Closed tickets show only the thread, without reply or complete controls.
            if ("closed".equals(str(ticket, "status"))) return;
            EditText reply = input(detail, "回复内容", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            reply.setMinLines(2);
            Button replyTicket = activity.button("回复", null);
            detail.addView(replyTicket);
            replyTicket.setOnClickListener(v -> {
                String content = reply.getText().toString().trim();
                if (content.isEmpty()) {
                    reply.setError("请输入回复内容");
                    return;
                }
                // A successful reply reloads the same ticket, rebuilding the detail with the new
                // message.
                mutate(replyTicket, "回复工单", "确认发送此回复？", endpoint + "/reply",
                        activity.obj("content", content), () -> ticket(id));
            });
            Button complete = activity.button("完结工单", null);
            detail.addView(complete);
            complete.setOnClickListener(v -> mutate(complete, "完结工单", "确定完结工单？",
                    endpoint + "/complete", new JSONObject(), () -> {
                        banner = "工单已完结";
                        showList(page);
                    }));
        }, error -> {
            if (current(expected)) {
                detail.removeAllViews();
                failed(detail, error, () -> ticket(id));
            }
        });
    }

    /**
     * A 401 is handed to the account screen's panelFailure and reported as handled, so callers
     * draw nothing further.
     */
    boolean unauthorized(Exception error) {
        if (error instanceof NativeApi.ApiException
                && ((NativeApi.ApiException) error).status == 401) {
            account.panelFailure(pane, kind.title, error, () -> {});
            return true;
        }
        return false;
    }

    /**
     * A 403 shows a permission message with no retry; other errors show the message and a reload
     * button that runs retry.
     */
    void failed(LinearLayout holder, Exception error, Runnable retry) {
        if (unauthorized(error)) return;
        boolean forbidden = error instanceof NativeApi.ApiException
                && ((NativeApi.ApiException) error).status == 403;
        empty(holder, (forbidden ? "当前账号无权访问：" : "加载失败：") + activity.error(error));
        if (!forbidden) {
            holder.addView(activity.button("重新加载", v -> retry.run()));
        }
    }

    // Asks for confirmation, then posts once; the trigger is re-enabled only on failure.
    void mutate(Button trigger, String title, String prompt, String endpoint, JSONObject request,
                        Runnable done) {
        // The revision is captured before the dialog, and the check is repeated inside the confirm
        // callback because the user may have navigated away or started another write while the
        // dialog was open.
        int expected = revision;
        if (writing || !current(expected)) return;
        activity.confirm(title, prompt + "\n请求不会自动重发；结果不明时先刷新检查。", () -> {
            if (writing || !current(expected)) return;
            writing = true;
            trigger.setEnabled(false);
            activity.request(title, () -> activity.api.post(endpoint, request), value -> {
                // writing is cleared even for a stale result so later writes are not blocked; the
                // trigger stays disabled on success because every done callback here rebuilds the
                // screen.
                writing = false;
                if (current(expected)) done.run();
            }, error -> {
                writing = false;
                if (!current(expected)) return;
                trigger.setEnabled(true);
                if (!unauthorized(error)) activity.notice(activity.error(error));
            });
        });
    }

    // Ordered label/value pairs consumed positionally by the spinner adapter.
    static final class Choices {
        final List<String> values = new ArrayList<>();
        final List<String> labels = new ArrayList<>();

        /**
         * Position 0 always holds the empty value with the placeholder label, so value(0) means no
         * choice.
         */
        Choices(String emptyLabel) {
            add("", emptyLabel);
        }

        void add(String value, String label) {
            // After the placeholder, empty values and duplicates are skipped; an empty label falls
            // back to the value.
            if (!labels.isEmpty() && (value.isEmpty() || values.contains(value))) return;
            values.add(value);
            labels.add(label.isEmpty() ? value : label);
        }

        /**
         * Out-of-range positions, such as -1 from a spinner with no selection, return empty.
         */
        String value(int position) {
            return position >= 0 && position < values.size() ? values.get(position) : "";
        }

        /**
         * Accepts an array of objects with value and label, or bare strings and numbers used as
         * both, or an object mapping values to labels; other shapes leave only the placeholder.
         * For example, [{value: open, label: ""}, "open", 3] yields values "", open, 3 with labels
         * placeholder, open, 3.
         */
        static Choices parse(String emptyLabel, Object source) {
            Choices choices = new Choices(emptyLabel);
            if (source instanceof JSONArray) {
                JSONArray values = (JSONArray) source;
                for (int i = 0; i < values.length(); i++) {
                    Object option = values.opt(i);
                    if (option instanceof JSONObject) {
                        JSONObject value = (JSONObject) option;
                        choices.add(str(value, "value"), str(value, "label"));
                    } else if (option instanceof String || option instanceof Number) {
                        choices.add(String.valueOf(option), String.valueOf(option));
                    }
                }
            } else if (source instanceof JSONObject) {
                JSONObject values = (JSONObject) source;
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = values.opt(key);
                    if (value instanceof String || value instanceof Number) {
                        choices.add(key, String.valueOf(value));
                    }
                }
            }
            return choices;
        }
    }
}
