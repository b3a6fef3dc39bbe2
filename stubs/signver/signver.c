/*
 * Stand-in for the native signing library signver.dll (the Windows certificate store "MY" and its
 * crypto), which cannot be had here. It exports only the native methods that the three SignVerify
 * classes (br.gov.obletor.icp.jni, jni1 and jni3) call, and hands each on to the Java class
 * signver.SignVer, which does the work over a PKCS#12 file. The build installs it at the three
 * resource paths that the SignVerify classes copy and load.
 */
#include <jni.h>

static jclass signver(JNIEnv *env) {
    return (*env)->FindClass(env, "signver/SignVer");
}

#define METODO(env, nome, assinatura) \
    (*env)->GetStaticMethodID(env, signver(env), nome, assinatura)

#define NATIVOS(PACOTE) \
JNIEXPORT jint JNICALL Java_br_gov_obletor_icp_##PACOTE##_SignVerify_NativeLoadCertificateList( \
        JNIEnv *env, jobject self, jstring filtro, jstring loja) { \
    return (*env)->CallStaticIntMethod(env, signver(env), \
        METODO(env, "loadCertificateList", "(Ljava/lang/String;Ljava/lang/String;)I"), filtro, loja); \
} \
JNIEXPORT jint JNICALL Java_br_gov_obletor_icp_##PACOTE##_SignVerify_NativeGetCertificateCount( \
        JNIEnv *env, jobject self, jint lista) { \
    return (*env)->CallStaticIntMethod(env, signver(env), \
        METODO(env, "getCertificateCount", "(I)I"), lista); \
} \
JNIEXPORT jstring JNICALL Java_br_gov_obletor_icp_##PACOTE##_SignVerify_NativeGetSignerInfo( \
        JNIEnv *env, jobject self, jint lista, jint indice) { \
    return (jstring) (*env)->CallStaticObjectMethod(env, signver(env), \
        METODO(env, "getSignerInfo", "(II)Ljava/lang/String;"), lista, indice); \
} \
JNIEXPORT jstring JNICALL Java_br_gov_obletor_icp_##PACOTE##_SignVerify_NativeGetIssuerInfo( \
        JNIEnv *env, jobject self, jint lista, jint indice) { \
    return (jstring) (*env)->CallStaticObjectMethod(env, signver(env), \
        METODO(env, "getIssuerInfo", "(II)Ljava/lang/String;"), lista, indice); \
} \
JNIEXPORT jstring JNICALL Java_br_gov_obletor_icp_##PACOTE##_SignVerify_NativeSignMessage( \
        JNIEnv *env, jobject self, jint lista, jint indice, jboolean destacada, jstring mensagem) { \
    return (jstring) (*env)->CallStaticObjectMethod(env, signver(env), \
        METODO(env, "signMessage", "(IIZLjava/lang/String;)Ljava/lang/String;"), lista, indice, destacada, mensagem); \
} \
JNIEXPORT jboolean JNICALL Java_br_gov_obletor_icp_##PACOTE##_SignVerify_NativeVerifyMessage( \
        JNIEnv *env, jobject self, jstring loja, jstring mensagem) { \
    return (*env)->CallStaticBooleanMethod(env, signver(env), \
        METODO(env, "verifyMessage", "(Ljava/lang/String;Ljava/lang/String;)Z"), loja, mensagem); \
} \
JNIEXPORT void JNICALL Java_br_gov_obletor_icp_##PACOTE##_SignVerify_NativeFreeCertificateHandle( \
        JNIEnv *env, jobject self, jint lista) { \
    (*env)->CallStaticVoidMethod(env, signver(env), \
        METODO(env, "freeCertificateHandle", "(I)V"), lista); \
}

NATIVOS(jni)
NATIVOS(jni1)
NATIVOS(jni3)
