/*
 * Stand-in for the native analytics library voAnalyticsJni_OSMP, which cannot be had here.
 *
 * It implements the native methods of com.telvinex.OSMPBasePlayer.voOSAnalytics. Each context
 * writes what it receives, a line a call, to voAnalytics.log in the package path given to Init,
 * and computes the FPS and the function set from the reports it received. One mutex guards every
 * call, since reports come from the caller's thread and from the device report timer.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_CONTEXTS 16
#define MAX_FRAMES 512
#define SUBTYPE_MMF_RENDERED 0x12E

typedef struct {
    FILE *log;
    int functionSet;
    int started;
    int audioRenderStarted;
    int display;
    int displayType;
    int foundation;
    char *foundationCUID;
    double frames[MAX_FRAMES]; /* monotonic times of the latest rendered frames, a ring */
    int nextFrame;
} AnalyticsContext;

static AnalyticsContext *contexts[MAX_CONTEXTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static AnalyticsContext *lookup(jint handle)
{
    if (handle < 1 || handle > MAX_CONTEXTS)
        return NULL;
    return contexts[handle - 1];
}

static double now_seconds(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

/* Writes obj into buf as text: null, a String, an Integer, a long[] or double[] comma-joined, or
 * the int fields m_level and m_powerState of any other object. */
static void render(JNIEnv *env, jobject obj, char *buf, size_t size)
{
    buf[0] = '\0';
    if (obj == NULL) {
        snprintf(buf, size, "null");
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, obj);
    if ((*env)->IsInstanceOf(env, obj, (*env)->FindClass(env, "java/lang/String"))) {
        const char *s = (*env)->GetStringUTFChars(env, obj, NULL);
        snprintf(buf, size, "%s", s);
        (*env)->ReleaseStringUTFChars(env, obj, s);
    } else if ((*env)->IsInstanceOf(env, obj, (*env)->FindClass(env, "java/lang/Integer"))) {
        snprintf(buf, size, "%d", (*env)->GetIntField(env, obj, (*env)->GetFieldID(env, cls, "value", "I")));
    } else if ((*env)->IsInstanceOf(env, obj, (*env)->FindClass(env, "[J"))) {
        jsize n = (*env)->GetArrayLength(env, obj);
        jlong *a = (*env)->GetLongArrayElements(env, obj, NULL);
        for (jsize i = 0; i < n; i++) {
            size_t len = strlen(buf);
            snprintf(buf + len, size - len, i ? ",%lld" : "%lld", (long long)a[i]);
        }
        (*env)->ReleaseLongArrayElements(env, obj, a, JNI_ABORT);
    } else if ((*env)->IsInstanceOf(env, obj, (*env)->FindClass(env, "[D"))) {
        jsize n = (*env)->GetArrayLength(env, obj);
        jdouble *a = (*env)->GetDoubleArrayElements(env, obj, NULL);
        for (jsize i = 0; i < n; i++) {
            size_t len = strlen(buf);
            snprintf(buf + len, size - len, i ? ",%g" : "%g", a[i]);
        }
        (*env)->ReleaseDoubleArrayElements(env, obj, a, JNI_ABORT);
    } else {
        jfieldID level = (*env)->GetFieldID(env, cls, "m_level", "I");
        jfieldID state = level ? (*env)->GetFieldID(env, cls, "m_powerState", "I") : NULL;
        if (state == NULL) {
            (*env)->ExceptionClear(env);
            snprintf(buf, size, "?");
            return;
        }
        snprintf(buf, size, "%d,%d", (*env)->GetIntField(env, obj, level), (*env)->GetIntField(env, obj, state));
    }
}

#define JNI_METHOD(name) Java_com_telvinex_OSMPBasePlayer_voOSAnalytics_native_1Analytics_1##name

JNIEXPORT jint JNICALL JNI_METHOD(Init)(JNIEnv *env, jobject thiz, jobject huContext, jstring packagePath, jstring uuid)
{
    if (packagePath == NULL)
        return -1;
    pthread_mutex_lock(&lock);
    int slot = 0;
    while (slot < MAX_CONTEXTS && contexts[slot] != NULL)
        slot++;
    if (slot == MAX_CONTEXTS) {
        pthread_mutex_unlock(&lock);
        return -3;
    }
    const char *dir = (*env)->GetStringUTFChars(env, packagePath, NULL);
    char path[4096];
    snprintf(path, sizeof path, "%s/voAnalytics.log", dir);
    (*env)->ReleaseStringUTFChars(env, packagePath, dir);
    FILE *log = fopen(path, "a");
    if (log == NULL) {
        pthread_mutex_unlock(&lock);
        return -2;
    }
    setvbuf(log, NULL, _IOLBF, 0);
    AnalyticsContext *ctx = calloc(1, sizeof *ctx);
    ctx->log = log;
    contexts[slot] = ctx;
    const char *id = uuid ? (*env)->GetStringUTFChars(env, uuid, NULL) : NULL;
    fprintf(log, "init %s\n", id ? id : "null");
    if (id)
        (*env)->ReleaseStringUTFChars(env, uuid, id);
    jclass integer = (*env)->GetObjectClass(env, huContext);
    (*env)->SetIntField(env, huContext, (*env)->GetFieldID(env, integer, "value", "I"), slot + 1);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL JNI_METHOD(Uninit)(JNIEnv *env, jobject thiz, jint handle)
{
    pthread_mutex_lock(&lock);
    AnalyticsContext *ctx = lookup(handle);
    if (ctx == NULL) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    fprintf(ctx->log, "uninit\n");
    fclose(ctx->log);
    free(ctx->foundationCUID);
    free(ctx);
    contexts[handle - 1] = NULL;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL JNI_METHOD(Report)(JNIEnv *env, jobject thiz, jint handle, jint type, jint subtype, jobject value, jobject format)
{
    char valueText[1024], formatText[1024];
    render(env, value, valueText, sizeof valueText);
    render(env, format, formatText, sizeof formatText);
    pthread_mutex_lock(&lock);
    AnalyticsContext *ctx = lookup(handle);
    if (ctx == NULL) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    ctx->functionSet |= type;
    if (subtype == SUBTYPE_MMF_RENDERED) {
        ctx->frames[ctx->nextFrame] = now_seconds();
        ctx->nextFrame = (ctx->nextFrame + 1) % MAX_FRAMES;
    }
    fprintf(ctx->log, "report %d %d %s %s\n", type, subtype, valueText, formatText);
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL JNI_METHOD(GetFunctionSet)(JNIEnv *env, jobject thiz, jint handle)
{
    pthread_mutex_lock(&lock);
    AnalyticsContext *ctx = lookup(handle);
    int ret = ctx ? ctx->functionSet : -1;
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jfloat JNICALL JNI_METHOD(GetFPS)(JNIEnv *env, jobject thiz, jint handle)
{
    pthread_mutex_lock(&lock);
    AnalyticsContext *ctx = lookup(handle);
    float fps = -1;
    if (ctx != NULL) {
        double since = now_seconds() - 1.0;
        fps = 0;
        for (int i = 0; i < MAX_FRAMES; i++)
            if (ctx->frames[i] > 0 && ctx->frames[i] > since)
                fps++;
    }
    pthread_mutex_unlock(&lock);
    return fps;
}

/* The calls below keep their argument in the context and log it. */
#define SET_AND_LOG(handle, field, value, fmt, arg)     \
    pthread_mutex_lock(&lock);                          \
    AnalyticsContext *ctx = lookup(handle);             \
    if (ctx == NULL) {                                  \
        pthread_mutex_unlock(&lock);                    \
        return -1;                                      \
    }                                                   \
    ctx->field = (value);                               \
    fprintf(ctx->log, fmt "\n", arg);                   \
    pthread_mutex_unlock(&lock);                        \
    return 0;

JNIEXPORT jint JNICALL JNI_METHOD(Start)(JNIEnv *env, jobject thiz, jint handle)
{
    SET_AND_LOG(handle, started, 1, "%s", "start")
}

JNIEXPORT jint JNICALL JNI_METHOD(Stop)(JNIEnv *env, jobject thiz, jint handle)
{
    SET_AND_LOG(handle, started, 0, "%s", "stop")
}

JNIEXPORT jint JNICALL JNI_METHOD(AudioRenderStart)(JNIEnv *env, jobject thiz, jint handle)
{
    SET_AND_LOG(handle, audioRenderStarted, 1, "%s", "audioRenderStart")
}

JNIEXPORT jint JNICALL JNI_METHOD(EnableDisplay)(JNIEnv *env, jobject thiz, jint handle, jint enable)
{
    SET_AND_LOG(handle, display, enable, "enableDisplay %d", enable)
}

JNIEXPORT jint JNICALL JNI_METHOD(SetDisplayType)(JNIEnv *env, jobject thiz, jint handle, jint type)
{
    SET_AND_LOG(handle, displayType, type, "setDisplayType %d", type)
}

JNIEXPORT jint JNICALL JNI_METHOD(EnableFoundation)(JNIEnv *env, jobject thiz, jint handle, jboolean enable)
{
    SET_AND_LOG(handle, foundation, enable, "enableFoundation %d", enable)
}

JNIEXPORT jint JNICALL JNI_METHOD(SetFoundationCUID)(JNIEnv *env, jobject thiz, jint handle, jstring cuid)
{
    const char *s = cuid ? (*env)->GetStringUTFChars(env, cuid, NULL) : NULL;
    char *copy = s ? strdup(s) : NULL;
    if (s)
        (*env)->ReleaseStringUTFChars(env, cuid, s);
    pthread_mutex_lock(&lock);
    AnalyticsContext *ctx = lookup(handle);
    if (ctx == NULL) {
        pthread_mutex_unlock(&lock);
        free(copy);
        return -1;
    }
    free(ctx->foundationCUID);
    ctx->foundationCUID = copy;
    fprintf(ctx->log, "setFoundationCUID %s\n", copy ? copy : "null");
    pthread_mutex_unlock(&lock);
    return 0;
}
