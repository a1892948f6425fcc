/*
 * Passes mode 2 to ModeClickListener; the list and add button stay active.
 */
package com.welretix.digitalcallrecorder.activities;

/**
 * Mode 2: only the listed contacts are recorded.
 */
public final class OnlyClickListener extends ModeClickListener {

    public OnlyClickListener(ExCont activity) {
        super(activity, 2);
    }
}
