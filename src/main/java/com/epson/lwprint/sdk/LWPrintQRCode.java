/*
 * Turns bytes into a QR code bitmap through a native library. The native side generates the symbol
 * and holds it; the Java side then fetches the module bits and side length and paints each dark
 * module as a black square inside a four-module margin. Both public methods are static
 * synchronized, so one generate-and-fetch sequence finishes before another starts.
 */
package com.epson.lwprint.sdk;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.List;

/** LWPrint QRCode
 * QRCodeモデルのwrapper
 *
 */
public class LWPrintQRCode {

    /** Data Correct Quality
     * QRCodeの誤り訂正レベル
     */
    public enum DataCorrectQuality {
        /**
         * Declaration order matters, because makeCodePrivate sends each constant's position, 0 for
         * Low up to 3 for High, to the native generator.
         */
        Low,
        Middle,
        Quality,
        High,
    }

    public static synchronized Bitmap makeCode(byte[] data, int imageSize,
            DataCorrectQuality quality) {
        return makeCodePrivate(data, imageSize, quality, false);
    }

    static {
        // Runs once when the class is initialised, and the native methods below cannot be called
        // until this library is loaded.
        System.loadLibrary("LWPrint");
    }

    private native static boolean nativeGenerateQRCode(byte[] data, int quality, boolean bypass);
    private native static byte[] nativeGetCellData();
    private native static int nativeGetCellSize();

    public static synchronized Bitmap makeCodePrivate(byte[] data, int imageSize,
            DataCorrectQuality quality, boolean bypass) {
        List<DataCorrectQuality> dcQList = Arrays.asList(DataCorrectQuality.values());
        int nQuality = dcQList.indexOf(quality);
        boolean bResult = nativeGenerateQRCode(data, nQuality, bypass);
        // False means generation failed, so cell data is only fetched after a success.
        if (!bResult) return null;
        byte[] cellData = LWPrintQRCode.nativeGetCellData();
        int cellSize = LWPrintQRCode.nativeGetCellSize();

        final int WMARGIN = 4;
        // Each module is one bit, most significant bit leftmost, with rows padded to whole bytes.
        // Example: side 21 gives 3 bytes per row, so module x=10 of row y is mask 0x20 of byte
        // 3*y+1.
        final int BPL = (cellSize+7)/8;
        // Symbol plus margins spans side+8 modules. Side 21 and imageSize 290 give modules of 10.0
        // pixels, and the +1 with truncation below makes a 291-pixel square bitmap.
        float cellDrawSize = (float)imageSize / (cellSize+WMARGIN*2);
        final int width = (int)((cellSize+WMARGIN*2)*cellDrawSize+1);
        final int height = (int)((cellSize+WMARGIN*2)*cellDrawSize+1);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        final float originX = WMARGIN * cellDrawSize;
        final float originY = WMARGIN * cellDrawSize;

        final Paint fillPaint = new Paint();
        fillPaint.setColor(Color.BLACK);
        fillPaint.setDither(true);
        fillPaint.setStyle(Paint.Style.FILL);
        for (int y=0; y<cellSize; y++) {
            for (int x=0; x<cellSize; x++) {
                int index = BPL * y + x/8;
                int bit   = x % 8;
                int mask  = 0x80 >> bit;
                if ((cellData[index]&mask) != 0)
                {
                    final float left   = originX + x * cellDrawSize;
                    final float top    = originY + y * cellDrawSize;
                    final float right  = left + cellDrawSize;
                    final float bottom = top  + cellDrawSize;
                    canvas.drawRect(left, top, right, bottom, fillPaint);
                }
            }
        }
        return bitmap;
    }
}
