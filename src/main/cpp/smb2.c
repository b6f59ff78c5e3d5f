/*
 * The natives of com.galdenor.cdisplay.image.Smb2File: an SMB2/3 client through libsmbclient.
 * Each call names its file by user, password, numeric address, share and path (share and path
 * may be null). One libsmbclient context serves every call, under one lock; it keeps the
 * server connections open between calls. Handles are libsmbclient descriptors.
 */
#include "native.h"

#include <errno.h>
#include <fcntl.h>
#include <libsmbclient.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define JNI(name) Java_com_galdenor_cdisplay_image_Smb2File_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int ready;

/* Credentials come with the URL; without them the session is anonymous. */
static void no_auth(SMBCCTX *c, const char *srv, const char *shr, char *wg, int wglen,
                    char *un, int unlen, char *pw, int pwlen)
{
}

/* libsmbclient keys its cached server connections by server, share, workgroup and user, so a wrong
 * password would pass on a connection that the right one opened: the key takes the call's
 * password too, which url_of keeps for the calling thread. */
static __thread char call_password[512];
static smbc_get_cached_srv_fn get_cached;
static smbc_add_cached_srv_fn add_cached;

static SMBCSRV *get_server(SMBCCTX *c, const char *server, const char *share, const char *wg, const char *user)
{
    char key[1024];
    snprintf(key, sizeof key, "%s:%s", user, call_password);
    return get_cached(c, server, share, wg, key);
}

static int add_server(SMBCCTX *c, SMBCSRV *srv, const char *server, const char *share, const char *wg,
                      const char *user)
{
    char key[1024];
    snprintf(key, sizeof key, "%s:%s", user, call_password);
    return add_cached(c, srv, server, share, wg, key);
}

static int init(void)
{
    if (!ready) {
        SMBCCTX *c = smbc_new_context();
        if (c == NULL)
            return 0;
        smbc_setDebug(c, 0);
        smbc_setTimeout(c, 5000);
        smbc_setFunctionAuthDataWithContext(c, no_auth);
        smbc_setOptionProtocols(c, "SMB2_02", "SMB3");
        get_cached = smbc_getFunctionGetCachedServer(c);
        add_cached = smbc_getFunctionAddCachedServer(c);
        smbc_setFunctionGetCachedServer(c, get_server);
        smbc_setFunctionAddCachedServer(c, add_server);
        if (smbc_init_context(c) == NULL) {
            smbc_free_context(c, 1);
            return 0;
        }
        smbc_set_context(c);
        ready = 1;
    }
    return 1;
}

static void append(char *out, const char *s, int keep_slash)
{
    out += strlen(out);
    for (; *s; s++) {
        unsigned char c = *s;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || strchr("-._~", c) || (keep_slash && c == '/'))
            *out++ = c;
        else
            out += sprintf(out, "%%%02X", c);
    }
    *out = 0;
}

/* smb://user:password@address/share/path, each part percent-encoded; NULL without an address. */
static char *url_of(JNIEnv *env, jstring user, jstring password, jstring address, jstring share, jstring path)
{
    char *parts[5] = {utf8_of(env, user), utf8_of(env, password), utf8_of(env, address),
                      utf8_of(env, share), utf8_of(env, path)};
    size_t len = 16;
    for (int i = 0; i < 5; i++)
        len += parts[i] ? 3 * strlen(parts[i]) + 1 : 0;
    char *url = NULL;
    snprintf(call_password, sizeof call_password, "%s", parts[1] != NULL ? parts[1] : "");
    if (parts[2] != NULL) {
        url = calloc(1, len);
        strcpy(url, "smb://");
        if (parts[0] != NULL) {
            append(url, parts[0], 0);
            if (parts[1] != NULL) {
                strcat(url, ":");
                append(url, parts[1], 0);
            }
            strcat(url, "@");
        }
        /* a numeric IPv6 address goes in brackets */
        sprintf(url + strlen(url), strchr(parts[2], ':') ? "[%s]/" : "%s/", parts[2]);
        if (parts[3] != NULL) {
            append(url, parts[3], 0);
            if (parts[4] != NULL) {
                strcat(url, "/");
                append(url, parts[4], 1);
            }
        }
    }
    for (int i = 0; i < 5; i++)
        free(parts[i]);
    return url;
}

static jlong millis(const struct timespec *t)
{
    return (jlong) t->tv_sec * 1000 + t->tv_nsec / 1000000;
}

/* Smb2File.setInfo(fileType, size, modified, flag): type 1 for a folder, 0 for a file; the flag is
 * the hidden attribute (NetworkFile.isRoot takes it as jcifs' isHidden), which libsmbclient gives
 * as S_IXOTH, a bit that folders always have. */
static void set_info(JNIEnv *env, jobject file, const struct stat *st)
{
    jmethodID setInfo = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, file), "setInfo", "(IJJZ)V");
    (*env)->CallVoidMethod(env, file, setInfo, S_ISDIR(st->st_mode) ? 1 : 0, (jlong) st->st_size,
                           millis(&st->st_mtim), !S_ISDIR(st->st_mode) && (st->st_mode & S_IXOTH) != 0);
}

/* Stats the path, or opens the share or server when there is no path. */
static int stat_url(const char *url, int has_path, struct stat *st)
{
    if (has_path)
        return smbc_stat(url, st) == 0;
    int dh = smbc_opendir(url);
    if (dh >= 0)
        smbc_closedir(dh);
    return dh >= 0;
}

/* checkExists: the file, folder, share or server answers over SMB2. */
JNIEXPORT jboolean JNICALL JNI(ZgvM)(JNIEnv *env, jclass cls, jstring user, jstring password, jstring address,
                                     jstring share, jstring path)
{
    char *url = url_of(env, user, password, address, share, path);
    struct stat st;
    pthread_mutex_lock(&lock);
    int ok = url != NULL && init() && stat_url(url, path != NULL, &st);
    pthread_mutex_unlock(&lock);
    free(url);
    return ok;
}

/* loadStats: setInfo from the server; false when the stat fails. */
JNIEXPORT jboolean JNICALL JNI(tu3m)(JNIEnv *env, jobject thiz, jstring user, jstring password, jstring address,
                                     jstring share, jstring path)
{
    char *url = url_of(env, user, password, address, share, path);
    struct stat st;
    pthread_mutex_lock(&lock);
    int ok = url != NULL && init() && smbc_stat(url, &st) == 0;
    pthread_mutex_unlock(&lock);
    free(url);
    if (ok)
        set_info(env, thiz, &st);
    return ok;
}

/* listFiles: addChild(fileType, name, size, modified, hidden) for each entry (type 2 for the
 * shares of a server). Returns 0, or minus the error number (-111 when refused). */
JNIEXPORT jint JNICALL JNI(DtuS)(JNIEnv *env, jobject thiz, jstring user, jstring password, jstring address,
                                 jstring share, jstring path)
{
    char *url = url_of(env, user, password, address, share, path);
    jmethodID addChild = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "addChild",
                                             "(ILjava/lang/String;JJZ)V");
    int result = -EINVAL;
    pthread_mutex_lock(&lock);
    int dh = url != NULL && init() ? smbc_opendir(url) : -1;
    if (dh < 0)
        result = url != NULL ? -errno : result;
    else if (share == NULL) {
        struct smbc_dirent *d;
        while ((d = smbc_readdir(dh)) != NULL && !(*env)->ExceptionCheck(env)) {
            if (d->smbc_type != SMBC_FILE_SHARE)
                continue;
            jstring name = jstr_of(env, d->name);
            (*env)->CallVoidMethod(env, thiz, addChild, 2, name, (jlong) 0, (jlong) 0, JNI_FALSE);
            (*env)->DeleteLocalRef(env, name);
        }
    } else {
        const struct libsmb_file_info *f;
        struct stat st;
        while ((f = smbc_readdirplus2(dh, &st)) != NULL && !(*env)->ExceptionCheck(env)) {
            if (strcmp(f->name, ".") == 0 || strcmp(f->name, "..") == 0)
                continue;
            jstring name = jstr_of(env, f->name);
            (*env)->CallVoidMethod(env, thiz, addChild, S_ISDIR(st.st_mode) ? 1 : 0, name, (jlong) f->size,
                                   millis(&f->mtime_ts), (f->attrs & SMBC_DOS_MODE_HIDDEN) != 0);
            (*env)->DeleteLocalRef(env, name);
        }
    }
    if (dh >= 0) {
        smbc_closedir(dh);
        result = 0;
    }
    pthread_mutex_unlock(&lock);
    free(url);
    return result;
}

/* open: a read handle, 0 on failure; with fetch the file's stats go to setInfo. */
JNIEXPORT jlong JNICALL JNI(ngmu)(JNIEnv *env, jobject thiz, jstring user, jstring password, jstring address,
                                  jstring share, jstring path, jboolean fetch)
{
    char *url = url_of(env, user, password, address, share, path);
    struct stat st;
    pthread_mutex_lock(&lock);
    int fd = url != NULL && init() ? smbc_open(url, O_RDONLY, 0) : -1;
    int stats = fd >= 0 && fetch && smbc_fstat(fd, &st) == 0;
    pthread_mutex_unlock(&lock);
    free(url);
    if (stats)
        set_info(env, thiz, &st);
    return fd < 0 ? 0 : fd;
}

/* read(handle, buffer, offset, size): bytes read, -1 at the end or on failure. */
JNIEXPORT jint JNICALL JNI(ANpR)(JNIEnv *env, jobject thiz, jlong handle, jbyteArray buffer, jint offset, jint size)
{
    if (size <= 0)
        return 0;
    char *data = malloc(size);
    pthread_mutex_lock(&lock);
    ssize_t n = smbc_read((int) handle, data, size);
    pthread_mutex_unlock(&lock);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, buffer, offset, n, (jbyte *) data);
    free(data);
    return n > 0 ? (jint) n : -1;
}

/* seek(handle, offset, whence 0/1/2): the new position, -1 on failure. */
JNIEXPORT jlong JNICALL JNI(LgzR)(JNIEnv *env, jobject thiz, jlong handle, jlong offset, jint whence)
{
    pthread_mutex_lock(&lock);
    off_t pos = smbc_lseek((int) handle, offset, whence);
    pthread_mutex_unlock(&lock);
    return pos;
}

/* close(handle); 0 is no handle. */
JNIEXPORT void JNICALL JNI(beQz)(JNIEnv *env, jobject thiz, jlong handle)
{
    if (handle == 0)
        return;
    pthread_mutex_lock(&lock);
    smbc_close((int) handle);
    pthread_mutex_unlock(&lock);
}

/* Removes the file, or the folder with what it holds. */
static void remove_url(const char *url, int folder)
{
    if (!folder) {
        smbc_unlink(url);
        return;
    }
    int dh = smbc_opendir(url);
    if (dh >= 0) {
        struct smbc_dirent *d;
        while ((d = smbc_readdir(dh)) != NULL) {
            if (strcmp(d->name, ".") == 0 || strcmp(d->name, "..") == 0)
                continue;
            char *child = calloc(1, strlen(url) + 3 * strlen(d->name) + 2);
            strcpy(child, url);
            strcat(child, "/");
            append(child, d->name, 0);
            remove_url(child, d->smbc_type == SMBC_DIR);
            free(child);
        }
        smbc_closedir(dh);
    }
    smbc_rmdir(url);
}

/* delete: deletes the path as jcifs' SmbFile.delete() does: the file, or with the flag the folder
 * and what it holds; never a share or server. */
JNIEXPORT void JNICALL JNI(BMej)(JNIEnv *env, jobject thiz, jstring user, jstring password, jstring address,
                                 jstring share, jstring path, jboolean folder)
{
    char *url = url_of(env, user, password, address, share, path);
    pthread_mutex_lock(&lock);
    if (url != NULL && path != NULL && init())
        remove_url(url, folder);
    pthread_mutex_unlock(&lock);
    free(url);
}
