/*
 * Decodes camera luminance frames with a native library loaded on first use, falling back to ZXing
 * when that is enabled and the native call fails. Frames larger than 960x720 are center-cropped
 * for the native decoder. The native decode call must come before the native getters, because they
 * read the state left by the last decode. A shared bit mask of allowed types feeds both the native
 * decoder and the ZXing format hints. For EZ codes the instance keeps the last value between calls
 * and only reports a result when two consecutive decodes agree.
 */
package com.MeltaRa.BarcodeScanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Wrapper around the native decoder library, with an optional ZXing fallback.
 */

public class DecoderModule {
	
	//max size of the image to decode, rest of the image will be cropped 
	private static final int MAX_DECODE_IMAGE_WIDTH = 960;
	/**
	 * A larger frame is center-cropped to 960x720 for the native decoder only; the ZXing fallback
	 * still reads the full frame.
	 */
	private static final int MAX_DECODE_IMAGE_HEIGHT = 720;
	
	private static DecoderModule mInstance;
	private int mAllowedTypes;	
	private boolean mIsZXing;
	private String bCodeValueBuffer = null;
	private MultiFormatReader multiFormatReader;

	/**
	 * Loads the native library and starts with every type allowed: 15 + 816 = 831.
	 */
	private DecoderModule(boolean isZXing) {
		System.loadLibrary("DecoderModule");
		mIsZXing = isZXing;
		mAllowedTypes = BarcodeType.SC_2D_ALL + BarcodeType.SC_1D_ALL; // 831
		initZxingDecoder();
	}
	
	/**
	 * Only the first call creates the instance, so the ZXing flag passed later is ignored.
	 */
	public static DecoderModule getInstance(boolean isZXing){
		if (mInstance == null) {
			mInstance = new DecoderModule(isZXing);
		} 
		
		return mInstance;
	}

	public void setSupportedTypes(final int allowedTypes) {
		mAllowedTypes = allowedTypes;
		initZxingDecoder();
	}

	/**
	 * Rebuilds the reader from the current mask; setSupportedTypes calls it after each change. For
	 * example, SC_2D_QR + SC_1D_CODE128 = 257 gives the formats CODE_128 and QR_CODE. The DM and
	 * EZ bits add no ZXing format.
	 */
	private void initZxingDecoder() {
		if (mIsZXing) {
			multiFormatReader = new MultiFormatReader();
			Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(1);

			Vector<BarcodeFormat> allFormats = new Vector<BarcodeFormat>(7); // UPCA, UPCE, EAN13, EAN8, CODE39, CODE128, QR_Code							   								
			if ((mAllowedTypes & BarcodeType.SC_1D_UPCEAN) > 0) {
				allFormats.add(BarcodeFormat.UPC_A);
				allFormats.add(BarcodeFormat.UPC_E);
				allFormats.add(BarcodeFormat.EAN_13);
				allFormats.add(BarcodeFormat.EAN_8);
			}

			if ((mAllowedTypes & BarcodeType.SC_1D_CODE39) > 0) {
				allFormats.add(BarcodeFormat.CODE_39);
			}

			if ((mAllowedTypes & BarcodeType.SC_1D_CODE128) > 0) {
				allFormats.add(BarcodeFormat.CODE_128);
			}

			if ((mAllowedTypes & BarcodeType.SC_2D_QR) > 0) {
				allFormats.add(BarcodeFormat.QR_CODE);
			}

			// With no formats selected, the reader is dropped, so decode skips the ZXing fallback.
			// A mask of only SC_2D_DM (2) leads here.
			if (allFormats.isEmpty()) {
				multiFormatReader = null;
			} else {
				hints.put(DecodeHintType.POSSIBLE_FORMATS, allFormats);
				multiFormatReader.setHints(hints);
			}
		} else {
			multiFormatReader = null;
		}
	}

	public BarcodeObject decode(final byte[] data,
			final int dataWidth,
			final int dataHeight,
			final int decodeWidth,
			final int decodeHeight,
			final boolean isFocused) {
		return decode(data, dataWidth, dataHeight, decodeWidth, decodeHeight, isFocused, true);
	}
	
	public BarcodeObject decode(final byte[] data,
			final int dataWidth,
			final int dataHeight,
			final int decodeWidth,
			final int decodeHeight,
			final boolean isFocused,
			final boolean isComparingFrames) {
		BarcodeObject barcodeObject = null;
		boolean autocropped = false;
		byte[] arrayToDecode = data;
		int widthToDecode = dataWidth;
		int heightToDecode = dataHeight;
		
		if (dataWidth > MAX_DECODE_IMAGE_WIDTH) {
			widthToDecode = MAX_DECODE_IMAGE_WIDTH;
			autocropped = true;
		}
		
		if (dataHeight > MAX_DECODE_IMAGE_HEIGHT) {
			heightToDecode = MAX_DECODE_IMAGE_HEIGHT;
			autocropped = true;			
		}

		// Example: with a 1280x960 frame, xf = (1280-960)/2 = 160 and yf = (960-720)/2 = 120, so
		// rows 120 to 839 and columns 160 to 1119 are copied. Only the first dataWidth*dataHeight
		// bytes, the luminance plane, are indexed.
		if (autocropped) {
			try {
				arrayToDecode = new byte[widthToDecode * heightToDecode];
				int yf = (dataHeight - heightToDecode) / 2;
				int xf = (dataWidth - widthToDecode) / 2;
				int cnt = 0;
				for (int y = yf; y < yf + heightToDecode; y++) {
					for (int x = xf; x < xf + widthToDecode; x++) {
						
						int ptr = y * dataWidth + x;
						arrayToDecode[cnt++] = data[ptr];
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		// By this code's convention, a return of 0 means success. The native getters below read
		// the state left by this call.
		int decodedValueStatus = decode(arrayToDecode, 
				widthToDecode,
				heightToDecode,
				mAllowedTypes,
				isFocused);

		if (decodedValueStatus == 0) {
			byte[] retBytes = getDecodedVal();
			int decoded_btype = getBarcodeType();		
			
			// Zero bytes are stripped before the value becomes a String, which uses the platform
			// default charset.
			retBytes = cleanRetBytes(retBytes);
			
			String bCodeValue = new String(retBytes);

			// Check 2 consecutive frames for matching True for "EZ" code decode

			if (isComparingFrames && (decoded_btype == BarcodeType.SC_2D_EZ || decoded_btype == BarcodeType.SC_2D_MICROEZ)) {
				if (!bCodeValue.equals(bCodeValueBuffer)) {
					bCodeValueBuffer = bCodeValue;
					return null;
				} else {
					bCodeValueBuffer = null;
				}
			}

			barcodeObject = new BarcodeObject();			
			String bTypeStr;
			
			switch (decoded_btype) {
			case BarcodeType.SC_2D_QR:
				bTypeStr = "qr";
				break;
			case BarcodeType.SC_2D_EZ:
			case BarcodeType.SC_2D_MICROEZ:
				bTypeStr = "ez";
				break;
			case BarcodeType.SC_2D_DM:
				bTypeStr = "dm";
				break;			
			default:
				// Any other native type maps to "[E0", which BarcodeHelper.is1DBarcode treats as
				// 1D because it starts with "[".
				bTypeStr = "[E0";
			}
			barcodeObject.barcodeTypeStr = bTypeStr;
			barcodeObject.barcodeValue = bCodeValue;						
		} else if (multiFormatReader != null){						
			// The fallback reads the full uncropped frame, restricted to a decodeWidth x
			// decodeHeight window centered in it.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
					dataWidth, 
					dataHeight,
					(dataWidth - decodeWidth) / 2, 
					(dataHeight - decodeHeight) / 2, 
					decodeWidth,
					decodeHeight, 					
					false);
			
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

			Result zx_result = null;
			
			try {				
				zx_result = multiFormatReader.decodeWithState(bitmap);
			} catch (ReaderException e) {
				// no barcode found in this frame
			} finally {				
				// The reader is reset after each attempt, whether or not it succeeds, so state
				// from one frame does not carry into the next.
				multiFormatReader.reset();
			}

			if (zx_result != null) {
				barcodeObject = new BarcodeObject();
				// Type strings look like ZQR_CODE or ZEAN_13, the form that
				// BarcodeHelper.is1DBarcode expects.
				barcodeObject.barcodeTypeStr = "Z" + zx_result.getBarcodeFormat().name();
				barcodeObject.barcodeValue = zx_result.getText();
			}
		} 
		
		return barcodeObject;
	}

	/**
	 * Copies the array without zero bytes. For example, {0x41, 0, 0x42} becomes {0x41, 0x42}.
	 * ByteArrayInputStream.available returns the full length here. If an exception occurs, the
	 * input is returned unchanged.
	 */
	private byte[] cleanRetBytes(byte retBytes[]) {
		byte[] cleanBytes = retBytes;

		try {
			InputStream is = new ByteArrayInputStream(retBytes);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			int len = is.available();
			int bt;
			for (int i = 0; i < len; i++) {
				bt = is.read();
				if (bt != 0) {
					os.write(bt);
				}
			}
			cleanBytes = os.toByteArray();

		} catch (Exception e) {

		}

		return cleanBytes;
	}

	/**
	 * These native methods are static, so the decode state they share belongs to the process
	 * rather than to an instance.
	 */
	public static native int decode(final byte[] data,
			final int dataWidth,
			final int dataHeight,
			final int allowedTypes,
			final boolean isFocused);

	public static native byte[] getDecodedVal();

	public static native int getBarcodeType();
}
