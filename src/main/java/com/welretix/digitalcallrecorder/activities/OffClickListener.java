/*
 * Passes mode 0, which hides the list and disables the add button.
 */
package com.welretix.digitalcallrecorder.activities;

/**
 * Mode 0: the filter is off.
 */
public final class OffClickListener extends ModeClickListener {

    public OffClickListener(ExCont activity) {
        super(activity, 0);
    }
}
