package unnamed;

import android.content.DialogInterface;

final class ConfirmDialog$2 implements DialogInterface.OnClickListener {
    final ConfirmDialog.BlockingResult result;

    ConfirmDialog$2(ConfirmDialog.BlockingResult d) {
        this.result = d;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Answers no and releases any waiter, the same way the confirm button does.
        this.result.complete(false);
        dialog.dismiss();
    }
}
