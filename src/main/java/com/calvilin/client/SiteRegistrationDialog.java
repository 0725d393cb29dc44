/*
 * Fetches the site-registration config, builds a three-card form (plan and domain suffix, site and
 * account fields, payment method) in a dialog, validates it locally, asks for confirmation and
 * then posts the registration once. A returned trade number leads either to the free-opening
 * result view or to the storefront payment flow. showResult separately loads and re-checks the
 * result for a given trade number. All form state lives in locals captured by the listeners, so
 * each render builds an independent form.
 */
package com.calvilin.client;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SiteRegistrationDialog {
    final MainActivity activity;

    SiteRegistrationDialog(MainActivity activity) {
        this.activity = activity;
    }

    void open() {
        // render is passed as the callback that receives the fetched configuration object.
        activity.request("读取分站开通配置", () -> activity.api.get("/api/storefront/site-register"), this::render);
    }

    void render(JSONObject config) {
        LinearLayout content = activity.column();
        content.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(12));
        JSONArray options = activity.array(config, "options");
        JSONArray suffixes = activity.array(config, "domain_suffixes");
        // Both lists must be non-empty because submit indexes options and suffixLabels by spinner
        // position; otherwise a plain notice is shown and no form is built.
        if (options.length() == 0 || suffixes.length() == 0) {
            new AlertDialog.Builder(activity).setTitle("开通分站").setMessage("当前暂无可开通版本或域名，请稍后再试。").setNegativeButton("关闭", null).show();
            return;
        }
        // In upgrade mode the titles change, the four login fields are left out of fields and
        // their checks are skipped, and the current username and email are shown read-only
        // instead.
        boolean upgrade = config.optBoolean("upgrade_existing_account");
        LinearLayout site = activity.card(content);
        site.addView(activity.heading(upgrade ? "升级为分站" : "开通我的分站"));
        site.addView(activity.text("开通期限 " + config.optInt("expiry_months") + "个月 · " + (upgrade ? "沿用当前账户登录信息" : "创建独立分站与登录账户"), 14, 0xff667085));
        JSONObject parent = config.optJSONObject("parent_site");
        if (parent != null) new NativeAccountViews(activity).field(site, parent, "site_name", "所属站点");

        LinearLayout versionCard = activity.card(content);
        versionCard.addView(activity.heading("1 · 选择版本"));
        Spinner plans = new Spinner(activity);
        Spinner suffix = new Spinner(activity);
        Spinner pay = PaymentMethodLabels.spinner(activity);
        // Labels are built in the same order as options and suffixes, so a spinner position
        // indexes the matching JSON entry directly, e.g. position 1 selects options[1] and
        // suffixLabels[1].
        List<String> planLabels = new ArrayList<>();
        List<String> suffixLabels = new ArrayList<>();
        for (int index = 0; index < options.length(); index++) {
            JSONObject option = options.optJSONObject(index);
            // A non-object entry still gets a placeholder label so positions stay aligned;
            // submitting with it selected makes getJSONObject throw, and the catch shows the
            // message in status.
            planLabels.add(option == null ? "版本" : option.optString("label") + " · ¥" + option.optString("price"));
        }
        for (int index = 0; index < suffixes.length(); index++) suffixLabels.add(suffixes.optString(index));
        plans.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, planLabels));
        suffix.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, suffixLabels));
        versionCard.addView(plans);
        TextView description = activity.text("", 14, 0xff667085);
        versionCard.addView(description);
        // The description line is refreshed on every plan selection with that option's description
        // and price.
        plans.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                JSONObject option = options.optJSONObject(position);
                description.setText(option == null ? "" : option.optString("description") + "\n开通费用：¥" + option.optString("price"));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // inputs maps each field key to its EditText so the submit handler and check can find a
        // field by key.
        Map<String, EditText> inputs = new LinkedHashMap<>();
        // Each entry is {key, label}: a "*" in the label marks the field required, and "password"
        // in the key selects the masked input and skips trimming.
        List<String[]> fields = new ArrayList<>();
        fields.add(new String[] {"site_name", "站点名称 *"});
        fields.add(new String[] {"domain_prefix", "域名前缀 *"});
        fields.add(new String[] {"phone", "手机（可选）"});
        fields.add(new String[] {"qq", "QQ（可选）"});
        if (!upgrade) {
            fields.add(new String[] {"username", "登录账号 *"});
            fields.add(new String[] {"email", "登录邮箱 *"});
            fields.add(new String[] {"password", "密码（8–80位） *"});
            fields.add(new String[] {"password_confirmation", "确认密码 *"});
        }
        LinearLayout accountCard = activity.card(content);
        accountCard.addView(activity.heading("2 · 站点与账户"));
        JSONObject account = config.optJSONObject("account");
        if (upgrade && account != null) new NativeAccountViews(activity).fields(accountCard, account, new String[][] {{"username", "当前账号"}, {"email", "登录邮箱"}});
        for (String[] field : fields) {
            EditText input;
            // Password fields are created and added to accountCard by NativeAccountViews.password;
            // other fields get a label, a typed input and single-line mode here.
            if (field[0].contains("password")) input = NativeAccountViews.password(activity, accountCard, field[1]);
            else {
                accountCard.addView(activity.text(field[1], 14, 0xff222222));
                // The keyboard type follows the key: email gets email text, phone gets the phone
                // pad, qq gets digits, everything else plain text.
                int inputType = field[0].equals("email") ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : field[0].equals("phone") ? android.text.InputType.TYPE_CLASS_PHONE : field[0].equals("qq") ? android.text.InputType.TYPE_CLASS_NUMBER : android.text.InputType.TYPE_CLASS_TEXT;
                input = activity.input(field[0].equals("domain_prefix") ? "3–32位小写字母、数字或连字符" : field[1], inputType);
                input.setSingleLine(true);
                accountCard.addView(input);
            }
            inputs.put(field[0], input);
            // Only phone and qq are prefilled from the account; the other fields start empty.
            if (account != null && (field[0].equals("phone") || field[0].equals("qq"))) input.setText(NativeAccountViews.value(account, field[0]));
            // The suffix spinner is placed directly after the prefix input so the two parts of the
            // domain read together.
            if (field[0].equals("domain_prefix")) {
                accountCard.addView(activity.text("域名后缀", 14, 0xff222222));
                accountCard.addView(suffix);
            }
        }

        LinearLayout payCard = activity.card(content);
        payCard.addView(activity.heading("3 · 支付方式"));
        List<JSONObject> payments = new ArrayList<>();
        List<String> payLabels = new ArrayList<>();
        // payments and payLabels stay index-aligned with the pay spinner; only enabled entries (a
        // missing flag counts as enabled) whose id is exactly alipay, wxpay or qqpay are kept.
        for (int index = 0; index < activity.storefront.payments.length(); index++) {
            JSONObject option = activity.storefront.payments.optJSONObject(index);
            if (option == null || !option.optBoolean("enabled", true) || !option.optString("id").matches("alipay|wxpay|qqpay")) continue;
            payments.add(option);
            // The label falls back from name to label to id.
            payLabels.add(option.optString("name", option.optString("label", option.optString("id"))));
        }
        pay.setAdapter(new PaymentMethodLabels(activity, payLabels));
        payCard.addView(pay);
        payCard.addView(activity.text("免费版本无需支付；收费版本将创建支付单，由您手动完成支付，不自动扣余额。", 13, 0xff667085));
        TextView status = activity.text("提交前请核对域名与账号；网络超时不自动重发。", 13, 0xff667085);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);

        // The positive button gets no listener here; the real one is attached after show so a
        // failed validation leaves the dialog open instead of dismissing it.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(upgrade ? "升级账户" : "开通分站").setView(activity.scroll(content))
            .setNegativeButton("取消", null).setPositiveButton("核对并开通", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            try {
                // getJSONObject and getString throw on a bad entry or missing plan; every
                // exception in this handler ends in the catch, which writes its message to status
                // in red.
                JSONObject selected = options.getJSONObject(plans.getSelectedItemPosition());
                JSONObject registration = activity.obj("plan", selected.getString("plan"), "domain_suffix", suffixLabels.get(suffix.getSelectedItemPosition()), "confirm", true);
                for (String[] field : fields) {
                    EditText input = inputs.get(field[0]);
                    input.setError(null);
                    String value = input.getText().toString();
                    // Passwords are not trimmed, so leading or trailing spaces count toward length
                    // and confirmation.
                    if (!field[0].contains("password")) value = value.trim();
                    // The first empty required field stops the whole submit with its own message;
                    // later fields are not read.
                    if (field[1].contains("*") && value.isEmpty()) { input.setError("此项为必填"); throw new IllegalArgumentException("请填写" + field[1].replace("*", "")); }
                    registration.put(field[0], value);
                }
                // Checks run in form order and each throws on failure, so only the first invalid
                // field is marked and focused.
                check(inputs, "site_name", registration.optString("site_name").length() <= 80, "站点名称最多80字");
                // First character is a lowercase letter or digit, then 2–31 more of those or
                // hyphens, giving 3–32 in total: "ab" fails, "my-shop" passes, and "www" is
                // rejected separately.
                check(inputs, "domain_prefix", registration.optString("domain_prefix").matches("[a-z0-9][a-z0-9-]{2,31}") && !registration.optString("domain_prefix").equals("www"), "域名前缀须3–32位小写字母/数字/连字符，不能为www");
                check(inputs, "phone", registration.optString("phone").length() <= 32, "手机最多32字");
                check(inputs, "qq", registration.optString("qq").length() <= 32, "QQ最多32字");
                if (!upgrade) {
                    // Same 3–32 length scheme as the prefix, with uppercase and underscores
                    // allowed after the first character.
                    check(inputs, "username", registration.optString("username").matches("[A-Za-z0-9][A-Za-z0-9_-]{2,31}"), "账号须3–32位字母、数字、下划线或连字符，首位为字母或数字");
                    check(inputs, "email", registration.optString("email").length() <= 255 && android.util.Patterns.EMAIL_ADDRESS.matcher(registration.optString("email")).matches(), "请输入有效邮箱");
                    check(inputs, "password", registration.optString("password").length() >= 8 && registration.optString("password").length() <= 80, "密码须8–80位");
                    check(inputs, "password_confirmation", registration.optString("password").equals(registration.optString("password_confirmation")), "两次密码不一致");
                }
                // Only an explicit price_micro of 0 counts as free; a missing value defaults to -1
                // and is treated as paid.
                boolean free = selected.optLong("price_micro", -1) == 0;
                // Without this guard payments.get would fail on an empty list for a paid plan.
                if (!free && payments.isEmpty()) throw new IllegalArgumentException("支付配置暂不可用，请回首页刷新后再试");
                // A free plan ignores the pay spinner and sends default_pay_type, falling back to
                // alipay.
                String method = free ? config.optString("default_pay_type", "alipay") : payments.get(pay.getSelectedItemPosition()).optString("id");
                registration.put("pay_type", method);
                String channel = config.optString("default_payment_channel");
                if (!channel.isEmpty()) registration.put("channel", channel);
                activity.confirm("确认开通分站", planLabels.get(plans.getSelectedItemPosition()) + "\n站点：" + registration.optString("site_name") + "\n域名：" + registration.optString("domain_prefix") + "." + registration.optString("domain_suffix") + "\n期限：" + config.optInt("expiry_months") + "个月\n" + (free ? "确认后立即开通免费分站。" : "确认后创建真实支付单，需手动完成支付。"), () -> {
                    // The button is disabled before posting and never re-enabled in this flow,
                    // even after an error, so the same form cannot send the registration twice.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); status.setText("正在提交，请勿重复操作…");
                    activity.request("创建分站开通单", () -> activity.api.post("/api/storefront/site-register", registration), created -> {
                        String trade = created.optString("trade_no");
                        // With no trade number the dialog stays open with a warning and the button
                        // stays disabled.
                        if (trade.isEmpty()) { status.setText("服务器未返回开通单号，请先检查开通结果，不要重复提交。"); return; }
                        // Password fields are cleared before the dialog is dismissed.
                        for (String secret : new String[] {"password", "password_confirmation"}) if (inputs.containsKey(secret)) inputs.get(secret).setText("");
                        dialog.dismiss();
                        // The server's free_opening flag, not the local free value, decides
                        // between the result view and payment.
                        if (created.optBoolean("free_opening")) activity.account.readOnly("分站开通结果", "/api/storefront/site-register/result/" + activity.enc(trade), "");
                        else activity.storefront.payment(trade, method, PaymentReturn.Target.REGISTRATION, 0L, "");
                    }, error -> { status.setText(activity.error(error) + "\n提交结果尚未确认。为避免重复开通，本次不自动重发；请先核对账户与开通记录。"); status.setTextColor(0xffb42318); });
                });
            } catch (Exception error) { status.setText(error.getMessage()); status.setTextColor(0xffb42318); }
        }));
        dialog.show();
        NativeStyle.dialog(activity, dialog);
    }

    void showResult(String tradeNo) {
        // Nothing is shown unless PaymentReturn.trade accepts the trade number.
        if (!PaymentReturn.trade(tradeNo)) return;
        LinearLayout content = activity.column(); content.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(12));
        content.addView(activity.text("开通单号：" + tradeNo + "\n支付与开通状态以服务端为准。", 13, 0xff667085));
        LinearLayout status = activity.column(); content.addView(status);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("分站开通结果").setView(activity.scroll(content)).setNegativeButton("关闭", null).setPositiveButton("刷新状态", null).create();
        dialog.setOnShowListener(ignored -> {
            Button refresh = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // load disables refresh, shows a placeholder and fetches the result; it runs once on
            // show and again on each refresh tap.
            Runnable load = () -> { refresh.setEnabled(false); status.removeAllViews(); status.addView(activity.text("正在核对…", 13, 0xff667085));
                activity.request("核对分站开通结果", () -> activity.api.get("/api/storefront/site-register/result/" + activity.enc(tradeNo)), value -> {
                    // Responses arriving after the dialog has closed are ignored.
                    if (!dialog.isShowing()) return; refresh.setEnabled(true); status.removeAllViews(); activity.account.renderJson(status, value, 0);
                }, error -> { if (dialog.isShowing()) { refresh.setEnabled(true); status.removeAllViews(); status.addView(activity.text("暂未取到开通结果。请稍后刷新，不要重复提交。", 13, 0xff667085)); } }); };
            refresh.setOnClickListener(view -> load.run()); load.run();
        });
        dialog.show(); NativeStyle.dialog(activity, dialog);
    }

    /**
     * Marks and focuses the field, then throws so the submit handler's catch shows the message in
     * status and stops the submit.
     */
    void check(Map<String, EditText> inputs, String key, boolean valid, String error) {
        if (!valid) { inputs.get(key).setError(error); inputs.get(key).requestFocus(); throw new IllegalArgumentException(error); }
    }
}
