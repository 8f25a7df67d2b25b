/*
 * libnechat_vector: the JNI side of expo.modules.nechatlist.VectorBridge.
 * Parses Lottie JSON and renders its frames with rlottie, writing them into an
 * android.graphics.Bitmap through Bitmap.setPixels.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <rlottie_capi.h>

JNIEXPORT jlong JNICALL
Java_expo_modules_nechatlist_VectorBridge_create(JNIEnv *env, jobject thiz, jbyteArray data)
{
    jsize length = (*env)->GetArrayLength(env, data);
    char *json = malloc((size_t)length + 1);
    if (!json) return 0;
    (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *)json);
    json[length] = 0;
    /* An empty key keeps rlottie from caching the model under it. */
    Lottie_Animation *animation = lottie_animation_from_data(json, "", "");
    free(json);
    return (jlong)(intptr_t)animation;
}

JNIEXPORT void JNICALL
Java_expo_modules_nechatlist_VectorBridge_destroy(JNIEnv *env, jobject thiz, jlong handle)
{
    lottie_animation_destroy((Lottie_Animation *)(intptr_t)handle);
}

JNIEXPORT jdouble JNICALL
Java_expo_modules_nechatlist_VectorBridge_duration(JNIEnv *env, jobject thiz, jlong handle)
{
    /* Frames over frame rate, so that a loop of this length shows every frame (rlottie's own duration is one frame short). */
    Lottie_Animation *animation = (Lottie_Animation *)(intptr_t)handle;
    return lottie_animation_get_totalframe(animation) / lottie_animation_get_framerate(animation);
}

JNIEXPORT jint JNICALL
Java_expo_modules_nechatlist_VectorBridge_frameCount(JNIEnv *env, jobject thiz, jlong handle)
{
    return (jint)lottie_animation_get_totalframe((Lottie_Animation *)(intptr_t)handle);
}

/* Renders the frame at timestamp seconds at the bitmap's size. One handle renders on one thread at a time. */
JNIEXPORT jboolean JNICALL
Java_expo_modules_nechatlist_VectorBridge_render(JNIEnv *env, jobject thiz, jlong handle, jdouble timestamp, jobject bitmap)
{
    Lottie_Animation *animation = (Lottie_Animation *)(intptr_t)handle;
    jclass type = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, type, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, type, "getHeight", "()I");
    jmethodID setPixels = (*env)->GetMethodID(env, type, "setPixels", "([IIIIIII)V");
    jint width = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint height = (*env)->ExceptionCheck(env) ? 0 : (*env)->CallIntMethod(env, bitmap, getHeight);
    if (!animation || width <= 0 || height <= 0 || (*env)->ExceptionCheck(env)) return JNI_FALSE;

    size_t frames = lottie_animation_get_totalframe(animation);
    double at = timestamp * lottie_animation_get_framerate(animation);
    size_t frame = at > 0 ? (size_t)(at + 1e-6) : 0;
    if (frames > 0 && frame >= frames) frame = frames - 1;

    size_t count = (size_t)width * (size_t)height;
    uint32_t *buffer = calloc(count, sizeof(uint32_t));
    if (!buffer) return JNI_FALSE;
    lottie_animation_render(animation, frame, buffer, (size_t)width, (size_t)height, (size_t)width * 4);

    /* rlottie gives premultiplied ARGB; Bitmap.setPixels takes unpremultiplied colour ints. */
    for (size_t i = 0; i < count; i++) {
        uint32_t p = buffer[i], a = p >> 24;
        if (a == 0 || a == 255) continue;
        uint32_t r = (((p >> 16) & 255) * 255 + a / 2) / a;
        uint32_t g = (((p >> 8) & 255) * 255 + a / 2) / a;
        uint32_t b = ((p & 255) * 255 + a / 2) / a;
        buffer[i] = a << 24 | (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8 | (b > 255 ? 255 : b);
    }

    jintArray pixels = (*env)->NewIntArray(env, (jsize)count);
    if (pixels) {
        (*env)->SetIntArrayRegion(env, pixels, 0, (jsize)count, (const jint *)buffer);
        (*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, width, 0, 0, width, height);
        (*env)->DeleteLocalRef(env, pixels);
    }
    free(buffer);
    return pixels && !(*env)->ExceptionCheck(env) ? JNI_TRUE : JNI_FALSE;
}
