/*
 * Stand-in for the risk engine behind com.dx.mobile.risk.core.NativeBridge: the real native
 * library can't be had. It does the engine's work plainly, in memory: tokens, degrade tokens and
 * business signs are hashes of their inputs, and a situation update is answered by a stand-in
 * situation server that sends back, as server events, what the update carried.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct entry {
    char *key;
    char *value;
    struct entry *next;
} entry;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static entry *values;      /* eda9fef / ef13fa9 */
static entry *app_params;  /* init params, by app id */
static entry *app_scenes;  /* current scene, by app id */
static int delivery;       /* event delivery, turned on by e9cb1c6 */
static uint64_t calls;     /* makes each token new */

/* Both under lock. */
static void put(entry **list, const char *key, const char *value) {
    entry *e;
    for (e = *list; e && strcmp(e->key, key); e = e->next) {
    }
    if (!e) {
        e = calloc(1, sizeof(entry));
        e->key = strdup(key);
        e->next = *list;
        *list = e;
    }
    free(e->value);
    e->value = value ? strdup(value) : NULL;
}

static const char *get(entry *list, const char *key) {
    for (; list; list = list->next) {
        if (!strcmp(list->key, key)) {
            return list->value;
        }
    }
    return NULL;
}

/* FNV-1a over a string and its terminator, so that the parts of a hash stay apart. */
static uint64_t hash(uint64_t h, const char *s) {
    if (!s) {
        s = "";
    }
    do {
        h ^= (unsigned char) *s;
        h *= 0x100000001b3ULL;
    } while (*s++);
    return h;
}

#define HASH_START 0xcbf29ce484222325ULL

static char *utf(JNIEnv *env, jstring s) {
    if (!s) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static void put_strings(JNIEnv *env, entry **list, jstring key, jstring value) {
    char *k = utf(env, key), *v = utf(env, value);
    pthread_mutex_lock(&lock);
    put(list, k, v);
    pthread_mutex_unlock(&lock);
    free(k);
    free(v);
}

/* Params as k=v&k=v, in the array's order; NULL for a null array. */
static char *joined(JNIEnv *env, jobjectArray params) {
    if (!params) {
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, params);
    size_t size = 1;
    char *out = calloc(1, size);
    for (jsize i = 0; i < n; i++) {
        char *s = utf(env, (*env)->GetObjectArrayElement(env, params, i));
        const char *part = s ? s : "null";
        size += strlen(part) + 1;
        out = realloc(out, size);
        strcat(out, part);
        strcat(out, i % 2 ? "&" : "=");
        free(s);
    }
    return out;
}

static jstring hex(JNIEnv *env, const char *prefix, uint64_t a, uint64_t b) {
    char buf[64];
    snprintf(buf, sizeof buf, "%s%016llx%016llx", prefix, (unsigned long long) a, (unsigned long long) b);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_NativeBridge_e14f7fc(
        JNIEnv *env, jclass cls, jlong handle, jstring appId, jobjectArray params) {
    char *app = utf(env, appId), *p = joined(env, params);
    pthread_mutex_lock(&lock);
    put(&app_params, app, p ? p : "");
    pthread_mutex_unlock(&lock);
    free(app);
    free(p);
}

JNIEXPORT jstring JNICALL Java_com_dx_mobile_risk_core_NativeBridge_e19e709(
        JNIEnv *env, jclass cls, jlong handle, jstring appId, jobjectArray params) {
    char *app = utf(env, appId), *p = joined(env, params);
    pthread_mutex_lock(&lock);
    uint64_t h = hash(hash(hash(HASH_START, app), get(app_params, app)), p);
    h = hash(h, get(app_scenes, app));
    uint64_t n = ++calls;
    pthread_mutex_unlock(&lock);
    free(app);
    free(p);
    return hex(env, "", h, hash(h ^ n, "token"));
}

#define DEGRADE_MARK "DG"

JNIEXPORT jstring JNICALL Java_com_dx_mobile_risk_core_NativeBridge_ee29318(
        JNIEnv *env, jclass cls, jlong handle, jstring appId, jobjectArray params) {
    char *app = utf(env, appId), *p = joined(env, params);
    pthread_mutex_lock(&lock);
    uint64_t n = ++calls;
    pthread_mutex_unlock(&lock);
    jstring token = hex(env, DEGRADE_MARK, hash(HASH_START, app), hash(hash(HASH_START ^ n, app), p));
    free(app);
    free(p);
    return token;
}

JNIEXPORT jboolean JNICALL Java_com_dx_mobile_risk_core_NativeBridge_e922a9b(
        JNIEnv *env, jclass cls, jlong handle, jstring appId, jstring token) {
    char *app = utf(env, appId), *t = utf(env, token), mark[20];
    snprintf(mark, sizeof mark, DEGRADE_MARK "%016llx", (unsigned long long) hash(HASH_START, app));
    jboolean ok = t && strlen(t) == strlen(mark) + 16 && !strncmp(t, mark, strlen(mark));
    free(app);
    free(t);
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_dx_mobile_risk_core_NativeBridge_e1fe8b6(
        JNIEnv *env, jclass cls, jlong handle, jstring appId, jobjectArray params, jstring scene) {
    char *app = utf(env, appId), *p = joined(env, params), *s = utf(env, scene);
    uint64_t h = hash(hash(hash(HASH_START, app), s), p);
    free(app);
    free(p);
    free(s);
    return hex(env, "", h, hash(h, "sign"));
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_NativeBridge_efa82dd(
        JNIEnv *env, jclass cls, jlong handle, jstring appId, jstring scene) {
    put_strings(env, &app_scenes, appId, scene);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_NativeBridge_eda9fef(
        JNIEnv *env, jclass cls, jlong handle, jstring key, jstring value) {
    put_strings(env, &values, key, value);
}

JNIEXPORT jstring JNICALL Java_com_dx_mobile_risk_core_NativeBridge_ef13fa9(
        JNIEnv *env, jclass cls, jlong handle, jstring key) {
    char *k = utf(env, key);
    pthread_mutex_lock(&lock);
    const char *v = get(values, k);
    jstring ret = v ? (*env)->NewStringUTF(env, v) : NULL;
    pthread_mutex_unlock(&lock);
    free(k);
    return ret;
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_NativeBridge_e9cb1c6(
        JNIEnv *env, jclass cls, jlong handle) {
    delivery = 1;
}

typedef struct {
    JavaVM *vm;
    jobject app;          /* the app's RiskAppImpl, also its RiskSituation */
    jfieldID handler;     /* RiskAppImpl.eventHandler */
    jmethodID onServer, onClient;
    char *appId;
    char **pairs;         /* key, value, key, value ... */
    jsize count;
    jlong delayMS;
} update;

static void *run_update(void *arg) {
    update *u = arg;
    struct timespec delay = {u->delayMS / 1000, (u->delayMS % 1000) * 1000000L};
    nanosleep(&delay, NULL);
    JNIEnv *env;
    (*u->vm)->AttachCurrentThread(u->vm, (void **) &env, NULL);
    jobject handler = delivery ? (*env)->GetObjectField(env, u->app, u->handler) : NULL;
    if (handler) {
        /* The situation server answers with what the update sent. */
        for (jsize i = 0; i + 1 < u->count; i += 2) {
            jstring key = u->pairs[i] ? (*env)->NewStringUTF(env, u->pairs[i]) : NULL;
            jstring value = u->pairs[i + 1] ? (*env)->NewStringUTF(env, u->pairs[i + 1]) : NULL;
            (*env)->CallVoidMethod(env, handler, u->onServer, u->app, key, value);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
            }
        }
        pthread_mutex_lock(&lock);
        int configured = get(app_params, u->appId) != NULL;
        pthread_mutex_unlock(&lock);
        (*env)->CallVoidMethod(env, handler, u->onClient, u->app, configured ? 1000 : 1001, 0,
                               (*env)->NewStringUTF(env, "situation"));
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
    }
    (*env)->DeleteGlobalRef(env, u->app);
    (*u->vm)->DetachCurrentThread(u->vm);
    for (jsize i = 0; i < u->count; i++) {
        free(u->pairs[i]);
    }
    free(u->pairs);
    free(u->appId);
    free(u);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_NativeBridge_e5ba099(
        JNIEnv *env, jclass cls, jlong handle, jstring appId, jobjectArray params, jlong delayMS) {
    /* Classes are looked up here, on the caller's thread, where the app's class loader is seen. */
    jclass sdkClass = (*env)->FindClass(env, "com/dx/mobile/risk/core/RiskSdkImpl");
    jobject sdk = (*env)->GetStaticObjectField(env, sdkClass,
            (*env)->GetStaticFieldID(env, sdkClass, "instance", "Lcom/dx/mobile/risk/core/RiskSdkImpl;"));
    jobject apps = (*env)->GetObjectField(env, sdk,
            (*env)->GetFieldID(env, sdkClass, "riskApps", "Ljava/util/Map;"));
    jclass mapClass = (*env)->FindClass(env, "java/util/Map");
    jobject app = (*env)->CallObjectMethod(env, apps,
            (*env)->GetMethodID(env, mapClass, "get", "(Ljava/lang/Object;)Ljava/lang/Object;"), appId);
    if (!app) {
        return;
    }
    jclass appClass = (*env)->FindClass(env, "com/dx/mobile/risk/core/RiskAppImpl");
    jclass handlerClass = (*env)->FindClass(env, "com/dx/mobile/risk/RiskSituationEventHandler");
    update *u = calloc(1, sizeof(update));
    (*env)->GetJavaVM(env, &u->vm);
    u->app = (*env)->NewGlobalRef(env, app);
    u->handler = (*env)->GetFieldID(env, appClass, "eventHandler",
            "Lcom/dx/mobile/risk/RiskSituationEventHandler;");
    u->onServer = (*env)->GetMethodID(env, handlerClass, "onServerEvent",
            "(Lcom/dx/mobile/risk/RiskSituation;Ljava/lang/String;Ljava/lang/String;)V");
    u->onClient = (*env)->GetMethodID(env, handlerClass, "onClientEvent",
            "(Lcom/dx/mobile/risk/RiskSituation;IILjava/lang/String;)V");
    u->appId = utf(env, appId);
    u->count = params ? (*env)->GetArrayLength(env, params) : 0;
    u->pairs = calloc(u->count + 1, sizeof(char *));
    for (jsize i = 0; i < u->count; i++) {
        u->pairs[i] = utf(env, (*env)->GetObjectArrayElement(env, params, i));
    }
    u->delayMS = delayMS;
    pthread_t thread;
    pthread_create(&thread, NULL, run_update, u);
    pthread_detach(thread);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_NativeBridge_e513ceb(
        JNIEnv *env, jclass cls, jint type, jint code, jstring value) {
    char *v = utf(env, value);
    fprintf(stderr, "engine: report %d %d %s\n", type, code, v ? v : "null");
    free(v);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_NativeBridge_e63ee40(
        JNIEnv *env, jclass cls, jlong durMaxMS) {
    fprintf(stderr, "engine: allow privacy list %lld\n", (long long) durMaxMS);
}
