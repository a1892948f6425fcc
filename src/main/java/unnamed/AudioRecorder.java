package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.welretix.digitalcallrecorder.App;
import com.welretix.digitalcallrecorder.Utils.DsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records raw 16-bit PCM to App.recordingPath on a worker thread. When stopped, it wraps the data
 * in a WAV file next to it and deletes the raw file.
 */
public final class AudioRecorder {
    int sampleRate = 0;
    int channelConfig = 1;
    AudioRecord recorder = null;
    int bufferSize = 0;
    private Thread recordingThread = null;
    volatile boolean isRecording = false;

    /**
     * Returns false if the WAV file could not be written in full.
     */
    private boolean pcmToWav(final String pathOrignal, final String pathDestination) {
        final byte[] data = new byte[bufferSize];
        // Bytes per second of 16-bit audio. For example, 44100 Hz with channelConfig 1 gives 44100
        // * 16 * 1 / 8 = 88200.
        final long byteRate = sampleRate * 16 * channelConfig / 8;
        FileInputStream in = null;
        FileOutputStream out = null;
        long totalAudioLen;
        long totalDataLen;
        final long longSampleRate = sampleRate;
        final int channels = channelConfig;
        try {
            in = new FileInputStream(pathOrignal);
            out = new FileOutputStream(pathDestination);
            totalAudioLen = in.getChannel().size();
            // The RIFF size field excludes its own first 8 bytes, so it is the audio length plus
            // the other 36 header bytes. For example, 1,000,000 audio bytes gives 1,000,036.
            totalDataLen = totalAudioLen + 36L;
            final byte[] header = new byte[44];
            header[0] = 82;
            header[1] = 73;
            header[2] = 70;
            header[3] = 70;
            // Sizes and rates are written as 32-bit little-endian values, lowest byte first.
            // Lengths past 4 GiB wrap.
            header[4] = (byte) (totalDataLen & 0xffL);
            header[5] = (byte) (totalDataLen >> 8 & 0xffL);
            header[6] = (byte) (totalDataLen >> 16 & 0xffL);
            header[7] = (byte) (totalDataLen >> 24 & 0xffL);
            header[8] = 87;
            header[9] = 65;
            header[10] = 86;
            header[11] = 69;
            header[12] = 102;
            header[13] = 109;
            header[14] = 116;
            header[15] = 32;
            header[16] = 16;
            header[17] = 0;
            header[18] = 0;
            header[19] = 0;
            header[20] = 1;
            header[21] = 0;
            header[22] = (byte) channels;
            header[23] = 0;
            header[24] = (byte) (longSampleRate & 0xffL);
            header[25] = (byte) (longSampleRate >> 8 & 0xffL);
            header[26] = (byte) (longSampleRate >> 16 & 0xffL);
            header[27] = (byte) (longSampleRate >> 24 & 0xffL);
            header[28] = (byte) (byteRate & 0xffL);
            header[29] = (byte) (byteRate >> 8 & 0xffL);
            header[30] = (byte) (byteRate >> 16 & 0xffL);
            header[31] = (byte) (byteRate >> 24 & 0xffL);
            header[32] = 2;
            header[33] = 0;
            header[34] = 16;
            header[35] = 0;
            header[36] = 100;
            header[37] = 97;
            header[38] = 116;
            header[39] = 97;
            header[40] = (byte) (totalAudioLen & 0xffL);
            header[41] = (byte) (totalAudioLen >> 8 & 0xffL);
            header[42] = (byte) (totalAudioLen >> 16 & 0xffL);
            header[43] = (byte) (totalAudioLen >> 24 & 0xffL);
            out.write(header, 0, 44);
            int count;
            // only copy the bytes actually read, so the last chunk adds no stale data
            while ((count = in.read(data)) != -1) {
                out.write(data, 0, count);
            }
            in.close();
            out.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // A failed copy closes the files too; a second close does nothing.
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns 1 once the recording thread has started. Returns 0 if getMinBufferSize gave no
     * positive size, in which case nothing is opened. A recorder that cannot start is released and
     * its exception passed on.
     */
    public final int startRecording() {
        this.sampleRate = RecorderPrefs.getSampleRate();
        try {
            this.bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (this.bufferSize > 0) {
            this.recorder = new AudioRecord(RecorderPrefs.getSource(), this.sampleRate, this.channelConfig, AudioFormat.ENCODING_PCM_16BIT, this.bufferSize);
            DsUtils.applyVoiceCallSource(this.recorder);
            try {
                this.recorder.startRecording();
            } catch (IllegalStateException e) {
                // The AudioRecord is freed so the microphone is not held; the caller reports the
                // failure.
                this.recorder.release();
                this.recorder = null;
                throw e;
            }
            DsUtils.applyVoiceCallSource(this.recorder);
            this.isRecording = true;
            this.recordingThread = new Thread(new Runnable() {
                public final void run() {
                    final AudioRecorder rec = AudioRecorder.this;
                    final byte[] buffer = new byte[rec.bufferSize];
                    FileOutputStream os = null;
                    try {
                        os = new FileOutputStream(App.recordingPath);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    if (os != null) {
                        // isRecording is the only stop signal. The loop keeps reading until
                        // stopRecording clears it, then closes the file.
                        while (rec.isRecording) {
                            final int read = rec.recorder.read(buffer, 0, rec.bufferSize);
                            // Only the bytes read are written; an error code or an empty read
                            // writes nothing.
                            if (read > 0)
                                try {
                                    os.write(buffer, 0, read);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                        }
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, "AudioRecorder Thread");
            this.recordingThread.start();
            return 1;
        }
        return 0;
    }

    /**
     * Returns 1 after the WAV file is produced and the raw file deleted. Returns 0 if nothing was
     * recording, if stopping the recorder threw, or if the WAV file could not be written, in which
     * case the raw file stays.
     */
    public final int stopRecording() {
        if (this.recorder != null) {
            // The flag is cleared first so the worker loop ends its reads once the recorder stops.
            this.isRecording = false;
            try {
                this.recorder.stop();
                // The worker's last write must be in the file before the header measures it.
                try {
                    this.recordingThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.recorder.release();
                this.recorder = null;
                this.recordingThread = null;
                // The last four characters of the path are assumed to be an extension. For
                // example, "call.pcm" becomes "call.wav".
                if (!this.pcmToWav(App.recordingPath, App.recordingPath.substring(0, App.recordingPath.length() - 4) + ".wav")) {
                    return 0;
                }
                new File(App.recordingPath).delete();
                return 1;
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }
}
