/*
 * Stand-in for the native savijni engine, which can't be had here; it is not a virus scanner.
 * It loads pattern files (lines of NAME:R:SIGNATURE, R 1 when repairable) and looks for each
 * SIGNATURE in a file's bytes. It exports the five natives of dalvavio.SaviJni.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct {
    char *name, *sig;
    int repair;
} pattern;

typedef struct engine {
    char *name;
    pattern *pats;
    int count;
    struct engine *next;
} engine;

/* engines by name; lock guards the list and every engine in it */
static engine *engines;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char *chars(JNIEnv *env, jstring s) {
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

static engine **find(const char *name) {
    engine **e = &engines;
    while (*e && strcmp((*e)->name, name))
        e = &(*e)->next;
    return e;
}

static void free_engine(engine *e) {
    for (int i = 0; i < e->count; i++) {
        free(e->pats[i].name);
        free(e->pats[i].sig);
    }
    free(e->pats);
    free(e->name);
    free(e);
}

/* a regular file's bytes, NUL-terminated; NULL when it can't be read */
static char *read_all(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb");
    struct stat st;
    char *buf = NULL;
    if (!f)
        return NULL;
    if (fstat(fileno(f), &st) == 0 && S_ISREG(st.st_mode) && (buf = malloc(st.st_size + 1))) {
        *len = fread(buf, 1, st.st_size, f);
        buf[*len] = 0;
        if (*len != (size_t) st.st_size) {
            free(buf);
            buf = NULL;
        }
    }
    fclose(f);
    return buf;
}

/* adds the patterns of every regular file in dir; 0, or -1 when dir can't be read */
static int load(engine *e, const char *dir) {
    DIR *d = opendir(dir);
    struct dirent *ent;
    if (!d)
        return -1;
    while ((ent = readdir(d))) {
        char path[4096], *save, *line;
        size_t len;
        snprintf(path, sizeof path, "%s/%s", dir, ent->d_name);
        char *buf = read_all(path, &len);
        for (line = buf ? strtok_r(buf, "\r\n", &save) : NULL; line; line = strtok_r(NULL, "\r\n", &save)) {
            char *c1 = strchr(line, ':'), *c2 = c1 ? strchr(c1 + 1, ':') : NULL;
            if (!c2 || !c2[1])
                continue;
            e->pats = realloc(e->pats, (e->count + 1) * sizeof *e->pats);
            e->pats[e->count].name = strndup(line, c1 - line);
            e->pats[e->count].repair = atoi(c1 + 1) == 1;
            e->pats[e->count++].sig = strdup(c2 + 1);
        }
        free(buf);
    }
    closedir(d);
    return 0;
}

/* cuts every occurrence of sig out of buf; returns the new length */
static size_t cut(char *buf, size_t len, const char *sig) {
    size_t n = strlen(sig), in = 0, out = 0;
    char *hit;
    while ((hit = memmem(buf + in, len - in, sig, n))) {
        size_t keep = hit - (buf + in);
        memmove(buf + out, buf + in, keep);
        out += keep;
        in += keep + n;
    }
    memmove(buf + out, buf + in, len - in);
    return out + len - in;
}

JNIEXPORT jint JNICALL Java_dalvavio_SaviJni_open(JNIEnv *env, jobject self, jstring jname, jstring jide,
                                                  jstring jdata) {
    char *ide = chars(env, jide), *data = chars(env, jdata);
    engine *e = calloc(1, sizeof *e);
    e->name = chars(env, jname);
    int rc = load(e, data);
    if (rc == 0 && strcmp(ide, data))
        rc = load(e, ide);
    pthread_mutex_lock(&lock);
    engine **slot = find(e->name);
    if (rc) {
        free_engine(e);
    } else {
        if (*slot) {
            e->next = (*slot)->next;
            free_engine(*slot);
        }
        *slot = e;
    }
    pthread_mutex_unlock(&lock);
    free(ide);
    free(data);
    return rc;
}

JNIEXPORT jstring JNICALL Java_dalvavio_SaviJni_checkFile(JNIEnv *env, jobject self, jstring jname,
                                                         jstring jfile) {
    char *name = chars(env, jname), *file = chars(env, jfile), *result = NULL;
    size_t len;
    char *buf = read_all(file, &len);
    pthread_mutex_lock(&lock);
    engine *e = *find(name);
    if (!e)
        asprintf(&result, "error: engine %s is not open", name);
    else if (!buf)
        asprintf(&result, "error: cannot read %s", file);
    else
        for (int i = 0; i < e->count && !result; i++)
            if (memmem(buf, len, e->pats[i].sig, strlen(e->pats[i].sig)))
                asprintf(&result, "%s%s", e->pats[i].repair ? "1:" : "", e->pats[i].name);
    pthread_mutex_unlock(&lock);
    jstring out = (*env)->NewStringUTF(env, result ? result : "");
    free(result);
    free(buf);
    free(name);
    free(file);
    return out;
}

JNIEXPORT jint JNICALL Java_dalvavio_SaviJni_repairFile(JNIEnv *env, jobject self, jstring jname,
                                                       jstring jfile) {
    char *name = chars(env, jname), *file = chars(env, jfile);
    size_t len, before;
    char *buf = read_all(file, &len);
    int rc = -1;
    pthread_mutex_lock(&lock);
    engine *e = *find(name);
    if (e && buf) {
        before = len;
        for (int i = 0; i < e->count; i++)
            if (e->pats[i].repair)
                len = cut(buf, len, e->pats[i].sig);
        rc = len == before;
    }
    pthread_mutex_unlock(&lock);
    if (rc == 0) {
        FILE *f = fopen(file, "wb");
        if (!f) {
            rc = -1;
        } else {
            if (fwrite(buf, 1, len, f) != len)
                rc = -1;
            if (fclose(f))
                rc = -1;
        }
    }
    free(buf);
    free(name);
    free(file);
    return rc;
}

JNIEXPORT void JNICALL Java_dalvavio_SaviJni_close(JNIEnv *env, jobject self, jstring jname) {
    char *name = chars(env, jname);
    pthread_mutex_lock(&lock);
    engine **slot = find(name), *e = *slot;
    if (e) {
        *slot = e->next;
        free_engine(e);
    }
    pthread_mutex_unlock(&lock);
    free(name);
}

JNIEXPORT jstring JNICALL Java_dalvavio_SaviJni_versionInfo(JNIEnv *env, jobject self, jstring jname) {
    char *name = chars(env, jname), *result;
    pthread_mutex_lock(&lock);
    engine *e = *find(name);
    if (e)
        asprintf(&result, "savijni stand-in, engine %s: %d patterns", name, e->count);
    else
        asprintf(&result, "error: engine %s is not open", name);
    pthread_mutex_unlock(&lock);
    jstring out = (*env)->NewStringUTF(env, result);
    free(result);
    free(name);
    return out;
}
