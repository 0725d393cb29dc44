/*
 * Drives the order lookup panel and the order detail dialog, both built in code on widgets
 * supplied by the activity. A lookup sends the keyword and page to the query endpoint, then
 * redraws the rows and the pager from the response and its meta block. Opening a row fetches that
 * order and shows it in a dialog, which keeps polling while delivery is pending. Two version
 * counters, viewVersion for the lookup views and pollToken for the detail dialog, let late
 * responses notice that their views were rebuilt or closed and discard themselves.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Order lookup, order detail, payment resume, replacement and refund. */
final class OrdersScreen {
    final MainActivity activity;
    LinearLayout page;
    TextView empty;
    EditText query;
    Button lookup;
    TextView queryError;
    LinearLayout rows;
    Button previous;
    Button next;
    TextView paging;
    android.app.AlertDialog detailDialog;
    NativeDialogHost overlay;
    NativeDialogHost detailHost;
    /**
     * Page numbers are 1-based, and after any response lastPage is at least 1.
     */
    int pageNumber = 1;
    int lastPage = 1;
    int total = 0;
    String keyword = "";
    /**
     * Rows from the latest successful lookup, kept so that rebuilding the views can repaint them
     * without a new request.
     */
    JSONArray history = new JSONArray();
    /**
     * Counts polls for the open detail; poll stops at 60, about three minutes at its 3000 ms
     * delay.
     */
    int pollCount = 0;
    /**
     * Generation of the detail dialog's async work: a new dialog, a dismiss, a refresh or a
     * confirmed mutation each bumps it, so older poll and refresh callbacks return without
     * drawing.
     */
    int pollToken = 0;
    /**
     * Only the response whose sequence equals this value is applied, so rapid repeated queries
     * cannot land out of order.
     */
    int querySequence = 0;
    /**
     * When set, show drops the cached rows and buildQuery fetches even if rows are cached;
     * buildQuery clears it.
     */
    boolean returnLookup = false;
    /**
     * When this equals the searched keyword and the search yields exactly one matching order, that
     * order's detail opens on its own.
     */
    String pendingReturnTrade = "";
    String pendingOrderReference = "";
    /**
     * Bumped when the query views are rebuilt or the overlay closes, so callbacks that captured an
     * older value know their widgets are gone.
     */
    int viewVersion = 0;
    OrdersScreen(MainActivity activity) { this.activity = activity; }

    /**
     * Closes any overlay or detail dialog first so the page is the only lookup UI whose views the
     * fields point at. The overlay's dismiss handler is detached first: it would run later, as a
     * posted message, and drop the first load of the page built here.
     */
    void show() {
        if (overlay != null && overlay.showing()) { overlay.dialog.setOnDismissListener(null); overlay.dismiss(); }
        if (detailDialog != null && detailDialog.isShowing()) detailDialog.dismiss();
        if (returnLookup) history = new JSONArray();
        page = activity.page();
        buildQuery(page);
    }

    /**
     * Resets every lookup field and sets returnLookup so the new overlay starts empty and queries
     * at once.
     */
    void openFreshLookup() {
        if (overlay != null && overlay.showing()) overlay.dismiss();
        keyword = "";
        pageNumber = 1;
        lastPage = 1;
        total = 0;
        history = new JSONArray();
        pendingReturnTrade = "";
        pendingOrderReference = "";
        returnLookup = true;
        openOverlay();
    }

    void openOverlay() {
        // Returns early so a second tap cannot stack another overlay over a visible one.
        if (overlay != null && overlay.showing()) return;
        overlay = new NativeDialogHost(activity, "查询订单", false);
        page = activity.column();
        page.setPadding(activity.dp(16), activity.dp(14), activity.dp(16), activity.dp(14));
        ScrollView scroll = activity.scroll(page);
        scroll.setFillViewport(false);
        overlay.content.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Without this bump, a response arriving after the overlay closes would still write into
        // its detached views.
        overlay.onDismiss(() -> viewVersion++);
        buildQuery(page);
        overlay.show();
    }

    void buildQuery(LinearLayout inputRoot) {
        // The widget fields are about to be replaced, so bumping first makes any load started on
        // the old widgets drop its result.
        viewVersion++;
        query = activity.input("订单号、支付单号、下单账号、手机号或 QQ",
                InputType.TYPE_CLASS_TEXT);
        query.setTextSize(14);
        query.setSingleLine(true);
        query.setText(keyword);
        NativeStyle.round(activity, query, Color.WHITE, 11, 0xffe3e6ec);
        inputRoot.addView(query);
        inputRoot.addView(activity.text("只能查本设备下的订单。换了设备，请输入交易订单号。",
                12, 0xff6b7280));
        // Both the button and the keyboard search action reset to page 1, since a new keyword may
        // have fewer pages than the current page number.
        lookup = NativeStyle.button(activity, "立即查询", 14, Color.WHITE, 0xff1677ff, 12, view -> { pageNumber=1; load(); });
        LinearLayout.LayoutParams lookupParams = new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(44));
        lookupParams.topMargin = activity.dp(6); inputRoot.addView(lookup, lookupParams);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((input,actionId,event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { pageNumber=1; load(); return true; }
            return false;
        });
        queryError = activity.text("", 12, 0xfff23f40); queryError.setVisibility(View.GONE);
        inputRoot.addView(queryError);
        rows = activity.column();
        inputRoot.addView(rows);
        LinearLayout pager = activity.row();
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
        pagerParams.topMargin = activity.dp(10); inputRoot.addView(pager, pagerParams);
        previous = NativeStyle.button(activity, "上一页", 12, 0xff1677ff, 0xffeef4ff, 8, view -> { if (pageNumber>1) { pageNumber--; load(); } });
        next = NativeStyle.button(activity, "下一页", 12, 0xff1677ff, 0xffeef4ff, 8, view -> { if (pageNumber<lastPage) { pageNumber++; load(); } });
        paging = activity.text("", 11, 0xff667085); paging.setGravity(Gravity.CENTER);
        pager.addView(previous); pager.addView(paging, new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); pager.addView(next);
        // Repaints cached rows first; it fetches only when nothing is cached or a fresh lookup was
        // asked for, e.g. five cached rows reappear with no request.
        render(history); updatePaging();
        if (history.length()==0 || returnLookup) {
            returnLookup = false;
            load();
        }
    }

    void updatePaging() {
        // For example, page 2 of 3 with 25 orders shows "第 2 / 3 页 · 25 单".
        if (paging != null) paging.setText("第 "+pageNumber+" / "+lastPage+" 页 · "+total+" 单");
        if (previous != null) previous.setEnabled(pageNumber > 1); if (next != null) next.setEnabled(pageNumber < lastPage);
    }

    void load() {
        if (query==null) return;
        // Trims the keyword and removes one leading '#', so "  #A123 " is sent as "A123".
        keyword = query.getText().toString().trim().replaceFirst("^#", "");
        final int pageViewVersion = viewVersion;
        final int sequence = ++querySequence;
        final String requestedKeyword = keyword;
        final int requestedPage = pageNumber;
        // Controls stay disabled until a response arrives; both outcomes re-enable the button and
        // let updatePaging restore the pager.
        lookup.setEnabled(false);
        lookup.setText("查询中...");
        queryError.setVisibility(View.GONE);
        if (previous != null) previous.setEnabled(false);
        if (next != null) next.setEnabled(false);
        activity.request("查询订单", () -> activity.api.post("/api/storefront/orders/query",
                activity.obj("q",requestedKeyword,"page",requestedPage)), response -> {
            // Example: tapping next twice sends sequences 4 and 5; when 4 returns, querySequence
            // is 5, so only 5 is drawn.
            if (pageViewVersion != viewVersion || sequence != querySequence) return;
            lookup.setEnabled(true);
            lookup.setText("立即查询");
            history=activity.array(response,"data");
            JSONObject meta=response.optJSONObject("meta");
            // The server's current_page may replace the requested page. Without meta, the results
            // are treated as one page counted from the rows.
            if(meta!=null){pageNumber=meta.optInt("current_page",pageNumber);lastPage=Math.max(1,meta.optInt("last_page",1));total=meta.optInt("total",history.length());} else {lastPage=1;total=history.length();}
            render(history);
            updatePaging();
            // Auto-open needs the keyword to be the pending trade, and both the total and the
            // returned rows to be exactly one.
            if(!pendingReturnTrade.isEmpty() && pendingReturnTrade.equals(requestedKeyword)
                    && total == 1 && history.length() == 1) {
                JSONObject candidate = history.optJSONObject(0);
                if (exactPaymentResult(candidate, requestedKeyword, pendingOrderReference)) {
                    pendingReturnTrade = "";
                    // Cleared before opening so later reloads with the same keyword do not reopen
                    // the dialog.
                    open(candidate.optLong("order_id"));
                }
            }
        }, error -> {
            // On failure the previously rendered rows stay, and only the error line is shown.
            if (pageViewVersion != viewVersion || sequence != querySequence) return;
            lookup.setEnabled(true);
            lookup.setText("立即查询");
            updatePaging();
            queryError.setText(activity.error(error));
            queryError.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Static and view-free. It is true for an order with a positive id when the keyword equals its
     * trade or payment reference, or when the pending reference equals its trade reference. For
     * example, keyword "T1" and trade_no "T1" give true, while order_id 0 always gives false.
     */
    static boolean exactPaymentResult(JSONObject order, String requestedKeyword,
                                      String pendingOrderReference) {
        if (order == null || order.optLong("order_id", 0L) <= 0L) return false;
        String reference = NativeOrderViews.first(order, "trade_no", "reference", "order_trade_no");
        String paymentTrade = NativeOrderViews.first(order, "payment_trade_no", "pay_trade_no");
        return (!requestedKeyword.isEmpty() && (requestedKeyword.equals(reference)
                || requestedKeyword.equals(paymentTrade)))
                || (!pendingOrderReference.isEmpty() && pendingOrderReference.equals(reference));
    }

    void render(JSONArray recent) {
        // Rows are cleared on every call, and an empty array shows a placeholder instead of cards.
        rows.removeAllViews(); if(recent.length()==0){ rows.addView(activity.text("暂无订单记录",12,0xff667085)); return; }
        for(int i=0;i<recent.length();i++){
            // Entries that are not JSON objects are skipped.
            JSONObject item=recent.optJSONObject(i); if(item==null) continue;
            LinearLayout row=activity.row(); row.setGravity(Gravity.TOP); row.setPadding(activity.dp(10),activity.dp(10),activity.dp(10),activity.dp(10));
            NativeStyle.round(activity,row,0xfff7f8fb,12,0);
            LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); p.topMargin=activity.dp(8); rows.addView(row,p);
            LinearLayout textColumn=activity.column(); row.addView(textColumn,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
            TextView name=NativeStyle.label(activity,item.optString("product_name","订单"),12,0xff222222,800);
            name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); textColumn.addView(name);
            LinearLayout meta=activity.row();
            LinearLayout.LayoutParams metaParams=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
            metaParams.topMargin=activity.dp(5); textColumn.addView(meta,metaParams);
            TextView trade=NativeStyle.label(activity,item.optString("trade_no","-"),11,0xff777777,400);
            trade.setSingleLine(true); trade.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(trade,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
            meta.addView(statusBadge(item));
            textColumn.addView(activity.text("¥ "+NativeOrderViews.or(NativeOrderViews.value(item,"amount"),"—")
                    +" · 数量 "+NativeOrderViews.or(NativeOrderViews.value(item,"quantity"),"—"),12,0xffef4444));
            String time=NativeOrderViews.value(item,"submitted_at"); if(!time.isEmpty()) textColumn.addView(activity.text(time,10,0xff667085));
            // A missing id reads as 0, and the view button is disabled then, so open is never
            // called with 0 from here.
            long id=item.optLong("order_id",0);
            Button open=NativeStyle.button(activity,"查看",11,Color.WHITE,0xff4f46e5,7,view->open(id)); open.setEnabled(id>0);
            LinearLayout.LayoutParams buttonParams=new LinearLayout.LayoutParams(activity.dp(44),activity.dp(30)); buttonParams.leftMargin=activity.dp(8); row.addView(open,buttonParams);
        }
    }

    /**
     * A server status_class wins. Otherwise completed in either status field is checked first, so
     * cancelled with completed fulfilment still gives "done".
     */
    TextView statusBadge(JSONObject item) {
        String orderStatus=item.optString("status"), fulfillment=item.optString("fulfillment_status");
        String serverTone=item.optString("status_class"), label=item.optString("status_label");
        String tone = serverTone.isEmpty() ? ("completed".equals(orderStatus) || "completed".equals(fulfillment) ? "done" : ("cancelled".equals(orderStatus) || "failed".equals(orderStatus) ? "bad" : ("refunded".equals(orderStatus) ? "back" : ("processing".equals(orderStatus) || "processing".equals(fulfillment) ? "going" : "wait"))))
                : serverTone;
        // These are the colours for "wait" and for any tone the server sends that is not listed
        // below.
        int color=0xff1d4ed8, bg=0xffdbeafe;
        if("done".equals(tone)){color=0xff047857;bg=0xffd1fae5;}
        else if("going".equals(tone)){color=0xffb45309;bg=0xfffef3c7;}
        else if("bad".equals(tone)){color=0xffb91c1c;bg=0xfffee2e2;}
        else if("back".equals(tone)){color=0xff475569;bg=0xffe2e8f0;}
        // A server label wins. The status "exception" picks the error label even when the tone is
        // "wait", but it keeps the default colours.
        if(label.isEmpty()) label="done".equals(tone)?"已完成":("bad".equals(tone)||"exception".equals(orderStatus)?"异常":("back".equals(tone)?"已退款":("going".equals(tone)?"处理中":"待处理")));
        TextView badge=NativeStyle.label(activity,label,10,color,800);
        badge.setPadding(activity.dp(8),activity.dp(3),activity.dp(8),activity.dp(3));
        NativeStyle.round(activity,badge,bg,10,0);
        return badge;
    }

    /**
     * Snapshots this screen's version, any visible overlay and the support screen's state. The
     * detail or its error is shown only if the screen was not rebuilt, that overlay is still open,
     * and a support overlay open at the time is still open at the same version.
     */
    void open(long id) { pollCount=0; final int pageVersion=viewVersion; final NativeDialogHost pageOverlay=overlay!=null&&overlay.showing()?overlay:null; final int supportVersion=activity.support.viewVersion; final boolean supportOverlay=activity.support.overlayOpened;
        activity.request("读取订单详情",()->activity.api.get("/api/storefront/orders/"+id),detail->{if(pageVersion==viewVersion&&(pageOverlay==null||pageOverlay.showing())&&(!supportOverlay||activity.support.overlayOpened&&supportVersion==activity.support.viewVersion))detail(id,detail);},error->{if(pageVersion==viewVersion&&(pageOverlay==null||pageOverlay.showing())&&(!supportOverlay||activity.support.overlayOpened&&supportVersion==activity.support.viewVersion))activity.showError(error,null);}); }

    void detail(long id, JSONObject data) {
        // Only one detail dialog is kept, so a new open replaces the old one.
        if(detailDialog!=null&&detailDialog.isShowing()) detailDialog.dismiss();
        LinearLayout body=activity.column(); body.setPadding(activity.dp(16),activity.dp(6),activity.dp(16),activity.dp(12));
        detailHost = new NativeDialogHost(activity,"订单详情",false);
        ScrollView scroll=activity.scroll(body); scroll.setFillViewport(false); detailHost.content.addView(scroll,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); detailDialog=detailHost.dialog; android.app.AlertDialog box=detailDialog;
        // The bump orphans polls from an earlier dialog, and the dismiss hook bumps again so this
        // dialog's polls stop when it closes.
        pollCount=0; pollToken++; detailHost.onDismiss(() -> pollToken++);
        renderDetail(body,id,data,box);
        detailHost.show();
        poll(id,data,body,box);
    }

    void renderDetail(LinearLayout body, long id, JSONObject payload, android.app.AlertDialog box) {
        JSONObject order=payload.optJSONObject("order");
        NativeOrderViews.render(activity, body, payload, new NativeOrderViews.Actions() {
            // Each action holds the dialog box, so work started after the dialog closes can check
            // isShowing and stop.
            public void refresh() { OrdersScreen.this.refresh(id, body, box); }
            public void support() { box.dismiss(); activity.support.suggestedTrade=NativeOrderViews.value(order,"trade_no"); activity.support.openOverlay(); }
            public void pay(Button pay) { NativeOrderViews.resumePayment(activity, payload, id, false, box, pay, this::refresh); }
            // After confirming, it stops if the dialog has closed; bumping pollToken keeps a
            // pending poll from redrawing during the request, and a successful reply reloads
            // through refresh, which restarts polling.
            public void replace(Button button) { activity.confirm("确认换号","将为此订单发放新账号并消耗一次换号次数。请先保存原卡密。确定继续？",()->{ if(!box.isShowing())return; pollToken++; activity.mutate(button,"申请换号",()->activity.api.post("/api/storefront/orders/"+id+"/replace",new JSONObject()),resp->{activity.notice(resp.optString("message","换号已提交，请核对发货结果"));refresh();});}); }
            // The text names the account balance only when refund_method is "balance", and leaves
            // the amount out when it is empty.
            public void refund(Button button) { String method="balance".equals(NativeOrderViews.value(order,"refund_method"))?"账户余额":"原支付渠道"; String amount=NativeOrderViews.value(order,"refund_amount"); activity.confirm("确认退款","申请退款"+(amount.isEmpty()?"":" ¥ "+amount)+"到"+method+"。提交成功不等于到账，请以最新订单和流水为准。确定继续？",()->{ if(!box.isShowing())return; pollToken++; activity.mutate(button,"申请退款",()->activity.api.post("/api/storefront/orders/"+id+"/refund",new JSONObject()),resp->{activity.notice(resp.optString("message",resp.optString("status_label","退款已提交，请核对到账状态")));refresh();});}); }
        });
    }

    /**
     * The text is selectable so its value can be copied.
     */
    void selectable(LinearLayout body,String text){TextView value=activity.text(text,14,0xff222222); value.setTextIsSelectable(true); body.addView(value);}

    /**
     * Takes a new token, which orphans earlier polls. On success it resets pollCount, giving
     * polling a fresh budget of 60; on failure it adds a note under the old content.
     */
    void refresh(long id,LinearLayout body,android.app.AlertDialog box){ if(!box.isShowing())return; final int requestVersion=++pollToken; activity.request("刷新订单",()->activity.api.get("/api/storefront/orders/"+id),fresh->{if(!box.isShowing()||requestVersion!=pollToken)return;pollCount=0;renderDetail(body,id,fresh,box);poll(id,fresh,body,box);},error->{if(!box.isShowing()||requestVersion!=pollToken)return;body.addView(activity.text("刷新失败，当前显示上次订单信息。请手动重试。",12,0xff667085));}); }

    /**
     * True only before delivery exists and while the order is paid or in fulfilment. For example,
     * "paid" with "pending" gives true, "pending" with "pending" gives false, and "completed"
     * gives false.
     */
    boolean waiting(JSONObject payload) {
        JSONObject order=payload.optJSONObject("order"), delivery=payload.optJSONObject("delivery");
        if(order==null || delivery!=null&&delivery.optBoolean("has_delivery")) return false;
        String s=NativeOrderViews.value(order,"status"), f=NativeOrderViews.value(order,"fulfillment_status");
        if(Arrays.asList("completed","cancelled","failed","exception","refunded","closed").contains(s)) return false;
        if(Arrays.asList("completed","failed","cancelled","refunded").contains(f)) return false;
        return "paid".equals(s)||"processing".equals(s)||"processing".equals(f)||"pending".equals(f)&&!"pending".equals(s);
    }

    /**
     * The post-increment allows polls while the count is 0 to 59. After the 3 s delay it checks
     * the token, activity state, generation and dialog again. Each success redraws and schedules
     * the next poll, and an error ends the chain with a note.
     */
    void poll(long id,JSONObject current,LinearLayout body,android.app.AlertDialog box){ if(!waiting(current)||pollCount++>=60)return; final int generation=activity.generation, version=pollToken; activity.handler.postDelayed(()->{ if(version!=pollToken||!activity.active||activity.generation!=generation||!box.isShowing())return; activity.request("等待发货更新",()->activity.api.get("/api/storefront/orders/"+id),fresh->{ if(!box.isShowing()||version!=pollToken)return; renderDetail(body,id,fresh,box); poll(id,fresh,body,box); },error->{ if(!box.isShowing()||version!=pollToken)return; body.addView(activity.text("自动刷新暂时中断，请点击手动刷新订单状态。",12,0xff667085)); }); },3000); }

}
