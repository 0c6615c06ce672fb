/* Stand-in for the product's native compressor library Comp (plugin.local.comp.CompConvert):
 * instances with their parameters kept; processing passes the audio through unchanged. */
#include <jni.h>
#include <string.h>

#define MAX 1024
static int used[MAX];
static int preset[MAX];
static float level[MAX], release_ms[MAX];

#define FN(name) Java_jp_co_draratro_hes_spatial_av_tool_plugin_local_comp_CompConvert_##name

JNIEXPORT jint JNICALL FN(effectInit)(JNIEnv *env, jobject self) {
    for (int i = 0; i < MAX; i++) if (!used[i]) { used[i] = 1; preset[i] = 0; return i; }
    return -1;
}
JNIEXPORT jint JNICALL FN(effectDeinit)(JNIEnv *env, jobject self, jint id) {
    if (id < 0 || id >= MAX || !used[id]) return -1;
    used[id] = 0;
    return 0;
}
JNIEXPORT jint JNICALL FN(compUpdateParams)(JNIEnv *env, jobject self, jint id, jint p, jfloat in, jfloat rel) {
    if (id < 0 || id >= MAX || !used[id]) return -1;
    preset[id] = p; level[id] = in; release_ms[id] = rel;
    return 0;
}
JNIEXPORT jint JNICALL FN(compProcess)(JNIEnv *env, jobject self, jint id, jobject in, jobject out) {
    void *src = (*env)->GetDirectBufferAddress(env, in), *dst = (*env)->GetDirectBufferAddress(env, out);
    if (id < 0 || id >= MAX || !used[id] || src == NULL || dst == NULL) return -1;
    jlong n = (*env)->GetDirectBufferCapacity(env, in), m = (*env)->GetDirectBufferCapacity(env, out);
    memmove(dst, src, (size_t) (n < m ? n : m));
    return 0;
}
JNIEXPORT void JNICALL FN(clearCompBuffer)(JNIEnv *env, jobject self, jint id) {
}
