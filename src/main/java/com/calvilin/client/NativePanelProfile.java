/*
 * Builds the native account-profile panel, which shows account facts and three expandable forms:
 * password, contact details and payout details. load fetches the profile JSON through
 * activity.request and clears the panel, and render then rebuilds it from that JSON. Each
 * accordion builds its form only when opened and empties it when closed, so only one section is
 * ever open. Every form saves through submit, which asks for confirmation and posts to the same
 * endpoint. Every async callback first checks current(), so replies that arrive after the session
 * or panel has changed are dropped.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the view state of one panel instance; it is built once per pane and session and is
 * replaced rather than reused once current() turns false.
 */
final class NativePanelProfile {
  private static final String PATH = "/panel/api/profile";

  /**
   * Fills an accordion's empty detail column with its form, and is called again each time that
   * section is opened.
   */
  interface Render {
    void form(LinearLayout body);
  }

  final AccountScreen account;
  final MainActivity activity;
  final LinearLayout pane;
  final LinearLayout root;
  /**
   * Snapshot of account.sessionVersion taken at construction; current() compares it with the live
   * value.
   */
  final int session;
  /**
   * active, activeHeader and activeChevron are always set or cleared together and describe the one
   * open section, or are all null when none is open.
   */
  LinearLayout active;
  View activeHeader;
  ImageView activeChevron;
  TextView feedback;
  /**
   * Id of the open accordion ("password", "contact", "payout"), or empty; success handlers pass it
   * to load so the same section reopens after a reload.
   */
  String section = "";
  /**
   * Shared by all three forms, so only one post can be in flight at a time.
   */
  boolean saving;

  NativePanelProfile(AccountScreen account, LinearLayout pane) {
    this.account = account;
    activity = account.activity;
    this.pane = pane;
    session = account.sessionVersion;
    root = activity.column();
    pane.addView(root);
  }

  /**
   * True only while the session has not changed and the account screen still owns this pane; every
   * deferred callback checks it before touching views.
   */
  boolean current() {
    return session == account.sessionVersion && account.ownsPanel(pane);
  }

  /**
   * Resets the open-section state before clearing views, because the old detail views are
   * discarded and a later click must not try to collapse them.
   */
  void load(String requestedSection, String notice) {
    if (!current()) return;
    root.removeAllViews();
    active = null;
    activeHeader = null;
    activeChevron = null;
    section = "";
    View loading = NativePanelUi.empty(activity, "user", "正在加载个人资料…");
    root.addView(loading);
    // The loader rejects a reply lacking the user or accountInfo objects, so render may assume
    // both exist; the other objects may be absent.
    activity.request("读取个人资料", () -> {
      JSONObject data = activity.api.get(PATH);
      if (data.optJSONObject("user") == null || data.optJSONObject("accountInfo") == null) {
        throw new IOException("账户资料返回不完整");
      }
      return data;
    }, data -> {
      if (!current()) return;
      root.removeAllViews();
      render(data, requestedSection);
      // Runs after render because message writes to the feedback view that render creates.
      if (!notice.isEmpty()) message(notice, false);
    }, error -> {
      if (!current()) return;
      root.removeView(loading);
      // Only the placeholder is removed; the retry closure repeats load with the same section and
      // notice.
      account.panelReadFailure(pane, PATH, "资料", error, () -> load(requestedSection, notice));
    });
  }

  /**
   * Returns "" for a missing object, a missing key or an explicit JSON null, so callers can test
   * emptiness instead of null; the isNull check keeps a JSON null from reaching optString.
   */
  static String value(JSONObject object, String key) {
    return object == null || object.isNull(key) ? "" : object.optString(key, "");
  }

  /**
   * Only an empty string counts as missing; whitespace is kept, and value() never returns null, so
   * no null check is needed.
   */
  static String fallback(String value, String empty) {
    return value.isEmpty() ? empty : value;
  }

  void render(JSONObject data, String requestedSection) {
    JSONObject info = data.optJSONObject("accountInfo");
    JSONObject user = data.optJSONObject("user");
    JSONObject accountData = data.optJSONObject("account");
    JSONObject contact = data.optJSONObject("contactInfo");
    JSONObject payout = data.optJSONObject("payoutInfo");

    // Created hidden and first in root so that message() can reveal it above the cards; the polite
    // live region lets screen readers announce status text.
    feedback = activity.text("", 13, 0xff667085);
    feedback.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    feedback.setVisibility(View.GONE);
    root.addView(feedback);

    LinearLayout profile = NativePanelUi.card(activity, root);
    profile.addView(NativePanelUi.title(activity, "user", "账户信息", 15));
    NativePanelUi.gap(activity, profile, 8);
    NativePanelUi.rule(activity, profile);
    LinearLayout identity = activity.row();
    identity.setBaselineAligned(false);
    identity.setGravity(Gravity.CENTER_VERTICAL);
    profile.addView(identity, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    FrameLayout avatar = new FrameLayout(activity);
    NativeStyle.round(activity, avatar, 0xff4f46e5, 28, 0);
    avatar.addView(
        NativeGlyph.image(activity, "user", 27, Color.WHITE),
        new FrameLayout.LayoutParams(activity.dp(28), activity.dp(28), Gravity.CENTER));
    identity.addView(avatar, new LinearLayout.LayoutParams(activity.dp(56), activity.dp(56)));
    LinearLayout names = activity.column();
    LinearLayout.LayoutParams nameParams =
        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
    nameParams.leftMargin = activity.dp(12);
    identity.addView(names, nameParams);
    TextView username =
        NativePanelUi.text(
            activity, fallback(value(info, "username"), "—"), 16, 0xff0f172a, 700);
    username.setMaxLines(2);
    username.setEllipsize(TextUtils.TruncateAt.END);
    names.addView(username);
    NativePanelUi.gap(activity, names, 3);
    names.addView(
        NativePanelUi.text(
            activity, "UID: " + fallback(value(info, "uid"), "—"), 12, 0xff64748b, 400));
    NativePanelUi.gap(activity, profile, 13);
    NativePanelUi.rule(activity, profile);
    // A missing balance is shown with a fixed default rather than a dash.
    fact(profile, "当前余额", "¥" + fallback(value(info, "balance"), "0.000000"));
    fact(profile, "注册时间", fallback(value(info, "registered_at"), "—"));
    fact(profile, "最后登录", fallback(value(info, "last_login_at"), "—"));

    // Accordions are added in this order, and each one opens itself during construction if its id
    // matches requestedSection.
    accordion("password", "修改密码", "设置新的登录密码", requestedSection, this::password);
    accordion(
        "contact",
        "联系信息",
        fallback(value(contact, "summary"), "设置QQ和邮箱，便于联系与找回密码"),
        requestedSection,
        body -> contact(body, user, accountData, info));
    accordion(
        "payout",
        "提现信息",
        fallback(value(payout, "summary"), "设置收款方式和收款账号"),
        requestedSection,
        body -> payout(body, accountData, payout, activity.array(data, "payoutMethodOptions")));

    LinearLayout actions = NativePanelUi.card(activity, root);
    actions.addView(
        NativeStyle.button(
            activity, "退出登录", 14, 0xffb42318, 0xfffff1f1, 8, ignored -> account.logout()),
        new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(46)));
    NativePanelUi.gap(activity, actions, 3);
    actions.addView(
        NativeStyle.button(
            activity, "清除本机全部会话", 12, 0xff64748b, Color.WHITE, 8,
            ignored -> account.clearLocalSession()),
        new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(44)));
  }

  /**
   * Lays out a label and value at a 1:2 width ratio, with the value right-aligned; only the
   * balance row uses the accent colour, chosen by comparing the label text.
   */
  void fact(LinearLayout parent, String label, String value) {
    LinearLayout row = activity.row();
    row.setBaselineAligned(false);
    row.setMinimumHeight(activity.dp(34));
    parent.addView(row);
    row.addView(
        NativePanelUi.text(activity, label, 13, 0xff64748b, 400),
        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView body =
        NativePanelUi.text(
            activity,
            value,
            13,
            "当前余额".equals(label) ? 0xff4f46e5 : 0xff0f172a,
            700);
    body.setGravity(Gravity.END);
    row.addView(body, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 2));
  }

  /**
   * Builds a card with a tappable header and a hidden detail column, and switches the panel's
   * shared open-section state when the header is tapped.
   */
  void accordion(
      String id, String title, String description, String requestedSection, Render render) {
    LinearLayout card = NativePanelUi.card(activity, root);
    LinearLayout detail = activity.column();
    LinearLayout header = activity.row();
    header.setBaselineAligned(false);
    header.setMinimumHeight(activity.dp(46));
    String icon = id.equals("password") ? "settings" : id.equals("contact") ? "chat" : "wallet";
    FrameLayout badge = new FrameLayout(activity);
    NativeStyle.round(activity, badge, 0xffeef2ff, 10, 0);
    badge.addView(
        NativeGlyph.image(activity, icon, 18, 0xff4f46e5),
        new FrameLayout.LayoutParams(activity.dp(20), activity.dp(20), Gravity.CENTER));
    header.addView(badge, new LinearLayout.LayoutParams(activity.dp(36), activity.dp(36)));
    LinearLayout texts = activity.column();
    LinearLayout.LayoutParams textParams =
        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
    textParams.leftMargin = activity.dp(10);
    header.addView(texts, textParams);
    texts.addView(NativePanelUi.text(activity, title, 14, 0xff0f172a, 700));
    NativePanelUi.gap(activity, texts, 4);
    texts.addView(
        NativePanelUi.single(activity, description, 12, 0xff64748b, 400));
    ImageView chevron = NativeGlyph.image(activity, "chevron", 15, 0xff64748b);
    header.addView(chevron, new LinearLayout.LayoutParams(activity.dp(19), activity.dp(19)));
    // The header's description joins the title and description; the inner texts are hidden from
    // accessibility below so this is read only once.
    header.setContentDescription(title + "，" + description);
    // Treat each header as one button whose expanded state changes.
    View.AccessibilityDelegate disclosure =
        new View.AccessibilityDelegate() {
          @Override
          public void onInitializeAccessibilityNodeInfo(
              View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            info.setClassName(Button.class.getName());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              // The selected flag, set by the click handler, drives the spoken expanded or
              // collapsed state; below API 30 only the button role is reported.
              info.setStateDescription(host.isSelected() ? "已展开" : "已折叠");
            }
          }
        };
    header.setFocusable(true);
    header.setAccessibilityDelegate(disclosure);
    texts.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    NativePanelUi.ripple(activity, header, Color.WHITE, 8);
    card.addView(header);
    card.addView(detail);
    detail.setVisibility(View.GONE);

    header.setOnClickListener(
        ignored -> {
          if (!current()) return;
          // open is false when this section is already open. Tapping it again collapses it and
          // leaves nothing open, and tapping another header collapses the previous one first.
          boolean open = active != detail;
          if (active != null) {
            // Emptying the old body discards its form and any unsaved input; a later open rebuilds
            // the form from the data captured at render time.
            active.removeAllViews();
            active.setVisibility(View.GONE);
            activeHeader.setSelected(false);
            activeChevron.setRotation(0);
          }
          active = open ? detail : null;
          activeHeader = open ? header : null;
          activeChevron = open ? chevron : null;
          section = open ? id : "";
          if (!open) return;
          header.setSelected(true);
          chevron.setRotation(90);
          detail.setVisibility(View.VISIBLE);
          NativePanelUi.gap(activity, detail, 8);
          NativePanelUi.rule(activity, detail);
          NativePanelUi.gap(activity, detail, 6);
          render.form(detail);
        });
    // performClick runs the same handler, so a requested section opens as though tapped; with no
    // match, every section stays closed.
    if (id.equals(requestedSection)) header.performClick();
  }

  /**
   * Adds a caption and a single-line input prefilled with initial; the label is used for both the
   * caption and the input.
   */
  EditText field(LinearLayout parent, String label, int type, String initial) {
    parent.addView(activity.text(label, 14, 0xff222222));
    EditText input = activity.input(label, type);
    input.setSingleLine(true);
    input.setText(initial);
    parent.addView(input);
    return input;
  }

  /**
   * Checks run in order and stop at the first failure, flagging only that field; the 8–80 bound is
   * checked on String.length(), counting UTF-16 units.
   */
  void password(LinearLayout body) {
    EditText current = NativeAccountViews.password(activity, body, "当前密码");
    EditText replacement = NativeAccountViews.password(activity, body, "新密码（8–80位）");
    EditText confirmation = NativeAccountViews.password(activity, body, "确认新密码");
    Button save = activity.button("保存新密码", null);
    body.addView(save);
    save.setOnClickListener(
        ignored -> {
          String old = current.getText().toString();
          String next = replacement.getText().toString();
          String confirm = confirmation.getText().toString();
          if (old.isEmpty()) {
            current.setError("请输入当前密码");
            return;
          }
          if (next.length() < 8 || next.length() > 80) {
            replacement.setError("新密码须8–80位");
            return;
          }
          if (!next.equals(confirm)) {
            confirmation.setError("两次密码不一致");
            return;
          }
          submit(
              save,
              "修改密码",
              activity.obj(
                  "profile_action", "change_password", "current_password", old,
                  "password", next, "password_confirmation", confirm),
              () -> {
                current.setText("");
                replacement.setText("");
                confirmation.setText("");
                message("密码已更新", false);
              });
        });
  }

  /**
   * Prefills email from user, then account; the same fallback chain builds the name that the save
   * request resends, ending at accountInfo username.
   */
  void contact(LinearLayout body, JSONObject user, JSONObject account, JSONObject info) {
    EditText qq = field(body, "QQ号码", InputType.TYPE_CLASS_NUMBER, value(account, "qq"));
    EditText email =
        field(
            body,
            "邮箱地址",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            fallback(value(user, "email"), value(account, "email")));
    Button save = activity.button("保存联系信息", null);
    body.addView(save);
    save.setOnClickListener(
        ignored -> {
          String qqValue = qq.getText().toString().trim();
          String emailValue = email.getText().toString().trim();
          if (qqValue.isEmpty()) {
            qq.setError("请输入QQ号码");
            return;
          }
          if (!Patterns.EMAIL_ADDRESS.matcher(emailValue).matches()) {
            email.setError("请输入有效邮箱地址");
            return;
          }
          submit(
              save,
              "保存联系信息",
              activity.obj(
                  "profile_action", "update_contact",
                  "name", fallback(value(user, "name"),
                      fallback(value(account, "display_name"), value(info, "username"))),
                  "phone", value(account, "phone"), "qq", qqValue, "email", emailValue),
              () -> load(section, "联系信息已保存"));
        });
  }

  /**
   * Index 0 of values and labels is always the empty "please choose" placeholder. Options with an
   * empty value or label, and repeated values, are skipped; for example, entries (a,A), (a,B) and
   * (empty value, C) yield values ["", "a"].
   */
  void payout(
      LinearLayout body, JSONObject account, JSONObject info, JSONArray methods) {
    List<String> values = new ArrayList<>();
    List<String> labels = new ArrayList<>();
    values.add("");
    labels.add("请选择");
    for (int i = 0; i < methods.length(); i++) {
      JSONObject method = methods.optJSONObject(i);
      String option = value(method, "value");
      String label = value(method, "label");
      if (!option.isEmpty() && !label.isEmpty() && !values.contains(option)) {
        values.add(option);
        labels.add(label);
      }
    }
    body.addView(activity.text("提现方式", 14, 0xff222222));
    Spinner method = new Spinner(activity);
    method.setContentDescription("提现方式");
    ArrayAdapter<String> adapter =
        new ArrayAdapter<>(
            activity, android.R.layout.simple_spinner_item, labels);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    method.setAdapter(adapter);
    body.addView(method);
    // indexOf returns -1 for a saved method that is not among the options, and max turns that into
    // the placeholder.
    method.setSelection(Math.max(values.indexOf(value(account, "payout_method")), 0));
    EditText number = field(body, "账号", InputType.TYPE_CLASS_TEXT, value(account, "payout_account_no"));
    EditText name = field(body, "姓名", InputType.TYPE_CLASS_TEXT, value(account, "payout_account_name"));
    Button save = activity.button("保存提现信息", null);
    // With no usable options, only the placeholder remains and saving is disabled.
    save.setEnabled(values.size() > 1);
    body.addView(save);
    save.setOnClickListener(
        ignored -> {
          int selected = method.getSelectedItemPosition();
          String accountNo = number.getText().toString().trim();
          String holder = name.getText().toString().trim();
          // Position 0 is the placeholder; the upper bound also guards against a position outside
          // values.
          if (selected <= 0 || selected >= values.size()) {
            message("请选择提现方式", true);
            return;
          }
          if (accountNo.isEmpty()) {
            number.setError("请输入收款账号");
            return;
          }
          if (holder.isEmpty()) {
            name.setError("请输入收款人姓名");
            return;
          }
          submit(
              save,
              "保存提现信息",
              activity.obj(
                  "profile_action", "update_payout", "payout_method", values.get(selected),
                  "payout_account_no", accountNo, "payout_account_name", holder,
                  "payout_contact",
                  fallback(value(account, "payout_contact"), value(account, "phone"))),
              () -> load(section, "提现信息已保存"));
        });
    String url = value(info, "qrcode_url");
    boolean uploaded = !url.isEmpty();
    body.addView(activity.text(uploaded ? "已设置收款码" : "尚未设置收款码", 13, 0xff667085));
    if (uploaded) preview(body, url);
    Button qr = activity.button(uploaded ? "重新上传收款码" : "上传收款码", null);
    body.addView(qr);
    qr.setOnClickListener(
        ignored -> {
          // Uploads start only while this payout body is still the open section; the same test is
          // passed on as a guard, and success reloads with the payout section open.
          if (!current() || active != body) return;
          activity.pickProfileImage(
              "/panel/api/profile/payout-qrcode",
              () -> current() && active == body,
              () -> load("payout", "收款码已上传"));
        });
  }

  /**
   * Fetches and decodes the QR image inside the request loader. Because the loader must return
   * JSON, the bitmap comes back through the one-element array.
   */
  void preview(LinearLayout body, String target) {
    TextView status = activity.text("正在加载收款码…", 12, 0xff667085);
    body.addView(status);
    ImageView image = new ImageView(activity);
    image.setContentDescription("收款码");
    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    image.setVisibility(View.GONE);
    body.addView(image, new LinearLayout.LayoutParams(activity.dp(104), activity.dp(104)));
    Bitmap[] result = {null};
    activity.request(
        "读取收款码",
        () -> {
          URI uri = new URI(target);
          String path = uri.getRawPath();
          // Accepts only a path starting with a single slash, with no fragment or user info. An
          // absolute URL must use https on the API origin's host, with no port or port 443. A
          // relative one must have no authority, so "//host/x" is refused.
          if (uri.getRawFragment() != null
              || uri.getRawUserInfo() != null
              || path == null
              || !path.startsWith("/")
              || path.startsWith("//")
              || (uri.isAbsolute()
                  ? !"https".equals(uri.getScheme())
                      || !URI.create(activity.api.origin()).getHost().equalsIgnoreCase(uri.getHost())
                      || (uri.getPort() != -1 && uri.getPort() != 443)
                  : uri.getRawAuthority() != null)) {
            throw new IOException("收款码地址不属于本站");
          }
          // Only the path and query are fetched, relative to the API, so the host in an absolute
          // URL is never contacted directly.
          String relative = path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
          byte[] bytes = activity.api.bytes(relative);
          // 5242880 bytes is 5 × 1024 × 1024; larger payloads are refused before decoding.
          if (bytes.length > 5242880) {
            throw new IOException("收款码图片过大");
          }
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          bounds.inJustDecodeBounds = true;
          // A bounds-only pass reads the dimensions without allocating pixels; images over 8192 on
          // either side, or undecodable ones, stop here.
          BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
          if (bounds.outWidth <= 0 || bounds.outHeight <= 0
              || bounds.outWidth > 8192 || bounds.outHeight > 8192) {
            throw new IOException("无法预览收款码");
          }
          bounds.inJustDecodeBounds = false;
          bounds.inSampleSize = 1;
          // Halves until the longer side fits within 768. For a 3000×2000 image the sample size
          // goes 1 → 2 → 4, because 3000/4 = 750, so the decoded bitmap is about 750×500.
          while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 768) {
            bounds.inSampleSize *= 2;
          }
          result[0] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
          if (result[0] == null) throw new IOException("无法预览收款码");
          return new JSONObject();
        },
        ignored -> {
          // Closing the section empties body and detaches image, so a late result for a closed or
          // reopened section is dropped.
          if (!current() || active != body || image.getParent() != body) return;
          status.setVisibility(View.GONE);
          image.setImageBitmap(result[0]);
          image.setVisibility(View.VISIBLE);
        },
        ignored -> {
          if (current() && active == body && image.getParent() == body) {
            status.setText("暂时无法预览收款码");
          }
        });
  }

  /**
   * The same line serves successes and errors and stays visible until the panel is rebuilt.
   */
  void message(String text, boolean error) {
    feedback.setTextColor(error ? 0xffb42318 : 0xff047857);
    feedback.setText(text);
    feedback.setVisibility(View.VISIBLE);
  }

  /**
   * Checks first, then asks for confirmation. The checks are repeated when the user confirms,
   * because while the dialog is open the session may change, another post may start or the section
   * may close, which makes isShown false.
   */
  void submit(Button button, String title, JSONObject body, Runnable after) {
    if (!current() || saving || !button.isEnabled()) return;
    activity.confirm(
        title,
        "确认提交到当前账户？",
        () -> {
          if (!current() || saving || !button.isEnabled() || !button.isShown()) return;
          saving = true;
          // The button stays disabled and saving stays true until the post returns, which blocks
          // duplicate submits from every form.
          button.setEnabled(false);
          activity.request(
              title,
              () -> activity.api.post(PATH, body),
              ignored -> {
                if (!current()) return;
                saving = false;
                button.setEnabled(true);
                after.run();
              },
              error -> {
                if (!current()) return;
                saving = false;
                button.setEnabled(true);
                // A 401 reply is handed to the account screen with a no-op retry; other failures
                // are shown inline as red feedback, and the form is kept.
                if (error instanceof NativeApi.ApiException
                    && ((NativeApi.ApiException) error).status == 401) {
                  account.panelFailure(pane, title, error, () -> {});
                } else {
                  message(activity.error(error), true);
                }
              });
        });
  }
}
