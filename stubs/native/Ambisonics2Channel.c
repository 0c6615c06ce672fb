/* Stand-in for the product's Ambisonics decoder library
 * (com.draratro.spatialsound.ambisonics2channel.Ambisonics2Channel): decodes first-order
 * Ambisonics (ACN order W Y Z X, SN3D) to 2 channels (virtual cardioids at +-90 degrees) or to
 * the 13 objects of the spatial layout, each pointed at its object's direction. The separation
 * enhancement raises the directional part: OFF 1, WEAK 1.5, STRONG 2. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "layout13.h"

#define BLOCK_FRAMES 256

typedef struct { int channels; float directivity; } Context;

#define FN(name) Java_com_draratro_spatialsound_ambisonics2channel_Ambisonics2Channel_##name

JNIEXPORT jlong JNICALL FN(nativeOpen)(JNIEnv *env, jclass cls, jint channels) {
    if (channels != 2 && channels != 13) return 0;
    Context *c = malloc(sizeof(Context));
    c->channels = channels;
    c->directivity = 1;
    return (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL FN(nativeBlockFrames)(JNIEnv *env, jclass cls) {
    return BLOCK_FRAMES;
}

JNIEXPORT jint JNICALL FN(nativeSetEnhancement)(JNIEnv *env, jclass cls, jlong handle, jint strength) {
    Context *c = (Context *) (intptr_t) handle;
    if (c == NULL || strength < 0 || strength > 2) return 1;
    c->directivity = 1 + 0.5f * strength;
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeProcess)(JNIEnv *env, jclass cls, jlong handle, jbyteArray input, jbyteArray output) {
    Context *c = (Context *) (intptr_t) handle;
    if (c == NULL) return 1;
    if ((*env)->GetArrayLength(env, input) < BLOCK_FRAMES * 16
            || (*env)->GetArrayLength(env, output) < BLOCK_FRAMES * c->channels * 4) return 2;
    double dirs[13][3];
    for (int ch = 0; ch < 13; ch++) direction(LAYOUT13[ch][0], LAYOUT13[ch][1], dirs[ch]);
    if (c->channels == 2) {
        direction(90, 0, dirs[0]);   /* left */
        direction(-90, 0, dirs[1]);  /* right */
    }
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    float scale = c->channels == 2 ? 0.5f : 2.0f / 13;
    for (int f = 0; f < BLOCK_FRAMES; f++) {
        float s[4];
        memcpy(s, in + f * 16, 16);
        for (int ch = 0; ch < c->channels; ch++) {
            double d = dirs[ch][0] * s[3] + dirs[ch][1] * s[1] + dirs[ch][2] * s[2];
            float v = (float) ((s[0] + c->directivity * d) * scale);
            memcpy(out + (f * c->channels + ch) * 4, &v, 4);
        }
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    return 0;
}

JNIEXPORT void JNICALL FN(nativeRelease)(JNIEnv *env, jclass cls, jlong handle) {
    free((void *) (intptr_t) handle);
}
