/* Stand-in for the product's object renderer library renderer_jni
 * (com.draratro.spatialsound.renderer.Renderer): pans each object's samples to the configured
 * speaker layout by its position. Stereo: constant-power panning by direction; 13 channels: each
 * object to its own channel; 5.1 and 7.1.4: power-normalised gains by closeness to each speaker. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "layout13.h"

typedef struct { int layout; int channels; } Context;

/* speaker directions of 5.1 (L R C LFE Ls Rs) and 7.1.4 (L R C LFE Ls Rs Lrs Rrs Ltf Rtf Ltr Rtr);
 * elevation -100 marks the LFE, which gets no object. */
static const float SPEAKERS_6[6][2] = {{30, 0}, {-30, 0}, {0, 0}, {0, -100}, {110, 0}, {-110, 0}};
static const float SPEAKERS_12[12][2] = {{30, 0}, {-30, 0}, {0, 0}, {0, -100}, {90, 0}, {-90, 0},
                                         {135, 0}, {-135, 0}, {45, 45}, {-45, 45}, {135, 45}, {-135, 45}};

#define FN(name) Java_com_draratro_spatialsound_renderer_Renderer_##name

JNIEXPORT jlong JNICALL FN(rendererCreate)(JNIEnv *env, jclass cls) {
    Context *c = calloc(1, sizeof(Context));
    c->layout = -1;
    return (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL FN(rendererConfigure)(JNIEnv *env, jclass cls, jlong handle, jint layout, jint maxSample) {
    Context *c = (Context *) (intptr_t) handle;
    if (c == NULL) return 99;
    int channels = layout == 0 ? 2 : layout == 1 ? 6 : layout == 130 ? 12 : layout == 133 ? 13 : 0;
    if (channels == 0 || maxSample <= 0) return 99;
    c->layout = layout;
    c->channels = channels;
    return 0;
}

static void gains(const Context *c, int id, float az, float el, float *g) {
    memset(g, 0, sizeof(float) * c->channels);
    if (c->channels == 2) {
        stereo_gains(az, el, &g[0], &g[1]);
    } else if (c->channels == 13) {
        g[id >= 0 && id < 13 ? id : 0] = 1;
    } else {
        const float (*speakers)[2] = c->channels == 6 ? SPEAKERS_6 : SPEAKERS_12;
        double o[3], s[3], power = 0;
        direction(az, el, o);
        for (int k = 0; k < c->channels; k++) {
            if (speakers[k][1] < -90) continue;
            direction(speakers[k][0], speakers[k][1], s);
            double d = o[0] * s[0] + o[1] * s[1] + o[2] * s[2];
            g[k] = d > 0 ? (float) (d * d) : 0;
            power += g[k] * g[k];
        }
        for (int k = 0; k < c->channels; k++) g[k] = power > 0 ? (float) (g[k] / sqrt(power)) : 0;
    }
}

static jobject call(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass cls = (*env)->GetObjectClass(env, o);
    jobject r = (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, cls, name, sig));
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

static float callFloat(JNIEnv *env, jobject o, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, o);
    float r = (*env)->CallFloatMethod(env, o, (*env)->GetMethodID(env, cls, name, "()F"));
    (*env)->DeleteLocalRef(env, cls);
    return r;
}

JNIEXPORT jint JNICALL FN(rendererProcess)(JNIEnv *env, jclass cls, jlong handle, jobjectArray objects, jobject output, jint n) {
    Context *c = (Context *) (intptr_t) handle;
    if (c == NULL || c->layout < 0) return 1;
    jsize count = (*env)->GetArrayLength(env, objects);
    if (count <= 0 || count > 24) return 2;
    float *out = (*env)->GetDirectBufferAddress(env, output);
    if (out == NULL || n <= 0 || (*env)->GetDirectBufferCapacity(env, output) < (jlong) n * c->channels) return 3;
    memset(out, 0, sizeof(float) * (size_t) n * c->channels);
    float g[13];
    for (jsize k = 0; k < count; k++) {
        jobject data = (*env)->GetObjectArrayElement(env, objects, k);
        jobject meta = call(env, data, "getMetaData", "()Lcom/draratro/spatialsound/renderer/Renderer$ObjectMeta;");
        jobject position = call(env, meta, "getPosition", "()Lcom/draratro/spatialsound/renderer/Renderer$Coordinate;");
        jobject pcm = call(env, data, "getInputPcm", "()Ljava/nio/FloatBuffer;");
        jclass metaClass = (*env)->GetObjectClass(env, meta);
        int id = (*env)->CallIntMethod(env, meta, (*env)->GetMethodID(env, metaClass, "getObjectId", "()I"));
        gains(c, id, callFloat(env, position, "getAzimuth"), callFloat(env, position, "getElevation"), g);
        float *in = (*env)->GetDirectBufferAddress(env, pcm);
        if (in == NULL) return 99;
        for (jint f = 0; f < n; f++)
            for (int ch = 0; ch < c->channels; ch++) out[f * c->channels + ch] += in[f] * g[ch];
        (*env)->DeleteLocalRef(env, metaClass);
        (*env)->DeleteLocalRef(env, pcm);
        (*env)->DeleteLocalRef(env, position);
        (*env)->DeleteLocalRef(env, meta);
        (*env)->DeleteLocalRef(env, data);
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(rendererRelease)(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
    return 0;
}

JNIEXPORT jstring JNICALL FN(rendererGetVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "renderer stand-in 1.0");
}
