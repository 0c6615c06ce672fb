/* Stand-in for the product's binaural virtualizer library virtualizer_jni
 * (com.draratro.spatialsound.virtualizer.Virtualizer): needs its tuning files in the given folder,
 * keeps the EQ bands it is given, and downmixes the 13 objects to 2 channels by constant-power
 * panning of each object's direction (no HRTF). */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "layout13.h"

typedef struct { int eqTypes[12]; float eq[12][3]; } Context;

#define FN(name) Java_com_draratro_spatialsound_virtualizer_Virtualizer_##name

static int exists(JNIEnv *env, jstring dir, jstring name) {
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL), *n = (*env)->GetStringUTFChars(env, name, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/%s", d, n);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    (*env)->ReleaseStringUTFChars(env, name, n);
    FILE *f = fopen(path, "rb");
    if (f) fclose(f);
    return f != NULL;
}

JNIEXPORT jlong JNICALL FN(nativeInit)(JNIEnv *env, jobject self, jstring dir, jstring hrtf, jstring cp, jstring alc) {
    if (!exists(env, dir, hrtf) || !exists(env, dir, cp) || !exists(env, dir, alc)) return 0;
    return (jlong) (intptr_t) calloc(1, sizeof(Context));
}

JNIEXPORT jint JNICALL FN(nativeSetEQParams)(JNIEnv *env, jobject self, jlong handle, jobjectArray bands) {
    Context *c = (Context *) (intptr_t) handle;
    if (c == NULL) return 1;
    jsize count = (*env)->GetArrayLength(env, bands);
    if (count != 12) return 3;
    for (jsize k = 0; k < count; k++) {
        jobject band = (*env)->GetObjectArrayElement(env, bands, k);
        jclass cls = (*env)->GetObjectClass(env, band);
        jobject type = (*env)->CallObjectMethod(env, band, (*env)->GetMethodID(env, cls, "getEqType",
                "()Lcom/draratro/spatialsound/virtualizer/Virtualizer$EqualizerType;"));
        jclass enumClass = (*env)->GetObjectClass(env, type);
        int t = (*env)->CallIntMethod(env, type, (*env)->GetMethodID(env, enumClass, "ordinal", "()I"));
        float freq = (*env)->CallFloatMethod(env, band, (*env)->GetMethodID(env, cls, "getCenterFreq", "()F"));
        float q = (*env)->CallFloatMethod(env, band, (*env)->GetMethodID(env, cls, "getQValue", "()F"));
        float gain = (*env)->CallFloatMethod(env, band, (*env)->GetMethodID(env, cls, "getGain", "()F"));
        if (t < 0 || t > 7 || (t != 0 && (freq <= 0 || q <= 0))) return 3;
        c->eqTypes[k] = t; c->eq[k][0] = freq; c->eq[k][1] = q; c->eq[k][2] = gain;
        (*env)->DeleteLocalRef(env, enumClass);
        (*env)->DeleteLocalRef(env, type);
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, band);
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeProcess)(JNIEnv *env, jobject self, jlong handle, jint status, jint frames,
                                          jbyteArray input, jbyteArray output) {
    if (handle == 0) return 1;
    if (frames < 1 || frames > 1024) return 4;
    if ((*env)->GetArrayLength(env, input) < frames * 52 || (*env)->GetArrayLength(env, output) < frames * 8) return 2;
    float gl[13], gr[13];
    for (int ch = 0; ch < 13; ch++) stereo_gains(LAYOUT13[ch][0], LAYOUT13[ch][1], &gl[ch], &gr[ch]);
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    for (jint f = 0; f < frames; f++) {
        float l = 0, r = 0, s;
        for (int ch = 0; ch < 13; ch++) {
            memcpy(&s, in + (f * 13 + ch) * 4, 4);
            l += s * gl[ch];
            r += s * gr[ch];
        }
        memcpy(out + f * 8, &l, 4);
        memcpy(out + f * 8 + 4, &r, 4);
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    return 0;
}

JNIEXPORT jboolean JNICALL FN(nativeReset)(JNIEnv *env, jobject self, jlong handle) {
    return handle != 0;
}

JNIEXPORT jboolean JNICALL FN(nativeRelease)(JNIEnv *env, jobject self, jlong handle) {
    if (handle == 0) return JNI_FALSE;
    free((void *) (intptr_t) handle);
    return JNI_TRUE;
}

JNIEXPORT jstring JNICALL FN(nativeGetVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "virtualizer stand-in 1.0");
}
