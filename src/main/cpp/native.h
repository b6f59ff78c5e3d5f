/* Helpers shared by the app's native library "native" (native.c, smb2.c). */
#ifndef NATIVE_H
#define NATIVE_H

#include <jni.h>

/* The string's UTF-8 bytes (malloc'd, NUL-terminated), or NULL for a null string. */
char *utf8_of(JNIEnv *env, jstring s);

/* A Java string from UTF-8 bytes, or NULL for NULL. */
jstring jstr_of(JNIEnv *env, const char *s);

#endif
