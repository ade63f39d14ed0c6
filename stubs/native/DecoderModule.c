/*
 * Stand-in for the native barcode decoder libDecoderModule (com.MeltaRa.BarcodeScanner.DecoderModule).
 * It finds nothing: decode() always answers "not found", so DecoderModule falls back to ZXing,
 * which does the real decoding.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_MeltaRa_BarcodeScanner_DecoderModule_decode(JNIEnv *env, jclass cls,
		jbyteArray data, jint width, jint height, jint allowedTypes, jboolean isFocused)
{
	return -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_MeltaRa_BarcodeScanner_DecoderModule_getDecodedVal(JNIEnv *env, jclass cls)
{
	return (*env)->NewByteArray(env, 0);
}

JNIEXPORT jint JNICALL Java_com_MeltaRa_BarcodeScanner_DecoderModule_getBarcodeType(JNIEnv *env, jclass cls)
{
	return 0;
}
