#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <librtmp/rtmp.h>

#define FN(n) Java_com_telveno_livestream_JNIInterface_##n

typedef struct Node { struct Node *next; uint32_t ts, size; uint8_t type; char buf[]; } Node;
typedef struct { Node *head, *tail; int count, limit; } Queue;

static pthread_mutex_t mtx = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cond = PTHREAD_COND_INITIALIZER;
static Queue aq, vq;
static RTMP *rtmp;
static pthread_t sender;
static int running, failed, is_adts, asc_sent, vhdr_len;
static char url[2048];
static uint8_t vhdr[1024];

/* Node whose body follows RTMP_MAX_HEADER_SIZE bytes of room that RTMP_SendPacket writes into. */
static Node *node_new(uint8_t type, uint32_t ts, uint32_t size)
{
    Node *n = malloc(sizeof(Node) + RTMP_MAX_HEADER_SIZE + size);
    n->next = NULL; n->type = type; n->ts = ts; n->size = size;
    return n;
}
#define BODY(n) ((uint8_t *)(n)->buf + RTMP_MAX_HEADER_SIZE)

static void clear(Queue *q)
{
    while (q->head) { Node *n = q->head; q->head = n->next; free(n); }
    q->tail = NULL; q->count = 0;
}

static int push(Queue *q, Node *n, int check)
{
    pthread_mutex_lock(&mtx);
    int ok = !failed && (!check || q->count < q->limit);
    if (ok) {
        if (q->tail) q->tail->next = n; else q->head = n;
        q->tail = n; q->count++;
        pthread_cond_signal(&cond);
    }
    pthread_mutex_unlock(&mtx);
    if (!ok) free(n);
    return ok ? 0 : -1;
}

static Node *pop(Queue *q)
{
    Node *n = q->head;
    q->head = n->next;
    if (!q->head) q->tail = NULL;
    q->count--;
    return n;
}

static void *send_loop(void *arg)
{
    (void)arg;
    pthread_mutex_lock(&mtx);
    while (running) {
        if (!aq.head && !vq.head) { pthread_cond_wait(&cond, &mtx); continue; }
        Node *n = pop(!vq.head || (aq.head && aq.head->ts <= vq.head->ts) ? &aq : &vq);
        pthread_mutex_unlock(&mtx);
        RTMPPacket p = {0};
        p.m_headerType = RTMP_PACKET_SIZE_LARGE;
        p.m_packetType = n->type;
        p.m_nChannel = n->type == RTMP_PACKET_TYPE_AUDIO ? 4 : 6;
        p.m_nTimeStamp = n->ts;
        p.m_nInfoField2 = rtmp->m_stream_id;
        p.m_nBodySize = n->size;
        p.m_body = (char *)BODY(n);
        int ok = RTMP_SendPacket(rtmp, &p, 0);
        free(n);
        pthread_mutex_lock(&mtx);
        if (!ok) { failed = 1; clear(&aq); clear(&vq); break; }
    }
    pthread_mutex_unlock(&mtx);
    return NULL;
}

JNIEXPORT jboolean JNICALL FN(rtmp_1test)(JNIEnv *env, jclass c, jstring jurl)
{
    const char *s = (*env)->GetStringUTFChars(env, jurl, NULL);
    char *u = strdup(s);
    (*env)->ReleaseStringUTFChars(env, jurl, s);
    RTMP *r = RTMP_Alloc();
    RTMP_Init(r);
    int ok = RTMP_SetupURL(r, u) && RTMP_Connect(r, NULL);
    RTMP_Close(r);
    RTMP_Free(r);
    free(u);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL FN(rtmp_1set_1output_1url)(JNIEnv *env, jclass c, jint has_video, jint stats, jint has_audio, jint adts, jstring jurl)
{
    const char *s = (*env)->GetStringUTFChars(env, jurl, NULL);
    pthread_mutex_lock(&mtx);
    snprintf(url, sizeof url, "%s", s);
    is_adts = adts;
    asc_sent = vhdr_len = failed = 0;
    clear(&aq); clear(&vq);
    pthread_mutex_unlock(&mtx);
    (*env)->ReleaseStringUTFChars(env, jurl, s);
    return 0;
}

JNIEXPORT jint JNICALL FN(rtmp_1set_1buffering_1limits)(JNIEnv *env, jclass c, jint audio, jint video)
{
    aq.limit = audio;
    vq.limit = video;
    return 0;
}

JNIEXPORT jint JNICALL FN(rtmp_1open)(JNIEnv *env, jclass c)
{
    if (rtmp) return -1;
    rtmp = RTMP_Alloc();
    RTMP_Init(rtmp);
    if (!RTMP_SetupURL(rtmp, url)) { RTMP_Free(rtmp); rtmp = NULL; failed = 1; return -2; }
    RTMP_EnableWrite(rtmp);
    if (!RTMP_Connect(rtmp, NULL) || !RTMP_ConnectStream(rtmp, 0)) {
        RTMP_Close(rtmp); RTMP_Free(rtmp); rtmp = NULL; failed = 1; return -3;
    }
    running = 1;
    pthread_create(&sender, NULL, send_loop, NULL);
    return 0;
}

JNIEXPORT jint JNICALL FN(rtmp_1close)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&mtx);
    int was = running;
    running = 0;
    failed = 1;
    clear(&aq); clear(&vq);
    pthread_cond_signal(&cond);
    pthread_mutex_unlock(&mtx);
    if (was) pthread_join(sender, NULL);
    if (rtmp) { RTMP_Close(rtmp); RTMP_Free(rtmp); rtmp = NULL; }
    return 0;
}

JNIEXPORT jint JNICALL FN(get_1rtmp_1audio_1queue_1size)(JNIEnv *env, jclass c) { return aq.count; }

JNIEXPORT jint JNICALL FN(get_1rtmp_1video_1queue_1size)(JNIEnv *env, jclass c) { return vq.count; }

/* Start of the next NAL unit after an Annex-B start code at or after p, or end. */
static const uint8_t *next_nal(const uint8_t *p, const uint8_t *end)
{
    for (; p + 3 <= end; p++)
        if (!p[0] && !p[1] && p[2] == 1) return p + 3;
    return end;
}

JNIEXPORT jint JNICALL FN(rtmp_1write_1rtmp_1video)(JNIEnv *env, jclass c, jbyteArray in, jint len, jlong pts)
{
    jbyte *d = (*env)->GetByteArrayElements(env, in, NULL);
    const uint8_t *end = (uint8_t *)d + len, *sps = NULL, *pps = NULL;
    int sps_len = 0, pps_len = 0, key = 0, ret = 0;
    Node *f = node_new(RTMP_PACKET_TYPE_VIDEO, (uint32_t)pts, 5 + len + len / 3);
    uint8_t *o = BODY(f) + 5;
    for (const uint8_t *p = next_nal((uint8_t *)d, end), *q; p < end; p = q) {
        q = next_nal(p, end);
        const uint8_t *e = q < end ? q - 3 : end;
        while (e > p && !e[-1]) e--;
        int n = e - p, t = n ? p[0] & 0x1f : 0;
        if (t == 7) { sps = p; sps_len = n; }
        else if (t == 8) { pps = p; pps_len = n; }
        else if (n && t != 9) {
            key |= t == 5;
            o[0] = n >> 24; o[1] = n >> 16; o[2] = n >> 8; o[3] = n;
            memcpy(o + 4, p, n);
            o += 4 + n;
        }
    }
    if (sps && pps && sps_len >= 4 && 16 + sps_len + pps_len <= (int)sizeof vhdr) {
        uint8_t h[sizeof vhdr], *x = h;
        memcpy(x, "\x17\0\0\0\0\1", 6); x += 6;
        memcpy(x, sps + 1, 3); x += 3;
        *x++ = 0xff; *x++ = 0xe1; *x++ = sps_len >> 8; *x++ = sps_len;
        memcpy(x, sps, sps_len); x += sps_len;
        *x++ = 1; *x++ = pps_len >> 8; *x++ = pps_len;
        memcpy(x, pps, pps_len); x += pps_len;
        int hl = x - h;
        if (hl != vhdr_len || memcmp(h, vhdr, hl)) {
            Node *s = node_new(RTMP_PACKET_TYPE_VIDEO, (uint32_t)pts, hl);
            memcpy(BODY(s), h, hl);
            ret = push(&vq, s, 0);
            memcpy(vhdr, h, hl);
            vhdr_len = hl;
        }
    }
    (*env)->ReleaseByteArrayElements(env, in, d, JNI_ABORT);
    f->size = o - BODY(f);
    if (f->size == 5) { free(f); return ret; }
    memcpy(BODY(f), key ? "\x17\1\0\0\0" : "\x27\1\0\0\0", 5);
    return ret < 0 ? (free(f), ret) : push(&vq, f, 1);
}

JNIEXPORT jint JNICALL FN(rtmp_1write_1rtmp_1audio)(JNIEnv *env, jclass c, jbyteArray in, jint len, jlong pts)
{
    uint8_t *d = (uint8_t *)(*env)->GetByteArrayElements(env, in, NULL), *p = d;
    int ret = 0;
    if (is_adts && len >= 7 && p[0] == 0xff && (p[1] & 0xf0) == 0xf0) {
        if (!asc_sent) {
            int aot = (p[2] >> 6) + 1, sfi = (p[2] >> 2) & 15, ch = ((p[2] & 1) << 2) | (p[3] >> 6);
            Node *s = node_new(RTMP_PACKET_TYPE_AUDIO, (uint32_t)pts, 4);
            memcpy(BODY(s), "\xaf\0", 2);
            BODY(s)[2] = aot << 3 | sfi >> 1;
            BODY(s)[3] = (sfi & 1) << 7 | ch << 3;
            ret = push(&aq, s, 0);
            asc_sent = 1;
        }
        int h = (p[1] & 1) ? 7 : 9;
        p += h; len -= h;
    }
    int cfg = !asc_sent;
    Node *f = node_new(RTMP_PACKET_TYPE_AUDIO, (uint32_t)pts, 2 + len);
    BODY(f)[0] = 0xaf;
    BODY(f)[1] = !cfg;
    memcpy(BODY(f) + 2, p, len);
    (*env)->ReleaseByteArrayElements(env, in, (jbyte *)d, JNI_ABORT);
    asc_sent = 1;
    return ret < 0 ? (free(f), ret) : push(&aq, f, !cfg);
}
