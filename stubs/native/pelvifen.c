/*
 * Stand-in for libpelvifen.so, the native SIP/VoIP engine behind PelvifenCore, which cannot be
 * had. It is an in-memory SIP "loopback": accounts added to one module reach each other by
 * extension on the same server; nothing is sent on a network and no audio or video is processed.
 * Everything it reports is computed from what the Java side handed it, and its events go back
 * through PelvifenCore's private On* methods on the calling thread.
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
int pmedia_capturer_started(void *record);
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

typedef struct {
    JNIEnv *env;
    jobject core;
    int initialized, hasIpv4, hasIpv6, width, height, framerate;
    char home[1024], dns[1024];
    int nextAccount, nextCall, nextPlayer, nextSubscr, nextMessage;
    Account accounts[MAX_ACCOUNTS];
    Call calls[MAX_CALLS];
    int subscrs[MAX_SUBSCRS]; /* ids of the subscriptions */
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

/* Makes in the incoming side of out's dialog, with out's headers. */
static void link_calls(Call *out, Call *in) {
    in->incoming = 1;
    in->peer = out->id;
    out->peer = in->id;
    memcpy(in->from, out->from, URI_SIZE);
    memcpy(in->to, out->to, URI_SIZE);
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
    link_calls(c, in);
    in->state = Ringing;
    in->offerVideo = c->offerVideo;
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

/* Checks a record's sending account (number 0) and destination extension (text 0). */
static int check_sender(Module *m, Record *r, Account **from) {
    *from = find_account(m, r->number[0]);
    if (!*from) return EAccountNotFound;
    return *text(r, 0) ? kOK : EDestinationEmpty;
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

/* ---- accounts ---- */

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_account_1Add(JNIEnv *env, jobject core, jlong module, jlong data, jobject accId) {
    MODULE;
    NEED_INIT;
    Record *r = (Record *)(intptr_t)data;
    int existing = 0, code = check_account(m, r, 0, &existing);
    if (code == EAccountExists) set_out(env, accId, existing);
    if (code != kOK) return code;
    Account *a = NULL;
    for (int i = 0; !a && i < MAX_ACCOUNTS; i++) if (!m->accounts[i].id) a = &m->accounts[i];
    if (!a) return EAccountExists;  /* the stand-in holds MAX_ACCOUNTS accounts */
    memset(a, 0, sizeof *a);
    a->id = ++m->nextAccount;
    snprintf(a->server, sizeof a->server, "%s", text(r, 0));
    snprintf(a->ext, sizeof a->ext, "%s", text(r, 1));
    set_out(env, accId, a->id);
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_account_1Update(JNIEnv *env, jobject core, jlong module, jlong data, jint accId) {
    MODULE;
    NEED_INIT;
    Record *r = (Record *)(intptr_t)data;
    Account *a = find_account(m, accId);
    int existing, code;
    if (!a) return EAccountNotFound;
    if ((code = check_account(m, r, accId, &existing)) != kOK) return code;
    snprintf(a->server, sizeof a->server, "%s", text(r, 0));
    snprintf(a->ext, sizeof a->ext, "%s", text(r, 1));
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_account_1Unregister(JNIEnv *env, jobject core, jlong module, jint accId) {
    MODULE;
    NEED_INIT;
    Account *a = find_account(m, accId);
    if (!a) return EAccountNotFound;
    a->registered = 0;
    reg_state(m, a, RegRemoved, "200 OK");
    return kOK;
}

/* An expire time of 0 unregisters. */
JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_account_1Register(JNIEnv *env, jobject core, jlong module, jint accId, jint expireTime) {
    MODULE;
    NEED_INIT;
    Account *a = find_account(m, accId);
    if (!a) return EAccountNotFound;
    if (expireTime == 0) return Java_com_pelvifen_PelvifenCore_account_1Unregister(env, core, module, accId);
    a->registered = 1;
    reg_state(m, a, RegSuccess, "200 OK");
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_account_1Delete(JNIEnv *env, jobject core, jlong module, jint accId) {
    MODULE;
    NEED_INIT;
    Account *a = find_account(m, accId);
    if (!a) return EAccountNotFound;
    for (int i = 0; i < MAX_CALLS; i++)
        if (m->calls[i].id && m->calls[i].accId == accId) end_dialog(m, &m->calls[i], 0);
    memset(a, 0, sizeof *a);
    return kOK;
}

/* A new random (version 4) UUID. */
JNIEXPORT jstring JNICALL Java_com_pelvifen_PelvifenCore_account_1GenInstId(JNIEnv *env, jobject core, jlong module) {
    MODULE;
    unsigned char b[16];
    char uuid[37];
    FILE *f = m->initialized ? fopen("/dev/urandom", "rb") : NULL;
    size_t got = f ? fread(b, 1, sizeof b, f) : 0;
    if (f) fclose(f);
    if (got != sizeof b) return jstr(m, "");
    b[6] = (b[6] & 0x0f) | 0x40;
    b[8] = (b[8] & 0x3f) | 0x80;
    snprintf(uuid, sizeof uuid, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
             b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
    return jstr(m, uuid);
}

/* ---- calls ---- */

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1Invite(JNIEnv *env, jobject core, jlong module, jlong data, jobject callId) {
    MODULE;
    NEED_INIT;
    Record *r = (Record *)(intptr_t)data;
    Account *a;
    int code = check_sender(m, r, &a);
    if (code != kOK) return code;
    Call *c = add_call(m, ++m->nextCall, a->id);
    if (!c) return ECallState;
    c->offerVideo = r->number[1] != 0;
    set_out(env, callId, c->id);
    ring(m, c, a, text(r, 0));
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1Accept(JNIEnv *env, jobject core, jlong module, jint callId, jboolean withVideo) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    Call *peer = find_call(m, c->peer);
    if (!c->incoming || c->state != Ringing || !peer) return ECallState;
    event(m, "OnRingerState", "(Z)V", JNI_FALSE);
    c->video = peer->video = c->offerVideo && withVideo;
    connect_calls(m, c, peer);
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1Reject(JNIEnv *env, jobject core, jlong module, jint callId, jint statusCode) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    if (!c->incoming || c->state != Ringing) return ECallState;
    event(m, "OnRingerState", "(Z)V", JNI_FALSE);
    end_dialog(m, c, statusCode);
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1Bye(JNIEnv *env, jobject core, jlong module, jint callId) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    Call *peer = find_call(m, c->peer);
    if (c->state == Ringing || (peer && peer->state == Ringing)) event(m, "OnRingerState", "(Z)V", JNI_FALSE);
    end_dialog(m, c, 0);
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1StopRingtone(JNIEnv *env, jobject core, jlong module) {
    MODULE;
    NEED_INIT;
    event(m, "OnRingerState", "(Z)V", JNI_FALSE);
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1Hold(JNIEnv *env, jobject core, jlong module, jint callId) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    Call *peer = find_call(m, c->peer);
    if (c->state != Connected) return ECallState;
    c->hold = !c->hold;
    event(m, "OnCallHeld", "(II)V", c->id, hold_state(m, c));
    if (peer) event(m, "OnCallHeld", "(II)V", peer->id, hold_state(m, peer));
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1GetHoldState(JNIEnv *env, jobject core, jlong module, jint callId, jobject holdState) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    set_out(env, holdState, hold_state(m, c));
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1GetVideoState(JNIEnv *env, jobject core, jlong module, jint callId, jobject withVideo) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    set_out(env, withVideo, c->video);
    return kOK;
}

JNIEXPORT jstring JNICALL Java_com_pelvifen_PelvifenCore_call_1GetSipHeader(JNIEnv *env, jobject core, jlong module, jint callId, jstring headerName) {
    MODULE;
    char name[64];
    Call *c = m->initialized ? find_call(m, callId) : NULL;
    copy_jstring(env, headerName, name, sizeof name);
    if (c && !strcasecmp(name, "From")) return jstr(m, c->from);
    if (c && !strcasecmp(name, "To")) return jstr(m, c->to);
    return jstr(m, "");
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1MuteMic(JNIEnv *env, jobject core, jlong module, jint callId, jboolean mute) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    c->muteMic = mute;
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1MuteCam(JNIEnv *env, jobject core, jlong module, jint callId, jboolean mute) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    c->muteCam = mute;
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1Renegotiate(JNIEnv *env, jobject core, jlong module, jint callId) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    return c->state == Connected ? kOK : ECallState;
}

/* The peer gets each symbol as a tone: 0-9, * 10, # 11, A-D 12-15. */
JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1SendDtmf(JNIEnv *env, jobject core, jlong module, jint callId, jstring dtmfs,
        jint durationMs, jint intertoneGapMs, jint method) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    static const char symbols[] = "0123456789*#ABCD";
    char digits[256];
    Call *peer = find_call(m, c->peer);
    if (c->state != Connected || !peer) return ECallState;
    copy_jstring(env, dtmfs, digits, sizeof digits);
    for (char *d = digits; *d; d++) if (!strchr(symbols, *d)) return EDtmfSymbol;
    for (char *d = digits; *d; d++) {
        event(m, "OnCallDtmfReceived", "(II)V", peer->id, (int)(strchr(symbols, *d) - symbols));
        c->dtmfSent++;
    }
    return kOK;
}

JNIEXPORT jstring JNICALL Java_com_pelvifen_PelvifenCore_call_1GetStats(JNIEnv *env, jobject core, jlong module, jint callId) {
    MODULE;
    static const char *states[] = {"", "calling", "ringing", "connected"};
    char json[512];
    Call *c = m->initialized ? find_call(m, callId) : NULL;
    if (!c) return jstr(m, "");
    snprintf(json, sizeof json,
             "{\"callId\":%d,\"state\":\"%s\",\"holdState\":%d,\"video\":%s,\"muteMic\":%s,\"muteCam\":%s,"
             "\"dtmfSent\":%d,\"cameraStarted\":%s,\"cameraFrames\":%ld,\"conference\":%s}",
             c->id, states[c->state], hold_state(m, c), c->video ? "true" : "false", c->muteMic ? "true" : "false",
             c->muteCam ? "true" : "false", c->dtmfSent,
             c->video && m->capturer && pmedia_capturer_started(m->capturer) ? "true" : "false",
             c->video && m->capturer ? pmedia_capturer_frames(m->capturer) : 0L, c->conference ? "true" : "false");
    return jstr(m, json);
}

/* ---- media files ---- */

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1PlayFile(JNIEnv *env, jobject core, jlong module, jint callId, jstring path,
        jboolean loop, jobject playerId) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    char file[1024];
    copy_jstring(env, path, file, sizeof file);
    FILE *f = fopen(file, "rb");
    if (!f) return EFileNotFound;
    int mic = c->muteMic ? 0 : wav_peak(f);
    fclose(f);
    int id = ++m->nextPlayer;
    set_out(env, playerId, id);
    if (c->player) event(m, "OnPlayerState", "(II)V", c->player, PlayerStopped);
    c->player = 0;
    event(m, "OnPlayerState", "(II)V", id, PlayerStarted);
    event(m, "OnVuMeterLevel", "(II)V", mic, 0);
    if (loop) c->player = id;
    else event(m, "OnPlayerState", "(II)V", id, PlayerStopped);
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1StopPlayFile(JNIEnv *env, jobject core, jlong module, jint callId) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    if (!c->player) return ENothingToStop;
    event(m, "OnPlayerState", "(II)V", c->player, PlayerStopped);
    c->player = 0;
    return kOK;
}

/* Writes the header of an 8000 Hz, mono, 16-bit PCM WAV that holds no samples. */
JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1RecordFile(JNIEnv *env, jobject core, jlong module, jint callId, jstring path) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    char file[1024];
    unsigned char h[44];
    copy_jstring(env, path, file, sizeof file);
    FILE *f = fopen(file, "wb");
    if (!f) return EFileNotCreated;
    memcpy(h, "RIFF", 4); put_le(h + 4, 36, 4); memcpy(h + 8, "WAVEfmt ", 8);
    put_le(h + 16, 16, 4); put_le(h + 20, 1, 2); put_le(h + 22, 1, 2); put_le(h + 24, 8000, 4);
    put_le(h + 28, 16000, 4); put_le(h + 32, 2, 2); put_le(h + 34, 16, 2);
    memcpy(h + 36, "data", 4); put_le(h + 40, 0, 4);
    fwrite(h, 1, sizeof h, f);
    fflush(f);
    if (c->record) fclose(c->record);
    c->record = f;
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1StopRecordFile(JNIEnv *env, jobject core, jlong module, jint callId) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    if (!c->record) return ENothingToStop;
    fclose(c->record);
    c->record = NULL;
    return kOK;
}

/* ---- transfers ---- */

/* The peer's account calls referTo's extension (as call_Invite does); then both old sides end. */
JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1TransferBlind(JNIEnv *env, jobject core, jlong module, jint callId, jstring referTo) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    char uri[URI_SIZE], ext[128];
    Call *peer = find_call(m, c->peer);
    if (c->state != Connected || !peer) return ECallState;
    copy_jstring(env, referTo, uri, sizeof uri);
    extension_of(uri, ext, sizeof ext);
    if (!*ext) return EDestinationEmpty;
    Account *peerAcc = find_account(m, peer->accId);
    Call *redirected = add_call(m, ++m->nextCall, peerAcc->id);
    if (!redirected) return ECallState;
    event(m, "OnCallTransferred", "(II)V", c->id, 202);
    event(m, "OnCallRedirected", "(IILjava/lang/String;)V", peer->id, redirected->id, jstr(m, uri));
    ring(m, redirected, peerAcc, ext);
    end_dialog(m, c, 0);
    return kOK;
}

/* a's peer is connected at once with b's peer; the four old call sides end. */
JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1TransferAttended(JNIEnv *env, jobject core, jlong module, jint fromCallId, jint toCallId) {
    MODULE;
    NEED_INIT;
    FIND_CALL(a, fromCallId);
    FIND_CALL(b, toCallId);
    Call *peerA = find_call(m, a->peer), *peerB = find_call(m, b->peer);
    if (a->state != Connected || b->state != Connected || !peerA || !peerB || a == b || peerA == b) return ECallState;
    Account *accA = find_account(m, peerA->accId), *accB = find_account(m, peerB->accId);
    Call *out = add_call(m, ++m->nextCall, accA->id);
    Call *in = out ? add_call(m, ++m->nextCall, accB->id) : NULL;
    if (!in) return ECallState;
    event(m, "OnCallTransferred", "(II)V", a->id, 202);
    event(m, "OnCallRedirected", "(IILjava/lang/String;)V", peerA->id, out->id, jstr(m, remote_ext(m, b)));
    set_uris(out, accA, accB->ext);
    link_calls(out, in);
    connect_calls(m, out, in);
    end_dialog(m, a, 0);
    end_dialog(m, b, 0);
    return kOK;
}

/* ---- video ---- */

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1UpgradeToVideo(JNIEnv *env, jobject core, jlong module, jint callId) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    Call *peer = find_call(m, c->peer);
    if (c->state != Connected || c->video || !peer) return ECallState;
    peer->upgradeRequested = 1;
    event(m, "OnCallVideoUpgradeRequested", "(I)V", peer->id);
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1AcceptVideoUpgrade(JNIEnv *env, jobject core, jlong module, jint callId, jboolean accept) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    Call *peer = find_call(m, c->peer);
    if (!c->upgradeRequested || !peer) return ECallState;
    c->upgradeRequested = 0;
    if (accept) c->video = peer->video = 1;
    event(m, "OnCallVideoUpgraded", "(IZ)V", c->id, accept);
    event(m, "OnCallVideoUpgraded", "(IZ)V", peer->id, accept);
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_call_1SetVideoRenderer(JNIEnv *env, jobject core, jlong module, jint callId, jobject sink) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    if (c->sink) (*env)->DeleteGlobalRef(env, c->sink);
    c->sink = sink ? (*env)->NewGlobalRef(env, sink) : NULL;
    return kOK;
}

JNIEXPORT jobject JNICALL Java_com_pelvifen_PelvifenCore_call_1CreateCapturerObserver(JNIEnv *env, jobject core, jlong module) {
    MODULE;
    jclass cls = (*env)->FindClass(env, "org/webrtc/NativeCapturerObserver");
    m->capturer = pmedia_capturer_new();
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), (jlong)(intptr_t)m->capturer);
}

/* ---- mixer ---- */

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_mixer_1SwitchToCall(JNIEnv *env, jobject core, jlong module, jint callId) {
    MODULE;
    NEED_INIT;
    FIND_CALL(c, callId);
    if (c->state != Connected) return ECallState;
    event(m, "OnCallSwitched", "(I)V", c->id);
    return kOK;
}

/* The first account with two or more connected calls mixes them. */
JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_mixer_1MakeConference(JNIEnv *env, jobject core, jlong module) {
    MODULE;
    NEED_INIT;
    for (int i = 0; i < MAX_ACCOUNTS; i++) {
        int accId = m->accounts[i].id, connected = 0;
        for (int j = 0; accId && j < MAX_CALLS; j++) connected += m->calls[j].accId == accId && m->calls[j].state == Connected;
        if (connected < 2) continue;
        for (int j = 0; j < MAX_CALLS; j++)
            if (m->calls[j].accId == accId && m->calls[j].state == Connected) m->calls[j].conference = 1;
        return kOK;
    }
    return EConferenceCalls;
}

/* ---- subscriptions and messages ---- */

/* A registered local extension gets a subscription and a NOTIFY of its dialog state. */
JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_subscr_1Create(JNIEnv *env, jobject core, jlong module, jlong data, jobject subscrId) {
    MODULE;
    NEED_INIT;
    Record *r = (Record *)(intptr_t)data;
    Account *a;
    int code = check_sender(m, r, &a);
    if (code != kOK) return code;
    int id = ++m->nextSubscr;
    set_out(env, subscrId, id);
    Account *watched = find_registered(m, a->server, text(r, 0));
    int *slot = NULL;
    for (int i = 0; watched && !slot && i < MAX_SUBSCRS; i++) if (!m->subscrs[i]) slot = &m->subscrs[i];
    if (!slot) {
        event(m, "OnSubscriptionState", "(IILjava/lang/String;)V", id, SubscrDestroyed, jstr(m, "404 Not Found"));
        return kOK;
    }
    *slot = id;
    event(m, "OnSubscriptionState", "(IILjava/lang/String;)V", id, SubscrCreated, jstr(m, "200 OK"));
    int state = 0;
    for (int i = 0; i < MAX_CALLS; i++)
        if (m->calls[i].id && m->calls[i].accId == watched->id && m->calls[i].state > state) state = m->calls[i].state;
    char body[200];
    snprintf(body, sizeof body, "%s: %s", watched->ext, state == Connected ? "confirmed" : state ? "early" : "terminated");
    event(m, "OnSipNotify", "(ILjava/lang/String;Ljava/lang/String;)V", a->id, jstr(m, "dialog"), jstr(m, body));
    return kOK;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_subscr_1Destroy(JNIEnv *env, jobject core, jlong module, jint subscrId) {
    MODULE;
    NEED_INIT;
    for (int i = 0; subscrId > 0 && i < MAX_SUBSCRS; i++) {
        if (m->subscrs[i] != subscrId) continue;
        m->subscrs[i] = 0;
        event(m, "OnSubscriptionState", "(IILjava/lang/String;)V", subscrId, SubscrDestroyed, jstr(m, "200 OK"));
        return kOK;
    }
    return ESubscrNotFound;
}

JNIEXPORT jint JNICALL Java_com_pelvifen_PelvifenCore_message_1Send(JNIEnv *env, jobject core, jlong module, jlong data, jobject messageId) {
    MODULE;
    NEED_INIT;
    Record *r = (Record *)(intptr_t)data;
    Account *a;
    int code = check_sender(m, r, &a);
    if (code != kOK) return code;
    int id = ++m->nextMessage;
    set_out(env, messageId, id);
    Account *to = find_registered(m, a->server, text(r, 0));
    if (!to) {
        event(m, "OnMessageSentState", "(IZLjava/lang/String;)V", id, JNI_FALSE, jstr(m, "404 Not Found"));
        return kOK;
    }
    char from[URI_SIZE];
    snprintf(from, sizeof from, "sip:%s@%s", a->ext, a->server);
    event(m, "OnMessageIncoming", "(IILjava/lang/String;Ljava/lang/String;)V", ++m->nextMessage, to->id, jstr(m, from),
          jstr(m, text(r, 1)));
    event(m, "OnMessageSentState", "(IZLjava/lang/String;)V", id, JNI_TRUE, jstr(m, "200 OK"));
    return kOK;
}
