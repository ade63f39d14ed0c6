/*
 * Stand-in for the label printer driver libLWPrint (com.epson.lwprint.sdk: CommandFilter,
 * LWPrintQRCode, LWPrintBitmapBinarizer, BarcodeGenerator, BarcodeGeneratorCODE128), written from
 * what the SDK's Java side does with each result. It speaks the protocol of the stand-in printer
 * (stubs/servers/standin/printer):
 *
 * UDP request, 32 bytes: [0..1] "LW", [2] version 1, [3] flags (bit 0 = engaged), [4..5] command
 * (big-endian: 1 status, 2 engage, 3 disengage, 4 check engage, 5 info, 256 port status,
 * 257 reset), [6..7] 0, [8..15] the client's info id, [16..19] the client's IPv4 address.
 * The reply repeats these 32 bytes and carries its data from byte 32.
 *
 * TCP print stream: commands framed 1B 7B len cmd params... sum 7D (len counts cmd to 7D, sum is
 * the low byte of cmd + params): job 'J' [density, tape cut, half cut, print speed], page 'P'
 * [rows as 4 bytes LE, dots as 2 bytes LE, margin as 2 bytes LE, tape width, command level]; then
 * the SDK's raster rows 1B 2E 00 00 00 01 nL nH + ceil(n/8) bytes, form feed 0C, print end '@'.
 *
 * Status TW code: the tape width in mm (0 = none), + 0x80 for cable tape.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* ---------------------------------------------------------------- CommandFilter */

typedef struct {
	int tw, tr, ir, to;
	int density, tapeCut, halfCut, speed, tapeWidth;
} FilterState;

static FilterState *state(JNIEnv *env, jobject self)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativeObject", "J");
	return (FilterState *) (intptr_t) (*env)->GetLongField(env, self, f);
}

/* map.get(key).intValue(), or def when the key is absent or null */
static int mapInt(JNIEnv *env, jobject map, const char *key, int def)
{
	jclass mapClass = (*env)->FindClass(env, "java/util/Map");
	jmethodID get = (*env)->GetMethodID(env, mapClass, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
	jstring k = (*env)->NewStringUTF(env, key);
	jobject v = (*env)->CallObjectMethod(env, map, get, k);
	(*env)->DeleteLocalRef(env, k);
	if (v == NULL) {
		return def;
	}
	jmethodID intValue = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Number"), "intValue", "()I");
	return (*env)->CallIntMethod(env, v, intValue);
}

#define CF(name) Java_com_epson_lwprint_sdk_core_command_CommandFilter_##name

JNIEXPORT void JNICALL CF(nativeInit)(JNIEnv *env, jobject self)
{
	FilterState *s = calloc(1, sizeof(FilterState));
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativeObject", "J");
	(*env)->SetLongField(env, self, f, (jlong) (intptr_t) s);
}

JNIEXPORT void JNICALL CF(nativeTerm)(JNIEnv *env, jobject self)
{
	free(state(env, self));
}

static int isDeviceError(int er)
{
	return er == 1 || er == 6 || er == 0x15 || (er >= 0x20 && er <= 0x24) || er == 0x30 || (er >= 0x40 && er <= 0x45);
}

/*
 * A device error stops every operation (its code is the operation mode); an unknown error code
 * gives "unknown error" (255). A printer that is busy while the job wants it idle gives "device
 * using" (252), except when only the tape width is asked. Otherwise continue (0).
 */
JNIEXPORT jint JNICALL CF(nativeOperationFromStatus)(JNIEnv *env, jobject self, jint operation, jint phase, jint st, jint er, jint model)
{
	if (er != 0) {
		return isDeviceError(er) ? er : 255;
	}
	if (phase == 0 && operation != 2 && st != 0) {
		return 252;
	}
	return 0;
}

/* Writes 1B 7B len cmd params sum 7D into out and returns its length. */
static int frame(jbyte *out, int cmd, const unsigned char *params, int n)
{
	int sum = cmd, i;
	out[0] = 0x1B;
	out[1] = 0x7B;
	out[2] = (jbyte) (n + 3);
	out[3] = (jbyte) cmd;
	for (i = 0; i < n; i++) {
		out[4 + i] = (jbyte) params[i];
		sum += params[i];
	}
	out[4 + n] = (jbyte) sum;
	out[5 + n] = 0x7D;
	return n + 6;
}

JNIEXPORT jint JNICALL CF(nativeMakeJobEnvironmentCommand)(JNIEnv *env, jobject self, jbyteArray control)
{
	FilterState *s = state(env, self);
	unsigned char p[4] = { (unsigned char) s->density, (unsigned char) s->tapeCut, (unsigned char) s->halfCut, (unsigned char) s->speed };
	jbyte out[16];
	int len = frame(out, 'J', p, 4);
	(*env)->SetByteArrayRegion(env, control, 0, len, out);
	return len;
}

JNIEXPORT jint JNICALL CF(nativeMakePageEnvironmentCommand)(JNIEnv *env, jobject self, jbyteArray control,
		jint rows, jint dots, jint margin, jint level)
{
	FilterState *s = state(env, self);
	unsigned char p[10] = { rows, rows >> 8, rows >> 16, rows >> 24, dots, dots >> 8, margin, margin >> 8,
			(unsigned char) s->tapeWidth, (unsigned char) level };
	jbyte out[20];
	int len = frame(out, 'P', p, 10);
	(*env)->SetByteArrayRegion(env, control, 0, len, out);
	return len;
}

JNIEXPORT void JNICALL CF(nativeSetLWStatus)(JNIEnv *env, jobject self, jobject status)
{
	FilterState *s = state(env, self);
	s->tw = mapInt(env, status, "TW", 0);
	s->tr = mapInt(env, status, "TR", 0);
	s->ir = mapInt(env, status, "IR", 0);
	s->to = mapInt(env, status, "TO", 0);
}

JNIEXPORT void JNICALL CF(nativeSetPrintParameter)(JNIEnv *env, jobject self, jobject parameters)
{
	FilterState *s = state(env, self);
	s->density = mapInt(env, parameters, "ParameterKeyDensity", 0);
	s->tapeCut = mapInt(env, parameters, "ParameterKeyTapeCut", 0);
	s->halfCut = mapInt(env, parameters, "ParameterKeyHalfCut", 1);
	s->speed = mapInt(env, parameters, "ParameterKeyPrintSpeed", 0);
	s->tapeWidth = mapInt(env, parameters, "ParameterKeyTapeWidth", 5);
}

/* One byte of grey per dot into one bit per dot, most significant first; darker than 128 prints. */
JNIEXPORT jint JNICALL CF(nativeBitmapToRaster)(JNIEnv *env, jobject self, jint width, jint height, jbyteArray bitmap, jbyteArray pixelMask)
{
	int bpl = (width + 7) / 8, x, y;
	if ((*env)->GetArrayLength(env, bitmap) < width * height || (*env)->GetArrayLength(env, pixelMask) < bpl * height) {
		return -1;
	}
	jbyte *grey = (*env)->GetByteArrayElements(env, bitmap, NULL);
	jbyte *mask = (*env)->GetByteArrayElements(env, pixelMask, NULL);
	memset(mask, 0, bpl * height);
	for (y = 0; y < height; y++) {
		for (x = 0; x < width; x++) {
			if ((grey[y * width + x] & 0xFF) < 128) {
				mask[y * bpl + x / 8] |= (jbyte) (0x80 >> (x % 8));
			}
		}
	}
	(*env)->ReleaseByteArrayElements(env, bitmap, grey, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, pixelMask, mask, 0);
	return 0;
}

/* TW code (mm, + 0x80 for cable tape) to the SDK's tape width: 1..7 normal 4..36 mm, 8 and 9 cable, 10 and 11 wide. */
JNIEXPORT jint JNICALL CF(nativeTapeWidthFromLWStatusTWCode)(JNIEnv *env, jobject self, jint code)
{
	static const int mm[] = { 0, 4, 6, 9, 12, 18, 24, 36, 0x80 + 24, 0x80 + 36, 50, 100 };
	int i;
	for (i = 0; i < 12; i++) {
		if (mm[i] == code) {
			return i;
		}
	}
	return -1;
}

JNIEXPORT jint JNICALL CF(nativeMakePacket)(JNIEnv *env, jobject self, jint command, jbyteArray header, jbyteArray body,
		jbyteArray infoId, jboolean engaged, jbyteArray address)
{
	jbyte p[32];
	memset(p, 0, sizeof p);
	p[0] = 'L';
	p[1] = 'W';
	p[2] = 1;
	p[3] = engaged ? 1 : 0;
	p[4] = (jbyte) (command >> 8);
	p[5] = (jbyte) command;
	(*env)->GetByteArrayRegion(env, infoId, 0, 8, p + 8);
	(*env)->GetByteArrayRegion(env, address, 0, 4, p + 16);
	(*env)->SetByteArrayRegion(env, header, 0, 32, p);
	return 32;
}

/* ---------------------------------------------------------------- LWPrintBitmapBinarizer */

/*
 * The bitmap stays as drawn (the pixels of a Bitmap are out of reach on the host); the print
 * path thresholds every dot at 128 again when it makes the raster.
 */
#define BB(name) Java_com_epson_lwprint_sdk_LWPrintBitmapBinarizer_##name

JNIEXPORT jboolean JNICALL BB(nativeConvertByThreshold)(JNIEnv *env, jclass cls, jobject bitmap, jint color, jint threshold)
{
	return bitmap != NULL;
}

JNIEXPORT jboolean JNICALL BB(nativeConvertByDither)(JNIEnv *env, jclass cls, jobject bitmap, jint color)
{
	return bitmap != NULL;
}

JNIEXPORT jboolean JNICALL BB(nativeConvertByScreen)(JNIEnv *env, jclass cls, jobject bitmap, jint color)
{
	return bitmap != NULL;
}

/* ---------------------------------------------------------------- LWPrintQRCode */

/* QR code in byte mode, versions 1 to 10. Level index 0..3 = L, M, Q, H. */
#define QR_MAX 57
static unsigned char qrDark[QR_MAX][QR_MAX], qrFunc[QR_MAX][QR_MAX];
static int qrSize;

static const signed char ECC_PER_BLOCK[4][11] = {
	{ 0, 7, 10, 15, 20, 26, 18, 20, 24, 30, 18 },
	{ 0, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26 },
	{ 0, 13, 22, 18, 26, 18, 24, 18, 22, 20, 24 },
	{ 0, 17, 28, 22, 16, 22, 28, 26, 26, 24, 28 } };
static const signed char NUM_BLOCKS[4][11] = {
	{ 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 4 },
	{ 0, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5 },
	{ 0, 1, 1, 2, 2, 4, 4, 6, 6, 8, 8 },
	{ 0, 1, 1, 2, 4, 4, 4, 5, 6, 8, 8 } };

static int rawModules(int v)
{
	int n = (16 * v + 128) * v + 64;
	if (v >= 2) {
		int a = v / 7 + 2;
		n -= (25 * a - 10) * a - 55;
		if (v >= 7) {
			n -= 36;
		}
	}
	return n;
}

static int gfMul(int x, int y)
{
	int z = 0, i;
	for (i = 7; i >= 0; i--) {
		z = (z << 1) ^ ((z >> 7) * 0x11D);
		z ^= ((y >> i) & 1) * x;
	}
	return z & 0xFF;
}

/* Reed-Solomon error correction bytes of data into ecc[degree]. */
static void rsEcc(const unsigned char *data, int len, int degree, unsigned char *ecc)
{
	unsigned char div[30];
	int i, j, root = 1;
	memset(div, 0, sizeof div);
	div[degree - 1] = 1;
	for (i = 0; i < degree; i++) {
		for (j = 0; j < degree; j++) {
			div[j] = gfMul(div[j], root);
			if (j + 1 < degree) {
				div[j] ^= div[j + 1];
			}
		}
		root = gfMul(root, 2);
	}
	memset(ecc, 0, degree);
	for (i = 0; i < len; i++) {
		int factor = data[i] ^ ecc[0];
		memmove(ecc, ecc + 1, degree - 1);
		ecc[degree - 1] = 0;
		for (j = 0; j < degree; j++) {
			ecc[j] ^= gfMul(div[j], factor);
		}
	}
}

static void qrSet(int x, int y, int dark)
{
	qrDark[y][x] = (unsigned char) dark;
	qrFunc[y][x] = 1;
}

static void qrFinder(int cx, int cy)
{
	int dx, dy;
	for (dy = -4; dy <= 4; dy++) {
		for (dx = -4; dx <= 4; dx++) {
			int d = abs(dx) > abs(dy) ? abs(dx) : abs(dy), x = cx + dx, y = cy + dy;
			if (x >= 0 && x < qrSize && y >= 0 && y < qrSize) {
				qrSet(x, y, d != 2 && d != 4);
			}
		}
	}
}

/* format information: the error correction level and the mask, twice */
static void qrFormat(int level, int mask)
{
	int data = ((level ^ 1) << 3) | mask, rem = data, bits, i;
	for (i = 0; i < 10; i++) {
		rem = (rem << 1) ^ ((rem >> 9) * 0x537);
	}
	bits = ((data << 10) | rem) ^ 0x5412;
	for (i = 0; i <= 5; i++) {
		qrSet(8, i, (bits >> i) & 1);
	}
	qrSet(8, 7, (bits >> 6) & 1);
	qrSet(8, 8, (bits >> 7) & 1);
	qrSet(7, 8, (bits >> 8) & 1);
	for (i = 9; i < 15; i++) {
		qrSet(14 - i, 8, (bits >> i) & 1);
	}
	for (i = 0; i < 8; i++) {
		qrSet(qrSize - 1 - i, 8, (bits >> i) & 1);
	}
	for (i = 8; i < 15; i++) {
		qrSet(8, qrSize - 15 + i, (bits >> i) & 1);
	}
	qrSet(8, qrSize - 8, 1);
}

static void qrFunctionPatterns(int v)
{
	int i, j, dx, dy, n = 1, pos[7];
	for (i = 0; i < qrSize; i++) {
		qrSet(6, i, i % 2 == 0);
		qrSet(i, 6, i % 2 == 0);
	}
	qrFinder(3, 3);
	qrFinder(qrSize - 4, 3);
	qrFinder(3, qrSize - 4);
	pos[0] = 6;
	if (v >= 2) {
		n = v / 7 + 2;
		int step = (v * 4 + n * 2 + 1) / (n * 2 - 2) * 2;
		for (i = n - 1, j = qrSize - 7; i >= 1; i--, j -= step) {
			pos[i] = j;
		}
	}
	for (i = 0; i < n; i++) {
		for (j = 0; j < n; j++) {
			if (v < 2 || (i == 0 && j == 0) || (i == 0 && j == n - 1) || (i == n - 1 && j == 0)) {
				continue;
			}
			for (dy = -2; dy <= 2; dy++) {
				for (dx = -2; dx <= 2; dx++) {
					qrSet(pos[i] + dx, pos[j] + dy, (abs(dx) > abs(dy) ? abs(dx) : abs(dy)) != 1);
				}
			}
		}
	}
	qrFormat(0, 0);
	if (v >= 7) {
		int rem = v, bits;
		for (i = 0; i < 12; i++) {
			rem = (rem << 1) ^ ((rem >> 11) * 0x1F25);
		}
		bits = (v << 12) | rem;
		for (i = 0; i < 18; i++) {
			qrSet(qrSize - 11 + i % 3, i / 3, (bits >> i) & 1);
			qrSet(i / 3, qrSize - 11 + i % 3, (bits >> i) & 1);
		}
	}
}

static int qrMask(int mask, int x, int y)
{
	switch (mask) {
	case 0: return (x + y) % 2 == 0;
	case 1: return y % 2 == 0;
	case 2: return x % 3 == 0;
	case 3: return (x + y) % 3 == 0;
	case 4: return (x / 3 + y / 2) % 2 == 0;
	case 5: return x * y % 2 + x * y % 3 == 0;
	case 6: return (x * y % 2 + x * y % 3) % 2 == 0;
	default: return ((x + y) % 2 + x * y % 3) % 2 == 0;
	}
}

static void qrApplyMask(int mask)
{
	int x, y;
	for (y = 0; y < qrSize; y++) {
		for (x = 0; x < qrSize; x++) {
			if (!qrFunc[y][x]) {
				qrDark[y][x] ^= (unsigned char) qrMask(mask, x, y);
			}
		}
	}
}

/* The standard's penalty of the symbol: long runs, 2x2 blocks, finder-like patterns, dark balance. */
static int qrPenalty(void)
{
	int p = 0, dark = 0, i, x, y, total = qrSize * qrSize;
	for (i = 0; i < 2; i++) {
		for (y = 0; y < qrSize; y++) {
			int run = 0, prev = -1, window = 0;
			for (x = 0; x < qrSize; x++) {
				int c = i ? qrDark[x][y] : qrDark[y][x];
				run = (c == prev) ? run + 1 : 1;
				prev = c;
				p += (run == 5) ? 3 : (run > 5);
				window = ((window << 1) | c) & 0x7FF;
				p += (x >= 10 && (window == 0x5D0 || window == 0x05D)) ? 40 : 0;
			}
		}
	}
	for (y = 0; y < qrSize; y++) {
		for (x = 0; x < qrSize; x++) {
			dark += qrDark[y][x];
			if (x > 0 && y > 0 && qrDark[y][x] == qrDark[y - 1][x] && qrDark[y][x] == qrDark[y][x - 1] && qrDark[y][x] == qrDark[y - 1][x - 1]) {
				p += 3;
			}
		}
	}
	return p + ((abs(dark * 20 - total * 10) + total - 1) / total - 1) * 10;
}

static int qrEncode(const unsigned char *text, int len, int level)
{
	unsigned char data[346], all[346];
	int v, i, j, k, capacity = 0, bit = 0;
	for (v = 1; v <= 10; v++) {
		capacity = rawModules(v) / 8 - ECC_PER_BLOCK[level][v] * NUM_BLOCKS[level][v];
		if (4 + (v < 10 ? 8 : 16) + 8 * len <= capacity * 8) {
			break;
		}
	}
	if (v > 10) {
		return 0;
	}
	memset(data, 0, sizeof data);
#define PUT(val, n) for (k = (n) - 1; k >= 0; k--, bit++) data[bit >> 3] |= (((val) >> k) & 1) << (7 - (bit & 7))
	PUT(4, 4);
	PUT(len, v < 10 ? 8 : 16);
	for (i = 0; i < len; i++) {
		PUT(text[i], 8);
	}
	bit += (capacity * 8 - bit < 4) ? capacity * 8 - bit : 4;
	for (i = (bit + 7) / 8, j = 0; i < capacity; i++, j++) {
		data[i] = (j % 2) ? 0x11 : 0xEC;
	}
	/* blocks: the short ones first, each followed by its error correction, then interleaved */
	int blocks = NUM_BLOCKS[level][v], eccLen = ECC_PER_BLOCK[level][v], raw = rawModules(v) / 8;
	int shortBlocks = blocks - raw % blocks, shortLen = raw / blocks - eccLen, n = 0, off = 0;
	unsigned char eccs[8][30];
	for (j = 0; j < blocks; j++) {
		int dl = shortLen + (j >= shortBlocks);
		rsEcc(data + off, dl, eccLen, eccs[j]);
		off += dl;
	}
	for (i = 0; i <= shortLen; i++) {
		for (j = 0, off = 0; j < blocks; off += shortLen + (j >= shortBlocks), j++) {
			if (i < shortLen || j >= shortBlocks) {
				all[n++] = data[off + i];
			}
		}
	}
	for (i = 0; i < eccLen; i++) {
		for (j = 0; j < blocks; j++) {
			all[n++] = eccs[j][i];
		}
	}
	qrSize = v * 4 + 17;
	memset(qrDark, 0, sizeof qrDark);
	memset(qrFunc, 0, sizeof qrFunc);
	qrFunctionPatterns(v);
	/* data in the two-column zigzag from the bottom right */
	for (i = 0, k = qrSize - 1; k >= 1; k -= 2) {
		if (k == 6) {
			k = 5;
		}
		for (j = 0; j < qrSize; j++) {
			int c;
			for (c = 0; c < 2; c++) {
				int x = k - c, y = ((k + 1) & 2) == 0 ? qrSize - 1 - j : j;
				if (!qrFunc[y][x]) {
					int d = (i < n * 8) ? (all[i >> 3] >> (7 - (i & 7))) & 1 : 0;
					qrDark[y][x] = (unsigned char) d;
					i++;
				}
			}
		}
	}
	/* the mask with the lowest penalty */
	int mask, best = 0, bestPenalty = 0x7FFFFFFF;
	for (mask = 0; mask < 8; mask++) {
		qrApplyMask(mask);
		qrFormat(level, mask);
		int penalty = qrPenalty();
		if (penalty < bestPenalty) {
			best = mask;
			bestPenalty = penalty;
		}
		qrApplyMask(mask);
	}
	qrApplyMask(best);
	qrFormat(level, best);
	return 1;
}

#define QR(name) Java_com_epson_lwprint_sdk_LWPrintQRCode_##name

JNIEXPORT jboolean JNICALL QR(nativeGenerateQRCode)(JNIEnv *env, jclass cls, jbyteArray data, jint quality, jboolean bypass)
{
	if (data == NULL || quality < 0 || quality > 3) {
		return JNI_FALSE;
	}
	int len = (*env)->GetArrayLength(env, data);
	unsigned char text[272];
	if (len > 271) {
		return JNI_FALSE;
	}
	(*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) text);
	return qrEncode(text, len, quality) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL QR(nativeGetCellData)(JNIEnv *env, jclass cls)
{
	int bpl = (qrSize + 7) / 8, x, y;
	jbyte cells[QR_MAX * 8];
	memset(cells, 0, sizeof cells);
	for (y = 0; y < qrSize; y++) {
		for (x = 0; x < qrSize; x++) {
			if (qrDark[y][x]) {
				cells[y * bpl + x / 8] |= (jbyte) (0x80 >> (x % 8));
			}
		}
	}
	jbyteArray out = (*env)->NewByteArray(env, bpl * qrSize);
	(*env)->SetByteArrayRegion(env, out, 0, bpl * qrSize, cells);
	return out;
}

JNIEXPORT jint JNICALL QR(nativeGetCellSize)(JNIEnv *env, jclass cls)
{
	return qrSize;
}

/* ---------------------------------------------------------------- barcodes */

/* barcodeType = ordinal of LWPrintBarcode.Type */
enum { JAN13, JAN8, NW7, UPCA, ITF, UPCE, CODE39, CODE128 };

static const char CODE39_CHARS[] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%*";
static const short CODE39_BARS[] = { 0x034, 0x121, 0x061, 0x160, 0x031, 0x130, 0x070, 0x025, 0x124, 0x064,
	0x109, 0x049, 0x148, 0x019, 0x118, 0x058, 0x00D, 0x10C, 0x04C, 0x01C, 0x103, 0x043, 0x142, 0x013, 0x112,
	0x052, 0x007, 0x106, 0x046, 0x016, 0x181, 0x0C1, 0x1C0, 0x091, 0x190, 0x0D0, 0x085, 0x184, 0x0C4, 0x0A8,
	0x0A2, 0x08A, 0x02A, 0x094 };
static const char NW7_CHARS[] = "0123456789-$:/.+ABCD";
static const short NW7_BARS[] = { 0x003, 0x006, 0x009, 0x060, 0x012, 0x042, 0x021, 0x024, 0x030, 0x048,
	0x00C, 0x018, 0x045, 0x051, 0x054, 0x015, 0x01A, 0x029, 0x00B, 0x00E };
static const unsigned char ITF_BARS[] = { 0x06, 0x11, 0x09, 0x18, 0x05, 0x14, 0x0C, 0x03, 0x12, 0x0A };
/* EAN: L codes (R = L inverted, G = R reversed), first digit parity (1 = G), UPC-E parity for number system 0 (1 = G) */
static const unsigned char EAN_L[] = { 0x0D, 0x19, 0x13, 0x3D, 0x23, 0x31, 0x2F, 0x3B, 0x37, 0x0B };
static const unsigned char EAN_FIRST[] = { 0x00, 0x0B, 0x0D, 0x0E, 0x13, 0x19, 0x1C, 0x15, 0x16, 0x1A };
static const unsigned char UPCE_PARITY[] = { 0x38, 0x34, 0x32, 0x31, 0x2C, 0x26, 0x23, 0x2A, 0x29, 0x25 };
static const short CODE128_BARS[] = { 0x6CC, 0x66C, 0x666, 0x498, 0x48C, 0x44C, 0x4C8, 0x4C4, 0x464, 0x648,
	0x644, 0x624, 0x59C, 0x4DC, 0x4CE, 0x5CC, 0x4EC, 0x4E6, 0x672, 0x65C, 0x64E, 0x6E4, 0x674, 0x76E, 0x74C,
	0x72C, 0x726, 0x764, 0x734, 0x732, 0x6D8, 0x6C6, 0x636, 0x518, 0x458, 0x446, 0x588, 0x468, 0x462, 0x688,
	0x628, 0x622, 0x5B8, 0x58E, 0x46E, 0x5D8, 0x5C6, 0x476, 0x776, 0x68E, 0x62E, 0x6E8, 0x6E2, 0x6EE, 0x758,
	0x746, 0x716, 0x768, 0x762, 0x71A, 0x77A, 0x642, 0x78A, 0x530, 0x50C, 0x4B0, 0x486, 0x42C, 0x426, 0x590,
	0x584, 0x4D0, 0x4C2, 0x434, 0x432, 0x612, 0x650, 0x7BA, 0x614, 0x47A, 0x53C, 0x4BC, 0x49E, 0x5E4, 0x4F4,
	0x4F2, 0x7A4, 0x794, 0x792, 0x6DE, 0x6F6, 0x7B6, 0x578, 0x51E, 0x45E, 0x5E8, 0x5E2, 0x7A8, 0x7A2, 0x5DE,
	0x5EE, 0x75E, 0x7AE, 0x684, 0x690, 0x69C };

static int indexOf(const char *chars, int c)
{
	const char *p = c ? strchr(chars, c) : NULL;
	return p ? (int) (p - chars) : -1;
}

/* mod 10 check digit of n digits, weight 3 on the rightmost */
static int mod10(const unsigned char *d, int n)
{
	int sum = 0, i;
	for (i = 0; i < n; i++) {
		sum += (d[i] - '0') * (((n - 1 - i) % 2 == 0) ? 3 : 1);
	}
	return (10 - sum % 10) % 10;
}

/* UPC-E (number system 0) expanded to the 11 digits of UPC-A */
static void upceToUpca(const unsigned char *e, unsigned char *a)
{
	const char *pattern;
	int i;
	switch (e[5]) {
	case '0': case '1': case '2': pattern = "0ab50000cde"; break;
	case '3': pattern = "0abc00000de"; break;
	case '4': pattern = "0abcd00000e"; break;
	default: pattern = "0abcde0000f"; break;
	}
	for (i = 0; i < 11; i++) {
		char p = pattern[i];
		a[i] = (p >= 'a' && p <= 'f') ? e[p - 'a'] : (p == '5' ? e[5] : p);
	}
}

static int code128Value(int c)
{
	return (c >= 32 && c < 128) ? c - 32 : 0;
}

/* the check character of the data in s (n characters, the check digit's place a space, included in n) */
static int checkDigit(const unsigned char *s, int n, int type)
{
	int i, sum = 0;
	unsigned char upca[11];
	switch (type) {
	case JAN13: case JAN8: case UPCA: case ITF:
		return '0' + mod10(s, n - 1);
	case UPCE:
		upceToUpca(s, upca);
		return '0' + mod10(upca, 11);
	case CODE39:
		for (i = 1; i < n - 2; i++) {
			sum += indexOf(CODE39_CHARS, s[i]);
		}
		return CODE39_CHARS[sum % 43];
	case NW7:
		for (i = 0; i < n; i++) {
			if (i != n - 2) {
				sum += indexOf(NW7_CHARS, s[i]);
			}
		}
		return NW7_CHARS[(16 - sum % 16) % 16];
	}
	return ' ';
}

typedef struct {
	unsigned char bits[512];
	int n;
} Bars;

static void put(Bars *b, int dark, int width)
{
	while (width-- > 0 && b->n < 512 * 8) {
		if (dark) {
			b->bits[b->n / 8] |= 0x80 >> (b->n % 8);
		}
		b->n++;
	}
}

/* n modules of a bit pattern, most significant first (1 = bar) */
static void putModules(Bars *b, int pattern, int n)
{
	while (n-- > 0) {
		put(b, (pattern >> n) & 1, 1);
	}
}

/* elements of a narrow/wide pattern (1 = wide), bars and spaces alternating from a bar */
static void putWide(Bars *b, int pattern, int n, int wide, int firstDark)
{
	int i;
	for (i = n - 1; i >= 0; i--) {
		put(b, ((n - 1 - i) % 2 == 0) == firstDark, ((pattern >> i) & 1) ? wide : 2);
	}
}

static void eanDigits(Bars *b, const unsigned char *d, int n, int parity, int right)
{
	int i;
	for (i = 0; i < n; i++) {
		int l = EAN_L[d[i] - '0'], r = ~l & 0x7F, g = 0, k;
		for (k = 0; k < 7; k++) {
			g |= ((r >> k) & 1) << (6 - k);
		}
		putModules(b, right ? r : (((parity >> (n - 1 - i)) & 1) ? g : l), 7);
	}
}

/* the bar pattern of s; 0 when s does not fit the type */
static int barcode(const unsigned char *s, int n, int type, int ratio, Bars *b)
{
	int i, wide = (ratio == 1) ? 4 : (ratio == 2 ? 6 : 5);
	memset(b, 0, sizeof *b);
	for (i = 0; i < n && type != CODE39 && type != NW7 && type != CODE128; i++) {
		if (s[i] < '0' || s[i] > '9') {
			return 0;
		}
	}
	switch (type) {
	case JAN13: case UPCA: case JAN8: {
		int half = (type == JAN8) ? 4 : 6;
		const unsigned char *d = s;
		if ((type == JAN13 && n != 13) || (type == UPCA && n != 12) || (type == JAN8 && n != 8)) {
			return 0;
		}
		int parity = (type == JAN13) ? EAN_FIRST[*d++ - '0'] : 0;
		putModules(b, 5, 3);
		eanDigits(b, d, half, parity, 0);
		putModules(b, 10, 5);
		eanDigits(b, d + half, half, 0, 1);
		putModules(b, 5, 3);
		return 1;
	}
	case UPCE:
		if (n != 6) {
			return 0;
		}
		putModules(b, 5, 3);
		eanDigits(b, s, 6, UPCE_PARITY[checkDigit(s, n, UPCE) - '0'], 0);
		putModules(b, 0x15, 6);
		return 1;
	case ITF:
		if (n % 2) {
			return 0;
		}
		putWide(b, 0, 4, wide, 1);
		for (i = 0; i < n; i += 2) {
			int k, p = ITF_BARS[s[i] - '0'], q = ITF_BARS[s[i + 1] - '0'];
			for (k = 4; k >= 0; k--) {
				put(b, 1, ((p >> k) & 1) ? wide : 2);
				put(b, 0, ((q >> k) & 1) ? wide : 2);
			}
		}
		putWide(b, 4, 3, wide, 1);
		return 1;
	case CODE39: case NW7:
		for (i = 0; i < n; i++) {
			int k = indexOf(type == CODE39 ? CODE39_CHARS : NW7_CHARS, s[i]);
			if (k < 0) {
				return 0;
			}
			if (i > 0) {
				put(b, 0, 2);
			}
			if (type == CODE39) {
				putWide(b, CODE39_BARS[k], 9, wide, 1);
			} else {
				putWide(b, NW7_BARS[k], 7, wide, 1);
			}
		}
		return 1;
	case CODE128:
		/* code set B: start B, the characters, the check value (the last byte), stop */
		putModules(b, CODE128_BARS[104], 11);
		for (i = 0; i < n - 1; i++) {
			putModules(b, CODE128_BARS[code128Value(s[i])], 11);
		}
		putModules(b, CODE128_BARS[s[n - 1] % 103], 11);
		putModules(b, 0x18EB, 13);
		return 1;
	}
	return 0;
}

static jbyteArray barcodeData(JNIEnv *env, jbyteArray original, int type, int ratio)
{
	unsigned char s[64];
	Bars b;
	int n = (*env)->GetArrayLength(env, original);
	if (n <= 0 || n > 64) {
		return NULL;
	}
	(*env)->GetByteArrayRegion(env, original, 0, n, (jbyte *) s);
	if (!barcode(s, n, type, ratio, &b)) {
		return NULL;
	}
	jbyteArray out = (*env)->NewByteArray(env, (b.n + 7) / 8);
	(*env)->SetByteArrayRegion(env, out, 0, (b.n + 7) / 8, (jbyte *) b.bits);
	return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_epson_lwprint_sdk_barcode_BarcodeGenerator_nativeGetBarcodeData(JNIEnv *env, jobject self,
		jbyteArray original, jint type, jint ratio, jboolean withCheckDigit)
{
	return barcodeData(env, original, type, ratio);
}

/* The check digit as a character. */
JNIEXPORT jbyte JNICALL Java_com_epson_lwprint_sdk_barcode_BarcodeGenerator_nativeGetCheckDigit(JNIEnv *env, jobject self,
		jbyteArray original, jint type)
{
	unsigned char s[64];
	int n = (*env)->GetArrayLength(env, original);
	if (n <= 0 || n > 64) {
		return ' ';
	}
	(*env)->GetByteArrayRegion(env, original, 0, n, (jbyte *) s);
	return (jbyte) checkDigit(s, n, type);
}

/* The code set B check value: start B (104) plus each character's value times its position, mod 103. */
JNIEXPORT jbyte JNICALL Java_com_epson_lwprint_sdk_barcode_BarcodeGeneratorCODE128_nativeGetCheckDigitCode128(JNIEnv *env, jobject self,
		jbyteArray original)
{
	unsigned char s[64];
	int n = (*env)->GetArrayLength(env, original), sum = 104, i;
	if (n > 64) {
		n = 64;
	}
	(*env)->GetByteArrayRegion(env, original, 0, n, (jbyte *) s);
	for (i = 0; i < n; i++) {
		sum += code128Value(s[i]) * (i + 1);
	}
	return (jbyte) (sum % 103);
}

JNIEXPORT jbyteArray JNICALL Java_com_epson_lwprint_sdk_barcode_BarcodeGeneratorCODE128_nativeGetBarcodeDataCode128(JNIEnv *env, jobject self,
		jbyteArray original, jint ratio)
{
	return barcodeData(env, original, CODE128, ratio);
}
