/*
 * Keeps the group's single choice in activeButton: the hierarchy callbacks hook each RadioButton
 * found directly in the table or directly in one of its rows, and every click runs through check,
 * which unchecks the previous choice before recording the new one. Buttons nested deeper inside a
 * row are not hooked.
 */
package com.welretix.digitalcallrecorder.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * A TableLayout whose RadioButtons, spread over its TableRows, act as one radio group: checking one
 * unchecks the others. Buttons are hooked as they are added, whether directly or inside a row.
 */
public class ToggleButtonGroupTableLayout extends TableLayout implements View.OnClickListener,
        ViewGroup.OnHierarchyChangeListener {

    /**
     * The button last checked through check; it may since have been unchecked from outside, which
     * getCheckedRadioButtonId tests.
     */
    private RadioButton activeButton;

    public ToggleButtonGroupTableLayout(Context context) {
        super(context);
        // Registered before any child is inflated, so every button added to the table passes
        // through onChildViewAdded.
        setOnHierarchyChangeListener(this);
    }

    public ToggleButtonGroupTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnHierarchyChangeListener(this);
    }

    /**
     * The id of the checked RadioButton, or -1 when none is checked.
     */
    public int getCheckedRadioButtonId() {
        if (activeButton != null && activeButton.isChecked()) {
            return activeButton.getId();
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        // Only hooked RadioButtons get this listener, so the cast holds.
        check((RadioButton) v);
    }

    private void check(RadioButton button) {
        // Clicking the active button again leaves it checked rather than toggling it off.
        if (activeButton != null && activeButton != button) {
            activeButton.setChecked(false);
        }
        button.setChecked(true);
        activeButton = button;
    }

    /**
     * Inflation fills a row before adding it, so a new row's buttons are hooked here too, and the
     * row is watched for buttons added later.
     */
    @Override
    public void onChildViewAdded(View parent, View child) {
        if (child instanceof TableRow) {
            TableRow row = (TableRow) child;
            for (int i = 0; i < row.getChildCount(); i++) {
                hook(row.getChildAt(i));
            }
            // Later additions to the row call back with the row as parent and the button as child,
            // which the else branch hooks.
            row.setOnHierarchyChangeListener(this);
        } else {
            hook(child);
        }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
    }

    private void hook(View view) {
        if (view instanceof RadioButton) {
            RadioButton button = (RadioButton) view;
            button.setOnClickListener(this);
            // A button checked in the layout becomes the group's choice.
            if (button.isChecked()) {
                // If the layout checks two buttons, the one hooked last wins, since check unchecks
                // the earlier one.
                check(button);
            }
        }
    }
}
