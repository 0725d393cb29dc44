/*
 * Hosts one gateway payment, started for result (PaymentReturn.REQUEST) by StorefrontScreen.payment.
 * It shows the method, amount and trade number above a WebView that posts the server's payment form
 * ({action, method, fields}) to the https gateway as an auto-submitting HTML page. Every main-frame
 * URL goes through PaymentReturn: a landing page of the target finishes with the result, the relay
 * loads, the gateway (form action host) and the site host load, payment-app schemes open their app
 * after a confirm, and everything else is blocked. The bottom button (target.button) and back also
 * finish with the result, so MainActivity.onActivityResult opens the order, ledger or result.
 * Public only because the framework instantiates activities by reflection.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.net.URI;
import java.util.Iterator;

public final class WebPaymentActivity extends Activity {
    private PaymentReturn.Target target;
    private PaymentReturn guard;
    /** Host of the form's action: the only outside host whose pages load here. */
    private String gateway;
    private WebView web;
    private ProgressBar progress;
    private TextView problem;

    static void launch(MainActivity activity, JSONObject form, PaymentReturn.Target target, String tradeNo,
                       long orderId, String orderTradeNo, String returnUrl, String methodLabel, String amount) {
        activity.startActivityForResult(new Intent(activity, WebPaymentActivity.class)
                .putExtra("form", form.toString()).putExtra("purpose", target.name())
                .putExtra("trade_no", tradeNo).putExtra("order_id", orderId).putExtra("order_trade_no", orderTradeNo)
                .putExtra("return_url", returnUrl).putExtra("method", methodLabel).putExtra("amount", amount)
                .putExtra("origin", activity.api.origin()), PaymentReturn.REQUEST);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent in = getIntent();
        target = PaymentReturn.Target.valueOf(in.getStringExtra("purpose"));
        JSONObject form;
        try { form = new JSONObject(in.getStringExtra("form")); } catch (Exception e) { form = new JSONObject(); }
        JSONObject fields = form.optJSONObject("fields");
        if (fields == null) fields = new JSONObject();
        String site = in.getStringExtra("origin");
        // The registered return comes from the payment response, the declared one from the form itself.
        guard = new PaymentReturn(target, site, in.getStringExtra("return_url"), fields.optString("return_url"));
        String action = form.optString("action");
        URI actionUri = WebStorefrontUrls.https(action);
        gateway = actionUri == null ? null : actionUri.getHost();

        LinearLayout root = column();
        root.setBackgroundColor(NativeStyle.BG);
        LinearLayout head = column();
        head.setBackgroundColor(0xFFFFFFFF);
        head.setPadding(dp(16), dp(12), dp(16), dp(12));
        TextView method = text(in.getStringExtra("method"), 17, NativeStyle.INK);
        method.setTypeface(null, Typeface.BOLD);
        head.addView(method);
        String amount = PaymentReturn.displayAmount(in.getStringExtra("amount"));
        if (!amount.isEmpty()) { TextView money = text("¥" + amount, 24, NativeStyle.RED);
            money.setTypeface(null, Typeface.BOLD); head.addView(money); }
        head.addView(text("支付单号：" + in.getStringExtra("trade_no"), 13, NativeStyle.MUTED));
        head.addView(text("请在支付页面核对金额后付款，完成后点下方按钮查看结果。", 13, NativeStyle.MUTED));
        root.addView(head);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, dp(2)));
        problem = text("", 14, NativeStyle.INK);
        problem.setPadding(dp(16), dp(12), dp(16), dp(12));
        problem.setVisibility(View.GONE);
        root.addView(problem);
        web = new WebView(this);
        root.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        Button done = new Button(this);
        done.setText(target.button);
        done.setTextColor(0xFFFFFFFF);
        done.setBackgroundColor(NativeStyle.BLUE);
        done.setOnClickListener(v -> done());
        LinearLayout.LayoutParams bottom = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        bottom.setMargins(dp(16), dp(8), dp(16), dp(12));
        root.addView(done, bottom);
        setContentView(root);
        startWeb();
        if (gateway == null) { showProblem("支付页面地址无效。请先查询订单，不要重复提交。"); return; }
        // The base URL is the site, so the gateway sees the shop as the page that posted the form.
        web.loadDataWithBaseURL(site == null ? action : site + '/', formPage(action,
                "GET".equalsIgnoreCase(form.optString("method")) ? "get" : "post", fields), "text/html", "utf-8", null);
    }

    private static String formPage(String action, String method, JSONObject fields) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body><form method=\"")
                .append(method).append("\" action=\"").append(TextUtils.htmlEncode(action)).append("\">");
        for (Iterator<String> names = fields.keys(); names.hasNext(); ) {
            String name = names.next();
            html.append("<input type=\"hidden\" name=\"").append(TextUtils.htmlEncode(name)).append("\" value=\"")
                    .append(TextUtils.htmlEncode(fields.optString(name))).append("\">");
        }
        return html.append("<button type=\"submit\">继续支付</button></form>"
                + "<script>document.forms[0].submit();</script></body></html>").toString();
    }

    private void startWeb() {
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setUserAgentString(settings.getUserAgentString() + ' ' + WebStorefront.USER_AGENT_TOKEN);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                progress.setProgress(value);
                progress.setVisibility(value < 100 && problem.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframes may load only https or about:blank, as in WebStorefront.
                if (!request.isForMainFrame()) return !"https".equalsIgnoreCase(request.getUrl().getScheme())
                        && !"about:blank".equals(request.getUrl().toString());
                return navigate(request.getUrl());
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                // POSTs and some redirects skip shouldOverrideUrlLoading, so each page start is checked
                // again; the form page itself starts as about:blank, data: or the site base URL.
                if ("about:blank".equals(url) || url.startsWith("data:")) return;
                PaymentReturn.Route route = guard.classify(url);
                if (route == PaymentReturn.Route.LANDING) { view.stopLoading(); done(); }
                else if (route != PaymentReturn.Route.RELAY && !embedded(url)) { view.stopLoading();
                    showProblem("已拦截不属于商城或支付渠道的页面。未重新提交订单。"); }
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                if (error.getUrl().equals(view.getUrl())) showProblem("网页证书校验失败，连接已停止。");
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) showProblem("无法连接支付页面。若刚提交订单，请先查询订单，不要重复提交。");
            }

            @Override public void onFormResubmission(WebView view, Message stop, Message resend) {
                stop.sendToTarget();
                notice("未重复提交表单。如有需要，请先查询订单。");
            }
        });
    }

    /** The gateway host and the site host load here; both must be https. */
    private boolean embedded(String url) {
        URI uri = WebStorefrontUrls.https(url);
        return uri != null && (uri.getHost().equalsIgnoreCase(gateway) || guard.trusted(url));
    }

    private boolean navigate(Uri uri) {
        String url = uri.toString();
        PaymentReturn.Route route = guard.classify(url);
        if (route == PaymentReturn.Route.LANDING) { done(); return true; }
        if (route == PaymentReturn.Route.RELAY || embedded(url)) return false;
        try {
            String packageName = null;
            if ("intent".equalsIgnoreCase(uri.getScheme())) {
                Intent parsed = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                uri = parsed.getData();
                packageName = parsed.getPackage();
            }
            // The scheme must map to a known payment app, and a package named by an intent: URI must match it.
            String allowed = uri == null ? null : PaymentReturn.appPackage(uri.getScheme());
            if (allowed != null && (packageName == null || allowed.equals(packageName))) {
                Uri app = uri;
                if (!isFinishing()) new AlertDialog.Builder(this).setTitle("打开支付应用？")
                        .setMessage("请在支付应用核对金额。完成后返回，点“" + target.button + "”查看状态。")
                        .setNegativeButton("取消", null).setPositiveButton("打开", (d, w) -> {
                            try { startActivity(new Intent(Intent.ACTION_VIEW, app)
                                    .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(allowed));
                            } catch (Exception e) { notice("未能打开支付应用。请先查看订单状态。"); }
                        }).show();
                return true;
            }
        } catch (Exception ignored) { return true; }
        notice("已拦截不支持的网页跳转。");
        return true;
    }

    /** Returns the four extras MainActivity.onActivityResult reads and closes the page. */
    private void done() {
        if (isFinishing()) return;
        Intent in = getIntent();
        setResult(RESULT_OK, new Intent().putExtra("purpose", target.name())
                .putExtra("trade_no", in.getStringExtra("trade_no"))
                .putExtra("order_id", in.getLongExtra("order_id", 0L))
                .putExtra("order_trade_no", in.getStringExtra("order_trade_no")));
        finish();
    }

    @Override public void onBackPressed() { done(); }

    @Override protected void onDestroy() {
        if (web != null) web.destroy();
        super.onDestroy();
    }

    private void showProblem(String message) {
        problem.setText(message);
        problem.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        web.setVisibility(View.INVISIBLE);
    }

    private void notice(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }
}
