/* Stand-in for the product's native reverb library Reverb (plugin.local.reverb.ReverbConvert):
 * instances with their preset kept; processing passes the audio through unchanged. */
#include <jni.h>
#include <string.h>

#define MAX 16
static int used[MAX];
static int preset[MAX];

#define FN(name) Java_jp_co_draratro_hes_spatial_av_tool_plugin_local_reverb_ReverbConvert_##name

JNIEXPORT jint JNICALL FN(effectInit)(JNIEnv *env, jobject self) {
    for (int i = 0; i < MAX; i++) if (!used[i]) { used[i] = 1; preset[i] = 0; return i; }
    return -1;
}
JNIEXPORT jint JNICALL FN(effectDeinit)(JNIEnv *env, jobject self, jint id) {
    if (id < 0 || id >= MAX || !used[id]) return -1;
    used[id] = 0;
    return 0;
}
JNIEXPORT jint JNICALL FN(reverbUpdateParams)(JNIEnv *env, jobject self, jint id, jint p) {
    if (id < 0 || id >= MAX || !used[id]) return -1;
    preset[id] = p;
    return 0;
}
JNIEXPORT jint JNICALL FN(reverbProcess)(JNIEnv *env, jobject self, jint id, jobject in, jobject out, jint size) {
    void *src = (*env)->GetDirectBufferAddress(env, in), *dst = (*env)->GetDirectBufferAddress(env, out);
    if (id < 0 || id >= MAX || !used[id] || src == NULL || dst == NULL || size < 0) return -1;
    jlong n = (*env)->GetDirectBufferCapacity(env, in), m = (*env)->GetDirectBufferCapacity(env, out);
    if (size > n || size > m) return -1;
    memmove(dst, src, (size_t) size);
    return 0;
}
JNIEXPORT jint JNICALL FN(clearReverbBuffer)(JNIEnv *env, jobject self, jint id) {
    return (id < 0 || id >= MAX || !used[id]) ? -1 : 0;
}
