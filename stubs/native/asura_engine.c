/*
 * Stand-in for the native game engine, libAsura_Android.so. The real engine is not part of this
 * repository. This one implements every native method that the Java layer declares, plainly:
 * each call logs one line through android.util.Log (tag "AsuraEngine") with the Java class, the
 * method and its arguments, and gives the plain answers that README.md's stand-in section lists.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jclass s_log;      /* android.util.Log, as the app's class loader sees it */
static jclass s_system;   /* java.lang.System */
static int s_quit;        /* set once the engine has taken back as "quit" */

static void say(JNIEnv *env, const char *fmt, ...)
{
    char text[4096];
    va_list args;
    va_start(args, fmt);
    vsnprintf(text, sizeof text, fmt, args);
    va_end(args);
    jmethodID info = (*env)->GetStaticMethodID(env, s_log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "AsuraEngine");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, s_log, info, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
}

/* A Java string as UTF-8 in buf ("null" for null). */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t n)
{
    if (s == NULL)
    {
        snprintf(buf, n, "null");
        return buf;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, n, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

/* A Java system property, or "" when unset. */
static const char *property(JNIEnv *env, const char *name, char *buf, size_t n)
{
    jmethodID get = (*env)->GetStaticMethodID(env, s_system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, s_system, get, key);
    (*env)->DeleteLocalRef(env, key);
    if (value == NULL)
    {
        buf[0] = 0;
        return buf;
    }
    return str(env, value, buf, n);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    s_log = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "android/util/Log"));
    s_system = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/System"));
    return JNI_VERSION_1_6;
}

#define FN(cls, name) JNICALL Java_com_velsatia_asura_##cls##_##name
#define EVENT(cls, name) JNIEXPORT void FN(cls, name)(JNIEnv *env, jclass c) { say(env, #cls "." #name); }

/* ---- AsuraLib ---- */

JNIEXPORT jstring FN(AsuraLib, getProjectName)(JNIEnv *env, jclass c)
{
    say(env, "AsuraLib.getProjectName");
    return (*env)->NewStringUTF(env, "Guns4Hire");
}

/* 32-bit FNV-1a of the UTF-8 bytes. */
JNIEXPORT jint FN(AsuraLib, getHashID)(JNIEnv *env, jclass c, jstring s)
{
    char buf[1024];
    unsigned int hash = 2166136261u;
    str(env, s, buf, sizeof buf);
    for (const unsigned char *p = (const unsigned char *)buf; *p; p++)
    {
        hash ^= *p;
        hash *= 16777619u;
    }
    say(env, "AsuraLib.getHashID %s", buf);
    return (jint)hash;
}

JNIEXPORT jstring FN(AsuraLib, getLocalisedString)(JNIEnv *env, jclass c, jint category, jint id)
{
    char text[64];
    say(env, "AsuraLib.getLocalisedString %d %d", category, id);
    snprintf(text, sizeof text, "%d:%d", category, id);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void FN(AsuraLib, init)(JNIEnv *env, jclass c, jint width, jint height)
{
    say(env, "AsuraLib.init %d %d", width, height);
}

JNIEXPORT void FN(AsuraLib, setPaths)(JNIEnv *env, jclass c, jstring a, jstring b, jstring d)
{
    char x[1024], y[1024], z[1024];
    say(env, "AsuraLib.setPaths %s %s %s", str(env, a, x, sizeof x), str(env, b, y, sizeof y), str(env, d, z, sizeof z));
}

JNIEXPORT void FN(AsuraLib, setPathsForExpansionAPK)(JNIEnv *env, jclass c, jstring a, jstring b)
{
    char x[1024], y[1024];
    say(env, "AsuraLib.setPathsForExpansionAPK %s %s", str(env, a, x, sizeof x), str(env, b, y, sizeof y));
}

JNIEXPORT jboolean FN(AsuraLib, setKey)(JNIEnv *env, jclass c, jint key, jboolean pressed)
{
    say(env, "AsuraLib.setKey %d %s", key, pressed ? "true" : "false");
    return JNI_FALSE;
}

JNIEXPORT jboolean FN(AsuraLib, isDebugOutputEnabled)(JNIEnv *env, jclass c)
{
    say(env, "AsuraLib.isDebugOutputEnabled");
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(AsuraLib, isSubmissionBuild)(JNIEnv *env, jclass c)
{
    say(env, "AsuraLib.isSubmissionBuild");
    return JNI_FALSE;
}

JNIEXPORT void FN(AsuraLib, setDeviceDownDirection)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{
    say(env, "AsuraLib.setDeviceDownDirection %.2f %.2f %.2f", x, y, z);
}

/* Logged as one "id:x,y" group a pointer. */
JNIEXPORT void FN(AsuraLib, setTouchInfo)(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys)
{
    char text[2048] = "";
    jsize n = (*env)->GetArrayLength(env, ids);
    jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
    jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
    for (jsize i = 0; i < n; i++)
    {
        size_t used = strlen(text);
        snprintf(text + used, sizeof text - used, " %d:%.1f,%.1f", id[i], x[i], y[i]);
    }
    (*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
    say(env, "AsuraLib.setTouchInfo%s", text);
}

JNIEXPORT jboolean FN(AsuraLib, step)(JNIEnv *env, jclass c)
{
    say(env, "AsuraLib.step");
    return s_quit ? JNI_FALSE : JNI_TRUE;
}

/* The engine takes back as "quit": from then on step() gives false. */
JNIEXPORT jboolean FN(AsuraLib, onBackPressed)(JNIEnv *env, jclass c)
{
    say(env, "AsuraLib.onBackPressed");
    s_quit = 1;
    return JNI_TRUE;
}

/* Each main activity, in a new process or in the same one, starts the engine afresh. */
JNIEXPORT void FN(AsuraLib, onCreate)(JNIEnv *env, jclass c)
{
    say(env, "AsuraLib.onCreate");
    s_quit = 0;
}

EVENT(AsuraLib, onApplicationCreate)
EVENT(AsuraLib, onDestroy)
EVENT(AsuraLib, onFocusGained)
EVENT(AsuraLib, onFocusLost)
EVENT(AsuraLib, onLowBattery)
EVENT(AsuraLib, onPause)
EVENT(AsuraLib, onRestart)
EVENT(AsuraLib, onResume)
EVENT(AsuraLib, onSaveInstanceState)
EVENT(AsuraLib, onStart)
EVENT(AsuraLib, onStop)
EVENT(AsuraLib, onSurfaceCreated)
EVENT(AsuraLib, onSurfaceDestroyed)

/* Routes a result to the Java API whose getAPIID() is the caller; a class not in the build is skipped. */
JNIEXPORT void FN(AsuraLib, processActivityResult)(JNIEnv *env, jclass c, jint caller, jint result)
{
    static const char *apis[] = {
        "com/velsatia/asura/googleplay/billing/v3/AsuraGooglePlayBilling_V3",
        "com/velsatia/asura/googleplay/gameservices/AsuraGoogleGameServicesAPI",
    };
    say(env, "AsuraLib.processActivityResult %d %d", caller, result);
    for (size_t i = 0; i < sizeof apis / sizeof apis[0]; i++)
    {
        jclass api = (*env)->FindClass(env, apis[i]);
        if (api == NULL)
        {
            (*env)->ExceptionClear(env);
            continue;
        }
        jmethodID id = (*env)->GetStaticMethodID(env, api, "getAPIID", "()I");
        if (id != NULL && (*env)->CallStaticIntMethod(env, api, id) == caller)
        {
            jmethodID handle = (*env)->GetStaticMethodID(env, api, "handleActivityResult", "(I)V");
            (*env)->CallStaticVoidMethod(env, api, handle, result);
        }
        (*env)->DeleteLocalRef(env, api);
    }
}

/* ---- AsuraIAPSystem ---- */

JNIEXPORT jboolean FN(AsuraIAPSystem, isPurchaseConsumable)(JNIEnv *env, jclass c, jstring sku)
{
    char buf[1024];
    say(env, "AsuraIAPSystem.isPurchaseConsumable %s", str(env, sku, buf, sizeof buf));
    return strstr(buf, "consumable") != NULL;
}

/* True unless the hash ID is listed in the property asura.engine.refuse (comma-separated). */
static jboolean take(JNIEnv *env, const char *what, jint hash)
{
    char list[4096];
    say(env, "%s %d", what, hash);
    property(env, "asura.engine.refuse", list, sizeof list);
    for (char *item = strtok(list, ","); item; item = strtok(NULL, ","))
    {
        if (atoi(item) == hash)
        {
            return JNI_FALSE;
        }
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(AsuraIAPSystem, processItemPurchased)(JNIEnv *env, jclass c, jint hash)
{
    return take(env, "AsuraIAPSystem.processItemPurchased", hash);
}

JNIEXPORT jboolean FN(AsuraIAPSystem, processItemRevoked)(JNIEnv *env, jclass c, jint hash)
{
    return take(env, "AsuraIAPSystem.processItemRevoked", hash);
}

/* ---- AsuraSDL ---- */

/* Mixes nothing: returns at once. */
EVENT(AsuraSDL, nativeRunAudioThread)

/* ---- AsuraGooglePlayAPI ---- */

JNIEXPORT jstring JNICALL Java_com_velsatia_asura_googleplay_AsuraGooglePlayAPI_getPublicKey(JNIEnv *env, jclass c)
{
    char key[4096];
    say(env, "AsuraGooglePlayAPI.getPublicKey");
    return (*env)->NewStringUTF(env, property(env, "asura.googleplay.publicKey", key, sizeof key));
}

JNIEXPORT jbyteArray JNICALL Java_com_velsatia_asura_googleplay_AsuraGooglePlayAPI_getSALT(JNIEnv *env, jclass c)
{
    static const jbyte salt[20] = { 1, 42, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -107, -33, 45, -1, 84 };
    say(env, "AsuraGooglePlayAPI.getSALT");
    jbyteArray out = (*env)->NewByteArray(env, 20);
    (*env)->SetByteArrayRegion(env, out, 0, 20, salt);
    return out;
}

/* ---- AsuraJNIUnitTest ---- */

#define UTF8_TEXT "Asura_Android_JNI_String Unit Test (UTF-8)"
/* "Asura_Android_JNI_String Unit Test (Unicode)" as UTF-16 */
static const jchar UNICODE_TEXT[] = { 'A','s','u','r','a','_','A','n','d','r','o','i','d','_','J','N','I','_','S','t','r','i','n','g',' ',
                                      'U','n','i','t',' ','T','e','s','t',' ','(','U','n','i','c','o','d','e',')' };

JNIEXPORT jboolean JNICALL Java_com_velsatia_asura_unittests_AsuraJNIUnitTest_testJavaUTF8StringNative(JNIEnv *env, jclass c, jstring s)
{
    char buf[256];
    say(env, "AsuraJNIUnitTest.testJavaUTF8StringNative %s", str(env, s, buf, sizeof buf));
    return strcmp(buf, UTF8_TEXT) == 0;
}

JNIEXPORT jboolean JNICALL Java_com_velsatia_asura_unittests_AsuraJNIUnitTest_testJavaUnicodeStringNative(JNIEnv *env, jclass c, jstring s)
{
    char buf[256];
    say(env, "AsuraJNIUnitTest.testJavaUnicodeStringNative %s", str(env, s, buf, sizeof buf));
    jsize n = (*env)->GetStringLength(env, s);
    if (n != (jsize)(sizeof UNICODE_TEXT / sizeof UNICODE_TEXT[0]))
    {
        return JNI_FALSE;
    }
    const jchar *chars = (*env)->GetStringChars(env, s, NULL);
    int same = memcmp(chars, UNICODE_TEXT, sizeof UNICODE_TEXT) == 0;
    (*env)->ReleaseStringChars(env, s, chars);
    return same ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_velsatia_asura_unittests_AsuraJNIUnitTest_testReturnedJavaStringNative(JNIEnv *env, jclass c)
{
    say(env, "AsuraJNIUnitTest.testReturnedJavaStringNative");
    return (*env)->NewString(env, UNICODE_TEXT, sizeof UNICODE_TEXT / sizeof UNICODE_TEXT[0]);
}

/* ---- AsuraGooglePlayBilling_V3 ---- */

#define V3(name) JNICALL Java_com_velsatia_asura_googleplay_billing_v3_AsuraGooglePlayBilling_1V3_##name

JNIEXPORT jint V3(getAPIID)(JNIEnv *env, jclass c)
{
    say(env, "AsuraGooglePlayBilling_V3.getAPIID");
    return 10001;
}

JNIEXPORT void V3(onConnected)(JNIEnv *env, jclass c) { say(env, "AsuraGooglePlayBilling_V3.onConnected"); }
JNIEXPORT void V3(onTransactionsRestored)(JNIEnv *env, jclass c) { say(env, "AsuraGooglePlayBilling_V3.onTransactionsRestored"); }

JNIEXPORT void V3(onPurchaseRestored)(JNIEnv *env, jclass c, jint hash)
{
    say(env, "AsuraGooglePlayBilling_V3.onPurchaseRestored %d", hash);
}

JNIEXPORT void V3(onProductDataReceived)(JNIEnv *env, jclass c, jstring sku, jstring title, jstring description, jstring price)
{
    char a[256], b[256], d[1024], e[64];
    say(env, "AsuraGooglePlayBilling_V3.onProductDataReceived %s|%s|%s|%s", str(env, sku, a, sizeof a), str(env, title, b, sizeof b),
        str(env, description, d, sizeof d), str(env, price, e, sizeof e));
}

/* ---- AsuraTapjoy, AsuraFuseAPI, AsuraAdColony, AsuraFlurryAPI ---- */

JNIEXPORT void JNICALL Java_com_velsatia_asura_tapjoy_AsuraTapjoy_awardTapjoyPoints(JNIEnv *env, jclass c, jint points)
{
    say(env, "AsuraTapjoy.awardTapjoyPoints %d", points);
}

JNIEXPORT jstring JNICALL Java_com_velsatia_asura_tapjoy_AsuraTapjoy_getAwardMessage(JNIEnv *env, jclass c, jint points)
{
    char text[128];
    say(env, "AsuraTapjoy.getAwardMessage %d", points);
    snprintf(text, sizeof text, "You have been awarded %d points!", points);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL Java_com_velsatia_asura_fusepowered_AsuraFuseAPI_clearGameConfigurationParameters(JNIEnv *env, jclass c)
{
    say(env, "AsuraFuseAPI.clearGameConfigurationParameters");
}

JNIEXPORT jboolean JNICALL Java_com_velsatia_asura_fusepowered_AsuraFuseAPI_registerGameConfigurationParameter(JNIEnv *env, jclass c, jstring key, jstring value)
{
    char k[256], v[1024];
    say(env, "AsuraFuseAPI.registerGameConfigurationParameter %s %s", str(env, key, k, sizeof k), str(env, value, v, sizeof v));
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_velsatia_asura_adcolony_AsuraAdColony_onCurrencyAwarded(JNIEnv *env, jclass c, jstring name, jint amount)
{
    char n[256];
    say(env, "AsuraAdColony.onCurrencyAwarded %s %d", str(env, name, n, sizeof n), amount);
}

JNIEXPORT void JNICALL Java_com_velsatia_asura_adcolony_AsuraAdColony_onVideoFinished(JNIEnv *env, jclass c, jstring zone)
{
    char z[256];
    say(env, "AsuraAdColony.onVideoFinished %s", str(env, zone, z, sizeof z));
}

JNIEXPORT void JNICALL Java_com_velsatia_asura_flurry_AsuraFlurryAPI_onAdFinished(JNIEnv *env, jclass c, jstring zone)
{
    char z[256];
    say(env, "AsuraFlurryAPI.onAdFinished %s", str(env, zone, z, sizeof z));
}

JNIEXPORT void JNICALL Java_com_velsatia_asura_flurry_AsuraFlurryAPI_onVideoCompleted(JNIEnv *env, jclass c, jstring space)
{
    char z[256];
    say(env, "AsuraFlurryAPI.onVideoCompleted %s", str(env, space, z, sizeof z));
}

/* ---- AsuraAmazonAPI ---- */

#define AMAZON(name) JNICALL Java_com_velsatia_asura_amazon_AsuraAmazonAPI_##name

JNIEXPORT void AMAZON(onInitialisationComplete)(JNIEnv *env, jclass c) { say(env, "AsuraAmazonAPI.onInitialisationComplete"); }
JNIEXPORT void AMAZON(onFinishedRestoringPurchases)(JNIEnv *env, jclass c) { say(env, "AsuraAmazonAPI.onFinishedRestoringPurchases"); }
JNIEXPORT void AMAZON(onFailedToRetrieveProductData)(JNIEnv *env, jclass c) { say(env, "AsuraAmazonAPI.onFailedToRetrieveProductData"); }

/* Logged as the hash IDs, comma-separated. */
JNIEXPORT void AMAZON(onPurchasesRestored)(JNIEnv *env, jclass c, jintArray purchases)
{
    char text[2048] = "";
    jsize n = (*env)->GetArrayLength(env, purchases);
    jint *ids = (*env)->GetIntArrayElements(env, purchases, NULL);
    for (jsize i = 0; i < n; i++)
    {
        size_t used = strlen(text);
        snprintf(text + used, sizeof text - used, "%s%d", i ? "," : "", ids[i]);
    }
    (*env)->ReleaseIntArrayElements(env, purchases, ids, JNI_ABORT);
    say(env, "AsuraAmazonAPI.onPurchasesRestored %s", text);
}

JNIEXPORT void AMAZON(onProductDataReceived)(JNIEnv *env, jclass c, jstring id, jstring price, jstring name, jstring description)
{
    char a[256], b[64], d[256], e[1024];
    say(env, "AsuraAmazonAPI.onProductDataReceived %s|%s|%s|%s", str(env, id, a, sizeof a), str(env, price, b, sizeof b),
        str(env, name, d, sizeof d), str(env, description, e, sizeof e));
}

/* ---- AsuraGooglePlayBilling ---- */

#define BILLING(name) JNICALL Java_com_velsatia_asura_googleplay_billing_AsuraGooglePlayBilling_##name

JNIEXPORT void BILLING(onConnected)(JNIEnv *env, jclass c) { say(env, "AsuraGooglePlayBilling.onConnected"); }
JNIEXPORT void BILLING(onTransactionsRestored)(JNIEnv *env, jclass c) { say(env, "AsuraGooglePlayBilling.onTransactionsRestored"); }

JNIEXPORT void BILLING(onPurchaseRestored)(JNIEnv *env, jclass c, jint hash)
{
    say(env, "AsuraGooglePlayBilling.onPurchaseRestored %d", hash);
}

/* ---- AsuraGoogleGameServicesAPI ---- */

#define GAMES(name) JNICALL Java_com_velsatia_asura_googleplay_gameservices_AsuraGoogleGameServicesAPI_##name

JNIEXPORT void GAMES(onConnectionSuccess)(JNIEnv *env, jclass c) { say(env, "AsuraGoogleGameServicesAPI.onConnectionSuccess"); }
JNIEXPORT void GAMES(onConnectionFail)(JNIEnv *env, jclass c) { say(env, "AsuraGoogleGameServicesAPI.onConnectionFail"); }
JNIEXPORT void GAMES(onDisconnected)(JNIEnv *env, jclass c) { say(env, "AsuraGoogleGameServicesAPI.onDisconnected"); }
JNIEXPORT void GAMES(onFriendsDownloadError)(JNIEnv *env, jclass c) { say(env, "AsuraGoogleGameServicesAPI.onFriendsDownloadError"); }
JNIEXPORT void GAMES(requestSignOut)(JNIEnv *env, jclass c) { say(env, "AsuraGoogleGameServicesAPI.requestSignOut"); }

JNIEXPORT void GAMES(onScoresDownloadError)(JNIEnv *env, jclass c, jint handle)
{
    say(env, "AsuraGoogleGameServicesAPI.onScoresDownloadError %d", handle);
}

JNIEXPORT jstring GAMES(getDefaultLeaderboard)(JNIEnv *env, jclass c)
{
    char id[256];
    say(env, "AsuraGoogleGameServicesAPI.getDefaultLeaderboard");
    return (*env)->NewStringUTF(env, property(env, "asura.googleplay.defaultLeaderboard", id, sizeof id));
}

/* Appends " a,b,c" for a String[] (or, with longs set, a long[]) to text. */
static void join(JNIEnv *env, jarray array, int longs, char *text, size_t n)
{
    jsize count = (*env)->GetArrayLength(env, array);
    strncat(text, " ", n - strlen(text) - 1);
    for (jsize i = 0; i < count; i++)
    {
        char item[256];
        if (longs)
        {
            jlong value;
            (*env)->GetLongArrayRegion(env, (jlongArray)array, i, 1, &value);
            snprintf(item, sizeof item, "%lld", (long long)value);
        }
        else
        {
            jstring s = (jstring)(*env)->GetObjectArrayElement(env, (jobjectArray)array, i);
            str(env, s, item, sizeof item);
            (*env)->DeleteLocalRef(env, s);
        }
        if (i)
        {
            strncat(text, ",", n - strlen(text) - 1);
        }
        strncat(text, item, n - strlen(text) - 1);
    }
}

JNIEXPORT void GAMES(onFriendsDownloaded)(JNIEnv *env, jclass c, jobjectArray ids, jobjectArray names)
{
    char text[4096] = "";
    join(env, ids, 0, text, sizeof text);
    join(env, names, 0, text, sizeof text);
    say(env, "AsuraGoogleGameServicesAPI.onFriendsDownloaded%s", text);
}

JNIEXPORT void GAMES(onScoresLoaded)(JNIEnv *env, jclass c, jint handle, jlongArray ranks, jlongArray scores, jobjectArray names, jobjectArray tags)
{
    char text[4096] = "";
    join(env, ranks, 1, text, sizeof text);
    join(env, scores, 1, text, sizeof text);
    join(env, names, 0, text, sizeof text);
    join(env, tags, 0, text, sizeof text);
    say(env, "AsuraGoogleGameServicesAPI.onScoresLoaded %d%s", handle, text);
}
