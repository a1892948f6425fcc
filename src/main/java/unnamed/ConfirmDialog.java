package unnamed;

import android.app.AlertDialog;

import java.util.concurrent.CountDownLatch;

final class ConfirmDialog {
    final BlockingResult result;
    final AlertDialog.Builder builder;

    interface ConfirmCallback {
        void onConfirmed();
    }

    ConfirmDialog(AlertDialog.Builder builder, BlockingResult d) {
        this.result = d;
        this.builder = builder;
    }

    /**
     * Holds one yes/no answer and a latch that opens once, so a waiting thread reads the value
     * only after complete has run.
     */
    static final class BlockingResult {
        boolean value = false;
        final CountDownLatch latch = new CountDownLatch(1);

        private BlockingResult() {}

        BlockingResult(byte b) {
            this();
        }

        /**
         * The value is written before countDown, so a thread that returns from await sees it.
         */
        final void complete(boolean newValue) {
            this.value = newValue;
            this.latch.countDown();
        }
    }
}
