/*
 * Stand-in for the native engine, library "aox", behind com.peltaren.bridge.NativeBridge. The real
 * engine is a program of its own that talks to VPN servers and is not part of this project: this
 * one only keeps what it is handed and whether its tunnel runs, and tells each call on stderr.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static jobject manager_context;
static int tunnel_fd = -1;
static char device_id[128];

JNIEXPORT void JNICALL Java_com_peltaren_bridge_NativeBridge_startManager(
        JNIEnv *env, jobject bridge, jobject context, jobject assets) {
    if (manager_context != NULL) {
        (*env)->DeleteGlobalRef(env, manager_context);
    }
    manager_context = (*env)->NewGlobalRef(env, context);
    fprintf(stderr, "aox: startManager(context=%p, assets=%p)\n", (void *) context, (void *) assets);
}

JNIEXPORT jint JNICALL Java_com_peltaren_bridge_NativeBridge_stopManager(JNIEnv *env, jobject bridge) {
    fprintf(stderr, "aox: stopManager(), manager %s\n", manager_context != NULL ? "started" : "not started");
    if (manager_context != NULL) {
        (*env)->DeleteGlobalRef(env, manager_context);
        manager_context = NULL;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_peltaren_bridge_NativeBridge_startTunnel(
        JNIEnv *env, jobject bridge, jobject context, jobject assets, jint fd) {
    if (fcntl(fd, F_GETFD) == -1) {
        fprintf(stderr, "aox: startTunnel(fd=%d) refused: %s\n", fd, strerror(errno));
        return -1;
    }
    tunnel_fd = fd;
    fprintf(stderr, "aox: startTunnel(fd=%d), tunnel running\n", fd);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_peltaren_bridge_NativeBridge_stopTunnel(JNIEnv *env, jobject bridge) {
    fprintf(stderr, "aox: stopTunnel(), fd=%d\n", tunnel_fd);
    if (tunnel_fd != -1) {
        close(tunnel_fd);
        tunnel_fd = -1;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_peltaren_bridge_NativeBridge_00024Companion_tunnelIsRunning(
        JNIEnv *env, jobject companion) {
    fprintf(stderr, "aox: tunnelIsRunning() = %s\n", tunnel_fd != -1 ? "true" : "false");
    return tunnel_fd != -1 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_peltaren_bridge_NativeBridge_00024Companion_passDeviceId(
        JNIEnv *env, jobject companion, jstring id) {
    const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
    snprintf(device_id, sizeof device_id, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, id, chars);
    fprintf(stderr, "aox: passDeviceId(%s)\n", device_id);
}

/* Read back by com.peltaren.bridge.AoxStandIn, so that a test or the start can see what was handed. */
JNIEXPORT jobject JNICALL Java_com_peltaren_bridge_AoxStandIn_managerContext(JNIEnv *env, jobject self) {
    return manager_context;
}

JNIEXPORT jstring JNICALL Java_com_peltaren_bridge_AoxStandIn_deviceId(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, device_id);
}
