/*
 * Stand-in for the product's native IAMF encoder library (libiamf_encoder_jni), which is absent.
 * It serves the static natives of com.draratro.spatialsound.iamfencoder.IamfEncoder.
 *
 * configure reads the text configuration (IamfConfigText) for what it needs: the codec (LPCM only),
 * samples per frame, sample size (32 only), rate, little/big-endian flag, the codec config and audio
 * element ids, the channel count and the substream ids. encode buffers the interleaved PCM it is
 * given and emits one audio frame OBU per substream for every whole frame (that channel's samples,
 * as given); encodeRemaining pads the last frame with zeros and marks the padding as trimmed at the
 * end. getDescriptorObus gives the IA sequence header, codec config and audio element OBUs (no mix
 * presentation). OBUs are framed as in IAMF: a header byte (type << 3, trimming flag 0x02), the
 * payload size as leb128, then the payload. No compression is done.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { OK = 0, INVALID_ARGUMENT = 1, INTERNAL = 2, FAILED_PRECONDITION = 3 };
enum { OBU_CODEC_CONFIG = 0, OBU_AUDIO_ELEMENT = 1, OBU_AUDIO_FRAME = 5, OBU_AUDIO_FRAME_ID0 = 6,
       OBU_SEQUENCE_HEADER = 31 };
#define MAX_CHANNELS 32

typedef struct {
    uint8_t *data;
    size_t size, cap;
} Bytes;

typedef struct {
    int configured;
    int profile, codec_config_id, samples_per_frame, sample_size, sample_rate, little_endian;
    int element_id, channels, substream_ids[MAX_CHANNELS], mapping[MAX_CHANNELS];
    Bytes pending; /* interleaved PCM not yet framed */
} Encoder;

static void put(Bytes *b, const void *p, size_t n) {
    if (b->size + n > b->cap) {
        b->cap = (b->size + n) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->size, p, n);
    b->size += n;
}
static void put8(Bytes *b, int v) { uint8_t c = (uint8_t) v; put(b, &c, 1); }
static void put16be(Bytes *b, int v) { put8(b, v >> 8); put8(b, v); }
static void put32be(Bytes *b, uint32_t v) { put16be(b, v >> 16); put16be(b, v & 0xFFFF); }
static void leb128(Bytes *b, uint32_t v) {
    do {
        uint8_t c = v & 0x7F;
        v >>= 7;
        put8(b, c | (v ? 0x80 : 0));
    } while (v);
}

/* One OBU: header byte, leb128 size of what follows, then the trim fields (when trim >= 0) and payload. */
static void obu(Bytes *out, int type, const Bytes *payload, int trim_end) {
    Bytes head = {0};
    if (trim_end >= 0) {
        leb128(&head, trim_end);
        leb128(&head, 0);
    }
    put8(out, (type << 3) | (trim_end >= 0 ? 0x02 : 0));
    leb128(out, head.size + payload->size);
    if (head.size) put(out, head.data, head.size);
    if (payload->size) put(out, payload->data, payload->size);
    free(head.data);
}

/* The text after "key:" inside the first block that follows section, or NULL. */
static const char *find_key(const char *text, const char *section, const char *key) {
    const char *s = section ? strstr(text, section) : text;
    if (!s) return NULL;
    size_t n = strlen(key);
    for (const char *p = strstr(s, key); p; p = strstr(p + 1, key)) {
        if (p[n] == ':') return p + n + 1;
    }
    return NULL;
}
static int find_int(const char *text, const char *section, const char *key, int *out) {
    const char *p = find_key(text, section, key);
    if (!p) return 0;
    char *end;
    long v = strtol(p, &end, 10);
    if (end == p) return 0;
    *out = (int) v;
    return 1;
}
/* A list "[a, b, ...]" of up to max ints; returns the count, 0 when absent. */
static int find_list(const char *text, const char *section, const char *key, int *out, int max) {
    const char *p = find_key(text, section, key);
    if (!p || !(p = strchr(p, '['))) return 0;
    int n = 0;
    for (p++; *p && *p != ']' && n < max;) {
        char *end;
        long v = strtol(p, &end, 10);
        if (end == p) { p++; continue; }
        out[n++] = (int) v;
        p = end;
    }
    return n;
}
static int has_word(const char *text, const char *section, const char *key, const char *word) {
    const char *p = find_key(text, section, key);
    if (!p) return 0;
    while (*p == ' ') p++;
    return strncmp(p, word, strlen(word)) == 0 && !(p[strlen(word)] == '_');
}

static jobject result(JNIEnv *env, int code, const char *message, const Bytes *data) {
    jobject buffer = NULL;
    if (data) {
        jbyteArray array = (*env)->NewByteArray(env, (jsize) data->size);
        if (data->size) (*env)->SetByteArrayRegion(env, array, 0, (jsize) data->size, (const jbyte *) data->data);
        jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
        jmethodID wrap = (*env)->GetStaticMethodID(env, bb, "wrap", "([B)Ljava/nio/ByteBuffer;");
        buffer = (*env)->CallStaticObjectMethod(env, bb, wrap, array);
    }
    jclass cls = (*env)->FindClass(env, "com/draratro/spatialsound/iamfencoder/IamfEncoder$EncoderResult");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;Ljava/nio/ByteBuffer;)V");
    return (*env)->NewObject(env, cls, init, code, (*env)->NewStringUTF(env, message), buffer);
}

/* Bytes of one frame of interleaved PCM. */
static size_t frame_bytes(const Encoder *e) {
    return (size_t) e->samples_per_frame * e->channels * (e->sample_size / 8);
}

/* Frames bytes [0, frame size) of the pending PCM into one audio frame OBU per substream. */
static void emit_frame(Encoder *e, Bytes *out, int trim_end) {
    int bytes = e->sample_size / 8;
    Bytes payload = {0};
    for (int s = 0; s < e->channels; s++) {
        payload.size = 0;
        int ch = e->mapping[s];
        for (int i = 0; i < e->samples_per_frame; i++) {
            put(&payload, e->pending.data + ((size_t) i * e->channels + ch) * bytes, bytes);
        }
        int id = e->substream_ids[s];
        if (id <= 17) {
            obu(out, OBU_AUDIO_FRAME_ID0 + id, &payload, trim_end);
        } else {
            Bytes explicit_id = {0};
            leb128(&explicit_id, id);
            put(&explicit_id, payload.data, payload.size);
            obu(out, OBU_AUDIO_FRAME, &explicit_id, trim_end);
            free(explicit_id.data);
        }
    }
    free(payload.data);
    size_t frame = frame_bytes(e);
    memmove(e->pending.data, e->pending.data + frame, e->pending.size - frame);
    e->pending.size -= frame;
}

/* Frames every whole frame of the pending PCM and answers the OBUs made. */
static jobject emit_frames(JNIEnv *env, Encoder *e, int trim_end) {
    Bytes out = {0};
    while (e->pending.size >= frame_bytes(e)) emit_frame(e, &out, trim_end);
    jobject r = result(env, OK, "", &out);
    free(out.data);
    return r;
}

#define FN(name) Java_com_draratro_spatialsound_iamfencoder_IamfEncoder_##name

JNIEXPORT jlong JNICALL FN(iamfEncoderCreate)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(Encoder));
}

JNIEXPORT jobject JNICALL FN(iamfEncoderConfigure)(JNIEnv *env, jclass cls, jlong handle, jstring text) {
    Encoder *e = (Encoder *) (intptr_t) handle;
    if (!e || !text) return result(env, INVALID_ARGUMENT, "no encoder or configuration", NULL);
    const char *t = (*env)->GetStringUTFChars(env, text, NULL);
    Encoder c = {0};
    const char *error = NULL;
    c.profile = has_word(t, "ia_sequence_header_metadata", "primary_profile", "PROFILE_VERSION_BASE") ? 1 : 0;
    if (!has_word(t, "codec_config_metadata", "codec_id", "CODEC_ID_LPCM")) {
        error = "only codec_id CODEC_ID_LPCM is supported";
    } else if (!find_int(t, "codec_config_metadata", "codec_config_id", &c.codec_config_id)
               || !find_int(t, "codec_config_metadata", "num_samples_per_frame", &c.samples_per_frame)
               || !find_int(t, "decoder_config_lpcm", "sample_size", &c.sample_size)
               || !find_int(t, "decoder_config_lpcm", "sample_rate", &c.sample_rate)
               || !find_int(t, "audio_element_metadata", "audio_element_id", &c.element_id)
               || !find_int(t, "ambisonics_config", "output_channel_count", &c.channels)) {
        error = "configuration lacks a codec, frame, sample or audio element field";
    } else if (c.sample_size != 32) {
        error = "only 32-bit samples are supported";
    } else if (c.samples_per_frame <= 0 || c.channels <= 0 || c.channels > MAX_CHANNELS) {
        error = "bad frame size or channel count";
    }
    if (!error) {
        c.little_endian = has_word(t, "decoder_config_lpcm", "sample_format_flags", "LPCM_LITTLE_ENDIAN");
        int n = find_list(t, "audio_element_metadata", "audio_substream_ids", c.substream_ids, MAX_CHANNELS);
        int m = find_list(t, "ambisonics_mono_config", "channel_mapping", c.mapping, MAX_CHANNELS);
        if (n != c.channels || (m && m != c.channels)) error = "substream ids or channel mapping do not match the channel count";
        for (int i = 0; !m && i < c.channels; i++) c.mapping[i] = i;
        for (int i = 0; !error && i < c.channels; i++) {
            if (c.mapping[i] < 0 || c.mapping[i] >= c.channels) error = "channel mapping out of range";
        }
    }
    (*env)->ReleaseStringUTFChars(env, text, t);
    if (error) return result(env, INVALID_ARGUMENT, error, NULL);
    free(e->pending.data);
    *e = c;
    e->configured = 1;
    return result(env, OK, "", NULL);
}

JNIEXPORT jobject JNICALL FN(iamfEncoderEncode)(JNIEnv *env, jclass cls, jlong handle, jbyteArray pcm) {
    Encoder *e = (Encoder *) (intptr_t) handle;
    if (!e || !e->configured) return result(env, FAILED_PRECONDITION, "encoder not configured", NULL);
    jsize n = (*env)->GetArrayLength(env, pcm);
    if (n % (e->channels * (e->sample_size / 8)) != 0) {
        return result(env, INVALID_ARGUMENT, "PCM is not a whole number of frames", NULL);
    }
    jbyte *p = (*env)->GetByteArrayElements(env, pcm, NULL);
    put(&e->pending, p, n);
    (*env)->ReleaseByteArrayElements(env, pcm, p, JNI_ABORT);
    return emit_frames(env, e, -1);
}

JNIEXPORT jobject JNICALL FN(iamfEncoderEncodeRemaining)(JNIEnv *env, jclass cls, jlong handle) {
    Encoder *e = (Encoder *) (intptr_t) handle;
    if (!e || !e->configured) return result(env, FAILED_PRECONDITION, "encoder not configured", NULL);
    if (e->pending.size == 0) return result(env, OK, "", NULL);
    size_t frame = frame_bytes(e);
    int padding = (int) ((frame - e->pending.size) / (e->channels * (e->sample_size / 8)));
    uint8_t *zeros = calloc(1, frame - e->pending.size);
    put(&e->pending, zeros, frame - e->pending.size);
    free(zeros);
    return emit_frames(env, e, padding);
}

JNIEXPORT jobject JNICALL FN(iamfEncoderGetDescriptorObus)(JNIEnv *env, jclass cls, jlong handle) {
    Encoder *e = (Encoder *) (intptr_t) handle;
    if (!e || !e->configured) return result(env, FAILED_PRECONDITION, "encoder not configured", NULL);
    Bytes out = {0}, p = {0};
    put(&p, "iamf", 4);
    put8(&p, e->profile);
    put8(&p, e->profile);
    obu(&out, OBU_SEQUENCE_HEADER, &p, -1);

    p.size = 0;
    leb128(&p, e->codec_config_id);
    put(&p, "ipcm", 4);
    leb128(&p, e->samples_per_frame);
    put16be(&p, 0); /* audio_roll_distance */
    put8(&p, e->little_endian ? 1 : 0);
    put8(&p, e->sample_size);
    put32be(&p, e->sample_rate);
    obu(&out, OBU_CODEC_CONFIG, &p, -1);

    p.size = 0;
    leb128(&p, e->element_id);
    put8(&p, 1 << 5); /* scene based */
    leb128(&p, e->codec_config_id);
    leb128(&p, e->channels);
    for (int i = 0; i < e->channels; i++) leb128(&p, e->substream_ids[i]);
    leb128(&p, 0); /* no parameters */
    leb128(&p, 0); /* ambisonics mode: mono */
    put8(&p, e->channels);
    put8(&p, e->channels);
    for (int i = 0; i < e->channels; i++) put8(&p, e->mapping[i]);
    obu(&out, OBU_AUDIO_ELEMENT, &p, -1);

    jobject r = result(env, OK, "", &out);
    free(p.data);
    free(out.data);
    return r;
}

JNIEXPORT jstring JNICALL FN(iamfEncoderGetVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "iamf_encoder_jni stand-in 1.0 (LPCM)");
}

JNIEXPORT void JNICALL FN(iamfEncoderRelease)(JNIEnv *env, jclass cls, jlong handle) {
    Encoder *e = (Encoder *) (intptr_t) handle;
    if (!e) return;
    free(e->pending.data);
    free(e);
}
