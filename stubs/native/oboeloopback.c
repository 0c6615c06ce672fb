/* Stand-in for the product's native input-monitoring engine oboeloopback (plugin.local.oboe.OboeLoopbackEngine,
 * an Oboe loopback from the input device to the output device with EQ and reverb): the engine state is kept
 * (created, on/off, devices, EQ and reverb types and parameters, volumes) and each change is reported on
 * standard error as "oboeloopback: ..."; there is no audio device here, so no sound is looped. */
#include <jni.h>
#include <stdio.h>

static int created, effect_on, api, input_device, playback_device;
static int eq_type = -1, eq_peq, eq_bands, reverb_type = -1, reverb_bypass;
static float effect_volume = 1.0f, reverb_volume = 1.0f;

#define FN(name) Java_jp_co_draratro_hes_spatial_av_tool_plugin_local_oboe_OboeLoopbackEngine_##name
#define REPORT(...) (fprintf(stderr, "oboeloopback: " __VA_ARGS__), fputc('\n', stderr), fflush(stderr))

JNIEXPORT jboolean JNICALL FN(create)(JNIEnv *env, jobject self) {
    created = 1;
    REPORT("created");
    return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL FN(setEffectOn)(JNIEnv *env, jobject self, jboolean on) {
    if (!created) return JNI_FALSE;
    effect_on = on;
    REPORT("loopback %s (input device %d, output device %d)", on ? "on" : "off", input_device, playback_device);
    return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL FN(setAPI)(JNIEnv *env, jobject self, jint selection) {
    api = selection;
    return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL FN(isAAudioRecommended)(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}
JNIEXPORT jint JNICALL FN(effectInit)(JNIEnv *env, jobject self, jint type) {
    eq_type = type;
    REPORT("eq type %d", type);
    return 0;
}
JNIEXPORT void JNICALL FN(effectDeinit)(JNIEnv *env, jobject self) {
    eq_type = -1;
    REPORT("eq off");
}
JNIEXPORT jint JNICALL FN(initReverb)(JNIEnv *env, jobject self, jint type) {
    reverb_type = type;
    REPORT("reverb type %d", type);
    return 0;
}
JNIEXPORT void JNICALL FN(deinitReverb)(JNIEnv *env, jobject self) {
    reverb_type = -1;
    REPORT("reverb off");
}
JNIEXPORT void JNICALL FN(equalizerUpdateParams)(JNIEnv *env, jobject self, jint peq, jint bands) {
    eq_peq = peq;
    eq_bands = bands;
}
JNIEXPORT void JNICALL FN(reverbUpdateParams)(JNIEnv *env, jobject self, jint type, jint bypass) {
    reverb_type = type;
    reverb_bypass = bypass;
}
JNIEXPORT void JNICALL FN(setEffectVolume)(JNIEnv *env, jobject self, jfloat volume) {
    effect_volume = volume;
    REPORT("monitoring gain %.4f", volume);
}
JNIEXPORT void JNICALL FN(setReverbVolume)(JNIEnv *env, jobject self, jfloat volume) {
    reverb_volume = volume;
    REPORT("reverb gain %.4f", volume);
}
JNIEXPORT void JNICALL FN(setPlaybackDeviceId)(JNIEnv *env, jobject self, jint id) {
    playback_device = id;
}
JNIEXPORT void JNICALL FN(setInputDeviceId)(JNIEnv *env, jobject self, jint id) {
    input_device = id;
}
