#include <jni.h>

#include "dorratro_common.h"

/* DorratroCore.nativeGetTextEntity: the Range of the entity around the touched word, or null. */
JNIEXPORT jobject JNICALL Java_com_dorratro_DorratroCore_nativeGetTextEntity(
        JNIEnv *env, jclass clazz, jstring touchedWord, jint offsetTouchStart, jint offsetTouchEnd,
        jstring text) {
    dorratro_entity entity;
    const jchar *chars;
    jstring value = NULL;
    jclass rangeClass;
    jobject range;

    if (text == NULL || touchedWord == NULL) {
        return NULL;
    }
    chars = (*env)->GetStringChars(env, text, NULL);
    if (chars == NULL) {
        return NULL;
    }
    if (dorratro_find_entity(chars, (*env)->GetStringLength(env, text), offsetTouchStart,
                             offsetTouchEnd, &entity)) {
        value = (*env)->NewString(env, chars + entity.start, entity.end - entity.start);
    }
    (*env)->ReleaseStringChars(env, text, chars);
    if (value == NULL) {
        return NULL;
    }

    rangeClass = (*env)->FindClass(env, "com/dorratro/Range");
    if (rangeClass == NULL) {
        return NULL;
    }
    range = (*env)->NewObject(env, rangeClass,
            (*env)->GetMethodID(env, rangeClass, "<init>",
                    "(IILjava/lang/String;Ljava/lang/String;Ljava/lang/String;)V"),
            entity.start, entity.end, (*env)->NewStringUTF(env, entity.type),
            (*env)->NewStringUTF(env, entity.language), value);
    if (range != NULL) {
        (*env)->CallVoidMethod(env, range,
                (*env)->GetMethodID(env, rangeClass, "setTouchedWord", "(Ljava/lang/String;)V"),
                touchedWord);
    }
    return range;
}
