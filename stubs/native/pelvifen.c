/*
 * Stand-in for libpelvifen.so, the native SIP/VoIP engine behind PelvifenCore, which cannot be
 * had. It is an in-memory SIP "loopback": accounts added to one module reach each other by
 * extension on the same server; nothing is sent on a network and no audio or video is processed.
 * Everything it reports is computed from what the Java side handed it, and its events go back
 * through PelvifenCore's private On* methods on the calling thread (see shared/ENGINE.md).
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

/* From libpelvifenMedia.so: the record behind a NativeCapturerObserver. */
void *pmedia_capturer_new(void);
long pmedia_capturer_frames(void *record);

enum {
    kOK = 0, ENotInitialized = -1001, EAccountNotFound = -1010, ESipServerEmpty = -1011,
    ESipExtensionEmpty = -1012, EAccountExists = -1013, ECallNotFound = -1020, EDestinationEmpty = -1021,
    ECallState = -1022, EDtmfSymbol = -1023, EFileNotFound = -1030, EFileNotCreated = -1031,
    ENothingToStop = -1032, ESubscrNotFound = -1040, EConferenceCalls = -1050, EMicPermRequired = -1111
};
enum { RegSuccess = 0, RegRemoved = 2, RegInProgress = 3 };
enum { SubscrCreated = 0, SubscrDestroyed = 2 };
enum { PlayerStarted = 0, PlayerStopped = 1 };
enum { NetLost = 0, NetRestored = 1, NetSwitched = 2 };
enum { Calling = 1, Ringing, Connected };

/* A data object's record (com.pelvifen.PelvifenData): texts and numbers by field index.
 * IniData: text homeFolder, dns; numbers hasIpv4, hasIpv6. AccData: text sipServer, sipExtension.
 * DestData: text toExt; numbers fromAccId, videoCall. SubscrData: text toExt; number fromAccId.
 * MsgData: text toExt, body; number fromAccId. VideoData: numbers width, height, framerate. */
typedef struct { char *text[2]; int number[3]; } Record;

#define MAX_ACCOUNTS 64
#define MAX_CALLS 256
#define MAX_SUBSCRS 64
#define URI_SIZE 320

typedef struct { int id, registered; char server[128], ext[128]; } Account;

typedef struct {
    int id, accId, peer, incoming, state, offerVideo, video, hold, muteMic, muteCam;
    int dtmfSent, conference, upgradeRequested, player;
    char from[URI_SIZE], to[URI_SIZE];
    FILE *record;
    jobject sink;
} Call;

typedef struct { int id, accId; char ext[128]; } Subscr;

typedef struct {
    JNIEnv *env;
    jobject core;
    int initialized, hasIpv4, hasIpv6, width, height, framerate;
    char home[1024], dns[1024];
    int nextAccount, nextCall, nextPlayer, nextSubscr, nextMessage;
    Account accounts[MAX_ACCOUNTS];
    Call calls[MAX_CALLS];
    Subscr subscrs[MAX_SUBSCRS];
    void *capturer;
} Module;

#define MODULE Module *m = (Module *)(intptr_t)module; m->env = env
#define NEED_INIT if (!m->initialized) return ENotInitialized
#define FIND_CALL(c, id) Call *c = find_call(m, id); if (!c) return ECallNotFound

static const char *text(Record *r, int field) { return r->text[field] ? r->text[field] : ""; }

static void copy_jstring(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (!s) return;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static jstring jstr(Module *m, const char *s) { return (*m->env)->NewStringUTF(m->env, s); }

static void set_out(JNIEnv *env, jobject out, int value) {
    (*env)->SetIntField(env, out, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, out), "value", "I"), value);
}

/* Calls PelvifenCore's private On<name> method. */
static void event(Module *m, const char *name, const char *sig, ...) {
    JNIEnv *env = m->env;
    va_list args;
    va_start(args, sig);
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, m->core), name, sig);
    (*env)->CallVoidMethodV(env, m->core, method, args);
    va_end(args);
}

static void log_line(Module *m, const char *fmt, ...) {
    char path[1100];
    size_t len = strlen(m->home);
    snprintf(path, sizeof path, "%s%spelvifen.log", m->home, len && m->home[len - 1] == '/' ? "" : "/");
    FILE *f = fopen(path, "a");
    if (!f) return;
    va_list args;
    va_start(args, fmt);
    vfprintf(f, fmt, args);
    va_end(args);
    fputc('\n', f);
    fclose(f);
}

static Account *find_account(Module *m, int id) {
    for (int i = 0; id > 0 && i < MAX_ACCOUNTS; i++) if (m->accounts[i].id == id) return &m->accounts[i];
    return NULL;
}

static Account *find_registered(Module *m, const char *server, const char *ext) {
    for (int i = 0; i < MAX_ACCOUNTS; i++) {
        Account *a = &m->accounts[i];
        if (a->id && a->registered && !strcmp(a->server, server) && !strcmp(a->ext, ext)) return a;
    }
    return NULL;
}

static Call *find_call(Module *m, int id) {
    for (int i = 0; id > 0 && i < MAX_CALLS; i++) if (m->calls[i].id == id) return &m->calls[i];
    return NULL;
}

static Call *add_call(Module *m, int id, int accId) {
    Call *c = NULL;
    for (int i = 0; !c && i < MAX_CALLS; i++) if (!m->calls[i].id) c = &m->calls[i];
    if (!c) return NULL;
    memset(c, 0, sizeof *c);
    c->id = id;
    c->accId = accId;
    return c;
}

static void free_call(Module *m, Call *c) {
    if (c->record) fclose(c->record);
    if (c->sink) (*m->env)->DeleteGlobalRef(m->env, c->sink);
    memset(c, 0, sizeof *c);
}

static void end_call(Module *m, Call *c, int status) {
    int id = c->id;
    free_call(m, c);
    event(m, "OnCallTerminated", "(II)V", id, status);
}

/* Ends both sides of a dialog. */
static void end_dialog(Module *m, Call *c, int status) {
    Call *peer = find_call(m, c->peer);
    end_call(m, c, status);
    if (peer) end_call(m, peer, status);
}

/* LOCAL (1) if this side holds, REMOTE (2) if its peer holds, both (3). */
static int hold_state(Module *m, Call *c) {
    Call *peer = find_call(m, c->peer);
    return (c->hold ? 1 : 0) | (peer && peer->hold ? 2 : 0);
}

static void connect_calls(Module *m, Call *a, Call *b) {
    a->state = b->state = Connected;
    event(m, "OnCallConnected", "(ILjava/lang/String;Ljava/lang/String;Z)V", a->id, jstr(m, a->from), jstr(m, a->to), a->video);
    event(m, "OnCallConnected", "(ILjava/lang/String;Ljava/lang/String;Z)V", b->id, jstr(m, b->from), jstr(m, b->to), b->video);
}

static void set_uris(Call *c, Account *from, const char *toExt) {
    snprintf(c->from, URI_SIZE, "sip:%s@%s", from->ext, from->server);
    snprintf(c->to, URI_SIZE, "sip:%s@%s", toExt, from->server);
}

/* Sends the INVITE of call c from account a: the registered account with that extension on the
 * same server rings, else the call ends with 404. */
static void ring(Module *m, Call *c, Account *a, const char *toExt) {
    set_uris(c, a, toExt);
    Account *callee = find_registered(m, a->server, toExt);
    Call *in = callee ? add_call(m, ++m->nextCall, callee->id) : NULL;
    if (!in) {
        end_call(m, c, 404);
        return;
    }
    c->state = Calling;
    event(m, "OnCallProceeding", "(ILjava/lang/String;)V", c->id, jstr(m, "180 Ringing"));
    in->incoming = 1;
    in->state = Ringing;
    in->offerVideo = c->offerVideo;
    in->peer = c->id;
    c->peer = in->id;
    memcpy(in->from, c->from, URI_SIZE);
    memcpy(in->to, c->to, URI_SIZE);
    event(m, "OnCallIncoming", "(IIZLjava/lang/String;Ljava/lang/String;)V", in->id, callee->id, in->offerVideo,
          jstr(m, in->from), jstr(m, in->to));
    event(m, "OnRingerState", "(Z)V", JNI_TRUE);
}

/* Checks the fields an account needs and that no other account has the same server and
 * extension (whose id then goes to *existing). */
static int check_account(Module *m, Record *r, int selfId, int *existing) {
    if (!*text(r, 0)) return ESipServerEmpty;
    if (!*text(r, 1)) return ESipExtensionEmpty;
    for (int i = 0; i < MAX_ACCOUNTS; i++) {
        Account *a = &m->accounts[i];
        if (a->id && a->id != selfId && !strcmp(a->server, text(r, 0)) && !strcmp(a->ext, text(r, 1))) {
            *existing = a->id;
            return EAccountExists;
        }
    }
    return kOK;
}

static void reg_state(Module *m, Account *a, int state, const char *response) {
    event(m, "OnAccountRegState", "(IILjava/lang/String;)V", a->id, state, jstr(m, response));
}

/* The peak of the 16-bit PCM samples of a RIFF/WAVE file, scaled 0..100; 0 for other files. */
static int wav_peak(FILE *f) {
    unsigned char head[12], chunk[8], fmt[16], sample[2];
    int pcm16 = 0;
    if (fread(head, 1, 12, f) != 12 || memcmp(head, "RIFF", 4) || memcmp(head + 8, "WAVE", 4)) return 0;
    while (fread(chunk, 1, 8, f) == 8) {
        uint32_t size = chunk[4] | chunk[5] << 8 | chunk[6] << 16 | (uint32_t)chunk[7] << 24;
        if (!memcmp(chunk, "fmt ", 4) && size >= 16 && fread(fmt, 1, 16, f) == 16) {
            pcm16 = fmt[0] == 1 && fmt[1] == 0 && fmt[14] == 16;
            size -= 16;
        } else if (!memcmp(chunk, "data", 4)) {
            int peak = 0;
            for (uint32_t i = 0; pcm16 && i + 1 < size && fread(sample, 1, 2, f) == 2; i += 2) {
                int v = abs((int16_t)(sample[0] | sample[1] << 8));
                if (v > peak) peak = v;
            }
            return peak * 100 / 32767;
        }
        fseek(f, size + (size & 1), SEEK_CUR);
    }
    return 0;
}

static void put_le(unsigned char *p, uint32_t value, int bytes) {
    for (int i = 0; i < bytes; i++) p[i] = (unsigned char)(value >> (8 * i));
}

/* The extension in "sip:ext@server", "ext@server" or "ext". */
static void extension_of(const char *uri, char *ext, size_t size) {
    if (!strncasecmp(uri, "sip:", 4)) uri += 4;
    snprintf(ext, size, "%.*s", (int)strcspn(uri, "@"), uri);
}

static const char *remote_ext(Module *m, Call *c) {
    Call *peer = find_call(m, c->peer);
    Account *a = peer ? find_account(m, peer->accId) : NULL;
    return a ? a->ext : "";
}

/* ---- data records ---- */

JNIEXPORT jlong JNICALL Java_com_pelvifen_PelvifenData_nativeCreate(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)calloc(1, sizeof(Record));
}

JNIEXPORT void JNICALL Java_com_pelvifen_PelvifenData_nativeSetText(JNIEnv *env, jclass cls, jlong handle, jint field, jstring value) {
    Record *r = (Record *)(intptr_t)handle;
    free(r->text[field]);
    r->text[field] = NULL;
    if (!value) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    r->text[field] = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL Java_com_pelvifen_PelvifenData_nativeSetNumber(JNIEnv *env, jclass cls, jlong handle, jint field, jint value) {
    ((Record *)(intptr_t)handle)->number[field] = value;
}

/* ---- module ---- */

JNIEXPORT jlong JNICALL Java_com_pelvifen_PelvifenCore_module_1Create(JNIEnv *env, jobject core) {
    Module *m = calloc(1, sizeof(Module));
    m->core = (*env)->NewGlobalRef(env, core);
    m->width = 640; m->height = 480; m->framerate = 15;
    return (jlong)(intptr_t)m;
}

JNIEXPORT jboolean JNICALL Java_com_pelvifen_PelvifenCore_module_1IsInitialized(JNIEnv *env, jobject core, jlong module) {
    MODULE;
    return m->initialized ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_module_1Initialize(JNIEnv *env, jobject core, jlong module, jlong ini,
        jobject encoderFactory, jobject decoderFactory) {
    MODULE;
    Record *r = (Record *)(intptr_t)ini;
    if (m->initialized) return kOK;
    snprintf(m->home, sizeof m->home, "%s", text(r, 0));
    for (char *p = m->home + 1; *p; p++) {
        if (*p != '/') continue;
        *p = 0;
        mkdir(m->home, 0755);
        *p = '/';
    }
    mkdir(m->home, 0755);
    snprintf(m->dns, sizeof m->dns, "%s", text(r, 1));
    m->hasIpv4 = r->number[0];
    m->hasIpv6 = r->number[1];
    m->initialized = 1;
    log_line(m, "Initialized: dns:%s ipv4:%d ipv6:%d", m->dns, m->hasIpv4, m->hasIpv6);
    /* There is no licence: the stand-in always runs in trial mode. */
    event(m, "OnTrialModeNotified", "()V");
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_module_1UnInitialize(JNIEnv *env, jobject core, jlong module) {
    MODULE;
    NEED_INIT;
    for (int i = 0; i < MAX_CALLS; i++) free_call(m, &m->calls[i]);
    memset(m->accounts, 0, sizeof m->accounts);
    memset(m->subscrs, 0, sizeof m->subscrs);
    m->initialized = 0;
    return kOK;
}

JNIEXPORT jstring JNICALL Java_com_pelvifen_PelvifenCore_module_1HomeFolder(JNIEnv *env, jobject core, jlong module) {
    MODULE;
    return jstr(m, m->initialized ? m->home : "");
}

JNIEXPORT jstring JNICALL Java_com_pelvifen_PelvifenCore_module_1Version(JNIEnv *env, jobject core, jlong module) {
    return (*env)->NewStringUTF(env, "1.0.0-standin");
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_module_1VersionCode(JNIEnv *env, jobject core, jlong module) {
    return 10000;
}

JNIEXPORT void JNICALL Java_com_pelvifen_PelvifenCore_module_1WriteLog(JNIEnv *env, jobject core, jlong module, jstring message) {
    MODULE;
    char line[4096];
    if (!m->initialized) return;
    copy_jstring(env, message, line, sizeof line);
    log_line(m, "%s", line);
}

JNIEXPORT void JNICALL Java_com_pelvifen_PelvifenCore_module_1SetNetworkDetails(JNIEnv *env, jobject core, jlong module, jlong ini,
        jstring dns, jboolean hasIpv4, jboolean hasIpv6) {
    Record *r = (Record *)(intptr_t)ini;
    char buf[1024];
    copy_jstring(env, dns, buf, sizeof buf);
    free(r->text[1]);
    r->text[1] = strdup(buf);
    r->number[0] = hasIpv4;
    r->number[1] = hasIpv6;
}

JNIEXPORT void JNICALL Java_com_pelvifen_PelvifenCore_module_1HandleNetworkChanges(JNIEnv *env, jobject core, jlong module,
        jstring name, jint state, jstring dns, jboolean hasIpv4, jboolean hasIpv6) {
    MODULE;
    char netName[256];
    if (!m->initialized) return;
    copy_jstring(env, name, netName, sizeof netName);
    copy_jstring(env, dns, m->dns, sizeof m->dns);
    m->hasIpv4 = hasIpv4;
    m->hasIpv6 = hasIpv6;
    log_line(m, "Network changed: %s state:%d dns:%s ipv4:%d ipv6:%d", netName, state, m->dns, hasIpv4, hasIpv6);
    for (int i = 0; i < MAX_ACCOUNTS; i++) {
        Account *a = &m->accounts[i];
        if (!a->id || !a->registered) continue;
        if (state == NetRestored || state == NetSwitched) reg_state(m, a, RegSuccess, "200 OK");
        else if (state == NetLost) reg_state(m, a, RegInProgress, "Network lost");
    }
}

JNIEXPORT jstring JNICALL Java_com_pelvifen_PelvifenCore_getErrorText(JNIEnv *env, jobject core, jint code) {
    const char *t;
    switch (code) {
        case kOK: t = "Success"; break;
        case ENotInitialized: t = "Module not initialized"; break;
        case EAccountNotFound: t = "Account not found"; break;
        case ESipServerEmpty: t = "SIP server is empty"; break;
        case ESipExtensionEmpty: t = "SIP extension is empty"; break;
        case EAccountExists: t = "Account already exists"; break;
        case ECallNotFound: t = "Call not found"; break;
        case EDestinationEmpty: t = "Destination is empty"; break;
        case ECallState: t = "Call is not in the state this command needs"; break;
        case EDtmfSymbol: t = "DTMF symbol not supported"; break;
        case EFileNotFound: t = "File not found"; break;
        case EFileNotCreated: t = "File can't be created"; break;
        case ENothingToStop: t = "Nothing to stop"; break;
        case ESubscrNotFound: t = "Subscription not found"; break;
        case EConferenceCalls: t = "A conference needs two connected calls"; break;
        case EMicPermRequired: t = "Microphone permission required"; break;
        default: t = "Unknown error";
    }
    return (*env)->NewStringUTF(env, t);
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_dvc_1SetVideoParams(JNIEnv *env, jobject core, jlong module, jlong video) {
    MODULE;
    NEED_INIT;
    Record *r = (Record *)(intptr_t)video;
    m->width = r->number[0];
    m->height = r->number[1];
    m->framerate = r->number[2];
    return kOK;
}
