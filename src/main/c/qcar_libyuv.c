/*
 * JNI side of com.galrenex.qcarapi.image.QCarLibYuv: maps each call's arguments onto libyuv,
 * which does the work. Built into libqcarlibyuv.so; the caller loads it with
 * System.loadLibrary("qcarlibyuv").
 */
#include <jni.h>
#include <stdlib.h>
#include <libyuv.h>

/* I420 and the formats given as fourcc_cap / dst_yuv_format: width * height * 3 / 2 bytes. */
static jsize frame_size(jint width, jint height) {
    return width * height * 3 / 2;
}

/* Writes an I420 frame in the layout of the libyuv FOURCC format; -1 for a format it does not take. */
static int i420_to_format(const uint8_t *src, int width, int height, uint8_t *dst, int format) {
    const uint8_t *src_u = src + width * height;
    const uint8_t *src_v = src_u + (width / 2) * (height / 2);
    uint8_t *dst_uv = dst + width * height;
    uint8_t *dst_second = dst_uv + (width / 2) * (height / 2);
    switch (format) {
        case FOURCC_I420:
            return I420Copy(src, width, src_u, width / 2, src_v, width / 2,
                            dst, width, dst_uv, width / 2, dst_second, width / 2, width, height);
        case FOURCC_YV12:
            return I420Copy(src, width, src_u, width / 2, src_v, width / 2,
                            dst, width, dst_second, width / 2, dst_uv, width / 2, width, height);
        case FOURCC_NV12:
            return I420ToNV12(src, width, src_u, width / 2, src_v, width / 2,
                              dst, width, dst_uv, width, width, height);
        case FOURCC_NV21:
            return I420ToNV21(src, width, src_u, width / 2, src_v, width / 2,
                              dst, width, dst_uv, width, width, height);
        default:
            return -1;
    }
}

/*
 * Cuts region ROIMode (regions of dstWidth x dstHeight numbered row by row from the top left) out
 * of a srcWidth x srcHeight frame laid out as FOURCC fourcc_cap, and writes it as FOURCC
 * dst_yuv_format (I420, NV12, NV21 or YV12) into dstData; 0 on success, negative otherwise.
 */
JNIEXPORT jint JNICALL Java_com_galrenex_qcarapi_image_QCarLibYuv_yuv420Roi(
        JNIEnv *env, jclass clazz, jbyteArray srcData, jint srcWidth, jint srcHeight, jint ROIMode,
        jbyteArray dstData, jint dstWidth, jint dstHeight, jint dst_yuv_format, jint fourcc_cap) {
    if (dstWidth <= 0 || dstHeight <= 0 || dstWidth > srcWidth || dstHeight > srcHeight) {
        return -1;
    }
    int columns = srcWidth / dstWidth;
    if (ROIMode < 0 || ROIMode >= columns * (srcHeight / dstHeight)
            || (*env)->GetArrayLength(env, dstData) < frame_size(dstWidth, dstHeight)) {
        return -1;
    }
    uint8_t *i420 = malloc(frame_size(dstWidth, dstHeight));
    jbyte *src = (*env)->GetByteArrayElements(env, srcData, NULL);
    uint8_t *i420_u = i420 + dstWidth * dstHeight;
    uint8_t *i420_v = i420_u + (dstWidth / 2) * (dstHeight / 2);
    int ret = ConvertToI420((const uint8_t *) src, (*env)->GetArrayLength(env, srcData),
                            i420, dstWidth, i420_u, dstWidth / 2, i420_v, dstWidth / 2,
                            (ROIMode % columns) * dstWidth, (ROIMode / columns) * dstHeight,
                            srcWidth, srcHeight, dstWidth, dstHeight, kRotate0, (uint32_t) fourcc_cap);
    (*env)->ReleaseByteArrayElements(env, srcData, src, JNI_ABORT);
    if (ret == 0) {
        jbyte *dst = (*env)->GetByteArrayElements(env, dstData, NULL);
        ret = i420_to_format(i420, dstWidth, dstHeight, (uint8_t *) dst, dst_yuv_format);
        (*env)->ReleaseByteArrayElements(env, dstData, dst, 0);
    }
    free(i420);
    return ret;
}

/*
 * Scales a srcWidth x srcHeight I420 frame to dstWidth x dstHeight with libyuv's filter ScaleMode
 * (0 none, 1 linear, 2 bilinear, 3 box); libyuv's result.
 */
JNIEXPORT jint JNICALL Java_com_galrenex_qcarapi_image_QCarLibYuv_yuv420Scale(
        JNIEnv *env, jclass clazz, jbyteArray srcData, jint srcWidth, jint srcHeight, jint ScaleMode,
        jbyteArray dstData, jint dstWidth, jint dstHeight) {
    jbyte *src = (*env)->GetByteArrayElements(env, srcData, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, dstData, NULL);
    const uint8_t *src_u = (const uint8_t *) src + srcWidth * srcHeight;
    const uint8_t *src_v = src_u + (srcWidth / 2) * (srcHeight / 2);
    uint8_t *dst_u = (uint8_t *) dst + dstWidth * dstHeight;
    uint8_t *dst_v = dst_u + (dstWidth / 2) * (dstHeight / 2);
    int ret = I420Scale((const uint8_t *) src, srcWidth, src_u, srcWidth / 2, src_v, srcWidth / 2,
                        srcWidth, srcHeight, (uint8_t *) dst, dstWidth, dst_u, dstWidth / 2,
                        dst_v, dstWidth / 2, dstWidth, dstHeight, (enum FilterMode) ScaleMode);
    (*env)->ReleaseByteArrayElements(env, srcData, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dstData, dst, 0);
    return ret;
}

/* NV12 in, YV12 (Y, then V, then U planes) out; 0 on success. */
JNIEXPORT jint JNICALL Java_com_galrenex_qcarapi_image_QCarLibYuv_nv12ConvertYV12(
        JNIEnv *env, jclass clazz, jbyteArray nv12Data, jint width, jint height, jbyteArray yv12Data) {
    jbyte *nv12 = (*env)->GetByteArrayElements(env, nv12Data, NULL);
    jbyte *yv12 = (*env)->GetByteArrayElements(env, yv12Data, NULL);
    uint8_t *yv12_v = (uint8_t *) yv12 + width * height;
    uint8_t *yv12_u = yv12_v + (width / 2) * (height / 2);
    int ret = NV12ToI420((const uint8_t *) nv12, width, (const uint8_t *) nv12 + width * height, width,
                         (uint8_t *) yv12, width, yv12_u, width / 2, yv12_v, width / 2, width, height);
    (*env)->ReleaseByteArrayElements(env, nv12Data, nv12, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, yv12Data, yv12, 0);
    return ret;
}
