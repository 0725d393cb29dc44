/*
 * Runs a product purchase as modal dialogs. gate may first show a notice with a two-second read
 * timer before handing off to store.buy. show then builds a checkout card with a quantity stepper,
 * a live total, order fields, an optional email and payment chips. submitDraft validates the form
 * and place posts the order once. While a result is unknown, the product id stays in
 * store.pendingPurchases so a later show routes to recover instead of a fresh form. The
 * submitting, uncertain and weakShowing flags gate every control. The static helpers do quantity
 * and BigDecimal price arithmetic.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one purchase attempt. store.activePurchase points at the instance whose
 * dialog is currently showing, and both gate and show refuse to open while another one is up.
 */
final class NativePurchaseDialog {
    final StorefrontScreen store;
    final MainActivity activity;
    final JSONObject product;
    Dialog dialog;
    /**
     * Holds only the enabled entries of store.payments, in their original order. selected indexes
     * this list, and paymentRows is parallel to it.
     */
    final List<JSONObject> methods = new ArrayList<>();
    /**
     * Both maps are keyed by field name and keep insertion order, so submission follows layout
     * order. A duplicate name replaces the earlier entry in both maps, but the earlier EditText
     * stays on screen.
     */
    final Map<String, EditText> editors = new LinkedHashMap<>();
    final Map<String, JSONObject> specs = new LinkedHashMap<>();
    EditText qty;
    EditText email;
    LinearLayout root;
    LinearLayout body;
    LinearLayout paymentChoices;
    TextView total;
    TextView unit;
    TextView error;
    Button submit;
    Button close;
    Button cancel;
    Button query;
    final List<LinearLayout> paymentRows = new ArrayList<>();
    /**
     * Index into methods. It stays 0 unless show finds an isDefault entry, and then the last such
     * entry wins.
     */
    int selected = 0;
    /**
     * min, max and step are filled in by show. max is Integer.MAX_VALUE when the product has no
     * limit and no non-negative stock.
     */
    int min;
    int max;
    int step;
    /**
     * submitting is true while the create-order request is in flight. uncertain is true once an
     * order may exist, and nothing in this class clears it. weakShowing is true while the
     * weak-credential warning is open.
     */
    boolean submitting = false;
    boolean uncertain = false;
    boolean weakShowing = false;
    static final int RED = 0xfff23f40, BLUE = 0xff1677ff, INK = 0xff222222;

    NativePurchaseDialog(StorefrontScreen store, JSONObject product) {
        this.store = store; this.activity = store.activity; this.product = product;
    }

    /**
     * A present noticeImages array always wins, even when empty. Only a missing array falls back
     * to noticeImage. Blank entries and the literal text "null" are dropped. Example: noticeImage
     * "a.png, b.png\nnull" yields ["a.png","b.png"].
     */
    static JSONArray noticeImages(JSONObject p) {
        JSONArray out = new JSONArray();
        JSONArray source = p.optJSONArray("noticeImages");
        if (source != null) {
            for (int i = 0; i < source.length(); i++) {
                String value = source.optString(i, "").trim();
                if (!value.isEmpty() && !"null".equals(value)) out.put(value);
            }
            return out;
        }
        // Fallback: a single field with values separated by newlines or commas.
        for (String value : p.optString("noticeImage").split("[\\r\\n,]+")) {
            if (!value.trim().isEmpty() && !"null".equals(value.trim())) out.put(value.trim());
        }
        return out;
    }
    /**
     * The key joins id, content and the image list. Editing any of them produces a new key, so the
     * notice is shown again even if an older version was read.
     */
    static String noticeKey(JSONObject p) {
        return p.optInt("id") + ":" + p.optString("noticeContent") + ":"
                + noticeImages(p).toString();
    }
    /**
     * A notice needs showing only when enabled and when it has text or at least one image; an
     * enabled but empty notice is skipped.
     */
    static boolean noticeRequired(JSONObject p) {
        return p.optBoolean("noticeEnabled") && (!p.optString("noticeContent").trim()
                .isEmpty() || noticeImages(p).length() > 0);
    }

    /**
     * Builds the notice dialog, or goes straight to store.buy when no notice is needed or this
     * exact notice was already acknowledged in store.noticesRead.
     */
    void gate() {
        JSONArray noticeImages = noticeImages(product);
        String key = noticeKey(product);
        if (!noticeRequired(product) || store.noticesRead.contains(key)) { store.buy(product); return; }
        // Another purchase dialog is open, so this request is silently dropped.
        if (store.activePurchase != null && store.activePurchase.dialog != null
                && store.activePurchase.dialog.isShowing()) return;
        Dialog noticeDialog = new Dialog(activity);
        // dialog and activePurchase are set before the dialog shows, so a second tap during setup
        // already hits the guard above.
        dialog = noticeDialog;
        store.activePurchase = this;
        noticeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noticeDialog.setCanceledOnTouchOutside(false);
        LinearLayout card = activity.column();
        NativeStyle.round(activity, card, Color.WHITE, 13, 0);
        TextView t = label(product.optString("noticeTitle").trim().isEmpty() ? "商品公告"
                : product.optString("noticeTitle"), 19, 0xff1d2733, 800);
        t.setPadding(dpToPx(20), dpToPx(17), dpToPx(20), dpToPx(9)); card.addView(t);
        LinearLayout content = activity.column();
        content.setPadding(dpToPx(20), 0, dpToPx(20), dpToPx(12));
        if (!product.optString("noticeContent").trim().isEmpty()) {
            LinearLayout noticeBody = activity.column();
            noticeBody.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
            NativeStyle.round(activity, noticeBody, 0xfffff8e8, 11, 0);
            NativeRichText.attach(activity, noticeBody, product.optString("noticeContent"));
            // NativeRichText's TextView children are restyled for the notice palette; other views
            // it adds keep their own styling.
            for (int index = 0; index < noticeBody.getChildCount(); index++) {
                if (noticeBody.getChildAt(index) instanceof TextView) {
                    TextView textView = (TextView) noticeBody.getChildAt(index);
                    textView.setTextSize(15);
                    textView.setTextColor(0xff7a3a00);
                    textView.setPadding(0, 0, 0, 0);
                    textView.setLineSpacing(0, 1.6f);
                }
            }
            content.addView(noticeBody);
        }
        for (int index = 0; index < noticeImages.length(); index++) {
            ImageView image = new ImageView(activity);
            image.setAdjustViewBounds(true);
            // Each image is capped at 54% of screen height so one tall image cannot push the
            // buttons out of reach.
            image.setMaxHeight((int) (activity.getResources().getDisplayMetrics().heightPixels * .54f));
            LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(
                    MATCH_PARENT, WRAP_CONTENT); imgLp.topMargin = dpToPx(12); content.addView(image, imgLp);
            activity.images.load(noticeImages.optString(index), image);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            NativeStyle.round(activity, image, 0xfff6f7f9, 9, 0);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false); scroll.addView(content);
        card.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout actions = activity.row();
        actions.setPadding(dpToPx(18), dpToPx(10), dpToPx(18), dpToPx(15));
        CheckBox know = new CheckBox(activity); know.setTextSize(13);
        know.setTextColor(0xff8795a8); know.setButtonTintList(ColorStateList.valueOf(0xff7eb2ff));
        // The checkbox starts disabled and is only enabled by tick once the countdown reaches
        // zero.
        know.setPadding(0, 0, dpToPx(6), 0); know.setEnabled(false);
        actions.addView(know, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button ok = NativeStyle.button(activity, "确认", 14, Color.WHITE, 0xffb8c8de,
                9, null); actions.addView(ok, new LinearLayout.LayoutParams(dpToPx(72), dpToPx(38)));
        ok.setEnabled(false); card.addView(actions);
        // elapsedRealtime is monotonic, so changing the wall clock cannot shorten the wait.
        long end = SystemClock.elapsedRealtime() + 2000;
        // Rounds the remaining time up to whole seconds. 1201 ms gives (1201+999)/1000 = 2, 1 ms
        // gives 1, and 0 gives 0. It re-posts itself every 200 ms while time remains and stops
        // once the dialog is gone.
        Runnable tick = new Runnable() { @Override public void run() {
            if (!noticeDialog.isShowing()) return;
            int remain = (int) ((Math.max(0, end - SystemClock.elapsedRealtime()) + 999) / 1000);
            know.setText(remain > 0 ? "我已认真阅读（" + remain + "秒）" : "我已认真阅读");
            know.setEnabled(remain == 0); boolean ready = remain == 0 && know.isChecked();
            ok.setEnabled(ready); NativeStyle.round(activity, ok,
                    ready ? 0xff7eb2ff : 0xffb8c8de, 9, 0);
            if (remain > 0) activity.handler.postDelayed(this, 200);
        }};
        // Re-running tick on every check change makes the confirm button enable or disable
        // immediately, not on the next 200 ms tick.
        know.setOnCheckedChangeListener((view, checked) -> tick.run());
        ok.setOnClickListener(view -> {
            // Both conditions are checked again in the click handler, so the button's enabled
            // state is not the only gate.
            if (SystemClock.elapsedRealtime() < end || !know.isChecked()) return;
            // The key is recorded before store.buy runs. show's guard tests isShowing, which is
            // false after dismiss, so this closing notice does not block the checkout dialog.
            store.noticesRead.add(key); noticeDialog.dismiss(); store.buy(product);
        });
        // Removing the callback stops a pending tick. activePurchase is cleared only if no newer
        // dialog has replaced this one.
        noticeDialog.setOnDismissListener(dialog -> { activity.handler.removeCallbacks(tick);
            if (store.activePurchase == this) store.activePurchase = null; });
        // tick runs after the dialog is shown, to fill in the initial countdown label and button
        // colour.
        showCard(noticeDialog, card, scroll, 380, .90f); tick.run();
    }

    /**
     * Opens the checkout card unless another purchase dialog is up, the product is sold out, or an
     * earlier order for it has an unknown outcome. In that last case recover explains what to do
     * instead of offering a new form.
     */
    void show() {
        if (store.activePurchase != null && store.activePurchase.dialog != null
                && store.activePurchase.dialog.isShowing()) return;
        if (store.sold(product)) { activity.notice("该商品已缺货"); return; }
        if (store.pendingPurchases.contains(product.optInt("id"))) { recover(store, product.optInt("id")); return; }
        // enabled defaults to true, so entries without the flag count as available. selected
        // becomes the position the default entry takes in methods, not its position in
        // store.payments.
        for (int i=0; i<store.payments.length(); i++) { JSONObject p=store.payments.optJSONObject(i);
            if (p!=null && p.optBoolean("enabled", true)) { if (p.optBoolean("isDefault")) selected=methods.size(); methods.add(p); } }
        min=Math.max(1, product.optInt("minQuantity", 1));
        // quantityStep wins, and quantity_step is used only when quantityStep is absent. Zero or
        // negative values become 1.
        step=Math.max(1, product.optInt("quantityStep", product.optInt("quantity_step", 1)));
        max=product.optInt("maxQuantity", 0) > 0 ? product.optInt("maxQuantity") : Integer.MAX_VALUE;
        // Stock narrows max only when it is present, non-null and at least 0; a negative or
        // missing stock leaves max as it is.
        if (!product.isNull("stock") && product.has("stock") && product.optInt("stock", -1)>=0) max = Math.min(max, product.optInt("stock"));
        long initialQuantity = initialQuantity(product);
        // A default above max falls back to the largest step multiple within max, but never below
        // min rounded up to a step. If even that exceeds max, no valid order exists. Example:
        // min 3, step 5, stock 4 gives 5, which is over 4, so the card is never built.
        if (initialQuantity > max) initialQuantity = adjusted(initialQuantity, 0, min, max, step);
        if (initialQuantity > max) { activity.notice("库存或最大数量不足最小购买步长，请联系客服"); return; }
        dialog=new Dialog(activity); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setCanceledOnTouchOutside(true);
        // buildHeader must run before body is created because it appends the header to root first.
        // Later views stack under it in call order.
        root=activity.column(); NativeStyle.round(activity, root, Color.WHITE, 18, 0); buildHeader();
        body=activity.column(); body.setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14));
        ScrollView scroll=new ScrollView(activity); scroll.setFillViewport(false);
        scroll.setClipToPadding(false); scroll.addView(body); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // Description, summary and fields go into the scrolling body. The error box, lookup
        // button, short payment list and action row are added to root after the scroll, so they
        // stay visible. buildSummary must precede setBusy because it creates qty, unit and total.
        buildDescription(); buildSummary(initialQuantity); buildFields();
        error=label("", 12, RED, 800); error.setLineSpacing(dpToPx(3),1.0f);
        // The error text is capped at 30% of screen height and scrolls internally, so a long
        // server message cannot hide the buttons.
        error.setMaxHeight((int)(activity.getResources().getDisplayMetrics().heightPixels*.30f));
        error.setMovementMethod(ScrollingMovementMethod.getInstance());
        error.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));
        NativeStyle.round(activity, error, 0xfffff1f0, 10, 0); error.setVisibility(View.GONE);
        LinearLayout.LayoutParams errLp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); errLp.setMargins(dpToPx(16),0,dpToPx(16),dpToPx(10)); root.addView(error, errLp);
        // Hidden until blockUncertain reveals it as the way out when an order may already exist.
        query=NativeStyle.button(activity, "前往查单（不要重复下单）", 13, BLUE, 0xffeef4ff, 9, v->lookup()); query.setVisibility(View.GONE);
        LinearLayout.LayoutParams queryLp=new LinearLayout.LayoutParams(MATCH_PARENT,dpToPx(38)); queryLp.setMargins(dpToPx(16),0,dpToPx(16),dpToPx(10)); root.addView(query,queryLp);
        buildPayments(); LinearLayout actions=activity.row(); actions.setPadding(dpToPx(16),0,dpToPx(16),dpToPx(16));
        cancel=NativeStyle.button(activity,"取消",14,0xff333333,0xfff1f3f6,12,v->dialog.dismiss()); submit=NativeStyle.button(activity,"立即购买",14,Color.WHITE,BLUE,12,v->submitDraft());
        actions.addView(cancel,new LinearLayout.LayoutParams(0,dpToPx(40),1)); LinearLayout.LayoutParams submitLp=new LinearLayout.LayoutParams(0,dpToPx(40),1); submitLp.leftMargin=dpToPx(10); actions.addView(submit,submitLp); root.addView(actions);
        // With no payment method, submit is dimmed and disabled. activePurchase is set just before
        // showing, and the dismiss listener clears it only if it still points here.
        submit.setEnabled(!methods.isEmpty()); submit.setAlpha(methods.isEmpty()?.45f:1f); dialog.setOnDismissListener(dialog->{if(store.activePurchase==this) store.activePurchase=null;}); store.activePurchase=this; showCard(dialog,root,scroll,360,.88f);
        if (methods.isEmpty()) setError("当前没有可用的支付方式，请稍后重试或联系客服。");
    }

    /**
     * The product image fills a 46dp tile, with a letter as fallback. The badge is skipped when
     * empty or the literal text "null". close is kept in a field because setBusy disables it
     * during a request.
     */
    void buildHeader() {
        LinearLayout header=activity.row(); header.setPadding(dpToPx(16),dpToPx(15),dpToPx(16),dpToPx(15));
        FrameLayout box=new FrameLayout(activity); NativeStyle.round(activity, box, 0xfff1f3f6, 10, 0); header.addView(box,new LinearLayout.LayoutParams(dpToPx(46),dpToPx(46)));
        if (!product.optString("imageUrl").isEmpty()) { ImageView img=new ImageView(activity); box.addView(img,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); activity.images.load(store.listImage(product), img, product.optString("imageUrl")); img.setScaleType(ImageView.ScaleType.CENTER_CROP); }
        else { TextView letter=label(product.optString("letter","A"),20,BLUE,900); letter.setGravity(Gravity.CENTER); box.addView(letter,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT)); }
        LinearLayout titleBox=activity.column(); LinearLayout.LayoutParams tl=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1); tl.leftMargin=dpToPx(12); tl.rightMargin=dpToPx(8); header.addView(titleBox,tl);
        TextView title=label(product.optString("name"),15,INK,900); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); titleBox.addView(title);
        String badge=product.optString("badgeText").trim(); if (!badge.isEmpty() && !"null".equals(badge)) {
            TextView badgeView=label(badge,10,0xffff6040,800);
            badgeView.setPadding(dpToPx(5),dpToPx(2),dpToPx(5),dpToPx(2));
            NativeStyle.round(activity, badgeView, 0xfffff0e9, 5, 0);
            LinearLayout.LayoutParams badgeLp=new LinearLayout.LayoutParams(WRAP_CONTENT,WRAP_CONTENT); badgeLp.topMargin=dpToPx(5); titleBox.addView(badgeView,badgeLp); }
        close=NativeStyle.button(activity,"×",22,0xff999999,Color.TRANSPARENT,0,v->dialog.dismiss()); close.setPadding(0,0,0,0);
        close.setContentDescription("关闭购买弹层"); header.addView(close,new LinearLayout.LayoutParams(dpToPx(28),dpToPx(32))); root.addView(header); divider(root,0,0);
    }

    void buildDescription() {
        LinearLayout panel=activity.column(); panel.setPadding(dpToPx(12),dpToPx(10),dpToPx(12),dpToPx(10));
        // The description falls back to alertHtml, then to a placeholder text when both are empty.
        String html=product.optString("descriptionHtml"); if (html.isEmpty()) html=product.optString("alertHtml");
        NativeRichText.attach(activity,panel, html.isEmpty()?"暂无商品简介":html);
        for (int i=0;i<panel.getChildCount();i++) if (panel.getChildAt(i) instanceof TextView) { TextView t=(TextView)panel.getChildAt(i); t.setTextSize(12); t.setTextColor(0xff444444); t.setPadding(0,0,0,0); t.setLineSpacing(0,1.7f); }
        // The description viewport is 108dp tall on screens 420dp wide or narrower, and 130dp
        // otherwise.
        int descriptionDp = activity.getResources().getConfiguration().screenWidthDp <= 420 ? 108 : 130;
        ScrollView sv=new ScrollView(activity){
            // Replacing the height spec with AT_MOST caps the description at the chosen height
            // whatever the parent offers. Shorter text still wraps to its own height.
            @Override protected void onMeasure(int widthSpec,int heightSpec){
                super.onMeasure(widthSpec,MeasureSpec.makeMeasureSpec(
                        dpToPx(descriptionDp),MeasureSpec.AT_MOST));
            }
        }; sv.setFillViewport(false); NativeStyle.round(activity, sv, 0xfff7f8fb, 12, 0);
        sv.addView(panel); body.addView(sv,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));
        // Keep the outer scroll view from stealing gestures while the description scrolls.
        sv.setOnTouchListener((v,e)->{if(e.getActionMasked()==MotionEvent.ACTION_DOWN)v.getParent().requestDisallowInterceptTouchEvent(true);if(e.getActionMasked()==MotionEvent.ACTION_UP||e.getActionMasked()==MotionEvent.ACTION_CANCEL)v.getParent().requestDisallowInterceptTouchEvent(false);return false;});
    }

    void buildSummary(long initialQuantity) {
        LinearLayout box=activity.column(); LinearLayout.LayoutParams summaryLp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); summaryLp.topMargin=dpToPx(10); summaryLp.bottomMargin=dpToPx(12); body.addView(box,summaryLp);
        // store.stock may already start with the stock word. Stripping it avoids showing the
        // prefix twice.
        LinearLayout stockRow=activity.row(); stockRow.addView(label("库存  "+store.stock(product).replaceFirst("^库存",""),13,0xff666666,400),new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        // This first unit label uses priceValue, or priceText when absent. updateTotal replaces it
        // right after with the tier-adjusted price.
        unit=label("单价  ¥"+adaptive(product.optString("priceValue", product.optString("priceText"))),13,INK,700); stockRow.addView(unit); box.addView(stockRow);
        // The printed maximum is the raw maxQuantity. A stock cap applied to max in show is not
        // shown here.
        TextView lim=label("最低 "+min+" 份，最高 "+(product.optInt("maxQuantity")>0?product.optInt("maxQuantity")+" 份":"不限")+(step>1?" · 步长 "+step:""),11,0xff94a3b8,700); LinearLayout.LayoutParams limLp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); limLp.topMargin=dpToPx(2); limLp.bottomMargin=dpToPx(8); box.addView(lim,limLp);
        LinearLayout qtyRow=activity.row(); LinearLayout stepper=activity.row(); NativeStyle.round(activity, stepper, 0xfff1f3f6, 8, 0);
        // Both buttons pass the current bounds and step to store.adjust with a delta of one step
        // down or up.
        Button minus=NativeStyle.button(activity,"-",16,INK,Color.TRANSPARENT,0,v->store.adjust(qty,-step,min,max,step)); minus.setPadding(0,0,0,0); minus.setContentDescription("减少数量"); stepper.addView(minus,new LinearLayout.LayoutParams(dpToPx(30),dpToPx(30)));
        // Numeric-only input with select-all on focus, so typing replaces the number rather than
        // appending to it.
        qty=new EditText(activity); qty.setTextSize(16); qty.setTextColor(INK); qty.setInputType(InputType.TYPE_CLASS_NUMBER); qty.setSingleLine(true); qty.setGravity(Gravity.CENTER); qty.setPadding(0,0,0,0); qty.setBackgroundColor(Color.TRANSPARENT); qty.setSelectAllOnFocus(true); qty.setImeOptions(EditorInfo.IME_ACTION_DONE); NativeStyle.weight(qty,800); qty.setContentDescription("购买数量");
        qty.setText(String.valueOf(initialQuantity));
        stepper.addView(qty,new LinearLayout.LayoutParams(dpToPx(46),dpToPx(30)));
        Button plus=NativeStyle.button(activity,"+",16,INK,Color.TRANSPARENT,0,v->store.adjust(qty,step,min,max,step)); plus.setPadding(0,0,0,0); plus.setContentDescription("增加数量"); stepper.addView(plus,new LinearLayout.LayoutParams(dpToPx(30),dpToPx(30))); qtyRow.addView(stepper);
        qtyRow.addView(new View(activity),new LinearLayout.LayoutParams(0,1,1)); qtyRow.addView(label("应付  ",13,INK,400)); total=label("",20,RED,900); qtyRow.addView(total); box.addView(qtyRow);
        // Every keystroke recomputes unit price and total. The direct call fills them for the
        // initial quantity, because setText above ran before the listener was attached.
        qty.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int start,int count,int after){} public void onTextChanged(CharSequence s,int start,int before,int count){updateTotal();} public void afterTextChanged(Editable s){}}); updateTotal();
        String ladderText = ladderText(product);
        // The tier line appears only when at least one tier passes ladderText's format checks.
        if (!ladderText.isEmpty()) { TextView ladder=label(ladderText,11,0xff94a3b8,400);
            ladder.setPadding(0,dpToPx(6),0,0); box.addView(ladder); }
        divider(box,8,0);
    }

    /**
     * Without orderFields, a single required text field named input is synthesized. Specs that are
     * not objects or have no name are skipped.
     */
    void buildFields() {
        JSONArray fields=activity.array(product,"orderFields");
        if (fields.length()==0) fields.put(activity.obj("name","input","label",product.optString("inputLabel", "下单账号"),"required",true,"type","text","placeholder","请输入下单账号"));
        for (int i=0;i<fields.length();i++) { JSONObject spec=fields.optJSONObject(i); if (spec==null || spec.optString("name").isEmpty()) continue;
            String name=spec.optString("name"), labelText=fieldLabel(spec);
            // Only type "number" gets a numeric keyboard; every other type uses plain text.
            body.addView(label(labelText,12,0xff333333,800)); EditText input=field(fieldPlaceholder(spec,i), "number".equals(spec.optString("type"))?InputType.TYPE_CLASS_NUMBER:InputType.TYPE_CLASS_TEXT); input.setContentDescription(labelText); body.addView(input); editors.put(name,input); specs.put(name,spec);
            // On focus loss the text is sanitized, and rewritten only when that changes it, so
            // unchanged input keeps its cursor.
            input.setOnFocusChangeListener((v,has)->{ if(!has){ String fixed=sanitize(spec,input.getText().toString()); if(!fixed.equals(input.getText().toString()))input.setText(fixed);} }); }
        email=field("发货后把卡密发到这个邮箱，可不填",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // email is always created because setBusy and submitDraft read it. It is added to the
        // layout only when deliveryMail is on, and is prefilled from the saved preference.
        if (store.deliveryMail) { body.addView(label("接收邮箱（选填）",12,0xff333333,800)); email.setText(activity.getPreferences(Context.MODE_PRIVATE).getString("notify_email","")); body.addView(email); }
    }

    /**
     * Lays the methods out two per row. Example with three methods: row one holds 0 and 1, row two
     * holds 2 and a spacer. Up to two methods sit in root below the scroll area; more go inside
     * the scrolling body.
     */
    void buildPayments() {
        if (methods.isEmpty()) return;
        paymentChoices = activity.column(); TextView payTitle=label("支付方式",12,0xff475569,800);
        payTitle.setPadding(0,0,0,dpToPx(5)); paymentChoices.addView(payTitle);
        LinearLayout current=null;
        for (int i=0;i<methods.size();i++) {
            if (i%2==0) { current=activity.row(); current.setBaselineAligned(false);
                LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.bottomMargin=dpToPx(5); paymentChoices.addView(current,lp); }
            JSONObject pay=methods.get(i); int color=paymentColor(pay);
            LinearLayout row=activity.row(); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(dpToPx(44));
            row.setPadding(dpToPx(7),dpToPx(5),dpToPx(7),dpToPx(5));
            // Without a mark, ids containing "wx" get one glyph and every other id gets the other.
            String mark=pay.optString("mark"); if(mark.isEmpty()) mark=pay.optString("id").toLowerCase(Locale.ROOT).contains("wx")?"微":"支";
            TextView badge=label(mark,10,Color.WHITE,800); badge.setGravity(Gravity.CENTER); NativeStyle.round(activity, badge, color, 8, 0); row.addView(badge,new LinearLayout.LayoutParams(dpToPx(18),dpToPx(18)));
            TextView nameView=label(methodName(pay),12,INK,700);
            nameView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE); nameView.setSingleLine(false);
            LinearLayout.LayoutParams nameLp=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);
            nameLp.leftMargin=dpToPx(5); row.addView(nameView,nameLp);
            LinearLayout.LayoutParams rowLp=new LinearLayout.LayoutParams(0,MATCH_PARENT,1);
            if (i%2==1) rowLp.leftMargin=dpToPx(6); current.addView(row,rowLp);
            // Taps are ignored while a request, an uncertain result or the weak warning is active,
            // so the chosen method cannot change under an order.
            row.setFocusable(true); int value=i; row.setOnClickListener(v->{if(!submitting&&!uncertain&&!weakShowing){selected=value;stylePaymentChoices();}});
            paymentRows.add(row);
        }
        // An invisible half-width spacer keeps the last chip of an odd count at half width. A
        // single method fills its row alone.
        if (methods.size()>1 && methods.size()%2!=0) { LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,1,1); lp.leftMargin=dpToPx(6); current.addView(new View(activity),lp); }
        LinearLayout.LayoutParams paymentLp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); LinearLayout target=methods.size()<=2?root:body;
        if(methods.size()<=2) paymentLp.setMargins(dpToPx(16),0,dpToPx(16),dpToPx(5));
        target.addView(paymentChoices,paymentLp); stylePaymentChoices();
    }

    private String methodName(JSONObject pay) {
        // Falls back from label to name to id.
        return pay.optString("label", pay.optString("name", pay.optString("id")));
    }

    /**
     * The selected chip gets a 10% tint of its colour and a 2dp stroke in that colour. The others
     * get white with a 1dp grey stroke. The content description states the selection for screen
     * readers.
     */
    void stylePaymentChoices() {
        for (int i=0;i<paymentRows.size();i++) {
            JSONObject pay=methods.get(i); int color=paymentColor(pay);
            boolean active=i==selected; LinearLayout row=paymentRows.get(i);
            GradientDrawable drawable=NativeStyle.shape(activity, active?tint(color,.10f):Color.WHITE, 9, 0);
            drawable.setStroke(dpToPx(active?2:1), active?color:0xffe3e6ec); row.setBackground(drawable);
            row.setSelected(active);
            row.setContentDescription(methodName(pay)+(active?"，已选":"，未选"));
        }
    }

    /**
     * Each check throws, and the catch shows the message, so the first failure stops submission.
     * Example: min 1, step 5, max 100 and a count of 12 fails because 12 % 5 = 2.
     */
    void submitDraft() {
        if (submitting || uncertain || weakShowing) return;
        try { if (methods.isEmpty()) throw new IllegalArgumentException("当前没有可用的支付方式，请稍后重试或联系客服。");
            // Empty or non-numeric text throws NumberFormatException, which gets its own message
            // below.
            long count=Long.parseLong(qty.getText().toString().trim());
            if (count<min||count>max||count%step!=0) throw new IllegalArgumentException("数量必须在允许范围内且为步长 "+step+" 的整数倍");
            // The result is discarded. The call only rejects a missing price or an invalid tier
            // before anything is sent.
            payable(product,count);
            JSONObject fieldValues=new JSONObject();
            // Values are trimmed and sanitized for the request only; the EditText keeps what the
            // user typed.
            for (String name:editors.keySet()) { JSONObject spec=specs.get(name); String text=sanitize(spec,editors.get(name).getText().toString().trim());
                if(spec.optBoolean("required")&&text.isEmpty()){ editors.get(name).requestFocus(); throw new IllegalArgumentException(fieldLabel(spec)+"不能为空"); } fieldValues.put(name,text); }
            String mail=email.getText().toString().trim();
            if (store.deliveryMail && !mail.isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                email.requestFocus(); throw new IllegalArgumentException("接收邮箱格式不正确，请检查或留空"); }
            // pay_type is the id of the selected method. inputs maps each field name to its
            // cleaned value.
            JSONObject order=activity.obj("quantity",count,"pay_type",methods.get(selected).optString("id"),"inputs",fieldValues);
            if(store.deliveryMail&&!mail.isEmpty())order.put("notify_email",mail);
            // The preference is overwritten even with an empty address, which clears a previously
            // saved one.
            if(store.deliveryMail)activity.getPreferences(Context.MODE_PRIVATE).edit().putString("notify_email",mail).apply(); place(order,false);
        } catch(NumberFormatException e){setError("请输入有效的整数数量");} catch(Exception e){setError(e.getMessage());}
    }

    /**
     * The flag check makes this single-flight. The product is added to pendingPurchases before the
     * request, so if the outcome is never learned, the next show for it goes to recover.
     */
    void place(JSONObject order,boolean weakConfirmed) {
        if(submitting||uncertain)return; submitting=true; weakShowing=false; setBusy(true); error.setVisibility(View.GONE);
        store.pendingPurchases.add(product.optInt("id"));
        // The order is copied so the weak-credential flag never lands in the original, which
        // showWeak may resend.
        activity.request("创建订单（仅发送一次）",()->{JSONObject checkout=new JSONObject(order.toString());
            if(weakConfirmed)checkout.put("confirm_weak_credential",1);
            return activity.api.post("/products/"+product.optInt("id")+"/orders",checkout);},json->{
            // uncertain is set first, so every exit from this branch leaves the form locked
            // against a second order.
            submitting=false; uncertain=true; setBusy(false); submit.setEnabled(false); submit.setText("订单已创建"); String trade=json.optString("payment_trade_no");
            // Without payment_trade_no, the trade number is taken from the redirect_url path
            // segment between /payments/ and /pay, then URL-decoded. Example:
            // ".../payments/T%2B1/pay" yields "T+1".
            if(trade.isEmpty()){Matcher m=Pattern.compile("/payments/([^/]+)/pay").matcher(json.optString("redirect_url"));if(m.find()){trade=Uri.decode(m.group(1));}}
            if(trade.isEmpty()){blockUncertain("订单已创建，但未返回支付交易号。请先查询已有订单，不要重复下单。");return;}
            // Only here, with a trade number in hand, is the pending mark cleared on success
            // before handing off to store.payment.
            store.pendingPurchases.remove(product.optInt("id")); dialog.dismiss(); store.payment(trade,order.optString("pay_type"),PaymentReturn.Target.STOREFRONT,json.optLong("order_id",0),json.optString("order_trade_no",""));
        },e->{ submitting=false; setBusy(false); NativeApi.ApiException ex=e instanceof NativeApi.ApiException?(NativeApi.ApiException)e:null;
            if(e instanceof NativeApi.CheckoutNotSent){ store.pendingPurchases.remove(product.optInt("id")); setError(e.getMessage()); return; }
            // The weak-credential prompt appears only on a first attempt. If a confirmed retry is
            // rejected again, it shows as a plain error.
            if(ex!=null&&validationFailure(ex.status, ex.json)) { store.pendingPurchases.remove(product.optInt("id")); JSONArray weak=ex.json.optJSONObject("errors")!=null?ex.json.optJSONObject("errors").optJSONArray("weak_credential"):null; if(weak!=null&&weak.length()>0&&!weakConfirmed){showWeak(weak.optString(0),order);return;} setError(activity.error(e)); submit.setEnabled(!methods.isEmpty()); submit.setText("立即购买"); return; }
            blockUncertain("暂未收到下单结果。请刷新订单列表；若找到这笔待付款订单，从该订单继续支付，不要重复下单。"); });
    }

    void showWeak(String message,JSONObject order){
        // Return closes the warning with no other action; continue resubmits the same order with
        // confirm_weak_credential set.
        weakShowing=true; submit.setEnabled(false); AlertDialog warning=new AlertDialog.Builder(activity)
                .setTitle("凭据安全提醒").setMessage(message)
                .setNegativeButton("返回修改",(d,w)->{})
                .setPositiveButton("仍然继续",(d,w)->{weakShowing=false;place(order,true);}).create();
        // Runs after either button closes the warning. When continue has already started place,
        // submitting is true and submit stays disabled.
        warning.setOnDismissListener(d->{weakShowing=false; if(!submitting&&!uncertain)submit.setEnabled(!methods.isEmpty());});
        warning.show(); NativeStyle.dialog(activity, warning);
    }

    // A 422 response with at least one non-empty error list means the order was rejected, not created.
    static boolean validationFailure(int status, JSONObject json) {
        // Example: status 422 with errors {"input":[]} gives false, while {"input":["x"]} gives
        // true. Any other status, including a 422 without errors, is treated as an unknown
        // outcome.
        if (status != 422 || json == null) return false;
        JSONObject errors = json.optJSONObject("errors");
        if (errors == null || errors.length() == 0) return false;
        Iterator<String> keys = errors.keys();
        while (keys.hasNext()) {
            JSONArray messages = errors.optJSONArray(keys.next());
            if (messages != null && messages.length() > 0) return true;
        }
        return false;
    }

    void blockUncertain(String message) {
        // This state is never left. Submit stays disabled, cancel becomes a close action, the
        // lookup button appears, and setBusy hides the payment chips because uncertain is true.
        uncertain=true; submitting=false; setBusy(false); submit.setEnabled(false); submit.setText("请先查单"); submit.setAlpha(.5f); cancel.setText("关闭"); query.setVisibility(View.VISIBLE); setError(message);
    }

    /**
     * Closes the form and opens a fresh order lookup so the user can find an order that may
     * already exist.
     */
    void lookup(){ dialog.dismiss(); activity.orders.openFreshLookup(); }

    /**
     * This method is static so show can call it without building a form. Its two exits are the
     * order lookup, or a confirmation that no order exists, which clears the pending mark before
     * store.open reopens the product.
     */
    static void recover(StorefrontScreen store, int productId) {
        MainActivity activity=store.activity; LinearLayout box=activity.column(); box.setPadding(activity.dp(20),activity.dp(4),activity.dp(20),activity.dp(12));
        box.addView(activity.text("上次下单结果未确定。若订单已存在，请在订单页继续支付；只有已核查确认没有创建订单时，才重新填写。",14,0xff777777));
        AlertDialog dialog=new AlertDialog.Builder(activity).setTitle("请先核实上次订单").setView(box).setNegativeButton("关闭",null).create();
        box.addView(NativeStyle.button(activity,"前往查单",14,BLUE,0xffeef4ff,10,v->{dialog.dismiss();activity.orders.openFreshLookup();}),new LinearLayout.LayoutParams(MATCH_PARENT,activity.dp(42)));
        Button retry=NativeStyle.button(activity,"已查单未创建，重新填写",14,BLUE,Color.WHITE,10,v->{dialog.dismiss();store.pendingPurchases.remove(productId);store.open(productId);});
        LinearLayout.LayoutParams retryLp=new LinearLayout.LayoutParams(MATCH_PARENT,activity.dp(42)); retryLp.topMargin=activity.dp(8); box.addView(retry,retryLp);
        dialog.show(); NativeStyle.dialog(activity,dialog);
    }

    /**
     * The single place that syncs controls with the flags, so every view it touches must already
     * exist. While busy, the dialog cannot be cancelled by back or an outside touch. While
     * uncertain, the inputs stay disabled and the payment chips are hidden.
     */
    void setBusy(boolean busy) { submit.setEnabled(!busy&&!uncertain&&!weakShowing&&!methods.isEmpty()); submit.setText(busy?"提交中...":"立即购买"); submit.setAlpha(!busy&&!uncertain?1f:.5f); cancel.setEnabled(!busy); close.setEnabled(!busy); dialog.setCancelable(!busy); dialog.setCanceledOnTouchOutside(!busy); qty.setEnabled(!busy&&!uncertain); email.setEnabled(!busy&&!uncertain); for(EditText edit:editors.values())edit.setEnabled(!busy&&!uncertain); if(paymentChoices!=null)paymentChoices.setVisibility(uncertain?View.GONE:View.VISIBLE); for(LinearLayout row:paymentRows)row.setEnabled(!busy&&!uncertain); }
    /**
     * A null message becomes a generic text. The error is also announced for accessibility users.
     */
    void setError(String message){ error.setText(message==null?"操作未完成":message); error.setVisibility(View.VISIBLE); error.announceForAccessibility(error.getText()); }
    /**
     * Any parse or price failure shows "--" as the total. Example: priceValue "10", a tier with
     * threshold 5 and discount 1.5, and count 6 give a unit of 8.5 and a total of 51.00.
     */
    void updateTotal(){ try{ long count=Long.parseLong(qty.getText().toString()); BigDecimal u=unitPrice(product,count); unit.setText("单价  ¥"+adaptive(u.toPlainString())); total.setText("¥"+payable(product,count)); }catch(Exception e){total.setText("--");} }

    /**
     * Rounds the default quantity, itself at least min, up to a multiple of step. Example: min 3,
     * no defaultQuantity, step 5 gives 5.
     */
    static long initialQuantity(JSONObject p){
        long step=Math.max(1, p.optInt("quantityStep",p.optInt("quantity_step",1)));
        long min=Math.max(1, p.optInt("minQuantity",1));
        long target=Math.max(min,p.optInt("defaultQuantity",(int)min));
        return ((target+step-1)/step)*step;
    }

    /**
     * lo is min rounded up to a step and hi is max rounded down. If no multiple fits, current is
     * returned unchanged. Off-grid results round up when increasing and down when decreasing.
     * Example with step 5, min 1, max 23: 12+5 = 17 becomes 20, and 7-5 = 2 clamps to 5.
     */
    static long adjusted(long current,int delta,int min,int max,int step){
        long m=step,lo=(min+m-1)/m*m,hi=max/m*m; if(lo>hi)return current;
        long value=Math.max(lo,Math.min(hi,current+delta));
        if(value%m!=0)value=(delta>=0?value+m-1:value)/m*m;
        return Math.max(lo,Math.min(hi,value));
    }

    /**
     * Drops trailing zeros without scientific notation, so "12.500" becomes "12.5" and "100" stays
     * "100". Unparseable text gives "--".
     */
    static String adaptive(String value){try{return new BigDecimal(value).stripTrailingZeros().toPlainString();}catch(Exception e){return"--";}}
    /**
     * The base price is held at six decimal places. Every valid tier whose threshold the count
     * reaches replaces the discount, so the last match in array order wins, not the largest
     * threshold. Malformed tiers are skipped, and a result of zero or less throws.
     */
    static BigDecimal unitPrice(JSONObject p,long count){
        String baseText=p.optString("priceValue","");if(baseText.isEmpty())throw new IllegalArgumentException("商品单价未加载，请关闭后重新读取商品");
        BigDecimal base=new BigDecimal(baseText).setScale(6,RoundingMode.HALF_UP), discount=BigDecimal.ZERO;
        JSONArray tiers=p.optJSONArray("prices"); if(tiers!=null)for(int i=0;i<tiers.length();i++){JSONObject tier=tiers.optJSONObject(i);if(tier==null)continue;try{String thText=tier.optString("threshold"),dsText=tier.optString("discount");if(thText.matches("[0-9]+")&&dsText.matches("[0-9]+(?:\\.[0-9]{1,6})?")){long th=Long.parseLong(thText);BigDecimal ds=new BigDecimal(dsText);if(th>0&&count>=th)discount=ds;}}catch(Exception ignored){}}
        BigDecimal price=base.subtract(discount); if(price.signum()<=0) throw new IllegalArgumentException("当前数量对应的阶梯价格无效，请联系客服"); return price;
    }
    /**
     * Rounds up to cents with CEILING. Example: unit 0.333333 times 3 is 0.999999, which becomes
     * 1.00.
     */
    static String payable(JSONObject p,long count){
        if(count<1)throw new IllegalArgumentException("请输入有效数量");
        return unitPrice(p,count).multiply(BigDecimal.valueOf(count)).setScale(2,RoundingMode.CEILING).toPlainString();
    }
    /**
     * Uses the same tier format checks as unitPrice, so the ladder text only lists tiers that
     * pricing honours. It ends with a note that the server's settlement decides.
     */
    static String ladderText(JSONObject p){JSONArray tiers=p.optJSONArray("prices");StringBuilder out=new StringBuilder();
        if(tiers!=null)for(int i=0;i<tiers.length();i++){JSONObject tier=tiers.optJSONObject(i);if(tier==null)continue;String th=tier.optString("threshold"),ds=tier.optString("discount");if(th.matches("[0-9]+")&&ds.matches("[0-9]+(?:\\.[0-9]{1,6})?")){if(out.length()>0)out.append("；");out.append(th).append(" 份起每份减 ¥").append(adaptive(ds));}}
        return out.length()==0?"":out.append("（以服务器结算为准）").toString();}
    /**
     * "[multi]" is removed. A label made only of ASCII letters, spaces, underscores or hyphens,
     * such as "Account", is replaced by the default label.
     */
    static String fieldLabel(JSONObject spec){ String value=spec.optString("label",spec.optString("name","下单账号")).replace("[multi]","").trim(); return value.isEmpty()||value.matches("[A-Za-z _-]+")?"下单账号":value; }
    /**
     * A leading "Enter " is stripped case-insensitively and the prefix is added unless already
     * present. Example: "Enter phone" becomes "请输入phone". Without a placeholder, the first field
     * gets the account hint.
     */
    static String fieldPlaceholder(JSONObject spec,int ordinal){ String placeholder=spec.optString("placeholder").replaceFirst("(?i)^Enter\\s+","").trim(); return !placeholder.isEmpty()?(placeholder.startsWith("请输入")?placeholder:"请输入"+placeholder):(ordinal==0?"请输入下单账号":"请输入"+fieldLabel(spec)); }

    /**
     * Only specs whose sanitizer, or sanitizer_strategy, is short_video_url are touched. The first
     * matching link is pulled out of pasted share text and trailing punctuation is trimmed. With
     * no match, the value is returned unchanged.
     */
    static String sanitize(JSONObject spec,String value){ if("short_video_url".equals(spec.optString("sanitizer",spec.optString("sanitizer_strategy")))) { Matcher m=Pattern.compile("https?://[^\\s'\"<>]*(?:douyin|iesdouyin|kuaishou|gifshow)\\.com/[^\\s'\"<>]*",Pattern.CASE_INSENSITIVE).matcher(value); if(m.find())return m.group().replaceAll("[,.;，。；、]+$",""); } return value; }
    /**
     * A missing or unparseable colour falls back to BLUE.
     */
    int paymentColor(JSONObject pay){ try { return Color.parseColor(pay.optString("color","#1677ff")); } catch(Exception e){ return BLUE; } }
    /**
     * Linear per-channel mix giving an opaque colour. tint with .10 keeps 10% of the colour.
     * Example: BLUE's red 22 becomes 22*.1+255*.9, about 232.
     */
    static int blend(int a,int b,float t){ return Color.rgb(Math.round(Color.red(a)*t+Color.red(b)*(1-t)),Math.round(Color.green(a)*t+Color.green(b)*(1-t)),Math.round(Color.blue(a)*t+Color.blue(b)*(1-t))); }
    static int tint(int color,float amount){ return blend(color,Color.WHITE,amount); }
    /**
     * Every field gets a fixed 42dp height with its margins already set, so callers add it without
     * layout params.
     */
    EditText field(String hint,int type) {
        EditText e=activity.input(hint,type); e.setMinHeight(0); e.setMinimumHeight(0); e.setIncludeFontPadding(false); e.setTextSize(16); e.setSingleLine(true); e.setImeOptions(EditorInfo.IME_ACTION_NEXT); e.setPadding(dpToPx(12),dpToPx(10),dpToPx(12),dpToPx(10)); NativeStyle.round(activity, e, Color.WHITE, 11, 0xffe3e6ec);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,dpToPx(42)); lp.topMargin=dpToPx(5); lp.bottomMargin=dpToPx(8); e.setLayoutParams(lp); return e;
    }
    TextView label(String text,int size,int color,int weight){ return NativeStyle.label(activity,text,size,color,weight); }
    int dpToPx(int value){ return activity.dp(value); }
    void divider(LinearLayout parent,int topDp,int bottomDp){ View divider=new View(activity); divider.setBackgroundColor(0xfff0f0f0); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,dpToPx(1)); lp.topMargin=dpToPx(topDp); lp.bottomMargin=dpToPx(bottomDp); parent.addView(divider,lp); }

    /**
     * Hosts the card in a FrameLayout that caps the card at heightFraction of the visible window,
     * but never below 160dp. The non-scrolling children are measured first and the scroll area
     * gets the rest. Example: visible 2000px at .88 gives 1760, and with 700 fixed the scroll gets
     * at most 1060.
     */
    void showCard(Dialog cardDialog,LinearLayout card,ScrollView scroll,int maxWidthDp,float heightFraction){
        FrameLayout host=new FrameLayout(activity){
            @Override protected void onMeasure(int widthSpec,int heightSpec){
                int availableHeight=MeasureSpec.getSize(heightSpec);
                Rect visible=new Rect();
                getWindowVisibleDisplayFrame(visible);
                // The visible frame shrinks when the keyboard is up, so the card shrinks with it.
                if(visible.height()>0)availableHeight=Math.min(availableHeight,visible.height());
                int maxHeight=Math.max(dpToPx(160),
                        (int)(availableHeight*heightFraction));
                int width=MeasureSpec.getSize(widthSpec);
                int fixed=card.getPaddingTop()+card.getPaddingBottom();
                for(int i=0;i<card.getChildCount();i++){
                    View child=card.getChildAt(i);
                    if(child==scroll||child.getVisibility()==GONE)continue;
                    LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)child.getLayoutParams();
                    // Non-scroll children get the full width minus their margins. Fixed heights
                    // are exact; wrap or match heights are measured unconstrained.
                    child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY),lp.leftMargin+lp.rightMargin,lp.width),lp.height>=0?MeasureSpec.makeMeasureSpec(lp.height,MeasureSpec.EXACTLY):MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED));
                    fixed+=child.getMeasuredHeight()+lp.topMargin+lp.bottomMargin;
                }
                // The scroll area gets whatever height the fixed children leave over.
                int scrollHeight=Math.max(0,maxHeight-fixed);
                // The height is reset before measuring, so the height pinned on the previous pass
                // does not limit this one.
                scroll.getLayoutParams().height=WRAP_CONTENT;
                scroll.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(scrollHeight,MeasureSpec.AT_MOST));
                // Pinning the measured height makes the card's own layout give the scroll exactly
                // the space computed here.
                scroll.getLayoutParams().height=Math.min(scroll.getMeasuredHeight(),scrollHeight);
                super.onMeasure(widthSpec,MeasureSpec.makeMeasureSpec(maxHeight,MeasureSpec.AT_MOST));
            }
        };
        host.addView(card,new FrameLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT,Gravity.CENTER));
        // Without a window the dialog keeps its default frame and the styling below is skipped.
        cardDialog.setContentView(host); cardDialog.show(); Window window=cardDialog.getWindow(); if(window==null)return;
        window.setBackgroundDrawableResource(android.R.color.transparent); window.setGravity(Gravity.CENTER);
        window.setDimAmount(.45f); window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Width is maxWidthDp, or the screen width minus 24dp, whichever is smaller.
        window.setLayout(Math.min(dpToPx(maxWidthDp),activity.getResources().getDisplayMetrics().widthPixels-dpToPx(24)),WRAP_CONTENT);
        // When the visible height changes, for example when the keyboard opens, a relayout re-runs
        // the host's measurement. The tag holds the last height, so an unchanged height does not
        // trigger another layout.
        host.getViewTreeObserver().addOnGlobalLayoutListener(()->{
            Rect visible=new Rect();
            host.getWindowVisibleDisplayFrame(visible);
            int height=visible.height();
            Object previous=host.getTag();
            if(!(previous instanceof Integer)||((Integer)previous)!=height){
                host.setTag(height);
                host.requestLayout();
            }
        });
    }
}
