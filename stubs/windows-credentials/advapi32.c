/*
 * Stand-in for the Windows Credential Manager functions of advapi32.dll: CredWriteW, CredReadW,
 * CredDeleteW and CredFree. WindowsCredentialManagerSecretStore's own JNA code loads it unchanged:
 * JNA maps the library name "Advapi32" to libAdvapi32.so, found through -Djna.library.path.
 * Credentials live in the file named by ACADEMIC_CREDENTIAL_STORE (default ~/.academic-credentials),
 * one line each: "type last-written(FILETIME) blob-as-hex target(UTF-8)".
 * Strings are wchar_t, which is how JNA passes a WString natively (4 bytes here, 2 on Windows).
 * CREDENTIALW keeps the Windows field order and natural alignment, the layout JNA's Structure computes.
 */
#include <errno.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include <wchar.h>

typedef uint32_t DWORD;
typedef struct { DWORD dwLowDateTime, dwHighDateTime; } FILETIME;
typedef struct {
    DWORD Flags, Type;
    wchar_t *TargetName, *Comment;
    FILETIME LastWritten;
    DWORD CredentialBlobSize;
    unsigned char *CredentialBlob;
    DWORD Persist, AttributeCount;
    void *Attributes;
    wchar_t *TargetAlias, *UserName;
} CREDENTIALW;

#define ERROR_INVALID_PARAMETER 87
#define ERROR_NOT_FOUND 1168
#define ERROR_NO_SUCH_LOGON_SESSION 1312 /* what Windows reports when the vault cannot be reached */

static void store_path(char *path, size_t size) {
    const char *file = getenv("ACADEMIC_CREDENTIAL_STORE");
    if (file && *file) snprintf(path, size, "%s", file);
    else snprintf(path, size, "%s/.academic-credentials", getenv("HOME") ? getenv("HOME") : ".");
}

/* One lock file serialises threads and processes, since the store is rewritten by rename. */
static int lock_store(const char *path) {
    char lock[4200];
    snprintf(lock, sizeof lock, "%s.lock", path);
    int fd = open(lock, O_CREAT | O_RDWR, 0600);
    if (fd >= 0) flock(fd, LOCK_EX);
    return fd;
}

static char *utf8(const wchar_t *w) {
    char *s = malloc(wcslen(w) * 4 + 1), *p = s;
    for (; *w; w++) {
        uint32_t c = (uint32_t) *w;
        if (c < 0x80) *p++ = (char) c;
        else if (c < 0x800) { *p++ = (char) (0xC0 | c >> 6); *p++ = (char) (0x80 | (c & 0x3F)); }
        else if (c < 0x10000) { *p++ = (char) (0xE0 | c >> 12); *p++ = (char) (0x80 | (c >> 6 & 0x3F)); *p++ = (char) (0x80 | (c & 0x3F)); }
        else { *p++ = (char) (0xF0 | c >> 18); *p++ = (char) (0x80 | (c >> 12 & 0x3F)); *p++ = (char) (0x80 | (c >> 6 & 0x3F)); *p++ = (char) (0x80 | (c & 0x3F)); }
    }
    *p = 0;
    return s;
}

/* Splits a stored line; returns 1 when it holds (type, target), filling time and the hex blob span. */
static int matches(char *line, DWORD type, const char *target, unsigned long long *time, char **hex, size_t *hexlen) {
    char *p;
    line[strcspn(line, "\n")] = 0;
    if (strtoul(line, &p, 10) != type || *p != ' ') return 0;
    *time = strtoull(p + 1, &p, 10);
    if (*p != ' ') return 0;
    *hex = p + 1;
    char *end = strchr(*hex, ' ');
    if (!end) return 0;
    *hexlen = (size_t) (end - *hex);
    return strcmp(end + 1, target) == 0;
}

/* Copies the store without (type, target), appending replacement if given; 1 = found, 0 = not, -1 = I/O failure. */
static int rewrite(DWORD type, const char *target, const char *replacement) {
    char path[4096], tmp[4200];
    store_path(path, sizeof path);
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    int lock = lock_store(path), found = 0;
    FILE *in = fopen(path, "r"), *out = fopen(tmp, "w");
    if (lock < 0 || !out) { if (in) fclose(in); if (out) fclose(out); if (lock >= 0) close(lock); return -1; }
    fchmod(fileno(out), 0600);
    char *line = NULL, *hex;
    size_t cap = 0, hexlen;
    unsigned long long time;
    while (in && getline(&line, &cap, in) > 0) {
        char *copy = strdup(line);
        if (matches(copy, type, target, &time, &hex, &hexlen)) found = 1;
        else fputs(line, out);
        memset(copy, 0, strlen(copy));
        free(copy);
    }
    if (replacement) fputs(replacement, out);
    if (line) memset(line, 0, cap);
    free(line);
    if (in) fclose(in);
    int failed = fclose(out) != 0 || rename(tmp, path) != 0;
    close(lock);
    return failed ? -1 : found;
}

int CredWriteW(CREDENTIALW *credential, DWORD flags) {
    (void) flags;
    if (!credential || !credential->TargetName || (credential->CredentialBlobSize && !credential->CredentialBlob)) {
        errno = ERROR_INVALID_PARAMETER;
        return 0;
    }
    char *target = utf8(credential->TargetName);
    size_t size = credential->CredentialBlobSize, length = strlen(target) + 2 * size + 64;
    char *line = malloc(length), *p;
    /* FILETIME counts 100 ns steps since 1601. */
    p = line + sprintf(line, "%u %llu ", credential->Type, ((unsigned long long) time(NULL) + 11644473600ULL) * 10000000ULL);
    for (size_t i = 0; i < size; i++) p += sprintf(p, "%02x", credential->CredentialBlob[i]);
    sprintf(p, " %s\n", target);
    int result = rewrite(credential->Type, target, line);
    memset(line, 0, length);
    free(line);
    free(target);
    errno = result < 0 ? ERROR_NO_SUCH_LOGON_SESSION : 0;
    return result >= 0;
}

int CredReadW(const wchar_t *targetName, DWORD type, DWORD flags, CREDENTIALW **credential) {
    (void) flags;
    if (!targetName || !credential) { errno = ERROR_INVALID_PARAMETER; return 0; }
    char path[4096], *target = utf8(targetName), *line = NULL, *hex;
    size_t cap = 0, hexlen = 0;
    unsigned long long time = 0;
    int found = 0;
    store_path(path, sizeof path);
    int lock = lock_store(path);
    FILE *in = fopen(path, "r");
    while (in && !found && getline(&line, &cap, in) > 0) found = matches(line, type, target, &time, &hex, &hexlen);
    *credential = NULL;
    if (found) {
        /* One allocation holds the struct, the target name and the blob, so CredFree is a single free. */
        size_t names = (wcslen(targetName) + 1) * sizeof(wchar_t), size = hexlen / 2;
        CREDENTIALW *c = calloc(1, sizeof *c + names + size);
        c->Type = type;
        c->TargetName = (wchar_t *) (c + 1);
        wcscpy(c->TargetName, targetName);
        c->LastWritten.dwLowDateTime = (DWORD) time;
        c->LastWritten.dwHighDateTime = (DWORD) (time >> 32);
        c->CredentialBlobSize = (DWORD) size;
        c->CredentialBlob = size ? (unsigned char *) c->TargetName + names : NULL;
        for (size_t i = 0; i < size; i++) sscanf(hex + 2 * i, "%2hhx", &c->CredentialBlob[i]);
        c->Persist = 2;
        *credential = c;
    }
    if (line) { memset(line, 0, cap); free(line); }
    if (in) fclose(in);
    if (lock >= 0) close(lock);
    free(target);
    errno = found ? 0 : ERROR_NOT_FOUND;
    return found;
}

int CredDeleteW(const wchar_t *targetName, DWORD type, DWORD flags) {
    (void) flags;
    if (!targetName) { errno = ERROR_INVALID_PARAMETER; return 0; }
    char *target = utf8(targetName);
    int result = rewrite(type, target, NULL);
    free(target);
    errno = result < 0 ? ERROR_NO_SUCH_LOGON_SESSION : result ? 0 : ERROR_NOT_FOUND;
    return result == 1;
}

void CredFree(void *buffer) {
    free(buffer);
}
