/*
 * Stateless helpers for a catalog and pager: keyword normalization, matching an item against a
 * keyword or category, choosing default category ids, and page arithmetic.
 */
package com.calvilin.client;

import java.util.Locale;
import java.util.function.IntPredicate;

final class PanelMobileRules {
    private PanelMobileRules() {
    }

    static String keyword(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    static boolean catalogMatch(String keyword, int selectedParent, int selectedCategory, int parent,
        int categoryId, String... searchable) {
        // A non-empty keyword overrides category selection; non-empty fields are joined,
        // lowercased and searched as a substring.
        if (!keyword.isEmpty()) {
            StringBuilder text = new StringBuilder();
            for (String value : searchable) {
                if (value != null && !value.isEmpty()) {
                    if (text.length() > 0) {
                        text.append(' ');
                    }
                    text.append(value);
                }
            }
            return text.toString().toLowerCase(Locale.ROOT).contains(keyword);
        }
        if (selectedCategory > 0) {
            return categoryId == selectedCategory;
        }
        // Parent 0 matches everything; otherwise the item must sit under that parent or be the
        // parent itself.
        return selectedParent == 0 || parent == selectedParent || categoryId == selectedParent;
    }

    static int defaultCatalogParent(int selectedParent, int[] values, IntPredicate hasProducts) {
        if (selectedParent > 0) {
            for (int value : values) {
                if (value == selectedParent) {
                    return value;
                }
            }
        }
        for (int value : values) {
            if (value > 0 && hasProducts.test(value)) {
                return value;
            }
        }
        for (int value : values) {
            if (value > 0) {
                return value;
            }
        }
        return 0;
    }

    static int defaultCatalogChild(int parent, int selected, int[] values, boolean parentHasProducts) {
        if (parent <= 0) {
            return 0;
        }
        if (selected > 0) {
            for (int value : values) {
                if (value == selected) {
                    return value;
                }
            }
        }
        // A selection equal to a parent that has its own products yields 0 rather than its first
        // child.
        if (selected == parent && parentHasProducts) {
            return 0;
        }
        for (int value : values) {
            if (value > 0) {
                return value;
            }
        }
        return 0;
    }

    static int pages(int total, int pageSize) {
        // Ceiling division with a minimum of one page: total 21, pageSize 10 gives 3.
        return total > 0 ? 1 + (total - 1) / pageSize : 1;
    }

    static int clampPage(int page, int lastPage) {
        // Page 5 with lastPage 3 returns 3; results never drop below 1.
        return Math.max(1, Math.min(page, lastPage));
    }
}
