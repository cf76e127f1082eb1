/*
 * Stand-in for the maker's native tunnel library (libpgJniTunnel.so), which can't be had here.
 * It binds every native method of com.briletor.tunnel.pgJniTunnel and keeps all state in this
 * process: there is no server, logging in only reads the settings, and every peer is on this
 * machine, so a connection is a loopback port whose clients are joined to the peer's listenAddr.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>
#include <errno.h>
#include <time.h>
#include <poll.h>
#include <netdb.h>
#include <sys/utsname.h>
#include <sys/socket.h>
#include <netinet/in.h>

#define F(name) Java_com_briletor_tunnel_pgJniTunnel_##name
#define OK 0
#define ERR_SYSTEM (-1)
#define ERR_BADPARAM (-2)
#define ERR_BADSTATUS (-6)
#define ERR_NOLOGIN (-10)
#define ERR_TIMEOUT (-12)
#define ERR_OPENED (-15)
#define ERR_EXIST (-17)
#define ERR_NOEXIST (-18)
#define ERR_NOSPACE (-19)
#define STA_SUCCESS 0
#define STA_CONFIG 4
#define STA_INITNODE 8
#define STA_LOGOUTED 11
#define STA_BADUSER 19
#define STA_UNKNOWN 256
#define EV_EXIT 0
#define EV_ERROR 1
#define EV_LOGIN 2
#define EV_LOGOUT 3
#define EV_CONNECT_ADD 8
#define EV_CONNECT_DELETE 9
#define EV_CONNECT_UP 10
#define EV_CONNECT_DOWN 11
#define EV_SERVER_PUSH 12
#define EV_PEER_FWD_STATUS 15
#define ERROR_SOCKET_CONNECT 5
#define CNNT_IPV4_Pub 0x0004
#define CNNT_IPV4_Private 0x000c
#define CNNT_P2P 0x0080
#define CNNT_Local 0x0081
#define CNNT_RelayForward 0x0083
#define LEN 256
#define PEER_MAX 64
#define CONN_MAX 32
#define PUSH_MAX 16

struct peer { char id[LEN], data[1024]; int channel; };
struct conn {
    char peer[LEN], listen[LEN], client[LEN], arg[2 * LEN + 16]; /* arg: the events' argument */
    int type, encrypt, fd;
    pthread_t thread;
};
struct pair { int fd; char target[LEN], arg[2 * LEN + 16]; };

static JavaVM *vm;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t pushed = PTHREAD_COND_INITIALIZER;
static jobject callback;
static char cfg[4096], self[LEN], program[LEN], version[LEN], sysinfo[LEN], domain[LEN], comment[LEN];
static int started, status = STA_UNKNOWN, generation, fwd_status;
static struct peer peers[PEER_MAX];
static int npeers;
static struct conn *conns[CONN_MAX];
static int nconns;
static char push[PUSH_MAX][1024];
static int push_head, npush;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

/* Copies a Java string into buf; -1 for null, or for empty when it is required. */
static int get(JNIEnv *env, jstring s, char *buf, size_t n, int required) {
    buf[0] = 0;
    if (!s) return -1;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return required && !buf[0] ? -1 : 0;
}

static void put_str(JNIEnv *env, jobject o, const char *field, const char *v) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), field, "Ljava/lang/String;");
    (*env)->SetObjectField(env, o, f, (*env)->NewStringUTF(env, v));
}

static void put_int(JNIEnv *env, jobject o, const char *field, int v) {
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), field, "I"), v);
}

/* Delivers an event to the callback from any thread; call it without holding mu. */
static void fire(int event, const char *arg) {
    JNIEnv *env;
    int attached = (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) == JNI_EDETACHED;
    if (attached && (*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) != JNI_OK) return;
    pthread_mutex_lock(&mu);
    jobject cb = callback ? (*env)->NewLocalRef(env, callback) : NULL;
    pthread_mutex_unlock(&mu);
    if (cb) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "EventProc", "(ILjava/lang/String;)V");
        (*env)->CallVoidMethod(env, cb, m, event, (*env)->NewStringUTF(env, arg));
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, cb);
    }
    if (attached) (*vm)->DetachCurrentThread(vm);
}

/* Finds key in "key=value&key=value" text and copies its value ("" when absent). */
static void param(const char *text, const char *key, char *out, size_t n) {
    size_t k = strlen(key);
    out[0] = 0;
    for (const char *p = text; p; p = strchr(p, '&'), p = p ? p + 1 : NULL) {
        if (!strncmp(p, key, k) && p[k] == '=') {
            size_t len = strcspn(p + k + 1, "&");
            snprintf(out, n, "%.*s", (int)len, p + k + 1);
            return;
        }
    }
}

/* Splits "host:port" at its last colon; -1 unless both parts are there and the port is a number. */
static int split(const char *addr, char *host, size_t n, int *port) {
    const char *c = strrchr(addr, ':');
    char *end;
    if (!c || c == addr) return -1;
    long p = strtol(c + 1, &end, 10);
    if (!c[1] || *end || p < 1 || p > 65535) return -1;
    snprintf(host, n, "%.*s", (int)(c - addr), addr);
    *port = (int)p;
    return 0;
}

static int logged_in(void) { return status == STA_SUCCESS; }

/* Logs in the service started as generation gen (Stop and Start each move it on), unless in already. */
static void login(int gen) {
    char user[LEN];
    pthread_mutex_lock(&mu);
    if (gen != generation || logged_in()) {
        pthread_mutex_unlock(&mu);
        return;
    }
    param(cfg, "user", user, sizeof user);
    status = user[0] ? STA_SUCCESS : STA_BADUSER;
    snprintf(self, sizeof self, "%s", user);
    pthread_mutex_unlock(&mu);
    if (user[0]) fire(EV_LOGIN, user);
}

static void *login_later(void *p) {
    int gen = (int)(long)p;
    for (int step = STA_CONFIG; step <= STA_INITNODE; step++) {
        pthread_mutex_lock(&mu);
        if (gen == generation && status >= STA_CONFIG && status <= STA_INITNODE) status = step;
        pthread_mutex_unlock(&mu);
        usleep(250000);
    }
    login(gen);
    return NULL;
}

JNIEXPORT jint JNICALL F(CallbackSet)(JNIEnv *env, jclass c, jobject cb) {
    pthread_mutex_lock(&mu);
    if (callback) (*env)->DeleteGlobalRef(env, callback);
    callback = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    pthread_mutex_unlock(&mu);
    return OK;
}

JNIEXPORT jint JNICALL F(Start)(JNIEnv *env, jclass c, jstring prog, jstring ver) {
    char p[LEN], v[LEN];
    pthread_t t;
    if (get(env, prog, p, LEN, 1) || get(env, ver, v, LEN, 0)) return ERR_BADPARAM;
    pthread_mutex_lock(&mu);
    if (started) {
        pthread_mutex_unlock(&mu);
        return ERR_OPENED;
    }
    started = 1;
    status = STA_CONFIG;
    strcpy(program, p);
    strcpy(version, v);
    int gen = ++generation;
    pthread_mutex_unlock(&mu);
    if (!pthread_create(&t, NULL, login_later, (void *)(long)gen)) pthread_detach(t);
    return OK;
}

JNIEXPORT jint JNICALL F(Control)(JNIEnv *env, jclass c, jint cmd, jstring arg) {
    pthread_mutex_lock(&mu);
    int gen = generation, on = started;
    pthread_mutex_unlock(&mu);
    if (!on) return ERR_BADSTATUS;
    if (cmd != 0) return ERR_BADPARAM;
    login(gen);
    return OK;
}

JNIEXPORT jint JNICALL F(StatusGet)(JNIEnv *env, jclass c, jint sta, jobject out) {
    if (!out || sta != 0) return ERR_BADPARAM;
    pthread_mutex_lock(&mu);
    int s = status;
    pthread_mutex_unlock(&mu);
    put_int(env, out, "iStatus", s);
    return OK;
}

JNIEXPORT jint JNICALL F(SelfGet)(JNIEnv *env, jclass c, jobject out) {
    char s[LEN];
    if (!out) return ERR_BADPARAM;
    pthread_mutex_lock(&mu);
    int in = logged_in();
    strcpy(s, self);
    pthread_mutex_unlock(&mu);
    if (!in) return ERR_NOLOGIN;
    put_str(env, out, "sSelf", s);
    return OK;
}

JNIEXPORT jint JNICALL F(SysInfo)(JNIEnv *env, jclass c, jstring info, jobject out) {
    char s[LEN];
    struct utsname u;
    if (!out) return ERR_BADPARAM;
    get(env, info, s, LEN, 0);
    pthread_mutex_lock(&mu);
    if (s[0]) strcpy(sysinfo, s);
    else if (!sysinfo[0] && !uname(&u)) snprintf(sysinfo, LEN, "%s %s %s", u.sysname, u.release, u.machine);
    strcpy(s, sysinfo);
    pthread_mutex_unlock(&mu);
    put_str(env, out, "SysInfo", s);
    return OK;
}

JNIEXPORT jint JNICALL F(VersionGet)(JNIEnv *env, jclass c, jobject out) {
    char s[3 * LEN];
    if (!out) return ERR_BADPARAM;
    pthread_mutex_lock(&mu);
    snprintf(s, sizeof s, program[0] ? "stub-1.0 %s/%s" : "stub-1.0", program, version);
    pthread_mutex_unlock(&mu);
    put_str(env, out, "sVersion", s);
    return OK;
}

/* Keeps a setting of up to n bytes: the config, domain or comment. */
static jint text_set(JNIEnv *env, jstring s, char *dst, size_t n) {
    char buf[sizeof cfg];
    if (get(env, s, buf, n, 0)) return ERR_BADPARAM;
    pthread_mutex_lock(&mu);
    strcpy(dst, buf);
    pthread_mutex_unlock(&mu);
    return OK;
}

static jint text_get(JNIEnv *env, jobject out, const char *field, const char *src) {
    char buf[LEN];
    if (!out) return ERR_BADPARAM;
    pthread_mutex_lock(&mu);
    strcpy(buf, src);
    pthread_mutex_unlock(&mu);
    put_str(env, out, field, buf);
    return OK;
}

JNIEXPORT jint JNICALL F(SetCfgParam)(JNIEnv *env, jclass c, jstring s) { return text_set(env, s, cfg, sizeof cfg); }
JNIEXPORT jint JNICALL F(DomainSet)(JNIEnv *env, jclass c, jstring s) { return text_set(env, s, domain, sizeof domain); }
JNIEXPORT jint JNICALL F(DomainGet)(JNIEnv *env, jclass c, jobject o) { return text_get(env, o, "sDomain", domain); }
JNIEXPORT jint JNICALL F(CommentSet)(JNIEnv *env, jclass c, jstring s) { return text_set(env, s, comment, sizeof comment); }
JNIEXPORT jint JNICALL F(CommentGet)(JNIEnv *env, jclass c, jobject o) { return text_get(env, o, "sComment", comment); }

/* Peers: tunnel data and channel kind by peer ID; add makes a new one. Call with mu held. */
static struct peer *find_peer(const char *id, int add) {
    for (int i = 0; i < npeers; i++)
        if (!strcmp(peers[i].id, id)) return &peers[i];
    if (!add || npeers == PEER_MAX) return NULL;
    struct peer *p = &peers[npeers++];
    memset(p, 0, sizeof *p);
    strcpy(p->id, id);
    return p;
}

/* Keeps a peer's tunnel data, or its channel kind when data is NULL. */
static jint peer_set(const char *id, const char *data, int channel) {
    pthread_mutex_lock(&mu);
    struct peer *p = logged_in() ? find_peer(id, 1) : NULL;
    if (p && data) strcpy(p->data, data);
    else if (p) p->channel = channel;
    int r = !logged_in() ? ERR_NOLOGIN : p ? OK : ERR_NOSPACE;
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT jint JNICALL F(TunnelSet)(JNIEnv *env, jclass c, jstring id, jstring data) {
    char i[LEN], d[sizeof peers[0].data];
    if (get(env, id, i, LEN, 1) || get(env, data, d, sizeof d, 1)) return ERR_BADPARAM;
    return peer_set(i, d, 0);
}

JNIEXPORT jint JNICALL F(PeerInfoGet)(JNIEnv *env, jclass c, jstring id, jobject out) {
    char i[LEN], local[LEN], remote[LEN], priv[LEN], hl[LEN] = "", hr[LEN] = "";
    int port;
    if (get(env, id, i, LEN, 1) || !out) return ERR_BADPARAM;
    pthread_mutex_lock(&mu);
    struct peer *p = find_peer(i, 0);
    int r = !logged_in() ? ERR_NOLOGIN : p && p->data[0] ? OK : ERR_NOEXIST;
    if (!r) {
        param(p->data, "m1[local]", local, LEN);
        param(p->data, "m1[remote]", remote, LEN);
        param(p->data, "m0[remote]", priv, LEN);
    }
    pthread_mutex_unlock(&mu);
    if (r) return r;
    split(local, hl, LEN, &port);
    split(remote, hr, LEN, &port);
    put_str(env, out, "sPeerID", i);
    put_int(env, out, "iType", strcmp(hl, hr) ? CNNT_IPV4_Private : CNNT_IPV4_Pub);
    put_str(env, out, "sAddrLocal", hl);
    put_str(env, out, "sAddrRemote", hr);
    put_str(env, out, "sTunnelLocal", local);
    put_str(env, out, "sTunnelRemote", remote);
    put_str(env, out, "sPrivateRemote", priv);
    return OK;
}

JNIEXPORT jint JNICALL F(ChannelSet)(JNIEnv *env, jclass c, jstring id, jint type, jstring arg) {
    char i[LEN];
    if (get(env, id, i, LEN, 1) || type < 0 || type > 2) return ERR_BADPARAM;
    return peer_set(i, NULL, type);
}

/* Joins one accepted client to the peer's service and copies bytes both ways until either closes. */
static void *relay(void *arg) {
    struct pair *p = arg;
    char host[LEN], port[8], buf[16384], err[sizeof p->arg + 16];
    struct addrinfo hints = {.ai_socktype = SOCK_STREAM}, *ai = NULL;
    int n, fd = -1;
    split(p->target, host, LEN, &n);
    snprintf(port, sizeof port, "%d", n);
    if (!getaddrinfo(host, port, &hints, &ai)) {
        fd = socket(ai->ai_family, SOCK_STREAM, 0);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen)) close(fd), fd = -1;
        freeaddrinfo(ai);
    }
    if (fd < 0) {
        snprintf(err, sizeof err, "error=%d&%s", ERROR_SOCKET_CONNECT, p->arg);
        fire(EV_ERROR, err);
    } else {
        fire(EV_CONNECT_UP, p->arg);
        struct pollfd fds[2] = {{p->fd, POLLIN}, {fd, POLLIN}};
        for (int open = 1; open && poll(fds, 2, -1) > 0;)
            for (int i = 0; i < 2 && open; i++)
                if (fds[i].revents) {
                    n = read(fds[i].fd, buf, sizeof buf);
                    open = n > 0 && send(fds[1 - i].fd, buf, n, MSG_NOSIGNAL) == n;
                }
        close(fd);
        fire(EV_CONNECT_DOWN, p->arg);
    }
    close(p->fd);
    free(p);
    return NULL;
}

static void *accept_loop(void *arg) {
    struct conn *c = arg;
    pthread_t t;
    for (;;) {
        int fd = accept(c->fd, NULL, NULL);
        if (fd < 0 && errno == EINTR) continue;
        if (fd < 0) return NULL;
        struct pair *p = malloc(sizeof *p);
        p->fd = fd;
        strcpy(p->target, c->listen);
        strcpy(p->arg, c->arg);
        if (pthread_create(&t, NULL, relay, p)) close(fd), free(p);
        else pthread_detach(t);
    }
}

/* Closes a connection taken out of the table: its port, its accept thread, then the event. */
static void conn_close(struct conn *c) {
    char arg[2 * LEN + 16];
    shutdown(c->fd, SHUT_RDWR);
    pthread_join(c->thread, NULL);
    close(c->fd);
    strcpy(arg, c->arg);
    free(c);
    fire(EV_CONNECT_DELETE, arg);
}

/* Index of the connection that matches; a NULL or empty field matches any. Call with mu held. */
static int find_conn(const char *peer, int type, int encrypt, const char *listen, const char *client) {
    for (int i = 0; i < nconns; i++) {
        struct conn *c = conns[i];
        if (!strcmp(c->peer, peer) && (!listen || (c->type == type && c->encrypt == encrypt && !strcmp(c->listen, listen)))
            && (!client || !client[0] || !strcmp(c->client, client)))
            return i;
    }
    return -1;
}

static jint conn_delete(const char *peer, int type, int encrypt, const char *listen, const char *client) {
    pthread_mutex_lock(&mu);
    int i = logged_in() ? find_conn(peer, type, encrypt, listen, client) : -1;
    struct conn *c = i < 0 ? NULL : conns[i];
    if (c) memmove(&conns[i], &conns[i + 1], (--nconns - i) * sizeof *conns);
    int r = !logged_in() ? ERR_NOLOGIN : c ? OK : ERR_NOEXIST;
    pthread_mutex_unlock(&mu);
    if (c) conn_close(c);
    return r;
}

JNIEXPORT jint JNICALL F(ConnectAdd)(JNIEnv *env, jclass cl, jstring id, jstring url, jint type, jint encrypt,
                                     jstring laddr, jstring auth, jobject out) {
    char i[LEN], l[LEN], host[LEN], client[LEN], arg[2 * LEN + 16];
    struct sockaddr_in a = {.sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK)};
    socklen_t len = sizeof a;
    int port;
    if (get(env, id, i, LEN, 1) || get(env, laddr, l, LEN, 1) || !out || split(l, host, LEN, &port)) return ERR_BADPARAM;
    pthread_mutex_lock(&mu);
    int r = !logged_in() ? ERR_NOLOGIN : find_conn(i, type, encrypt, l, NULL) >= 0 ? ERR_EXIST : nconns == CONN_MAX ? ERR_NOSPACE : OK;
    struct conn *c = r ? NULL : calloc(1, sizeof *c);
    if (c) {
        c->fd = socket(AF_INET, SOCK_STREAM, 0);
        if (c->fd < 0 || bind(c->fd, (struct sockaddr *)&a, len) || listen(c->fd, 16)
            || getsockname(c->fd, (struct sockaddr *)&a, &len)) {
            close(c->fd);
            free(c);
            c = NULL;
            r = ERR_SYSTEM;
        } else {
            strcpy(c->peer, i);
            strcpy(c->listen, l);
            snprintf(c->client, LEN, "127.0.0.1:%d", ntohs(a.sin_port));
            snprintf(c->arg, sizeof c->arg, "peer=%s&client=%s", i, c->client);
            c->type = type;
            c->encrypt = encrypt;
            pthread_create(&c->thread, NULL, accept_loop, c);
            conns[nconns++] = c;
            strcpy(client, c->client);
            strcpy(arg, c->arg);
        }
    }
    pthread_mutex_unlock(&mu);
    if (r) return r;
    put_str(env, out, "sClientAddr", client);
    fire(EV_CONNECT_ADD, arg);
    return OK;
}

JNIEXPORT jint JNICALL F(ConnectDelete)(JNIEnv *env, jclass cl, jstring id, jstring url, jint type, jint encrypt,
                                        jstring laddr, jstring client) {
    char i[LEN], l[LEN], a[LEN];
    if (get(env, id, i, LEN, 1) || get(env, laddr, l, LEN, 1)) return ERR_BADPARAM;
    get(env, client, a, LEN, 0);
    return conn_delete(i, type, encrypt, l, a);
}

JNIEXPORT jint JNICALL F(ConnectLocalDelete)(JNIEnv *env, jclass cl, jstring id, jstring client) {
    char i[LEN], a[LEN];
    if (get(env, id, i, LEN, 1) || get(env, client, a, LEN, 1)) return ERR_BADPARAM;
    return conn_delete(i, 0, 0, NULL, a);
}

JNIEXPORT jint JNICALL F(ConnectQuery)(JNIEnv *env, jclass cl, jstring id, jint type, jint encrypt, jstring laddr,
                                       jobject out) {
    char i[LEN], l[LEN], a[LEN];
    if (get(env, id, i, LEN, 1) || get(env, laddr, l, LEN, 1) || !out) return ERR_BADPARAM;
    pthread_mutex_lock(&mu);
    int n = logged_in() ? find_conn(i, type, encrypt, l, NULL) : -1;
    if (n >= 0) strcpy(a, conns[n]->client);
    int r = !logged_in() ? ERR_NOLOGIN : n >= 0 ? OK : ERR_NOEXIST;
    pthread_mutex_unlock(&mu);
    if (!r) put_str(env, out, "sClientAddr", a);
    return r;
}

/* Fills OutConnectInfo from connection n, or the peer's first one when id is given. */
static jint conn_info(JNIEnv *env, const char *id, int n, jobject out) {
    struct conn c;
    static const int kinds[] = {CNNT_Local, CNNT_P2P, CNNT_RelayForward}; /* by channel: AUTO, P2P, RELAY */
    int kind = 0;
    pthread_mutex_lock(&mu);
    if (id) n = find_conn(id, 0, 0, NULL, NULL);
    int r = !logged_in() ? ERR_NOLOGIN : n >= 0 && n < nconns ? OK : ERR_NOEXIST;
    if (!r) {
        c = *conns[n];
        struct peer *p = find_peer(c.peer, 0);
        kind = kinds[p ? p->channel : 0];
    }
    pthread_mutex_unlock(&mu);
    if (r) return r;
    put_str(env, out, "sPeerID", c.peer);
    put_int(env, out, "iType", kind);
    put_int(env, out, "iEncrypt", c.encrypt);
    put_str(env, out, "sListenAddr", c.listen);
    put_str(env, out, "sClientAddr", c.client);
    return OK;
}

JNIEXPORT jint JNICALL F(ConnectLocalQuery)(JNIEnv *env, jclass cl, jstring id, jobject out) {
    char i[LEN];
    if (get(env, id, i, LEN, 1) || !out) return ERR_BADPARAM;
    return conn_info(env, i, 0, out);
}

JNIEXPORT jint JNICALL F(ConnectEnum)(JNIEnv *env, jclass cl, jint index, jobject out) {
    if (!out) return ERR_BADPARAM;
    return conn_info(env, NULL, index, out);
}

JNIEXPORT jint JNICALL F(PeerFwdCfg)(JNIEnv *env, jclass cl, jint sta, jint p0, jint p1, jint p2, jstring arg) {
    char s[16];
    if (sta < 0 || sta > 3) return ERR_BADPARAM;
    pthread_mutex_lock(&mu);
    int r = logged_in() ? OK : ERR_NOLOGIN, changed = !r && fwd_status != sta;
    if (changed) fwd_status = sta;
    pthread_mutex_unlock(&mu);
    snprintf(s, sizeof s, "%d", sta);
    if (changed) fire(EV_PEER_FWD_STATUS, s);
    return r;
}

JNIEXPORT jint JNICALL F(UserExtend)(JNIEnv *env, jclass cl, jstring in, jobject out, jint timeout) {
    char s[sizeof push[0]];
    if (get(env, in, s, sizeof s, 1) || !out) return ERR_BADPARAM;
    pthread_mutex_lock(&mu);
    int r = !logged_in() ? ERR_NOLOGIN : npush == PUSH_MAX ? ERR_NOSPACE : OK;
    if (!r) {
        strcpy(push[(push_head + npush++) % PUSH_MAX], s);
        pthread_cond_broadcast(&pushed);
    }
    pthread_mutex_unlock(&mu);
    if (r) return r;
    put_str(env, out, "sData", s);
    fire(EV_SERVER_PUSH, s);
    return OK;
}

JNIEXPORT jint JNICALL F(PushGet)(JNIEnv *env, jclass cl, jobject out, jint timeout) {
    char s[sizeof push[0]];
    struct timespec end;
    if (!out) return ERR_BADPARAM;
    clock_gettime(CLOCK_REALTIME, &end);
    long long ns = end.tv_nsec + timeout * 1000000LL;
    end.tv_sec += ns / 1000000000;
    end.tv_nsec = ns % 1000000000;
    pthread_mutex_lock(&mu);
    while (logged_in() && !npush && !pthread_cond_timedwait(&pushed, &mu, &end)) {}
    int r = !logged_in() ? ERR_NOLOGIN : npush ? OK : ERR_TIMEOUT;
    if (!r) {
        strcpy(s, push[push_head]);
        push_head = (push_head + 1) % PUSH_MAX;
        npush--;
    }
    pthread_mutex_unlock(&mu);
    if (!r) put_str(env, out, "sData", s);
    return r;
}

JNIEXPORT void JNICALL F(Stop)(JNIEnv *env, jclass cl) {
    struct conn *closing[CONN_MAX];
    char user[LEN];
    pthread_mutex_lock(&mu);
    strcpy(user, self);
    int was = started, in = logged_in(), n = nconns;
    memcpy(closing, conns, sizeof closing);
    nconns = npush = started = 0;
    if (was) status = STA_LOGOUTED;
    generation++;
    pthread_cond_broadcast(&pushed);
    pthread_mutex_unlock(&mu);
    for (int i = 0; i < n; i++) conn_close(closing[i]);
    if (in) fire(EV_LOGOUT, user);
    if (was) fire(EV_EXIT, "");
}
