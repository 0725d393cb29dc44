/*
 * Embeds the shop site in a WebView inside a holder column, with a thin progress bar above it and
 * a problem panel that covers the page on errors. Main-frame loads stay in the WebView only for
 * storefront or payment hosts. Payment-app links and outside https links go through a confirmation
 * dialog, and everything else is blocked. A failed load of the home URL gets one alternate-route
 * retry, guarded by a navigation counter. A payment hand-off is tracked across onPause and
 * onResume so the page can be reloaded or notified when the user returns.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URI;

final class WebStorefront {
    /**
     * Appended to the WebView's default user agent in startWeb, so requests from this client carry
     * an extra token the server can see.
     */
    static final String USER_AGENT_TOKEN = "WeilanCommunityWeb/1";

    private final MainActivity app;
    private LinearLayout holder, problem;
    private WebView web;
    private ProgressBar progress;
    private TextView problemText;
    private AlertDialog outgoing;
    private String requestedHome, failedUrl;
    /**
     * Incremented on every home load and whenever a page other than home or resume starts.
     * Deferred callbacks capture it and do nothing if it has changed, so a late retry or resume
     * never acts on a newer page.
     */
    private int navigation;
    /**
     * Limits retryHome to one alternate attempt per loadHome call, and only loadHome resets it.
     */
    private boolean attemptedAlternate;
    /**
     * paymentStarted is set when a payment app is launched, and paymentPaused when the activity
     * pauses after that. onResume acts only when both are true, that is, after the user left for
     * the payment app and came back.
     */
    private boolean paymentStarted;
    private boolean paymentPaused;

    WebStorefront(MainActivity app) { this.app = app; }

    void show(LinearLayout content) {
        // Views are built only on the first show, and later calls move the same holder, so the
        // WebView and its history are kept.
        if (holder == null) create();
        // A view can have only one parent, so the holder is detached from any earlier container
        // before it is added here.
        if (holder.getParent() instanceof ViewGroup) ((ViewGroup) holder.getParent()).removeView(holder);
        content.addView(holder, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private void create() {
        holder = app.column();
        holder.setBackgroundColor(Color.WHITE);
        progress = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal);
        progress.setVisibility(View.GONE);
        holder.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, app.dp(2)));

        problem = app.column();
        problem.setPadding(app.dp(16), app.dp(12), app.dp(16), app.dp(12));
        problemText = app.text("", 14, 0xff222222);
        problem.addView(problemText);
        LinearLayout actions = app.row();
        actions.addView(app.button("返回商城首页", v -> openHome()), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        actions.addView(app.button("浏览器打开首页", v -> app.external(WebStorefrontUrls.HOME)),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        problem.addView(actions);
        problem.setVisibility(View.GONE);
        holder.addView(problem);
        // The problem panel is added before startWeb adds the WebView, so the panel sits above the
        // page and the WebView takes the remaining height with weight 1.
        openHome();
    }

    private void openHome() {
        try {
            if (web == null) startWeb();
            failedUrl = null;
            problem.setVisibility(View.GONE);
            loadHome(WebStorefrontUrls.HOME);
        } catch (RuntimeException e) {
            destroyWeb();
            showProblem("系统 WebView 不可用，可先在浏览器打开商城。");
        }
    }

    private void loadHome(String url) {
        // Bumping the counter invalidates any pending retry or resume callback captured from an
        // earlier load.
        navigation++;
        requestedHome = url;
        attemptedAlternate = false;
        web.loadUrl(url);
    }

    private boolean retryHome(WebView view, WebResourceRequest request) {
        final String failed = request.getUrl().toString();
        // A retry is allowed only once, only while a home load is pending, and only for a GET of
        // the home or resume URL, so a form post is never sent again.
        if (attemptedAlternate || requestedHome == null ||
                !WebStorefrontUrls.retryable(request.getMethod(), failed)) return false;
        attemptedAlternate = true;
        final int held = navigation;
        final String home = requestedHome;
        // The first lambda is checked before acting, so a result that arrives after another
        // navigation, a new WebView or activity teardown is dropped. On success the same home URL
        // is loaded again, and otherwise the failure panel is shown.
        StorefrontRoutes.alternate(app,
                () -> view == web && held == navigation && !app.isFinishing() && !app.isDestroyed(),
                () -> { failedUrl = null; view.loadUrl(home); },
                () -> fail(failed, "暂时无法连接商城，请检查网络后重试。"));
        return true;
    }

    private void startWeb() {
        web = new WebView(app);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access are turned off and mixed content is refused, so a page can pull
        // only https resources.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setUserAgentString(settings.getUserAgentString() + ' ' + USER_AGENT_TOKEN);
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are refused, so each host keeps only its own cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.setBackgroundColor(Color.WHITE);

        web.setDownloadListener((url, ua, cd, mime, length) -> {
            // Only an exact versioned APK path on the storefront host gets a prompt. Any other
            // download is refused with a notice.
            if (WebStorefrontUrls.publicApk(url)) offerPublicDownload(url);
            else app.notice("此文件请在浏览器登录商城后下载。");
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int value) {
                // Progress from a replaced WebView, or progress while the problem panel is shown,
                // is ignored so the bar never reappears over an error.
                if (view != web || problem.getVisibility() == View.VISIBLE) return;
                progress.setProgress(value);
                progress.setVisibility(value < 100 ? View.VISIBLE : View.GONE);
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframes may load only https or about:blank, because returning true cancels any
                // other subframe load.
                if (!request.isForMainFrame()) {
                    return !"https".equalsIgnoreCase(request.getUrl().getScheme()) &&
                            !"about:blank".equals(request.getUrl().toString());
                }
                return navigate(request.getUrl(), request.hasGesture(), view.getUrl());
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (view != web) return;
                // Starting any page other than home or resume clears the pending home load, so a
                // late error for that page cannot trigger retryHome.
                if (!WebStorefrontUrls.retryable("GET", url)) { navigation++; requestedHome = null; }
                // Any page start outside the storefront and payment hosts is stopped here,
                // including redirects that shouldOverrideUrlLoading may not see.
                if (!WebStorefrontUrls.embedded(url)) {
                    view.stopLoading();
                    showProblem("已拦截不属于商城或支付渠道的页面。未重新提交订单。");
                    return;
                }
                // A restart of the URL that just failed keeps the problem panel up, while any
                // other page hides it.
                if (!url.equals(failedUrl)) {
                    problem.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Cookies are written to storage after each storefront page finishes, so the
                // session outlives the process.
                if (view == web && WebStorefrontUrls.storefront(url)) CookieManager.getInstance().flush();
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Certificate errors are always cancelled and never allowed to proceed. The panel
                // is shown only when the error belongs to the current page, not to a subresource.
                handler.cancel();
                if (view == web && error.getUrl().equals(view.getUrl()))
                    fail(error.getUrl(), "网页证书校验失败，连接已停止。");
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (view != web || !request.isForMainFrame()) return;
                int code = error.getErrorCode();
                // Only connection-type errors are retried. A host lookup failure on a GET of the
                // home URL gets one alternate attempt. The same error on a second try, or on any
                // other URL, goes straight to the panel.
                if ((code == WebViewClient.ERROR_CONNECT || code == WebViewClient.ERROR_HOST_LOOKUP ||
                        code == WebViewClient.ERROR_TIMEOUT || code == WebViewClient.ERROR_IO) &&
                        retryHome(view, request)) return;
                fail(request.getUrl().toString(), "无法连接商城或支付页面。若刚提交订单，请先查询订单，不要重复提交。");
            }

            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                                                      WebResourceResponse response) {
                // Statuses below 500 are left to the page. Among 5xx statuses only 502, 503 and
                // 504 are retried, and the others fail at once.
                if (view != web || !request.isForMainFrame() || response.getStatusCode() < 500) return;
                int status = response.getStatusCode();
                if ((status == 502 || status == 503 || status == 504) && retryHome(view, request)) return;
                fail(request.getUrl().toString(), "网页服务暂不可用。若刚提交订单，请先查询订单，不要重复提交。");
            }

            @Override public void onFormResubmission(WebView view, Message stop, Message resend) {
                // Sending the stop message declines the resend, so a reload never posts an order
                // form again.
                stop.sendToTarget();
                app.notice("未重复提交表单。如有需要，请先查询订单。");
            }

            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true reports the crash as handled. The dead WebView is removed, and a
                // new one is created only when the user returns to the home page.
                if (view == web) {
                    destroyWeb();
                    showProblem("网页已关闭。可返回商城首页，不会自动重发订单。");
                }
                return true;
            }
        });
        holder.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }

    private boolean navigate(Uri uri, boolean fromUser, String current) {
        String url = uri.toString();
        // A user tap on a public APK link becomes a download prompt instead of a page load.
        if (fromUser && WebStorefrontUrls.publicApk(url)) {
            offerPublicDownload(url);
            return true;
        }
        // Returning false lets the WebView load storefront and payment pages itself.
        if (WebStorefrontUrls.embedded(url)) return false;
        String scheme = uri.getScheme();
        try {
            String packageName = null;
            if ("intent".equalsIgnoreCase(scheme)) {
                // An intent: URI is unpacked into its data URI and target package. A parse failure
                // lands in the catch, and the link is blocked.
                Intent parsed = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                uri = parsed.getData();
                packageName = parsed.getPackage();
            }
            // A payment app launch needs three things. The scheme must map to a known package, and
            // any package named by the intent must match it. The current page must be a payment
            // page, or a storefront page the user tapped from.
            String allowed = uri == null ? null : PaymentReturn.appPackage(uri.getScheme());
            if (allowed != null && (packageName == null || allowed.equals(packageName)) &&
                    (WebStorefrontUrls.payment(current) ||
                            (fromUser && WebStorefrontUrls.storefront(current)))) {
                Uri target = uri;
                String targetPackage = allowed;
                confirmOutgoing("打开支付应用？",
                        "请在支付应用核对金额。完成后返回商城查询状态。", () -> {
                            try {
                                // The flags are set before launching so the onPause caused by the
                                // app switch marks the payment as paused. A launch failure clears
                                // paymentStarted again.
                                paymentStarted = true;
                                paymentPaused = false;
                                app.startActivity(new Intent(Intent.ACTION_VIEW, target)
                                        .addCategory(Intent.CATEGORY_BROWSABLE)
                                        .setPackage(targetPackage));
                            } catch (Exception e) { paymentStarted = false;
                                app.notice("未能打开支付应用。请先查看订单状态。"); }
                        });
                return true;
            }
        } catch (Exception ignored) { return true; }
        // Any other link opens in the browser only if it is a valid https URL the user tapped, and
        // everything else is blocked with a notice.
        URI external = WebStorefrontUrls.https(url);
        if (external != null && fromUser) confirmOutgoing("在浏览器打开链接？",
                "你将离开微蓝社区，前往 " + external.getHost(), () -> app.external(url));
        else app.notice("已拦截不支持的网页跳转。");
        return true;
    }

    private void offerPublicDownload(String url) {
        confirmOutgoing("打开官方下载？",
                "将在浏览器打开微蓝社区的 APK 下载链接。", () -> app.external(url));
    }

    private void confirmOutgoing(String title, String message, Runnable action) {
        // No dialog is shown while the activity is finishing or inactive, and a request made while
        // a dialog is showing is dropped.
        if (app.isFinishing() || !app.active) return;
        if (outgoing != null && outgoing.isShowing()) return;
        outgoing = new AlertDialog.Builder(app).setTitle(title).setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("打开", (d, w) -> action.run()).show();
        NativeStyle.dialog(app, outgoing);
    }

    private void fail(String url, String message) {
        // Recording the failed URL lets onPageStarted keep the panel up if that same URL starts
        // again.
        failedUrl = url;
        showProblem(message);
    }

    private void showProblem(String message) {
        problemText.setText(message);
        problem.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the views' layout space, so nothing shifts when they are shown again.
        progress.setVisibility(View.INVISIBLE);
        if (web != null) web.setVisibility(View.INVISIBLE);
    }

    boolean back() {
        // Returning false while the panel is shown, or when there is no history, leaves the back
        // press to the caller.
        if (problem != null && problem.getVisibility() == View.VISIBLE) return false;
        if (web != null && web.canGoBack()) { web.goBack(); return true; }
        return false;
    }

    void onPause() {
        if (paymentStarted) paymentPaused = true;
        if (web != null) web.onPause();
    }

    void onResume() {
        StorefrontRoutes.expire();
        if (web == null) return;
        web.onResume();
        // Both flags are cleared together, so one return from the payment app triggers this block
        // at most once.
        if (paymentStarted && paymentPaused) {
            paymentPaused = false;
            paymentStarted = false;
            WebView target = web;
            int held = navigation;
            // After 600 ms the WebView, the navigation count, the activity state and tab 0 are all
            // checked again. On a payment page the resume URL is loaded. On the home or resume
            // URL, a weilan-payment-resume window event is dispatched for the page to handle.
            app.handler.postDelayed(() -> {
                if (target != web || held != navigation || !app.active || app.tab != 0) return;
                String current = web.getUrl();
                if (WebStorefrontUrls.payment(current)) loadHome(WebStorefrontUrls.RESUME);
                else if (WebStorefrontUrls.retryable("GET", current))
                    web.evaluateJavascript("if(location.origin==='" + WebStorefrontUrls.ORIGIN +
                            "'&&location.pathname==='/'){window.dispatchEvent(new Event('weilan-payment-resume'));}", null);
            }, 600);
        }
    }

    private void destroyWeb() {
        if (web == null) return;
        WebView old = web;
        // The field is cleared first, so callbacks that compare their view with web ignore
        // anything the old WebView still reports.
        web = null;
        holder.removeView(old);
        old.stopLoading();
        old.destroy();
    }

    void destroy() {
        if (outgoing != null) outgoing.dismiss();
        destroyWeb();
    }
}
