/*
 * Pairs an AlertDialog builder with a one-shot result that dialog button listeners fill. Yes and
 * callback listeners complete it with true, the no listener with false, and each then dismisses
 * the dialog.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

final class ConfirmDialog {
    final BlockingResult result;
    final AlertDialog.Builder builder;

    interface ConfirmCallback {
        void onConfirmed();
    }

    ConfirmDialog(AlertDialog.Builder builder, BlockingResult result) {
        this.result = result;
        this.builder = builder;
    }

    static final class BlockingResult {
        boolean value = false;
        /**
         * A count of one means the first complete releases any thread waiting on the latch; later
         * calls only overwrite value.
         */
        final CountDownLatch latch = new CountDownLatch(1);

        private BlockingResult() {}

        final void complete(boolean newValue) {
            // Setting value before countDown lets a thread returning from await read the chosen
            // answer.
            this.value = newValue;
            this.latch.countDown();
        }
    }

    static final class YesListener implements DialogInterface.OnClickListener {
        final BlockingResult result;

        YesListener(BlockingResult result) {
            this.result = result;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            this.result.complete(true);
            dialog.dismiss();
        }
    }

    static final class NoListener implements DialogInterface.OnClickListener {
        final BlockingResult result;

        NoListener(BlockingResult result) {
            this.result = result;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            this.result.complete(false);
            dialog.dismiss();
        }
    }

    static final class CallbackListener implements DialogInterface.OnClickListener {
        final ConfirmCallback callback;
        final BlockingResult result;

        CallbackListener(ConfirmCallback callback, BlockingResult result) {
            this.callback = callback;
            this.result = result;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            // The callback runs before the result completes, so a waiting thread resumes only
            // after it finishes.
            this.callback.onConfirmed();
            this.result.complete(true);
            dialog.dismiss();
        }
    }
}
