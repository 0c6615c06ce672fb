/* Stand-in for the product's native library Utility (plugin.local.utility.Utility): the playback
 * engine's gain and mix of float samples, really computed. */
#include <jni.h>
#include <string.h>

JNIEXPORT jint JNICALL Java_jp_co_draratro_hes_spatial_av_tool_plugin_local_utility_Utility_playDataGain(
        JNIEnv *env, jobject self, jobject in, jobject out, jint channels, jfloat gain) {
    float *src = (*env)->GetDirectBufferAddress(env, in);
    float *dst = (*env)->GetDirectBufferAddress(env, out);
    if (src == NULL || dst == NULL) return -1;
    jlong n = (*env)->GetDirectBufferCapacity(env, in);
    jlong m = (*env)->GetDirectBufferCapacity(env, out);
    if (m < n) n = m;
    for (jlong i = 0; i < n; i++) dst[i] = src[i] * gain;
    return 0;
}

/* Channels of the 13-object layout that carry a stereo input's left and right (the objects at
 * 45 and 315 degrees, see app.audio2.SpatialLayout). */
#define OBJECT_LEFT 1
#define OBJECT_RIGHT 7

JNIEXPORT jint JNICALL Java_jp_co_draratro_hes_spatial_av_tool_plugin_local_utility_Utility_playDataMix(
        JNIEnv *env, jobject self, jobjectArray ins, jobject out, jfloat gain, jbooleanArray is13ch) {
    float *dst = (*env)->GetDirectBufferAddress(env, out);
    if (dst == NULL) return -1;
    jlong n = (*env)->GetDirectBufferCapacity(env, out);
    jsize count = (*env)->GetArrayLength(env, ins);
    jboolean *thirteen = (*env)->GetBooleanArrayElements(env, is13ch, NULL);
    int any13 = 0;
    for (jsize k = 0; k < count; k++) any13 |= thirteen[k];
    memset(dst, 0, (size_t) n * sizeof(float));
    for (jsize k = 0; k < count; k++) {
        jobject buffer = (*env)->GetObjectArrayElement(env, ins, k);
        float *src = buffer == NULL ? NULL : (*env)->GetDirectBufferAddress(env, buffer);
        if (src != NULL) {
            jlong len = (*env)->GetDirectBufferCapacity(env, buffer);
            if (any13 && !thirteen[k]) {
                /* a stereo input spread into 13-channel frames */
                for (jlong f = 0; 2 * f + 1 < len && 13 * f + 12 < n; f++) {
                    dst[13 * f + OBJECT_LEFT] += src[2 * f];
                    dst[13 * f + OBJECT_RIGHT] += src[2 * f + 1];
                }
            } else {
                for (jlong i = 0; i < len && i < n; i++) dst[i] += src[i];
            }
        }
        if (buffer != NULL) (*env)->DeleteLocalRef(env, buffer);
    }
    (*env)->ReleaseBooleanArrayElements(env, is13ch, thirteen, JNI_ABORT);
    for (jlong i = 0; i < n; i++) dst[i] *= gain;
    return 0;
}
