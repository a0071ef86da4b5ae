/*
 * JNI half of com.talrenia.serial.SerialPort: opens the device with termios in raw mode at the
 * given baud rate (readSize as VMIN), and reads, writes, polls, flushes and closes the fd that the
 * Java object keeps in its "fd" field.
 */
#include <jni.h>
#include <fcntl.h>
#include <poll.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate) {
    switch (baudrate) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return 0;
    }
}

static jfieldID fd_field(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "fd", "I");
}

static int get_fd(JNIEnv *env, jobject thiz) {
    return (*env)->GetIntField(env, thiz, fd_field(env, thiz));
}

JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1open(JNIEnv *env, jobject thiz,
        jstring name, jint baudrate, jint flags, jint readSize) {
    speed_t speed = to_speed(baudrate);
    if (speed == 0 || readSize < 0 || readSize > 255) {
        return -1;
    }
    const char *path = (*env)->GetStringUTFChars(env, name, NULL);
    int fd = open(path, O_RDWR | O_NOCTTY | flags);
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (fd < 0) {
        return -1;
    }
    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return -1;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    cfg.c_cflag |= CLOCAL | CREAD;
    cfg.c_cc[VMIN] = (cc_t) readSize;
    cfg.c_cc[VTIME] = 0;
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return -1;
    }
    return fd;
}

JNIEXPORT void JNICALL Java_com_talrenia_serial_SerialPort_native_1close(JNIEnv *env, jobject thiz) {
    close(get_fd(env, thiz));
    (*env)->SetIntField(env, thiz, fd_field(env, thiz), -1);
}

JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1read_1array(JNIEnv *env, jobject thiz,
        jbyteArray buffer, jint length) {
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    int n = read(get_fd(env, thiz), data, length);
    (*env)->ReleaseByteArrayElements(env, buffer, data, n > 0 ? 0 : JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1read_1direct(JNIEnv *env, jobject thiz,
        jobject buffer, jint length) {
    void *data = (*env)->GetDirectBufferAddress(env, buffer);
    return data == NULL ? -1 : read(get_fd(env, thiz), data, length);
}

JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1write_1array(JNIEnv *env, jobject thiz,
        jbyteArray buffer, jint length) {
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    int n = write(get_fd(env, thiz), data, length);
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    return n;
}

JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1write_1direct(JNIEnv *env, jobject thiz,
        jobject buffer, jint length) {
    void *data = (*env)->GetDirectBufferAddress(env, buffer);
    return data == NULL ? -1 : write(get_fd(env, thiz), data, length);
}

JNIEXPORT void JNICALL Java_com_talrenia_serial_SerialPort_native_1send_1break(JNIEnv *env, jobject thiz) {
    tcsendbreak(get_fd(env, thiz), 0);
}

JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1flush(JNIEnv *env, jobject thiz, jint flag) {
    return tcflush(get_fd(env, thiz), flag);
}

JNIEXPORT void JNICALL Java_com_talrenia_serial_SerialPort_native_1readFlag(JNIEnv *env, jobject thiz, jint flag) {
    fcntl(get_fd(env, thiz), F_SETFL, flag);
}

JNIEXPORT jint JNICALL Java_com_talrenia_serial_SerialPort_native_1poll(JNIEnv *env, jobject thiz, jint inTime) {
    struct pollfd pfd = {get_fd(env, thiz), POLLIN, 0};
    return poll(&pfd, 1, inTime);
}
