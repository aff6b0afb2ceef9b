#include <jni.h>

/* The back end's base URL in Base64, as ApiClient decodes it. This points the SDK at this machine. */
JNIEXPORT jstring JNICALL Java_com_galrovo_sdk_rest_ApiClient_getNativeURL(JNIEnv *env, jclass clazz)
{
    return (*env)->NewStringUTF(env, "aHR0cDovL2xvY2FsaG9zdDo4MDgwLw==");
}
