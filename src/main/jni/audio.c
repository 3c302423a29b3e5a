#include <jni.h>

/* 16-bit samples to little-endian bytes; returns the chunk's last sample, which the caller keeps
 * and passes back as `last` with the next chunk. */
JNIEXPORT jshort JNICALL Java_com_telveno_livestream_JNIInterface_ToCpp_1PcmShort2Byte(JNIEnv *env, jclass c, jshortArray jin,
                                                                                      jbyteArray jout, jint len, jshort last)
{
    jshort *in = (*env)->GetPrimitiveArrayCritical(env, jin, NULL);
    jbyte *out = (*env)->GetPrimitiveArrayCritical(env, jout, NULL);
    for (int k = 0; k < len; k++) {
        out[2 * k] = (jbyte)in[k];
        out[2 * k + 1] = (jbyte)(in[k] >> 8);
    }
    if (len > 0) last = in[len - 1];
    (*env)->ReleasePrimitiveArrayCritical(env, jout, out, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, jin, in, JNI_ABORT);
    return last;
}
