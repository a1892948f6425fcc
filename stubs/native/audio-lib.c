/*
 * Stand-in for the native library "audio-lib" (not in the repository and not to be had), which
 * MainActivity, AudioPlayer and SettingsActivity load. Its members load, destroy and unlock the ad
 * and purchase extras (LA*, DI1, EP*); ads and billing are not rebuilt, so they do nothing.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_welretix_digitalcallrecorder_activities_MainActivity_LA1(JNIEnv *e, jclass c, jobject a) {}
JNIEXPORT void JNICALL Java_com_welretix_digitalcallrecorder_activities_MainActivity_EP1(JNIEnv *e, jclass c, jobject x, jobject a) {}
JNIEXPORT void JNICALL Java_com_welretix_digitalcallrecorder_activities_AudioPlayer_LA2(JNIEnv *e, jclass c, jobject a) {}
JNIEXPORT void JNICALL Java_com_welretix_digitalcallrecorder_activities_AudioPlayer_DI1(JNIEnv *e, jclass c, jobject a) {}
JNIEXPORT void JNICALL Java_com_welretix_digitalcallrecorder_activities_AudioPlayer_EP2(JNIEnv *e, jclass c, jobject x, jobject a) {}
JNIEXPORT void JNICALL Java_com_welretix_digitalcallrecorder_activities_SettingsActivity_LA3(JNIEnv *e, jclass c, jobject a) {}
JNIEXPORT void JNICALL Java_com_welretix_digitalcallrecorder_activities_SettingsActivity_EP3(JNIEnv *e, jclass c, jobject x, jobject a) {}
