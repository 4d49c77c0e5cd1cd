/*
 * Stand-in for the Cocos2d-x game's native library (libcocos2dcpp.so). It implements every native
 * method of com.pelvidor.release.pelvidor; each logs its name and arguments through
 * android.util.Log (tag "cocos2dcpp"), so a run or a test can read what reached native code.
 * getEmojiList makes one EmojiItem per decimal code in the environment variable EMOJI_CODES
 * (comma separated), none when it is unset.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define FN(name) Java_com_pelvidor_release_pelvidor_##name

static void logCall(JNIEnv *env, const char *fmt, ...) {
    char buf[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(buf, sizeof buf, fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "cocos2dcpp"), (*env)->NewStringUTF(env, buf));
}

#define UTF(s) (*env)->GetStringUTFChars(env, s, NULL)
#define FREE(s, c) (*env)->ReleaseStringUTFChars(env, s, c)

JNIEXPORT void JNICALL FN(onCaptchaSuccess)(JNIEnv *env, jclass cls) { logCall(env, "onCaptchaSuccess()"); }

JNIEXPORT void JNICALL FN(callback)(JNIEnv *env, jclass cls, jboolean granted) {
    logCall(env, "callback(%s)", granted ? "true" : "false");
}

JNIEXPORT void JNICALL FN(permissionCallback)(JNIEnv *env, jclass cls, jboolean permitted) {
    logCall(env, "permissionCallback(%s)", permitted ? "true" : "false");
}

JNIEXPORT void JNICALL FN(getNotchSize)(JNIEnv *env, jclass cls, jfloat left, jfloat right) {
    logCall(env, "getNotchSize(%g, %g)", left, right);
}

JNIEXPORT void JNICALL FN(requestFreeMemory)(JNIEnv *env, jclass cls) { logCall(env, "requestFreeMemory()"); }

JNIEXPORT jlong JNICALL FN(getTextureMemoryUsage)(JNIEnv *env, jclass cls) {
    logCall(env, "getTextureMemoryUsage()");
    return 0;
}

JNIEXPORT void JNICALL FN(nativeOnTplLoginError)(JNIEnv *env, jclass cls, jstring message) {
    const char *m = UTF(message);
    logCall(env, "nativeOnTplLoginError(%s)", m);
    FREE(message, m);
}

JNIEXPORT void JNICALL FN(nativeOnTplLoginSuccess)(JNIEnv *env, jclass cls, jstring id, jstring userName,
                                                  jstring token, jlong expiresAt) {
    const char *i = UTF(id), *n = UTF(userName), *t = UTF(token);
    logCall(env, "nativeOnTplLoginSuccess(%s, %s, %s, %lld)", i, n, t, (long long) expiresAt);
    FREE(id, i);
    FREE(userName, n);
    FREE(token, t);
}

JNIEXPORT void JNICALL FN(nativeOnTplLogout)(JNIEnv *env, jclass cls) { logCall(env, "nativeOnTplLogout()"); }

JNIEXPORT void JNICALL FN(nativeOnTplRefreshResult)(JNIEnv *env, jclass cls, jboolean ok, jstring payload) {
    const char *p = UTF(payload);
    logCall(env, "nativeOnTplRefreshResult(%s, %s)", ok ? "true" : "false", p);
    FREE(payload, p);
}

JNIEXPORT jobjectArray JNICALL FN(getEmojiList)(JNIEnv *env, jclass cls) {
    const char *codes = getenv("EMOJI_CODES");
    jclass item = (*env)->FindClass(env, "com/pelvidor/release/EmojiItem");
    jmethodID init = (*env)->GetMethodID(env, item, "<init>", "(J)V");
    int count = 0;
    if (codes && *codes) {
        count = 1;
        for (const char *c = codes; *c; c++) count += *c == ',';
    }
    jobjectArray list = (*env)->NewObjectArray(env, count, item, NULL);
    const char *next = codes;
    for (int i = 0; i < count; i++) {
        char *end;
        jlong code = strtoll(next, &end, 10);
        (*env)->SetObjectArrayElement(env, list, i, (*env)->NewObject(env, item, init, code));
        next = *end ? end + 1 : end;
    }
    logCall(env, "getEmojiList() -> %d items", count);
    return list;
}
