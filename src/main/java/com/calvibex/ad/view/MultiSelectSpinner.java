/*
 * Replaces the spinner's dropdown with an AlertDialog multi-choice list backed by the selected
 * array. The spinner shows a single adapter row holding the joined picks, or the title when there
 * are none. Checking an item writes into selected at once, even if the dialog is then dismissed
 * without OK. Only OK refreshes the row and calls the listener.
 */
package com.calvibex.ad.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.calvibex.ad.R;

/**
 * A spinner that picks several of its items in a dialog titled setTitle. It shows the picked items
 * (the title when there are none); on OK the listener gets them joined by ", ", then the
 * spinner's type.
 */
public class MultiSelectSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener {

    public interface OnSelectionListener {
        void onValueSelected(String value);

        void onTypeSelected(Integer type);
    }

    private String[] items = new String[0];
    /**
     * Parallel to items index for index; setItems replaces both together.
     */
    private boolean[] selected = new boolean[0];
    private OnSelectionListener listener;
    private String title = "";
    private int type;
    private ArrayAdapter<String> adapter;

    public MultiSelectSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new ArrayAdapter<>(context, R.layout.search_spinner_item);
        setAdapter(adapter);
    }

    public void setItems(String[] items) {
        this.items = items;
        // Any earlier picks are dropped along with the old items.
        selected = new boolean[items.length];
        showValue();
    }

    public void setSelection(int[] indices) {
        selected = new boolean[items.length];
        for (int index : indices) {
            // Each index must lie in 0..items.length-1 or this throws, so call setItems first.
            selected[index] = true;
        }
        showValue();
    }

    public void setListener(OnSelectionListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
        showValue();
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the item's index in items, the same index used in selected.
        selected[which] = isChecked;
    }

    @Override
    public boolean performClick() {
        // The dialog shows selected as its checked state and writes changes back through onClick
        // above.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMultiChoiceItems(items, selected, this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showValue();
                        // listener must be set before OK is pressed; it gets the value first and
                        // the type second.
                        listener.onValueSelected(value());
                        listener.onTypeSelected(type);
                    }
                })
                .show();
        return true;
    }

    private String value() {
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (selected[i]) {
                // With items {A, B, C} and A and C picked, this builds "A, C".
                value.append(value.length() == 0 ? "" : ", ").append(items[i]);
            }
        }
        return value.toString();
    }

    private void showValue() {
        adapter.clear();
        // value() is empty when nothing is picked, so the title is shown instead.
        adapter.add(value().isEmpty() ? title : value());
    }
}
