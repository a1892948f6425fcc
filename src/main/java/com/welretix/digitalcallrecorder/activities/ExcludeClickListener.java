/*
 * Passes mode 1 to ModeClickListener, which saves it and shows the list.
 */
package com.welretix.digitalcallrecorder.activities;

/**
 * Mode 1: the listed contacts are not recorded.
 */
public final class ExcludeClickListener extends ModeClickListener {

    public ExcludeClickListener(ExCont activity) {
        super(activity, 1);
    }
}
