/* Stand-in for the product's native EQ library Equalizer (plugin.local.equalizer.EqualizerConvert):
 * instances with their preset kept; processing passes the audio through unchanged. */
#include <jni.h>
#include <string.h>

#define MAX 1024
static int used[MAX];
static int preset[MAX];

#define FN(name) Java_jp_co_draratro_hes_spatial_av_tool_plugin_local_equalizer_EqualizerConvert_##name

JNIEXPORT jint JNICALL FN(effectInit)(JNIEnv *env, jobject self) {
    for (int i = 0; i < MAX; i++) if (!used[i]) { used[i] = 1; preset[i] = 0; return i; }
    return -1;
}
JNIEXPORT jint JNICALL FN(effectDeinit)(JNIEnv *env, jobject self, jint id) {
    if (id < 0 || id >= MAX || !used[id]) return -1;
    used[id] = 0;
    return 0;
}
JNIEXPORT jint JNICALL FN(equalizerUpdateParams)(JNIEnv *env, jobject self, jint id, jint p) {
    if (id < 0 || id >= MAX || !used[id]) return -1;
    preset[id] = p;
    return 0;
}
JNIEXPORT jint JNICALL FN(equalizerProcess)(JNIEnv *env, jobject self, jint id, jobject in, jobject out) {
    void *src = (*env)->GetDirectBufferAddress(env, in), *dst = (*env)->GetDirectBufferAddress(env, out);
    if (id < 0 || id >= MAX || !used[id] || src == NULL || dst == NULL) return -1;
    jlong n = (*env)->GetDirectBufferCapacity(env, in), m = (*env)->GetDirectBufferCapacity(env, out);
    memmove(dst, src, (size_t) (n < m ? n : m));
    return 0;
}
JNIEXPORT void JNICALL FN(clearEqualizerBuffer)(JNIEnv *env, jobject self, jint id) {
}
