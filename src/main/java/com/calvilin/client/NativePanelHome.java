/*
 * Builds the native sub-site admin shell inside the account host: a top bar, a scrolling content
 * column, a bottom tab row and a slide-in grouped drawer, plus the dashboard page drawn from the
 * account's dashboard JSON. Every route change goes through open, which closes the drawer and
 * hands the key to the account, which in turn is expected to call navigate. navigate records the
 * route, title and subtitle, picks the drawer group, rebuilds the whole screen with show, and
 * returns the empty content column for the caller to fill. Drawer state, the inner back handler
 * and the current route are shared by the back, navigation and drawer methods.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Dashboard plus the small-screen native navigation shell. */
final class NativePanelHome {
        /**
         * Opaque ARGB colours shared by the shell, drawer and dashboard widgets.
         */
        static final int WHITE = 0xffffffff, BG = 0xfff2f3f7, INK = 0xff0f172a,
                        MUTED = 0xff475569, DIM = 0xff64748b, LINE = 0xffe2e8f0, BRAND = 0xff4f46e5;
        /**
         * Each tab is {label, glyph key, route key}; the route key is compared with current to
         * mark the selected tab, and the empty key means the dashboard.
         */
        private static final String[][] TABS = {{"首页", "home", ""}, {"商城", "cart", "shop"},
                        {"订单", "orders", "orders"}, {"抽奖", "gift", "lottery"}, {"我的", "profile", "profile"}};
        /**
         * Each group starts with a two-element header {name, icon} followed by three-element items
         * {name, icon, route}. Loops over items therefore start at index 1, since reading index 2
         * of a header would go past its end. No route key appears in more than one group.
         */
        private static final String[][][] DRAWER = {
                        {{"网站概况", "site"}, {"控制台", "home", ""}, {"商品购买", "shop", "shop"},
                                        {"订单抽奖", "lottery", "lottery"}, {"我的工单", "tickets", "tickets"}},
                        {{"查询中心", "orders"}, {"我的订单", "orders", "orders"}, {"收支明细", "ledger", "finance"},
                                        {"聊天", "chat", "chat"}, {"消息通知", "messages", "messages"}},
                        {{"代理销售设置", "site/settings"}, {"网站设置", "site/settings", "site"},
                                        {"域名与续费", "site", "site-domain"}, {"商品管理", "products", "products"},
                                        {"下级管理", "subordinates", "site-children"},
                                        {"销量排行", "shop-rank", "shop-rank"}, {"商品推荐", "recommend", "recommend"}}};

        /**
         * Owner of this shell; supplies the activity, host, dashboard data and route dispatch.
         */
        final AccountScreen account;
        final MainActivity activity;
        /**
         * Container that show clears and refills on every navigation; the drawer and scrim are
         * also laid over it.
         */
        final FrameLayout host;
        /**
         * siteInfo may be null when the dashboard has no site_info object; value and money fall
         * back in that case.
         */
        final JSONObject data, siteInfo;
        /**
         * Index of the expanded drawer group, or -1 when the user has collapsed every group.
         */
        int group = 0;
        /**
         * current is the active route key, with an empty string meaning the dashboard.
         */
        String current = "", title = "", subtitle = "";
        /**
         * frame is the page column built by show; it is hidden from accessibility while the drawer
         * is open. scrim is the dimming layer behind the drawer, and is non-null only while the
         * drawer is open.
         */
        View frame, scrim;
        /**
         * Non-null only while the drawer is open; openDrawer and closeDrawer use it as the open
         * flag.
         */
        ScrollView drawer;
        /**
         * Column inside the page's scroll view that page builders fill; it is replaced on every
         * show.
         */
        LinearLayout content;

        /**
         * Caches references from the account at construction, so a later change to
         * account.dashboard is not seen through data.
         */
        NativePanelHome(AccountScreen account) {
                this.account = account;
                activity = account.activity;
                host = account.host;
                data = account.dashboard;
                siteInfo = data.optJSONObject("site_info");
        }

        /**
         * The drawer is closed first, so its fields are cleared before show wipes the host.
         * innerBack is reset so a back handler from the previous page cannot run on the new one.
         * The expanded group becomes the one listing the key; for example "finance" selects group
         * 1, while a key in no group, such as "profile", leaves group 0.
         */
        LinearLayout navigate(String key, String pageTitle, String pageSubtitle) {
                closeDrawer();
                innerBack = null;
                current = key;
                title = pageTitle;
                subtitle = pageSubtitle;
                group = 0;
                for (int i = 0; i < DRAWER.length; i++)
                        for (int j = 1; j < DRAWER[i].length; j++)
                                if (DRAWER[i][j][2].equals(key))
                                        group = i;
                show();
                return content;
        }

        /**
         * Returns true only while this shell is still the account's panel, the activity is on tab
         * 3, the layout is the live content column and dashboard data exists. A column handed out
         * by an earlier navigate fails the check once show has replaced content.
         */
        boolean owns(LinearLayout layout) {
                return account.panelHome == this && activity.tab == 3 && content == layout && account.dashboard != null;
        }

        /**
         * Rebuilds the screen from scratch in this order: top bar, rule, weighted scroll area,
         * rule, tab row. Giving the scroll height 0 and weight 1 lets it take whatever space the
         * two fixed bars leave.
         */
        void show() {
                host.removeAllViews();
                LinearLayout page = activity.column();
                frame = page;
                page.setBackgroundColor(BG);
                host.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                LinearLayout top = horizontal();
                top.setBackgroundColor(WHITE);
                top.setPadding(dp(7), 0, dp(6), 0);
                TextView menu = label("☰", 23, MUTED, false);
                menu.setGravity(Gravity.CENTER);
                menu.setContentDescription("打开后台菜单");
                menu.setOnClickListener(v -> openDrawer());
                top.addView(menu, new LinearLayout.LayoutParams(dp(44), MATCH_PARENT));
                TextView siteTitle = label(siteName(), 16, INK, true);
                siteTitle.setSingleLine(true);
                siteTitle.setEllipsize(TextUtils.TruncateAt.END);
                top.addView(siteTitle, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                top.addView(iconButton("消息通知", "messages", () -> open("messages")));
                top.addView(iconButton("我的", "profile", () -> open("profile")));
                page.addView(top, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
                rule(page);

                content = activity.column();
                content.setPadding(dp(12), dp(12), dp(12), dp(12));
                ScrollView scroll = activity.scroll(content);
                scroll.setFillViewport(true);
                page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

                // An empty route draws the dashboard. Otherwise a heading is drawn only when a
                // title was given, and the lottery route never gets one.
                if (current.isEmpty())
                        dashboard();
                else if (!title.isEmpty() && !current.equals("lottery")) {
                        // Shop, orders and profile use the NativePanelUi title at 18sp with the
                        // subtitle in a smaller text, and orders skips the subtitle. Other routes
                        // get a plain bold label with an optional subtitle label.
                        boolean spacious = current.equals("shop") || current.equals("orders") || current.equals("profile");
                        if (spacious) {
                                content.addView(NativePanelUi.title(activity, current, title, 18));
                                if (!subtitle.isEmpty() && !current.equals("orders")) {
                                        NativePanelUi.gap(activity, content, 3);
                                        content.addView(NativePanelUi.text(activity, subtitle, 12, DIM, 400));
                                }
                                NativePanelUi.gap(activity, content, 10);
                        } else {
                                content.addView(label(title, 21, INK, true));
                                if (!subtitle.isEmpty())
                                        content.addView(label(subtitle, 13, DIM, false));
                        }
                }

                rule(page);
                page.addView(mobileTabs(), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        /**
         * Each cell has width 0 and weight 1 against a weight sum equal to the tab count, so five
         * tabs share the width equally. Tapping the tab that is already selected does nothing.
         */
        private LinearLayout mobileTabs() {
                LinearLayout row = horizontal();
                row.setBaselineAligned(false);
                row.setWeightSum(TABS.length);
                row.setBackgroundColor(WHITE);
                row.setContentDescription("移动底部导航");
                for (String[] tab : TABS) {
                        boolean selected = current.equals(tab[2]);
                        int color = selected ? BRAND : DIM;
                        LinearLayout cell = activity.column();
                        cell.setGravity(Gravity.CENTER);
                        cell.setMinimumHeight(dp(52));
                        cell.setPadding(0, dp(5), 0, dp(5));
                        cell.setSelected(selected);
                        cell.setContentDescription(tab[0]);
                        NativePanelUi.ripple(activity, cell, WHITE, 0);
                        // tab[2] is read again at click time against the current route of this
                        // shell instance.
                        cell.setOnClickListener(v -> { if (!current.equals(tab[2])) open(tab[2]); });
                        cell.setFocusable(true);
                        ImageView image = NativeGlyph.image(activity, tab[1], 19, color);
                        cell.addView(image, new LinearLayout.LayoutParams(dp(22), dp(22)));
                        NativePanelUi.gap(activity, cell, 2);
                        TextView name = NativePanelUi.single(activity, tab[0], 11, color, 500);
                        name.setGravity(Gravity.CENTER);
                        // The cell already carries the tab label as its content description, so
                        // the inner text is hidden to avoid a repeated announcement.
                        name.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        cell.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                        row.addView(cell, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                }
                return row;
        }

        String siteName() {
                // Falls back to the default name when siteInfo is null or site_name is missing,
                // JSON null or empty.
                return value(siteInfo, "site_name", "分站后台");
        }

        int dp(int value) {
                return activity.dp(value);
        }

        LinearLayout horizontal() {
                LinearLayout row = activity.row();
                row.setGravity(Gravity.CENTER_VERTICAL);
                return row;
        }

        TextView label(String text, int size, int color, boolean bold) {
                TextView view = activity.text(text, size, color);
                if (bold)
                        view.setTypeface(null, Typeface.BOLD);
                return view;
        }

        /**
         * The key "home" goes straight to NativeGlyph as a glyph name; every other key is first
         * passed through NativeGlyph.name.
         */
        ImageView icon(String key, int size, int color) {
                String name = key.equals("home") ? "home" : NativeGlyph.name(key);
                return NativeGlyph.image(activity, name, size, color);
        }

        /**
         * Returns a 46×48dp touch target with a 34dp icon centred in it. The profile icon alone
         * gets a rounded tinted background.
         */
        View iconButton(String description, String icon, Runnable action) {
                FrameLayout frame = new FrameLayout(activity);
                frame.setLayoutParams(new LinearLayout.LayoutParams(dp(46), dp(48)));
                ImageView image = icon(icon, 19, BRAND);
                if (icon.equals("profile")) {
                        NativeStyle.round(activity, image, 0xffeef2ff, 20, 0);
                }
                frame.addView(image, new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));
                frame.setContentDescription(description);
                frame.setOnClickListener(v -> action.run());
                frame.setFocusable(true);
                return frame;
        }

        /**
         * Adds a full-width 1dp divider in the LINE colour.
         */
        void rule(LinearLayout parent) {
                View divider = new View(activity);
                divider.setBackgroundColor(LINE);
                parent.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        }

        /**
         * Does nothing if the drawer is already open. The scrim is added before the drawer, so in
         * the FrameLayout it sits above the page and below the drawer, and tapping it closes the
         * menu. The drawer is clickable so taps inside it stop at the drawer.
         */
        void openDrawer() {
                if (drawer != null)
                        return;
                scrim = new View(activity);
                scrim.setBackgroundColor(0x59000000);
                scrim.setContentDescription("关闭后台菜单");
                scrim.setOnClickListener(v -> closeDrawer());
                host.addView(scrim, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                drawer = new ScrollView(activity);
                drawer.setFillViewport(true);
                drawer.setBackgroundColor(WHITE);
                drawer.setClickable(true);
                host.addView(drawer, new FrameLayout.LayoutParams(dp(250), MATCH_PARENT, Gravity.START));
                // Hides the page beneath from accessibility services while the drawer covers it;
                // closeDrawer restores this.
                frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                fillDrawer();
        }

        /**
         * Rebuilds the whole drawer body each time a group header is toggled, instead of updating
         * rows in place. Only the expanded group lists its items, and its header shows the open
         * marker.
         */
        void fillDrawer() {
                drawer.removeAllViews();
                LinearLayout body = activity.column();
                drawer.addView(body);
                TextView titleView = label(siteName(), 16, INK, true);
                titleView.setGravity(Gravity.CENTER_VERTICAL);
                titleView.setPadding(dp(18), 0, dp(14), 0);
                body.addView(titleView, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
                rule(body);
                for (int i = 0; i < DRAWER.length; i++) {
                        String name = DRAWER[i][0][0], icon = DRAWER[i][0][1];
                        String mark = group == i ? "⌄" : "›";
                        int groupIndex = i;
                        navRow(body, name, icon, mark, false, () -> {
                                // Tapping the expanded group sets group to -1 and collapses
                                // everything; tapping another group expands it and collapses the
                                // rest.
                                group = group == groupIndex ? -1 : groupIndex;
                                fillDrawer();
                        });
                        if (group == i)
                                for (int j = 1; j < DRAWER[i].length; j++) {
                                        String[] item = DRAWER[i][j];
                                        // Choosing an item routes through open, which closes the
                                        // drawer before dispatching.
                                        navRow(body, item[0], item[1], "", true, () -> open(item[2]));
                                }
                }
        }

        /**
         * Group headers are bold and padded 18dp, while items are regular weight and indented
         * 30dp. The marker is added only when non-empty, which is the case only for headers.
         */
        void navRow(LinearLayout parent, String text, String icon, String mark, boolean indented, Runnable action) {
                LinearLayout row = horizontal();
                row.setPadding(dp(indented ? 30 : 18), 0, dp(15), 0);
                ImageView image = icon(icon, 17, BRAND);
                row.addView(image, new LinearLayout.LayoutParams(dp(22), dp(23)));
                TextView name = label(text, 14, INK, !indented);
                name.setPadding(dp(8), 0, 0, 0);
                row.addView(name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                if (!mark.isEmpty()) {
                        TextView chevron = label(mark, 17, DIM, true);
                        row.addView(chevron);
                }
                row.setContentDescription(text);
                row.setFocusable(true);
                row.setOnClickListener(v -> action.run());
                parent.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
        }

        /**
         * Returns whether a drawer was actually closed, which lets back consume the press. The
         * drawer and scrim are removed, the fields are nulled, and the page is made accessible
         * again.
         */
        boolean closeDrawer() {
                if (drawer == null)
                        return false;
                host.removeView(drawer);
                host.removeView(scrim);
                drawer = null;
                scrim = null;
                frame.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                return true;
        }

        /**
         * Every navigation from this shell funnels through here, so the drawer never stays open
         * across a route change.
         */
        void open(String key) {
                closeDrawer();
                account.openPanelRoute(key);
        }

        /**
         * Optional handler set by the page in the content column; a true result means it consumed
         * the back press. navigate clears it.
         */
        BooleanSupplier innerBack;

        /**
         * Back presses are handled in priority order: close the drawer, then let the inner page
         * handle it, then return from any route to the dashboard. It returns false only on the
         * dashboard with nothing to close, leaving the press to the caller.
         */
        boolean back() {
                if (closeDrawer())
                        return true;
                if (innerBack != null && innerBack.getAsBoolean())
                        return true;
                if (!current.isEmpty()) {
                        open("");
                        return true;
                }
                return false;
        }

        /**
         * Draws the dashboard page in this order: heading, lottery banner, site information card
         * with action buttons, metrics, to-do list, recent orders and recent ledger. Each card
         * appends itself to content when card creates it.
         */
        void dashboard() {
                content.addView(label("控制台", 21, INK, true));
                content.addView(label("查看站点信息、订单和资金概况", 13, DIM, false));
                LinearLayout lottery = horizontal();
                lottery.setPadding(dp(13), 0, dp(12), 0);
                NativeStyle.round(activity, lottery, 0xff7f1d1d, 12, 0);
                ImageView gift = icon("lottery", 25, 0xfffde68a);
                lottery.addView(gift, new LinearLayout.LayoutParams(dp(40), dp(42)));
                LinearLayout copy = activity.column();
                copy.addView(label("订单抽奖", 16, WHITE, true));
                copy.addView(label("幸运好礼", 12, 0xfffde68a, false));
                lottery.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                lottery.addView(label("立即参与 →", 13, 0xfffde68a, true));
                lottery.setOnClickListener(v -> open("lottery"));
                lottery.setFocusable(true);
                LinearLayout.LayoutParams lotteryParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(78));
                lotteryParams.setMargins(0, dp(12), 0, 0);
                content.addView(lottery, lotteryParams);

                LinearLayout info = card("站点信息", "", null);
                infoRow(info, "用户名", value(siteInfo, "username", "-"), "账户余额", money(siteInfo, "balance"));
                infoRow(info, "冻结余额", money(siteInfo, "frozen"), "分站等级", value(siteInfo, "site_level", "-"));
                infoRow(info, "分站名称", value(siteInfo, "site_name", "-"), "到期时间", value(siteInfo, "expires_at", "-"));
                String domain = value(siteInfo, "site_url", "");
                // The domain row is shown only when site_url is non-empty. It is tappable only for
                // an https URL with a host and no user-info part.
                if (!domain.isEmpty()) {
                        TextView domainRow = label("分站域名  " + domain, 13, BRAND, false);
                        domainRow.setPadding(0, dp(7), 0, dp(7));
                        Uri uri = Uri.parse(domain);
                        if ("https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null)
                                domainRow.setOnClickListener(v -> {
                                        // ActivityNotFoundException is caught so a device with no
                                        // browser shows a notice instead of crashing.
                                        try {
                                                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                        } catch (ActivityNotFoundException e) {
                                                activity.notice("未找到浏览器");
                                        }
                                });
                        info.addView(domainRow);
                }
                // Without a site object the first button row starts with the opening action; with
                // one, a second row adds the product and site-settings actions.
                boolean hasSite = data.optJSONObject("site") != null;
                LinearLayout first = horizontal();
                if (!hasSite)
                        action(first, "升级分站代理", "opening", BRAND);
                action(first, "充值余额", "recharge", BRAND);
                action(first, "申请提现", "withdraw", 0xff047857);
                info.addView(first);
                if (hasSite) {
                        LinearLayout second = horizontal();
                        action(second, "提高商品售价", "products", BRAND);
                        action(second, "网站设置", "site", MUTED);
                        info.addView(second);
                }

                LinearLayout metricsCard = card("核心数据", "", null);
                JSONArray metrics = activity.array(data, "metrics");
                // Metrics are laid out three per row. optJSONObject returns null past the end, so
                // a short last row is padded with empty cells and keeps the columns aligned; for
                // example, five metrics give rows 0–2 and 3–5, where index 5 is blank.
                for (int i = 0; i < metrics.length(); i += 3) {
                        LinearLayout row = horizontal();
                        for (int j = i; j < i + 3; j++) {
                                JSONObject metric = metrics.optJSONObject(j);
                                LinearLayout cell = activity.column();
                                cell.setGravity(Gravity.CENTER_HORIZONTAL);
                                cell.setPadding(dp(2), dp(8), dp(2), dp(8));
                                if (metric != null) {
                                        cell.addView(label(value(metric, "value", "-"), 16, BRAND, true));
                                        cell.addView(label(value(metric, "label", ""), 12, INK, false));
                                        cell.addView(label(value(metric, "sub", ""), 11, DIM, false));
                                }
                                row.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                        }
                        metricsCard.addView(row);
                }
                // The empty message depends on the array length, so an array that holds only
                // non-object entries shows blank cells instead.
                if (metrics.length() == 0)
                        empty(metricsCard, "暂无数据");

                LinearLayout todos = card("待办事项", "", null);
                JSONArray todoItems = activity.array(data, "todo_items");
                // Entries that are not objects are skipped.
                for (int i = 0; i < todoItems.length(); i++) {
                        JSONObject item = todoItems.optJSONObject(i);
                        if (item == null)
                                continue;
                        TextView todo = label("›  " + value(item, "label", "待办") + "    "
                                        + value(item, "value", "0"), 14, INK, false);
                        todo.setGravity(Gravity.CENTER_VERTICAL);
                        todo.setMinHeight(dp(43));
                        String href = value(item, "href", "");
                        // String.matches needs the whole href to match, so only these six exact
                        // paths become tappable. The route is the part after "/panel/"; for
                        // example "/panel/tickets" opens "tickets".
                        if (href.matches("/panel/(complaints|tickets|rewards|orders|messages|finance)"))
                                todo.setOnClickListener(v ->
                                                open(href.substring("/panel/".length())));
                        todos.addView(todo);
                }
                if (todoItems.length() == 0)
                        empty(todos, "暂无待办事项");

                recentOrders();
                recentLedger();
        }

        /**
         * Adds a white rounded card to content right away and returns it for filling. The header
         * link is added only when open is non-null; otherwise the action text is ignored.
         */
        LinearLayout card(String title, String action, Runnable open) {
                LinearLayout card = activity.column();
                NativeStyle.round(activity, card, WHITE, 12, 0);
                card.setPadding(dp(12), dp(2), dp(12), dp(8));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                params.topMargin = dp(12);
                content.addView(card, params);
                LinearLayout header = horizontal();
                header.addView(label(title, 15, INK, true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                if (open != null) {
                        TextView link = label(action, 12, BRAND, false);
                        link.setGravity(Gravity.CENTER);
                        link.setMinHeight(dp(44));
                        link.setPadding(dp(5), 0, dp(5), 0);
                        link.setOnClickListener(v -> open.run());
                        header.addView(link);
                }
                card.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
                rule(card);
                return card;
        }

        /**
         * Lays out two label/value pairs as equal-weight columns in one row.
         */
        void infoRow(LinearLayout parent, String firstLabel, String firstValue, String secondLabel, String secondValue) {
                LinearLayout row = activity.row();
                infoCell(row, firstLabel, firstValue);
                infoCell(row, secondLabel, secondValue);
                parent.addView(row);
        }

        void infoCell(LinearLayout parent, String label, String value) {
                LinearLayout cell = activity.column();
                cell.setPadding(0, dp(8), dp(8), dp(5));
                cell.addView(label(label, 12, DIM, false));
                cell.addView(label(value, 13, INK, true));
                parent.addView(cell, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        }

        /**
         * Buttons in a row share its width equally through weight 1, and each one opens the given
         * route.
         */
        void action(LinearLayout parent, String text, String route, int color) {
                TextView button = label(text, 12, WHITE, true);
                button.setGravity(Gravity.CENTER);
                button.setPadding(dp(2), dp(5), dp(2), dp(5));
                NativeStyle.round(activity, button, color, 7, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(44), 1);
                params.setMargins(dp(2), dp(5), dp(2), dp(4));
                parent.addView(button, params);
                button.setOnClickListener(v -> open(route));
                button.setFocusable(true);
        }

        void empty(LinearLayout parent, String text) {
                TextView view = label(text, 13, DIM, false);
                view.setGravity(Gravity.CENTER);
                view.setPadding(0, dp(14), 0, dp(14));
                parent.addView(view);
        }

        /**
         * Lists the recent orders, with a divider after each row. A row opens the order detail
         * dialog only when its id is positive; optLong gives 0 for a missing id, so such rows are
         * not clickable.
         */
        void recentOrders() {
                LinearLayout card = card("最近订单", "全部订单", () -> open("orders"));
                JSONArray orders = activity.array(data, "recent_orders");
                if (orders.length() == 0) {
                        empty(card, "暂无订单");
                        return;
                }
                for (int i = 0; i < orders.length(); i++) {
                        JSONObject order = orders.optJSONObject(i);
                        if (order == null)
                                continue;
                        long orderId = order.optLong("id");
                        String text = value(order, "product_name", "-") + " · " + value(order, "amount", "-")
                                        + " 元\n" + value(order, "trade_no", "-") + " · "
                                        + value(order, "status_label", "-") + "\n"
                                        + value(order, "submitted_at", "-");
                        TextView row = label(text, 13, INK, false);
                        row.setPadding(0, dp(8), 0, dp(8));
                        if (orderId > 0)
                                row.setOnClickListener(v -> new PanelOrdersDialog(activity).detail(orderId));
                        card.addView(row);
                        rule(card);
                }
        }

        /**
         * Every row opens the finance route. The amount falls back from signed_amount to amount,
         * and the second line falls back from remark to source_id. Each fallback is computed
         * first, even when it is not needed.
         */
        void recentLedger() {
                LinearLayout card = card("最近资金流水", "查看全部", () -> open("finance"));
                JSONArray entries = activity.array(data, "recent_ledger");
                if (entries.length() == 0) {
                        empty(card, "暂无资金流水");
                        return;
                }
                for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.optJSONObject(i);
                        if (entry == null)
                                continue;
                        String text = value(entry, "type_label", "-") + " / "
                                        + value(entry, "direction_label", "-") + " · "
                                        + value(entry, "signed_amount", value(entry, "amount", "-")) + "\n"
                                        + value(entry, "remark", value(entry, "source_id", "-")) + "\n"
                                        + value(entry, "occurred_at", "-");
                        TextView row = label(text, 13, INK, false);
                        row.setPadding(0, dp(8), 0, dp(8));
                        row.setOnClickListener(v -> open("finance"));
                        card.addView(row);
                        rule(card);
                }
        }

        /**
         * Appends the currency unit; a missing balance shows as the six-decimal zero string.
         */
        static String money(JSONObject object, String key) {
                return value(object, key, "0.000000") + " 元";
        }

        /**
         * Treats a null object, a missing key, a JSON null and an empty string the same way and
         * returns the fallback. Other values come through optString as text; for example
         * {"balance": 12.5} gives "12.5".
         */
        static String value(JSONObject object, String key, String fallback) {
                if (object == null || object.isNull(key))
                        return fallback;
                String value = object.optString(key, "");
                return value.isEmpty() ? fallback : value;
        }

}
