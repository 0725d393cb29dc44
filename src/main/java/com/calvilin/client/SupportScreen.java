/*
 * Runs a customer-support chat that can be shown as a tab page or as an overlay dialog, and draws
 * the UI for both through build(). Loads come in two kinds. A full load (after 0) replaces the
 * message list and refreshes the order list. An incremental load asks only for messages newer than
 * lastId. A realtime push or a fallback timer triggers the next incremental load. Each build or
 * overlay dismissal bumps viewVersion, and every async callback compares the version it captured
 * so results for a torn-down view are dropped. The busy and loading flags disable controls, so
 * only one send and one load run at a time.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class SupportScreen {
  final MainActivity activity;
  LinearLayout messages, picker;
  ScrollView scroll;
  EditText draft;
  TextView info, empty;
  Button send, image, order, human;
  /**
   * Highest message id seen in the current session. It is sent as after_id on incremental loads
   * and reset to 0 on every full load or session change.
   */
  long lastId = 0;
  String sessionId = "", suggestedTrade = "";
  JSONArray orders = new JSONArray();
  /**
   * Message ids already rendered, stored as strings. A message returned twice by overlapping loads
   * is drawn only once.
   */
  Set<String> known = new HashSet<>();
  boolean loading = false, busy = false, humanAvailable = false, realtimePending = false;
  /**
   * Volatile, so any thread running a request supplier sees the latest value. The load supplier
   * checks these flags before issuing its GET.
   */
  volatile boolean overlayOpened = false, paused = false;
  /**
   * Each async request captures this value, and its callback returns early if it has since
   * changed, so a stale response never touches a rebuilt or dismissed view.
   */
  volatile int viewVersion = 0;
  final NativeSupportRealtime realtime;
  /**
   * show() moves notificationSession into targetSession once. A non-empty targetSession pins loads
   * to that session and makes the page read-only.
   */
  String notificationSession = "", targetSession = "";
  NativeDialogHost overlay;
  final Runnable poll = () -> load(true, false);

  SupportScreen(MainActivity activity) {
    this.activity = activity;
    // Both realtime callbacks go to onRealtime, which turns any push into a debounced incremental
    // load.
    realtime = new NativeSupportRealtime(activity, this::onRealtime, this::onRealtime);
  }

  /**
   * Tab index 2 is the tab page. The overlay counts as visible on any tab.
   */
  boolean visible() { return overlayOpened || activity.tab == 2; }
  boolean foreground() { return visible() && !paused && activity.active && !activity.isFinishing() && !activity.isDestroyed(); }

  /**
   * Any open overlay is dismissed first, so only one view drives loads; its dismiss handler is
   * detached first, as it would run later, as a posted message, and pause the page built here.
   * Clearing notificationSession means the pinned session applies to this page only.
   */
  void show() {
    if (overlay != null && overlay.showing()) { overlay.dialog.setOnDismissListener(null); overlayOpened = false; overlay.dismiss(); }
    targetSession = notificationSession;
    notificationSession = "";
    LinearLayout page = activity.column();
    activity.body.addView(page, new LinearLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
    build(page);
  }

  /**
   * A second call while the overlay shows is ignored. The dismiss handler bumps viewVersion and
   * pauses, so in-flight callbacks and timers stop affecting the closed dialog.
   */
  void openOverlay() {
    if (overlay != null && overlay.showing()) return;
    targetSession = "";
    overlay = new NativeDialogHost(activity, "在线客服", true);
    overlayOpened = true;
    overlay.onDismiss(() -> { overlayOpened = false; viewVersion++; loading = false; pause(); });
    overlay.onFocus = () -> { if (activity.active) resume(); };
    build(overlay.content);
    overlay.show();
  }

  void build(LinearLayout page) {
    viewVersion++;
    // Every per-view flag and cursor is reset before new views are created. Removing the pending
    // poll stops a timer from the previous view from loading into this one.
    activity.handler.removeCallbacks(poll); paused = false; loading = false; busy = false; lastId = 0; known.clear(); sessionId = ""; humanAvailable = false; realtimePending = false;
    info = activity.text("正在连接…", 12, 0xff667085); info.setPadding(activity.dp(16),activity.dp(8),activity.dp(16),activity.dp(8)); info.setBackgroundColor(0xffeef4ff);
    LinearLayout infoRow = activity.row(); infoRow.setBackgroundColor(0xffeef4ff); infoRow.setPadding(0,0,activity.dp(8),0);
    infoRow.addView(info, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
    Button notifications = tool("回复通知", v -> activity.notificationMenu());
    notifications.setContentDescription("消息通知"); notifications.setMinimumHeight(activity.dp(44));
    infoRow.addView(notifications); page.addView(infoRow);
    messages = activity.column(); messages.setPadding(activity.dp(14),activity.dp(17),activity.dp(14),activity.dp(4));
    scroll = activity.scroll(messages); scroll.setBackgroundColor(0xfff5f6f8); page.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
    empty = activity.text("加载中...", 13, 0xff667085); empty.setGravity(Gravity.CENTER); empty.setPadding(activity.dp(10),activity.dp(38),activity.dp(10),activity.dp(38)); messages.addView(empty);
    picker = activity.column(); picker.setPadding(activity.dp(12),activity.dp(6),activity.dp(12),activity.dp(6)); picker.setBackgroundColor(0xfff8faff); picker.setVisibility(View.GONE); page.addView(picker);
    LinearLayout composer = activity.column(); composer.setPadding(activity.dp(12),activity.dp(10),activity.dp(12),activity.dp(12)); composer.setBackgroundColor(0xffffffff); page.addView(composer);
    draft = activity.input("说说你的问题…", InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); draft.setTextSize(14); draft.setMinLines(2); draft.setMaxLines(4); draft.setGravity(Gravity.TOP); draft.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)}); draft.setContentDescription("客服消息"); NativeStyle.round(activity,draft,0xfff5f6f8,13,0xffe3e6ec); composer.addView(draft);
    LinearLayout actions = activity.row();
    image = tool("图片", v -> pickImage()); order = tool("订单", v -> chooseOrder());
    // The button stays hidden until a load sets humanAvailable. After the user confirms, a handoff
    // POST with an empty body is sent.
    human = tool("转接老板", v -> activity.confirm("转人工客服", "确认请求人工接入当前会话？", () -> post("/api/storefront/support/handoff", new JSONObject(),null))); human.setVisibility(View.GONE);
    for(Button b:new Button[]{image,order,human}) { LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(WRAP_CONTENT,activity.dp(40)); p.rightMargin=activity.dp(5); actions.addView(b,p); }
    actions.addView(new View(activity), new LinearLayout.LayoutParams(0,1,1));
    // Whitespace-only drafts are never sent. The draft is cleared only in the success callback, so
    // text survives a failed send.
    send = NativeStyle.button(activity,"发送",12,0xffffffff,0xff1677ff,11,v->{ String text=draft.getText().toString().trim(); if(!text.isEmpty()) post("/api/storefront/support/messages", activity.obj("message",text), ()->draft.setText("")); });
    actions.addView(send,new LinearLayout.LayoutParams(activity.dp(62),activity.dp(40))); composer.addView(actions);
    draft.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){updateControls();} public void afterTextChanged(Editable s){}});
    // A session opened from a notification is view-only: the composer is hidden. The return button
    // rebuilds the same page without the target, which resets all state through build().
    if (!targetSession.isEmpty()) {
      composer.setVisibility(View.GONE);
      page.addView(tool("返回当前客服会话", v -> { page.removeAllViews(); targetSession = ""; build(page); }));
    }
    updateControls();
    // The first load is always a full load scrolled to the bottom.
    load(false,true); if(foreground()) realtime.resume();
  }
  Button tool(String text, View.OnClickListener listener) { Button b=NativeStyle.button(activity,text,12,0xff58708a,0xfff8faff,11,listener); b.setPadding(activity.dp(9),0,activity.dp(9),0); return b; }

  /**
   * If the realtime channel is not ready yet, a poll is scheduled after 500 ms so messages still
   * refresh.
   */
  void resume() { paused = false; if (messages != null && foreground()) { realtime.resume(); if (!loading && !realtime.ready()) schedule(500); } }
  void pause() { paused = true; realtimePending = false; realtime.pause(); activity.handler.removeCallbacks(poll); }
  /**
   * If a load is already running, the push is recorded in realtimePending instead of starting an
   * overlapping load. That load's success path then schedules an immediate resync.
   */
  void onRealtime() { if (!foreground()) return; activity.handler.removeCallbacks(poll); if (loading) { realtimePending = true; return; } load(true, false); }
  /**
   * Only one poll is ever queued. Nothing is scheduled while the screen is not in the foreground.
   */
  void schedule(long delay) { activity.handler.removeCallbacks(poll); if (foreground()) activity.handler.postDelayed(poll, delay); }

  void load(boolean incremental, boolean toBottom) {
    // Incremental loads also need the activity to be active. Setting loading and removing the poll
    // before the request prevents a second concurrent load.
    if(!visible() || paused || loading || incremental && !activity.active) return; loading = true; activity.handler.removeCallbacks(poll); updateControls();
    int version = viewVersion; long after = incremental ? lastId : 0; String liveTarget = targetSession;
    // For example, after=42 with target "s1" gives "after_id=42&session_id=s1". after=0 with
    // target "s1" gives "session_id=s1". after=0 with no target gives "", so no "?" is appended.
    String params = (after > 0 ? "after_id=" + after : "") + (liveTarget.isEmpty() ? "" : ((after > 0 ? "&" : "") + "session_id=" + liveTarget));
    activity.request("读取客服消息",
        () -> {
          // Do not issue a queued support GET after the user has navigated away.
          if (version != viewVersion || !visible() || paused || incremental && !activity.active) throw new IOException("客服已暂停读取");
          return activity.api.get("/api/storefront/support" + (params.isEmpty() ? "" : "?" + params));
        },
        res -> {
          // loading is cleared even when paused, so a later resume can load again. A response that
          // arrives after pausing is otherwise discarded.
          if(version!=viewVersion || !visible()) return; loading=false; boolean wasPaused = paused; updateControls(); if(wasPaused) return;
          JSONObject session = res.optJSONObject("session");
          String loadedSession = session == null ? "" : session.optString("session_id");
          // A pinned session the server did not return is shown as unavailable, and the list is
          // cleared.
          if (!liveTarget.isEmpty() && !liveTarget.equals(loadedSession)) {
            info.setText("此通知对应的会话不可用"); messages.removeAllViews(); return;
          }
          // If an incremental load reports a different session than the one on screen, the cursor
          // and dedup set are reset and a full reload replaces the list.
          if (after > 0 && !loadedSession.equals(sessionId)) { lastId = 0; known.clear(); messages.removeAllViews(); sessionId=loadedSession; load(false,true); return; }
          // Only on full loads: the list is rebuilt and the orders are refreshed. The welcome text
          // is rendered as a local system message unless the session status is "open".
          if(after==0){messages.removeAllViews();known.clear();lastId=0;orders=activity.array(res,"orders");String welcome=res.optString("welcome_message"); if(!welcome.isEmpty() && (session == null || !"open".equals(session.optString("status")))) render(activity.obj("sender_type","system","sender_name","客服","content",welcome));}
          // Handoff is offered only when AI is enabled, in "auto" mode, and the session is not
          // closed.
          sessionId = loadedSession; JSONObject ai=res.optJSONObject("ai"); String mode=ai==null?"":ai.optString("mode"); boolean ended=session!=null&&"closed".equals(session.optString("status")); humanAvailable=ai!=null&&ai.optBoolean("enabled")&&"auto".equals(mode)&&!ended; info.setOnClickListener(null);
          // Status text priority: closed session, then waiting, then human, then an AI reply
          // pending, then the default.
          info.setText(ended ? "会话已结束，可继续留言" : "waiting".equals(mode) ? "已转交店主，你可以继续留言。" : "human".equals(mode) ? "客服会在这里回复你。" : ai!=null&&ai.optBoolean("pending") ? "正在回复…" : "留言会保留在这段对话中。");
          info.setTextColor("waiting".equals(mode) ? 0xff816236 : 0xff667085); info.setBackgroundColor("waiting".equals(mode) ? 0xfffaf4e7 : 0xffeef4ff); if(overlayOpened&&overlay!=null)overlay.subtitle.setText(ended?"会话已结束，可继续留言":"商品咨询 · 使用帮助"); updateControls();
          // atBottom is measured before new messages are appended. For example, content 2000 px,
          // viewport 800 px and scrollY 1150 px leave 50 px, which is under 100dp, so the list
          // follows new messages. The empty placeholder is added when nothing rendered and removed
          // once messages exist.
          int remaining=scroll.getChildCount()==0?0:scroll.getChildAt(0).getHeight()-scroll.getHeight()-scroll.getScrollY(); boolean atBottom=remaining<activity.dp(100); JSONArray ms=activity.array(res,"messages"); for(int i=0;i<ms.length();i++){ JSONObject m=ms.optJSONObject(i); if(m==null)continue; lastId=Math.max(lastId,m.optLong("id")); if(known.add(m.optString("id")))render(m);} if(messages.getChildCount()==0){empty=activity.text("有什么可以帮你？\n\n商品怎么用、订单有问题\n都可以在这里说。",14,0xff667085);empty.setGravity(Gravity.CENTER);empty.setPadding(activity.dp(14),activity.dp(38),activity.dp(14),activity.dp(38));messages.addView(empty);} else if(empty!=null&&known.size()>0&&empty.getParent()==messages)messages.removeView(empty); if(toBottom||atBottom)scroll.post(()->{if(version==viewVersion&&visible())scroll.fullScroll(View.FOCUS_DOWN);});
          // suggestedTrade is consumed on the first full load. If it matches a listed trade_no,
          // the user is asked to send that order card.
          if(!suggestedTrade.isEmpty()&&after==0){String trade=suggestedTrade;suggestedTrade="";for(int i=0;i<orders.length();i++){JSONObject o=orders.optJSONObject(i);if(o!=null&&trade.equals(o.optString("trade_no"))){activity.confirm("发送订单卡片","将订单 "+trade+" 发送给客服？",()->sendOrder(o));break;}}}
          // An immediate resync happens when a push arrived mid-load, or when the server reports
          // newer pages and this page advanced lastId. Otherwise a 4 s poll runs only while
          // realtime is not ready. A failed load instead shows a tap-to-refresh hint and retries
          // after 12 s.
          boolean syncNow = realtimePending || (lastId > after && res.optBoolean("has_more_newer")); realtimePending = false;
          if (syncNow) schedule(0); else if (!realtime.ready()) schedule(4000);
        }, e -> { if(version==viewVersion&&visible()){loading=false;updateControls();if(paused)return; realtimePending=false;info.setText("消息读取失败 · 点击刷新");info.setTextColor(0xffb42318);info.setOnClickListener(v->load(false,false));schedule(12000);} }); }

  void render(JSONObject m){
    // is_mine defaults to true only for "guest". Admin, system and ai senders are never drawn as
    // mine, whatever is_mine says.
    String type=m.optString("sender_type").trim().toLowerCase(Locale.ROOT); boolean mine=m.optBoolean("is_mine", "guest".equals(type)) && !"admin".equals(type) && !"system".equals(type) && !"ai".equals(type);
    LinearLayout row=activity.column(); row.setGravity(mine?Gravity.RIGHT:Gravity.LEFT); LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); rp.bottomMargin=activity.dp(18); messages.addView(row,rp);
    // The first HH:MM in created_at becomes the time label; for example, a value containing
    // "09:05:11" gives "09:05". When no match is found the label has no time.
    String sent=m.optString("created_at").replace('T',' '); Matcher clock=Pattern.compile("\\d{2}:\\d{2}").matcher(sent); String time=clock.find()?clock.group():""; row.addView(NativeStyle.label(activity,(mine?"我":"ai".equals(type)?"客服":m.optString("sender_name","客服"))+"   "+time,11,0xff8490a0,600));
    // Order and image cards keep dark text on a white bubble even for own messages. Only plain own
    // messages get white text on blue.
    String kind=m.optString("message_type","text"); boolean card="order".equals(kind)||"image".equals(kind); int color=(mine&&!card)?0xffffffff:0xff222222;
    LinearLayout bubble=activity.column(); bubble.setPadding(activity.dp(12),activity.dp(10),activity.dp(12),activity.dp(10));
    // Corner radii pairs run top-left, top-right, bottom-right, bottom-left. Own bubbles get the
    // small tail corner at top-right, others at top-left.
    GradientDrawable bg=new GradientDrawable(); bg.setColor(mine&&!card?0xff1677ff:0xffffffff); bg.setStroke(activity.dp(1),mine&&!card?0xff1677ff:0xffe3e6ec); float radius=activity.dp(16),tail=activity.dp(4); bg.setCornerRadii(mine?new float[]{radius,radius,tail,tail,radius,radius,radius,radius}:new float[]{tail,tail,radius,radius,radius,radius,radius,radius}); bubble.setBackground(bg); bubble.setClipToOutline(true); LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); bp.topMargin=activity.dp(6); if(mine)bp.leftMargin=activity.dp(42); else bp.rightMargin=activity.dp(42); row.addView(bubble,bp);
    // The image URL is taken from image_url, then image.url, then content. The width is the
    // smaller of 260dp and the screen width minus 112dp.
    if("image".equals(kind)){ String url=m.optString("image_url"); JSONObject img=m.optJSONObject("image"); if(url.isEmpty()&&img!=null)url=img.optString("url"); if(url.isEmpty())url=m.optString("content"); ImageView iv=new ImageView(activity); iv.setAdjustViewBounds(true); iv.setScaleType(ImageView.ScaleType.FIT_CENTER); bubble.addView(iv,new LinearLayout.LayoutParams(Math.min(activity.dp(260),activity.getResources().getDisplayMetrics().widthPixels-activity.dp(112)),activity.dp(200))); activity.images.load(url,iv); String previewUrl=url; iv.setOnClickListener(view->preview(previewUrl)); }
    else if("order".equals(kind)){ JSONObject o=m.optJSONObject("order"); if(o==null){JSONObject meta=m.optJSONObject("metadata");if(meta!=null)o=meta.optJSONObject("order");} if(o!=null){bubble.addView(activity.heading("订单 · "+o.optString("product_name"))); bubble.addView(activity.text(o.optString("trade_no")+"\n¥ "+o.optString("amount")+" · "+o.optString("status_label",o.optString("status")),14,0xff222222)); long id=o.optLong("order_id",o.optLong("id")); if(id>0)bubble.addView(activity.button("查看订单",v->activity.orders.open(id)));} else bubble.addView(activity.text(m.optString("content","订单卡片"),15,0xff222222)); }
    else if("file".equals(kind)){ TextView t=activity.text(m.optString("content","客服附件"),14,color);t.setTextIsSelectable(true);bubble.addView(t);String url=m.optString("file_url"),name=m.optString("file_name","support-attachment.txt");if(!url.isEmpty())bubble.addView(activity.button("下载卡密 TXT 文件 · "+name,v->NativeFileSave.begin(activity,url,name))); }
    else { TextView t=NativeStyle.label(activity,m.optString("content"),14,color,400);t.setLineSpacing(activity.dp(3),1);t.setMaxWidth(activity.dp(350));t.setTextIsSelectable(true);bubble.addView(t); }
  }

  /**
   * Opens the full image in a scrollable dialog, loading it through the same image loader used by
   * the message list.
   */
  void preview(String url){ ImageView iv=new ImageView(activity); iv.setAdjustViewBounds(true); activity.images.load(url,iv); ScrollView scroll=new ScrollView(activity); scroll.addView(iv); new AlertDialog.Builder(activity).setTitle("客服图片").setView(scroll).setPositiveButton("关闭",null).show(); }

  /**
   * The send==null check skips calls made before build() created the controls. The draft is locked
   * only while a send is busy, not during loads.
   */
  void updateControls() { if(send==null)return; boolean idle=!busy&&!loading; send.setEnabled(idle&&draft.getText().toString().trim().length()>0); send.setAlpha(send.isEnabled()?1f:0.5f); image.setEnabled(idle); order.setEnabled(idle);human.setEnabled(idle&&humanAvailable); human.setVisibility(humanAvailable?View.VISIBLE:View.GONE); draft.setEnabled(!busy); }
  void setBusy(boolean value){busy=value;updateControls();}
  /**
   * busy allows one send at a time, and a failed send is not retried. On success the cleared
   * callback runs before an incremental reload that scrolls to the bottom. Errors are shown only
   * if the screen is still in the foreground.
   */
  void post(String path,JSONObject body,Runnable cleared){if(busy||!visible())return;int version=viewVersion;setBusy(true);activity.request("发送客服请求（不自动重发）",()->activity.api.post(path,body),res->{if(version!=viewVersion||!visible())return;setBusy(false);if(cleared!=null)cleared.run();if(foreground())load(true,true);},e->{if(version!=viewVersion||!visible())return;setBusy(false);if(foreground())activity.showError(e,null);});}

  /**
   * Tapping while the picker is open closes it. Otherwise cached orders are rendered at once, then
   * replaced by a fresh list from a full support GET.
   */
  void chooseOrder(){if(busy||loading||!visible())return;if(picker.getVisibility()==View.VISIBLE){picker.setVisibility(View.GONE);return;}renderPicker();int version=viewVersion;activity.request("读取可发送订单",()->{if(!foreground())throw new IOException("客服已暂停读取");return activity.api.get("/api/storefront/support");},res->{if(version!=viewVersion||!foreground())return;orders=activity.array(res,"orders");renderPicker();},e->{if(version!=viewVersion||!foreground())return;activity.showError(e,null);});}
  /**
   * List height is 76dp per order, capped at 154dp, or 44dp for the empty hint. For example, one
   * order gives 76dp, while three orders would give 228dp and are capped to 154dp.
   */
  void renderPicker(){picker.removeAllViews();picker.setVisibility(View.VISIBLE);LinearLayout head=activity.row();head.addView(NativeStyle.label(activity,"选择订单",13,0xff222222,700),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));head.addView(NativeStyle.button(activity,"×",20,0xff667085,0,8,v->picker.setVisibility(View.GONE)),new LinearLayout.LayoutParams(activity.dp(32),activity.dp(32)));picker.addView(head);LinearLayout list=activity.column();if(orders.length()==0)list.addView(activity.text("本设备暂无可关联订单",12,0xff667085));for(int i=0;i<orders.length();i++){JSONObject o=orders.optJSONObject(i);if(o==null)continue;LinearLayout item=activity.column();item.setPadding(activity.dp(12),activity.dp(9),activity.dp(12),activity.dp(9));boolean suggested=o.optString("trade_no").equals(suggestedTrade);NativeStyle.round(activity,item,suggested?0xffeef4ff:0xffffffff,12,suggested?0xff1677ff:0xffe3e6ec);TextView title=NativeStyle.label(activity,o.optString("product_name","商品订单"),12,0xff222222,700);title.setSingleLine(true);title.setEllipsize(TextUtils.TruncateAt.END);item.addView(title);item.addView(activity.text(o.optString("trade_no")+" · "+o.optString("status_label",o.optString("status")),11,0xff667085));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);p.topMargin=activity.dp(6);list.addView(item,p);item.setOnClickListener(v->{if(busy)return;activity.confirm("确认发送订单卡片",o.optString("product_name")+" · "+o.optString("trade_no"),()->sendOrder(o));});}ScrollView s=activity.scroll(list);s.setFillViewport(false);picker.addView(s,new LinearLayout.LayoutParams(MATCH_PARENT,Math.min(activity.dp(154),activity.dp(orders.length()==0?44:orders.length()*76))));}
  /**
   * The order's "id" field is sent as order_id. The picker closes only after the POST succeeds.
   */
  void sendOrder(JSONObject o){post("/api/storefront/support/orders",activity.obj("order_id",o.optLong("id")),()->picker.setVisibility(View.GONE));}

  /**
   * Opens the system document picker limited to JPEG, PNG and WebP, with request code 51.
   */
  void pickImage(){if(busy)return;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.setType("image/*");i.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"image/jpeg","image/png","image/webp"});i.addCategory(Intent.CATEGORY_OPENABLE);activity.startActivityForResult(i,51);}

  /**
   * After confirmation, UploadImage.prepare checks the MIME type and reads at most 20 MiB. Bounds are decoded
   * first, then the image is downsampled by powers of two until both sides are at most 2048; for
   * example, 5000x3000 needs scale 4 and gives 1250x750. It is re-encoded as JPEG at quality 84,
   * rejected above 5 MiB, and uploaded, and a non-JSONObject response is treated as a failure.
   */
  void selectedImage(Uri uri){if(!visible()||busy)return;int version=viewVersion;activity.confirm("发送客服图片","选中的图片将上传给本站客服。请勿发送密码、验证码等敏感信息。",()->{if(version!=viewVersion||!visible())return;setBusy(true);activity.request("处理并上传图片",()->{byte[] jpeg=UploadImage.prepare(activity,uri);Object uploaded=activity.invokeApi("upload",new Class[]{String.class,String.class,String.class,String.class,byte[].class},"/api/storefront/support/images","image","support-image.jpg","image/jpeg",jpeg);if(!(uploaded instanceof JSONObject))throw new IOException("图片上传响应格式无效");return (JSONObject)uploaded;},res->{if(version!=viewVersion||!visible())return;setBusy(false);if(foreground())load(true,true);},e->{if(version!=viewVersion||!visible())return;setBusy(false);if(foreground())activity.showError(e,null);});});}
}
