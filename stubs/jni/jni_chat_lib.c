/* Stand-in for the native chat client jni_chat_lib behind ChatSDK's native methods: one JSON object a line over TCP port 55556 to the chat relay of the server stand-in (stubs/server). */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <time.h>
#include <unistd.h>
#include <netdb.h>
#include <sys/socket.h>

#define CHAT_PORT "55556"
#define TIMEOUT_MS 15000

typedef struct { jchar *s; int n; } ustr;           /* a Java string as UTF-16 code units */
typedef struct { char *p; size_t n, cap; } buf;     /* a growing byte buffer, kept 0-terminated */

typedef struct {
	JavaVM *vm;
	jclass cls;                  /* ChatSDK as the calling object's loader sees it */
	pthread_mutex_t lock;        /* guards the fields below and every write on fd */
	pthread_cond_t done;         /* signalled when the reader thread ends */
	int fd, connected, closing, reader_running;
	pthread_t reader;
	buf in;                      /* bytes read and not yet dispatched */
	ustr user, password, ip, license;
} client;

static const jchar EMPTY[1] = {0};

/* ---- buffers and strings ---- */

static void b_add(buf *b, const void *d, size_t n) {
	if (b->n + n + 1 > b->cap) {
		b->cap = (b->n + n + 1) * 2;
		b->p = realloc(b->p, b->cap);
	}
	memcpy(b->p + b->n, d, n);
	b->n += n;
	b->p[b->n] = 0;
}

static void b_str(buf *b, const char *s) { b_add(b, s, strlen(s)); }

static void u_free(ustr *u) { free(u->s); u->s = NULL; u->n = 0; }

static void u_add(ustr *u, jchar c) {
	if ((u->n & 63) == 0) u->s = realloc(u->s, (u->n + 64) * sizeof(jchar));
	u->s[u->n++] = c;
}

static ustr u_from_j(JNIEnv *env, jstring js) {
	ustr u = {NULL, 0};
	if (js) {
		u.n = (*env)->GetStringLength(env, js);
		u.s = malloc((u.n + 1) * sizeof(jchar));
		(*env)->GetStringRegion(env, js, 0, u.n, u.s);
	}
	return u;
}

static void u_set(ustr *u, JNIEnv *env, jstring js) { u_free(u); *u = u_from_j(env, js); }

static jstring u_to_j(JNIEnv *env, const ustr *u) { return (*env)->NewString(env, u->s ? u->s : EMPTY, u->n); }

static int u_eq(const ustr *u, const char *ascii) {
	int i;
	for (i = 0; i < u->n && ascii[i]; i++) if (u->s[i] != (jchar)(unsigned char)ascii[i]) return 0;
	return i == u->n && !ascii[i];
}

static int u_same(const ustr *a, const ustr *b) { return a->n == b->n && (!a->n || !memcmp(a->s, b->s, a->n * sizeof(jchar))); }

/* UTF-16 to UTF-8 as Java's String.getBytes(UTF_8) does it (a lone surrogate becomes '?'). */
static void b_utf8(buf *b, const ustr *u) {
	int i;
	for (i = 0; i < u->n; i++) {
		uint32_t c = u->s[i];
		unsigned char o[4];
		if (c >= 0xd800 && c < 0xdc00 && i + 1 < u->n && u->s[i + 1] >= 0xdc00 && u->s[i + 1] < 0xe000)
			c = 0x10000 + ((c - 0xd800) << 10) + (u->s[++i] - 0xdc00);
		else if (c >= 0xd800 && c < 0xe000)
			c = '?';
		if (c < 0x80) { o[0] = c; b_add(b, o, 1); }
		else if (c < 0x800) { o[0] = 0xc0 | c >> 6; o[1] = 0x80 | (c & 63); b_add(b, o, 2); }
		else if (c < 0x10000) { o[0] = 0xe0 | c >> 12; o[1] = 0x80 | (c >> 6 & 63); o[2] = 0x80 | (c & 63); b_add(b, o, 3); }
		else { o[0] = 0xf0 | c >> 18; o[1] = 0x80 | (c >> 12 & 63); o[2] = 0x80 | (c >> 6 & 63); o[3] = 0x80 | (c & 63); b_add(b, o, 4); }
	}
}

/* Decodes one UTF-8 sequence at *p (before end) into UTF-16 units; a bad sequence gives U+FFFD. */
static void utf8_step(const unsigned char **p, const unsigned char *end, ustr *u) {
	const unsigned char *s = *p;
	uint32_t c = *s, min;
	int k, i;
	if (c < 0x80) { *p = s + 1; u_add(u, c); return; }
	if ((c & 0xe0) == 0xc0) { k = 1; c &= 0x1f; min = 0x80; }
	else if ((c & 0xf0) == 0xe0) { k = 2; c &= 0x0f; min = 0x800; }
	else if ((c & 0xf8) == 0xf0) { k = 3; c &= 0x07; min = 0x10000; }
	else { *p = s + 1; u_add(u, 0xfffd); return; }
	for (i = 1; i <= k; i++) {
		if (s + i >= end || (s[i] & 0xc0) != 0x80) { *p = s + i; u_add(u, 0xfffd); return; }
		c = c << 6 | (s[i] & 0x3f);
	}
	*p = s + k + 1;
	if (c < min || c > 0x10ffff) u_add(u, 0xfffd);
	else if (c >= 0x10000) { u_add(u, 0xd800 + ((c - 0x10000) >> 10)); u_add(u, 0xdc00 + (c & 0x3ff)); }
	else u_add(u, c);
}

/* ---- MD5 (RFC 1321), lowercase hex ---- */

static const uint32_t MD5_K[64] = {
	0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
	0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
	0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
	0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
	0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
	0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
	0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
	0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391};
static const unsigned char MD5_R[16] = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};

static void md5_block(uint32_t h[4], const unsigned char *p) {
	uint32_t w[16], a = h[0], b = h[1], c = h[2], d = h[3], f, t;
	int i, g;
	for (i = 0; i < 16; i++) w[i] = p[4 * i] | p[4 * i + 1] << 8 | p[4 * i + 2] << 16 | (uint32_t)p[4 * i + 3] << 24;
	for (i = 0; i < 64; i++) {
		if (i < 16) { f = (b & c) | (~b & d); g = i; }
		else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) & 15; }
		else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) & 15; }
		else { f = c ^ (b | ~d); g = (7 * i) & 15; }
		t = a + f + MD5_K[i] + w[g];
		a = d; d = c; c = b;
		b += t << MD5_R[(i >> 4) * 4 + (i & 3)] | t >> (32 - MD5_R[(i >> 4) * 4 + (i & 3)]);
	}
	h[0] += a; h[1] += b; h[2] += c; h[3] += d;
}

static void md5_hex(const buf *in, char out[33]) {
	uint32_t h[4] = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
	unsigned char tail[128];
	size_t n = in->n, i, rest = n & 63, tl = rest < 56 ? 64 : 128;
	uint64_t bits = (uint64_t)n * 8;
	for (i = 0; i + 64 <= n; i += 64) md5_block(h, (const unsigned char *)in->p + i);
	memset(tail, 0, sizeof tail);
	if (rest) memcpy(tail, in->p + i, rest);
	tail[rest] = 0x80;
	for (i = 0; i < 8; i++) tail[tl - 8 + i] = bits >> (8 * i);
	md5_block(h, tail);
	if (tl == 128) md5_block(h, tail + 64);
	for (i = 0; i < 16; i++) sprintf(out + 2 * i, "%02x", (h[i / 4] >> (8 * (i % 4))) & 0xff);
}

/* md5 of the UTF-8 bytes of the given pieces (NULL-terminated list of ustr*) as a Java string */
static jstring md5_of(JNIEnv *env, ...) {
	buf b = {0};
	char hex[33];
	const ustr *u;
	va_list ap;
	va_start(ap, env);
	while ((u = va_arg(ap, const ustr *))) b_utf8(&b, u);
	va_end(ap);
	md5_hex(&b, hex);
	free(b.p);
	return (*env)->NewStringUTF(env, hex);
}

/* ---- JSON: writing one flat object, reading one flat object ---- */

static void j_ustr(buf *b, const ustr *u) {
	int i;
	char e[8];
	b_str(b, "\"");
	for (i = 0; i < u->n; i++) {
		jchar c = u->s[i];
		if (c == '"' || c == '\\') { e[0] = '\\'; e[1] = c; b_add(b, e, 2); }
		else if (c >= 0x20 && c < 0x7f) { e[0] = c; b_add(b, e, 1); }
		else { sprintf(e, "\\u%04x", c); b_add(b, e, 6); }
	}
	b_str(b, "\"");
}

static void j_key(buf *b, const char *k) {
	b_str(b, b->n ? ",\"" : "{\"");
	b_str(b, k);
	b_str(b, "\":");
}

static void j_s(buf *b, const char *k, const char *ascii) { j_key(b, k); b_str(b, "\""); b_str(b, ascii); b_str(b, "\""); }
static void j_u(buf *b, const char *k, const ustr *u) { j_key(b, k); j_ustr(b, u); }
static void j_j(buf *b, const char *k, JNIEnv *env, jstring js) { ustr u = u_from_j(env, js); j_u(b, k, &u); u_free(&u); }

#define MAXF 16
typedef struct { char key[24]; ustr v; } field;    /* a string's text, or the raw text of any other value */
typedef struct { field f[MAXF]; int nf; } jobj;

static const unsigned char *j_ws(const unsigned char *p, const unsigned char *e) {
	while (p < e && (*p == ' ' || *p == '\t' || *p == '\r' || *p == '\n')) p++;
	return p;
}

static int hexval(int c) {
	if (c >= '0' && c <= '9') return c - '0';
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	if (c >= 'A' && c <= 'F') return c - 'A' + 10;
	return -1;
}

/* p is just past the opening quote; returns the position past the closing one, or NULL */
static const unsigned char *j_string(const unsigned char *p, const unsigned char *e, ustr *out) {
	while (p < e && *p != '"') {
		if (*p != '\\') { utf8_step(&p, e, out); continue; }
		if (++p >= e) return NULL;
		switch (*p++) {
		case 'b': u_add(out, '\b'); break;
		case 'f': u_add(out, '\f'); break;
		case 'n': u_add(out, '\n'); break;
		case 'r': u_add(out, '\r'); break;
		case 't': u_add(out, '\t'); break;
		case 'u': {
			int i, v = 0, h;
			for (i = 0; i < 4; i++) {
				if (p >= e || (h = hexval(*p++)) < 0) return NULL;
				v = v << 4 | h;
			}
			u_add(out, v);
			break;
		}
		default: u_add(out, p[-1]);
		}
	}
	return p < e ? p + 1 : NULL;
}

/* Skips a nested value or a scalar, returning where it ends. */
static const unsigned char *j_skip(const unsigned char *p, const unsigned char *e) {
	int depth = 0;
	ustr tmp = {NULL, 0};
	while (p < e) {
		if (*p == '"') {
			p = j_string(p + 1, e, &tmp);
			u_free(&tmp);
			if (!p) return NULL;
			continue;
		}
		if (*p == '{' || *p == '[') depth++;
		else if (*p == '}' || *p == ']') { if (depth == 0) return p; if (--depth == 0) return p + 1; }
		else if (*p == ',' && depth == 0) return p;
		p++;
	}
	return depth ? NULL : p;
}

static void jobj_free(jobj *o) {
	int i;
	for (i = 0; i < o->nf; i++) u_free(&o->f[i].v);
	o->nf = 0;
}

static int j_parse(const char *text, size_t len, jobj *o) {
	const unsigned char *p = (const unsigned char *)text, *e = p + len, *v;
	o->nf = 0;
	p = j_ws(p, e);
	if (p >= e || *p++ != '{') return 0;
	for (;;) {
		ustr key = {NULL, 0}, val = {NULL, 0};
		int i;
		p = j_ws(p, e);
		if (p < e && *p == '}') return 1;
		if (p >= e || *p != '"' || !(p = j_string(p + 1, e, &key))) { u_free(&key); return 0; }
		p = j_ws(p, e);
		if (p >= e || *p++ != ':') { u_free(&key); return 0; }
		p = j_ws(p, e);
		if (p < e && *p == '"') p = j_string(p + 1, e, &val);
		else if ((v = j_skip(p, e))) {
			const unsigned char *q = v;
			while (q > p && (q[-1] == ' ' || q[-1] == '\t' || q[-1] == '\r' || q[-1] == '\n')) q--;
			while (p < q) utf8_step(&p, q, &val);
			p = v;
		} else p = NULL;
		if (!p) { u_free(&key); u_free(&val); return 0; }
		if (o->nf < MAXF && key.n < (int)sizeof o->f[0].key) {
			for (i = 0; i < key.n; i++) o->f[o->nf].key[i] = key.s[i] < 0x80 ? key.s[i] : '?';
			o->f[o->nf].key[i] = 0;
			o->f[o->nf++].v = val;
		} else u_free(&val);
		u_free(&key);
		p = j_ws(p, e);
		if (p < e && *p == ',') { p++; continue; }
		return p < e && *p == '}';
	}
}

static const ustr *j_get(const jobj *o, const char *k) {
	static const ustr none = {NULL, 0};
	int i;
	for (i = 0; i < o->nf; i++) if (!strcmp(o->f[i].key, k)) return &o->f[i].v;
	return &none;
}

static int j_int(const jobj *o, const char *k, int dflt) {
	const ustr *u = j_get(o, k);
	int i = 0, neg = 0, v = 0;
	if (i < u->n && u->s[i] == '-') { neg = 1; i++; }
	if (i >= u->n) return dflt;
	for (; i < u->n; i++) {
		if (u->s[i] < '0' || u->s[i] > '9') return dflt;
		v = v * 10 + (u->s[i] - '0');
	}
	return neg ? -v : v;
}

/* ---- calling ChatSDK's static callbacks ---- */

static void call(JNIEnv *env, client *c, const char *name, const char *sig, ...) {
	jmethodID m = (*env)->GetStaticMethodID(env, c->cls, name, sig);
	if (m) {
		va_list ap;
		va_start(ap, sig);
		(*env)->CallStaticVoidMethodV(env, c->cls, m, ap);
		va_end(ap);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

#define S1 "(Ljava/lang/String;)V"
#define S2 "(Ljava/lang/String;Ljava/lang/String;)V"
#define S3 "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"
#define S4 "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"
#define J(k) u_to_j(env, j_get(o, k))

/* Hands one server line to the matching callback; returns 1 when the server ends the session. */
static int dispatch(JNIEnv *env, client *c, const jobj *o) {
	const ustr *op = j_get(o, "op"), *ev = j_get(o, "event");
	static const char *events[][2] = {{"added", "callbackAddedFriend"}, {"declined", "callbackDeclinedFriend"},
		{"agreed", "callbackAgreedFriend"}, {"invited", "callbackInvitedFriend"}, {"deleted", "callbackDeletedFriend"}};
	int i;
	if (u_eq(op, "friend"))
		call(env, c, "callbackReceiveMessageFromFriend", S3, J("from"), J("body"), J("ip"));
	else if (u_eq(op, "group"))
		call(env, c, "callbackReceiveMessageFromGroup", S4, J("group"), J("from"), J("body"), J("conAdd"));
	else if (u_eq(op, "other"))
		call(env, c, "callbackReceiveMessageFromOtherResource", S4, J("from"), J("source"), J("body"), J("time"));
	else if (u_eq(op, "presence"))
		call(env, c, u_same(j_get(o, "from"), &c->user) ? "callbackReceiveMyPrecense" : "callbackReceivePrecense",
			"(Ljava/lang/String;Ljava/lang/String;I)V", J("from"), J("to"), (jint)j_int(o, "show", 2));
	else if (u_eq(op, "event") && u_eq(ev, "groupInvited"))
		call(env, c, "callbackInvitedGroup", S3, J("to"), J("from"), J("msg"));
	else if (u_eq(op, "event")) {
		for (i = 0; i < 5; i++)
			if (u_eq(ev, events[i][0])) call(env, c, events[i][1], S2, J("from"), J("msg"));
	} else if (u_eq(op, "disconnect")) {
		call(env, c, "callbackDisconnect", "(I)V", (jint)j_int(o, "code", 10));
		return 1;
	}
	return 0;
}

/* ---- the connection ---- */

static client *CL(jlong p) { return (client *)(intptr_t)p; }

/* Writes one line; true when it went whole onto a live connection. */
static jboolean send_line(client *c, buf *b) {
	size_t off = 0;
	ssize_t w = 0;
	b_str(b, "}\n");
	pthread_mutex_lock(&c->lock);
	while (c->connected && c->fd >= 0 && off < b->n) {
		if ((w = send(c->fd, b->p + off, b->n - off, MSG_NOSIGNAL)) > 0) off += w;
		else if (w == 0 || errno != EINTR) break;
	}
	pthread_mutex_unlock(&c->lock);
	free(b->p);
	return b->n && off == b->n;
}

/* Returns 1 with the length of the next line in c->in (up to '\n'), 0 at the end of the stream or on timeout. */
static int read_line(client *c, int fd, int timeout_ms, size_t *len) {
	for (;;) {
		char *nl = c->in.n ? memchr(c->in.p, '\n', c->in.n) : NULL;
		ssize_t r;
		struct pollfd pf = {fd, POLLIN, 0};
		if (nl) { *len = nl - c->in.p; return 1; }
		if (timeout_ms >= 0 && poll(&pf, 1, timeout_ms) <= 0) return 0;
		if (c->in.n + 4097 > c->in.cap) { c->in.cap = (c->in.n + 4097) * 2; c->in.p = realloc(c->in.p, c->in.cap); }
		r = recv(fd, c->in.p + c->in.n, 4096, 0);
		if (r < 0 && errno == EINTR) continue;
		if (r <= 0) return 0;
		c->in.n += r;
	}
}

static void consume(client *c, size_t n) {
	memmove(c->in.p, c->in.p + n, c->in.n - n);
	c->in.n -= n;
}

static int dial(const char *host) {
	struct addrinfo hints, *res, *ai;
	int fd = -1;
	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	if (!*host || getaddrinfo(host, CHAT_PORT, &hints, &res)) return -1;
	for (ai = res; ai; ai = ai->ai_next) {
		int fl, r, err = 0;
		socklen_t l = sizeof err;
		if ((fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol)) < 0) continue;
		fl = fcntl(fd, F_GETFL);
		fcntl(fd, F_SETFL, fl | O_NONBLOCK);
		r = connect(fd, ai->ai_addr, ai->ai_addrlen);
		if (r < 0 && errno == EINPROGRESS) {
			struct pollfd pf = {fd, POLLOUT, 0};
			if (poll(&pf, 1, TIMEOUT_MS) == 1 && !getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &l) && !err) r = 0;
		}
		if (r == 0) { fcntl(fd, F_SETFL, fl); break; }
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

/* Waits (a bounded time) until the previous reader thread has ended, unless called from it. */
static void wait_reader(client *c) {
	struct timespec t;
	clock_gettime(CLOCK_REALTIME, &t);
	t.tv_sec += 5;
	pthread_mutex_lock(&c->lock);
	if (!c->reader_running || !pthread_equal(c->reader, pthread_self()))
		while (c->reader_running && pthread_cond_timedwait(&c->done, &c->lock, &t) == 0);
	pthread_mutex_unlock(&c->lock);
}

static void *reader_main(void *arg) {
	client *c = arg;
	JNIEnv *env = NULL;
	JavaVMAttachArgs aa = {JNI_VERSION_1_6, "jni_chat_lib reader", NULL};
	int fd, ended = 0, mine;
	size_t len;
	jobj o;
	(*c->vm)->AttachCurrentThread(c->vm, (void **)&env, &aa);
	{	/* let this thread load classes as ChatSDK's own thread would */
		jclass tc = (*env)->FindClass(env, "java/lang/Thread"), cc = (*env)->FindClass(env, "java/lang/Class");
		jobject th = (*env)->CallStaticObjectMethod(env, tc, (*env)->GetStaticMethodID(env, tc, "currentThread", "()Ljava/lang/Thread;"));
		jobject cl = (*env)->CallObjectMethod(env, c->cls, (*env)->GetMethodID(env, cc, "getClassLoader", "()Ljava/lang/ClassLoader;"));
		(*env)->CallVoidMethod(env, th, (*env)->GetMethodID(env, tc, "setContextClassLoader", "(Ljava/lang/ClassLoader;)V"), cl);
		if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
	}
	pthread_mutex_lock(&c->lock);
	fd = c->fd;
	pthread_mutex_unlock(&c->lock);
	while (!ended && fd >= 0 && read_line(c, fd, -1, &len)) {
		if (j_parse(c->in.p, len, &o)) {
			(*env)->PushLocalFrame(env, 16);
			ended = dispatch(env, c, &o);
			(*env)->PopLocalFrame(env, NULL);
		}
		jobj_free(&o);
		consume(c, len + 1);
	}
	pthread_mutex_lock(&c->lock);
	if (c->fd >= 0) close(c->fd);
	c->fd = -1;
	c->connected = 0;
	mine = !c->closing;
	pthread_mutex_unlock(&c->lock);
	if (mine && !ended) call(env, c, "callbackDisconnect", "(I)V", (jint)10);
	pthread_mutex_lock(&c->lock);
	c->reader_running = 0;
	pthread_cond_broadcast(&c->done);
	pthread_mutex_unlock(&c->lock);
	(*c->vm)->DetachCurrentThread(c->vm);
	return NULL;
}

/* ---- the native methods of com.dramero.ChatSDK ---- */

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_dramero_ChatSDK__1##name

FN(jlong, newInstance)(JNIEnv *env, jobject thiz) {
	client *c = calloc(1, sizeof *c);
	(*env)->GetJavaVM(env, &c->vm);
	c->cls = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, thiz));
	pthread_mutex_init(&c->lock, NULL);
	pthread_cond_init(&c->done, NULL);
	c->fd = -1;
	return (jlong)(intptr_t)c;
}

FN(jboolean, disConnect)(JNIEnv *env, jobject thiz, jlong p) {
	client *c = CL(p);
	buf b = {0};
	int was;
	j_s(&b, "op", "logout");
	send_line(c, &b);
	pthread_mutex_lock(&c->lock);
	was = c->connected;
	if (was) {
		c->closing = 1;
		c->connected = 0;
		shutdown(c->fd, SHUT_RDWR);
		if (!c->reader_running) { close(c->fd); c->fd = -1; }
	}
	pthread_mutex_unlock(&c->lock);
	wait_reader(c);
	return was ? JNI_TRUE : JNI_FALSE;
}

FN(void, deleteInstance)(JNIEnv *env, jobject thiz, jlong p) {
	client *c = CL(p);
	if (!c) return;
	Java_com_dramero_ChatSDK__1disConnect(env, thiz, p);
	if (c->reader_running) return;   /* a reader still busy keeps the client alive */
	(*env)->DeleteGlobalRef(env, c->cls);
	u_free(&c->user); u_free(&c->password); u_free(&c->ip); u_free(&c->license);
	free(c->in.p);
	free(c);
}

FN(jint, recv)(JNIEnv *env, jobject thiz, jlong p) { return 0; }   /* the reader thread of _connect receives */

FN(jboolean, connect)(JNIEnv *env, jobject thiz, jlong p) {
	client *c = CL(p);
	buf host = {0}, b = {0};
	jobj o;
	size_t len;
	int fd, ok = 0, code = 10;
	wait_reader(c);
	pthread_mutex_lock(&c->lock);
	if (c->connected) { pthread_mutex_unlock(&c->lock); return JNI_TRUE; }
	b_utf8(&host, &c->ip);
	pthread_mutex_unlock(&c->lock);
	fd = dial(host.p ? host.p : "");
	free(host.p);
	if (fd < 0) {
		call(env, c, "callbackDisconnect", "(I)V", (jint)9);
		return JNI_FALSE;
	}
	pthread_mutex_lock(&c->lock);
	c->fd = fd;
	c->connected = 1;
	c->closing = 0;
	c->in.n = 0;
	j_s(&b, "op", "login");
	j_u(&b, "user", &c->user);
	j_u(&b, "password", &c->password);
	j_s(&b, "resource", "phone");
	pthread_mutex_unlock(&c->lock);
	if (send_line(c, &b) && read_line(c, fd, TIMEOUT_MS, &len)) {
		if (j_parse(c->in.p, len, &o)) {
			ok = u_eq(j_get(&o, "op"), "login") && u_eq(j_get(&o, "ok"), "true");
			if (!ok) code = j_int(&o, "code", 16);
		}
		jobj_free(&o);
		consume(c, len + 1);
	}
	if (!ok) {
		pthread_mutex_lock(&c->lock);
		c->connected = 0;
		if (c->fd >= 0) close(c->fd);
		c->fd = -1;
		pthread_mutex_unlock(&c->lock);
		call(env, c, "callbackDisconnect", "(I)V", (jint)code);
		return JNI_FALSE;
	}
	call(env, c, "callbackConnect", "()V");
	pthread_mutex_lock(&c->lock);
	if (c->connected) {   /* not already closed from within callbackConnect */
		c->reader_running = 1;
		if (pthread_create(&c->reader, NULL, reader_main, c)) c->reader_running = 0;
		else pthread_detach(c->reader);
	}
	pthread_mutex_unlock(&c->lock);
	return JNI_TRUE;
}

FN(void, setLoginInfo)(JNIEnv *env, jobject thiz, jlong p, jstring user, jstring password) {
	client *c = CL(p);
	pthread_mutex_lock(&c->lock);
	u_set(&c->user, env, user);
	u_set(&c->password, env, password);
	pthread_mutex_unlock(&c->lock);
}

FN(void, setServerIp)(JNIEnv *env, jobject thiz, jlong p, jstring ip) {
	client *c = CL(p);
	pthread_mutex_lock(&c->lock);
	u_set(&c->ip, env, ip);
	pthread_mutex_unlock(&c->lock);
}

FN(void, setLicenseInfo)(JNIEnv *env, jobject thiz, jlong p, jstring text) {
	client *c = CL(p);
	pthread_mutex_lock(&c->lock);
	u_set(&c->license, env, text);   /* kept; it unlocks nothing */
	pthread_mutex_unlock(&c->lock);
}

FN(jstring, getServerIp)(JNIEnv *env, jobject thiz, jlong p) { return u_to_j(env, &CL(p)->ip); }
FN(jstring, getServerName)(JNIEnv *env, jobject thiz, jlong p) { return u_to_j(env, &CL(p)->ip); }
FN(jstring, getGroupServerName)(JNIEnv *env, jobject thiz, jlong p) { return u_to_j(env, &CL(p)->ip); }
FN(jint, getServerPort)(JNIEnv *env, jobject thiz, jlong p) { return atoi(CHAT_PORT); }
FN(jint, getUserCount)(JNIEnv *env, jobject thiz, jlong p) { return CL(p)->connected ? 1 : 0; }

static jchar colon_s[1] = {':'};
static const ustr COLON = {colon_s, 1};

FN(jstring, getServerFlag1)(JNIEnv *env, jobject thiz, jlong p) {
	client *c = CL(p);
	return md5_of(env, &c->user, &COLON, &c->ip, (ustr *)NULL);
}

FN(jstring, getServerFlag2)(JNIEnv *env, jobject thiz, jlong p) {
	client *c = CL(p);
	return md5_of(env, &c->ip, &COLON, &c->user, (ustr *)NULL);
}

FN(jstring, getUserFlag1)(JNIEnv *env, jobject thiz, jlong p, jstring ts) {
	client *c = CL(p);
	ustr t = u_from_j(env, ts);
	buf b = {0}, out = {0};
	size_t i;
	char h[3];
	jstring r;
	b_utf8(&b, &c->user);
	for (i = 0; i < b.n; i++) {
		unsigned char x = b.p[i] ^ (t.n ? (unsigned char)t.s[i % t.n] : 0);
		sprintf(h, "%02x", x);
		b_add(&out, h, 2);
	}
	r = (*env)->NewStringUTF(env, out.p ? out.p : "");
	free(b.p); free(out.p); u_free(&t);
	return r;
}

FN(jstring, getUserFlag2)(JNIEnv *env, jobject thiz, jlong p, jstring ts) {
	ustr t = u_from_j(env, ts);
	jstring r = md5_of(env, &CL(p)->password, &t, (ustr *)NULL);
	u_free(&t);
	return r;
}

FN(jstring, getHTTPFlag)(JNIEnv *env, jobject thiz, jlong p, jstring ts) {
	ustr t = u_from_j(env, ts);
	jstring r = md5_of(env, &CL(p)->user, &CL(p)->password, &t, (ustr *)NULL);
	u_free(&t);
	return r;
}

FN(jstring, encryptMessage)(JNIEnv *env, jobject thiz, jlong p, jstring s) {
	ustr u = u_from_j(env, s);
	char *out = malloc(u.n * 4 + 1);
	int i;
	jstring r;
	for (i = 0; i < u.n; i++) sprintf(out + 4 * i, "%04x", u.s[i] ^ 0x5a5a);
	out[u.n * 4] = 0;
	r = (*env)->NewStringUTF(env, out);
	free(out); u_free(&u);
	return r;
}

FN(jstring, decryptMessage)(JNIEnv *env, jobject thiz, jlong p, jstring s) {
	ustr u = u_from_j(env, s), d = {NULL, 0};
	int i, k, h, v;
	jstring r = s;
	if (u.n % 4 == 0) {
		for (i = 0; i < u.n; i += 4) {
			for (v = 0, k = 0; k < 4; k++) {
				if (u.s[i + k] > 0x7f || (h = hexval(u.s[i + k])) < 0) break;
				v = v << 4 | h;
			}
			if (k < 4) break;
			u_add(&d, v ^ 0x5a5a);
		}
		if (i >= u.n) r = u_to_j(env, &d);
	}
	u_free(&u); u_free(&d);
	return r;
}

/* ---- lines sent to the relay ---- */

static jboolean send_msg(JNIEnv *env, jlong p, const char *kind, jstring to, jstring resource, jstring body) {
	buf b = {0};
	j_s(&b, "op", "send");
	j_s(&b, "kind", kind);
	j_j(&b, "to", env, to);
	if (resource) j_j(&b, "resource", env, resource);
	j_j(&b, "body", env, body);
	return send_line(CL(p), &b);
}

FN(jboolean, sendMessage2Friend)(JNIEnv *env, jobject thiz, jlong p, jstring to, jstring body) { return send_msg(env, p, "friend", to, NULL, body); }
FN(jboolean, ackMessage2Friend)(JNIEnv *env, jobject thiz, jlong p, jstring to, jstring body) { return send_msg(env, p, "friend", to, NULL, body); }
FN(jboolean, ackReadedMessage2Friend)(JNIEnv *env, jobject thiz, jlong p, jstring to, jstring body) { return send_msg(env, p, "friend", to, NULL, body); }
FN(jboolean, sendMessage2Group)(JNIEnv *env, jobject thiz, jlong p, jstring to, jstring body) { return send_msg(env, p, "group", to, NULL, body); }
FN(jboolean, sendMessage2Room)(JNIEnv *env, jobject thiz, jlong p, jstring to, jstring body) { return send_msg(env, p, "room", to, NULL, body); }

FN(jboolean, sendMessage2OtherResource)(JNIEnv *env, jobject thiz, jlong p, jstring to, jstring resource, jstring body) {
	static const jchar none[1] = {0};
	return send_msg(env, p, "other", to, resource ? resource : (*env)->NewString(env, none, 0), body);
}

/* {"op":"group","action":A,"group":G,"members":[...],"member":M,"name":N} */
static jboolean group_op(JNIEnv *env, jlong p, const char *action, jstring group, jobjectArray members, jstring member, jstring name) {
	buf b = {0};
	jsize i, n = members ? (*env)->GetArrayLength(env, members) : 0;
	j_s(&b, "op", "group");
	j_s(&b, "action", action);
	j_j(&b, "group", env, group);
	j_key(&b, "members");
	b_str(&b, "[");
	for (i = 0; i < n; i++) {
		jstring m = (*env)->GetObjectArrayElement(env, members, i);
		ustr u = u_from_j(env, m);
		if (i) b_str(&b, ",");
		j_ustr(&b, &u);
		u_free(&u);
		(*env)->DeleteLocalRef(env, m);
	}
	b_str(&b, "]");
	j_j(&b, "member", env, member);
	j_j(&b, "name", env, name);
	return send_line(CL(p), &b);
}

FN(jboolean, createGroup)(JNIEnv *env, jobject thiz, jlong p, jstring group) { return group_op(env, p, "create", group, NULL, NULL, group); }
FN(jboolean, createGroupAndMembers)(JNIEnv *env, jobject thiz, jlong p, jstring group, jobjectArray members) { return group_op(env, p, "create", group, members, NULL, NULL); }
FN(jboolean, changeGroupName)(JNIEnv *env, jobject thiz, jlong p, jstring group, jstring name) { return group_op(env, p, "rename", group, NULL, NULL, name); }
FN(jboolean, delGroup)(JNIEnv *env, jobject thiz, jlong p, jstring group, jstring msg) { return group_op(env, p, "delete", group, NULL, NULL, NULL); }
FN(jboolean, joinGroup)(JNIEnv *env, jobject thiz, jlong p, jstring group, jstring reason) { return group_op(env, p, "join", group, NULL, NULL, NULL); }
FN(jboolean, leaveGroup)(JNIEnv *env, jobject thiz, jlong p, jstring group, jstring reason) { return group_op(env, p, "leave", group, NULL, NULL, NULL); }
/* agreeGroup(group, inviter): accepting an invitation is joining the group */
FN(jboolean, agreeGroup)(JNIEnv *env, jobject thiz, jlong p, jstring group, jstring from) { return group_op(env, p, "join", group, NULL, NULL, NULL); }
FN(jboolean, addGroupMember)(JNIEnv *env, jobject thiz, jlong p, jstring group, jstring member, jstring msg) { return group_op(env, p, "add", group, NULL, member, NULL); }
FN(jboolean, delGroupMember)(JNIEnv *env, jobject thiz, jlong p, jstring group, jstring member, jstring msg) { return group_op(env, p, "remove", group, NULL, member, NULL); }

/* declineFriend(requester, to, message): the requester is told */
FN(jboolean, declineFriend)(JNIEnv *env, jobject thiz, jlong p, jstring from, jstring to, jstring msg) {
	buf b = {0};
	j_s(&b, "op", "friend");
	j_s(&b, "action", "decline");
	j_j(&b, "to", env, from);
	j_j(&b, "msg", env, msg);
	return send_line(CL(p), &b);
}

/* Friends and blacklists go over HTTP and rooms are unused: the relay has no line for these. */
FN(jboolean, addFriend)(JNIEnv *env, jobject thiz, jlong p, jstring a, jstring b, jstring c) { return JNI_FALSE; }
FN(jboolean, delFriend)(JNIEnv *env, jobject thiz, jlong p, jstring a, jstring b, jstring c) { return JNI_FALSE; }
FN(jboolean, addBlackList)(JNIEnv *env, jobject thiz, jlong p, jstring a, jstring b, jstring c) { return JNI_FALSE; }
FN(jboolean, agreeFriend)(JNIEnv *env, jobject thiz, jlong p, jstring a, jstring b, jstring c) { return JNI_FALSE; }
FN(jboolean, createRoom)(JNIEnv *env, jobject thiz, jlong p, jstring a) { return JNI_FALSE; }
FN(jboolean, delRoom)(JNIEnv *env, jobject thiz, jlong p, jstring a) { return JNI_FALSE; }
FN(jboolean, joinRoom)(JNIEnv *env, jobject thiz, jlong p, jstring a, jstring b) { return JNI_FALSE; }
FN(jboolean, leaveRoom)(JNIEnv *env, jobject thiz, jlong p, jstring a, jstring b) { return JNI_FALSE; }
FN(jboolean, addRoomMember)(JNIEnv *env, jobject thiz, jlong p, jstring a, jstring b, jstring c) { return JNI_FALSE; }
FN(jboolean, delRoomMember)(JNIEnv *env, jobject thiz, jlong p, jstring a, jstring b, jstring c) { return JNI_FALSE; }
