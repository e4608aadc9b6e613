/*
 * STAND-IN for the scanner's native library libmmmfpscan and the USB fingerprint scanner behind
 * it. It is not the vendor's driver: it plays one device so that the SDK's Java code can run on a
 * machine with no scanner, and implements every native method of DefaultProvider.
 *
 * The device: a 256 x 360 grayscale sensor, vendor id 0x2F0A, product id 0x0001, serial
 * "QX-STANDIN-0001", connected from initializeCore until deInitializeCore.
 * The finger on the glass: the PGM (P5) file named by the system property "fpscan.finger"
 * (unset or empty: no finger). Each capture reads it and scales it onto the sensor.
 * Auto capture: three previews while a finger is present, then the image, then the capture ends.
 * Manual capture: previews until captureImageCore, then the image. Previews come every 100 ms.
 * Bio-SDK: a template is the block orientation field of the image; the match score (0 to 100)
 * compares two such fields. Bad input throws and sets the last error code to -3.
 * With diagnostic flags and a folder, each captured image is also written there as a PGM file.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define WIDTH 256
#define HEIGHT 360
#define VENDOR_ID 0x2F0A
#define PRODUCT_ID 0x0001
#define SERIAL "QX-STANDIN-0001"
#define FINGER_PROPERTY "fpscan.finger"
#define FRAME_MS 100
#define AUTO_PREVIEWS 3

#define BLOCK 16
#define HEADER 6
#define MAX_BLOCKS ((1024 / BLOCK) * (1024 / BLOCK))
#define ERROR_INVALID_INPUT -3
#define ERROR_EXTRACT -6

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int connected, capturing, auto_mode, triggered, previews, finger_loaded, saved;
static long long last_frame_ms;
static unsigned char finger[WIDTH * HEIGHT];
static char *diag_dir;
static int diag_flags;
static __thread int last_error;

static void throw_new(JNIEnv *env, const char *type, const char *message)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, type), message);
}

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* The empty glass: bright, a little darker towards the corners. */
static int blank_pixel(int x, int y)
{
    double dx = (2.0 * x - WIDTH) / WIDTH, dy = (2.0 * y - HEIGHT) / HEIGHT;
    return 255 - (int) (20.0 * (dx * dx + dy * dy));
}

/* The path of the finger image, or NULL for no finger; free() it. */
static char *finger_path(JNIEnv *env)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, FINGER_PROPERTY));
    char *path = NULL;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        if (chars[0] != '\0') {
            path = strdup(chars);
        }
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    return path;
}

static int pgm_number(FILE *file)
{
    int c = fgetc(file), value = 0;
    while (c == '#' || c == ' ' || c == '\t' || c == '\r' || c == '\n') {
        if (c == '#') {
            while (c != '\n' && c != EOF) {
                c = fgetc(file);
            }
        }
        c = fgetc(file);
    }
    if (c < '0' || c > '9') {
        return -1;
    }
    while (c >= '0' && c <= '9') {
        value = value * 10 + (c - '0');
        c = fgetc(file);
    }
    return value; /* the single white space after the number is consumed */
}

/* Reads the finger on the glass into finger[]: 0 no finger, 1 finger, -1 error (thrown). */
static int sense_finger(JNIEnv *env)
{
    char *path = finger_path(env);
    if (path == NULL) {
        return 0;
    }
    FILE *file = fopen(path, "rb");
    int result = -1;
    char message[600];
    snprintf(message, sizeof message, "Unable to read finger image '%s'.", path);
    if (file != NULL && fgetc(file) == 'P' && fgetc(file) == '5') {
        int w = pgm_number(file), h = pgm_number(file), max = pgm_number(file);
        int bytes = max > 255 ? 2 : 1;
        unsigned char *data = w > 0 && h > 0 && max > 0 && max < 65536 ? malloc((size_t) w * h * bytes) : NULL;
        if (data != NULL && fread(data, bytes, (size_t) w * h, file) == (size_t) w * h) {
            for (int y = 0; y < HEIGHT; y++) {
                for (int x = 0; x < WIDTH; x++) {
                    size_t i = ((size_t) (y * h / HEIGHT) * w + x * w / WIDTH) * bytes;
                    int value = bytes == 2 ? (data[i] << 8) | data[i + 1] : data[i];
                    finger[y * WIDTH + x] = (unsigned char) (value * 255 / max);
                }
            }
            result = 1;
        }
        free(data);
    }
    if (file != NULL) {
        fclose(file);
    }
    free(path);
    if (result < 0) {
        throw_new(env, "java/io/IOException", message);
    }
    return result;
}

/* What the sensor sees: the finger pressed with the given strength (0 to 1) on the glass. */
static void render(unsigned char *out, double pressure)
{
    for (int y = 0; y < HEIGHT; y++) {
        for (int x = 0; x < WIDTH; x++) {
            int i = y * WIDTH + x, glass = blank_pixel(x, y);
            double inked = finger_loaded ? glass * finger[i] / 255.0 : glass;
            out[i] = (unsigned char) (glass - pressure * (glass - inked) + 0.5);
        }
    }
}

static unsigned char *sensor_buffer(JNIEnv *env, jobject buffer)
{
    unsigned char *data = (*env)->GetDirectBufferAddress(env, buffer);
    if (data == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < WIDTH * HEIGHT) {
        throw_new(env, "java/lang/IllegalArgumentException", "Image buffer is too small.");
        return NULL;
    }
    return data;
}

static int ensure_connected(JNIEnv *env)
{
    if (!connected) {
        throw_new(env, "java/lang/IllegalStateException", "Scanner is not connected.");
    }
    return connected;
}

static void save_diagnostic(const unsigned char *image)
{
    if (diag_flags == 0 || diag_dir == NULL) {
        return;
    }
    char path[4200];
    snprintf(path, sizeof path, "%s/capture-%03d.pgm", diag_dir, ++saved);
    FILE *file = fopen(path, "wb");
    if (file != NULL) {
        fprintf(file, "P5\n%d %d\n255\n", WIDTH, HEIGHT);
        fwrite(image, 1, WIDTH * HEIGHT, file);
        fclose(file);
    }
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_quaranix_fpscan_DefaultProvider_##name

NATIVE(jint, getImageWidth)(JNIEnv *env, jclass cls) { return WIDTH; }
NATIVE(jint, getImageHeight)(JNIEnv *env, jclass cls) { return HEIGHT; }
NATIVE(jint, getImageSize)(JNIEnv *env, jclass cls) { return WIDTH * HEIGHT; }
NATIVE(jint, getVendorId)(JNIEnv *env, jclass cls) { return VENDOR_ID; }
NATIVE(jint, getProductId)(JNIEnv *env, jclass cls) { return PRODUCT_ID; }

NATIVE(void, initializeCore)(JNIEnv *env, jclass cls, jint fd, jstring usbfsRoot, jstring diagnosticDirectory, jint diagnosticFlags)
{
    if (fd < 0 || usbfsRoot == NULL) {
        throw_new(env, "java/lang/IllegalArgumentException", "Invalid USB device.");
        return;
    }
    pthread_mutex_lock(&lock);
    free(diag_dir);
    diag_dir = NULL;
    if (diagnosticDirectory != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, diagnosticDirectory, NULL);
        diag_dir = strdup(chars);
        (*env)->ReleaseStringUTFChars(env, diagnosticDirectory, chars);
    }
    diag_flags = diagnosticFlags;
    connected = 1;
    capturing = 0;
    pthread_mutex_unlock(&lock);
}

NATIVE(void, deInitializeCore)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    connected = 0;
    capturing = 0;
    pthread_mutex_unlock(&lock);
}

NATIVE(jboolean, isConnectedCore)(JNIEnv *env, jclass cls) { return connected ? JNI_TRUE : JNI_FALSE; }
NATIVE(jboolean, isCapturingCore)(JNIEnv *env, jclass cls) { return capturing ? JNI_TRUE : JNI_FALSE; }

NATIVE(jstring, getSerialNumberCore)(JNIEnv *env, jclass cls)
{
    return ensure_connected(env) ? (*env)->NewStringUTF(env, SERIAL) : NULL;
}

/* Measures the empty sensor and returns its dark offset: 255 less its mean gray level. */
NATIVE(jint, calibrateCore)(JNIEnv *env, jclass cls, jint mode)
{
    if (!ensure_connected(env)) {
        return -1;
    }
    char *path = finger_path(env);
    const int finger_present = path != NULL;
    free(path);
    if (finger_present) {
        throw_new(env, "java/lang/IllegalStateException", "Finger on the sensor: calibration needs an empty sensor.");
        return -1;
    }
    long sum = 0;
    for (int y = 0; y < HEIGHT; y++) {
        for (int x = 0; x < WIDTH; x++) {
            sum += blank_pixel(x, y);
        }
    }
    return (jint) lround(255.0 - (double) sum / (WIDTH * HEIGHT));
}

NATIVE(void, startCaptureCore)(JNIEnv *env, jclass cls, jboolean autoCapture)
{
    pthread_mutex_lock(&lock);
    if (ensure_connected(env)) {
        finger_loaded = sense_finger(env) > 0;
        if (!(*env)->ExceptionCheck(env)) {
            capturing = 1;
            auto_mode = autoCapture;
            triggered = 0;
            previews = 0;
            last_frame_ms = now_ms();
        }
    }
    pthread_mutex_unlock(&lock);
}

NATIVE(void, stopCaptureCore)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    capturing = 0;
    pthread_mutex_unlock(&lock);
}

NATIVE(void, captureImageCore)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (ensure_connected(env)) {
        if (!capturing || auto_mode) {
            throw_new(env, "java/lang/IllegalStateException", "No manual capture is running.");
        } else {
            triggered = 1;
        }
    }
    pthread_mutex_unlock(&lock);
}

NATIVE(jboolean, getPreviewImage)(JNIEnv *env, jclass cls, jobject buffer)
{
    unsigned char *data = sensor_buffer(env, buffer);
    jboolean result = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (data != NULL && ensure_connected(env) && capturing && !triggered) {
        if (!finger_loaded) {
            finger_loaded = sense_finger(env) > 0; /* waiting for a finger */
        }
        long long now = now_ms();
        if (finger_loaded && now - last_frame_ms >= FRAME_MS && !(auto_mode && previews >= AUTO_PREVIEWS)) {
            render(data, (previews % AUTO_PREVIEWS + 1.0) / (AUTO_PREVIEWS + 1));
            previews++;
            last_frame_ms = now;
            result = JNI_TRUE;
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}

NATIVE(jboolean, getCapturedImage)(JNIEnv *env, jclass cls, jobject buffer)
{
    unsigned char *data = sensor_buffer(env, buffer);
    jboolean result = JNI_FALSE;
    pthread_mutex_lock(&lock);
    if (data != NULL && ensure_connected(env) && capturing) {
        int ready = auto_mode ? previews >= AUTO_PREVIEWS && now_ms() - last_frame_ms >= FRAME_MS : triggered;
        if (ready) {
            render(data, 1.0);
            save_diagnostic(data);
            capturing = 0;
            result = JNI_TRUE;
        }
    }
    pthread_mutex_unlock(&lock);
    return result;
}

/* ---- Bio-SDK ---- */

static void bio_error(JNIEnv *env, int code, const char *message)
{
    last_error = code;
    throw_new(env, "java/lang/IllegalArgumentException", message);
}

NATIVE(jint, bioSdkGetLastErrorCodeCore)(JNIEnv *env, jclass cls) { return last_error; }

NATIVE(jint, bioSdkGetMaxTemplateSizeCore)(JNIEnv *env, jclass cls) { return HEADER + 2 * MAX_BLOCKS; }

/* Template: 'F' 'T' 1 position columns rows, then per block its ridge orientation and quality. */
NATIVE(jbyteArray, bioSdkExtractTemplateCore)(JNIEnv *env, jclass cls, jbyteArray image, jint height, jint width,
        jint resolutionHorizontal, jint resolutionVertical, jint position)
{
    last_error = 0;
    if (width < BLOCK || height < BLOCK || (*env)->GetArrayLength(env, image) < width * height) {
        bio_error(env, ERROR_INVALID_INPUT, "Image is smaller than its width and height or than one block.");
        return NULL;
    }
    int columns = width / BLOCK, rows = height / BLOCK, size = HEADER + 2 * columns * rows, found = 0;
    unsigned char *t = calloc(size, 1);
    jbyte *pixels = (*env)->GetByteArrayElements(env, image, NULL);
    const unsigned char *p = (const unsigned char *) pixels;
    t[0] = 'F'; t[1] = 'T'; t[2] = 1; t[3] = (unsigned char) position;
    t[4] = (unsigned char) columns; t[5] = (unsigned char) rows;
    for (int by = 0; by < rows; by++) {
        for (int bx = 0; bx < columns; bx++) {
            double gxx = 0, gxy = 0, energy = 0, sum = 0, squares = 0;
            int n = 0;
            for (int y = by * BLOCK; y < (by + 1) * BLOCK; y++) {
                for (int x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
                    int i = y * width + x;
                    sum += p[i];
                    squares += (double) p[i] * p[i];
                    n++;
                    if (x > 0 && y > 0 && x < width - 1 && y < height - 1) {
                        double gx = p[i + 1] - p[i - 1], gy = p[i + width] - p[i - width];
                        gxx += gx * gx - gy * gy;
                        gxy += 2 * gx * gy;
                        energy += gx * gx + gy * gy;
                    }
                }
            }
            double mean = sum / n, deviation = sqrt(fmax(0, squares / n - mean * mean));
            unsigned char *cell = t + HEADER + 2 * (by * columns + bx);
            if (deviation > 12 && energy > 0) {
                double angle = 0.5 * atan2(gxy, gxx) / M_PI; /* -0.5 .. 0.5 turns of pi */
                cell[0] = (unsigned char) ((int) floor((angle + 1) * 256) & 0xFF);
                cell[1] = (unsigned char) fmax(1, round(255 * sqrt(gxx * gxx + gxy * gxy) / energy));
                found++;
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, image, pixels, JNI_ABORT);
    jbyteArray result = NULL;
    if (found == 0) {
        last_error = ERROR_EXTRACT;
        throw_new(env, "java/lang/IllegalStateException", "No fingerprint found in the image.");
    } else {
        result = (*env)->NewByteArray(env, size);
        (*env)->SetByteArrayRegion(env, result, 0, size, (const jbyte *) t);
    }
    free(t);
    return result;
}

static unsigned char *template_bytes(JNIEnv *env, jbyteArray array, int *columns, int *rows)
{
    int length = (*env)->GetArrayLength(env, array);
    unsigned char *t = malloc(length > 0 ? length : 1);
    (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) t);
    if (length < HEADER || t[0] != 'F' || t[1] != 'T' || t[2] != 1 || length != HEADER + 2 * t[4] * t[5]) {
        free(t);
        return NULL;
    }
    *columns = t[4];
    *rows = t[5];
    return t;
}

NATIVE(jdouble, bioSdkMatchTemplateCore)(JNIEnv *env, jclass cls, jbyteArray template1, jbyteArray template2)
{
    last_error = 0;
    int c1, r1, c2, r2;
    unsigned char *a = template_bytes(env, template1, &c1, &r1), *b = template_bytes(env, template2, &c2, &r2);
    double score = 0;
    if (a == NULL || b == NULL) {
        bio_error(env, ERROR_INVALID_INPUT, "Not a fingerprint template.");
    } else {
        double agreement = 0, weight = 0;
        int both = 0, in_a = 0, in_b = 0;
        for (int i = 0; i < c1 * r1; i++) in_a += a[HEADER + 2 * i + 1] > 0;
        for (int i = 0; i < c2 * r2; i++) in_b += b[HEADER + 2 * i + 1] > 0;
        for (int y = 0; y < r1 && y < r2; y++) {
            for (int x = 0; x < c1 && x < c2; x++) {
                const unsigned char *ca = a + HEADER + 2 * (y * c1 + x), *cb = b + HEADER + 2 * (y * c2 + x);
                if (ca[1] > 0 && cb[1] > 0) {
                    double w = fmin(ca[1], cb[1]) / 255.0, delta = (ca[0] - cb[0]) * M_PI / 256;
                    agreement += w * cos(2 * delta);
                    weight += w;
                    both++;
                }
            }
        }
        if (weight > 0) {
            score = 100 * fmax(0, agreement / weight) * both / (in_a > in_b ? in_a : in_b);
        }
    }
    free(a);
    free(b);
    return score;
}
