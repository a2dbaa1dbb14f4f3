/*
 * The native half of NativeUtility: the public RSA key and the "main" chain, six strings that
 * were each encrypted with the matching private key (RSA PKCS#1), which is kept nowhere here.
 * NativeUtility.decrypt reads them back: [1] the online-update URL, [2] the configuration
 * password, [5] the custom payload key; [0], [3] and [4] are not read.
 */
#include <jni.h>
#include <string.h>

static const char *params[] = {
    "AKrWarFYUdLNOy+kEYxNv+2xwmoccrISbBx2Bce6g/WrOAghZ7QyEex5Ozs8NFtDPpauESnQDFcc5R1FjsYdEkIh6iK79UCeP5EN+FFZbrlH45Bkvw+3vRMbUqJkTV7NOyxBekWtGTzcm7w52gMK3vKKj1hmaXbr5s9ERorzXY1H",
    "AQAB"
};

static const char *main_chain[] = {
    "T2LA+92oPSRehDPDq3DvVJbv0QJej4aRkrf21aOZSTA5VIVa1bKfMKXxZWhSCz0DU+p8X1ngHVKqCkrzW+OLtw/DK05DMUAq0xSkxx8xPhSUWUW2fpLDh9BdvdGFx6ZValJhsYXaHN6xW6d76gQlHqQf2RF3sIX37V+e+PD/hSg=",
    "Lu8NxswemcR/lqAsRg2X9C6A1naPjVuuZpVgEALDlH3M6+udjul2AqRgsGYb97oCkbIVVD4Ye++IeUUBAj7rrzmtuJ9qJjsE5QTVN3jODUSfbfa6HDL450LeZpymXjfxo99Idzroyu/Xg3qchd+J1Bb3xTJausLgch/CljLym4E=",
    "U3VAm0RuDlzWRq6oMhu80kg6FJHNHTx6vr0ibjr4Q3pYEERLhi9s8AVlZ982jTSlBJ6fPc8CA6NRrs1GMEHZktIitpdDbHVgwgdgerIayl2PMpvNw6/AktONsPtSe1ph8QCcKY07RYd1S/P/umuE16JDERI20y2soojC2ENTeuE=",
    "T2LA+92oPSRehDPDq3DvVJbv0QJej4aRkrf21aOZSTA5VIVa1bKfMKXxZWhSCz0DU+p8X1ngHVKqCkrzW+OLtw/DK05DMUAq0xSkxx8xPhSUWUW2fpLDh9BdvdGFx6ZValJhsYXaHN6xW6d76gQlHqQf2RF3sIX37V+e+PD/hSg=",
    "T2LA+92oPSRehDPDq3DvVJbv0QJej4aRkrf21aOZSTA5VIVa1bKfMKXxZWhSCz0DU+p8X1ngHVKqCkrzW+OLtw/DK05DMUAq0xSkxx8xPhSUWUW2fpLDh9BdvdGFx6ZValJhsYXaHN6xW6d76gQlHqQf2RF3sIX37V+e+PD/hSg=",
    "WRiefDSXgrkE7JM44CKM+0Sm3PZcBVXrMjEpT+7Chio/eM3YnwBX3uOr/PMSjLCJXkTAEasqCWAY5frsidLrsqHmXc2wYFmAw9AKsmOrJKUA4v7zvWfjS0/1HgoXjlbxHV3oH9OrKDBH9TBnJPqiHQEhWVxRrtdf0Qg984C9t+M="
};

static jobjectArray to_array(JNIEnv *env, const char **values, int count) {
    jobjectArray array = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, values[i]));
    return array;
}

JNIEXPORT jobjectArray JNICALL
Java_com_valravio_vpn_utils_NativeUtility_getParams(JNIEnv *env, jclass clazz) {
    return to_array(env, params, 2);
}

JNIEXPORT jobjectArray JNICALL
Java_com_valravio_vpn_utils_NativeUtility_getChain(JNIEnv *env, jclass clazz, jstring chainName) {
    const char *name = (*env)->GetStringUTFChars(env, chainName, NULL);
    int found = strcmp(name, "main") == 0;
    (*env)->ReleaseStringUTFChars(env, chainName, name);
    return found ? to_array(env, main_chain, 6) : NULL;
}
