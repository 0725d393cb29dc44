/*
 * Builds a single-activity shop client entirely in code: a top bar, a status line, a swappable
 * body and a four-tab bottom bar, with storefront, orders, support and account screen objects
 * drawing into the body when choose switches tabs. Network work goes through request, which runs
 * it on a three-thread pool and posts the result back to the main thread, dropping it if the tab
 * has changed since the call. Launch intents and activity results route to the right tab, dialog
 * or screen. Profile image uploads keep pending state between pickProfileImage and
 * onActivityResult. A polling runnable recreates the activity whenever the API origin changes
 * while resumed.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    static final int BG = 0xfff5f6f8;
    static final int BLUE = 0xff1677ff;
    static final int INK = 0xff222222;
    static final int MUTED = 0xff667085;
    /**
     * menu maps index 0 to messageMenu and every other index to about, so reordering this array
     * changes which action each item opens.
     */
    static final String[] CUSTOMER_MENU = {
        "消息通知", "关于微蓝社区"
    };

    /**
     * Shared by every request, the domain check and image uploads; onDestroy calls shutdownNow on
     * it, so queued work is discarded when the activity dies.
     */
    final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * Runs on the main looper, so request results and watchOrigin ticks touch views on the UI
     * thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    NativeApi api;
    NativeImages images;
    /**
     * Captured in onCreate; request pins each call to it through expectOrigin, and watchOrigin
     * compares it with the live origin, so a mismatch rebuilds the activity and recaptures it.
     */
    String storefrontOrigin;

    // Recreates the activity once the storefront origin changes; polls while active.
    private final Runnable watchOrigin = new Runnable() {
        @Override public void run() {
            // Stops the loop after onPause; onResume removes any pending copy before posting, so
            // only one loop runs at a time.
            if (!active) return;
            // recreate runs onCreate again, which reads the new origin and rebuilds every screen
            // and the API wrapper.
            if (!storefrontOrigin.equals(api.origin())) {
                recreate(); return;
            }
            // Checks every three seconds while the activity is active.
            handler.postDelayed(this, 3_000L);
        }
    };
    StorefrontScreen storefront;
    OrdersScreen orders;
    SupportScreen support;
    AccountScreen account;
    NativeSupportNotifications supportNotifications;

    LinearLayout shell, top, body, nav;
    TextView title, status;
    /**
     * generation is bumped by every choose call; request captures it so results that arrive after
     * a tab switch are ignored.
     */
    int tab = 0, generation = 0;
    boolean active = false;
    /**
     * Both cache fields are written only after a successful response and keep their old values
     * when a request fails.
     */
    boolean lastResponseCached = false;
    long lastResponseCacheAgeMillis = 0L;
    /**
     * An empty string means no profile picker is outstanding; pickProfileImage refuses to start
     * another until completeProfilePicker clears it.
     */
    String pendingProfileUpload = "";
    /**
     * Consumed once by the result for request code 52, then set back to null.
     */
    PanelChatDialog pendingPanelChat;
    int pendingProfileSession;
    BooleanSupplier pendingProfileOrigin;
    Runnable pendingProfileSuccess;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Resize mode makes the keyboard shrink the window rather than cover the input fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        NativeMerchantNotices.createChannel(this);
        api = new NativeApi(this);
        storefrontOrigin = api.origin();
        // When the API reports force-direct mode, the direct-only flag is switched off once at
        // startup.
        if (api.isForceDirect()) api.setDirectOnly(false);
        images = new NativeImages(this, api);
        storefront = new StorefrontScreen(this);
        orders = new OrdersScreen(this);
        support = new SupportScreen(this);
        supportNotifications = new NativeSupportNotifications(this);
        account = new AccountScreen(this);

        shell = column(); shell.setBackgroundColor(BG);
        // Pads the root by the system bar insets and consumes them, so child views do not apply
        // the same insets a second time.
        shell.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        top = row(); top.setPadding(dp(18), dp(12), dp(12), dp(8));
        title = text("微蓝社区", 23, INK); title.setTypeface(null, Typeface.BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        top.addView(button("更多", v -> menu()));
        shell.addView(top);
        status = text("正在连接", 12, MUTED); status.setMaxLines(2);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setPadding(dp(18), 0, dp(18), dp(8));
        shell.addView(status);
        // A height of 0 with weight 1 gives the body all the space left between the status line
        // and the bottom bar.
        body = column(); shell.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        nav = row(); nav.setPadding(dp(4), dp(4), dp(4), dp(4)); nav.setBackgroundColor(Color.WHITE);
        shell.addView(nav); setContentView(shell);
        // A launch flagged open_support is routed by handleIntent, which always picks tab 2 or 3;
        // otherwise the saved tab is restored, defaulting to 0.
        Intent launch = getIntent();
        if (launch != null && launch.getBooleanExtra("open_support", false)) {
            handleIntent(launch);
        } else {
            choose(saved == null ? 0 : saved.getInt("tab", 0));
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the original launch
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    void openPaymentStatus(PaymentReturn.Target target, String tradeNo,
            long orderId, String orderTradeNo) {
        // Trade numbers that PaymentReturn.trade rejects become empty strings, so every branch
        // below only compares against empty.
        tradeNo = PaymentReturn.trade(tradeNo) ? tradeNo : "";
        orderTradeNo = PaymentReturn.trade(orderTradeNo) ? orderTradeNo : "";
        switch (target) {
            // The follow-up action is stored on the account screen before switching to tab 3. A
            // positive orderId opens that order's detail; otherwise the order is looked up by its
            // trade reference.
            case ACCOUNT_ORDER: {
                String reference = orderTradeNo;
                account.paymentStatus = () -> {
                    if (orderId > 0L) {
                        new PanelOrdersDialog(this).detailAfterPayment(orderId);
                    } else {
                        new PanelOrdersDialog(this).openAfterPayment(reference);
                    }
                };
                choose(3);
                break;
            }
            case RECHARGE: {
                String trade = tradeNo;
                account.paymentStatus = () ->
                        new PanelLedgerDialog(this).open(trade);
                choose(3);
                break;
            }
            case STOREFRONT:
                // The orders search uses the order trade number and falls back to the payment
                // trade number. For example, an empty order number with trade number "T1" searches
                // "T1" and, with no orderId, also records "T1" as the pending return trade.
                orders.keyword = orderTradeNo.isEmpty()
                        ? tradeNo : orderTradeNo;
                orders.pageNumber = 1;
                orders.returnLookup = true;
                orders.pendingReturnTrade =
                        orderId <= 0L ? orders.keyword : "";
                orders.pendingOrderReference = orderTradeNo;
                // The orders tab is shown first, so opening a specific order happens on top of the
                // rebuilt list.
                choose(1);
                if (orderId > 0L) orders.open(orderId);
                break;
            case REGISTRATION:
                // A registration result is only shown when a valid trade number came back.
                if (!tradeNo.isEmpty()) {
                    new SiteRegistrationDialog(this).showResult(tradeNo);
                }
                break;
            default:
                break;
        }
    }

    void handleIntent(Intent intent) {
        if (intent == null) return;
        if (intent.getBooleanExtra("open_support", false)) {
            // The flag is removed so a later pass over the same Intent object does not route to
            // support again.
            intent.removeExtra("open_support");
            if ("panel".equals(intent.getStringExtra("support_channel"))) {
                String target = intent.getStringExtra("target_url");
                // Accepts only a path of the form /panel/chat/<id> with an optional query. For
                // example, "/panel/chat/ab_1?x=2" yields "ab_1", and anything else, including a
                // null target, leaves the chat id empty.
                Matcher chat = Pattern.compile(
                        "^/panel/chat/([a-zA-Z0-9_-]+)(?:\\?.*)?$")
                        .matcher(target == null ? "" : target);
                account.notificationChat = chat.find()
                        ? chat.group(1) : "";
                choose(3);
            } else {
                String target = intent.getStringExtra("target_url");
                // Every channel other than "panel" goes to the support tab with the session that
                // SupportNotificationTarget extracts from the target.
                support.notificationSession =
                        SupportNotificationTarget.session(target);
                choose(2);
            }
        }
    }

    /**
     * Only the tab index survives recreation; each screen rebuilds its own content when choose
     * runs again.
     */
    @Override protected void onSaveInstanceState(Bundle out) { super.onSaveInstanceState(out); out.putInt("tab", tab); }
    @Override protected void onResume() {
        super.onResume(); active = true;
        // Removing before posting keeps repeated resumes from starting parallel polling loops.
        handler.removeCallbacks(watchOrigin);
        handler.post(watchOrigin);
        // Checks for a domain update in the background on every resume; if the origin changes,
        // watchOrigin notices it on a later tick.
        io.execute(api::checkForDomainUpdate);
        support.resume(); supportNotifications.resume();
        NativeMerchantNotices.foreground(this);
    }
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused && supportNotifications != null) {
            supportNotifications.maybeOfferFirstOpen();
        }
    }
    /**
     * Clearing active makes the next watchOrigin tick exit without rescheduling.
     */
    @Override protected void onPause() { active = false; support.pause(); super.onPause(); }
    /**
     * Removing all callbacks stops queued request results and watchOrigin from touching views
     * after destruction; shutdownNow interrupts work that is still running.
     */
    @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); io.shutdownNow(); images.close(); super.onDestroy(); }
    @Override public void onBackPressed() {
        // On the account tab the screen's own panel navigation handles Back first. Any other tab
        // returns to the home tab, and only the home tab asks before finishing.
        if (tab == 3 && account.panelBack()) return;
        if (tab != 0) { choose(0); return; }
        new AlertDialog.Builder(this).setMessage("退出商城？")
                .setNegativeButton("继续浏览", null)
                .setPositiveButton("退出", (d, i) -> finish()).show();
    }

    void choose(int index) {
        // Support polling and pending image loads for the old tab are stopped, and generation is
        // bumped so its in-flight request results are dropped. The bottom bar is rebuilt on every
        // call so the selected label gets the highlight colour.
        support.pause(); images.cancelPending(); tab = index; generation++;
        body.removeAllViews(); nav.removeAllViews();
        String[] labels = {"首页", "订单", "客服", "账户"};
        for (int i = 0; i < 4; i++) {
            int target = i;
            Button item = button(labels[i], v -> choose(target));
            item.setTextColor(i == index ? BLUE : MUTED);
            nav.addView(item, new LinearLayout.LayoutParams(0, dp(48), 1));
        }
        title.setText(labels[index]);
        // The home tab hides the top bar, status line and bottom bar and uses a full-bleed colour
        // with the light-status-bar flag cleared; the other tabs restore the chrome and set the
        // flag.
        top.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
        status.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
        nav.setVisibility(index == 0 ? View.GONE : View.VISIBLE);
        shell.setBackgroundColor(index == 0 ? 0xff4f46e5 : BG);
        body.setBackgroundColor(BG);
        getWindow().setStatusBarColor(index == 0
                ? 0xff4f46e5 : BG);
        getWindow().setNavigationBarColor(Color.WHITE);
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        if (index == 0) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        if (index == 0) storefront.show();
        else if (index == 1) orders.show();
        else if (index == 2) support.show();
        else account.show();
    }

    /**
     * Only acts while tab 3 is selected. It hides all chrome; the account home uses one colour for
     * the body and both system bars, while inner account pages use a second body colour with white
     * system bars. Both bars are flagged light.
     */
    void accountChrome(boolean accountHome) {
        if (tab != 3) return;
        top.setVisibility(View.GONE);
        status.setVisibility(View.GONE);
        nav.setVisibility(View.GONE);
        int color = accountHome ? 0xffeef2f6 : 0xfff2f3f7;
        body.setBackgroundColor(color);
        shell.setBackgroundColor(color);
        getWindow().setStatusBarColor(
                accountHome ? color : Color.WHITE);
        getWindow().setNavigationBarColor(
                accountHome ? color : Color.WHITE);
        int flags = getWindow().getDecorView()
                .getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Work runs on a pool thread; Result and Failure are always called on the main thread.
     */
    interface Work { JSONObject run() throws Exception; }
    interface Result { void done(JSONObject json) throws Exception; }
    interface Failure { void fail(Exception exception); }

    /**
     * By default a failure shows the error dialog without a retry button.
     */
    void request(String loading, Work work, Result done) {
        request(loading, work, done, e -> showError(e, null));
    }

    void request(String loading, Work work, Result done, Failure failure) {
        // Captured on the calling thread before the work is queued, to compare against generation
        // when the result is posted back.
        int expected = generation;
        status.setText(loading + "…");
        io.execute(() -> {
            JSONObject result = null;
            boolean cached = false;
            long cacheAge = 0L;
            Exception error = null;
            // The API is pinned to the activity's origin for the length of the work and unpinned
            // in finally even on failure, because pool threads are reused by later requests.
            api.expectOrigin(storefrontOrigin);
            try {
                result = work.run();
                // The cache flags are read on the same thread straight after the work, so they
                // describe the last API call the work made.
                cached = api.getLastFromCache();
                cacheAge = api.getLastCacheAgeMillis();
            } catch (Exception e) {
                error = e;
                cacheAge = 0L;
            } finally {
                api.clearExpectedOrigin();
            }
            final JSONObject value = result;
            final Exception err = error;
            final boolean servedFromCache = cached;
            final long servedCacheAge = cacheAge;
            handler.post(() -> {
                // Drop responses that arrive after the screen has been switched.
                if (isFinishing() || isDestroyed() || expected != generation) return;
                // Failures keep the previous cache fields and hand the exception to the caller's
                // Failure.
                if (err != null) {
                    status.setText("请求失败 · 可重试");
                    failure.fail(err);
                    return;
                }
                lastResponseCached = servedFromCache;
                lastResponseCacheAgeMillis = servedCacheAge;
                // The cache age is shown in whole minutes with a floor of 1. For example, 150000
                // ms shows 2 and 30000 ms shows 1.
                status.setText(servedFromCache
                        ? "离线缓存 · " + Math.max(
                        1, servedCacheAge / 60_000L)
                        + "分钟前 · 价格库存以提交校验为准"
                        : "已连接");
                status.setTextColor(servedFromCache ? 0xffb45309
                        : MUTED);
                // A null result is replaced by an empty object so callbacks need no null check;
                // exceptions thrown by the callback go to the error dialog.
                try { done.done(value == null ? new JSONObject() : value); }
                catch (Exception e) { showError(e, null); }
            });
        });
    }

    /**
     * The trigger is disabled while the request runs and re-enabled on success or failure, which
     * blocks double submission.
     */
    void mutate(Button trigger, String loading, Work work, Result done) {
        trigger.setEnabled(false);
        request(loading, work, response -> { trigger.setEnabled(true); done.done(response); },
                error -> { trigger.setEnabled(true); showError(error, null); });
    }

    void showError(Exception error, Runnable retry) {
        String message = error(error);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("操作未完成").setMessage(message).setNegativeButton("关闭", null);
        // The retry button is only added when a retry action is given.
        if (retry != null) dialog.setPositiveButton("重试（仅此读取）", (d, i) -> retry.run());
        NativeStyle.dialog(this, dialog.show());
    }

    /**
     * Turns an exception into one user-facing line: it unwraps reflection wrappers, prefers the
     * server's field errors, then its message, then the exception text, then a fixed network
     * message.
     */
    String error(Exception error) {
        // Unwraps InvocationTargetException chains such as those raised through invokeApi,
        // stopping at the first cause that is not one.
        Throwable root = error;
        while (root.getCause() != null && root instanceof InvocationTargetException) root = root.getCause();
        if (root instanceof NativeApi.ApiException) {
            JSONObject data = ((NativeApi.ApiException) root).json;
            if (data != null) {
                JSONObject errors = data.optJSONObject("errors");
                if (errors != null) {
                    Iterator<String> keys = errors.keys();
                    // Only the first key of "errors" and the first entry of its array are used.
                    // For example, {"errors":{"email":["taken"]}} gives "taken".
                    if (keys.hasNext()) {
                        JSONArray values = errors.optJSONArray(keys.next());
                        if (values != null && values.length() > 0) return values.optString(0);
                    }
                }
                // Without usable field errors, the server's "message" is used, falling back to the
                // exception's own message.
                return data.optString("message", root.getMessage());
            }
        }
        return root.getMessage() == null ? "网络暂不可用，请检查线路后重试。" : root.getMessage();
    }

    /**
     * Takes alternating keys and values. For example, obj("a", 1, "b", 2) gives {"a":1,"b":2}. A
     * JSONException stops the loop, keeping the pairs already added.
     */
    JSONObject obj(Object... values) {
        JSONObject value = new JSONObject();
        try { for (int i = 0; i < values.length; i += 2) value.put(String.valueOf(values[i]), values[i + 1]); }
        catch (JSONException ignored) {}
        return value;
    }

    /**
     * Never returns null, so callers can iterate the result directly even when the object or key
     * is missing.
     */
    JSONArray array(JSONObject object, String key) {
        JSONArray value = object == null ? null : object.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Encodes as UTF-8 form data; any exception yields an empty string.
     */
    String enc(String raw) { try { return URLEncoder.encode(raw, "UTF-8"); } catch (Exception e) { return ""; } }
    /**
     * Converts density-independent pixels to pixels with rounding. For example, 18 at density 2.75
     * is 49.5, which rounds to 50.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }
    TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setPadding(0, dp(5), 0, dp(5)); return view; }
    TextView heading(String value) { TextView view = text(value, 19, INK); view.setTypeface(null, Typeface.BOLD); return view; }
    /**
     * Both minimum-height setters are called so the 42dp floor holds for the Button's text minimum
     * and for the View minimum.
     */
    Button button(String value, View.OnClickListener click) {
        Button item = NativeStyle.button(this, value, 14, BLUE, 0xffeef4ff, 10, click);
        item.setMinHeight(dp(42));
        item.setMinimumHeight(dp(42));
        return item;
    }
    /**
     * The field carries its own layout params with vertical margins, so callers can add it without
     * passing params.
     */
    EditText input(String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint); field.setTextSize(15); field.setTextColor(INK);
        field.setHintTextColor(0xff98a2b3); field.setInputType(type);
        field.setPadding(dp(12), dp(11), dp(12), dp(11));
        field.setMinHeight(dp(44));
        NativeStyle.round(this, field, 0xfff8fafc, 10, 0xffe4e7ec);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(5), 0, dp(7)); field.setLayoutParams(params);
        return field;
    }
    /**
     * Adds the card to the parent before returning it, so the caller only fills in the content.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout layout = column(); layout.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(dp(14)); layout.setBackground(drawable);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.setMargins(0, dp(5), 0, dp(7));
        parent.addView(layout, params); return layout;
    }
    ScrollView scroll(LinearLayout content) { ScrollView view = new ScrollView(this); view.setFillViewport(true); view.addView(content); return view; }
    /**
     * Adds a scroll view filling the body and returns its padded inner column for the screen to
     * fill; fill-viewport stretches short content to full height.
     */
    LinearLayout page() { LinearLayout page = column(); page.setPadding(dp(14), dp(4), dp(14), dp(14)); body.addView(scroll(page), new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); return page; }
    TextView html(String value) { return NativeRichText.view(this, value); }
    void notice(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
    /**
     * The action runs only on the confirm button; cancelling does nothing.
     */
    void confirm(String title, String message, Runnable confirmed) {
        NativeStyle.dialog(this, new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton("确认", (dialog, which) -> confirmed.run()).show());
    }
    void external(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // The browsable category limits handlers to apps that accept browser-style links; any
            // failure to start, including a malformed URL, shows a toast instead of crashing.
            intent.addCategory(Intent.CATEGORY_BROWSABLE); startActivity(intent);
        } catch (Exception ignored) { notice("没有可打开此链接的应用"); }
    }
    void menu() {
        NativeStyle.dialog(this,
                new AlertDialog.Builder(this).setTitle("更多")
                .setItems(CUSTOMER_MENU, (d, i) -> {
                    if (i == 0) messageMenu();
                    else about();
                }).show());
    }

    /**
     * Shows the package's version name, or only the app name when the lookup fails or versionName
     * is null or empty.
     */
    private void about() {
        String version = "";
        try {
            PackageInfo info = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        NativeStyle.dialog(this,
            new AlertDialog.Builder(this)
                .setTitle("关于微蓝社区")
                .setMessage(version == null || version.isEmpty()
                    ? "微蓝社区" : "微蓝社区 · 版本 " + version)
                .setPositiveButton("关闭", null)
                .show());
    }

    /**
     * Item 0 opens the merchant notice activity and item 1 opens the support reply settings; the
     * neutral button goes to the system notification settings.
     */
    private void messageMenu() {
        NativeStyle.dialog(this,
                new AlertDialog.Builder(this).setTitle("消息通知")
                .setItems(new String[]{"店铺公告", "客服回复提醒"},
                (d, i) -> {
                    if (i == 0) {
                        startActivity(new Intent(this,
                                NativeMerchantNoticeActivity.class));
                    } else {
                        notificationMenu();
                    }
                })
                .setNeutralButton("系统通知设置",
                        (d, i) -> NativeMerchantNotices
                                .openNotificationSettings(this))
                .setNegativeButton("关闭", null)
                .show());
    }
    void notificationMenu() { supportNotifications.show(); }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        super.onRequestPermissionsResult(requestCode, permissions, result);
        // Results for PERMISSION_REQUEST go to the support notifications helper; if the first
        // permission was granted, merchant notices are refreshed for the foreground.
        if (requestCode == NativeSupportNotifications.PERMISSION_REQUEST) {
            supportNotifications.permissionResult(result);
            if (result.length > 0 && result[0]
                    == PackageManager.PERMISSION_GRANTED) {
                NativeMerchantNotices.foreground(this);
            }
        }
    }
    @Override protected void onActivityResult(
            int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        // PaymentReturn.REQUEST carries a payment return. It is acted on only with RESULT_OK, data
        // and a purpose that PaymentReturn.Target.parse accepts, and the early return keeps it
        // from reaching the handlers below.
        if (requestCode == PaymentReturn.REQUEST) {
            if (result == RESULT_OK && data != null) {
                PaymentReturn.Target target = PaymentReturn.Target.parse(
                        data.getStringExtra("purpose"));
                if (target != null) {
                    openPaymentStatus(target,
                            data.getStringExtra("trade_no"),
                            data.getLongExtra("order_id", 0L),
                            data.getStringExtra("order_trade_no"));
                }
            }
            return;
        }
        // The file-save helper gets the next look and returns true when it consumed the result.
        if (NativeFileSave.result(this, requestCode, result, data)) return;
        if (requestCode == 53) {
            completeProfilePicker(result, data);
            return;
        }
        if (requestCode == 52) {
            // The pending chat dialog is cleared before checking the outcome, so a cancelled pick
            // does not leave a stale dialog for the next one.
            PanelChatDialog dialog = pendingPanelChat;
            pendingPanelChat = null;
            if (dialog != null && result == RESULT_OK
                    && data != null && data.getData() != null) {
                dialog.selectedImage(data.getData());
            }
            return;
        }
        // The remaining request codes need a successful result with a content Uri; only 51 is
        // handled, by the support screen.
        if (result != RESULT_OK || data == null || data.getData() == null)
            return;
        Uri uri = data.getData();
        if (requestCode == 51
        ) support.selectedImage(uri);
    }

    /**
     * Snapshots and then clears the pending picker state first, so a new pick can start even if
     * this one is cancelled or fails.
     */
    void completeProfilePicker(int result, Intent data) {
        String kind = pendingProfileUpload;
        int session = pendingProfileSession;
        BooleanSupplier profileOrigin = pendingProfileOrigin;
        Runnable success = pendingProfileSuccess;
        pendingProfileUpload = "";
        pendingProfileOrigin = null;
        pendingProfileSuccess = null;
        // Proceeds only for an outstanding pick that returned an image Uri.
        if (!(kind.isEmpty() || result != RESULT_OK || data == null
                || data.getData() == null)) {
            // Still the same signed-in account and origin as when the picker was opened.
            BooleanSupplier current = () -> account != null
                    && account.dashboard != null
                    && account.sessionVersion == session
                    && (profileOrigin == null
                    || profileOrigin.getAsBoolean());
            // The same check runs before the confirmation, after it is accepted and when the
            // upload returns, because the account or origin can change during each wait.
            if (!current.getAsBoolean()) return;
            Uri uri = data.getData();
            // A kind containing "logo" selects the site-logo wording; every other kind uses the
            // payment-code wording.
            confirm("上传图片", "确认将所选图片上传到本站作为"
                    + (kind.contains("logo") ? "站点Logo" : "收款二维码")
                    + "？", () -> {
                if (!current.getAsBoolean()) return;
                request("上传账户图片", () -> {
                            // Image preparation runs on the pool thread; the bytes are always sent
                            // as profile.jpg with type image/jpeg.
                            byte[] image = UploadImage.prepare(this, uri);
                            return api.upload(kind, "file",
                                "profile.jpg", "image/jpeg", image);
                        }, response -> {
                            // A stale result is ignored silently; otherwise the caller's success
                            // action runs, or a toast when none was given.
                            if (!current.getAsBoolean()) return;
                            if (success != null) success.run();
                            else notice("图片上传成功");
                        }, error -> {
                            if (current.getAsBoolean()) showError(error, null);
                        });
            });
        }
    }

    void pickProfileImage(String kind) {
        pickProfileImage(kind, null, null);
    }

    void pickProfileImage(String kind, BooleanSupplier current,
            Runnable success) {
        // Ignored without a loaded dashboard or while another profile pick is pending.
        if (account == null || account.dashboard == null
                || !pendingProfileUpload.isEmpty()) return;
        pendingProfileUpload = kind;
        // The session version is recorded so completeProfilePicker can reject a result that
        // arrives after the account changed.
        pendingProfileSession = account.sessionVersion;
        pendingProfileOrigin = current;
        pendingProfileSuccess = success;
        // The document picker offers any image type, narrowed to JPEG, PNG and WebP by the extra
        // MIME list.
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        picker.setType("image/*");
        picker.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
            "image/jpeg", "image/png", "image/webp"
        });
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(picker, 53);
        } catch (ActivityNotFoundException e) {
            // Without a picker app, the pending state is cleared at once so later picks are not
            // blocked.
            pendingProfileUpload = "";
            pendingProfileOrigin = null;
            pendingProfileSuccess = null;
            notice("找不到可用的图片选择器");
        }
    }

    /**
     * Reads the whole stream into memory in 8192-byte chunks; try-with-resources closes both
     * streams on every path.
     */
    byte[] readUri(
            Uri source, int maximum) throws Exception {
        try (InputStream input = getContentResolver().openInputStream(source);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // A null stream from the content resolver is reported as a read failure.
            if (input == null) throw new IOException("无法读取文件");
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Checks before writing, so exactly maximum bytes is allowed. For example, with
                // maximum 10000 the first 8192 bytes pass, and the next chunk would make 16384, so
                // it throws.
                if (output.size() + read > maximum) throw new IOException("文件超过允许大小");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    // Calls a NativeApi method by name, unwrapping the exception it throws.
    Object invokeApi(String method, Class<?>[] types, Object... values) throws Exception {
        // getMethod only finds public methods whose parameter types match types exactly, including
        // those declared by NativeApi's superclasses.
        try {
            Method target = this.api.getClass().getMethod(method, types);
            return target.invoke(this.api, values);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A checked or runtime cause is rethrown as is; a cause that is an Error stays
            // wrapped, and error() unwraps it for display.
            if (cause instanceof Exception) throw (Exception) cause;
            throw e;
        } catch (NoSuchMethodException e) {
            // A missing method becomes an IOException with a readable message, so the normal
            // request failure path shows it in the error dialog.
            throw new IOException("网络层尚未实现 " + method + "，该功能暂不可用");
        }
    }
}
