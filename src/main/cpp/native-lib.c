/*
 * The app's native library "native-lib" (com.rendadex.potracelib.PotraceClass): tracing a grey
 * map with potrace, and zlib compression of print data.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <potracelib.h>
#include <zlib.h>

#define BM_WORDBITS (8 * (int) sizeof(potrace_word))

typedef struct {
    char *text;
    size_t length;
    size_t capacity;
} text_buffer;

static void text_append(text_buffer *buffer, const char *format, ...) {
    char piece[96];
    va_list args;
    va_start(args, format);
    int n = vsnprintf(piece, sizeof(piece), format, args);
    va_end(args);
    if (buffer->length + n + 1 > buffer->capacity) {
        buffer->capacity = (buffer->capacity + n + 1) * 2;
        buffer->text = realloc(buffer->text, buffer->capacity);
    }
    memcpy(buffer->text + buffer->length, piece, n + 1);
    buffer->length += n;
}

/*
 * grey is a width x height map, ink 255 and background 0. The result is a header line, then one
 * line per traced path: "M x,y", then "L x,y" or "C x1,y1 x2,y2 x3,y3" per segment, then "Z".
 */
JNIEXPORT jstring JNICALL
Java_com_rendadex_potracelib_PotraceClass_garyMapToPath(JNIEnv *env, jclass clazz, jint width, jint height,
                                                        jintArray grey) {
    jint *pixels = (*env)->GetIntArrayElements(env, grey, NULL);
    int dy = (width + BM_WORDBITS - 1) / BM_WORDBITS;
    potrace_bitmap_t bitmap = {width, height, dy, calloc((size_t) dy * height, sizeof(potrace_word))};
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            if (pixels[y * width + x] > 127) {
                bitmap.map[y * dy + x / BM_WORDBITS] |= ((potrace_word) 1) << (BM_WORDBITS - 1 - x % BM_WORDBITS);
            }
        }
    }
    (*env)->ReleaseIntArrayElements(env, grey, pixels, JNI_ABORT);

    potrace_param_t *param = potrace_param_default();
    potrace_state_t *state = potrace_trace(param, &bitmap);
    text_buffer buffer = {NULL, 0, 0};
    int count = 0;
    if (state != NULL && state->status == POTRACE_STATUS_OK) {
        for (potrace_path_t *p = state->plist; p != NULL; p = p->next) {
            count++;
        }
    }
    text_append(&buffer, "potrace %d\n", count);
    if (count > 0) {
        for (potrace_path_t *p = state->plist; p != NULL; p = p->next) {
            potrace_curve_t *curve = &p->curve;
            int n = curve->n;
            text_append(&buffer, "M %f,%f", curve->c[n - 1][2].x, curve->c[n - 1][2].y);
            for (int i = 0; i < n; i++) {
                potrace_dpoint_t *c = curve->c[i];
                if (curve->tag[i] == POTRACE_CORNER) {
                    text_append(&buffer, " L %f,%f", c[1].x, c[1].y);
                    text_append(&buffer, " L %f,%f", c[2].x, c[2].y);
                } else {
                    text_append(&buffer, " C %f,%f", c[0].x, c[0].y);
                    text_append(&buffer, " %f,%f", c[1].x, c[1].y);
                    text_append(&buffer, " %f,%f", c[2].x, c[2].y);
                }
            }
            text_append(&buffer, " Z\n");
        }
    }
    if (state != NULL) {
        potrace_state_free(state);
    }
    potrace_param_free(param);
    free(bitmap.map);
    jstring result = (*env)->NewStringUTF(env, buffer.text);
    free(buffer.text);
    return result;
}

/*
 * The data as a zlib stream, which the engraver inflates.
 */
JNIEXPORT jbyteArray JNICALL
Java_com_rendadex_potracelib_PotraceClass_MiniZCompress(JNIEnv *env, jclass clazz, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *input = (*env)->GetByteArrayElements(env, data, NULL);
    uLongf compressedLength = compressBound(length);
    Bytef *compressed = malloc(compressedLength);
    int status = compress2(compressed, &compressedLength, (const Bytef *) input, length, Z_DEFAULT_COMPRESSION);
    (*env)->ReleaseByteArrayElements(env, data, input, JNI_ABORT);
    jbyteArray result = NULL;
    if (status == Z_OK) {
        result = (*env)->NewByteArray(env, (jsize) compressedLength);
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) compressedLength, (const jbyte *) compressed);
    }
    free(compressed);
    return result;
}
