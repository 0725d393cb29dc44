/*
 * Builds a product-purchase catalog, either as its own dialog or inside a host panel, and walks
 * the user from browsing to a placed order. open builds the views and calls load, whose success
 * callback fills the catalog fields, picks a starting category, then calls renderChips and render
 * to draw category chips and a two-column page of product cards. Nearly every entry point first
 * checks current(), so callbacks that arrive after the dialog closes or the account session
 * changes do nothing. The read counter also drops results from older loads. Buying runs buy, then
 * bindConfirm, then check for server validation and a user confirmation, then place, which sends
 * the order once.
 */
package com.calvilin.client;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds every view reference and the catalog state for one opening. open assigns the view fields,
 * so the other methods need open to have run first.
 */
final class PanelShopDialog {
    /**
     * Used both for the catalog GET and as the path reported to panelReadFailure. The order
     * endpoints used in check and place extend this path with literal strings.
     */
    static final String PATH = "/panel/api/shop";
    /**
     * Number of products per page. render lays them out two per row, so a full page has 12 rows.
     */
    static final int PAGE_SIZE = 24;
    /**
     * Number of parent-category chips per grid row. parentChip and renderChips compute columns and
     * filler cells from it.
     */
    private static final int PARENT_COLUMNS = 3;

    final MainActivity activity;
    LinearLayout content;
    LinearLayout pane;
    AlertDialog catalog;
    /**
     * The account sessionVersion captured in open. current compares against it, so an account
     * change turns every later callback into a no-op.
     */
    int session;
    /**
     * Replaced as a whole on each successful load, like payments, site and categories. The empty
     * initial values keep loops safe before the first response.
     */
    JSONArray products = new JSONArray();
    JSONArray payments = new JSONArray();
    JSONObject site = new JSONObject();
    JSONArray categories = new JSONArray();
    /**
     * 0 means no parent filter ("all categories"). For childId, 0 means the whole selected parent.
     */
    int parentId;
    int childId;
    /**
     * False from the start of load until its success callback, so filter, select, render and buy
     * do nothing while data is missing or stale.
     */
    boolean ready;
    EditText search;
    View searchButton;
    TextView count;
    Button clear;
    LinearLayout categoryArea;
    LinearLayout parents;
    LinearLayout childArea;
    TextView childHeading;
    HorizontalScrollView childScroll;
    LinearLayout children;
    LinearLayout rows;
    LinearLayout pagerBar;
    Button previous;
    Button next;
    TextView pager;
    int page = 1;
    /**
     * Incremented by every load. A response whose captured id no longer equals this value belongs
     * to an older request and is ignored.
     */
    int read;
    /**
     * Products that pass the current query and category. render rebuilds it, and paging slices it.
     */
    final List<JSONObject> visible = new ArrayList<>();
    /**
     * Category ids (both child and parent) that own at least one product. directProductGroups
     * holds only products' own categoryId values, which lets a parent with its own products be
     * told apart from one stocked only through its children.
     */
    final Set<Integer> productGroups = new HashSet<>();
    final Set<Integer> directProductGroups = new HashSet<>();

    /** 回到第一页并按当前搜索词和分类重新渲染。 */
    final Runnable filter = () -> {
        if (!current() || !ready) {
            return;
        }
        page = 1;
        render();
    };

    PanelShopDialog(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * True only while the account session is the one captured in open and the host surface is
     * still live. That means the dialog is showing, or, in pane mode, the account still owns the
     * pane.
     */
    boolean current() {
        return session == activity.account.sessionVersion && (
            pane == null ? catalog != null && catalog.isShowing() : activity.account.ownsPanel(pane));
    }

    void open() {
        open(null);
    }

    /**
     * A null target selects standalone-dialog mode. All views must exist before load, because load
     * immediately changes search, searchButton, clear, the category containers and rows.
     */
    void open(LinearLayout target) {
        pane = target;
        session = activity.account.sessionVersion;
        content = activity.column();
        if (pane != null) {
            pane.addView(content);
        } else {
            // Padding is applied only in dialog mode. In pane mode the content sits directly
            // inside the host's layout.
            content.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(12));
            catalog = new AlertDialog.Builder(activity)
                .setTitle("商品购买")
                .setView(activity.scroll(content))
                .setNegativeButton("关闭", null)
                .create();
            catalog.show();
            NativeStyle.dialog(activity, catalog);
        }

        LinearLayout searchCard = NativePanelUi.card(activity, content);
        LinearLayout searchRow = activity.row();
        searchRow.setBaselineAligned(false);
        searchCard.addView(searchRow);
        search = activity.input("搜索商品名称…", InputType.TYPE_CLASS_TEXT);
        NativePanelUi.compactInput(activity, search);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Only the search action is consumed. Returning false for any other action leaves it to
        // the default editor handling.
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            applyFilter();
            return true;
        });
        // Zero width with weight 1 lets the field take whatever width remains beside the fixed
        // 44dp search button.
        searchRow.addView(search, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
        searchButton = NativePanelUi.iconButton(activity, "搜索商品", "search", true, v -> applyFilter());
        LinearLayout.LayoutParams searchButtonParams = new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44));
        searchButtonParams.leftMargin = activity.dp(6);
        searchRow.addView(searchButton, searchButtonParams);
        // The category area goes into the search card between the search row and the summary row,
        // and stays hidden until renderChips runs.
        buildCategoryArea(searchCard);

        LinearLayout summary = activity.row();
        searchCard.addView(summary);
        count = NativePanelUi.text(activity, "商品目录", 13, 0xff0f172a, 700);
        summary.addView(count, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // Clearing the text fires the search watcher, which schedules the debounced filter. render
        // decides the button's visibility from whether the query is empty.
        clear = NativePanelUi.button(activity, "返回分类商品", false, v -> search.setText(""));
        clear.setVisibility(View.GONE);
        summary.addView(clear);

        rows = activity.column();
        content.addView(rows);
        pagerBar = activity.row();
        content.addView(pagerBar);
        // Hidden until render finds more than one page.
        pagerBar.setVisibility(View.GONE);
        // The arrows only move page. render clamps it and disables the arrow at either end, so
        // page cannot drift outside the valid range.
        previous = NativePanelUi.button(activity, "上一页", false, v -> { page--; render(); });
        next = NativePanelUi.button(activity, "下一页", false, v -> { page++; render(); });
        pager = NativePanelUi.text(activity, "", 12, 0xff64748b, 400);
        pager.setGravity(Gravity.CENTER);
        pagerBar.addView(previous, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        pagerBar.addView(pager, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        pagerBar.addView(next, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Debounce: each keystroke cancels the pending filter and reposts it 160 ms later, so
            // typing quickly re-renders once after the user pauses.
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                activity.handler.removeCallbacks(filter);
                activity.handler.postDelayed(filter, 160L);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        load();
    }

    /**
     * Builds a heading and the parent grid, followed by a child section made of a divider and a
     * rounded card. That card holds a heading and a horizontally scrolling row of child chips.
     * Both categoryArea and childArea start hidden, and renderChips shows them.
     */
    private void buildCategoryArea(LinearLayout parent) {
        categoryArea = activity.column();
        categoryArea.setVisibility(View.GONE);
        parent.addView(categoryArea, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        NativePanelUi.gap(activity, categoryArea, 8);
        TextView firstHeading = NativePanelUi.text(activity, "一级分类", 12, 0xff0f172a, 700);
        // setAccessibilityHeading exists only from API 28, so older devices simply skip the
        // heading flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            firstHeading.setAccessibilityHeading(true);
        }
        categoryArea.addView(firstHeading);
        parents = activity.column();
        parents.setContentDescription("商品分类");
        categoryArea.addView(parents, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        childArea = activity.column();
        childArea.setVisibility(View.GONE);
        categoryArea.addView(childArea, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        NativePanelUi.gap(activity, childArea, 7);
        NativePanelUi.rule(activity, childArea);
        NativePanelUi.gap(activity, childArea, 6);
        LinearLayout childCard = activity.column();
        childCard.setPadding(activity.dp(8), activity.dp(6), activity.dp(8), 0);
        NativeStyle.round(activity, childCard, 0xfff8fafc, 8, Color.TRANSPARENT);
        childArea.addView(childCard, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        childHeading = NativePanelUi.text(activity, "", 12, 0xff64748b, 700);
        childHeading.setMaxLines(2);
        childHeading.setEllipsize(TextUtils.TruncateAt.END);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            childHeading.setAccessibilityHeading(true);
        }
        childCard.addView(childHeading);
        childScroll = new HorizontalScrollView(activity);
        childScroll.setHorizontalScrollBarEnabled(false);
        childScroll.setContentDescription("商品子分类");
        children = activity.row();
        children.setBaselineAligned(false);
        // The child row wraps its content width, so it can grow wider than the viewport and scroll
        // horizontally.
        childScroll.addView(children, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        childCard.addView(childScroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Added to categoryArea after childArea, so this gap always sits below the child section,
        // whether or not that section is visible.
        NativePanelUi.gap(activity, categoryArea, 6);
    }

    /**
     * Two chip styles: secondary for child chips (pill radius 16, 12sp, one line) and primary for
     * parent chips (radius 10, 13sp, up to two lines). A selected child chip gets the accent fill
     * with white text, while a selected parent gets a light fill with accent text and an accent
     * stroke.
     */
    private Button categoryButton(String text, boolean selected, boolean secondary, Runnable action) {
        int fill = selected ? secondary ? 0xff4f46e5 : 0xffeef2ff : secondary ? Color.WHITE : 0xffedf0f4;
        int color = selected ? secondary ? Color.WHITE : 0xff4f46e5 : 0xff0f172a;
        int stroke = selected ? 0xff4f46e5 : secondary ? 0xffe2e8f0 : Color.TRANSPARENT;
        int radius = secondary ? 16 : 10;
        Button button = NativeStyle.button(activity, text, secondary ? 12 : 13, color, fill,
            radius, v -> action.run());
        // The first shape is the visible chip with its fill and stroke. The second, same-radius
        // shape is the ripple mask, which keeps the touch ripple inside the rounded corners.
        RippleDrawable ripple = new RippleDrawable(
            ColorStateList.valueOf(0x221677ff),
            NativeStyle.shape(activity, fill, radius, stroke),
            NativeStyle.shape(activity, Color.WHITE, radius, 0));
        // The vertical inset (6dp for child chips, 2dp for parent chips) makes the painted chip
        // shorter than the 44dp minimum touch height set below.
        InsetDrawable inset = new InsetDrawable(ripple, 0, activity.dp(secondary ? 6 : 2),
            0, activity.dp(secondary ? 6 : 2));
        button.setBackground(inset);
        button.setMinHeight(activity.dp(44));
        button.setMinimumHeight(activity.dp(44));
        button.setPadding(activity.dp(7), activity.dp(10), activity.dp(7), activity.dp(10));
        button.setMaxLines(secondary ? 1 : 2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setSelected(selected);
        NativeStyle.weight(button, selected ? 700 : 600);
        return button;
    }

    /**
     * index % 3 picks the column. Column 0 starts a new row, and any other column appends to the
     * last row. This requires calls with contiguous indexes from 0 after parents was cleared. For
     * example, index 4 gives column 1 and lands in the second row.
     */
    private void parentChip(int index, String name, boolean active, Runnable select) {
        int column = index % PARENT_COLUMNS;
        LinearLayout row;
        if (column == 0) {
            row = activity.row();
            row.setBaselineAligned(false);
            parents.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        } else {
            row = (LinearLayout) parents.getChildAt(parents.getChildCount() - 1);
        }
        row.addView(categoryButton(name, active, false, select), parentCell(column, MATCH_PARENT));
    }

    /**
     * Zero width with weight 1 makes all columns equal. A height of MATCH_PARENT makes the
     * chips in a row equally tall, while renderChips passes 1 for invisible filler cells.
     */
    private LinearLayout.LayoutParams parentCell(int column, int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, 1);
        if (column > 0) {
            params.setMarginStart(activity.dp(5));
        }
        return params;
    }

    /**
     * Only chips after the first get a start margin, so the row starts flush at the left edge.
     */
    private Button childChip(String name, boolean active, Runnable select) {
        Button button = categoryButton(name, active, true, select);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        if (children.getChildCount() > 0) {
            params.setMarginStart(activity.dp(5));
        }
        children.addView(button, params);
        return button;
    }

    /**
     * Waits for the next pre-draw, when the chip's laid-out position is known, and removes the
     * listener first so it runs once. The scroll is skipped if the chip was replaced by a later
     * renderChips or is no longer selected.
     */
    private void revealChild(Button selected) {
        if (selected == null) {
            return;
        }
        final HorizontalScrollView viewport = childScroll;
        viewport.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                viewport.getViewTreeObserver().removeOnPreDrawListener(this);
                if (!current() || selected.getParent() != children || !selected.isSelected()) {
                    return true;
                }
                // Scrolls the minimum distance needed to show the chip. For example, with scrollX
                // 0, a viewport width of 300 and a chip right edge of 420, it scrolls to 120. A
                // chip already fully visible causes no scroll.
                int x = viewport.getScrollX();
                if (selected.getLeft() < x) {
                    viewport.scrollTo(selected.getLeft(), 0);
                } else if (selected.getRight() > x + viewport.getWidth()) {
                    viewport.scrollTo(selected.getRight() - viewport.getWidth(), 0);
                }
                return true;
            }
        });
    }

    /**
     * Cancels any pending debounced run and filters immediately. It is used by the search key, the
     * search button and category selection.
     */
    void applyFilter() {
        activity.handler.removeCallbacks(filter);
        filter.run();
    }

    /**
     * Resets the whole catalog UI to a loading placeholder and disables search until the response
     * arrives. The first lambda fetches, and the second and third handle success and failure.
     */
    void load() {
        if (!current()) {
            return;
        }
        // Captured before the request, so both callbacks can tell whether a newer load has since
        // started.
        final int requestId = ++read;
        ready = false;
        search.setEnabled(false);
        searchButton.setEnabled(false);
        clear.setVisibility(View.GONE);
        categoryArea.setVisibility(View.GONE);
        childArea.setVisibility(View.GONE);
        parents.removeAllViews();
        children.removeAllViews();
        rows.removeAllViews();
        pagerBar.setVisibility(View.GONE);
        rows.addView(NativePanelUi.empty(activity, "cart", "正在加载商品…"));
        // 只处理最近一次请求的结果。
        activity.request("读取账户采购目录", () -> {
            // Inside the fetch, a session change fails the request instead of reading the catalog
            // for a different account.
            if (session != activity.account.sessionVersion) {
                throw new IOException("账户会话已变化");
            }
            JSONObject result = activity.api.get(PATH);
            // A response without a products array counts as a failure, so the success path never
            // renders a partial catalog.
            if (result.optJSONArray("products") == null) {
                throw new IOException("商品目录返回不完整");
            }
            return result;
        }, result -> {
            if (!current() || requestId != read) {
                return;
            }
            products = activity.array(result, "products");
            payments = activity.array(result, "payments");
            categories = activity.array(result, "categories");
            JSONObject nextSite = result.optJSONObject("site");
            site = nextSite == null ? new JSONObject() : nextSite;
            // Must run after products and categories are replaced, because it derives the
            // product-group sets from the new data.
            chooseInitialCategory(result.optJSONObject("current"));
            ready = true;
            search.setEnabled(true);
            searchButton.setEnabled(true);
            renderChips();
            page = 1;
            render();
        }, error -> {
            if (!current() || requestId != read) {
                return;
            }
            rows.removeAllViews();
            // In pane mode, an HTTP 401 is handed to the account's panel failure handling, with
            // load as the retry. Every other error shows a card with its own reload button.
            if (pane != null && error instanceof NativeApi.ApiException
                    && ((NativeApi.ApiException) error).status == 401) {
                activity.account.panelReadFailure(pane, PATH, "商品购买页", error, this::load);
                return;
            }
            LinearLayout failureCard = NativePanelUi.card(activity, rows);
            failureCard.addView(NativePanelUi.empty(activity, "cart", "商品购买页加载失败"));
            failureCard.addView(NativePanelUi.button(activity, "重新加载", false, v -> load()));
        });
    }

    /**
     * Returns one id per array position, with 0 for non-object entries, so the result is always as
     * long as the input. For example, [{id:5}, null, {id:9}] gives [5, 0, 9].
     */
    static int[] catalogIds(JSONArray array) {
        int[] ids = new int[array.length()];
        for (int i = 0; i < ids.length; i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                ids[i] = item.optInt("id");
            }
        }
        return ids;
    }

    /**
     * Rebuilds both product-group sets, then picks parentId and childId using the rules in
     * PanelMobileRules. The "current" hints are read from either camelCase or snake_case keys, and
     * a null object means no hint.
     */
    void chooseInitialCategory(JSONObject active) {
        productGroups.clear();
        directProductGroups.clear();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product == null) {
                continue;
            }
            int category = product.optInt("categoryId");
            // parentCategoryId defaults to categoryId, so a product filed directly under a
            // top-level category counts that category as its own parent. For example, categoryId 7
            // with parent 3 adds {7, 3} to productGroups but only 7 to directProductGroups.
            int parent = product.optInt("parentCategoryId", category);
            if (category > 0) {
                productGroups.add(category);
                directProductGroups.add(category);
            }
            if (parent > 0) {
                productGroups.add(parent);
            }
        }
        int activeParent = active == null ? 0 :
            active.optInt("activeParentId", active.optInt("active_parent_id"));
        int activeCategory = active == null ? 0 :
            active.optInt("activeCategoryId", active.optInt("active_category_id"));
        parentId = PanelMobileRules.defaultCatalogParent(activeParent, catalogIds(categories),
            productGroups::contains);
        // Reset before the search, so a parentId of 0, or one missing from categories, leaves
        // childId at 0.
        childId = 0;
        if (parentId <= 0) {
            return;
        }
        for (int i = 0; i < categories.length(); i++) {
            JSONObject parent = categories.optJSONObject(i);
            if (parent != null && parent.optInt("id") == parentId) {
                childId = PanelMobileRules.defaultCatalogChild(parentId, activeCategory,
                    catalogIds(activity.array(parent, "children")),
                    directProductGroups.contains(parentId));
                return;
            }
        }
    }

    /**
     * Rebuilds the parent grid and the child row from the current parentId and childId. Parents
     * with an id of 0 or less are skipped. Child chips are drawn only for the selected parent, and
     * the selected child chip is scrolled into view.
     */
    void renderChips() {
        parents.removeAllViews();
        children.removeAllViews();
        String parentLabel = "";
        Button selectedChild = null;
        int chipIndex = 0;
        for (int i = 0; i < categories.length(); i++) {
            JSONObject parent = categories.optJSONObject(i);
            if (parent == null) {
                continue;
            }
            int pid = parent.optInt("id");
            if (pid <= 0) {
                continue;
            }
            String pname = parent.optString("name", "未命名分类");
            JSONArray parentChildren = activity.array(parent, "children");
            boolean directInventory = directProductGroups.contains(pid);
            // The child that tapping this parent will select, chosen by PanelMobileRules with the
            // parent itself passed as the active category.
            int chipChild = PanelMobileRules.defaultCatalogChild(pid, pid,
                catalogIds(parentChildren), directInventory);
            parentChip(chipIndex++, pname, parentId == pid, () -> select(pid, chipChild));
            if (pid != parentId) {
                continue;
            }
            parentLabel = pname;
            // The "all" child chip appears only when the parent has children and also has products
            // filed directly under it. It maps to childId 0.
            if (parentChildren.length() > 0 && directInventory) {
                Button allChild = childChip("全部", childId == 0, () -> select(pid, 0));
                if (childId == 0) {
                    selectedChild = allChild;
                }
            }
            for (int j = 0; j < parentChildren.length(); j++) {
                JSONObject child = parentChildren.optJSONObject(j);
                int cid = child == null ? 0 : child.optInt("id");
                if (cid <= 0) {
                    continue;
                }
                Button childButton = childChip(child.optString("name", "未命名分类"), childId == cid,
                    () -> select(pid, cid));
                if (childId == cid) {
                    selectedChild = childButton;
                }
            }
        }
        // The final "all categories" chip always exists. This guarantees at least one grid row,
        // which is why the next line can read the last row safely.
        parentChip(chipIndex, "全部分类", parentId == 0, () -> select(0, 0));
        LinearLayout finalRow = (LinearLayout) parents.getChildAt(parents.getChildCount() - 1);
        // Fills the last row with filler cells so its chips keep the same width as full rows. For
        // example, 4 parents plus the final chip make 5 chips, so remainder is 2 and one filler
        // goes into column 2. A remainder of 0 adds nothing.
        int remainder = (chipIndex + 1) % PARENT_COLUMNS;
        for (int column = remainder; column > 0 && column < PARENT_COLUMNS; column++) {
            finalRow.addView(new Space(activity), parentCell(column, 1));
        }
        boolean showChildren = children.getChildCount() > 0;
        childArea.setVisibility(showChildren ? View.VISIBLE : View.GONE);
        childHeading.setText(showChildren ? "二级分类 · " + parentLabel : "");
        categoryArea.setVisibility(View.VISIBLE);
        // Resetting the scroll while hidden means the next time the child row appears, it starts
        // at the left edge.
        if (!showChildren) {
            childScroll.scrollTo(0, 0);
        } else {
            revealChild(selectedChild);
        }
    }

    /**
     * Ignored until a load has succeeded. applyFilter then resets to page 1 and re-renders the
     * products.
     */
    void select(int parent, int child) {
        if (!current() || !ready) {
            return;
        }
        parentId = parent;
        childId = child;
        // 分类选择不受搜索防抖影响，立即更新芯片和列表反馈。
        renderChips();
        applyFilter();
    }

    /**
     * Filters products by the normalized query and the selected categories, then shows one page of
     * the result in rows of two. The pager and count text are updated on every call, including
     * when no products match.
     */
    void render() {
        if (!current() || !ready) {
            return;
        }
        rows.removeAllViews();
        visible.clear();
        String query = PanelMobileRules.keyword(search.getText().toString());
        clear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product == null) {
                continue;
            }
            int category = product.optInt("categoryId");
            // Same parent default as chooseInitialCategory, so filtering and the category sets
            // treat products without a parentCategoryId the same way.
            int owner = product.optInt("parentCategoryId", category);
            if (PanelMobileRules.catalogMatch(query, parentId, childId, owner, category,
                product.optString("name"), product.optString("description"),
                product.optString("summary"), product.optString("categoryName"),
                product.optString("parentCategoryName"), product.optString("keywords"))) {
                visible.add(product);
            }
        }
        count.setText((query.isEmpty() ? "商品目录 · " : "搜索结果 · ") + visible.size() + " 件");
        if (visible.isEmpty()) {
            LinearLayout empty = NativePanelUi.card(activity, rows);
            empty.addView(NativePanelUi.empty(activity, "box", query.isEmpty()
                ? "该分类暂无商品" : "未找到匹配商品"));
        }
        // page is clamped after the list shrinks, for example when a search leaves fewer products
        // while page 3 is showing.
        int pages = PanelMobileRules.pages(visible.size(), PAGE_SIZE);
        page = PanelMobileRules.clampPage(page, pages);
        // For page 3 with 50 visible products, start is 48 and end is min(50, 72) = 50, so the
        // page gets one row holding two products.
        int start = (page - 1) * PAGE_SIZE;
        int end = Math.min(visible.size(), start + PAGE_SIZE);
        for (int i = start; i < end; i += 2) {
            LinearLayout row = activity.row();
            row.setBaselineAligned(false);
            row.setGravity(Gravity.TOP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            params.bottomMargin = activity.dp(6);
            rows.addView(row, params);
            product(row, visible.get(i), false);
            if (i + 1 < end) {
                product(row, visible.get(i + 1), true);
            } else {
                // 末尾单项时补一个占位，保持两列宽度。
                LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 1, 1);
                spacerParams.leftMargin = activity.dp(6);
                row.addView(new Space(activity), spacerParams);
            }
        }
        // The pager shows only when there is more than one page. The arrows are disabled at the
        // first and last page.
        pagerBar.setVisibility(pages > 1 ? View.VISIBLE : View.GONE);
        pager.setText(page + " / " + pages);
        previous.setEnabled(page > 1);
        next.setEnabled(page < pages);
    }

    /** 在两列行中添加一张商品卡片。 */
    void product(LinearLayout grid, JSONObject p, boolean leftGap) {
        // Builds a card with a 4:3 artwork area, a two-line title, the price, the stock text and a
        // buy button. Tapping the card opens details.
        String name = p.optString("name", "商品");
        LinearLayout card = activity.column();
        NativeStyle.round(activity, card, Color.WHITE, 10, 0xffe2e8f0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        if (leftGap) {
            params.leftMargin = activity.dp(6);
        }
        grid.addView(card, params);

        ArtworkFrame art = new ArtworkFrame(activity);
        card.addView(art, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ImageView image = new ImageView(activity);
        image.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        art.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The thumbnail URL is passed before the full image URL, with a box glyph as the fallback
        // drawable. Missing URLs are passed as empty strings.
        activity.images.loadProductArtwork(p.optString("thumbUrl", ""), p.optString("imageUrl", ""),
            image, NativeGlyph.drawable(activity, "box", 26, 0xff64748b));

        LinearLayout info = activity.column();
        info.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        card.addView(info, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView title = NativePanelUi.text(activity, name, 13, 0xff0f172a, 700);
        title.setLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);
        NativePanelUi.gap(activity, info, 4);
        info.addView(NativePanelUi.single(activity, "¥" +
            p.optString("priceText", "—"), 16, 0xff4f46e5, 700));
        // Only an explicit stock of 0 counts as sold out. A missing stock reads as -1, meaning
        // unknown, and buying stays allowed.
        boolean depleted = p.optInt("stock", -1) == 0;
        info.addView(NativePanelUi.text(activity, stock(p),
            11, 0xff64748b, 400));
        NativePanelUi.gap(activity, info, 6);
        Button buy = NativePanelUi.button(activity, depleted ? "缺货" : "购买", !depleted,
            v -> buy(p));
        buy.setEnabled(!depleted);
        info.addView(buy, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        card.setContentDescription("查看商品：" + name);
        card.setFocusable(true);
        card.setOnClickListener(v -> details(p));
    }

    /**
     * Opens a sheet with the price, stock and HTML description. If there is no description it
     * falls back to the summary, and if both are empty the text is left out.
     */
    void details(JSONObject p) {
        if (!current()) {
            return;
        }
        LinearLayout detail = activity.column();
        detail.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(12));
        detail.addView(activity.text("采购价 ¥" + p.optString("priceText", "—") +
            " · " + stock(p), 16, 0xff4f46e5));
        String description = p.optString("description").isEmpty()
            ? p.optString("summary", "") : p.optString("description");
        if (!description.isEmpty()) {
            detail.addView(activity.html(description));
        }
        AlertDialog sheet = new AlertDialog.Builder(activity)
            .setTitle(p.optString("name", "商品详情"))
            .setView(activity.scroll(detail))
            .setNegativeButton("关闭", null)
            .setPositiveButton(p.optInt("stock", -1) == 0 ? "缺货" : "购买", (d, w) -> buy(p))
            .create();
        sheet.show();
        // getButton returns the button only after show, so sold-out disabling has to follow
        // sheet.show().
        sheet.getButton(AlertDialog.BUTTON_POSITIVE)
            .setEnabled(p.optInt("stock", -1) != 0);
        NativeStyle.dialog(activity, sheet);
    }

    /**
     * Any negative value, including the -1 used when stock is missing, is shown as unlabeled
     * stock.
     */
    String stock(JSONObject p) {
        int stock = p.optInt("stock", -1);
        return stock < 0 ? "库存未标注" : "库存 " + stock;
    }

    /**
     * Builds the order form, but first checks stock again and collects usable payment methods.
     * Only enabled methods whose id fully matches one of the four ids in the pattern are kept.
     * labels is filled in the same order as allowed, because bindConfirm indexes allowed by the
     * spinner position.
     */
    void buy(JSONObject p) {
        if (!current() || !ready) {
            return;
        }
        if (p.optInt("stock", -1) == 0) {
            activity.notice("当前目录显示缺货，请刷新后再试");
            return;
        }
        List<JSONObject> allowed = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < payments.length(); i++) {
            JSONObject item = payments.optJSONObject(i);
            if (item != null && item.optBoolean("enabled", false)
                && item.optString("id").matches("balance|alipay|wxpay|qqpay")) {
                allowed.add(item);
                labels.add(item.optString("label", item.optString("id")) + " " +
                    item.optString("description"));
            }
        }
        if (allowed.isEmpty()) {
            activity.notice("当前账户没有可用的支付方式");
            return;
        }

        LinearLayout form = activity.column();
        form.setPadding(activity.dp(16), 0, activity.dp(16), activity.dp(12));
        form.addView(activity.heading(p.optString("name")));
        form.addView(activity.text("账户采购单价 ¥ " + p.optString("priceText") +
            " · " + stock(p), 17, 0xff1677ff));
        form.addView(activity.html(p.optString("description")));
        form.addView(activity.html(p.optString("alertText", p.optString("orderHint"))));
        // The minimum and step are floored at 1. A maxQuantity of 0 or less means no configured
        // cap, and a known stock lowers the cap further.
        int minimum = Math.max(1, p.optInt("minQuantity", 1));
        int step = Math.max(1, p.optInt("quantityStep", 1));
        int configuredMaximum = p.optInt("maxQuantity", 0);
        int quantityLimit = configuredMaximum > 0 ? configuredMaximum : Integer.MAX_VALUE;
        int stock = p.optInt("stock", -1);
        int maximum = stock >= 0 ? Math.min(quantityLimit, stock) : quantityLimit;
        long initialUnits = Math.max(minimum, p.optInt("defaultQuantity", minimum));
        // Rounds the starting quantity up to a multiple of step. For example, a minimum of 3,
        // default of 5 and step of 4 gives (5 + 3) / 4 * 4 = 8. The math uses long, so values near
        // Integer.MAX_VALUE cannot overflow.
        long initial = ((initialUnits + step - 1) / step) * step;
        // A start above the cap falls back to the largest step multiple within it, but never below
        // the minimum rounded up to a step. If even that exceeds the cap, the form is never shown.
        if (initial > maximum) {
            initial = NativePurchaseDialog.adjusted(initial, 0, minimum, maximum, step);
        }
        if (initial > maximum) {
            activity.notice("库存或数量上限不满足最小数量和步长");
            return;
        }
        form.addView(activity.text("最少 " + minimum + " · 步长 " + step +
            (maximum < Integer.MAX_VALUE ? " · 最多 " + maximum : ""), 13, 0xff667085));

        EditText quantity = activity.input("采购数量", InputType.TYPE_CLASS_NUMBER);
        quantity.setText(String.valueOf(initial));
        form.addView(quantity);
        TextView estimate = activity.text("", 16, 0xff1677ff);
        form.addView(estimate);
        // Live estimate: priceValue times the typed quantity, rounded half-up to 6 decimals. For
        // example, "1.5" times 8 shows 12.000000. Empty or non-numeric input falls into the catch
        // and shows an invalid-quantity message.
        Runnable update = () -> {
            try {
                BigDecimal value = new BigDecimal(p.optString("priceValue", "0"))
                    .multiply(new BigDecimal(quantity.getText().toString()))
                    .setScale(6, RoundingMode.HALF_UP);
                estimate.setText("基础估算 ¥ " + value.toPlainString());
            } catch (Exception ignored) {
                estimate.setText("数量无效");
            }
        };
        quantity.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { update.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        update.run();

        JSONArray definitions = activity.array(p, "orderFields");
        // A product with no field definitions gets one required text field named "input".
        if (definitions.length() == 0) {
            definitions.put(activity.obj("name", "input", "label", "下单账号", "required", true));
        }
        Map<String, EditText> inputs = new LinkedHashMap<>();
        Map<String, JSONObject> definitionByName = new LinkedHashMap<>();
        // Definitions without a name are skipped. The "[multi]" marker is removed from labels, and
        // type "number" gives a numeric keyboard. LinkedHashMap keeps the fields in declaration
        // order.
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject field = definitions.optJSONObject(i);
            if (field == null || field.optString("name").isEmpty()) {
                continue;
            }
            String fieldName = field.optString("name");
            String label = field.optString("label", fieldName).replace("[multi]", "");
            form.addView(activity.text(label + (field.optBoolean("required") ? " *" : ""),
                14, 0xff222222));
            EditText input = activity.input(field.optString("placeholder", label),
                "number".equals(field.optString("type")) ? InputType.TYPE_CLASS_NUMBER :
                    InputType.TYPE_CLASS_TEXT);
            form.addView(input);
            inputs.put(fieldName, input);
            definitionByName.put(fieldName, field);
        }

        Spinner payment = PaymentMethodLabels.spinner(activity);
        payment.setAdapter(new PaymentMethodLabels(activity, labels));
        form.addView(payment);
        TextView warning = activity.text("校验只检查输入/数量，不创建订单、不会返回最终报价。" +
            "服务器会重新计价，阶梯价、计费乘数及支付费可能改变金额。" +
            "提交后超时不自动重发，请先查账户订单/流水。", 13, 0xffb45309);
        form.addView(warning);

        // The positive button is created with a null listener and rebound in bindConfirm once the
        // dialog is shown. A click then runs validation instead of the builder's automatic
        // dismiss.
        AlertDialog sheet = new AlertDialog.Builder(activity)
            .setTitle("填写账户采购订单")
            .setView(activity.scroll(form))
            .setNegativeButton("取消", null)
            .setPositiveButton("校验并确认采购", null)
            .create();
        sheet.setOnShowListener(dialog -> bindConfirm(sheet, quantity, minimum, maximum, step,
            inputs, definitionByName, allowed, payment, p, warning, dialog));
        sheet.show();
    }

    /**
     * Replaces the positive button's click handling. It validates the quantity and the required
     * fields locally, then builds the request body and hands it to check. Any failure, including
     * an unparsable number, is written into the warning text, and the dialog stays open.
     */
    void bindConfirm(AlertDialog sheet, EditText quantity, int minimum, int maximum, int step,
        Map<String, EditText> inputs, Map<String, JSONObject> definitions,
        List<JSONObject> allowed, Spinner payment, JSONObject p, TextView warning,
        DialogInterface dialog) {
        sheet.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                long requiredQuantity = Long.parseLong(quantity.getText().toString().trim());
                // With a minimum of 3, step of 4 and maximum of 20, a quantity of 12 passes, while
                // 10 fails because it is not a multiple of 4.
                if (requiredQuantity < minimum || requiredQuantity > maximum ||
                    requiredQuantity % step != 0) {
                    throw new IllegalArgumentException("数量须在范围内且为步长 " +
                        step + " 的整数倍");
                }
                JSONObject inputValues = new JSONObject();
                for (String name : inputs.keySet()) {
                    String value = inputs.get(name).getText().toString().trim();
                    JSONObject definition = definitions.get(name);
                    if (definition.optBoolean("required") && value.isEmpty()) {
                        throw new IllegalArgumentException(definition.optString("label", name) + "不能为空");
                    }
                    inputValues.put(name, value);
                }
                JSONObject body = activity.obj(
                    "product_id", p.optInt("id"),
                    "quantity", requiredQuantity,
                    "pay_type", allowed.get(payment.getSelectedItemPosition()).optString("id"),
                    "inputs", inputValues);
                check(p, body, sheet, warning, false);
            } catch (Exception e) {
                warning.setText(activity.error(e));
            }
        });
    }

    /**
     * Sends the body to the server-side check endpoint, which does not create an order. On success
     * it asks the user for a second confirmation before place. The positive button stays disabled
     * while the request is pending.
     */
    void check(JSONObject p, JSONObject body, AlertDialog sheet, TextView warning,
        boolean confirmedWeakCredential) {
        Button positive = sheet.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setEnabled(false);
        JSONObject check;
        try {
            // Copied through its JSON text, so the weak-credential flag goes only on this copy.
            // The original body can then be reused for the flagged re-check.
            check = new JSONObject(body.toString());
            if (confirmedWeakCredential) {
                check.put("confirm_weak_credential", 1);
            }
        } catch (Exception e) {
            positive.setEnabled(true);
            return;
        }
        activity.request("校验采购输入（不创建订单）",
            () -> activity.api.post("/panel/api/shop/orders/check", check),
            result -> {
            positive.setEnabled(true);
            // If the sheet was closed while the check was running, the result is dropped without
            // prompting.
            if (!sheet.isShowing()) {
                return;
            }
            if (!result.optBoolean("ok")) {
                throw new IOException("校验未通过，不会创建订单");
            }
            // The estimate uses the quantity from the checked copy, so the confirmation shows
            // exactly what will be sent.
            String estimate = new BigDecimal(p.optString("priceValue", "0"))
                .multiply(BigDecimal.valueOf(check.optLong("quantity")))
                .setScale(6, RoundingMode.HALF_UP).toPlainString();
            boolean balance = "balance".equals(check.optString("pay_type"));
            // 确认后仅在对话框仍显示且按钮可用时提交。
            activity.confirm(balance ? "二次确认：余额立即扣款" : "二次确认：创建采购支付单",
                "账户：" + site.optString("userName") +
                "\n商品：" + p.optString("name") +
                "\n数量：" + check.optLong("quantity") +
                "\n基础估算 ¥ " + estimate + "（非最终报价，实际按服务器阶梯/乘数结算）\n" +
                (balance ? "当前显示分站余额 ¥ " + site.optString("balanceText") +
                    "\n确认即授权从分站余额扣除实际采购金额，并可能立即发货；不会进入第三方支付页。" :
                    "支付方式：" + check.optString("pay_type") +
                    "\n确认后创建归属账户的真实订单，再交接第三方支付。") +
                "\n提交仅一次；超时须先查单，不要重新下单。",
                () -> { if (sheet.isShowing() && positive.isEnabled()) { place(check, sheet, warning); }});
        }, error -> {
            positive.setEnabled(true);
            warning.setText(activity.error(error));
            // Offers the weak-credential override only once: the re-check runs with
            // confirmedWeakCredential true, so a second rejection shows the error without
            // prompting again. The prompt shows the first message in errors.weak_credential.
            if (sheet.isShowing() && !confirmedWeakCredential
                && error instanceof NativeApi.ApiException) {
                JSONArray weak = ((NativeApi.ApiException) error).json == null ? null :
                    ((NativeApi.ApiException) error).json.optJSONObject("errors") == null ? null :
                        ((NativeApi.ApiException) error).json.optJSONObject("errors")
                            .optJSONArray("weak_credential");
                if (weak != null && weak.length() > 0) {
                    activity.confirm("采购凭据安全提醒", weak.optString(0) +
                        "\n明确同意使用后将重新校验，不会自动创建订单。",
                        () -> { if (sheet.isShowing()) { check(p, body, sheet, warning, true); }});
                }
            }
        });
    }

    /**
     * Locks the sheet by disabling both buttons and making it non-cancelable, then sends the
     * order. On failure only Cancel and cancelability come back, while the positive button stays
     * disabled, so this form can never send the same order a second time.
     */
    void place(JSONObject body, AlertDialog sheet, TextView warning) {
        Button positive = sheet.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setEnabled(false);
        positive.setText("已提交，不重复发送");
        sheet.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        sheet.setCancelable(false);
        activity.request("创建账户采购单（仅发送一次）",
            () -> activity.api.post("/panel/api/shop/orders", body), result -> {
            sheet.dismiss();
            long orderId = result.optLong("order_id");
            String trade = result.optString("trade_no");
            // Balance orders open the order detail when a positive numeric order_id is returned,
            // then reload the catalog, since stock may have changed. Other pay types hand the
            // trade number to the storefront payment flow.
            if ("balance".equals(body.optString("pay_type"))) {
                activity.notice("余额采购已受理，请以订单发货状态及资金流水为准");
                if (orderId > 0) {
                    new PanelOrdersDialog(activity).detail(orderId);
                } else {
                    activity.notice("未返回数值order_id，请查账户订单，切勿重复扣款");
                }
                load();
            } else if (!trade.isEmpty()) {
                activity.storefront.payment(trade, body.optString("pay_type"),
                    PaymentReturn.Target.ACCOUNT_ORDER, orderId, result.optString("order_trade_no", ""));
            } else {
                activity.notice("订单已创建但缺少trade_no，请查账户订单，不要重新下单");
            }
        }, error -> {
            sheet.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(true);
            sheet.setCancelable(true);
            warning.setText(activity.error(error) + "\n本次提交已结束，无法从此表单再次发送。" +
                "若网络超时/服务异常，结果可能未知，请关闭后查询账户订单及资金流水，再决定后续处理。");
            positive.setText("请先查账户订单 / 流水");
        });
    }

    /** 商品图区域，宽度固定时高度取宽度的 3/4。 */
    static final class ArtworkFrame extends FrameLayout {
        ArtworkFrame(MainActivity activity) {
            super(activity);
            setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xfff8fafc, 0xffeef2ff }));
        }

        /**
         * When the width is exact, the height becomes three quarters of it, limited by the
         * parent's height spec. For example, a width of 200px gives 150px. For any other width
         * mode, the parent's height spec is kept unchanged.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredHeightSpec = heightMeasureSpec;
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int preferred = Math.round(width * 0.75f);
                measuredHeightSpec = MeasureSpec.makeMeasureSpec(
                    resolveSize(preferred, heightMeasureSpec), MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, measuredHeightSpec);
        }
    }
}
