/*
 * Stand-in for libpelvifenMedia.so, the media part of the native SIP/VoIP engine, which cannot
 * be had. It holds the org.webrtc natives that PelvifenCore's Java path reaches on this host and
 * does no coding: the software codec factories are plain records that list no codec, histograms
 * keep nothing, and a capturer observer's record counts its started state and the frames seen.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

/* Record behind org.webrtc.NativeCapturerObserver; libpelvifen.so creates and reads it. */
typedef struct {
    int started;
    long frames;
} CapturerRecord;

void *pmedia_capturer_new(void) { return calloc(1, sizeof(CapturerRecord)); }
int pmedia_capturer_started(void *record) { return ((CapturerRecord *)record)->started; }
long pmedia_capturer_frames(void *record) { return ((CapturerRecord *)record)->frames; }

static jlong new_record(void) { return (jlong)(intptr_t)calloc(1, 1); }

static jobject empty_list(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

#define CODEC_FACTORY(NAME) \
JNIEXPORT jlong JNICALL Java_org_webrtc_##NAME##_nativeCreateFactory(JNIEnv *env, jclass cls) \
{ return new_record(); } \
JNIEXPORT jboolean JNICALL Java_org_webrtc_##NAME##_nativeIsSupported(JNIEnv *env, jclass cls, jlong factory, jobject info) \
{ return JNI_FALSE; } \
JNIEXPORT jlong JNICALL Java_org_webrtc_##NAME##_nativeCreate(JNIEnv *env, jclass cls, jlong factory, jlong webrtcEnv, jobject info) \
{ return 0; } \
JNIEXPORT jobject JNICALL Java_org_webrtc_##NAME##_nativeGetSupportedCodecs(JNIEnv *env, jclass cls, jlong factory) \
{ return empty_list(env); }

CODEC_FACTORY(SoftwareVideoEncoderFactory)
CODEC_FACTORY(SoftwareVideoDecoderFactory)

JNIEXPORT jlong JNICALL Java_org_webrtc_Histogram_nativeCreateCounts(JNIEnv *env, jclass cls, jstring name, jint min, jint max, jint buckets)
{ return new_record(); }
JNIEXPORT jlong JNICALL Java_org_webrtc_Histogram_nativeCreateEnumeration(JNIEnv *env, jclass cls, jstring name, jint max)
{ return new_record(); }
JNIEXPORT void JNICALL Java_org_webrtc_Histogram_nativeAddSample(JNIEnv *env, jclass cls, jlong histogram, jint sample) {}

/* NativeCapturerObserver hands its record to NativeAndroidVideoTrackSource. */
JNIEXPORT void JNICALL Java_org_webrtc_NativeAndroidVideoTrackSource_nativeSetState(JNIEnv *env, jclass cls, jlong record, jboolean started)
{ ((CapturerRecord *)(intptr_t)record)->started = started; }

/* Counts the frame and drops it (null: no adapted frame), as nothing is encoded. */
JNIEXPORT jobject JNICALL Java_org_webrtc_NativeAndroidVideoTrackSource_nativeAdaptFrame(JNIEnv *env, jclass cls, jlong record,
        jint width, jint height, jint rotation, jlong timestampNs)
{
    ((CapturerRecord *)(intptr_t)record)->frames++;
    return NULL;
}
