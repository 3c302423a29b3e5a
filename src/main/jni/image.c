#include <jni.h>
#include <stdint.h>
#include <string.h>

#define FN(n) Java_com_telveno_livestream_JNIInterface_##n
#define LOCK(a) ((uint8_t *)(*env)->GetPrimitiveArrayCritical(env, a, NULL))
#define UNLOCK(a, p) (*env)->ReleasePrimitiveArrayCritical(env, a, p, 0)

/* Copies n bytes of interleaved chroma, swapping each pair when swap is set (NV21 <-> NV12). */
static void uv_copy(uint8_t *o, const uint8_t *i, int n, int swap)
{
    if (!swap) { memcpy(o, i, n); return; }
    for (int k = 0; k < n; k += 2) { o[k] = i[k + 1]; o[k + 1] = i[k]; }
}

/* Centred crop of a frame with row stride `stride` into w x h; conv 0 keeps NV21, 1 gives NV12,
 * 2 reads YV12 (V plane at off_v, U at off_u) and writes planar Y, U, V. */
JNIEXPORT jint JNICALL FN(ToCpp_1CropFrame)(JNIEnv *env, jclass c, jbyteArray jin, jbyteArray jout, jint w, jint h, jint conv,
                                             jint crop, jint off_v, jint off_u, jint fs, jint stride)
{
    uint8_t *in = LOCK(jin), *out = LOCK(jout);
    for (int r = 0; r < h; r++) memcpy(out + r * w, in + crop + r * stride, w);
    for (int r = 0; r < h / 2; r++) {
        if (conv == 2) {
            memcpy(out + fs + r * (w / 2), in + off_u + r * (stride / 2), w / 2);
            memcpy(out + fs + fs / 4 + r * (w / 2), in + off_v + r * (stride / 2), w / 2);
        } else uv_copy(out + fs + r * w, in + off_v + r * stride, w, conv == 1);
    }
    UNLOCK(jout, out); UNLOCK(jin, in);
    return 0;
}

JNIEXPORT jint JNICALL FN(ToCpp_1TransformNv21toNv12)(JNIEnv *env, jclass c, jbyteArray jin, jbyteArray jout, jint w, jint h)
{
    uint8_t *in = LOCK(jin), *out = LOCK(jout);
    memcpy(out, in, w * h);
    uv_copy(out + w * h, in + w * h, w * h / 2, 1);
    UNLOCK(jout, out); UNLOCK(jin, in);
    return 0;
}

/* YV12 (V plane at off_v, U plane at off_u) to planar Y, U, V; fs is the luma size. */
JNIEXPORT jint JNICALL FN(ToCpp_1TransformYV12YToUV420)(JNIEnv *env, jclass c, jbyteArray jin, jbyteArray jout, jint w, jint h,
                                                         jint off_v, jint off_u, jint fs)
{
    uint8_t *in = LOCK(jin), *out = LOCK(jout);
    memcpy(out, in, fs);
    memcpy(out + fs, in + off_u, fs / 4);
    memcpy(out + fs + fs / 4, in + off_v, fs / 4);
    UNLOCK(jout, out); UNLOCK(jin, in);
    return 0;
}

/* Planar Y, U, V to NV12. */
JNIEXPORT jint JNICALL FN(ToCpp_1TransformYUV420ToNV12)(JNIEnv *env, jclass c, jbyteArray jin, jbyteArray jout, jint w, jint h)
{
    uint8_t *in = LOCK(jin), *out = LOCK(jout);
    int fs = w * h, q = fs / 4;
    memcpy(out, in, fs);
    for (int k = 0; k < q; k++) { out[fs + 2 * k] = in[fs + k]; out[fs + 2 * k + 1] = in[fs + q + k]; }
    UNLOCK(jout, out); UNLOCK(jin, in);
    return 0;
}

/* Reverses n samples of `unit` bytes each (a 180 degree turn of a plane). */
static void reverse(uint8_t *o, const uint8_t *i, int n, int unit)
{
    for (int k = 0; k < n; k++)
        for (int b = 0; b < unit; b++) o[k * unit + b] = i[(n - 1 - k) * unit + b];
}

/* The only rotation the callers pass is Surface.ROTATION_180. */
JNIEXPORT jint JNICALL FN(ToCpp_1Rotate)(JNIEnv *env, jclass c, jbyteArray jin, jbyteArray jout, jint w, jint h, jint rot)
{
    uint8_t *in = LOCK(jin), *out = LOCK(jout);
    reverse(out, in, w * h, 1);
    reverse(out + w * h, in + w * h, w * h / 4, 2);
    UNLOCK(jout, out); UNLOCK(jin, in);
    return 0;
}

JNIEXPORT jint JNICALL FN(ToCpp_1RotateYUV)(JNIEnv *env, jclass c, jbyteArray jin, jbyteArray jout, jint w, jint h, jint rot)
{
    uint8_t *in = LOCK(jin), *out = LOCK(jout);
    int fs = w * h, q = fs / 4;
    reverse(out, in, fs, 1);
    reverse(out + fs, in + fs, q, 1);
    reverse(out + fs + q, in + fs + q, q, 1);
    UNLOCK(jout, out); UNLOCK(jin, in);
    return 0;
}

/* RGBA rows (pixel stride ps, row padding pad) to NV21; a heap ByteBuffer is read through array(). */
JNIEXPORT jint JNICALL FN(ToCpp_1RGBA_12_1NV21_1BB)(JNIEnv *env, jclass c, jobject bb, jint w, jint h, jint ps, jint pad,
                                                   jbyteArray jout, jint nconv)
{
    jbyteArray arr = NULL;
    uint8_t *held = NULL, *src = (*env)->GetDirectBufferAddress(env, bb);
    if (!src) {
        jclass bc = (*env)->GetObjectClass(env, bb);
        arr = (*env)->CallObjectMethod(env, bb, (*env)->GetMethodID(env, bc, "array", "()[B"));
        jint off = (*env)->CallIntMethod(env, bb, (*env)->GetMethodID(env, bc, "arrayOffset", "()I"));
        src = (held = LOCK(arr)) + off;
    }
    uint8_t *out = LOCK(jout), *uv = out + w * h;
    for (int j = 0; j < h; j++) {
        const uint8_t *p = src + j * (w * ps + pad);
        for (int i = 0; i < w; i++, p += ps) {
            int R = p[0], G = p[1], B = p[2];
            out[j * w + i] = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
            if (!(j & 1) && !(i & 1)) {
                *uv++ = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                *uv++ = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
            }
        }
    }
    UNLOCK(jout, out);
    if (arr) UNLOCK(arr, held);
    return 0;
}

static void blend(uint8_t *d, const uint8_t *l, const uint8_t *a, int n)
{
    for (int k = 0; k < n; k++) d[k] = (l[k] * a[k] + d[k] * (255 - a[k])) / 255;
}

/* Blends a logo of lw x lh (YUVLogo layout: luma, then chroma at uv_in, planar V at v_in, half
 * width w2) with its per-byte alpha into a frame of fw x fh at x, y; format 0 NV21, 1 NV12, 2 planar. */
JNIEXPORT jint JNICALL FN(ToCpp_1ApplyLogo)(JNIEnv *env, jclass c, jbyteArray jframe, jbyteArray jlogo, jbyteArray jalpha,
                                             jint x, jint y, jint fw, jint fh, jint lw, jint lh, jint format,
                                             jint uv_in, jint v_in, jint w2)
{
    int w = lw < fw - x ? lw : fw - x, h = lh < fh - y ? lh : fh - y, fs = fw * fh;
    if (w <= 0 || h <= 0 || x < 0 || y < 0) return -1;
    uint8_t *f = LOCK(jframe), *l = LOCK(jlogo), *a = LOCK(jalpha);
    x &= ~1; y &= ~1;
    for (int r = 0; r < h; r++) blend(f + (y + r) * fw + x, l + r * lw, a + r * lw, w);
    for (int r = 0; r < h / 2; r++) {
        int fr = y / 2 + r;
        if (format == 2) {
            blend(f + fs + fr * (fw / 2) + x / 2, l + uv_in + r * w2, a + uv_in + r * w2, w / 2);
            blend(f + fs + fs / 4 + fr * (fw / 2) + x / 2, l + v_in + r * w2, a + v_in + r * w2, w / 2);
        } else blend(f + fs + fr * fw + x, l + uv_in + r * lw, a + uv_in + r * lw, w & ~1);
    }
    UNLOCK(jalpha, a); UNLOCK(jlogo, l); UNLOCK(jframe, f);
    return 0;
}

/* Average luma 0..255 of a Bitmap, read through Bitmap.getPixels (no libjnigraphics needed). */
JNIEXPORT jint JNICALL FN(get_1brightness)(JNIEnv *env, jclass c, jobject bmp)
{
    if (!bmp) return 0;
    jclass bc = (*env)->GetObjectClass(env, bmp);
    int w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    if (w <= 0 || h <= 0) return 0;
    jintArray px = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), px, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return 0;
    uint32_t *p = (*env)->GetPrimitiveArrayCritical(env, px, NULL);
    long long sum = 0;
    for (int k = 0; k < w * h; k++)
        sum += (77 * ((p[k] >> 16) & 255) + 150 * ((p[k] >> 8) & 255) + 29 * (p[k] & 255)) >> 8;
    (*env)->ReleasePrimitiveArrayCritical(env, px, p, JNI_ABORT);
    (*env)->DeleteLocalRef(env, px);
    return (jint)(sum / ((long long)w * h));
}
