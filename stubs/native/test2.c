/*
 * Stand-in for the native library "test2" (not in the repository and not to be had), which holds
 * DsUtils' native members. D3 decodes nothing: it returns its argument as it is. The device and
 * signature checks CS3 and CS6 answer false, CS5 answers an empty string, and the audio-session
 * calls AslSetParameters3/4 do nothing and report 0.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_welretix_digitalcallrecorder_Utils_DsUtils_D3(JNIEnv *env, jclass cls, jstring s) {
    return s;
}

JNIEXPORT jboolean JNICALL Java_com_welretix_digitalcallrecorder_Utils_DsUtils_CS3(JNIEnv *env, jclass cls, jobject ctx) {
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_welretix_digitalcallrecorder_Utils_DsUtils_CS6(JNIEnv *env, jclass cls, jobject ctx) {
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_welretix_digitalcallrecorder_Utils_DsUtils_CS5(JNIEnv *env, jclass cls, jobject ctx) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_com_welretix_digitalcallrecorder_Utils_DsUtils_AslSetParameters3(JNIEnv *env, jclass cls, jint id, jstring p) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welretix_digitalcallrecorder_Utils_DsUtils_AslSetParameters4(JNIEnv *env, jclass cls, jint id, jstring p) {
    return 0;
}
