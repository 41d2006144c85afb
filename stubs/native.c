/*
 * Stand-in for SpeedyCraft Mobile's native (C++) program, which is not in this repository.
 * It implements the JNI methods that the Java side hands values to, and only logs each value
 * through android.util.Log under the tag "SpeedyCraftNative", so a run shows what was handed on.
 */
#include <jni.h>

static void logValue(JNIEnv *env, const char *name, jstring value)
{
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID concat = (*env)->GetMethodID(env, stringClass, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
    jobject message = (*env)->CallObjectMethod(env, (*env)->NewStringUTF(env, name), concat, value);
    jclass logClass = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, logClass, info, (*env)->NewStringUTF(env, "SpeedyCraftNative"), message);
}

JNIEXPORT void JNICALL Java_com_alrino_speedycraftmobile_NativeFunctions_onSendRegistrationToServer(JNIEnv *env, jclass cls, jstring token)
{
    logValue(env, "onSendRegistrationToServer: ", token);
}

JNIEXPORT void JNICALL Java_com_alrino_speedycraftmobile_QtJavaCustomBridge_imageCaptureDone(JNIEnv *env, jclass cls, jstring imagePath)
{
    logValue(env, "imageCaptureDone: ", imagePath);
}

JNIEXPORT void JNICALL Java_com_alrino_speedycraftmobile_QtJavaCustomBridge_filesSelected(JNIEnv *env, jclass cls, jstring filesList)
{
    logValue(env, "filesSelected: ", filesList);
}
