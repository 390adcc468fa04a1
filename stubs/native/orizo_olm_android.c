/*
 * Stand-in for the native Olm engine liborizo_olm_android (the project's own Rust library, absent
 * here). This JNI shim hands each NativeOlmBridge call to the engine stand-in written in Kotlin,
 * orizo.olm.engine.OlmEngine, and returns its answer.
 */
#include <jni.h>

static jbyteArray call_engine(JNIEnv *env, const char *name, const char *signature, jobject a, jobject b, jobject c,
                              jobject d) {
  jclass engine = (*env)->FindClass(env, "orizo/olm/engine/OlmEngine");
  if (engine == NULL) return NULL;
  jmethodID method = (*env)->GetStaticMethodID(env, engine, name, signature);
  if (method == NULL) return NULL;
  return (jbyteArray)(*env)->CallStaticObjectMethod(env, engine, method, a, b, c, d);
}

static jbyteArray invoke(JNIEnv *env, jobject self, jstring operation, jstring payload, jbyteArray state,
                         jbyteArray state_key) {
  (void)self;
  return call_engine(env, "invoke", "(Ljava/lang/String;Ljava/lang/String;[B[B)[B", operation, payload, state,
                     state_key);
}

static jbyteArray derive(JNIEnv *env, jobject self, jbyteArray password, jbyteArray salt) {
  (void)self;
  return call_engine(env, "deriveRecoveryPassphraseKey", "([B[B)[B", password, salt, NULL, NULL);
}

JNIEXPORT jbyteArray JNICALL Java_expo_modules_orizoolmandroid_NativeOlmBridge_invoke(
    JNIEnv *env, jclass self, jstring operation, jstring payload, jbyteArray state, jbyteArray state_key) {
  return invoke(env, self, operation, payload, state, state_key);
}

JNIEXPORT jbyteArray JNICALL Java_expo_modules_orizoolmandroid_NativeOlmBridge_deriveRecoveryPassphraseKey(
    JNIEnv *env, jclass self, jbyteArray password, jbyteArray salt) {
  return derive(env, self, password, salt);
}
