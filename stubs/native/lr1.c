/*
 * Stand-in for the native library "lr1" (not in the repository and not to be had): the MP3 encoder
 * behind com.welretix.digitalcallrecorder.Recorder. It hands the samples on to Debian's libmp3lame,
 * so a recording really is MP3. ini2 reads its arguments in the order of the service's call site:
 * channels, sample rate, bitrate (kbit/s), LAME mode, quality, output path.
 */
#include <jni.h>
#include <stdio.h>
#include <pthread.h>
#include <lame/lame.h>

#define FRAME 1152

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static lame_global_flags *gf;
static FILE *out;
static short pcm[FRAME];
static int count;
static unsigned char mp3[FRAME * 2 + 7200];

static void flushSamples(void) {
    int n = lame_encode_buffer(gf, pcm, pcm, count, mp3, sizeof mp3);
    if (n > 0) fwrite(mp3, 1, n, out);
    count = 0;
}

JNIEXPORT void JNICALL Java_com_welretix_digitalcallrecorder_Recorder_ini2(JNIEnv *env, jobject self,
        jint channels, jint sampleRate, jint bitrate, jint mode, jint quality, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    gf = lame_init();
    lame_set_num_channels(gf, channels);
    lame_set_in_samplerate(gf, sampleRate);
    lame_set_brate(gf, bitrate);
    lame_set_mode(gf, (MPEG_mode) mode);
    lame_set_quality(gf, quality);
    lame_init_params(gf);
    out = fopen(p, "wb");
    count = 0;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT jint JNICALL Java_com_welretix_digitalcallrecorder_Recorder_enc2(JNIEnv *env, jobject self, jshort sample) {
    pthread_mutex_lock(&lock);
    if (out != NULL) {
        pcm[count++] = sample;
        if (count == FRAME) flushSamples();
    }
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_welretix_digitalcallrecorder_Recorder_des2(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (out != NULL) {
        if (count > 0) flushSamples();
        int n = lame_encode_flush(gf, mp3, sizeof mp3);
        if (n > 0) fwrite(mp3, 1, n, out);
        fclose(out);
        out = NULL;
        lame_close(gf);
        gf = NULL;
    }
    pthread_mutex_unlock(&lock);
}
