package unnamed;

import android.content.DialogInterface;

final class ConfirmDialog$1 implements DialogInterface.OnClickListener {
    final ConfirmDialog.BlockingResult result;

    ConfirmDialog$1(ConfirmDialog.BlockingResult d) {
        this.result = d;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Answers yes and releases any waiter before the dialog closes.
        this.result.complete(true);
        dialog.dismiss();
    }
}
