/*
 * Shows payment method names in a dialog-style Spinner. The collapsed view and the dialog rows are
 * both built by one helper, row, which lets long names wrap over several lines instead of cutting
 * them off. The list and each row's text come from the ArrayAdapter base.
 */
package com.calvilin.client;

import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

final class PaymentMethodLabels extends ArrayAdapter<String> {
    private final MainActivity activity;

    PaymentMethodLabels(MainActivity activity, List<String> methods) {
        super(activity, android.R.layout.simple_list_item_1, methods);
        this.activity = activity;
    }

    static Spinner spinner(MainActivity activity) {
        // MODE_DIALOG shows the rows from getDropDownView in a dialog list, and the prompt becomes
        // that dialog's title. The caller still has to attach an adapter.
        Spinner spinner = new Spinner(activity, Spinner.MODE_DIALOG);
        spinner.setPrompt("选择支付方式");
        spinner.setContentDescription("支付方式");
        return spinner;
    }

    @Override
    public View getView(int position, View cached, ViewGroup parent) {
        return row(position, cached, parent, false);
    }

    @Override
    public View getDropDownView(int position, View cached, ViewGroup parent) {
        return row(position, cached, parent, true);
    }

    private View row(int position, View cached, ViewGroup parent, boolean dropDown) {
        // Reuses a recycled TextView when one is passed in. A recycled row keeps its earlier
        // settings, so every property below is set again on each call.
        TextView row = cached instanceof TextView ? (TextView) cached : new TextView(activity);
        row.setText(getItem(position));
        row.setTextSize(16);
        row.setTextColor(0xff222222);
        // Unlimited lines and no ellipsis let a long method name wrap in full.
        row.setSingleLine(false);
        row.setMaxLines(Integer.MAX_VALUE);
        row.setEllipsize(null);
        row.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // Rows inside an AbsListView, which is the dialog list, get 16dp side padding. The
        // collapsed spinner view gets 8dp.
        int padding = activity.dp(parent instanceof AbsListView ? 16 : 8);
        row.setPadding(padding, activity.dp(8), padding, activity.dp(8));
        row.setMinHeight(activity.dp(dropDown ? 48 : 44));
        return row;
    }
}
