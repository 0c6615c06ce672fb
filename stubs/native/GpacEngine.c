/*
 * Stand-in for the product's GPAC engine library (libGpacEngine.so), which is not available: the
 * JNI functions that jp.co.draratro.hes.spatial.av.tool.plugin.local.gpac.Gpac declares. It writes
 * what it is given into a simple container file instead of an MP4 or IAMF+MP4 file: big-endian
 * boxes [u32 size including the 8-byte head][4-char type][payload].
 *   Muxer (GpacVideoMuxer's meaning of the arguments):
 *     "GPMX" the codec MIME; "trak" u32 width, u32 height, csd-0+csd-1; "ornt" u32 degrees,
 *     u32 width, u32 height; "smpl" u64 ptsUs, u8 flags (1 key frame, 2 end of stream), the
 *     sample's bytes; "done" u32 sample count (finish). Abort deletes the file.
 *   muxIamfWithMp4: "GPMX" "iamf+mp4" and the options, "iamf" the audio file, "mp4v" the video
 *     file, "done" u32 2; progress 0..100 to Gpac.notifyProgress(int); a cancel deletes the file.
 * Errors: create gives 0, the others a negative value (mux: 1 bad input/output, 2 cancelled).
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_jp_co_draratro_hes_spatial_av_tool_plugin_local_gpac_Gpac_##name

typedef struct {
    FILE *file;
    char *path;
    int hasTrack;
    int ended;
    uint32_t samples;
} Muxer;

static volatile int muxCancelled = 0;

static void put32(unsigned char *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static int writeBox(FILE *f, const char *type, const void *head, size_t headLen, const void *data, size_t len) {
    unsigned char box[8];
    put32(box, (uint32_t) (8 + headLen + len));
    memcpy(box + 4, type, 4);
    if (fwrite(box, 1, 8, f) != 8) return -1;
    if (headLen && fwrite(head, 1, headLen, f) != headLen) return -1;
    if (len && fwrite(data, 1, len, f) != len) return -1;
    return 0;
}

static void freeMuxer(Muxer *m) {
    if (m->file) fclose(m->file);
    free(m->path);
    free(m);
}

JNIEXPORT jlong JNICALL FN(nativeMuxerCreate)(JNIEnv *env, jobject self, jstring url, jstring mime) {
    if (url == NULL || mime == NULL) return 0;
    const char *path = (*env)->GetStringUTFChars(env, url, NULL);
    const char *type = (*env)->GetStringUTFChars(env, mime, NULL);
    Muxer *m = calloc(1, sizeof(Muxer));
    m->path = strdup(path);
    m->file = fopen(path, "wb");
    if (m->file == NULL || writeBox(m->file, "GPMX", NULL, 0, type, strlen(type)) != 0) {
        freeMuxer(m);
        m = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, url, path);
    (*env)->ReleaseStringUTFChars(env, mime, type);
    return (jlong) (intptr_t) m;
}

JNIEXPORT jint JNICALL FN(nativeMuxerAddVideoTrack)(JNIEnv *env, jobject self, jlong handle, jbyteArray csd,
                                                   jint width, jint height, jstring mime) {
    Muxer *m = (Muxer *) (intptr_t) handle;
    jsize len = csd == NULL ? 0 : (*env)->GetArrayLength(env, csd);
    if (m == NULL || m->hasTrack || len == 0 || width <= 0 || height <= 0) return -1;
    unsigned char head[8];
    put32(head, (uint32_t) width);
    put32(head + 4, (uint32_t) height);
    jbyte *bytes = (*env)->GetByteArrayElements(env, csd, NULL);
    int status = writeBox(m->file, "trak", head, 8, bytes, (size_t) len);
    (*env)->ReleaseByteArrayElements(env, csd, bytes, JNI_ABORT);
    if (status != 0) return -1;
    m->hasTrack = 1;
    return 0;
}

/* trackIndex is, as GpacVideoMuxer passes it, the offset of the sample in the buffer. */
JNIEXPORT jint JNICALL FN(nativeMuxerWriteSample)(JNIEnv *env, jobject self, jlong handle, jobject buffer,
                                                 jint offset, jint size, jlong ptsUs, jboolean key, jboolean eos) {
    Muxer *m = (Muxer *) (intptr_t) handle;
    if (m == NULL || !m->hasTrack || m->ended || buffer == NULL || offset < 0 || size < 0) return -1;
    unsigned char *data = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    jbyteArray array = NULL;
    jbyte *elements = NULL;
    if (data == NULL) { /* a heap buffer: its backing array from arrayOffset */
        jclass cls = (*env)->GetObjectClass(env, buffer);
        array = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, cls, "array", "()[B"));
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return -1; }
        jint base = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
        capacity = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, cls, "capacity", "()I"));
        elements = (*env)->GetByteArrayElements(env, array, NULL);
        data = (unsigned char *) elements + base;
    }
    int status = -1;
    if ((jlong) offset + size <= capacity) {
        unsigned char head[9];
        put32(head, (uint32_t) ((uint64_t) ptsUs >> 32));
        put32(head + 4, (uint32_t) ptsUs);
        head[8] = (key ? 1 : 0) | (eos ? 2 : 0);
        status = writeBox(m->file, "smpl", head, 9, data + offset, (size_t) size);
    }
    if (elements) (*env)->ReleaseByteArrayElements(env, array, elements, JNI_ABORT);
    if (status != 0) return -1;
    m->samples++;
    m->ended = eos ? 1 : 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(nativeMuxerSetOrientation)(JNIEnv *env, jobject self, jlong handle, jint degrees,
                                                    jint width, jint height) {
    Muxer *m = (Muxer *) (intptr_t) handle;
    if (m == NULL || degrees < 0 || degrees > 270 || degrees % 90 != 0) return -1;
    unsigned char head[12];
    put32(head, (uint32_t) degrees);
    put32(head + 4, (uint32_t) width);
    put32(head + 8, (uint32_t) height);
    return writeBox(m->file, "ornt", head, 12, NULL, 0);
}

JNIEXPORT jint JNICALL FN(nativeMuxerFinish)(JNIEnv *env, jobject self, jlong handle) {
    Muxer *m = (Muxer *) (intptr_t) handle;
    if (m == NULL) return -1;
    unsigned char head[4];
    put32(head, m->samples);
    int status = m->hasTrack && m->samples > 0 ? writeBox(m->file, "done", head, 4, NULL, 0) : -1;
    if (fclose(m->file) != 0) status = -1;
    m->file = NULL;
    if (status != 0) remove(m->path);
    freeMuxer(m);
    return status;
}

JNIEXPORT void JNICALL FN(nativeMuxerAbort)(JNIEnv *env, jobject self, jlong handle) {
    Muxer *m = (Muxer *) (intptr_t) handle;
    if (m == NULL) return;
    fclose(m->file);
    m->file = NULL;
    remove(m->path);
    freeMuxer(m);
}

/* Copies one input file into a box, reporting progress over all bytes; 1 on error, 2 on cancel. */
static int copyBox(JNIEnv *env, jclass gpac, jmethodID notify, FILE *out, const char *type, const char *path,
                   long *done, long total, int *lastProgress) {
    FILE *in = fopen(path, "rb");
    if (in == NULL) return 1;
    fseek(in, 0, SEEK_END);
    long len = ftell(in);
    fseek(in, 0, SEEK_SET);
    unsigned char box[8];
    put32(box, (uint32_t) (8 + len));
    memcpy(box + 4, type, 4);
    int status = fwrite(box, 1, 8, out) == 8 ? 0 : 1;
    char chunk[65536];
    size_t n;
    while (status == 0 && (n = fread(chunk, 1, sizeof chunk, in)) > 0) {
        if (muxCancelled) { status = 2; break; }
        if (fwrite(chunk, 1, n, out) != n) { status = 1; break; }
        *done += (long) n;
        int progress = total > 0 ? (int) (*done * 100 / total) : 100;
        if (progress != *lastProgress) {
            *lastProgress = progress;
            (*env)->CallStaticVoidMethod(env, gpac, notify, progress);
        }
    }
    fclose(in);
    return status;
}

static long fileLength(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return -1;
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    fclose(f);
    return len;
}

JNIEXPORT jint JNICALL FN(muxIamfWithMp4)(JNIEnv *env, jobject self, jstring audio, jstring video, jstring output,
                                         jstring command) {
    if (audio == NULL || video == NULL || output == NULL) return 1;
    muxCancelled = 0;
    jclass gpac = (*env)->GetObjectClass(env, self);
    jmethodID notify = (*env)->GetStaticMethodID(env, gpac, "notifyProgress", "(I)V");
    const char *audioPath = (*env)->GetStringUTFChars(env, audio, NULL);
    const char *videoPath = (*env)->GetStringUTFChars(env, video, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, output, NULL);
    const char *options = command == NULL ? "" : (*env)->GetStringUTFChars(env, command, NULL);
    long audioLen = fileLength(audioPath), videoLen = fileLength(videoPath);
    int status = 1;
    FILE *out = audioLen < 0 || videoLen < 0 ? NULL : fopen(outPath, "wb");
    if (out != NULL) {
        char kind[512];
        snprintf(kind, sizeof kind, "iamf+mp4%s%s", options[0] ? " " : "", options);
        long done = 0;
        int lastProgress = -1;
        status = writeBox(out, "GPMX", NULL, 0, kind, strlen(kind)) == 0 ? 0 : 1;
        if (status == 0) status = copyBox(env, gpac, notify, out, "iamf", audioPath, &done, audioLen + videoLen, &lastProgress);
        if (status == 0) status = copyBox(env, gpac, notify, out, "mp4v", videoPath, &done, audioLen + videoLen, &lastProgress);
        unsigned char head[4];
        put32(head, 2);
        if (status == 0 && writeBox(out, "done", head, 4, NULL, 0) != 0) status = 1;
        if (fclose(out) != 0 && status == 0) status = 1;
        if (status != 0) remove(outPath);
    }
    (*env)->ReleaseStringUTFChars(env, audio, audioPath);
    (*env)->ReleaseStringUTFChars(env, video, videoPath);
    (*env)->ReleaseStringUTFChars(env, output, outPath);
    if (command != NULL) (*env)->ReleaseStringUTFChars(env, command, options);
    return status;
}

JNIEXPORT void JNICALL FN(cancelMuxIamfWithMp4)(JNIEnv *env, jobject self) {
    muxCancelled = 1;
}
