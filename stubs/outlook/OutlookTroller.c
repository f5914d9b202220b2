/*
 * OutlookTroller: a stand-in for Outlook's MAPI troller, the native library of
 * com.obnetia.outlook.OutlookAgent. Microsoft Outlook cannot exist on this machine: each native
 * method of the agent is handed to the static method of the same name of the Java class
 * com.obnetia.outlook.OutlookTroller (stubs/outlook/java), called with the agent and the
 * arguments, which does the work over a mail store that is a folder on disk (-Doutlook.store).
 */
#include <jni.h>
#include <string.h>

static jclass troller;

/* The stand-in's method `name` of signature (OutlookAgent, args)result, or NULL with an exception pending */
static jmethodID find(JNIEnv *env, const char *name, const char *args, const char *result)
{
    char sig[256] = "(Lcom/obnetia/outlook/OutlookAgent;";
    jclass local;

    if (troller == NULL) {
        if ((local = (*env)->FindClass(env, "com/obnetia/outlook/OutlookTroller")) == NULL)
            return NULL;
        troller = (*env)->NewGlobalRef(env, local);
    }
    return (*env)->GetStaticMethodID(env, troller, name, strcat(strcat(strcat(sig, args), ")"), result));
}

#define J(type, name) JNIEXPORT type JNICALL Java_com_obnetia_outlook_OutlookAgent_##name
#define S "Ljava/lang/String;"
#define CALL(Type, name, args, result, ...) \
    jmethodID m = find(env, #name, args, result); \
    if (m == NULL) return 0; \
    return (*env)->CallStatic##Type##Method(env, troller, m, self, ##__VA_ARGS__)
#define VOID(name, args, ...) \
    jmethodID m = find(env, #name, args, "V"); \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, troller, m, self, ##__VA_ARGS__)

J(jboolean, addMoreMessages)(JNIEnv *env, jobject self) { CALL(Boolean, addMoreMessages, "", "Z"); }
J(jboolean, checkOutlook)(JNIEnv *env, jobject self, jboolean trolling) { CALL(Boolean, checkOutlook, "Z", "Z", trolling); }
J(void, clearSyncNewMailCache)(JNIEnv *env, jobject self) { VOID(clearSyncNewMailCache, ""); }
J(void, deinitMAPI)(JNIEnv *env, jobject self) { VOID(deinitMAPI, ""); }
J(void, deinitSyncNewMail)(JNIEnv *env, jobject self) { VOID(deinitSyncNewMail, ""); }
J(void, deinitTroll)(JNIEnv *env, jobject self) { VOID(deinitTroll, ""); }
J(jint, getContainerItemCount)(JNIEnv *env, jobject self, jstring url) { CALL(Int, getContainerItemCount, S, "I", url); }
J(jobjectArray, getContainerItems)(JNIEnv *env, jobject self, jstring url) { CALL(Object, getContainerItems, S, "[" S, url); }
J(jstring, getMessageText)(JNIEnv *env, jobject self, jstring id) { CALL(Object, getMessageText, S, S, id); }
J(jstring, getPropertyFromAgent)(JNIEnv *env, jobject self, jstring key) { CALL(Object, getPropertyFromAgent, S, S, key); }
J(void, initMAPI)(JNIEnv *env, jobject self) { VOID(initMAPI, ""); }
J(void, initTroll)(JNIEnv *env, jobject self, jboolean limited) { VOID(initTroll, "Z", limited); }
J(jboolean, isAttachmentValid)(JNIEnv *env, jobject self, jstring url) { CALL(Boolean, isAttachmentValid, S, "Z", url); }
J(jboolean, isMessageRead)(JNIEnv *env, jobject self, jstring url) { CALL(Boolean, isMessageRead, S, "Z", url); }
J(jboolean, isMessageValid)(JNIEnv *env, jobject self, jstring url) { CALL(Boolean, isMessageValid, S, "Z", url); }
J(jboolean, isOutlookAppRunning)(JNIEnv *env, jobject self) { CALL(Boolean, isOutlookAppRunning, "", "Z"); }
J(jboolean, launchOutlook)(JNIEnv *env, jobject self) { CALL(Boolean, launchOutlook, "", "Z"); }
J(void, openContact)(JNIEnv *env, jobject self, jstring id, jstring name) { VOID(openContact, S S, id, name); }
J(void, openFile)(JNIEnv *env, jobject self, jstring url) { VOID(openFile, S, url); }
J(void, openMailMessage)(JNIEnv *env, jobject self, jstring id) { VOID(openMailMessage, S, id); }
J(void, setTrollProfile)(JNIEnv *env, jobject self, jstring profile) { VOID(setTrollProfile, S, profile); }
J(jobjectArray, syncMail)(JNIEnv *env, jobject self, jobjectArray urls) { CALL(Object, syncMail, "[Ljava/lang/Object;", "[Ljava/lang/Object;", urls); }
J(void, syncMailThread)(JNIEnv *env, jobject self) { VOID(syncMailThread, ""); }
J(void, threadIdle)(JNIEnv *env, jobject self) { VOID(threadIdle, ""); }
J(void, updateTimestampOfFolders)(JNIEnv *env, jobject self) { VOID(updateTimestampOfFolders, ""); }
