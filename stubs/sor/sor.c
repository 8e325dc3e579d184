/*
 * Stand-in for the native "sor" library behind the SWIG classes in com.obbetec.fnms2.sor, written for
 * this project. Only natives that the app's calls reach exist.
 * A SORAPI keeps its parameters, points (unsigned 16-bit), copies of its events and extra info, and
 * reads/writes Telcordia SR-4731 OTDR files: version 2 is written, versions 2 and 1 are read.
 * Integers in the file are little-endian; distances are one-way times in 100 ps units.
 * The "SorApiExt" block keeps the exact values that the standard fields round.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_obbetec_fnms2_sor_sorjavaJNI_##name
#define LIGHT 299792458.0

typedef struct { double event_mt, start_mt, end_mt, atten_coeff, loss, reflectance; int eve_type; } Ev;

typedef struct {
    double ior, sd, e2e_start, e2e_loss;
    int range, wl, pw, avt;
    uint16_t *pts; int npts, ptcap;
    Ev *ev; int nev, evcap;
    char **kv; int nkv; /* key, value, key, value, ... */
} Sor;

typedef struct { uint8_t *d; size_t len, cap; int err; } Buf; /* the ByteBuffer and the file writer */
typedef struct { const uint8_t *p; size_t len, pos; int err; } Rd;

#define SOR(p) ((Sor *)(intptr_t)(p))
#define BUF(p) ((Buf *)(intptr_t)(p))

static char *dupstr(const char *s) {
    size_t n = strlen(s) + 1;
    char *d = malloc(n);
    if (d) memcpy(d, s, n);
    return d;
}

static void sor_clear(Sor *s) {
    int i;
    for (i = 0; i < s->nkv; i++) free(s->kv[i]);
    free(s->kv); free(s->pts); free(s->ev);
    memset(s, 0, sizeof *s);
}

/* p enlarged to hold need items (or NULL, p left as it was) */
static void *grow(void *p, int *cap, int need, size_t size) {
    int n = *cap ? *cap : 64;
    if (need <= *cap) return p;
    while (n < need) n *= 2;
    if ((p = realloc(p, (size_t)n * size)) != NULL) *cap = n;
    return p;
}

static int put_kv(Sor *s, const char *k, const char *v) {
    int i;
    char *nv = dupstr(v), *nk, **q = NULL;
    if (!nv) return 0;
    for (i = 0; i < s->nkv; i += 2)
        if (!strcmp(s->kv[i], k)) { free(s->kv[i + 1]); s->kv[i + 1] = nv; return 1; }
    if (!(nk = dupstr(k)) || !(q = realloc(s->kv, (size_t)(s->nkv + 2) * sizeof *q))) {
        free(nk); free(nv); return 0;
    }
    s->kv = q;
    s->kv[s->nkv++] = nk; s->kv[s->nkv++] = nv;
    return 1;
}

static const char *get_kv(const Sor *s, const char *k) {
    int i;
    for (i = 0; i < s->nkv; i += 2) if (!strcmp(s->kv[i], k)) return s->kv[i + 1];
    return "";
}

/* metres per 100 ps of one-way travel */
static double tfac(double ior) { return LIGHT / (ior > 0 ? ior : 1.0) * 1e-10; }

static int32_t to_i32(double v) {
    if (v != v) return 0;
    if (v >= 2147483647.0) return INT32_MAX;
    if (v <= -2147483648.0) return INT32_MIN;
    return (int32_t)floor(v + 0.5);
}

static int16_t to_i16(double v) {
    int32_t i = to_i32(v);
    return (int16_t)(i > 32767 ? 32767 : i < -32768 ? -32768 : i);
}

/* ---- writing ---- */

static void w_raw(Buf *w, const void *s, size_t n) {
    if (w->err) return;
    if (w->len + n > w->cap) {
        size_t c = w->cap ? w->cap * 2 : 4096;
        uint8_t *d;
        while (c < w->len + n) c *= 2;
        if (!(d = realloc(w->d, c))) { w->err = 1; return; }
        w->d = d; w->cap = c;
    }
    memcpy(w->d + w->len, s, n);
    w->len += n;
}

static void w_le(Buf *w, uint64_t v, int n) {
    uint8_t b[8];
    int i;
    for (i = 0; i < n; i++) b[i] = (uint8_t)(v >> (8 * i));
    w_raw(w, b, (size_t)n);
}

static void w_str(Buf *w, const char *s) { w_raw(w, s, strlen(s) + 1); }
static void w_16(Buf *w, int v) { w_le(w, (uint16_t)v, 2); }
static void w_32(Buf *w, int32_t v) { w_le(w, (uint32_t)v, 4); }
static void w_f64(Buf *w, double v) { uint64_t u; memcpy(&u, &v, 8); w_le(w, u, 8); }

static void patch32(Buf *w, size_t pos, uint32_t v) {
    int i;
    if (!w->err) for (i = 0; i < 4; i++) w->d[pos + i] = (uint8_t)(v >> (8 * i));
}

static unsigned crc16(const uint8_t *d, size_t n) { /* CRC-16/CCITT-FALSE */
    unsigned c = 0xFFFF;
    int k;
    while (n--) {
        c ^= (unsigned)*d++ << 8;
        for (k = 0; k < 8; k++) c = ((c << 1) ^ (c & 0x8000 ? 0x1021 : 0)) & 0xFFFF;
    }
    return c;
}

enum { GEN, SUP, FXD, KEY, DAT, EXT, CKS, NBLK };
static const char *const BLK[NBLK] = {
    "GenParams", "SupParams", "FxdParams", "KeyEvents", "DataPts", "SorApiExt", "Cksum"
};

static const char *ev_code(const Ev *e) {
    switch (e->eve_type) {
    case 0: return e->reflectance != 0 ? "1E9999" : "0E9999";
    case 2: return "1F9999";
    case 3: return "2F9999";
    default: return "0F9999";
    }
}

static Buf *make_raw(const Sor *s) {
    Buf *w = calloc(1, sizeof(Buf));
    int ids[NBLK], nb = 0, i, j;
    size_t szpos[NBLK], msize = 12;
    double f = tfac(s->ior);
    const char *st = get_kv(s, "ForceStartIdx");
    if (!w) return NULL;
    for (i = 0; i < NBLK; i++)
        if (i != KEY || s->nev > 0) { /* an empty KeyEvents block trips other readers */
            ids[nb++] = i;
            msize += strlen(BLK[i]) + 7;
        }
    w_str(w, "Map"); w_16(w, 200); w_32(w, (int32_t)msize); w_16(w, nb + 1);
    for (i = 0; i < nb; i++) {
        w_str(w, BLK[ids[i]]); w_16(w, 200);
        szpos[i] = w->len; w_32(w, 0);
    }
    for (i = 0; i < nb; i++) {
        size_t start = w->len;
        w_str(w, BLK[ids[i]]);
        switch (ids[i]) {
        case GEN:
            w_raw(w, "EN", 2); w_str(w, ""); w_str(w, ""); w_16(w, 652); w_16(w, s->wl);
            w_str(w, ""); w_str(w, ""); w_str(w, ""); w_raw(w, "BC", 2); w_32(w, 0); w_32(w, 0);
            w_str(w, ""); w_str(w, "");
            break;
        case SUP:
            w_str(w, "sor stand-in"); for (j = 0; j < 4; j++) w_str(w, ""); w_str(w, "1.0"); w_str(w, "");
            break;
        case FXD:
            w_le(w, (uint32_t)time(NULL), 4); w_raw(w, "mt", 2); w_16(w, to_i16(s->wl * 10.0));
            w_32(w, *st ? to_i32((atof(st) - 1) * s->sd / f) : 0); w_32(w, 0);
            w_16(w, 1); w_16(w, s->pw); w_32(w, to_i32(s->sd / f * 1e4)); w_32(w, s->npts);
            w_32(w, to_i32(s->ior * 1e5)); w_16(w, 800); w_32(w, 0);
            w_16(w, s->avt * 10); w_32(w, to_i32(s->range / f)); w_32(w, 0); w_32(w, 0);
            w_16(w, 0); w_16(w, 1000); w_16(w, 0); w_16(w, 200); w_16(w, 65000); w_16(w, 3000);
            w_raw(w, "ST", 2); for (j = 0; j < 4; j++) w_32(w, 0);
            break;
        case KEY:
            w_16(w, s->nev);
            for (j = 0; j < s->nev; j++) {
                const Ev *e = &s->ev[j];
                w_16(w, j + 1); w_32(w, to_i32(e->start_mt / f)); w_16(w, to_i16(e->atten_coeff * 1000));
                w_16(w, to_i16(e->loss * 1000)); w_32(w, to_i32(e->reflectance * 1000));
                w_raw(w, ev_code(e), 6); w_raw(w, "LS", 2);
                w_32(w, 0); w_32(w, to_i32(e->start_mt / f)); w_32(w, to_i32(e->end_mt / f));
                w_32(w, 0); w_32(w, 0); w_str(w, " ");
            }
            /* the app keeps the fibre length in end_to_end_start: the span from marker 1 to 2 */
            w_32(w, to_i32(s->e2e_loss * 1000)); w_32(w, 0); w_32(w, to_i32(s->e2e_start / f));
            w_16(w, 0); w_32(w, 0); w_32(w, 0);
            break;
        case DAT:
            w_32(w, s->npts); w_16(w, 1); w_32(w, s->npts); w_16(w, 1000);
            for (j = 0; j < s->npts; j++) w_16(w, s->pts[j]);
            break;
        case EXT:
            w_16(w, 1); w_16(w, s->nkv / 2);
            for (j = 0; j < s->nkv; j++) w_str(w, s->kv[j]);
            w_f64(w, s->ior); w_f64(w, s->sd); w_f64(w, s->e2e_start); w_f64(w, s->e2e_loss);
            w_16(w, s->nev);
            for (j = 0; j < s->nev; j++) {
                const Ev *e = &s->ev[j];
                w_f64(w, e->event_mt); w_f64(w, e->start_mt); w_f64(w, e->end_mt);
                w_f64(w, e->loss); w_f64(w, e->reflectance); w_f64(w, e->atten_coeff);
            }
            break;
        case CKS: /* its own size goes into the map before the sum is taken */
            patch32(w, szpos[i], (uint32_t)(w->len + 2 - start));
            w_16(w, w->err ? 0 : (int)crc16(w->d, w->len));
            break;
        }
        patch32(w, szpos[i], (uint32_t)(w->len - start));
    }
    if (w->err) w->len = 0;
    return w;
}

/* ---- reading: every read is bounds-checked; a short read sets err and yields 0 ---- */

static uint64_t r_le(Rd *r, int n) {
    uint64_t v = 0;
    int i;
    if (r->err || r->len - r->pos < (size_t)n) { r->err = 1; return 0; }
    for (i = 0; i < n; i++) v |= (uint64_t)r->p[r->pos + i] << (8 * i);
    r->pos += (size_t)n;
    return v;
}

static int r_i16(Rd *r) { return (int16_t)(uint16_t)r_le(r, 2); }
static unsigned r_u16(Rd *r) { return (unsigned)r_le(r, 2); }
static int32_t r_i32(Rd *r) { return (int32_t)(uint32_t)r_le(r, 4); }
static double r_f64(Rd *r) { uint64_t u = r_le(r, 8); double v; memcpy(&v, &u, 8); return v; }

static void r_skip(Rd *r, size_t n) {
    if (r->err || r->len - r->pos < n) r->err = 1; else r->pos += n;
}

static const char *r_str(Rd *r) {
    const uint8_t *z;
    const char *s = (const char *)r->p + r->pos;
    if (r->err || !(z = memchr(r->p + r->pos, 0, r->len - r->pos))) { r->err = 1; return ""; }
    r->pos = (size_t)(z - r->p) + 1;
    return s;
}

/* replaces bytes that are not modified UTF-8 with '?', so NewStringUTF gets valid input */
static void fix_utf(char *s) {
    unsigned char *p = (unsigned char *)s;
    while (*p) {
        int n = *p < 0x80 ? 0 : (*p & 0xE0) == 0xC0 ? 1 : (*p & 0xF0) == 0xE0 ? 2 : -1, k;
        for (k = 1; k <= n && (p[k] & 0xC0) == 0x80; k++) {}
        if (n < 0 || k <= n) *p++ = '?'; else p += n + 1;
    }
}

static int add_ev(Sor *s, const Ev *e) {
    Ev *q = grow(s->ev, &s->evcap, s->nev + 1, sizeof(Ev));
    if (!q) return 0;
    s->ev = q;
    s->ev[s->nev++] = *e;
    return 1;
}

static int parse(Sor *s, const uint8_t *d, size_t len) {
    Rd m = { d, len, 0, 0 }, b[NBLK];
    int v2 = len >= 4 && !memcmp(d, "Map", 4), nb, i, j, n, have[NBLK] = { 0 };
    int32_t msize, bsize;
    double f;
    size_t off;
    if (v2) m.pos = 4;
    r_u16(&m); msize = r_i32(&m); nb = r_i16(&m);
    if (m.err || msize < (int32_t)m.pos || (size_t)msize > len) return 0;
    m.len = (size_t)msize;
    for (off = (size_t)msize, i = 1; i < nb && off < len; i++, off += (size_t)bsize) {
        const char *name = r_str(&m);
        r_u16(&m); bsize = r_i32(&m);
        if (m.err || bsize <= 0) return 0;
        for (j = 0; j < NBLK; j++)
            if (!have[j] && !strcmp(name, BLK[j])) { /* unknown blocks are skipped */
                Rd r = { d + off, len - off < (size_t)bsize ? len - off : (size_t)bsize, 0, 0 };
                if (v2) r_str(&r);
                b[j] = r; have[j] = 1;
            }
    }
    if (!have[FXD] || !have[DAT]) return 0;
    {   /* FxdParams; v1 lacks AOD and AT */
        Rd *r = &b[FXD];
        int aw, tpw, at = 0;
        int32_t ds, gi, ar;
        r_skip(r, 6); aw = r_i16(r); r_skip(r, v2 ? 8 : 4);
        tpw = r_i16(r);
        if (tpw < 1) return 0;
        s->pw = r_i16(r); r_skip(r, 2 * (size_t)(tpw - 1));
        ds = r_i32(r); r_skip(r, 4 * (size_t)(tpw - 1));
        n = r_i32(r); r_skip(r, 4 * (size_t)(tpw - 1));
        gi = r_i32(r); r_skip(r, 6);
        if (v2) at = (int)r_u16(r);
        ar = r_i32(r);
        if (r->err) return 0;
        s->ior = gi / 1e5;
        f = tfac(s->ior);
        s->sd = ds * f * 1e-4;
        s->range = to_i32(ar ? ar * f : n * s->sd);
        s->avt = (at + 5) / 10;
        s->wl = aw > 2000 ? aw / 10 : aw;
    }
    if (have[GEN]) {
        Rd *r = &b[GEN];
        int wl;
        r_skip(r, 2); r_str(r); r_str(r);
        if (v2) r_skip(r, 2);
        wl = r_i16(r);
        if (r->err) return 0;
        if (wl > 0) s->wl = wl;
    }
    if (have[KEY]) {
        Rd *r = &b[KEY];
        n = r_i16(r);
        for (i = 0; i < n && !r->err; i++) {
            Ev e;
            const uint8_t *code;
            memset(&e, 0, sizeof e);
            r_skip(r, 2);
            e.start_mt = e.event_mt = e.end_mt = r_i32(r) * f;
            e.atten_coeff = r_i16(r) / 1000.0; e.loss = r_i16(r) / 1000.0; e.reflectance = r_i32(r) / 1000.0;
            code = r->p + r->pos;
            r_skip(r, 8);
            if (v2) { r_skip(r, 8); j = r_i32(r); if (j > 0) e.end_mt = j * f; r_skip(r, 8); }
            r_str(r);
            if (r->err) return 0;
            e.eve_type = code[1] == 'E' || code[1] == 'D' ? 0 : code[0] == '1' ? 2 : code[0] == '2' ? 3 : 1;
            if (!add_ev(s, &e)) return 0;
        }
        s->e2e_loss = r_i32(r) / 1000.0;
        j = r_i32(r);
        s->e2e_start = ((double)r_i32(r) - j) * f;
        if (r->err) return 0;
    }
    {
        Rd *r = &b[DAT];
        int sf;
        r_skip(r, 4);
        if (r_i16(r) < 1) return 0;
        n = r_i32(r); sf = r_i16(r);
        if (r->err || n < 0 || (size_t)n > (r->len - r->pos) / 2) return 0;
        if (n && !(s->pts = grow(s->pts, &s->ptcap, n, sizeof(uint16_t)))) return 0;
        for (i = 0; i < n; i++) {
            double p = (double)r_u16(r) * (sf > 0 ? sf : 1000) / 1000.0;
            s->pts[i] = (uint16_t)(p > 65535 ? 65535 : floor(p + 0.5));
        }
        s->npts = n;
    }
    if (have[EXT]) {
        Rd *r = &b[EXT];
        r_u16(r);
        n = (int)r_u16(r);
        for (i = 0; i < n && !r->err; i++) {
            char *k = dupstr(r_str(r)), *v = dupstr(r_str(r));
            int ok = k && v && !r->err;
            if (ok) { fix_utf(k); fix_utf(v); ok = put_kv(s, k, v); }
            free(k); free(v);
            if (!ok) return 0;
        }
        s->ior = r_f64(r); s->sd = r_f64(r); s->e2e_start = r_f64(r); s->e2e_loss = r_f64(r);
        n = r_i16(r);
        for (i = 0; i < n; i++) {
            Ev t, *e = i < s->nev ? &s->ev[i] : &t;
            e->event_mt = r_f64(r); e->start_mt = r_f64(r); e->end_mt = r_f64(r);
            e->loss = r_f64(r); e->reflectance = r_f64(r); e->atten_coeff = r_f64(r);
        }
        if (r->err) return 0;
    }
    return 1;
}

/* ---- JNI: SORAPI ---- */

JNI(jlong, new_1SORAPI)(JNIEnv *env, jclass c) { return (jlong)(intptr_t)calloc(1, sizeof(Sor)); }

JNI(void, delete_1SORAPI)(JNIEnv *env, jclass c, jlong p) {
    if (p) { sor_clear(SOR(p)); free(SOR(p)); }
}

JNI(void, SORAPI_1reset)(JNIEnv *env, jclass c, jlong p, jobject o) { if (p) sor_clear(SOR(p)); }

#define SOR_PROP(jt, field, name) \
    JNI(void, SORAPI_1##name##_1_1SWIG_10)(JNIEnv *env, jclass c, jlong p, jobject o, jt v) { \
        if (p) SOR(p)->field = v; } \
    JNI(jt, SORAPI_1##name##_1_1SWIG_11)(JNIEnv *env, jclass c, jlong p, jobject o) { \
        return p ? SOR(p)->field : 0; }

SOR_PROP(jdouble, ior, IOR)
SOR_PROP(jdouble, sd, sample_1distance)
SOR_PROP(jint, range, scan_1range)
SOR_PROP(jint, wl, wave_1length)
SOR_PROP(jint, pw, pulse_1width)
SOR_PROP(jint, avt, aver_1time)
SOR_PROP(jdouble, e2e_loss, end_1to_1end_1loss)
SOR_PROP(jdouble, e2e_start, end_1to_1end_1start)

JNI(jint, SORAPI_1sample_1cnt)(JNIEnv *env, jclass c, jlong p, jobject o) { return p ? SOR(p)->npts : 0; }

JNI(jboolean, SORAPI_1add_1point)(JNIEnv *env, jclass c, jlong p, jobject o, jshort v) {
    Sor *s = SOR(p);
    uint16_t *q = s ? grow(s->pts, &s->ptcap, s->npts + 1, sizeof(uint16_t)) : NULL;
    if (!q) return JNI_FALSE;
    s->pts = q;
    s->pts[s->npts++] = (uint16_t)v; /* the app's values exceed 32767 and arrive wrapped */
    return JNI_TRUE;
}

JNI(jint, SORAPI_1get_1point)(JNIEnv *env, jclass c, jlong p, jobject o, jint i) {
    return p && i >= 0 && i < SOR(p)->npts ? SOR(p)->pts[i] : 0;
}

JNI(jint, SORAPI_1put_1extra_1info)(JNIEnv *env, jclass c, jlong p, jobject o, jstring k, jstring v) {
    const char *ks, *vs;
    int ok = 0;
    if (!p || !k || !(ks = (*env)->GetStringUTFChars(env, k, NULL))) return 0;
    vs = v ? (*env)->GetStringUTFChars(env, v, NULL) : NULL;
    if (vs || !v) ok = put_kv(SOR(p), ks, vs ? vs : "");
    if (vs) (*env)->ReleaseStringUTFChars(env, v, vs);
    (*env)->ReleaseStringUTFChars(env, k, ks);
    return ok;
}

JNI(jstring, SORAPI_1get_1extra_1info)(JNIEnv *env, jclass c, jlong p, jobject o, jstring k) {
    const char *ks, *v = "";
    if (p && k && (ks = (*env)->GetStringUTFChars(env, k, NULL))) {
        v = get_kv(SOR(p), ks);
        (*env)->ReleaseStringUTFChars(env, k, ks);
    }
    return (*env)->NewStringUTF(env, v);
}

JNI(jint, SORAPI_1event_1cnt)(JNIEnv *env, jclass c, jlong p, jobject o) { return p ? SOR(p)->nev : 0; }

JNI(jboolean, SORAPI_1add_1event)(JNIEnv *env, jclass c, jlong p, jobject o, jlong e, jobject eo) {
    return p && e && add_ev(SOR(p), (const Ev *)(intptr_t)e) ? JNI_TRUE : JNI_FALSE;
}

/* Java owns the result, so it is always a fresh copy (zeroed for a bad index) */
JNI(jlong, SORAPI_1get_1event)(JNIEnv *env, jclass c, jlong p, jobject o, jint i) {
    Ev *e = calloc(1, sizeof(Ev));
    if (e && p && i >= 0 && i < SOR(p)->nev) *e = SOR(p)->ev[i];
    return (jlong)(intptr_t)e;
}

JNI(jlong, SORAPI_1make_1rawdata)(JNIEnv *env, jclass c, jlong p, jobject o) {
    Sor empty;
    memset(&empty, 0, sizeof empty);
    return (jlong)(intptr_t)make_raw(p ? SOR(p) : &empty);
}

/* on failure the SORAPI is left empty */
JNI(jboolean, SORAPI_1load_1rawdata_1_1SWIG_10)(JNIEnv *env, jclass c, jlong p, jobject o, jlong b, jobject bo) {
    if (!p) return JNI_FALSE;
    sor_clear(SOR(p));
    if (b && BUF(b)->len && parse(SOR(p), BUF(b)->d, BUF(b)->len)) return JNI_TRUE;
    sor_clear(SOR(p));
    return JNI_FALSE;
}

/* a failed write leaves no file, since the app judges success by the file's existence */
JNI(jboolean, SORAPI_1save)(JNIEnv *env, jclass c, jlong p, jobject o, jstring path, jlong b, jobject bo) {
    const char *ps;
    FILE *fp;
    int ok;
    if (!b || !path || !(ps = (*env)->GetStringUTFChars(env, path, NULL))) return JNI_FALSE;
    if ((fp = fopen(ps, "wb")) != NULL) {
        ok = fwrite(BUF(b)->d, 1, BUF(b)->len, fp) == BUF(b)->len;
        if (fclose(fp) != 0) ok = 0;
        if (!ok) remove(ps);
    } else ok = 0;
    (*env)->ReleaseStringUTFChars(env, path, ps);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* the file's bytes; an unreadable file gives an empty buffer */
JNI(jlong, SORAPI_1load)(JNIEnv *env, jclass c, jlong p, jobject o, jstring path) {
    Buf *w = calloc(1, sizeof(Buf));
    const char *ps;
    FILE *fp;
    if (!w || !path || !(ps = (*env)->GetStringUTFChars(env, path, NULL))) return (jlong)(intptr_t)w;
    if ((fp = fopen(ps, "rb")) != NULL) {
        uint8_t tmp[8192];
        size_t n;
        while ((n = fread(tmp, 1, sizeof tmp, fp)) > 0) w_raw(w, tmp, n);
        if (ferror(fp) || w->err) w->len = 0;
        fclose(fp);
    }
    (*env)->ReleaseStringUTFChars(env, path, ps);
    return (jlong)(intptr_t)w;
}

/* ---- JNI: EventType, ByteBuffer ---- */

JNI(jlong, new_1EventType)(JNIEnv *env, jclass c) { return (jlong)(intptr_t)calloc(1, sizeof(Ev)); }

JNI(void, delete_1EventType)(JNIEnv *env, jclass c, jlong p) { free((Ev *)(intptr_t)p); }

#define EV_PROP(jt, field, name) \
    JNI(void, EventType_1##name##_1set)(JNIEnv *env, jclass c, jlong p, jobject o, jt v) { \
        if (p) ((Ev *)(intptr_t)p)->field = v; } \
    JNI(jt, EventType_1##name##_1get)(JNIEnv *env, jclass c, jlong p, jobject o) { \
        return p ? ((Ev *)(intptr_t)p)->field : 0; }

EV_PROP(jdouble, event_mt, event_1mt)
EV_PROP(jdouble, start_mt, start_1mt)
EV_PROP(jdouble, end_mt, end_1mt)
EV_PROP(jdouble, atten_coeff, atten_1coeff)
EV_PROP(jdouble, loss, loss)
EV_PROP(jdouble, reflectance, reflectance)
EV_PROP(jint, eve_type, eve_1type)

JNI(void, delete_1ByteBuffer)(JNIEnv *env, jclass c, jlong p) {
    if (p) { free(BUF(p)->d); free(BUF(p)); }
}
