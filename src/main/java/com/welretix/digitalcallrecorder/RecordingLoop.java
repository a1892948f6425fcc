/*
 * Runs on Recorder's loopThread. While recording stays set, it reads up to a buffer's worth of
 * samples from audioRecord and passes each sample, one at a time, to enc2.
 */
package com.welretix.digitalcallrecorder;

import android.media.AudioRecord;

final class RecordingLoop implements Runnable {
  final Recorder recorder;

  RecordingLoop(Recorder recorder) {
    this.recorder = recorder;
  }

  public final void run() {
    while (this.recorder.recording) {
      AudioRecord audioRecord = this.recorder.audioRecord;
      // A negative error code from read leaves the inner loop empty.
      int actuallyRead = audioRecord.read(this.recorder.buffer, 0, this.recorder.buffer.length);
      for (int i = 0; i < actuallyRead; i++) {
        this.recorder.enc2(this.recorder.buffer[i]);
      }
    }
  }
}
