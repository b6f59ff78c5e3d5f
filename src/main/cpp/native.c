/*
 * The app's native library "native": the natives of com.galdenor.cdisplay.image.UiUtils.
 * Comic archives (zip/cbz, rar/cbr, 7z/cb7, tar/cbt) are read through libarchive and image folders
 * through the file system, by a handle that PdfDocumentStream keeps in its nativeHandle field.
 * Bitmaps are read and written through android.graphics.Bitmap's own getPixels/setPixels.
 * The SMB2 client of Smb2File is in smb2.c.
 */
#include "native.h"

#include <archive.h>
#include <archive_entry.h>
#include <dirent.h>
#include <fcntl.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <wctype.h>

#define JNI(name) Java_com_galdenor_cdisplay_image_UiUtils_##name

char *utf8_of(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return NULL;
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (bytes == NULL)
        return NULL;
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *out = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *) out);
    out[n] = 0;
    (*env)->DeleteLocalRef(env, bytes);
    return out;
}

jstring jstr_of(JNIEnv *env, const char *s)
{
    if (s == NULL)
        return NULL;
    jsize n = strlen(s);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) s);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring str = (*env)->NewObject(env, cls, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
    (*env)->DeleteLocalRef(env, bytes);
    return str;
}

/* ---- archives and image folders by handle ---- */

/* Block read from the source; a cache-friendly entry reads in 512-byte blocks, which the
 * NetBufferAccess implementations keep in their block caches. */
#define BLOCK 64512
#define SMALL_BLOCK 512

/* Handle types (getHandleType): 2 image folder, 3 archive whose entries are reached without
 * decompressing the ones before (zip, plain tar), 4 archive read in sequence (rar, 7z, compressed
 * tar). 0 is no handle. */
enum { TYPE_FOLDER = 2, TYPE_RANDOM = 3, TYPE_SEQUENTIAL = 4 };

typedef struct {
    JNIEnv *env;            /* of the current call: the source's Java methods run on it */
    jobject src;            /* NetBufferAccess, or NULL when fd is read */
    jbyteArray jbuf;
    jmethodID mRead, mSeek, mClose;
    int fd;                 /* the archive file or the image folder, -1 for none */
    int folder;
    int type;
    int small;
    int64_t pos;
    struct archive *a;      /* the reader, NULL between entries of a new pass */
    long index;             /* header the reader stands on, -1 before the first */
    int entry;              /* an archive entry is open for reading */
    int file;               /* the open folder entry, -1 for none */
    char buf[BLOCK];        /* source blocks */
    char out[BLOCK];        /* entry data on its way to Java */
} Handle;

static la_int64_t src_seek(struct archive *a, void *data, la_int64_t off, int whence)
{
    Handle *h = data;
    if (h->src == NULL) {
        struct stat st;
        if (whence == SEEK_CUR)
            off += h->pos;
        else if (whence == SEEK_END) {
            if (fstat(h->fd, &st))
                return ARCHIVE_FATAL;
            off += st.st_size;
        }
        h->pos = off;
    } else {
        JNIEnv *env = h->env;
        h->pos = (*env)->CallLongMethod(env, h->src, h->mSeek, (jlong) off, (jint) whence);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            return ARCHIVE_FATAL;
        }
    }
    return h->pos < 0 ? ARCHIVE_FATAL : h->pos;
}

static la_int64_t src_skip(struct archive *a, void *data, la_int64_t n)
{
    return src_seek(a, data, n, SEEK_CUR) < 0 ? 0 : n;
}

static la_ssize_t src_read(struct archive *a, void *data, const void **block)
{
    Handle *h = data;
    ssize_t n;
    *block = h->buf;
    if (h->src == NULL) {
        n = pread(h->fd, h->buf, BLOCK, h->pos);
        if (n < 0)
            return ARCHIVE_FATAL;
    } else {
        JNIEnv *env = h->env;
        n = (*env)->CallIntMethod(env, h->src, h->mRead, h->jbuf, 0, h->small ? SMALL_BLOCK : BLOCK);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            return ARCHIVE_FATAL;
        }
        if (n <= 0)
            return 0;
        (*env)->GetByteArrayRegion(env, h->jbuf, 0, n, (jbyte *) h->buf);
    }
    h->pos += n;
    return n;
}

static void reader_close(Handle *h)
{
    if (h->a != NULL)
        archive_read_free(h->a);
    h->a = NULL;
    h->entry = 0;
}

/* Starts a new pass over the archive from its first byte. */
static int reader_open(Handle *h)
{
    reader_close(h);
    h->pos = 0;
    if (h->src != NULL && src_seek(NULL, h, 0, SEEK_SET) < 0)
        return 0;
    struct archive *a = archive_read_new();
    archive_read_support_filter_all(a);
    archive_read_support_format_all(a);
    archive_read_set_read_callback(a, src_read);
    archive_read_set_seek_callback(a, src_seek);
    archive_read_set_skip_callback(a, src_skip);
    archive_read_set_callback_data(a, h);
    if (archive_read_open1(a) != ARCHIVE_OK) {
        archive_read_free(a);
        return 0;
    }
    h->a = a;
    h->index = -1;
    return 1;
}

/* Moves to the next header; 1 when there is one. */
static int reader_next(Handle *h, struct archive_entry **e, int *r)
{
    *r = archive_read_next_header(h->a, e);
    if (*r != ARCHIVE_OK && *r != ARCHIVE_WARN)
        return 0;
    h->index++;
    return 1;
}

static void close_entry(Handle *h)
{
    if (h->file >= 0)
        close(h->file);
    h->file = -1;
    h->entry = 0;
}

static void close_handle(JNIEnv *env, Handle *h)
{
    h->env = env;
    close_entry(h);
    reader_close(h);
    if (h->src != NULL) {
        (*env)->CallVoidMethod(env, h->src, h->mClose);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        (*env)->DeleteGlobalRef(env, h->src);
        (*env)->DeleteGlobalRef(env, h->jbuf);
    }
    if (h->fd >= 0)
        close(h->fd);
    free(h);
}

/* Entries reported as pages: regular files with an image name (UiUtils.isImageFile) whose last
 * segment is not hidden. */
static int is_page(JNIEnv *env, jclass cls, jmethodID isImage, const char *name)
{
    const char *last = strrchr(name, '/');
    if ((last ? last + 1 : name)[0] == '.')
        return 0;
    jstring s = jstr_of(env, name);
    jboolean image = (*env)->CallStaticBooleanMethod(env, cls, isImage, s);
    (*env)->DeleteLocalRef(env, s);
    return image;
}

static void report(JNIEnv *env, jobject stream, jmethodID onEntry, const char *name, jlong position)
{
    jstring s = jstr_of(env, name);
    (*env)->CallVoidMethod(env, stream, onEntry, s, position, 0, 0);
    (*env)->DeleteLocalRef(env, s);
}

/* openNative(fd, NetBufferAccess, PdfDocumentStream): opens the archive or image folder behind a
 * detached descriptor (owned from here on) or a NetBufferAccess (closed with the handle), stores
 * the handle in stream.nativeHandle and reports each page to stream.onEntry(name, position, 0, 0)
 * when the stream is an EntryListener: an archive's pages with their header index, a folder's
 * with -1. Returns 1 when open, 2 when the archive's pages are encrypted or the file is no archive
 * libarchive can read, 0 on failure. */
JNIEXPORT jint JNICALL JNI(G9d2)(JNIEnv *env, jclass cls, jint fd, jobject src, jobject stream)
{
    if (fd < 0 && src == NULL)
        return 0;
    Handle *h = calloc(1, sizeof *h);
    h->env = env;
    h->fd = fd;
    h->file = -1;
    h->index = -1;
    jclass sc = (*env)->GetObjectClass(env, stream);
    jfieldID field = (*env)->GetFieldID(env, sc, "nativeHandle", "J");
    jmethodID onEntry = (*env)->GetMethodID(env, sc, "onEntry", "(Ljava/lang/String;JII)V");
    if (onEntry == NULL)
        (*env)->ExceptionClear(env);
    jmethodID isImage = (*env)->GetStaticMethodID(env, cls, "isImageFile", "(Ljava/lang/String;)Z");
    int result = 0, unreadable = 0;
    struct stat st;
    if (src == NULL && fstat(fd, &st) == 0 && S_ISDIR(st.st_mode)) {
        DIR *dir = fdopendir(dup(fd));
        if (dir != NULL) {
            struct dirent *d;
            h->folder = 1;
            h->type = TYPE_FOLDER;
            result = 1;
            while ((d = readdir(dir)) != NULL && !(*env)->ExceptionCheck(env)) {
                if (is_page(env, cls, isImage, d->d_name) && onEntry != NULL)
                    report(env, stream, onEntry, d->d_name, -1);
            }
            closedir(dir);
        }
    } else {
        if (src != NULL) {
            jclass ac = (*env)->GetObjectClass(env, src);
            h->src = (*env)->NewGlobalRef(env, src);
            h->jbuf = (*env)->NewGlobalRef(env, (*env)->NewByteArray(env, BLOCK));
            h->mRead = (*env)->GetMethodID(env, ac, "read", "([BII)I");
            h->mSeek = (*env)->GetMethodID(env, ac, "seek", "(JI)J");
            h->mClose = (*env)->GetMethodID(env, ac, "close", "()V");
        }
        if (reader_open(h)) {
            struct archive_entry *e;
            int r;
            while (reader_next(h, &e, &r) && !(*env)->ExceptionCheck(env)) {
                const char *name = archive_entry_pathname_utf8(e);
                if (name == NULL)
                    name = archive_entry_pathname(e);
                if (name == NULL || archive_entry_filetype(e) != AE_IFREG || !is_page(env, cls, isImage, name))
                    continue;
                if (archive_entry_is_encrypted(e))
                    result = 2;
                else if (onEntry != NULL)
                    report(env, stream, onEntry, name, h->index);
            }
            if (h->index >= 0 || r == ARCHIVE_EOF) {
                int format = archive_format(h->a) & ARCHIVE_FORMAT_BASE_MASK;
                if (result == 0)
                    result = 1;
                h->type = format == ARCHIVE_FORMAT_ZIP
                        || (format == ARCHIVE_FORMAT_TAR && archive_filter_code(h->a, 0) == ARCHIVE_FILTER_NONE)
                        ? TYPE_RANDOM : TYPE_SEQUENTIAL;
            }
            reader_close(h);
        }
        unreadable = result == 0;
    }
    if (result == 0 || (*env)->ExceptionCheck(env)) {
        close_handle(env, h);
        return unreadable ? 2 : 0;
    }
    (*env)->SetLongField(env, stream, field, (jlong) (intptr_t) h);
    return result;
}

/* openNativeSource(handle, position, name, cacheFriendly): opens a page for reading, an archive's
 * by its header index, a folder's by its name. */
JNIEXPORT jboolean JNICALL JNI(HQLj)(JNIEnv *env, jclass cls, jlong handle, jlong index, jstring name, jboolean small)
{
    Handle *h = (Handle *) (intptr_t) handle;
    if (h == NULL)
        return JNI_FALSE;
    h->env = env;
    h->small = small;
    close_entry(h);
    if (h->folder) {
        char *n = utf8_of(env, name);
        if (n != NULL)
            h->file = openat(h->fd, n, O_RDONLY);
        free(n);
        return h->file >= 0;
    }
    /* A later entry of the current pass is reached by reading on, which keeps an unpacking in
     * header order linear; an earlier one starts a new pass. */
    if (h->a == NULL || index <= h->index) {
        if (!reader_open(h))
            return JNI_FALSE;
    }
    struct archive_entry *e;
    int r;
    while (h->index < index) {
        if (!reader_next(h, &e, &r)) {
            reader_close(h);
            return JNI_FALSE;
        }
    }
    h->entry = 1;
    return JNI_TRUE;
}

/* closeNativeStream(handle): ends reading the open page; the handle stays open. */
JNIEXPORT void JNICALL JNI(uR1Z)(JNIEnv *env, jclass cls, jlong handle)
{
    Handle *h = (Handle *) (intptr_t) handle;
    if (h != NULL)
        close_entry(h);
}

/* closeHandle(handle): closes the archive or folder and its source. */
JNIEXPORT void JNICALL JNI(fc1G)(JNIEnv *env, jclass cls, jlong handle)
{
    Handle *h = (Handle *) (intptr_t) handle;
    if (h != NULL)
        close_handle(env, h);
}

/* checkHandle(handle): nonzero for an open handle. */
JNIEXPORT jint JNICALL JNI(BaGg)(JNIEnv *env, jclass cls, jlong handle)
{
    return handle != 0;
}

/* getHandleType(handle): see the TYPE_ values. */
JNIEXPORT jint JNICALL JNI(BsUX)(JNIEnv *env, jclass cls, jlong handle)
{
    Handle *h = (Handle *) (intptr_t) handle;
    return h != NULL ? h->type : 0;
}

static int read_page(JNIEnv *env, Handle *h, int len)
{
    if (h == NULL)
        return -1;
    h->env = env;
    if (len > BLOCK)
        len = BLOCK;
    ssize_t n = -1;
    if (h->file >= 0)
        n = read(h->file, h->out, len);
    else if (h->entry)
        n = archive_read_data(h->a, h->out, len);
    return n > 0 ? (int) n : -1;
}

/* readNativeBytes(handle, buffer, offset, length): bytes of the open page, -1 at its end. */
JNIEXPORT jint JNICALL JNI(I7dW)(JNIEnv *env, jclass cls, jlong handle, jbyteArray array, jint offset, jint length)
{
    Handle *h = (Handle *) (intptr_t) handle;
    if (length <= 0)
        return 0;
    int n = read_page(env, h, length);
    if (n > 0)
        (*env)->SetByteArrayRegion(env, array, offset, n, (jbyte *) h->out);
    return n;
}

/* readNativeByte(handle): the next byte of the open page, -1 at its end. */
JNIEXPORT jint JNICALL JNI(yPrv)(JNIEnv *env, jclass cls, jlong handle)
{
    Handle *h = (Handle *) (intptr_t) handle;
    return read_page(env, h, 1) > 0 ? (unsigned char) h->out[0] : -1;
}

/* ---- files and strings ---- */

/* getPathFromFd(fd): the path of a detached descriptor, which is closed here. */
JNIEXPORT jstring JNICALL JNI(cKRH)(JNIEnv *env, jclass cls, jint fd)
{
    char link[64], path[4096];
    snprintf(link, sizeof link, "/proc/self/fd/%d", fd);
    ssize_t n = readlink(link, path, sizeof path - 1);
    if (fd >= 0)
        close(fd);
    if (n <= 0)
        return NULL;
    path[n] = 0;
    return jstr_of(env, path);
}

/* initCache(context): native temporary files go to the app's cache directory. */
JNIEXPORT void JNICALL JNI(QPAI)(JNIEnv *env, jclass cls, jobject context)
{
    jclass cc = (*env)->GetObjectClass(env, context);
    jobject dir = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, cc, "getCacheDir", "()Ljava/io/File;"));
    if (dir == NULL)
        return;
    jstring path = (*env)->CallObjectMethod(env, dir,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "getPath", "()Ljava/lang/String;"));
    char *p = utf8_of(env, path);
    if (p != NULL)
        setenv("TMPDIR", p, 1);
    free(p);
}

/* The file-system side of UriResolver.isAvailable, by the same rule as its document-access side:
 * a folder of at least two images and no subfolder or document (UiUtils.isDocumentExtension with
 * the two flags), hidden names skipped, ten other files before any image ending the scan. Returns
 * the summed byte size of the scanned files, or 0 when the folder does not qualify. */
JNIEXPORT jlong JNICALL JNI(Vk8L)(JNIEnv *env, jclass cls, jstring path, jboolean zip, jboolean pdf)
{
    jmethodID getExtension = (*env)->GetStaticMethodID(env, cls, "getExtension", "(Ljava/lang/String;)Ljava/lang/String;");
    jmethodID isDocument = (*env)->GetStaticMethodID(env, cls, "isDocumentExtension", "(Ljava/lang/String;ZZ)Z");
    jmethodID isImage = (*env)->GetStaticMethodID(env, cls, "isImageExtension", "(Ljava/lang/String;)Z");
    char *p = utf8_of(env, path);
    DIR *dir = p != NULL ? opendir(p) : NULL;
    free(p);
    if (dir == NULL)
        return 0;
    int images = 0, others = 0;
    jlong total = 0;
    struct dirent *d;
    struct stat st;
    while ((d = readdir(dir)) != NULL) {
        if (d->d_name[0] == '.' || fstatat(dirfd(dir), d->d_name, &st, 0) != 0)
            continue;
        jstring name = jstr_of(env, d->d_name);
        jstring ext = (*env)->CallStaticObjectMethod(env, cls, getExtension, name);
        int document = S_ISDIR(st.st_mode) || (*env)->CallStaticBooleanMethod(env, cls, isDocument, ext, zip, pdf);
        int image = (*env)->CallStaticBooleanMethod(env, cls, isImage, ext);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, ext);
        if (document) {
            images = 0;
            break;
        }
        total += st.st_size;
        if (image)
            images++;
        else
            others++;
        if (images == 0 && others == 10)
            break;
    }
    closedir(dir);
    return images > 1 ? total : 0;
}

static jchar fold(jchar c)
{
    return (jchar) towupper(c);
}

static int is_digit(jchar c)
{
    return c >= '0' && c <= '9';
}

/* compareStrings: natural order, runs of digits by their value, letters without case. */
JNIEXPORT jint JNICALL JNI(funV)(JNIEnv *env, jclass cls, jstring left, jstring right)
{
    jsize la = left ? (*env)->GetStringLength(env, left) : 0;
    jsize lb = right ? (*env)->GetStringLength(env, right) : 0;
    const jchar *a = left ? (*env)->GetStringChars(env, left, NULL) : NULL;
    const jchar *b = right ? (*env)->GetStringChars(env, right, NULL) : NULL;
    int i = 0, j = 0, result = 0;
    while (result == 0 && i < la && j < lb) {
        if (is_digit(a[i]) && is_digit(b[j])) {
            while (i < la && a[i] == '0')
                i++;
            while (j < lb && b[j] == '0')
                j++;
            int ei = i, ej = j;
            while (ei < la && is_digit(a[ei]))
                ei++;
            while (ej < lb && is_digit(b[ej]))
                ej++;
            result = (ei - i) - (ej - j);
            for (; result == 0 && i < ei; i++, j++)
                result = a[i] - b[j];
            i = ei;
            j = ej;
        } else {
            result = fold(a[i]) - fold(b[j]);
            i++;
            j++;
        }
    }
    if (result == 0)
        result = (la - i) - (lb - j);
    if (a != NULL)
        (*env)->ReleaseStringChars(env, left, a);
    if (b != NULL)
        (*env)->ReleaseStringChars(env, right, b);
    return result < 0 ? -1 : result > 0;
}

/* ---- bitmaps, through Bitmap.getPixels/setPixels ---- */

#define R(c) (((c) >> 16) & 0xff)
#define G(c) (((c) >> 8) & 0xff)
#define B(c) ((c) & 0xff)
#define RGB(a, r, g, b) ((jint) (((uint32_t) (a) & 0xff000000u) | ((r) << 16) | ((g) << 8) | (b)))

typedef struct {
    JNIEnv *env;
    jobject bitmap;
    jint w, h, rows;        /* rows per strip */
    jmethodID get, set;
    jint *px;
} Pixels;

static int pixels_open(JNIEnv *env, jobject bitmap, Pixels *p)
{
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    p->env = env;
    p->bitmap = bitmap;
    p->w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    p->h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    p->get = (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V");
    p->set = (*env)->GetMethodID(env, bc, "setPixels", "([IIIIIII)V");
    if ((*env)->ExceptionCheck(env) || p->w <= 0 || p->h <= 0)
        return 0;
    p->rows = 65536 / p->w + 1;
    if (p->rows > p->h)
        p->rows = p->h;
    p->px = malloc(sizeof(jint) * p->w * p->rows);
    return 1;
}

/* Reads the block x, y, w, h into out (w ints a row); 0 when Java threw. */
static int pixels_get(Pixels *p, jint x, jint y, jint w, jint h, jint *out)
{
    JNIEnv *env = p->env;
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, p->bitmap, p->get, arr, 0, w, x, y, w, h);
    if (!(*env)->ExceptionCheck(env))
        (*env)->GetIntArrayRegion(env, arr, 0, w * h, out);
    (*env)->DeleteLocalRef(env, arr);
    return !(*env)->ExceptionCheck(env);
}

static int pixels_set(Pixels *p, jint y, jint h)
{
    JNIEnv *env = p->env;
    jintArray arr = (*env)->NewIntArray(env, p->w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, p->w * h, p->px);
    (*env)->CallVoidMethod(env, p->bitmap, p->set, arr, 0, p->w, 0, y, p->w, h);
    (*env)->DeleteLocalRef(env, arr);
    return !(*env)->ExceptionCheck(env);
}

/* The average colour of the bitmap's outer rows and columns, opaque. */
static jint border_colour(Pixels *p)
{
    long n = 0, r = 0, g = 0, b = 0;
    jint *edge = malloc(sizeof(jint) * (p->w > p->h ? p->w : p->h));
    jint sides[4][4] = {
        {0, 0, p->w, 1}, {0, p->h - 1, p->w, 1}, {0, 0, 1, p->h}, {p->w - 1, 0, 1, p->h}
    };
    for (int s = 0; s < 4; s++) {
        int len = sides[s][2] * sides[s][3];
        if (!pixels_get(p, sides[s][0], sides[s][1], sides[s][2], sides[s][3], edge))
            break;
        for (int i = 0; i < len; i++, n++) {
            r += R(edge[i]);
            g += G(edge[i]);
            b += B(edge[i]);
        }
    }
    free(edge);
    return n == 0 ? 0 : RGB(0xff000000u, (int) (r / n), (int) (g / n), (int) (b / n));
}

/* getBitmapByteCount(bitmap): the page's background colour, from its border. */
JNIEXPORT jint JNICALL JNI(DtuS)(JNIEnv *env, jclass cls, jobject bitmap)
{
    Pixels p;
    if (!pixels_open(env, bitmap, &p))
        return 0;
    jint colour = border_colour(&p);
    free(p.px);
    return colour;
}

static int differs(jint c, jint bg)
{
    return abs(R(c) - R(bg)) > 32 || abs(G(c) - G(bg)) > 32 || abs(B(c) - B(bg)) > 32;
}

/* findContentBounds(bitmap, rect): the inclusive bounds of what differs from the border colour;
 * rows and columns where at most 1% of the pixels differ count as border. False when there is
 * nothing to crop. */
JNIEXPORT jboolean JNICALL JNI(NupR)(JNIEnv *env, jclass cls, jobject bitmap, jobject rect)
{
    Pixels p;
    if (!pixels_open(env, bitmap, &p))
        return JNI_FALSE;
    jint bg = border_colour(&p);
    int *rows = calloc(p.h, sizeof(int)), *cols = calloc(p.w, sizeof(int));
    int ok = !(*env)->ExceptionCheck(env);
    for (int y = 0; ok && y < p.h; y += p.rows) {
        int n = y + p.rows > p.h ? p.h - y : p.rows;
        ok = pixels_get(&p, 0, y, p.w, n, p.px);
        for (int i = 0; ok && i < p.w * n; i++) {
            if (differs(p.px[i], bg)) {
                rows[y + i / p.w]++;
                cols[i % p.w]++;
            }
        }
    }
    int top = 0, bottom = p.h - 1, left = 0, right = p.w - 1;
    while (top < p.h && rows[top] <= p.w / 100)
        top++;
    while (bottom > top && rows[bottom] <= p.w / 100)
        bottom--;
    while (left < p.w && cols[left] <= p.h / 100)
        left++;
    while (right > left && cols[right] <= p.h / 100)
        right--;
    free(rows);
    free(cols);
    free(p.px);
    if (!ok || top >= p.h || left >= p.w || (top == 0 && left == 0 && bottom == p.h - 1 && right == p.w - 1))
        return JNI_FALSE;
    jclass rc = (*env)->GetObjectClass(env, rect);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, rc, "left", "I"), left);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, rc, "top", "I"), top);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, rc, "right", "I"), right);
    (*env)->SetIntField(env, rect, (*env)->GetFieldID(env, rc, "bottom", "I"), bottom);
    return JNI_TRUE;
}

/* Maps every pixel's channels through the tables, strip by strip. */
static void apply_tables(Pixels *p, const int *lr, const int *lg, const int *lb, int saturation)
{
    for (int y = 0; y < p->h; y += p->rows) {
        int n = y + p->rows > p->h ? p->h - y : p->rows;
        if (!pixels_get(p, 0, y, p->w, n, p->px))
            return;
        for (int i = 0; i < p->w * n; i++) {
            jint c = p->px[i];
            int r = lr[R(c)], g = lg[G(c)], b = lb[B(c)];
            if (saturation != 0) {
                /* saturation -100..100: away from or towards the pixel's grey */
                float grey = 0.299f * r + 0.587f * g + 0.114f * b, k = 1 + saturation / 100.0f;
                r = (int) fminf(255, fmaxf(0, grey + (r - grey) * k));
                g = (int) fminf(255, fmaxf(0, grey + (g - grey) * k));
                b = (int) fminf(255, fmaxf(0, grey + (b - grey) * k));
            }
            p->px[i] = RGB(c, r, g, b);
        }
        if (!pixels_set(p, y, n))
            return;
    }
}

/* applyContrast(bitmap, percent): white balance by stretching each channel so that percent % of
 * the pixels at either end of its range saturate. */
JNIEXPORT void JNICALL JNI(lXLm)(JNIEnv *env, jclass cls, jobject bitmap, jdouble percent)
{
    Pixels p;
    long hist[3][256] = {{0}};
    int table[3][256];
    if (!pixels_open(env, bitmap, &p))
        return;
    for (int y = 0; y < p.h; y += p.rows) {
        int n = y + p.rows > p.h ? p.h - y : p.rows;
        if (!pixels_get(&p, 0, y, p.w, n, p.px)) {
            free(p.px);
            return;
        }
        for (int i = 0; i < p.w * n; i++) {
            hist[0][R(p.px[i])]++;
            hist[1][G(p.px[i])]++;
            hist[2][B(p.px[i])]++;
        }
    }
    double clip = (double) p.w * p.h * percent / 100;
    for (int c = 0; c < 3; c++) {
        int lo = 0, hi = 255;
        long sum = 0;
        while (lo < 255 && (sum += hist[c][lo]) <= clip)
            lo++;
        for (sum = 0; hi > 0 && (sum += hist[c][hi]) <= clip;)
            hi--;
        for (int v = 0; v < 256; v++)
            table[c][v] = hi <= lo ? v : v <= lo ? 0 : v >= hi ? 255 : (v - lo) * 255 / (hi - lo);
    }
    apply_tables(&p, table[0], table[1], table[2], 0);
    free(p.px);
}

/* applyColorFilter(bitmap, r, g, b, saturation): gamma per channel (1 leaves it, above 1
 * brightens), then saturation -100..100. */
JNIEXPORT void JNICALL JNI(ueSg)(JNIEnv *env, jclass cls, jobject bitmap, jfloat r, jfloat g, jfloat b, jint s)
{
    Pixels p;
    int table[3][256];
    float gamma[3] = {r, g, b};
    if (!pixels_open(env, bitmap, &p))
        return;
    for (int c = 0; c < 3; c++)
        for (int v = 0; v < 256; v++)
            table[c][v] = gamma[c] > 0 ? (int) lroundf(255 * powf(v / 255.0f, 1 / gamma[c])) : v;
    apply_tables(&p, table[0], table[1], table[2], s);
    free(p.px);
}
