/*
 * Native part of tuba.tools.shell.Exec: runs a process on a pseudo terminal.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/syscall.h>
#include <sys/types.h>
#include <sys/wait.h>

#include <jni.h>
#include "tuba_tools_shell_Exec.h"

extern char **environ;

static void throw_io(JNIEnv *env, const char *what)
{
    char msg[256];
    jclass cls;

    snprintf(msg, sizeof(msg), "%s: %s", what, strerror(errno));
    cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

/* Copies a Java String[] into a NULL terminated array; NULL for a null array. */
static char **to_array(JNIEnv *env, jobjectArray arr)
{
    jsize i, n;
    char **out;

    if (arr == NULL) {
        return NULL;
    }
    n = (*env)->GetArrayLength(env, arr);
    out = calloc(n + 1, sizeof(char *));
    for (i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, arr, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        out[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    return out;
}

static void free_array(char **arr)
{
    char **p;

    if (arr == NULL) {
        return;
    }
    for (p = arr; *p != NULL; p++) {
        free(*p);
    }
    free(arr);
}

/* Child side: new session, the slave as stdin/out/err and controlling tty, then exec. */
static void run_child(const char *pts_name, const char *path, char **argv, char **envp, long max_fd)
{
    sigset_t set;
    int pts;
    long fd;

    sigemptyset(&set);
    sigprocmask(SIG_SETMASK, &set, NULL);
    setsid();
    pts = open(pts_name, O_RDWR);
    if (pts < 0) {
        _exit(127);
    }
    dup2(pts, 0);
    dup2(pts, 1);
    dup2(pts, 2);
    /* Descriptors of the JVM are not the child's business */
#ifdef SYS_close_range
    if (syscall(SYS_close_range, 3, ~0U, 0) != 0)
#endif
    for (fd = 3; fd < max_fd; fd++) {
        close(fd);
    }
    execve(path, argv, envp);
    write(2, "exec failed: ", 13);
    write(2, path, strlen(path));
    write(2, "\n", 1);
    _exit(127);
}

JNIEXPORT jobject JNICALL Java_tuba_tools_shell_Exec_createSubprocess(JNIEnv *env, jclass clazz,
        jstring cmd, jobjectArray args, jobjectArray envVars, jintArray processId)
{
    char pts_name[256];
    const char *c;
    char *path;
    char **argv, **envp;
    char *default_argv[2];
    long max_fd = sysconf(_SC_OPEN_MAX);
    int ptm;
    pid_t pid;
    jclass fd_class;
    jobject result;

    ptm = posix_openpt(O_RDWR | O_NOCTTY);
    if (ptm < 0) {
        throw_io(env, "posix_openpt");
        return NULL;
    }
    if (grantpt(ptm) != 0 || unlockpt(ptm) != 0 || ptsname(ptm) == NULL) {
        throw_io(env, "pty");
        close(ptm);
        return NULL;
    }
    snprintf(pts_name, sizeof(pts_name), "%s", ptsname(ptm));

    c = (*env)->GetStringUTFChars(env, cmd, NULL);
    path = strdup(c);
    (*env)->ReleaseStringUTFChars(env, cmd, c);
    argv = to_array(env, args);
    envp = to_array(env, envVars);
    default_argv[0] = path;
    default_argv[1] = NULL;

    pid = fork();
    if (pid == 0) {
        run_child(pts_name, path, argv != NULL ? argv : default_argv,
                envp != NULL ? envp : environ, max_fd);
    }
    free(path);
    free_array(argv);
    free_array(envp);
    if (pid < 0) {
        throw_io(env, "fork");
        close(ptm);
        return NULL;
    }

    if (processId != NULL && (*env)->GetArrayLength(env, processId) > 0) {
        jint p = (jint) pid;
        (*env)->SetIntArrayRegion(env, processId, 0, 1, &p);
    }

    fd_class = (*env)->FindClass(env, "java/io/FileDescriptor");
    result = (*env)->NewObject(env, fd_class, (*env)->GetMethodID(env, fd_class, "<init>", "()V"));
    (*env)->SetIntField(env, result, (*env)->GetFieldID(env, fd_class, "fd", "I"), ptm);
    return result;
}

JNIEXPORT jint JNICALL Java_tuba_tools_shell_Exec_waitFor(JNIEnv *env, jclass clazz, jint processId)
{
    int status;

    while (waitpid(processId, &status, 0) < 0) {
        if (errno != EINTR) {
            return -1;
        }
    }
    if (WIFEXITED(status)) {
        return WEXITSTATUS(status);
    }
    if (WIFSIGNALED(status)) {
        return 128 + WTERMSIG(status);
    }
    return 0;
}

JNIEXPORT void JNICALL Java_tuba_tools_shell_Exec_close(JNIEnv *env, jclass clazz, jobject fileDescriptor)
{
    jclass fd_class = (*env)->GetObjectClass(env, fileDescriptor);
    jfieldID field = (*env)->GetFieldID(env, fd_class, "fd", "I");
    int fd = (*env)->GetIntField(env, fileDescriptor, field);

    if (fd >= 0) {
        close(fd);
        /* The streams over this descriptor must not close the number again */
        (*env)->SetIntField(env, fileDescriptor, field, -1);
    }
}

JNIEXPORT void JNICALL Java_tuba_tools_shell_Exec_hangupProcessGroup(JNIEnv *env, jclass clazz,
        jint processId)
{
    /* kill(-0, ...) would hit the JVM's own group */
    if (processId > 0) {
        kill(-processId, SIGHUP);
    }
}
