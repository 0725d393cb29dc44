/*
 * Runs the account tab of the activity: it shows either a login card or the signed-in panel in one
 * host frame, and drives login, registration, logout, session clearing, profile, password and
 * recharge flows against the panel API. Every async request is made through activity.request, and
 * its callbacks check sessionVersion, the current tab or ownsPanel before touching views, so
 * replies from superseded sessions or replaced pages are dropped. The dashboard JSON is the single
 * signed-in flag: redraw renders the login card when it is null and a NativePanelHome otherwise.
 * openPanelRoute maps route names to page classes that draw into containers handed out by
 * panelHome.navigate.
 */
package com.calvilin.client;

import static android.text.InputType.TYPE_CLASS_NUMBER;
import static android.text.InputType.TYPE_CLASS_TEXT;
import static android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Owns the account tab's views and session state; every method here expects to run on the UI
 * thread except the supplier lambdas passed to activity.request.
 */
final class AccountScreen {
  final MainActivity activity;

  /**
   * Bumped whenever a new session attempt starts or the session is dropped; callbacks capture the
   * value at request time and ignore their result once it has moved on.
   */
  volatile int sessionVersion;
  /**
   * Last dashboard response that contained a "user" object; non-null means signed in, and redraw
   * chooses the login card or the panel from it.
   */
  JSONObject dashboard;
  FrameLayout host;
  LinearLayout page;
  /**
   * The login form currently shown, or null once the panel or password help page replaced it;
   * submitLogin's error path compares against it.
   */
  NativeLoginView loginView;
  /**
   * One-shot chat id consumed by the next show(); after a confirmed session it opens that
   * conversation instead of the pending payment status.
   */
  String notificationChat;
  NativePanelHome panelHome;

  AccountScreen(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * One-shot action queued for when the signed-in panel is visible; logout and clearLocalSession
   * discard it.
   */
  Runnable paymentStatus;

  void showPaymentStatus() {
    // Runs only when the tab is 3, a dashboard is loaded and an action is queued.
    if (activity.tab != 3 || dashboard == null || paymentStatus == null) return;
    Runnable run = paymentStatus;
    // Cleared before running so a nested call from inside the action cannot run it a second time.
    paymentStatus = null;
    run.run();
  }

  void show() {
    // Starting a new version invalidates any dashboard reply still pending from an earlier show()
    // or login.
    int version = ++sessionVersion;
    String notification = notificationChat;
    notificationChat = null;
    host = new FrameLayout(activity);
    activity.body.addView(host, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // Draws immediately from the cached dashboard, then corrects the view once the server confirms
    // or rejects the session.
    redraw();
    activity.request("验证账户会话", () -> activity.api.get("/panel/api/dashboard"), data -> {
      if (version != sessionVersion || activity.tab != 3) return;
      // A reply without "user" means no session; the view only redraws if it was showing the
      // panel.
      if (data.optJSONObject("user") == null) {
        if (dashboard != null) { dashboard = null; redraw(); }
        return;
      }
      dashboard = data;
      redraw();
      // A pending notification chat takes priority; the queued payment status then stays queued
      // for a later call.
      if (notification != null) panelChat(notification, 0, null);
      else showPaymentStatus();
    }, error -> {
      if (version != sessionVersion || activity.tab != 3) return;
      // Only a 401 ends the cached session; other errors such as network failures keep the panel
      // as drawn.
      if (error instanceof NativeApi.ApiException
          && ((NativeApi.ApiException) error).status == 401
          && dashboard != null) {
        dashboard = null;
        redraw();
      }
    });
  }

  void redraw() {
    if (host == null) return;
    // Any previous login card, help page or panel is discarded; panelHome is reset so ownsPanel
    // rejects callbacks aimed at the old panel.
    host.removeAllViews();
    panelHome = null;
    activity.accountChrome(dashboard == null);
    if (dashboard == null) loginCard();
    else {
      // Clearing loginView makes pending login error callbacks stop touching the removed form.
      loginView = null;
      page = null;
      panelHome = new NativePanelHome(this);
      panelHome.show();
    }
  }

  void loginCard() {
    loginView = new NativeLoginView(this);
    page = loginView.card;
    host.addView(loginView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // Focus goes to the card's content rather than a text field, and together with the hidden
    // soft-input mode and the explicit hide below, the keyboard stays closed until the user taps a
    // field.
    loginView.content.requestFocus();
    activity.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    InputMethodManager input = (InputMethodManager)
        activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    input.hideSoftInputFromWindow(host.getWindowToken(), 0);
  }

  /** Trims the username and leaves the password bytes exactly as typed. */
  void submitLogin(NativeLoginView form) {
    // A disabled submit button means a login is already running; this blocks double submission.
    if (!form.submit.isEnabled()) return;
    String username = form.username.getText().toString().trim();
    String password = form.password.getText().toString();
    form.username.setError(null);
    form.password.setError(null);
    // A username over 255 characters gets the same field error as an empty one.
    if (username.isEmpty() || username.length() > 255 || password.isEmpty()) {
      if (username.isEmpty() || username.length() > 255) {
        form.username.setError("请输入用户名");
      }
      if (password.isEmpty()) form.password.setError("请输入密码");
      form.showError("请填写用户名和密码");
      return;
    }
    form.error.setVisibility(View.GONE);
    form.busy(true);
    // Invalidates any pending show() verification so it cannot overwrite the result of this login.
    sessionVersion++;
    activity.request("登录并确认账户", () -> {
      // The login POST and the dashboard check run in one background call; the login only counts
      // when the dashboard then returns a user.
      activity.api.postForm("/panel/login", activity.obj(
          "login", username, "password", password));
      JSONObject data;
      try {
        data = activity.api.get("/panel/api/dashboard");
      } catch (NativeApi.ApiException error) {
        // A 401 from the dashboard after posting credentials is turned into a readable
        // wrong-credentials message; other API errors pass through unchanged.
        if (error.status == 401) {
          throw new java.io.IOException("账号或密码错误，请重新输入。", error);
        }
        throw error;
      }
      if (data.optJSONObject("user") == null) {
        throw new java.io.IOException("请检查用户名和密码后重试");
      }
      return data;
    }, data -> {
      form.busy(false);
      // The password field is emptied only after success so a failed attempt keeps it for a retry.
      form.password.setText("");
      dashboard = data;
      redraw();
      showPaymentStatus();
    }, error -> {
      // If the form was replaced in the meantime (help page, panel, redraw), the error is dropped.
      if (loginView != form) return;
      form.busy(false);
      form.showError(activity.error(error));
    });
  }

  /** Replaces the login card with the password help page. */
  void forgotPassword() {
    if (host == null) return;
    // Nulling loginView makes a still-running login's error callback ignore the removed form.
    loginView = null;
    host.removeAllViews();
    activity.accountChrome(true);
    host.addView(new NativePasswordHelpView(this),
        new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
  }

  void register() {
    LinearLayout box = activity.column();
    box.setPadding(activity.dp(18), 0, activity.dp(18), activity.dp(12));
    box.addView(activity.text("创建账户，便于管理订单与售后", 14, 0xff667085));
    box.addView(activity.text("用户名", 14, 0xff222222));
    EditText user = activity.input("3–64位中文、字母、数字或下划线", TYPE_CLASS_TEXT);
    user.setSingleLine(true);
    box.addView(user);
    EditText pwd = NativeAccountViews.password(activity, box, "密码（6–80位）");
    EditText confirm = NativeAccountViews.password(activity, box, "确认密码");
    box.addView(activity.text("QQ号", 14, 0xff222222));
    EditText qq = activity.input("5–32位数字", TYPE_CLASS_NUMBER);
    box.addView(qq);
    TextView status = activity.text("注册成功后登录账户；提交前会再次确认。",
        13, 0xff667085);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    box.addView(status);

    // Both buttons get null listeners here; the positive button's real listener is set in the show
    // listener so a click that fails validation does not dismiss the dialog.
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("注册账户").setView(activity.scroll(box))
        .setNegativeButton("取消", null)
        .setPositiveButton("注册", null).create();
    dialog.setOnShowListener(created -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(click -> {
      String username = user.getText().toString().trim();
      String password = pwd.getText().toString();
      String number = qq.getText().toString().trim();
      user.setError(null); pwd.setError(null); confirm.setError(null); qq.setError(null);
      boolean valid = true;
      if (!username.matches("[a-zA-Z0-9_\\u4e00-\\u9fa5]{3,64}")) {
        user.setError("用户名须为3–64位中文、字母、数字或下划线"); valid = false;
      }
      // Password must be 6–80 characters and differ from the username; all four checks run so
      // every bad field is marked at once.
      if (password.length() < 6 || password.length() > 80 || password.equals(username)) {
        pwd.setError("密码须6–80位且不能与用户名相同"); valid = false;
      }
      if (!password.equals(confirm.getText().toString())) {
        confirm.setError("两次密码不一致"); valid = false;
      }
      if (!number.matches("[0-9]{5,32}")) {
        qq.setError("请输入5–32位QQ号"); valid = false;
      }
      if (!valid) {
        status.setText("请修正标记的字段");
        status.setTextColor(0xffb42318);
        return;
      }
      activity.confirm("注册确认",
          "创建账户：" + username + "\nQQ：" + number + "\n确认后创建真实账户。",
          () -> {
            // The button is disabled for the duration of the request and re-enabled only on
            // failure.
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setEnabled(false);
            status.setText("");
            activity.request("注册账户", () -> {
              try {
                // The registration POST goes through activity.invokeApi with the method name and
                // parameter types rather than a direct api call.
                activity.invokeApi("postForm", new Class<?>[]{String.class, JSONObject.class},
                    "/panel/register", activity.obj(
                        "user", username, "pwd", password, "qq", number));
              } catch (NativeApi.ApiException error) {
                // A 302 or 303 reply is treated as a completed form post; success is then decided
                // by whether the dashboard returns a user.
                if (error.status != 302 && error.status != 303) throw error;
              }
              JSONObject data = activity.api.get("/panel/api/dashboard");
              if (data.optJSONObject("user") == null) {
                // Registration may have succeeded even when the session cannot be confirmed, so
                // the message tells the user to log in instead of registering again.
                throw new java.io.IOException("注册结果尚未确认，请勿重复注册，请尝试登录");
              }
              return data;
            }, data -> {
              // Passwords are cleared from the fields before the dialog closes and the panel is
              // drawn with the new session.
              pwd.setText(""); confirm.setText("");
              dashboard = data;
              dialog.dismiss();
              redraw();
            }, error -> {
              button.setEnabled(true);
              // The advice not to register twice is always appended because a timed-out request
              // may still have created the account.
              status.setText(activity.error(error)
                      + "\n如请求超时，请先尝试登录，不要重复注册。");
              status.setTextColor(0xffb42318);
            });
          });
    }));
    dialog.show();
    NativeStyle.dialog(activity, dialog);
  }

  /**
   * Returns true only when a panel is shown and it handled the back press itself.
   */
  boolean panelBack() {
    return panelHome != null && panelHome.back();
  }

  /**
   * Guard used by async callbacks: a container counts only if the current panel still owns it, so
   * results for pages left behind are discarded.
   */
  boolean ownsPanel(LinearLayout container) {
    return panelHome != null && panelHome.owns(container);
  }

  /**
   * Shows a failure card with a retry button in the target, or ends the session on 401.
   */
  void panelFailure(LinearLayout target, String name, Exception error,
      Runnable retry) {
    if (!ownsPanel(target)) return;
    if (error instanceof NativeApi.ApiException
        && ((NativeApi.ApiException) error).status == 401) {
      // A 401 means the session is gone: bumping the version drops other pending callbacks before
      // the login card is drawn.
      sessionVersion++;
      dashboard = null;
      redraw();
      return;
    }
    LinearLayout card = activity.card(target);
    card.addView(activity.text(name + "：" + activity.error(error), 13, 0xffb42318));
    card.addView(activity.button("重新加载", click -> {
      // The retry is ignored if the panel no longer owns the target; otherwise the failure card is
      // removed first so retry draws into a clean container.
      if (!ownsPanel(target)) return;
      target.removeView(card);
      retry.run();
    }));
  }

  /**
   * Turns expected refusals into an informational card without retry; everything else falls
   * through to panelFailure with name plus a load-failed suffix.
   */
  void panelReadFailure(LinearLayout target, String path, String name,
      Exception error, Runnable retry) {
    if (!ownsPanel(target)) return;
    if (error instanceof NativeApi.ApiException) {
      NativeApi.ApiException failure = (NativeApi.ApiException) error;
      // The server message is shown verbatim when present; an error without a JSON body yields an
      // empty message and the default text below.
      String message = failure.json == null ? ""
          : failure.json.optString("message", "").trim();
      boolean denied = failure.status == 403;
      // A 422 counts as the recharge refusal only for the recharge path and when the message
      // contains the specific unbound-site text; any 422 on the settings path is a settings
      // refusal.
      boolean unbound = failure.status == 422
          && path.equals("/panel/api/recharge")
          && message.contains("未绑定分站");
      boolean settings = failure.status == 422
          && path.equals("/panel/api/site/settings");
      if (denied || unbound || settings) {
        LinearLayout card = activity.card(target);
        // Title and default text are chosen in the order denied, settings, recharge.
        card.addView(activity.heading(denied ? "当前账号无权访问" :
            settings ? "暂不可编辑网站设置" : "暂不可充值"));
        card.addView(activity.text(message.isEmpty()
            ? (denied ? "当前账号没有访问此页面的权限。"
            : settings ? "当前账号不满足网站设置条件。"
            : "当前账号不满足充值条件。")
            : message, 14, 0xff667085));
        return;
      }
    }
    panelFailure(target, name + "加载失败", error, retry);
  }

  /** Opens the panel page that belongs to the given route name; unknown routes are ignored. */
  void openPanelRoute(String route) {
    // Each case asks panelHome.navigate for a container (route, title, subtitle) and hands it to
    // the page that fills it; routes not listed do nothing.
    if (activity.tab != 3 || dashboard == null) return;
    PanelActions actions = new PanelActions(activity);
    switch (route) {
      case "shop": new PanelShopDialog(activity).open(panelHome.navigate(
          route, "商品购买", "选择分类挑选商品，点击商品查看详情")); break;
      // The empty route navigates back to the panel home with no title.
      case "": panelHome.navigate("", "", ""); break;
      case "orders": new PanelOrdersDialog(activity).open(panelHome.navigate(
          route, "我的订单", "查询当前账号及本设备历史订单")); break;
      case "chat": panelChat("", 0, null); break;
      case "profile": new NativePanelProfile(this, panelHome.navigate(
          route, "个人设置", "管理账户信息和安全设置")).load("", ""); break;
      case "opening":
        new SiteRegistrationDialog(activity).open();
        break;
      case "recharge": recharge(panelHome.navigate(
          route, "充值中心", "在线充值余额，余额仅用于本站消费")); break;
      case "finance": new NativePanelFinance(this, panelHome.navigate(
          route, "收支明细", "查看账户资金流水和收支汇总")).open(); break;
      case "withdraw":
        actions.inline = panelHome.navigate(
            route, "申请提现", "提交可提现余额申请并查看提现记录");
        actions.handles("申请提现", "/panel/api/withdrawals"); break;
      case "withdraw-history":
        actions.inline = panelHome.navigate(
            route, "提现记录", "查看当前账号的提现记录");
        // The history page gets a button that re-enters the withdraw route, so the two pages link
        // to each other.
        actions.inline.addView(activity.button("返回申请提现", c -> openPanelRoute("withdraw")));
        actions.page("提现记录", "/panel/api/withdrawals/history", (card, data, close) -> {});
        break;
      case "site":
        actions.inline = panelHome.navigate(
            route, "网站设置", "管理分站名称、SEO、公告、模板、LOGO 和下级开通价格");
        actions.settings(); break;
      case "site-domain": new NativePanelSiteLifecycle(this, panelHome.navigate(
          route, "域名与续费", "管理分站域名、到期续费、版本升级和下级分站开通")).load(""); break;
      // Two route names lead to the same subordinate list, loaded from page 1.
      case "subordinates": case "site-children": new NativePanelSubordinates(this, panelHome.navigate(
          route, "下级分站", "查看已开通的下级站点")).load(1); break;
      case "products":
        actions.inline = panelHome.navigate(
            route, "商品管理", "查看商品及分站定价权限");
        actions.products(); break;
      case "shop-rank": new NativePanelAgentLists(this, panelHome.navigate(
          route, "销量排行", "")).rank(); break;
      case "recommend": new NativePanelAgentLists(this, panelHome.navigate(
          route, "商品推荐", "查看可推荐商品和推广链接")).recommend(); break;
      case "rewards": actions.handles("中奖记录", "/panel/api/rewards"); break;
      case "lottery": new NativePanelLottery(this, panelHome.navigate(
          route, "订单抽奖", "符合条件的订单可参与抽奖并查看中奖记录")).load(1); break;
      case "messages":
        openRecords(route, "消息通知", NativePanelRecords.Page.MESSAGES); break;
      case "tickets":
        openRecords(route, "我的工单", NativePanelRecords.Page.TICKETS); break;
      case "complaints":
        openRecords(route, "投诉记录", NativePanelRecords.Page.COMPLAINTS); break;
    }
  }

  /**
   * Record pages share one class and differ by the Page value; they always start at page 1.
   */
  void openRecords(String route, String title, NativePanelRecords.Page page) {
    new NativePanelRecords(this, panelHome.navigate(route, title, ""), page).showList(1);
  }

  void logout() {
    // The confirmation states that guest order lookup credentials are kept; only the session and
    // support reminders are dropped.
    activity.confirm("退出登录", "退出当前账户并关闭客服回复提醒，不清除访客查单凭据。", () -> {
      NativeSupportService.disable(activity);
      paymentStatus = null;
      // The captured attempt lets a newer login started during logout keep its session when this
      // reply arrives.
      int attempt = ++sessionVersion;
      activity.request("退出登录", () -> {
        try {
          activity.invokeApi("postForm", new Class<?>[]{String.class, JSONObject.class},
              "/panel/logout", new JSONObject());
        } catch (NativeApi.ApiException error) {
          // As with registration, a 302 or 303 redirect reply counts as a successful logout post.
          if (error.status != 302 && error.status != 303) throw error;
        }
        return new JSONObject();
      }, ignored -> {
        // No error callback is given, so on a failed logout the view keeps the current dashboard.
        if (attempt == sessionVersion) { dashboard = null; redraw(); }
      });
    });
  }

  /** Clears the stored session and local order history after confirmation. */
  void clearLocalSession() {
    activity.confirm("清除会话与查单授权",
        "将清除Cookie、本机查单授权与登录状态，并关闭客服回复提醒。请先保留自己的查单凭据。",
        () -> {
      NativeSupportService.disable(activity);
      paymentStatus = null;
      // Bumping the version before clearing discards replies from requests started under the old
      // session.
      int version = ++sessionVersion;
      activity.request("清除会话", () -> {
        activity.api.clearSession();
        return new JSONObject();
      }, ignored -> {
        if (version != sessionVersion) return;
        dashboard = null;
        // Unlike logout, this also forgets locally stored order history and resets the support
        // message cursor to 0.
        activity.orders.history = new JSONArray();
        activity.support.lastId = 0;
        redraw();
      });
    });
  }

  /** Shows the response of a read-only request in a dialog. */
  void readOnly(String title, String path, String expectedShape) {
    // The listed list endpoints are shown through NativeAccountViews.browse; any other path is
    // fetched once and rendered in a dialog.
    if (path.matches("/panel/api/(gift-log|recommend|subordinates|users|shop-rank)")) {
      new NativeAccountViews(activity).browse(title, path);
      return;
    }
    activity.request("读取" + title, () -> readAny(path), result -> {
      LinearLayout box = activity.column();
      box.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(12));
      new NativeAccountViews(activity).renderPanel(box, result, path);
      AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title)
          .setView(activity.scroll(box)).setNegativeButton("关闭", null).show();
      NativeStyle.dialog(activity, dialog);
    });
  }

  /**
   * Parses any JSON text; a non-object root is wrapped under the key "_root", so "[1,2]" becomes
   * {"_root":[1,2]} and callers always receive an object.
   */
  JSONObject readAny(String path) throws Exception {
    Object value = new JSONTokener(activity.api.text(path)).nextValue();
    return value instanceof JSONObject ? (JSONObject) value
        : activity.obj("_root", value);
  }

  /** Renders JSON as text rows, skipping keys that look like secrets. */
  void renderJson(LinearLayout box, Object value, int depth) {
    // Nesting deeper than 8 levels is silently cut off.
    if (depth > 8) return;
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      java.util.Iterator<String> keys = object.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        Object child = object.opt(key);
        // Keys are lowercased before matching, so "accessToken" becomes "accesstoken", contains
        // "token" and is skipped along with its whole subtree; "pwd" is matched exactly.
        if (key.toLowerCase(java.util.Locale.ROOT)
            .matches(".*(password|token|secret|cookie|csrf|credential|hash).*")
            || key.equals("pwd")) continue;
        if (child instanceof JSONObject || child instanceof JSONArray) {
          box.addView(activity.text(key, 15, 0xff1677ff));
          renderJson(box, child, depth + 1);
        } else {
          // Missing and JSON null values both show as a dash; other scalars use their string form
          // and can be selected for copying.
          TextView row = activity.text(key + "：" + (child == null
              || child == JSONObject.NULL ? "—" : String.valueOf(child)), 14, 0xff222222);
          row.setTextIsSelectable(true);
          box.addView(row);
        }
      }
    } else if (value instanceof JSONArray) {
      JSONArray rows = (JSONArray) value;
      // At most 100 elements are rendered; an array of 150 shows rows 1–100 followed by a note
      // saying only the first 100 are shown.
      for (int index = 0; index < Math.min(rows.length(), 100); index++) {
        box.addView(activity.text("— " + (index + 1) + " —", 12, 0xff667085));
        renderJson(box, rows.opt(index), depth + 1);
      }
      if (rows.length() > 100) box.addView(activity.text("仅显示前100项", 12, 0xff667085));
    } else {
      box.addView(activity.text(String.valueOf(value), 14, 0xff222222));
    }
  }

  /** Edits only nickname and contact fields that the backend accepts. */
  void profile() {
    profile(null);
  }

  /** Shows profile editing in the given panel, or in a dialog when no panel is given. */
  void profile(LinearLayout host) {
    TextView loading = activity.text("正在加载", 13, 0xff667085);
    // The loading text is added only in panel mode; dialog mode has nothing to show until the
    // reply arrives.
    if (host != null) host.addView(loading);
    activity.request("读取个人资料", () -> activity.api.get("/panel/api/profile"), data -> {
      if (host != null) {
        // In panel mode the reply is dropped if the user has left this page.
        if (!ownsPanel(host)) return;
        host.removeView(loading);
      }
      JSONObject user = data.optJSONObject("user");
      JSONObject account = data.optJSONObject("account");
      if (user == null) throw new java.io.IOException("未取得账户资料，请先登录");
      LinearLayout box = host == null ? activity.column() : activity.card(host);
      if (host == null) box.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(12));
      LinkedHashMap<String, EditText> fields = new LinkedHashMap<>();
      // Each row is {field key sent to the server, label, current value}; phone and qq come from
      // the account object and default to empty without it.
      String[][] spec = {
        {"name", "昵称", user.optString("name")},
        {"email", "邮箱", user.optString("email")},
        {"phone", "手机", account == null ? "" : account.optString("phone", "")},
        {"qq", "QQ", account == null ? "" : account.optString("qq", "")}
      };
      for (String[] item : spec) {
        box.addView(activity.text(item[1], 14, 0xff222222));
        EditText edit = activity.input(item[1], TYPE_CLASS_TEXT);
        // A value that reads as the text "null" is shown as an empty field.
        edit.setText("null".equals(item[2]) ? "" : item[2]);
        fields.put(item[0], edit);
        box.addView(edit);
      }
      Button save = activity.button("保存联系方式", null);
      box.addView(save);
      save.setOnClickListener(click -> {
        // The body is built from the field contents at click time, before the confirmation, so
        // edits made while the confirmation is open are not sent.
        JSONObject body = activity.obj("profile_action", "update_contact");
        for (String key : fields.keySet()) {
          try { body.put(key, fields.get(key).getText().toString().trim()); }
          catch (Exception ignored) {}
        }
        activity.confirm("保存个人资料", "将更新您的昵称和联系方式，确定保存？", () ->
            activity.mutate(save, "保存个人资料", () ->
                activity.api.post("/panel/api/profile", body), result ->
                activity.notice("资料已保存")));
      });
      box.addView(activity.button("修改密码", click -> changePassword()));
      // Payout details go through the generic simple form with its own update_payout action on the
      // same profile endpoint.
      box.addView(activity.button("编辑收款资料", click -> new PanelActions(activity)
          .simpleForm("编辑收款资料", "/panel/api/profile", new String[][]{
              {"payout_method", "方式 alipay / wechat / bank *",
                  account == null ? "" : account.optString("payout_method", "")},
              {"payout_account_name", "收款姓名 *",
                  account == null ? "" : account.optString("payout_account_name", "")},
              {"payout_account_no", "收款账号 *",
                  account == null ? "" : account.optString("payout_account_no", "")},
              {"payout_contact", "联系方式", account == null ? "" : account.optString("payout_contact", "")}
          }, activity.obj("profile_action", "update_payout"))));
      box.addView(activity.button("上传收款二维码", click -> activity
          .pickProfileImage("/panel/api/profile/payout-qrcode")));
      if (host != null) {
        box.addView(activity.button("退出登录", click -> logout()));
        box.addView(activity.button("清除本机全部会话", click -> clearLocalSession()));
      } else {
        // In dialog mode the logout and clear buttons dismiss the dialog first so it does not
        // remain over the redrawn screen.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("个人设置").setView(activity.scroll(box))
            .setNegativeButton("关闭", null).create();
        box.addView(activity.button("退出登录", click -> {
          dialog.dismiss();
          logout();
        }));
        box.addView(activity.button("清除本机全部会话", click -> {
          dialog.dismiss();
          clearLocalSession();
        }));
        dialog.show();
      }
    }, error -> {
      // Without a panel, errors go to the activity's general error display; in panel mode the
      // loading text is replaced by a retry card that reopens the profile route.
      if (host == null) {
        activity.showError(error, null);
      } else {
        if (!ownsPanel(host)) return;
        host.removeView(loading);
        panelFailure(host, "资料加载失败", error, () -> openPanelRoute("profile"));
      }
    });
  }

  /** Changes only the password for the signed-in account. */
  void changePassword() {
    LinearLayout box = activity.column();
    box.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(12));
    EditText current = NativeAccountViews.password(activity, box, "当前密码");
    EditText changed = NativeAccountViews.password(activity, box, "新密码（8–80位）");
    EditText confirm = NativeAccountViews.password(activity, box, "确认新密码");
    TextView notice = activity.text("", 13, 0xffb42318);
    box.addView(notice);
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("修改密码")
        .setView(activity.scroll(box)).setNegativeButton("取消", null)
        .setPositiveButton("确认修改", null).create();
    dialog.setOnShowListener(opened -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(click -> {
          // length() counts characters: the new password needs 8–80 and must equal the
          // confirmation exactly, with no trimming.
          if (current.length() == 0 || changed.length() < 8 || changed.length() > 80
              || !changed.getText().toString().equals(confirm.getText().toString())) {
            notice.setText("请填写当前密码；新密码须8–80位且两次一致");
            return;
          }
          activity.confirm("确认修改密码", "修改后请使用新密码登录。", () -> {
            // The positive button is disabled while the request runs and re-enabled with the error
            // text on failure.
            Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setEnabled(false);
            // All three password fields are read inside the request supplier and sent with the
            // change_password action.
            activity.request("修改密码", () -> activity.api.post("/panel/api/profile",
                activity.obj("profile_action", "change_password",
                    "current_password", current.getText().toString(),
                    "password", changed.getText().toString(),
                    "password_confirmation", confirm.getText().toString())), result -> {
                  // Fields are emptied before dismissing so the typed passwords do not stay in the
                  // widgets.
                  current.setText(""); changed.setText(""); confirm.setText("");
                  dialog.dismiss();
                  activity.notice("密码已更新");
                }, error -> {
                  button.setEnabled(true); notice.setText(activity.error(error));
                });
          });
        }));
    dialog.show();
    NativeStyle.dialog(activity, dialog);
  }

  /** Renders the recharge form, gift rules and recent recharges. */
  void recharge(LinearLayout host) {
    // Skips drawing when the panel was left before this call; the same check repeats after the
    // reply arrives.
    if (!ownsPanel(host)) return;
    TextView loading = activity.text("加载中…", 13, 0xff667085);
    host.addView(loading);
    activity.request("读取充值配置", () -> activity.api.get("/panel/api/recharge"),
        data -> {
          if (!ownsPanel(host)) return;
          host.removeView(loading);
          LinearLayout box = activity.card(host);
      JSONObject balance = data.optJSONObject("balance");
      if (balance != null) box.addView(activity.text("可用余额：¥ " +
          balance.optString("available"), 18, 0xff1677ff));
      // The minimum arrives as a string so it can be compared exactly as a BigDecimal; it defaults
      // to "0" when absent.
      String minimum = data.optString("minimumRechargeAmount", "0");
      box.addView(activity.text("最低充值：¥ " + minimum, 14, 0xff667085));

      EditText amount = activity.input("充值金额", TYPE_CLASS_NUMBER
          | TYPE_NUMBER_FLAG_DECIMAL);
      box.addView(amount);
      JSONArray types = activity.array(data, "paymentMethods");
      List<JSONObject> enabledTypes = new ArrayList<>();
      List<String> labels = new ArrayList<>();
      for (int i = 0; i < types.length(); i++) {
        JSONObject type = types.optJSONObject(i);
        // Methods are kept unless "enabled" is explicitly false; enabledTypes and labels stay
        // index-aligned with the spinner positions.
        if (type == null || !type.optBoolean("enabled", true)) continue;
        enabledTypes.add(type);
        // The label falls back from name to label to id.
        labels.add(type.optString("name", type.optString("label",
            type.optString("id"))));
      }
      Spinner type = PaymentMethodLabels.spinner(activity);
      type.setAdapter(new PaymentMethodLabels(activity, labels));
      box.addView(type);

      Button create = activity.button("创建充值支付单", null);
      // With no enabled method the button stays disabled, so the index lookup on click always has
      // a list to read.
      create.setEnabled(!enabledTypes.isEmpty());
      box.addView(create);
      create.setOnClickListener(click -> {
        String rawAmount = amount.getText().toString().trim();
        try {
          // With a minimum of "10": "9.5" fails the comparison, "10.1234567" fails the regex for
          // having seven decimals, "0" passes the regex but fails signum, and "12.50" is accepted.
          if (!rawAmount.matches("[0-9]+(?:\\.[0-9]{1,6})?")
              || new BigDecimal(rawAmount).signum() <= 0
              || new BigDecimal(rawAmount).compareTo(new BigDecimal(minimum)) < 0) {
            throw new Exception();
          }
        } catch (Exception invalid) {
          activity.notice("请输入不低于最低限额的有效金额，最多6位小数");
          return;
        }
        // The selected spinner position indexes both enabledTypes and labels because they were
        // filled in the same loop.
        String payType = enabledTypes.get(type.getSelectedItemPosition()).optString("id");
        activity.confirm("确认充值", "充值 ¥ " + rawAmount + "\n支付方式：" + labels.get(type.getSelectedItemPosition())
                + "\n确认后将创建真实支付单，不会自动重发。", () -> activity.mutate(create,
            "创建充值支付单", () -> activity.api.post("/panel/api/recharge",
                activity.obj("amount", rawAmount, "pay_type", payType)), result -> {
              String trade = result.optString("trade_no");
              // Without a trade number no payment can be opened, so the user is pointed to the
              // recharge records instead of retrying.
              if (trade.isEmpty()) throw new java.io.IOException(
                  "支付单已创建但未返回trade_no，请先查充值记录");
              activity.storefront.payment(trade, payType, PaymentReturn.Target.RECHARGE, 0, "");
            }));
      });
      box.addView(activity.heading("赠送规则"));
      JSONArray rules = activity.array(data, "giftRules");
      for (int i = 0; i < rules.length(); i++) {
        JSONObject rule = rules.optJSONObject(i);
        if (rule != null) box.addView(activity.text("满 ¥" + rule.optString("threshold")
            + "，赠送 " + rule.optString("percent") + "%", 14, 0xff222222));
      }
      // Uses the raw array length, so the empty note appears only when the server sent no rules at
      // all.
      if (rules.length() == 0) box.addView(activity.text("当前没有额外赠送规则", 13, 0xff667085));
      box.addView(activity.heading("最近充值"));
      JSONArray rows = activity.array(data, "recentRecharges");
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.optJSONObject(i);
        if (row != null) new NativeAccountViews(activity)
            .record(box, row, "recharge", true);
      }
      if (rows.length() == 0) new NativeAccountViews(activity).empty(box, "暂无充值记录");
    }, error -> {
      // A failure is shown only while this page is current, with a retry that calls recharge again
      // on the same host.
      if (!ownsPanel(host)) return;
      host.removeView(loading);
      panelReadFailure(host, "/panel/api/recharge", "充值页面", error,
          () -> recharge(host));
    });
  }

  void panelOrders() {
    new PanelOrdersDialog(activity).open();
  }

  /** Opens the support chat page, at the given conversation when its id is valid. */
  void panelChat(String initialId, long afterId, Runnable opened) {
    // Needs the tab to be 3, a loaded dashboard and an existing panel; otherwise the request is
    // ignored.
    if (activity.tab != 3 || dashboard == null || panelHome == null) return;
    LinearLayout layout = panelHome.navigate("chat", "在线客服", "");
    NativePanelChat chat = new NativePanelChat(this, layout);
    // A valid id opens that conversation directly, except "new", which needs a positive afterId;
    // otherwise the conversation list is shown.
    if (NativePanelChat.validId(initialId)
        && ("new".equals(initialId) ? afterId > 0 : true)) {
      chat.detail(initialId, afterId, opened);
    } else {
      chat.show();
    }
  }

}
