/*
 * Builds the account panel for the user's own site. It fetches one JSON snapshot from the site
 * endpoint, renders summary, domain, billing and child-site sections from it, and turns each
 * action button into a confirmed POST that reloads the snapshot on success. Every request has a
 * work step plus separate success and error callbacks. Each callback first checks current() and
 * the revision counter, so results from an older load, a changed session or a pane the account no
 * longer owns are dropped. The busy flag allows one submission at a time, and only the next load
 * clears it.
 */
package com.calvilin.client;

import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativePanelSiteLifecycle {
    /**
     * Base path; the domain, renew, upgrade and children actions append sub-paths to it, and load
     * reads it directly.
     */
    private static final String PATH = "/panel/api/site";
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    /**
     * TEXT and PASSWORD are the input types shared by the child-site form fields.
     */
    private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

    private final AccountScreen account;
    private final MainActivity mainActivity;
    private final LinearLayout pane;
    private final LinearLayout body;
    /**
     * Session version captured at construction; because it is final, any later change to
     * account.sessionVersion leaves this instance permanently stale.
     */
    private final int session;
    /**
     * Incremented by every load; submit and the request callbacks compare it with a captured copy
     * so that only the latest load's results are applied.
     */
    private int revision;
    /**
     * True while a POST is in flight or its outcome is unknown; submit refuses to start while it
     * is set, and load is what clears it.
     */
    private boolean busy;
    /**
     * Created in render, so show relies on at least one successful render having happened.
     */
    private TextView notice;

    NativePanelSiteLifecycle(AccountScreen account, LinearLayout pane) {
        this.account = account;
        this.mainActivity = account.activity;
        this.pane = pane;
        this.session = account.sessionVersion;
        body = mainActivity.column();
        pane.addView(body);
    }

    /**
     * Both checks are needed: a changed sessionVersion means the account session moved on, and
     * ownsPanel false means the pane is no longer this screen's.
     */
    private boolean current() { return session == account.sessionVersion && account.ownsPanel(pane); }

    void load(String initialMessage) {
        if (!current()) return;
        // Reloading clears busy, which is the only way out of the unknown-outcome state that
        // submit can set.
        busy = false;
        // For example, two quick loads take revisions 1 and 2; when the first response arrives, 1
        // != 2 and it is ignored.
        final int request = ++revision;
        body.removeAllViews();
        line(mainActivity.card(body), "正在加载分站信息…");
        mainActivity.request("读取分站信息", () -> {
            checkSession();
            JSONObject response = mainActivity.api.get(PATH);
            // Rejects the response when "site" is absent, or when it is present but is neither
            // JSON null nor an object; a JSON null site is valid and renders as unbound.
            if (!response.has("site") || !response.isNull("site") && response.optJSONObject("site") == null) {
                throw new IOException("分站信息返回不完整");
            }
            return response;
        }, response -> { if (current() && revision == request) render(response, initialMessage); },
                error -> { if (current() && revision == request) { body.removeAllViews(); account.panelReadFailure(pane, PATH, "域名与续费", error, () -> load(initialMessage)); } });
    }

    private void render(JSONObject response, String initialMessage) {
        body.removeAllViews();
        JSONObject site = response.optJSONObject("site");
        // The notice is recreated on every render; an empty initialMessage keeps it hidden until
        // show writes to it.
        notice = mainActivity.text(initialMessage, 14, 0xFF667085);
        notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        notice.setVisibility(initialMessage.isEmpty() ? View.GONE : View.VISIBLE);
        body.addView(notice);
        // An unbound account sees only this line, with no domain, billing or child sections.
        if (site == null) { line(mainActivity.card(body), "当前账号未绑定分站。"); return; }

        LinearLayout summary = section(value(site, "site_name", "我的分站"));
        line(summary, site.optInt("power") == 2 ? "专业版" : "普及版");
        line(summary, "站点 ID：" + value(site, "id", "—"));
        line(summary, "到期时间：" + value(site, "expires_at", "永久"));
        JSONObject balance = response.optJSONObject("balance");
        // available_micro is an integer count of millionths; scale 6 turns 12345678 into 12.345678
        // without floating-point rounding.
        line(summary, "可用余额：¥" + (balance == null ? "—" : BigDecimal.valueOf(balance.optLong("available_micro"), 6).toPlainString()));

        renderDomains(response);
        renderBilling(response);
        // Child-site opening is offered only when the server response allows it.
        if (response.optBoolean("can_open_child")) renderChildren(mainActivity.array(response, "child_open_options"));
    }

    private void renderDomains(JSONObject response) {
        LinearLayout domainSection = section("域名设置");
        JSONArray domains = mainActivity.array(response, "domains");
        if (domains.length() == 0) line(domainSection, "暂无域名");
        for (int index = 0; index < domains.length(); index++) {
            JSONObject domain = domains.optJSONObject(index);
            // Entries that are not objects are skipped silently.
            if (domain == null) continue;
            LinearLayout item = mainActivity.card(domainSection);
            String name = value(domain, "domain", "—");
            long id = domain.optLong("id");
            item.addView(mainActivity.heading(name));
            line(item, "类型：" + value(domain, "domain_type_label", "—"));
            line(item, "状态：" + value(domain, "status_label", "—"));
            // optLong yields 0 for a missing or non-numeric id, so such domains get no delete
            // button.
            if (id > 0) {
                Button delete = action(item, "删除域名");
                // The payload is an empty object; the domain id travels only in the path.
                delete.setOnClickListener(view -> submit(delete, "删除域名", "确定删除 " + name + "？",
                        PATH + "/domains/" + id + "/delete", new JSONObject(), "域名已删除"));
            }
        }

        // The bind form appears only when the response enables binding.
        if (response.optBoolean("domain_binding_enabled")) {
            EditText domain = field(domainSection, "域名", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, "example.com");
            Button bind = action(domainSection, "绑定域名");
            bind.setOnClickListener(view -> {
                String value = domain.getText().toString().trim();
                // Only emptiness is checked here; no format check is made before posting.
                if (value.isEmpty()) { domain.setError("请输入域名"); return; }
                submit(bind, "绑定域名", "确定绑定 " + value + "？", PATH + "/domains", mainActivity.obj("domain", value), "域名已绑定");
            });
        }
    }

    private void renderBilling(JSONObject response) {
        LinearLayout billing = section("续费与升级");
        line(billing, "续费 " + value(response, "renew_months", "—") + " 个月");
        line(billing, "续费后到期：" + value(response, "renew_new_expires_at", "—"));
        // An empty fallback marks a missing price.
        String price = value(response, "renew_price", "");
        Button renew = action(billing, price.isEmpty() ? "续费" : "续费 ¥" + price);
        // Without a price the button stays disabled, so the confirmation dialog is never shown
        // with an empty amount.
        renew.setEnabled(!price.isEmpty());
        renew.setOnClickListener(view -> submit(renew, "确认续费", "确认续期并扣款 ¥" + price + "？",
                PATH + "/renew", mainActivity.obj("confirm", true), "续费完成"));

        if (response.optBoolean("can_upgrade")) {
            line(billing, "升级专业版");
            line(billing, "获得下级分站定价能力");
            // Same empty-price rule as renewal: a missing upgrade_price leaves the upgrade button
            // disabled.
            String upgradePrice = value(response, "upgrade_price", "");
            Button upgrade = action(billing, upgradePrice.isEmpty() ? "升级" : "升级 ¥" + upgradePrice);
            upgrade.setEnabled(!upgradePrice.isEmpty());
            upgrade.setOnClickListener(view -> submit(upgrade, "确认升级", "确认升级并扣款 ¥" + upgradePrice + "？",
                    PATH + "/upgrade", mainActivity.obj("confirm", true), "升级完成"));
        }
    }

    private void renderChildren(JSONArray options) {
        LinearLayout child = section("开通下级分站");
        List<String> plans = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // plans and labels are filled in step, so the same index picks a plan, its label and the
        // matching spinner position.
        for (int index = 0; index < options.length(); index++) {
            JSONObject option = options.optJSONObject(index);
            // value tolerates a null option, so non-object entries give empty strings and are
            // dropped by the check below.
            String plan = value(option, "plan", "");
            String price = value(option, "price", "");
            if (!plan.isEmpty() && !price.isEmpty()) {
                plans.add(plan);
                labels.add(value(option, "label", plan) + " ¥" + price);
            }
        }
        if (plans.isEmpty()) { line(child, "暂无可选方案"); return; }

        line(child, "分站版本");
        Spinner selector = new Spinner(mainActivity);
        selector.setContentDescription("分站版本");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(mainActivity, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selector.setAdapter(adapter);
        child.addView(selector);

        // names, labelsForFields and types are parallel arrays; indices 3 and 4 are the two
        // passwords, and the click handler depends on that order.
        String[] names = {"username", "site_name", "email", "password", "password_confirmation", "phone", "qq"};
        String[] labelsForFields = {"登录账号", "分站名称", "邮箱", "登录密码", "确认密码", "手机号", "QQ"};
        int[] types = {TEXT, TEXT, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                PASSWORD, PASSWORD, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_NUMBER};
        EditText[] inputs = new EditText[names.length];
        for (int index = 0; index < names.length; index++) {
            inputs[index] = field(child, labelsForFields[index], types[index], labelsForFields[index]);
        }

        Button open = action(child, "确认开通");
        open.setOnClickListener(view -> {
            int position = selector.getSelectedItemPosition();
            // Guards against no selection, which is reported as a negative position.
            if (position < 0 || position >= plans.size()) return;
            // The local payload starts with the chosen plan and the confirm flag; inside this
            // listener it shadows the body field.
            JSONObject body = mainActivity.obj("plan", plans.get(position), "confirm", true);
            String password = "";
            for (int index = 0; index < names.length; index++) {
                String raw = inputs[index].getText().toString();
                // Passwords are sent exactly as typed; other fields are trimmed.
                String value = index == 3 || index == 4 ? raw : raw.trim();
                // The first five fields are required; phone and QQ may be sent empty.
                if (index < 5 && value.isEmpty()) { inputs[index].setError("请填写" + labelsForFields[index]); return; }
                // Index 3 is visited before index 4, so password already holds the first entry
                // when the confirmation is compared.
                if (index == 3) password = value;
                if (index == 4 && !password.equals(value)) { inputs[index].setError("两次密码不一致"); return; }
                try { body.put(names[index], value); } catch (JSONException exception) {
                    show("无法读取表单，请检查后重试。", true);
                    return;
                }
            }
            // Only the last button pressed is disabled during the request; the form values stay in
            // place if the request fails.
            submit(open, "确认开通", "开通方案：" + labels.get(position) + "\n确认后将使用当前账户余额。",
                    PATH + "/children", body, "下级分站已开通");
        });
    }

    /**
     * Shows a confirmation dialog and posts the payload only after the user accepts; the given
     * button is the one disabled while the request runs.
     */
    private void submit(Button button, String title, String message, String path, JSONObject payload, String success) {
        if (!current() || busy) return;
        // Captures the revision when the dialog opens; if a load runs before the user confirms,
        // the confirmation is ignored.
        final int request = revision;
        mainActivity.confirm(title, message + "\n不会自动重复提交。", () -> {
            // Checked again inside the callback because the session, pane or revision can change
            // while the dialog is open.
            if (!current() || busy || request != revision) return;
            busy = true;
            button.setEnabled(false);
            // On success the whole panel reloads with the success text as its notice; load resets
            // busy and rebuilds the button.
            mainActivity.request(title, () -> { checkSession(); return mainActivity.api.post(path, payload); },
                    response -> { if (current() && request == revision) load(success); },
                    error -> {
                        if (!current() || request != revision) return;
                        busy = false;
                        // For a 401 the failure is handed to the account screen; busy is cleared
                        // but the button stays disabled.
                        if (error instanceof NativeApi.ApiException
                                && ((NativeApi.ApiException) error).status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            account.panelFailure(pane, title, error, () -> {});
                            return;
                        }
                        // Any error that is not an ApiException, such as a connection failure,
                        // leaves it unclear whether the server applied the change.
                        if (!(error instanceof NativeApi.ApiException)) {
                            // Outcome unknown: keep submissions blocked until the user refreshes.
                            String recovery = "操作结果尚未确认，请先刷新分站信息，不要重复提交。";
                            show(recovery, true);
                            // busy is set again after being cleared above, so no other action can
                            // be submitted; only the refresh button, through load, clears it.
                            busy = true;
                            body.addView(mainActivity.button("刷新分站信息", view -> load(recovery)));
                            mainActivity.notice(recovery);
                            return;
                        }
                        // An ApiException carries a server status, so the request was answered and
                        // the same button can be retried.
                        button.setEnabled(true);
                        show(mainActivity.error(error), true);
                        mainActivity.notice(mainActivity.error(error));
                    });
        });
    }

    /**
     * Runs in the request's work step before any network call, aborting if the session changed
     * after construction.
     */
    private void checkSession() throws IOException { if (session != account.sessionVersion) throw new IOException("账户会话已变化"); }

    private void show(String message, boolean error) {
        notice.setText(message);
        notice.setTextColor(error ? 0xFFB42318 : 0xFF667085);
        notice.setVisibility(View.VISIBLE);
    }

    private LinearLayout section(String title) {
        LinearLayout section = mainActivity.card(body);
        section.addView(mainActivity.heading(title));
        return section;
    }

    private Button action(LinearLayout parent, String label) {
        Button button = mainActivity.button(label, null);
        parent.addView(button);
        return button;
    }

    private EditText field(LinearLayout parent, String label, int type, String hint) {
        line(parent, label);
        EditText field = mainActivity.input(hint, type);
        field.setSingleLine(true);
        field.setContentDescription(label);
        parent.addView(field);
        return field;
    }

    private void line(LinearLayout parent, String text) {
        parent.addView(mainActivity.text(text, 14, 0xFF667085));
    }

    /**
     * Returns the fallback for a null object, a missing key or JSON null; other values go through
     * optString, so the number 7 becomes "7".
     */
    private static String value(JSONObject object, String key, String fallback) {
        return object == null || object.isNull(key) ? fallback : object.optString(key, fallback);
    }
}
