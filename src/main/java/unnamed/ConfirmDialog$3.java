package unnamed;

import android.content.DialogInterface;

final class ConfirmDialog$3 implements DialogInterface.OnClickListener {
    final ConfirmDialog.ConfirmCallback callback;
    final ConfirmDialog.BlockingResult result;

    ConfirmDialog$3(ConfirmDialog.ConfirmCallback lv, ConfirmDialog.BlockingResult d) {
        this.callback = lv;
        this.result = d;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The callback runs before the latch opens, so a waiter resumes only after onConfirmed
        // returns.
        this.callback.onConfirmed();
        this.result.complete(true);
        dialog.dismiss();
    }
}
