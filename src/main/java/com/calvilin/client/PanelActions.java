/*
 * Builds the native screens of an account panel from JSON replies. handles maps a panel API path
 * to a screen. page loads that path and draws it either as a dialog or as a card inside inline,
 * then lets a per-screen Extra add action buttons before the shared rendering, pagination and
 * refresh controls. Every state-changing action goes through submit, which asks for confirmation
 * first. simpleForm validates input into a JSON body before calling submit. inline is the shared
 * state: null means dialogs, otherwise each async step rechecks a.account.ownsPanel before
 * touching the container.
 */
package com.calvilin.client;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PanelActions {
    /**
     * Closes the current page: a dialog when there is one, otherwise the inline card.
     */
    interface PageClose { void dismiss(); }
    /**
     * Called by page with the page's container, the parsed reply and a close handle, before the
     * generic rendering, so buttons it adds appear first.
     */
    interface Extra { void render(LinearLayout box, JSONObject data, PageClose close) throws Exception; }
    final MainActivity a;
    /**
     * Container for inline rendering; when null every page opens as its own dialog.
     */
    LinearLayout inline;
    PanelActions(MainActivity activity){a=activity;}
    /**
     * Nothing is posted until the confirm callback runs, and a failed or timed-out request is not
     * retried here. On success the server's message is shown, or a default text when it has none,
     * and after runs only when it is non-null.
     */
    void submit(Button button,String label,String path,JSONObject body,Runnable after){
        a.confirm(label,"确认执行："+label+"？\n将提交真实请求，不自动重发。若发生超时，请先刷新记录检查结果。",
            ()->a.mutate(button,label,()->a.api.post(path,body),data->{a.notice(data.optString("message","操作请求已完成，请查看最新记录"));if(after!=null)after.run();}));
    }
    /**
     * Each fields row is {name, label, optional initial value}. A name containing "password" gets
     * a password input, and the name "amount" gets a decimal number keyboard. The label doubles as
     * the required marker: a * anywhere in it makes the field mandatory.
     */
    void simpleForm(String title,String path,String[][] fields,JSONObject template){
        LinearLayout form=a.column();form.setPadding(a.dp(16),0,a.dp(16),a.dp(10));
        Map<String,EditText> source=new LinkedHashMap<>();
        for(String[] item:fields){
            String name=item[0];EditText input;
            if(name.contains("password"))input=NativeAccountViews.password(a,form,item[1]);
            else{form.addView(a.text(item[1],14,0xff222222));input=a.input(item[1],name.equals("amount")?InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL:InputType.TYPE_CLASS_TEXT);form.addView(input);}
            // The initial value is applied only when a third element exists and is non-empty.
            // source is keyed by name, so a repeated name keeps only its last input.
            if(item.length>2&&!item[2].isEmpty())input.setText(item[2]);source.put(name,input);
        }
        TextView message=a.text("带 * 为必填；只有二次确认才发送真实操作。",12,0xff667085);form.addView(message);
        // The positive button gets a null listener here; the real one is attached once the dialog
        // is shown, so a failed check leaves the dialog open instead of dismissing it.
        AlertDialog dialog=new AlertDialog.Builder(a).setTitle(title).setView(a.scroll(form)).setNegativeButton("取消",null).setPositiveButton("确认提交",null).create();
        dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view->{
            JSONObject body;try{
                // The template is copied through its string form, so puts below never change the
                // caller's object, and a retried click starts from the same template.
                body=template==null?new JSONObject():new JSONObject(template.toString());
                // Password values are not trimmed, so leading or trailing spaces stay part of the
                // password and of the confirmation compare.
                for(String[] item:fields){String value=source.get(item[0]).getText().toString();if(!item[0].contains("password"))value=value.trim();
                    source.get(item[0]).setError(null);
                    // The first empty required field marks its input and stops the loop; the
                    // thrown message ends up in the message line below the form.
                    if(item[1].contains("*")&&value.isEmpty()){source.get(item[0]).setError("请填写"+item[1].replace("*",""));throw new IllegalArgumentException(item[1]+"不能为空");}
                    // Amount must be digits with at most six decimals and above zero: "12.5"
                    // passes, "0.000" matches the pattern but fails the sign check, and "1." or
                    // ".5" fail the pattern. An empty amount also fails the pattern.
                    if(item[0].equals("amount")&&(!value.matches("[0-9]+(?:\\.[0-9]{1,6})?")||new BigDecimal(value).signum()<=0))throw new IllegalArgumentException("金额须大于0，最多6位小数");
                    // empty optional ids and amounts are left out of the request
                    if(!(value.isEmpty()&&(item[0].endsWith("_id")||item[0].equals("after_id")||item[0].equals("amount"))))body.put(item[0],value);}
                if(body.has("password_confirmation")&&!body.optString("password").equals(body.optString("password_confirmation")))throw new IllegalArgumentException("两次密码不一致");
            }catch(Exception error){message.setText(error.getMessage());return;}
            // The dialog is dismissed only through submit's after callback, so it stays open if
            // the request fails.
            submit(dialog.getButton(AlertDialog.BUTTON_POSITIVE),title,path,body,()->dialog.dismiss());
        }));dialog.show();
    }
    /**
     * Returns true when one of these screens took over the path, false to let the caller handle
     * it. Matching is on the whole string, so a path with a query string falls through.
     */
    boolean handles(String title,String path){
        if(path.matches("/panel/api/(gift-log|recommend|subordinates|users|shop-rank)")){new NativeAccountViews(a).browse(title,path);return true;}
        if(path.equals("/panel/api/ledger")){new PanelLedgerDialog(a).open();return true;}
        // Only rows with a positive id get a detail button; complaints open read-only.
        if(path.equals("/panel/api/complaints")){page(title,path,(box,data,close)->{JSONArray rows=rows(data,"records");for(int i=0;i<rows.length();i++){JSONObject order=rows.optJSONObject(i);if(order!=null&&order.optLong("id")>0L){long id=order.optLong("id");box.addView(a.button("投诉详情 #"+id,view->a.account.readOnly("投诉 #"+id,path+"/"+id,"后端panel只提供查询，无处理接口，不伪造操作")));}}});return true;}
        // The button is enabled only when the feature is enabled and today's check-in is not done;
        // the check-in posts an empty body to the same path.
        if(path.equals("/panel/api/checkin")){page(title,path,(box,data,close)->{Button check=a.button(data.optBoolean("is_today_checked_in")?"今日已签到":"立即签到",null);check.setEnabled(data.optBoolean("enabled")&&!data.optBoolean("is_today_checked_in"));check.setOnClickListener(view->submit(check,"每日签到",path,new JSONObject(),()->close.dismiss()));box.addView(check);});return true;}
        if(path.equals("/panel/api/lottery")||path.equals("/panel/api/rewards")){engagement(title,path);return true;}
        if(path.equals("/panel/api/messages")){page(title,path,(box,data,close)->{Button all=a.button("全部标为已读",null);all.setOnClickListener(view->submit(all,"全部消息标为已读",path+"/read-all",new JSONObject(),()->close.dismiss()));box.addView(all);JSONArray rows=rows(data,"records");for(int i=0;i<rows.length();i++){JSONObject message=rows.optJSONObject(i);if(message!=null){long id=message.optLong("id");box.addView(a.button("读取消息 #"+id+" · "+message.optString("title"),view->a.account.readOnly("站内消息 #"+id,path+"/"+id,"已支持消息读取和全部已读")));}}});return true;}
        if(path.equals("/panel/api/tickets")){tickets();return true;}
        // The apply form is prefilled from payout_profile and enabled only when can_submit is
        // true. Inline, history and profile open as panel routes; otherwise they open as a dialog
        // or a profile screen, and the history page adds no buttons of its own.
        if(path.equals("/panel/api/withdrawals")){page(title,path,(box,data,close)->{box.addView(a.button("全部提现记录",view->{if(inline!=null)a.account.openPanelRoute("withdraw-history");else page("提现记录","/panel/api/withdrawals/history",(p,r,c)->{});}));JSONObject profile=data.optJSONObject("payout_profile");Button apply=a.button("申请提现",view->simpleForm("提交提现申请",path,new String[][]{{"amount","提现金额 *"},{"method","收款方式 alipay / wechat / bank *",NativeAccountViews.value(profile,"method")},{"account_name","收款姓名 *",NativeAccountViews.value(profile,"account_name")},{"account_no","收款账号 *",NativeAccountViews.value(profile,"account_no")},{"contact","联系方式",NativeAccountViews.value(profile,"contact")},{"applicant_note","备注"}},null));apply.setEnabled(data.optBoolean("can_submit"));box.addView(apply);if(!data.optBoolean("has_account"))box.addView(a.button("完善收款信息",view->{if(inline!=null)a.account.openPanelRoute("profile");else a.account.profile();}));});return true;}
        if(path.equals("/panel/api/site")){site();return true;}if(path.equals("/panel/api/site/settings")){settings();return true;}if(path.equals("/panel/api/products")){products();return true;}
        return false;
    }
    /**
     * Read failures go to a.showError for dialogs; inline, they go to panelReadFailure with a
     * retry that calls page again with the same arguments.
     */
    void page(String title,String path,Extra extra){
        // Inline, nothing loads once the panel is no longer owned, and a loading line holds the
        // place until the reply arrives.
        LinearLayout box=inline;if(box!=null&&!a.account.ownsPanel(box))return;TextView loading=a.text("正在加载",13,0xff667085);if(box!=null)box.addView(loading);
        a.request("读取"+title,()->a.account.readAny(path),data->{
            // Ownership is checked again because the reply arrives later and the panel may have
            // been taken over in between.
            if(box!=null){if(!a.account.ownsPanel(box))return;box.removeView(loading);}
            LinearLayout inner=box==null?a.column():a.card(box);if(box==null)inner.setPadding(a.dp(16),0,a.dp(16),a.dp(12));
            AlertDialog dialog=box==null?new AlertDialog.Builder(a).setTitle(title+" · 原生").setView(a.scroll(inner)).setNegativeButton("关闭",null).create():null;
            // Inline removal happens only while inner is still a child of box, so closing twice
            // does nothing harmful.
            PageClose close=()->{if(dialog!=null)dialog.dismiss();else if(inner.getParent()==box)box.removeView(inner);};
            // the close handed to the page also reloads it while shown inline
            extra.render(inner,data,()->{close.dismiss();if(box!=null&&a.account.ownsPanel(box))page(title,path,extra);});
            // The query string is cut off first, so products and site settings skip the generic
            // rendering on every page of their lists.
            if(!path.split("\\?")[0].matches("/panel/api/(products|site/settings)"))new NativeAccountViews(a).renderPanel(inner,data,path);
            // without top-level pagination, use the first nested object that carries page fields
            JSONObject page=NativeAccountViews.pagination(data);if(page==null){Iterator<String> keys=data.keys();while(keys.hasNext()){JSONObject value=data.optJSONObject(keys.next());if(value!=null&&value.has("current_page")&&value.has("last_page")){page=value;break;}}}
            // The page parameter is removed before a new one is appended. For "/x?page=3&type=a"
            // root becomes "/x?type=a" and next goes to "/x?type=a&page=4". For "/x?page=2" root
            // becomes "/x" and previous goes to "/x?page=1". Without last_page, last equals
            // current and no next button appears.
            if(page!=null){int current=page.optInt("current_page",1),last=page.optInt("last_page",current);String root=path.replaceAll("([?&])page=[0-9]+&?","$1").replaceAll("[?&]$",""),separator=root.contains("?")?"&":"?";inner.addView(a.text("第 "+current+" / "+last+" 页 · 共 "+page.optInt("total")+" 条",12,0xff667085));if(current>1)inner.addView(a.button("上一页",view->{close.dismiss();page(title,root+separator+"page="+(current-1),extra);}));if(current<last)inner.addView(a.button("下一页",view->{close.dismiss();page(title,root+separator+"page="+(current+1),extra);}));}
            // The dialog is shown only after every view has been added.
            inner.addView(a.button("刷新记录",view->{close.dismiss();page(title,path,extra);}));if(dialog!=null)dialog.show();
        },error->{if(box==null)a.showError(error,null);else{if(!a.account.ownsPanel(box))return;box.removeView(loading);a.account.panelReadFailure(box,path,title,error,()->page(title,path,extra));}});
    }
    /**
     * Looks first for a top-level "data" array, then key as an array, then key.data. It falls back
     * to an empty array, so callers can loop without null checks.
     */
    JSONArray rows(JSONObject data,String key){JSONArray direct=data.optJSONArray("data");if(direct!=null)return direct;Object value=data.opt(key);if(value instanceof JSONArray)return(JSONArray)value;if(value instanceof JSONObject){JSONArray nested=((JSONObject)value).optJSONArray("data");if(nested!=null)return nested;}return new JSONArray();}
    /**
     * Drawing needs enabled, configured and at least one available draw, plus room under the daily
     * limit, where 0 means no limit. With daily_limit 3 and today_used 3 the button is disabled.
     */
    void engagement(String title,String path){page(title,path,(box,data,close)->{boolean lottery=path.endsWith("lottery");if(lottery){Button draw=a.button("抽奖一次",null);JSONObject summary=data.optJSONObject("summary");draw.setEnabled(summary!=null&&summary.optBoolean("enabled")&&summary.optBoolean("configured")&&summary.optInt("available_draws")>0&&(summary.optInt("daily_limit")==0||summary.optInt("today_used")<summary.optInt("daily_limit")));draw.setOnClickListener(view->submit(draw,"抽奖一次（可能消耗抽奖机会）",path+"/draw",new JSONObject(),()->close.dismiss()));box.addView(draw);}
            JSONArray rows=rows(data,lottery?"records":"rewards");JSONObject exchange=data.optJSONObject("exchangeOptions");
            for(int i=0;i<rows.length();i++){JSONObject reward=rows.optJSONObject(i);if(reward==null)continue;long id=reward.optLong("id");if(id<=0)continue;
                // Claimability falls back in order: can_claim, then claimable, then a status of
                // "pending".
                if(reward.optBoolean("can_claim",reward.optBoolean("claimable","pending".equals(reward.optString("status"))))){Button claim=a.button("领取 #"+id+" · "+reward.optString("reward_name",reward.optString("product_name")),null);
                    claim.setOnClickListener(view->submit(claim,"领取奖励 #"+id,path+"/"+id+"/claim",new JSONObject(),()->close.dismiss()));box.addView(claim);}
                // Exchange options are keyed by the reward id written as a string.
                JSONArray options=exchange==null?null:exchange.optJSONArray(String.valueOf(id));
                // values and labels are filled together and skip the same null entries, so the
                // index picked in the list dialog selects the matching option.
                if(options!=null&&options.length()>0){List<JSONObject> values=new ArrayList<>();List<String> labels=new ArrayList<>();for(int j=0;j<options.length();j++){JSONObject option=options.optJSONObject(j);if(option!=null){values.add(option);labels.add(option.optString("label",option.optString("product_name",option.optString("name")))+" #"+option.optString("id",option.optString("rule_id")));}}
                    // The rule id sent is rule_id, or the option's id when rule_id is absent.
                    Button exchangeButton=a.button("兑换奖品 #"+id,null);exchangeButton.setOnClickListener(view->new AlertDialog.Builder(a).setTitle("选择兑换目标").setItems(labels.toArray(new String[0]),(pick,index)->submit(exchangeButton,"兑换奖品 #"+id,path+"/"+id+"/exchange",a.obj("new_rule_id",values.get(index).optLong("rule_id",values.get(index).optLong("id"))),()->close.dismiss())).setNegativeButton("取消",null).show());box.addView(exchangeButton);}}
        });}
    /**
     * Categories are fetched only when the create button is pressed, and a reply without
     * category_options fails that request. keys and labels share iteration order, so the picked
     * index maps to its category key, which becomes the form's template.
     */
    void tickets(){page("客服工单","/panel/api/tickets",(box,data,close)->{box.addView(a.button("创建工单",view->a.request("读取工单分类",()->a.api.get("/panel/api/tickets/options"),options->{JSONObject categories=options.optJSONObject("category_options");if(categories==null)throw new IOException("未获取工单分类");List<String> keys=new ArrayList<>();List<String> labels=new ArrayList<>();Iterator<String> names=categories.keys();while(names.hasNext()){String key=names.next();keys.add(key);labels.add(categories.optString(key));}new AlertDialog.Builder(a).setTitle("选择工单分类").setItems(labels.toArray(new String[0]),(pick,index)->simpleForm("创建工单","/panel/api/tickets",new String[][]{{"title","工单标题 *"},{"content","详细内容 *"},{"order_id","关联订单ID（可选）"}},a.obj("category",keys.get(index)))).setNegativeButton("取消",null).show();})));
                JSONArray rows=rows(data,"tickets");for(int i=0;i<rows.length();i++){JSONObject ticket=rows.optJSONObject(i);if(ticket!=null){long id=ticket.optLong("id");box.addView(a.button("工单 #"+id+" · "+ticket.optString("title"),view->ticket(id)));}}});}
    /**
     * Replying keeps the ticket page open, while completing closes it through the page's close
     * handle.
     */
    void ticket(long id){page("工单 #"+id,"/panel/api/tickets/"+id,(box,data,close)->{box.addView(a.button("回复工单",view->simpleForm("回复工单 #"+id,"/panel/api/tickets/"+id+"/reply",new String[][]{{"content","回复内容 *"}},null)));Button complete=a.button("标为完成",null);complete.setOnClickListener(view->submit(complete,"完成工单 #"+id,"/panel/api/tickets/"+id+"/complete",new JSONObject(),()->close.dismiss()));box.addView(complete);});}
    /**
     * The logo button is added before the site check, so it shows even when the account has no
     * site.
     */
    void site(){page("站点管理","/panel/api/site",(box,data,close)->{box.addView(a.button("上传站点Logo",view->a.pickProfileImage("/panel/api/site/logo")));JSONObject site=data.optJSONObject("site");if(site==null){box.addView(a.text("当前账户没有分站，站点操作不可用。",14,0xff667085));return;}
            // Renewal uses confirm and mutate directly instead of submit, so its dialog can show
            // the price and the new expiry date.
            Button renew=a.button("续期 "+data.optInt("renew_months")+"个月 · ¥"+data.optString("renew_price"),null);renew.setOnClickListener(view->a.confirm("余额扣费续期","费用 ¥"+data.optString("renew_price")+"\n续期后到期："+data.optString("renew_new_expires_at")+"\n确认从分站余额扣除？",()->a.mutate(renew,"站点续期",()->a.api.post("/panel/api/site/renew",a.obj("confirm",true)),result->{a.notice("续期请求已完成");close.dismiss();})));box.addView(renew);
            if(data.optBoolean("can_upgrade")){Button upgrade=a.button("升级专业版 · ¥"+data.optString("upgrade_price"),null);upgrade.setOnClickListener(view->submit(upgrade,"站点升级，扣费 ¥"+data.optString("upgrade_price"),"/panel/api/site/upgrade",a.obj("confirm",true),()->close.dismiss()));box.addView(upgrade);}
            // Plans with a price_micro of zero or less are left out. selected and labels stay
            // parallel for the picked index, and the plan and confirm flag travel in the form
            // template.
            if(data.optBoolean("can_open_child")){JSONArray plans=a.array(data,"child_open_options");List<JSONObject>selected=new ArrayList<>();List<String>labels=new ArrayList<>();for(int i=0;i<plans.length();i++){JSONObject plan=plans.optJSONObject(i);if(plan!=null&&plan.optLong("price_micro")>0){selected.add(plan);labels.add(plan.optString("label",plan.optString("plan"))+" · ¥"+plan.optString("price"));}}box.addView(a.button("开通下级分站",view->new AlertDialog.Builder(a).setTitle("选择版本（从当前余额扣费）").setItems(labels.toArray(new String[0]),(pick,index)->simpleForm("开通下级："+labels.get(index),"/panel/api/site/children",new String[][]{{"username","下级账号 *"},{"site_name","站点名称 *"},{"email","登录邮箱 *"},{"phone","手机"},{"qq","QQ"},{"password","初始密码 *"},{"password_confirmation","确认密码 *"}},a.obj("plan",selected.get(index).optString("plan"),"confirm",true))).setNegativeButton("取消",null).show()));}
            // Only domains with a positive id get a delete button.
            if(data.optBoolean("domain_binding_enabled"))box.addView(a.button("绑定域名",view->simpleForm("绑定新域名","/panel/api/site/domains",new String[][]{{"domain","域名（不含协议） *"}},null)));JSONArray domains=a.array(data,"domains");for(int i=0;i<domains.length();i++){JSONObject domain=domains.optJSONObject(i);if(domain!=null){long id=domain.optLong("id");if(id>0){Button delete=a.button("删除域名："+domain.optString("domain"),null);delete.setOnClickListener(view->submit(delete,"删除域名 "+domain.optString("domain"),"/panel/api/site/domains/"+id+"/delete",new JSONObject(),()->close.dismiss()));box.addView(delete);}}}});}
    void products(){page("商品管理","/panel/api/products",(box,data,close)->{JSONArray rows=rows(data,"products");for(int i=0;i<rows.length();i++){JSONObject product=rows.optJSONObject(i);if(product==null)continue;long id=product.optLong("id");LinearLayout item=a.card(box);item.addView(a.heading(product.optString("name")));item.addView(a.text("当前零售价 ¥"+product.optString("ordinary_user_price")+" · 下级价 ¥"+product.optString("downline_site_price"),14,0xff1677ff));
                // An empty downline price is still sent as an empty string, because only names
                // ending in _id, after_id and amount are dropped when empty. An empty
                // target_site_id is left out.
                item.addView(a.button("调整售价 #"+id,view->simpleForm("调整商品售价 #"+id,"/panel/api/products/"+id+"/price",new String[][]{{"ordinary_user_price","普通用户价格 *",product.optString("ordinary_user_price")},{"downline_site_price","下级分站价格（仅专业版必填；标准版留空）",""},{"target_site_id","目标分站ID（可选）"}},null)));Button reset=a.button("恢复系统价格 #"+id,null);reset.setOnClickListener(view->submit(reset,"恢复商品系统价 #"+id,"/panel/api/products/"+id+"/price/delete",new JSONObject(),()->close.dismiss()));item.addView(reset);}
            box.addView(a.text("批量操作每次最多100条；after_id用于继续下一批。请先在网页或审计记录确认目标范围，原生端不自动循环提交。",12,0xffb45309));
            // The template fixes apply and limit, and an empty after_id is omitted, so each
            // submission covers at most one batch.
            box.addView(a.button("批量加价（明确确认才执行）",view->simpleForm("批量加价最多100条","/panel/api/products/batch-raise-price",new String[][]{{"markup_percent","加价百分比 *"},{"target_site_id","目标分站ID"},{"category_id","分类ID（可选）"},{"after_id","从商品ID之后继续"}},a.obj("apply",true,"limit",100))));
            box.addView(a.button("批量重置价格（明确确认才执行）",view->simpleForm("批量重置最多100条","/panel/api/products/batch-reset-price",new String[][]{{"target_site_id","目标分站ID"},{"after_id","从记录ID之后继续"}},a.obj("apply",true,"limit",100))));});}
    /**
     * The form's field list is built from the permissions object; with no permissions only the
     * basic fields are offered.
     */
    void settings(){page("网站设置","/panel/api/site/settings",(box,data,close)->{JSONObject site=data.optJSONObject("site");JSONObject permission=data.optJSONObject("permissions");if(site==null){box.addView(a.text("当前账号未绑定分站。",14,0xff667085));return;}
            List<String[]> fields=new ArrayList<>();fields.add(new String[]{"site_name","站点名称 *",site.optString("site_name")});fields.add(new String[]{"title","网站标题",site.optString("title")});fields.add(new String[]{"keywords","关键词",site.optString("keywords")});fields.add(new String[]{"description","站点描述",site.optString("description")});fields.add(new String[]{"app_url","应用下载地址",site.optString("app_url")});
            if(permission!=null&&permission.optBoolean("edit_customer_service")){fields.add(new String[]{"customer_service_qq","客服QQ",site.optString("customer_service_qq")});fields.add(new String[]{"customer_service_wechat","客服微信",site.optString("customer_service_wechat")});}
            // These fields use the key itself as the label, followed by an HTML marker.
            if(permission!=null&&permission.optBoolean("edit_home_content"))for(String key:new String[]{"announcement","modal_html","footer_html","alert_html"})fields.add(new String[]{key,key+"（HTML）",site.optString(key)});
            if(permission!=null&&permission.optBoolean("select_template"))fields.add(new String[]{"template","模板（允许值："+data.optString("template_options")+"）",site.optString("template")});
            if(permission!=null&&permission.optBoolean("edit_child_prices")){fields.add(new String[]{"ktfz_price","标准版开通价",site.optString("ktfz_price")});fields.add(new String[]{"ktfz_price2","专业版开通价",site.optString("ktfz_price2")});}
            // Ownership is checked at click time, since the card can outlive the inline panel it
            // was drawn into.
            box.addView(a.heading("基本信息"));box.addView(a.text(site.optString("site_name","我的分站"),14,0xff222222));box.addView(a.button("编辑站点设置",view->{if(inline==null||a.account.ownsPanel(inline))simpleForm("编辑站点设置","/panel/api/site/settings",fields.toArray(new String[0][]),null);}));
            // Inline, the picker also receives an ownership check; for dialogs that argument is
            // null.
            box.addView(a.button("上传 LOGO",view->{if(inline==null||a.account.ownsPanel(inline))a.pickProfileImage("/panel/api/site/logo",inline==null?null:()->a.account.ownsPanel(inline),null);}));});}
}
