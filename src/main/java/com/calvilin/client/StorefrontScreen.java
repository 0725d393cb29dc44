/*
 * Builds and drives the shop's home page: a header with the site identity, notice and search box,
 * quick links, a two-level category picker, a two-column product grid with paging, a footer and
 * floating actions. show() creates the views, paints any data already held in fields, then calls
 * loadHome(), whose result feeds applyHome(), which renders categories and the first catalog page
 * or triggers load(1). Every catalog request takes a fresh catalogVersion, and a response whose
 * number no longer matches is dropped, so only the newest request can repaint. Opening a product
 * fetches live details and passes them to NativePurchaseDialog. Payment re-reads the server's
 * payment state before launching WebPaymentActivity.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all home-page state on the instance and reads or mutates it only from UI-thread callbacks.
 * The background lambdas given to a.request read only locals they captured, and they hand
 * rendering back through a.handler.post.
 */
final class StorefrontScreen {
    /**
     * Static, so a notice key marked read by one instance stays read for every later
     * StorefrontScreen in the same process.
     */
    static final Set<String> siteNoticesRead = new HashSet<>();
    /**
     * Owning activity, which supplies the view helpers, the API client, the handler, the
     * generation counter and navigation.
     */
    final MainActivity a, activity;
    /**
     * Views rebuilt by each show(); productGridRow is the grid row still waiting for its second
     * card, or null when the next card opens a new row.
     */
    LinearLayout page, parentRow, childRow, products, header, footer, noticeRow, productGridRow;
    ScrollView homeScroll;
    Button topButton, more, loginButton;
    ImageView avatarImage;
    TextView avatarLetter;
    EditText search;
    TextView siteName, headerNotice, footerCopyright, count, cache;
    Runnable searchTask;
    /**
     * Start as empty arrays, so length checks and renders work before any response arrives.
     */
    JSONArray categories = new JSONArray(), payments = new JSONArray(), recommended = new JSONArray();
    /**
     * catalogSnapshot is the last first-page response and stays null until renderCatalog has run
     * once for page 1.
     */
    JSONObject registration = new JSONObject(), site = new JSONObject(), catalogSnapshot;
    /**
     * gridCount counts the cards in the main grid, and its parity decides whether the next card
     * opens a new row; currentPage and lastPage come from the response's meta.
     */
    int gridCount = 0, currentPage, lastPage = 1;
    /**
     * configLoaded is true only when payments and deliveryMail came from a non-cached response,
     * and buy() checks it before any purchase starts.
     */
    boolean noticeExpanded, searchReady, loading, deliveryMail, configLoaded;
    String term = "";
    /**
     * Volatile because loadHome's background work sets it and later requests read it. Once set,
     * every request uses the bootstrap endpoint.
     */
    volatile boolean mobileHomeUnavailable;
    /**
     * The purchase dialog currently tracked. open(), place() and stylePaymentChoices() route
     * through it.
     */
    NativePurchaseDialog activePurchase;
    LinearLayout categoryBox;
    FrameLayout homeFrame;
    /**
     * Keyed by product id in insertion order, so openRecommendations' offline fallback takes the
     * first products shown on screen.
     */
    final Map<String, JSONObject> visibleProducts = new LinkedHashMap<>();
    /**
     * parent is the selected top-level category id and category the selected child id. 0 means
     * none yet, and renderCategories normalizes both against the loaded tree.
     */
    int parent = 0, category = 0;
    /**
     * Increased by every catalog request and by show(). A response carrying an older number is
     * ignored.
     */
    int catalogVersion;
    /**
     * Category and search term the catalogSnapshot was fetched for; -1 matches no real category,
     * so a snapshot never applies before one is taken.
     */
    int snapshotCategory = -1;
    String snapshotTerm = "";
    /**
     * shown holds the product ids already rendered in the grid, so a duplicate id in later pages
     * adds no second card.
     */
    Set<String> shown = new HashSet<>(), noticesRead = new HashSet<>();
    // Guard against opening the same product twice and track purchases that can be recovered.
    final Set<Integer> openingProducts = new HashSet<>(), pendingPurchases = new HashSet<>();

    /**
     * Only stores the activity; no views exist until show() runs.
     */
    StorefrontScreen(MainActivity a) { this.activity = this.a = a; }

    /**
     * Rebuilds the whole home page inside a.body and resets transient state; it can run again on
     * return to the tab, reusing categories, site and snapshot data kept in fields.
     */
    void show() {
        loading = false;
        // Invalidates any in-flight loadHome or load callback that belonged to the previous set of
        // views.
        catalogVersion++;
        gridCount = 0;
        productGridRow = null;
        searchReady = noticeExpanded = false;
        // Cancels a pending debounced search so it cannot fire against the views being replaced.
        if (searchTask != null) a.handler.removeCallbacks(searchTask);
        homeFrame = new FrameLayout(a);
        homeFrame.setBackgroundColor(0xFFF5F6F8);
        a.body.addView(homeFrame, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        page = a.column();
        homeScroll = a.scroll(page);
        homeScroll.setClipToPadding(false);
        homeScroll.setVerticalScrollBarEnabled(false);
        homeFrame.addView(homeScroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        buildHeader();
        buildQuickNav();
        categoryBox = a.column();
        categoryBox.setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(10));
        categoryBox.setBackgroundColor(Color.WHITE);
        page.addView(categoryBox);
        TextView level1Caption = NativeStyle.label(a, "一级分类", 10, 0xFF98A2B3, 700);
        level1Caption.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams level1CaptionParams = new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(18));
        level1CaptionParams.bottomMargin = a.dp(4);
        categoryBox.addView(level1Caption, level1CaptionParams);
        parentRow = a.column();
        childRow = a.column();
        categoryBox.addView(parentRow);
        categoryBox.addView(childRow);

        count = NativeStyle.label(a, "正在加载目录…", 12, 0xFF777777, 400);
        count.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        count.setPadding(a.dp(14), a.dp(8), a.dp(14), a.dp(8));
        count.setBackgroundColor(Color.WHITE);
        page.addView(count);
        cache = a.text("", 12, 0xFFB45309);
        cache.setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(6));
        cache.setVisibility(View.GONE);
        page.addView(cache);
        products = a.column();
        products.setPadding(a.dp(12), a.dp(10), a.dp(12), 0);
        page.addView(products);
        more = NativeStyle.button(a, "加载更多", 13, 0xFF1677FF, Color.WHITE, 12, v -> load(currentPage + 1));
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(42));
        moreParams.setMargins(a.dp(12), a.dp(10), a.dp(12), a.dp(10));
        page.addView(more, moreParams);
        more.setVisibility(View.GONE);
        buildFooter();
        // Floating actions: recommendations, customer service and back-to-top.
        buildFloatingActions();
        // Paints the site name, logo and notice from the retained site object, or defaults when it
        // is still empty.
        renderSite();
        // Paint persisted data before network probes.
        if (categories.length() > 0) renderCategories();
        // Reuses the previous first page only when it was fetched for the same category and term;
        // the third argument clears the fresh grid first, and the last one shows the cache banner
        // until fresh data arrives.
        if (catalogSnapshot != null && snapshotCategory == category && snapshotTerm.equals(term)) {
            renderCatalog(catalogSnapshot, 1, true, true);
        }
        // Starts the network refresh after the retained data is on screen.
        loadHome();
        // Set last so that search.setText(term) in buildHeader triggers no debounced search while
        // the page is built.
        searchReady = true;
    }

    /**
     * Builds the paged product query with 24 items per page; a category of 0 or less omits the
     * filter, so page 1 with term "tea" and category 0 gives "...page=1&per_page=24&search=tea"
     * with the term encoded by a.enc.
     */
    String productsPath(int page, int categoryId, String search) {
        return "/api/storefront/products?view=a4&page=" + page
                + "&per_page=24&search=" + a.enc(search)
                + (categoryId > 0 ? "&category=" + categoryId : "");
    }

    /**
     * Delegates to the API client's cache lookup; callers treat a null result as no cached copy.
     */
    JSONObject cachedGet(String path) {
        return a.api.getCached(path);
    }

    /**
     * Loads configuration, categories and, when available, the first catalog page in one call. A
     * cached copy is posted early for quick display, then the live response replaces it. Both
     * paths check the request number, so a later load or loadHome supersedes this one.
     */
    void loadHome() {
        int request = ++catalogVersion;
        // Captured so the early cached render is skipped when a.generation has changed since the
        // request began.
        int rootGeneration = a.generation;
        int selectedCategory = category;
        String selectedTerm = term;
        // Example: category 12 and term "abc" give "?category=12&search=abc"; category 0 gives
        // "?search=abc".
        String query = "?" + (selectedCategory > 0 ? "category=" + selectedCategory + "&" : "")
                + "search=" + a.enc(term);
        // Picks the endpoint once, before the request. After an earlier 404 or 405, only the
        // bootstrap endpoint is used.
        String homePath = (mobileHomeUnavailable ? "/api/storefront/mobile-bootstrap" : "/api/storefront/mobile-home") + query;
        a.request("读取商城", () -> {
            JSONObject payload = cachedGet(homePath);
            // When the mobile-home cache is empty, a cached bootstrap payload for the same query
            // can still paint the page offline.
            if (payload == null && !mobileHomeUnavailable) payload = cachedGet("/api/storefront/mobile-bootstrap" + query);
            if (payload != null) {
                // A cached payload without a first page gets one built from the cached products
                // response for the category that would be shown, so the grid can fill offline too.
                if (payload.optJSONObject("initialCatalog") == null) {
                    int visibleCategory = selectedCategory;
                    // With no selection yet, the visible category is the first child of the first
                    // parent, else that parent's id, else 0. For categories [{id:3,
                    // children:[{id:7}]}] it is 7.
                    if (visibleCategory <= 0) {
                        JSONObject firstParent = a.array(payload, "categories").optJSONObject(0);
                        JSONObject firstChild = a.array(firstParent, "children").optJSONObject(0);
                        visibleCategory = firstChild != null ? firstChild.optInt("id") : firstParent == null ? 0 : firstParent.optInt("id");
                    }
                    // Uses the same path productsPath builds for load(1), so it hits the entry
                    // that load stored.
                    JSONObject firstPageCache = cachedGet(productsPath(1, visibleCategory, selectedTerm));
                    if (firstPageCache != null) payload.put("initialCatalog", new JSONObject()
                            .put("products", a.array(firstPageCache, "data"))
                            .put("meta", firstPageCache.optJSONObject("meta")));
                }
                JSONObject cached = payload;
                // The cached render is posted to the UI thread while this background lambda goes
                // on to the live request.
                a.handler.post(() -> {
                    // Drops the cached render if the activity generation, the request number or
                    // the search term changed, or the activity is closing.
                    if (a.generation != rootGeneration || request != catalogVersion || !selectedTerm.equals(term)
                            || a.isFinishing() || a.isDestroyed()) return;
                    applyHome(cached, true, false);
                });
            }
            JSONObject fresh;
            try {
                // This live fetch runs after the cached render is posted, so on success the result
                // callback repaints with live data.
                fresh = a.api.get(homePath);
            } catch (NativeApi.ApiException exception) {
                // Only a 404 or 405 from mobile-home, on the first failure, switches endpoints.
                // Any other status, or a failure of the bootstrap call itself, goes to the error
                // callback.
                if (mobileHomeUnavailable || (exception.status != 404 && exception.status != 405)) throw exception;
                // Fall back once to the bootstrap endpoint when mobile-home is not available.
                mobileHomeUnavailable = true;
                fresh = a.api.get("/api/storefront/mobile-bootstrap" + query);
            }
            // Wraps the payload with the client's cache flag, so the UI side can tell a
            // cache-served response from a live one.
            return new JSONObject().put("payload", fresh).put("offline", a.api.getLastFromCache());
        }, result -> {
            // A newer catalog request has started, so this result would overwrite newer state.
            if (request != catalogVersion) return;
            // A load this request superseded left loading and the button to it.
            loading = false; more.setEnabled(true);
            JSONObject response = result.optJSONObject("payload");
            // If the search term changed meanwhile, keep configuration and categories
            // but drop the first-page product list of the older query.
            if (response != null && !selectedTerm.equals(term)) response.remove("initialCatalog");
            // fetchCatalogWhenCombined is true here, so a payload without a first page makes
            // applyHome start load(1).
            applyHome(response, result.optBoolean("offline"), true);
        }, e -> {
            // Stale failures are ignored the same way as stale results.
            if (request != catalogVersion) return;
            loading = false; more.setEnabled(true);
            cache.setVisibility(View.VISIBLE);
            cache.setText("目录刷新失败，保留已有目录 · 点击重试");
            cache.setOnClickListener(v -> loadHome());
            // The blocking error dialog appears only when there is no category tree to fall back
            // on; otherwise the retry banner is enough.
            if (categories.length() == 0) a.showError(e, this::loadHome);
        });
    }

    /**
     * Copies configuration from a home payload into the fields, then renders categories, the first
     * catalog page and the site header, in that order, because the catalog uses the category that
     * renderCategories settles on.
     */
    void applyHome(JSONObject response, boolean fromCache, boolean fetchCatalogWhenCombined) {
        if (response == null) return;
        // a.array gives an array for a missing key; the loops below rely on that, so a payload
        // without categories renders an empty picker.
        categories = a.array(response, "categories");
        site = response.optJSONObject("site");
        if (site == null) site = new JSONObject();
        JSONObject registrationPayload = response.optJSONObject("site_registration");
        if (registrationPayload != null) registration = registrationPayload;
        payments = a.array(response, "payments");
        deliveryMail = response.optBoolean("deliveryMail");
        // Cached configuration is never trusted for purchase; buy() reloads it when this is false.
        configLoaded = !fromCache;
        JSONObject currentPayload = response.optJSONObject("current");
        // The server's active category is taken only when nothing is selected yet, so a user's
        // choice survives a refresh.
        if (category <= 0 && currentPayload != null) {
            parent = currentPayload.optInt("activeParentId");
            category = currentPayload.optInt("activeCategoryId");
        }
        // May change parent and category to valid values before the catalog check below compares
        // them with the snapshot.
        renderCategories();
        JSONObject firstPage = response.optJSONObject("initialCatalog");
        // The payload names the list "products", while renderCatalog expects the products
        // endpoint's "data"/"meta" shape, so it is rebuilt in that shape.
        if (firstPage != null) {
            JSONObject normalized = new JSONObject();
            try {
                normalized.put("data", a.array(firstPage, "products")).put("meta", firstPage.optJSONObject("meta"));
            } catch (JSONException ignored) { /* array cannot be rejected */ }
            // refreshed is true, so the page 1 grid is replaced unless renderCatalog finds the
            // identical page already shown.
            renderCatalog(normalized, 1, true, fromCache);
            recommended = a.array(firstPage, "recommended");
        } else if (fetchCatalogWhenCombined) load(1);
        // Runs after the site field is replaced, so the header shows the new name, logo and
        // notice.
        renderSite();
        // The modal notice is shown only for live data; showSiteNotice also skips keys already
        // marked read.
        if (!fromCache) showSiteNotice(false);
    }

    /**
     * Builds the gradient header: brand avatar, site name, login and menu buttons, a collapsible
     * notice row and the search field. The views it keeps in fields are filled later by
     * renderSite.
     */
    void buildHeader() {
        header = a.column();
        header.setPadding(a.dp(12), a.dp(14), a.dp(12), a.dp(14));
        header.setBackground(NativeStyle.hero());
        page.addView(header);
        LinearLayout identity = a.row();
        header.addView(identity);
        FrameLayout brand = new FrameLayout(a);
        NativeStyle.round(a, brand, 0x33FFFFFF, 22, 0x66FFFFFF);
        identity.addView(brand, new LinearLayout.LayoutParams(a.dp(44), a.dp(44)));
        // Placeholder letter that renderSite replaces with the first character of the site name;
        // the logo image sits above it in the same frame when a logo exists.
        avatarLetter = NativeStyle.label(a, "站", 20, Color.WHITE, 800);
        avatarLetter.setGravity(Gravity.CENTER);
        brand.addView(avatarLetter, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        avatarImage = new ImageView(a);
        NativeStyle.round(a, avatarImage, Color.WHITE, 22, 0);
        avatarImage.setClipToOutline(true);
        avatarImage.setVisibility(View.GONE);
        brand.addView(avatarImage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        siteName = NativeStyle.label(a, "示例商城", 16, Color.WHITE, 800);
        siteName.setSingleLine(true);
        siteName.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        nameParams.setMargins(a.dp(10), 0, a.dp(6), 0);
        identity.addView(siteName, nameParams);
        loginButton = NativeStyle.button(a, "登录后台", 12, Color.WHITE, 0x2EFFFFFF, 16,
                v -> a.choose(3));
        identity.addView(loginButton, new LinearLayout.LayoutParams(WRAP_CONTENT, a.dp(32)));
        Button more = NativeStyle.button(a, "···", 15, Color.WHITE, 0x18FFFFFF, 16,
                v -> a.menu());
        more.setContentDescription("更多");
        more.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(a.dp(28), a.dp(28));
        moreParams.leftMargin = a.dp(5);
        identity.addView(more, moreParams);
        noticeRow = a.row();
        noticeRow.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams noticeParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        noticeParams.topMargin = a.dp(10);
        header.addView(noticeRow, noticeParams);
        TextView noticeTag = NativeStyle.label(a, "告", 10, Color.WHITE, 900);
        noticeTag.setGravity(Gravity.CENTER);
        NativeStyle.round(a, noticeTag, 0x2EFFFFFF, 6, 0);
        LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(a.dp(21), a.dp(18));
        tagParams.rightMargin = a.dp(6);
        noticeRow.addView(noticeTag, tagParams);
        headerNotice = NativeStyle.label(a, "", 12, 0xE6FFFFFF, 400);
        headerNotice.setLineSpacing(a.dp(3), 1f);
        headerNotice.setMaxLines(2);
        headerNotice.setEllipsize(TextUtils.TruncateAt.END);
        noticeRow.addView(headerNotice, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Toggles between two lines and a limit of 100 lines, and flips the button caption to
        // match.
        Button expand = NativeStyle.button(a, "展开", 11, Color.WHITE, Color.TRANSPARENT, 0, v -> {
            noticeExpanded = !noticeExpanded;
            headerNotice.setMaxLines(noticeExpanded ? 100 : 2);
            ((Button) v).setText(noticeExpanded ? "收起" : "展开");
        });
        expand.setPadding(a.dp(5), 0, 0, 0);
        noticeRow.addView(expand, new LinearLayout.LayoutParams(a.dp(32), a.dp(20)));
        search = a.input("搜索商品名称...", InputType.TYPE_CLASS_TEXT);
        search.setTextSize(16);
        search.setSingleLine(true);
        search.setText(term);
        // The IME search action submits at once; the delayed watcher below
        // also covers edits made without a keyboard action.
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setPadding(a.dp(14), a.dp(11), a.dp(14), a.dp(11));
        NativeStyle.round(a, search, 0xF2FFFFFF, 22, 0);
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(44));
        searchParams.topMargin = a.dp(12);
        header.addView(search, searchParams);
        search.setOnEditorActionListener((view, actionId, event) -> { submitSearch(); return true; });
        // Each text change restarts a 300 ms timer. Typing "abc" quickly posts three tasks but
        // leaves only the last, which submits once after the pause.
        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {} public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
            public void onTextChanged(CharSequence s,int start,int before,int count) {
                // Ignores changes while show() is still building the page, including the
                // setText(term) above.
                if (!searchReady) return;
                if (searchTask != null) a.handler.removeCallbacks(searchTask);
                searchTask = () -> submitSearch();
                // Debounce typing so not every character starts a catalog request.
                a.handler.postDelayed(searchTask, 300);
            }
        });
    }

    /**
     * Shared by the IME action and the debounce timer; it cancels any pending timer so one edit
     * cannot submit twice.
     */
    void submitSearch() {
        if (searchTask != null) a.handler.removeCallbacks(searchTask);
        // Ignores the search when the activity's a.tab is not 0.
        if (a.tab != 0) return;
        // The trimmed term is stored even before categories load, so the next loadHome or load(1)
        // uses it; the catalog is only requested once a category tree exists.
        term = search.getText().toString().trim(); if (categories.length() > 0) load(1);
    }

    void buildQuickNav() {
        LinearLayout nav = a.row();
        nav.setPadding(a.dp(14), a.dp(12), a.dp(14), a.dp(12));
        nav.setBackgroundColor(Color.WHITE);
        page.addView(nav, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(85)));
        quickAction(nav, "查", "查询订单", () -> a.orders.openOverlay());
        quickAction(nav, "代", "开通代理", () -> new SiteRegistrationDialog(a).open());
        quickAction(nav, "客", "客服", () -> a.support.openOverlay());
    }

    /**
     * Adds one equally weighted icon-and-caption tile to the nav row; the whole tile is the click
     * target and carries the label for accessibility.
     */
    void quickAction(LinearLayout parent, String glyph, String label, Runnable action) {
        LinearLayout item = a.column();
        item.setGravity(Gravity.CENTER);
        parent.addView(item, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        TextView icon = NativeStyle.label(a, glyph, 16, 0xFF1677FF, 900);
        icon.setGravity(Gravity.CENTER);
        NativeStyle.round(a, icon, 0xFFEEF4FF, 12, 0);
        item.addView(icon, new LinearLayout.LayoutParams(a.dp(38), a.dp(38)));
        TextView caption = NativeStyle.label(a, label, 12, 0xFF333333, 700);
        LinearLayout.LayoutParams captionParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        captionParams.topMargin = a.dp(5);
        item.addView(caption, captionParams);
        item.setOnClickListener(v -> action.run());
        item.setContentDescription(label);
        item.setFocusable(true);
    }

    /**
     * Copies site data into the header, title bar and footer; an empty site object yields the
     * default name and hides the logo and notice.
     */
    void renderSite() {
        String name = site.optString("name", "示例商城");
        // optString returns an empty string for an empty "name" value, so this replacement keeps
        // the substring below from failing.
        if (name.isEmpty()) name = "示例商城";
        siteName.setText(name);
        a.title.setText(name);
        // The name is never empty at this point, so taking its first character cannot throw.
        avatarLetter.setText(name.substring(0, 1));
        String logo = site.optString("logoUrl");
        avatarImage.setVisibility(logo.isEmpty() ? View.GONE : View.VISIBLE);
        if (!logo.isEmpty()) {
            a.images.load(logo, avatarImage);
            avatarImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            NativeStyle.round(a, avatarImage, Color.WHITE, 22, 0);
            avatarImage.setClipToOutline(true);
        }
        loginButton.setText(site.optBoolean("loggedIn") ? "我的" : "登录后台");
        // "notice" wins, and "announcement" is read only when notice is absent.
        String noticeText = site.optString("notice", site.optString("announcement"));
        headerNotice.setText(Html.fromHtml(noticeText, Html.FROM_HTML_MODE_COMPACT));
        noticeRow.setVisibility(noticeText.isEmpty() ? View.GONE : View.VISIBLE);
        // The footer text is rebuilt from the current name on each render.
        footerCopyright.setText(name + " © 2026");
    }

    void buildFooter() {
        footer = a.column();
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(a.dp(14), a.dp(18), a.dp(14), a.dp(30));
        footer.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        footerParams.topMargin = a.dp(10);
        page.addView(footer, footerParams);
        TextView guarantee = NativeStyle.label(a, "担保交易 · 确认收货后发货", 12, 0xFF1677FF, 700);
        guarantee.setPadding(a.dp(14), a.dp(7), a.dp(14), a.dp(7));
        NativeStyle.round(a, guarantee, 0xFFEEF4FF, 18, 0);
        footer.addView(guarantee);
        LinearLayout links = a.row();
        links.setGravity(Gravity.CENTER);
        footer.addView(links);
        links.addView(NativeStyle.button(a, "客服", 12, 0xFF777777, Color.TRANSPARENT, 0,
                v -> a.support.openOverlay()));
        TextView separator = NativeStyle.label(a, "·", 12, 0xFFC0C4CC, 400);
        links.addView(separator);
        links.addView(NativeStyle.button(a, "用户中心", 12, 0xFF777777, Color.TRANSPARENT, 0,
                v -> a.choose(3)));
        footerCopyright = NativeStyle.label(a, "示例商城 © 2026", 11, 0xFF98A2B3, 400);
        footer.addView(footerCopyright);
    }

    /**
     * Adds the floating button rail in the frame's bottom-right corner, above the scroll view, so
     * it stays in place while the page scrolls.
     */
    void buildFloatingActions() {
        LinearLayout rail = a.column();
        rail.setGravity(Gravity.RIGHT);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
        params.setMargins(0, 0, a.dp(12), a.dp(22));
        homeFrame.addView(rail, params);
        Button[] actions = {
                NativeStyle.button(a, "推荐", 12, Color.WHITE, 0xFFFF6040, 20,
                        v -> openRecommendations()),
                NativeStyle.button(a, "客服", 12, Color.WHITE, 0xFF1677FF, 20,
                        v -> a.support.openOverlay()),
                topButton = NativeStyle.button(a, "↑", 18, Color.WHITE, 0xFF1677FF, 20,
                        v -> homeScroll.smoothScrollTo(0, 0))
        };
        topButton.setContentDescription("回到顶部");
        for (Button button : actions) {
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(a.dp(52), a.dp(36));
            buttonParams.topMargin = a.dp(8);
            rail.addView(button, buttonParams);
            button.setElevation(a.dp(3));
        }
        topButton.setVisibility(View.GONE);
        // The back-to-top button shows only after the page has scrolled past 240 dp.
        homeScroll.setOnScrollChangeListener((v, x, y, oldX, oldY) ->
                topButton.setVisibility(y > a.dp(240) ? View.VISIBLE : View.GONE));
    }

    /**
     * Shows the site's HTML notice in a custom dialog at most once per site-and-content key,
     * unless force is true.
     */
    void showSiteNotice(boolean force) {
        String html = site.optString("modalHtml");
        if (html.trim().isEmpty()) return;
        // The key joins the site id (or the name when there is no id) with the HTML, so editing
        // the notice text makes it show again.
        String key = site.optString("id", site.optString("name")) + ":" + html;
        // The key is recorded before the dialog is built, so a second call during the same refresh
        // will not stack another dialog.
        if (!force && siteNoticesRead.contains(key)) return;
        siteNoticesRead.add(key);
        Dialog dialog = new Dialog(a);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout sheet = a.column();
        sheet.setPadding(a.dp(18), a.dp(18), a.dp(18), a.dp(18));
        NativeStyle.round(a, sheet, Color.WHITE, 18, 0);
        LinearLayout top = a.row();
        top.addView(NativeStyle.label(a, "公告", 18, 0xFF222222, 800),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button close = NativeStyle.button(a, "×", 22, 0xFF98A2B3, Color.TRANSPARENT, 0, v -> dialog.dismiss());
        close.setPadding(0, 0, 0, 0);
        close.setContentDescription("关闭公告");
        top.addView(close, new LinearLayout.LayoutParams(a.dp(28), a.dp(28)));
        sheet.addView(top);
        LinearLayout bodyBox = a.column();
        TextView body = a.html(html);
        body.setTextSize(14);
        body.setLineSpacing(a.dp(5), 1f);
        bodyBox.addView(body);
        ScrollView scroll = a.scroll(bodyBox);
        // For example, a 2000 px tall screen gives a limit of 1100 px.
        int maxHeight = Math.round(a.getResources().getDisplayMetrics().heightPixels * 0.55f);
        // Let the scroll view wrap its content, then clamp it to 55% of the screen height after layout.
        scroll.setFillViewport(false);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        scroll.setPadding(0, a.dp(12), 0, a.dp(14));
        sheet.addView(scroll);
        // Runs after the first layout pass, when getHeight() holds the measured height; only
        // content taller than the limit is clamped, and short notices keep their natural height.
        scroll.post(() -> {
            if (scroll.getHeight() > maxHeight) {
                scroll.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, maxHeight));
            }
        });
        sheet.addView(NativeStyle.button(a, "知道了", 14, Color.WHITE, 0xFF1677FF, 10, v -> dialog.dismiss()),
                new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(42)));
        dialog.setContentView(sheet);
        dialog.show();
        NativeStyle.dialog(a, dialog);
    }

    /**
     * Shows recommendations from memory when applyHome already stored them with the first page;
     * otherwise it fetches 8 recommended products.
     */
    void openRecommendations() {
        if (recommended.length() > 0) {
            renderRecommendations(recommended);
            return;
        }
        // The fetched list is stored in recommended, so later calls reuse it without another
        // request.
        a.request("读取推荐商品",
                () -> a.api.get("/api/storefront/products?view=a4&recommended=1&per_page=8"),
                result -> {
                    recommended = a.array(result, "data");
                    renderRecommendations(recommended);
                }, e -> {
                    // On failure, falls back to up to 8 products from the current grid in display
                    // order; only an empty grid shows the error with retry.
                    JSONArray fallback = new JSONArray();
                    int limit = 0;
                    for (JSONObject product : visibleProducts.values()) {
                        fallback.put(product);
                        if (++limit == 8) break;
                    }
                    if (fallback.length() > 0) renderRecommendations(fallback);
                    else a.showError(e, this::openRecommendations);
                });
    }

    /**
     * Lays the products out two per row inside a scrolling dialog. The row is chosen by array
     * index, so an even index starts a new row and an odd index gets the left gap.
     */
    void renderRecommendations(JSONArray items) {
        LinearLayout box = a.column();
        box.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(16));
        box.setBackgroundColor(0xFFF5F6F8);
        LinearLayout row = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject product = items.optJSONObject(i);
            if (product == null) continue;
            // Assumes index 0 holds an object so that row exists before any odd index uses it.
            if (i % 2 == 0) {
                row = a.row();
                row.setGravity(Gravity.TOP);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                rowParams.bottomMargin = a.dp(10);
                box.addView(row, rowParams);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            if (i % 2 == 1) params.leftMargin = a.dp(10);
            row.addView(buildProductCard(product), params);
        }
        // An odd count leaves the last row with one card, so an invisible weighted filler keeps
        // that card at half width; 3 items give rows [card, card] and [card, filler].
        if (items.length() == 0) {
            box.addView(a.text("暂无推荐商品", 14, 0xFF777777));
        } else if (items.length() % 2 == 1) {
            View filler = new View(a);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1, 1);
            params.leftMargin = a.dp(10);
            row.addView(filler, params);
        }
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle("为你推荐").setView(a.scroll(box))
                .setNegativeButton("关闭", null).create();
        dialog.show();
        NativeStyle.dialog(a, dialog);
    }

    /**
     * Returns to the home tab through the activity's own navigation.
     */
    void showAgain() {
        a.choose(0);
    }

    /**
     * Fetches payments and the mail-delivery flag separately from the home payload. A failure
     * changes only the status text, so browsing keeps working.
     */
    void loadPurchaseConfig() {
        // Payment configuration is not a prerequisite for browsing products.
        a.request("读取支付方式", () -> a.api.get("/api/storefront/mobile-bootstrap"), data -> {
            payments = a.array(data, "payments");
            deliveryMail = data.optBoolean("deliveryMail");
            // Counts as loaded only when the activity reports that the last response was not
            // served from cache.
            configLoaded = !a.lastResponseCached;
            if (!configLoaded) a.notice("当前仅有离线支付配置，请联网刷新后再购买。");
        }, e -> {
            configLoaded = false;
            a.status.setText("支付配置未加载 · 浏览不受影响，下单前可重试");
        });
    }

    /**
     * Rebuilds both category rows from the categories field and normalizes the selection: an
     * unknown parent falls back to the first parent, and an unknown child falls back to that
     * parent's first child, or to the parent id when it has none.
     */
    void renderCategories() {
        parentRow.removeAllViews(); childRow.removeAllViews();
        JSONObject selectedParent = null; boolean foundChild = false;
        // With duplicate ids the last matching parent wins, because the loop never breaks.
        for (int i = 0; i < categories.length(); i++) {
            JSONObject candidate = categories.optJSONObject(i);
            if (candidate != null && candidate.optInt("id") == parent) selectedParent = candidate;
        }
        // Resets category to 0 when the parent changes, so the child check below picks the new
        // parent's first child.
        if (selectedParent == null && categories.length() > 0) {
            selectedParent = categories.optJSONObject(0);
            if (selectedParent != null) { parent = selectedParent.optInt("id"); category = 0; }
        }
        // a.array turns a null selectedParent into an empty children array, so an empty tree
        // leaves category equal to parent.
        JSONArray children = a.array(selectedParent, "children");
        for (int i = 0; i < children.length(); i++) { JSONObject child = children.optJSONObject(i); if (child != null && child.optInt("id") == category) foundChild = true; }
        // Example: parent 3 with children [7, 8] and category 0 sets category to 7; a parent with
        // no children sets category to 3.
        if (!foundChild) category = children.length() > 0 && children.optJSONObject(0) != null ? children.optJSONObject(0).optInt("id") : parent;
        LinearLayout currentRow = null; int parentCount = 0;
        // Parent categories are laid out in rows of three equal columns.
        final int parentColumns = 3;
        for (int i = 0; i < categories.length(); i++) {
            JSONObject item = categories.optJSONObject(i); if (item == null) continue;
            // A new row starts at every third parent: parentCount 0, 3 and 6 each open one.
            if (parentCount % parentColumns == 0) { currentRow = a.row(); LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); rowParams.bottomMargin = a.dp(6); parentRow.addView(currentRow, rowParams); }
            int id = item.optInt("id");
            // Choosing a parent selects its first child, or the parent itself when it has none,
            // then redraws the picker and reloads page 1.
            Button button = categoryChip(item.optString("name"), id == parent, false, v -> { parent = id; JSONArray items = a.array(item, "children"); category = items.length() > 0 && items.optJSONObject(0) != null ? items.optJSONObject(0).optInt("id") : id; renderCategories(); load(1); });
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, a.dp(34), 1);
            if (parentCount % parentColumns != 0) buttonParams.leftMargin = a.dp(6);
            currentRow.addView(button, buttonParams); parentCount++;
        }
        // Example: 5 parents give a full row and a row of 2. The loop runs from 5 % 3 = 2 up to 3,
        // adding one spacer.
        if (currentRow != null && parentCount % parentColumns != 0) {
            // Fill the empty slots of a ragged last row with weighted spacers
            // so its chips keep the same width as in full rows.
            for (int remaining = parentCount % parentColumns; remaining < parentColumns; remaining++) {
                View spacer = new View(a);
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, a.dp(34), 1);
                spacerParams.leftMargin = a.dp(6);
                currentRow.addView(spacer, spacerParams);
            }
        }
        // The child row, with its divider and horizontal scroller, appears only when the selected
        // parent has children.
        if (children.length() > 0) {
            View divider = new View(a); divider.setBackgroundColor(0xFFEEF1F6);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(1));
            dividerParams.topMargin = a.dp(2); dividerParams.bottomMargin = a.dp(8); childRow.addView(divider, dividerParams);
            HorizontalScrollView scroll = new HorizontalScrollView(a);
            scroll.setHorizontalScrollBarEnabled(false);
            LinearLayout inner = a.row();
            scroll.addView(inner); childRow.addView(scroll);
            for (int i = 0; i < children.length(); i++) {
                JSONObject item = children.optJSONObject(i); if (item == null) continue;
                int id = item.optInt("id");
                // Choosing a child keeps the parent, redraws so the active chip moves, and reloads
                // page 1.
                Button button = categoryChip(item.optString("name"), category == id, true, v -> { category = id; renderCategories(); load(1); });
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, a.dp(28));
                params.rightMargin = a.dp(4); inner.addView(button, params);
            }
        }
    }

    /**
     * Makes a single-line pill button. The active chip gets blue text and a blue border; child
     * chips are smaller with a tighter radius.
     */
    Button categoryChip(String label, boolean active, boolean child, View.OnClickListener action) {
        Button button = NativeStyle.button(a, label, child ? 11 : 12,
                active ? 0xFF1677FF : child ? 0xFF8A93A3 : 0xFF667085,
                active ? 0xFFEEF4FF : child ? 0xFFF0F1F5 : 0xFFEBEDF2, child ? 14 : 18, action);
        button.setSingleLine(true); button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(a.dp(10), 0, a.dp(10), 0);
        NativeStyle.round(a, button, active ? 0xFFEEF4FF : child ? 0xFFF0F1F5 : 0xFFEBEDF2,
                child ? 14 : 18, active ? 0xFF1677FF : Color.TRANSPARENT);
        return button;
    }

    /**
     * Loads one catalog page. target 1 replaces the grid and target > 1 appends. For page 1 the
     * cached copy is painted first, then the live response.
     */
    void load(int target) {
        // Blocks only extra "load more" taps during a load; a page 1 request always proceeds and
        // supersedes the running one through the new request number.
        if (loading && target > 1) return;
        loading = true; more.setEnabled(false);
        // Any earlier load or loadHome response arriving after this point is ignored.
        int request = ++catalogVersion;
        if (target == 1) {
            count.setText(shown.isEmpty() ? "商品加载中…" : "正在刷新商品…");
            more.setVisibility(View.GONE);
        }
        String path = productsPath(target, category, term);
        int rootGeneration = a.generation;
        a.request("加载商品", () -> {
            // Only the first page shows cached data early; appended pages wait for the network so
            // cached cards are never mixed into the pages after it.
            if (target == 1) {
                JSONObject cachedCatalog = cachedGet(path);
                // The early render is dropped if a newer request started or the generation changed
                // before it reached the UI thread.
                if (cachedCatalog != null) a.handler.post(() -> {
                    if (rootGeneration != a.generation || request != catalogVersion || a.isFinishing() || a.isDestroyed()) return;
                    renderCatalog(cachedCatalog, 1, true, true);
                });
            }
            JSONObject fresh = a.api.get(path);
            return new JSONObject().put("payload", fresh).put("offline", a.api.getLastFromCache());
        }, result -> {
            // A stale result leaves loading and the button alone, because the newer request owns
            // them.
            if (request != catalogVersion) return;
            loading = false; more.setEnabled(true);
            renderCatalog(result.optJSONObject("payload"), target, target == 1, result.optBoolean("offline"));
        }, e -> {
            if (request != catalogVersion) return;
            loading = false; more.setEnabled(true);
            count.setText("商品刷新失败，保留已有目录");
            cache.setText(a.error(e) + " · 点击重试"); cache.setVisibility(View.VISIBLE);
            cache.setOnClickListener(v -> load(target));
            // Existing cards stay visible on failure; the blocking error dialog appears only when
            // the grid is empty.
            if (shown.isEmpty()) a.showError(e, () -> load(target));
        });
    }

    /**
     * Renders a products response into the grid and updates the paging, count and cache banner;
     * refreshed clears the grid first unless the identical first page is already displayed.
     */
    void renderCatalog(JSONObject response, int target, boolean refreshed, boolean fromCache) {
        if (response == null) return;
        // Reuse needs page 1, a non-empty grid, a snapshot for the same category and term whose
        // data serializes identically, and a shown set whose size equals the new item count.
        boolean reuseFirstPage = refreshed && target == 1 && gridCount > 0
                && snapshotCategory == category && snapshotTerm.equals(term)
                && catalogSnapshot != null
                && a.array(catalogSnapshot, "data").toString().equals(a.array(response, "data").toString())
                && shown.size() == a.array(response, "data").length();
        // Clearing shown here lets the same ids be re-added by the loop below.
        if (refreshed && !reuseFirstPage) { products.removeAllViews(); shown.clear(); visibleProducts.clear(); gridCount = 0; productGridRow = null; }
        JSONArray data = a.array(response, "data"); JSONObject pager = response.optJSONObject("meta");
        // Without meta, the requested page is treated as both the current and the last page, which
        // hides "load more".
        currentPage = pager == null ? target : pager.optInt("current_page", target);
        lastPage = pager == null ? currentPage : pager.optInt("last_page", currentPage);
        // Every page 1 response becomes the snapshot that show() and the reuse check compare
        // against.
        if (target == 1) { catalogSnapshot = response; snapshotCategory = category; snapshotTerm = term; }
        count.setText("共 " + (pager == null ? data.length() : pager.optInt("total")) + " 件");
        cache.setText(fromCache ? "已显示缓存目录，正在联网更新；价格库存以下单前校验为准。" : "");
        cache.setVisibility(fromCache ? View.VISIBLE : View.GONE);
        // An identical first page is already on screen; rebuilding it would restart image loads.
        if (!reuseFirstPage) for (int i = 0; i < data.length(); i++) { JSONObject product = data.optJSONObject(i); if (product != null && shown.add(product.optString("id"))) productCard(product); }
        // The empty-state text is added only when no card exists after this page.
        if (shown.isEmpty()) products.addView(a.text("没有符合条件的商品，试试其他分类或关键词。", 15, 0xFF667085));
        // Example: current_page 2 with last_page 5 keeps the button, and 5 of 5 hides it.
        more.setVisibility(currentPage >= lastPage ? View.GONE : View.VISIBLE);
    }

    /**
     * Gives the stock label: sold out when sold() holds; plenty when stock is null, missing or -1;
     * otherwise stockLabel, or the word plus the raw stock value.
     */
    String stock(JSONObject item) {
        if (sold(item)) return "缺货";
        // optInt yields the -1 fallback for a missing or non-numeric stock, so those also count as
        // plenty.
        if (item.isNull("stock") || item.optInt("stock", -1) == -1) return "充足";
        return item.optString("stockLabel", "库存" + item.optString("stock"));
    }

    /**
     * Sold out only when stock is present, not JSON null and reads as 0; a missing stock never
     * counts as sold.
     */
    boolean sold(JSONObject item) {
        return !item.isNull("stock") && item.has("stock") && item.optInt("stock", -1) == 0;
    }

    /**
     * Appends one card to the two-column grid. Each new row briefly holds a card plus a filler, so
     * a lone last card keeps half width; the second card then replaces the filler.
     */
    void productCard(JSONObject item) {
        // Registers the product for the recommendation fallback.
        visibleProducts.put(item.optString("id"), item);
        // An even gridCount opens a new row; odd counts reuse productGridRow, which the even case
        // has just set.
        if (gridCount % 2 == 0) {
            productGridRow = a.row();
            productGridRow.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            rowParams.bottomMargin = a.dp(10);
            products.addView(productGridRow, rowParams);
        }
        LinearLayout card = buildProductCard(item);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (gridCount % 2 == 1) cardParams.leftMargin = a.dp(10);
        productGridRow.addView(card, cardParams);
        // A ragged final row keeps its first card at normal width instead of
        // allowing one weighted child to consume both columns.
        if (gridCount % 2 == 0) {
            View filler = new View(a);
            LinearLayout.LayoutParams fillerParams = new LinearLayout.LayoutParams(0, 1, 1);
            fillerParams.leftMargin = a.dp(10);
            productGridRow.addView(filler, fillerParams);
        } else if (productGridRow.getChildCount() > 2) {
            // The row now holds card, filler, card; removing index 1 drops the filler, so two
            // cards share the row.
            productGridRow.removeViewAt(1);
        }
        // Must be incremented last, since the parity checks above use the count from before this
        // card.
        gridCount++;
    }

    // Prefer the thumbnail; shop images fall back to their generated .webp thumbnail path.
    String listImage(JSONObject item) {
        // A non-empty thumbUrl is returned unchanged.
        String thumb = item.optString("thumbUrl");
        if (!thumb.isEmpty()) return thumb;
        String source = item.optString("imageUrl");
        // Example: "/assets/img/shop/a.PNG" becomes "/assets/img/shop/t/a.webp". The extension
        // match ignores case, and other extensions keep theirs while still moving into the t/
        // folder.
        if (source.startsWith("/assets/img/shop/")) return source.replace("/assets/img/shop/", "/assets/img/shop/t/").replaceAll("(?i)\\.(jpe?g|png|webp)$", ".webp");
        return source;
    }

    /**
     * Builds one product tile: an image area with an optional badge, a fixed-height title, a price
     * and stock line, and a buy button. Sold-out items are dimmed and get no click handlers.
     */
    LinearLayout buildProductCard(JSONObject item) {
        LinearLayout card = a.column();
        NativeStyle.round(a, card, Color.WHITE, 14, 0);
        card.setElevation(a.dp(1));
        // The height is forced to 85% of the measured width, so a 200 px wide tile gets a 170 px
        // image area in any column width.
        FrameLayout image = new FrameLayout(a) {
            @Override protected void onMeasure(int widthMeasure, int heightMeasure) {
                super.onMeasure(widthMeasure, MeasureSpec.makeMeasureSpec(
                        Math.round(MeasureSpec.getSize(widthMeasure) * 0.85f), MeasureSpec.EXACTLY));
            }
        };
        image.setBackgroundColor(0xFFF8FAFC);
        card.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, 0));
        String imageUrl = item.optString("imageUrl");
        if (!imageUrl.isEmpty()) {
            ImageView productImage = new ImageView(a);
            // A little inset keeps the image inside the rounded card.
            productImage.setPadding(a.dp(6), a.dp(6), a.dp(6), a.dp(6));
            image.addView(productImage, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            a.images.load(listImage(item), productImage, imageUrl);
            productImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            productImage.setBackgroundColor(0xFFF8FAFC);
        } else {
            TextView fallback = NativeStyle.label(a, item.optString("letter", "A"),
                    40, 0x381677FF, 900);
            fallback.setGravity(Gravity.CENTER);
            image.addView(fallback, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // Badge text is looked up in badgeText, then tag, then badge.
        String badge = item.optString("badgeText", item.optString("tag", item.optString("badge"))).trim();
        // A literal "null" or text longer than four characters is dropped, so only short labels
        // overlay the image.
        if ("null".equalsIgnoreCase(badge) || badge.length() > 4) badge = "";
        // Items with 50 or more sales get a fallback badge when they have no usable one.
        if (badge.isEmpty() && item.optInt("sales") >= 50) badge = "热";
        if (!badge.isEmpty()) {
            TextView tag = NativeStyle.label(a, badge, 11, Color.WHITE, 900);
            tag.setPadding(a.dp(7), a.dp(3), a.dp(7), a.dp(3));
            NativeStyle.round(a, tag, 0xFFFF6040, 9, 0);
            FrameLayout.LayoutParams tagParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
            tagParams.setMargins(a.dp(8), a.dp(8), 0, 0);
            image.addView(tag, tagParams);
        }

        LinearLayout body = a.column();
        body.setPadding(a.dp(9), a.dp(9), a.dp(9), a.dp(9));
        card.addView(body);
        TextView name = NativeStyle.label(a, item.optString("name"), 13, 0xFF222222, 700);
        // A fixed two-line title plus a fixed price row gives every product
        // tile the same height.
        name.setMaxLines(2);
        name.setMinLines(2);
        name.setLineSpacing(a.dp(3), 1f);
        name.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(name, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(37)));
        LinearLayout priceLine = a.row();
        priceLine.setGravity(Gravity.BOTTOM);
        LinearLayout.LayoutParams priceLineParams = new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(28));
        priceLineParams.topMargin = a.dp(6);
        priceLineParams.bottomMargin = a.dp(7);
        body.addView(priceLine, priceLineParams);
        TextView price = NativeStyle.label(a, "¥" + item.optString("priceText",
                item.optString("priceValue")), 17, 0xFFF23F40, 900);
        // Long prices must not wrap into the adjacent stock label.
        price.setSingleLine(true);
        price.setEllipsize(TextUtils.TruncateAt.END);
        priceLine.addView(price, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView stockText = NativeStyle.label(a, stock(item), 10,
                sold(item) ? 0xFFF23F40 : 0xFF777777, 400);
        stockText.setSingleLine(true);
        // Keep the stock label narrow so it cannot push the price row onto another line.
        stockText.setMaxWidth(a.dp(70));
        stockText.setEllipsize(TextUtils.TruncateAt.END);
        priceLine.addView(stockText);
        // Both the button and the card open the same product id; only in-stock items get click
        // handlers, because the sold-out button is also disabled.
        Button action = NativeStyle.button(a, sold(item) ? "缺货" : "购买", 13, Color.WHITE,
                0xFF1677FF, 8, v -> open(item.optInt("id")));
        NativeStyle.weight(action, 800);
        action.setPadding(0, 0, 0, 0);
        body.addView(action, new LinearLayout.LayoutParams(MATCH_PARENT, a.dp(32)));
        action.setEnabled(!sold(item));
        // Sold-out items are dimmed and get no card click handler, so only in-stock cards open
        // details.
        if (sold(item)) { image.setAlpha(.62f); name.setAlpha(.62f); action.setAlpha(.5f); }
        else card.setOnClickListener(v -> open(item.optInt("id")));
        return card;
    }

    /**
     * Opens a product for purchase with three guards: an open purchase dialog blocks all opens, a
     * pending purchase for this id is recovered instead of restarted, and a duplicate tap during
     * loading is ignored.
     */
    void open(int productId) {
        if (activePurchase != null && activePurchase.dialog != null && activePurchase.dialog.isShowing()) {
            return;
        }
        // Routes to the recovery flow and makes no new detail request.
        if (pendingPurchases.contains(productId)) {
            NativePurchaseDialog.recover(this, productId);
            return;
        }
        // Ignore repeated taps while the same product's details are still loading.
        if (!openingProducts.add(productId)) return;
        // Details are always fetched live; the catalog card's data is never used to buy.
        a.request("读取商品详情", () -> {
            try {
                JSONObject fresh = a.api.get("/api/storefront/products/" + productId + "?view=a4");
                // A detail served from cache is turned into an error, so the error callback offers
                // a retry instead of a purchase.
                if (a.api.getLastFromCache()) {
                    // Purchases must not continue from a possibly sold, delisted,
                    // or repriced cached catalogue row.
                    throw new IOException("当前仅有离线商品详情，请联网后重试购买");
                }
                return fresh;
            } finally {
                // Runs on every exit from the background work, including exceptions, so the id is
                // released even if no callback clears it.
                a.handler.post(() -> openingProducts.remove(productId));
            }
        }, detail -> {
            // The product is released before the dialog opens, so another tap after the dialog
            // closes can load it again.
            openingProducts.remove(productId);
            JSONObject full = detail.optJSONObject("product");
            // A response without a product object goes to the error path as an IOException.
            if (full == null) throw new IOException("详情缺少product字段");
            detail(full);
        }, e -> {
            openingProducts.remove(productId);
            a.showError(e, () -> open(productId));
        });
    }

    /**
     * Re-checks stock against the live detail, since the item may have sold out after the card was
     * drawn.
     */
    void detail(JSONObject item) { if (!sold(item)) gate(item); else a.notice("该商品已缺货"); }

    /**
     * A new dialog is built for each call and its gate() step runs first.
     */
    void gate(JSONObject item) {
        new NativePurchaseDialog(this, item).gate();
    }

    /**
     * Shows the purchase dialog at once when live payment configuration is held; otherwise it
     * reloads it and opens the dialog only if the response was not from cache.
     */
    void buy(JSONObject item) {
        // Never start a purchase with missing or cached-only payment configuration.
        if (!configLoaded) {
            // This reload runs only when configLoaded is false, after a cached home payload or a
            // failed config load.
            a.request("读取支付配置", () -> {
                JSONObject payload = a.api.get("/api/storefront/mobile-bootstrap");
                if (a.api.getLastFromCache()) throw new IOException("支付配置离线，请联网后再购买");
                return payload;
            }, payload -> { payments = a.array(payload, "payments"); deliveryMail = payload.optBoolean("deliveryMail");
                configLoaded = true; new NativePurchaseDialog(this, item).show(); }, e -> a.showError(e, () -> buy(item)));
            return;
        }
        // configLoaded is true, so the stored payments and deliveryMail are reused.
        new NativePurchaseDialog(this, item).show();
    }

    /**
     * Passes restyling to the active purchase dialog and does nothing when none is tracked.
     */
    void stylePaymentChoices() {
        if (activePurchase != null) activePurchase.stylePaymentChoices();
    }

    /** Steps a quantity field; unparsable input starts from the minimum rounded up to the step. */
    void adjust(EditText input, int increment, int min, int max, int step) {
        // A long is used so large digit strings in the field still parse; the result is then
        // clamped by adjusted().
        long current;
        try {
            current = Long.parseLong(input.getText().toString());
        } catch (Exception ignored) {
            // Example: min 5 and step 3 give (5 + 2) / 3 * 3 = 6, the first multiple of the step
            // at or above the minimum.
            current = ((long) min + step - 1) / step * step;
        }
        // The cursor is moved to the end so further typing appends.
        input.setText(String.valueOf(NativePurchaseDialog.adjusted(current, increment, min, max, step)));
        input.setSelection(input.length());
    }

    /**
     * Forwards only when the active dialog belongs to the same product id; otherwise the call does
     * nothing.
     */
    void place(JSONObject item, JSONObject dialog, boolean tryAgain) {
        if (activePurchase != null && activePurchase.product.optInt("id") == item.optInt("id"))
            activePurchase.place(dialog, tryAgain);
    }

    /**
     * Uri.decode turns percent-escapes back into characters.
     */
    String uriDecode(String value) { return Uri.decode(value); }

    /**
     * Checks a trade number with the server and opens its payment form in WebPaymentActivity; any
     * mismatch or unavailable method sends the user to the payment status view instead of paying.
     */
    void payment(String tradeNo, String payType, PaymentReturn.Target navigationTarget,
                         long targetId, String orderReference) {
        // Trade numbers rejected by PaymentReturn.trade stop here before any request is made.
        if (!PaymentReturn.trade(tradeNo)) {
            a.notice("支付单号无效，请先查询订单状态。");
            return;
        }
        // Re-read the server-side payment state and form before handing the customer to a WebView.
        a.request("读取支付交接", () -> a.api.get("/api/storefront/payment/" + a.enc(tradeNo)), result -> {
            // payment and order may be null; NativeOrderViews.value is called with them as they
            // come, and the checks treat a missing trade or status as acceptable.
            JSONObject payment = result.optJSONObject("payment");
            JSONObject order = result.optJSONObject("order");
            String liveTrade = NativeOrderViews.value(payment, "trade_no");
            String liveStatus = NativeOrderViews.value(payment, "status");
            // Refuses when the live trade differs, the status is set but not pending, paid_at is
            // present, payments are disabled, or the pay type is locked to another method.
            if (!(liveTrade.isEmpty() || tradeNo.equals(liveTrade))
                    || !(liveStatus.isEmpty() || "pending".equals(liveStatus))
                    || !NativeOrderViews.value(payment, "paid_at").isEmpty()
                    || !result.optBoolean("payment_enabled", true)
                    || (payment != null && payment.optBoolean("pay_type_locked")
                    && !payType.equals(payment.optString("pay_type")))) {
                a.notice("该支付单当前不可支付，请核对状态。");
                a.openPaymentStatus(navigationTarget, tradeNo, targetId, orderReference);
                return;
            }
            // Finds the method whose id equals payType; the first match wins.
            JSONArray methods = a.array(result, "payment_methods");
            JSONObject selected = null;
            for (int index = 0; index < methods.length(); index++) {
                JSONObject candidate = methods.optJSONObject(index);
                if (candidate != null && payType.equals(candidate.optString("id"))) { selected = candidate; break; }
            }
            JSONObject form = null;
            // A disabled or unknown method yields no form. The top-level form is used only when
            // the method has none of its own and is marked selected.
            if (selected != null && selected.optBoolean("enabled")) {
                form = selected.optJSONObject("form");
                // The form must have a non-empty action before the WebView is launched.
                if (form == null && selected.optBoolean("selected")) form = result.optJSONObject("form");
            }
            // Without a usable form the user is sent to the status view, so no second order is
            // placed.
            if (form == null || form.optString("action").isEmpty()) {
                a.notice("所选方式暂不可用，请查付款状态，勿重复下单。");
                a.openPaymentStatus(navigationTarget, tradeNo, targetId, orderReference);
                return;
            }
            // A caller-supplied reference wins; otherwise the order's trade_no, then its
            // reference, is used.
            String reference = NativeOrderViews.or(orderReference,
                    NativeOrderViews.first(order, "trade_no", "reference"));
            // The label shown is the method's label, or its name when the label is empty; the
            // amount comes from the live payment object.
            WebPaymentActivity.launch(a, form, navigationTarget, tradeNo, targetId, reference,
                    result.optString("return_url"), NativeOrderViews.or(
                            NativeOrderViews.value(selected, "label"),
                            NativeOrderViews.value(selected, "name")),
                    NativeOrderViews.value(payment, "amount"));
        });
    }
}
