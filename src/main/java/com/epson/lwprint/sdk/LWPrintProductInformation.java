/*
 * Holds a fixed table of printer properties keyed by model name, plus a static table of printable
 * sizes. The constructor fills one string-valued property map per model. getInformation looks a
 * model up, and getStatusLengthForModel parses that model's status length as a number.
 * getPrintableSize needs no instance and indexes its table by tape code and resolution.
 */
package com.epson.lwprint.sdk;

import java.util.HashMap;
import java.util.Map;

public class LWPrintProductInformation {

    public static final String COPYRIGHT                                = "Copyright (C) EXAMPLE LABEL CORPORATION 2013. All rights reserved.";

    public  static final String LWPrintProductResolution                = "Resolution";
    public  static final String LWPrintProductStatusLength              = "Status Length";
    public  static final String LWPrintProductHalfcut                   = "Halfcut";
    public  static final String LWPrintProductLowSpeed                  = "LowSpeed";
    public  static final String LWPrintProductCommandLevel              = "Command Level";
    public  static final String LWPrintProductResumeJob                 = "Resume Job";
    public  static final String LWPrintProductModelNumber               = "Model Number";
    public  static final String LWPrintProductKindOfTape                = "Kind of Tape";

    /**
     * Status length stored for the first model entry; the second entry stores 8 instead.
     */
    public  static final int    WAFFLE_STATUS_LENGTH                    = 20;

    /**
     * Keyed by model name, each value is a Map<String, String> of the property keys above stored
     * as Object, which is why getInformation needs an unchecked cast.
     */
    Map<String, Object>         _information                            = new HashMap<String, Object>();

    public LWPrintProductInformation()
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put(LWPrintProductResolution, "360");
        map.put(LWPrintProductStatusLength, String.valueOf(WAFFLE_STATUS_LENGTH));
        map.put(LWPrintProductHalfcut, "YES");
        map.put(LWPrintProductLowSpeed, "YES");
        map.put(LWPrintProductCommandLevel, "3");
        map.put(LWPrintProductResumeJob, "YES");
        map.put(LWPrintProductModelNumber, "1000");
        map.put(LWPrintProductKindOfTape, "2,3,4,5,6,7");
        _information.put("LW-1000P", map);

        // A new map is needed here, because reusing the first one would overwrite the entry
        // already stored under the first model name.
        map = new HashMap<String, String>();
        map.put(LWPrintProductResolution, "180");
        map.put(LWPrintProductStatusLength, String.valueOf(8));
        map.put(LWPrintProductHalfcut, "NO");
        map.put(LWPrintProductLowSpeed, "NO");
        map.put(LWPrintProductCommandLevel, "1");
        map.put(LWPrintProductResumeJob, "NO");
        map.put(LWPrintProductModelNumber, "1001");
        map.put(LWPrintProductKindOfTape, "2,3,4,5,6");
        _information.put("LW-600P", map);
    }

    /**
     * Returns null for a name the constructor did not add; the map returned is the stored one, so
     * changing it changes later lookups.
     */
    public Map<String, String> getInformation(String name)
    {
        @SuppressWarnings("unchecked")
        Map<String, String> map = (Map<String, String>)(_information.get(name));
        return map;
    }

    /**
     * Returns 0 when the model is unknown, has no status-length entry or the entry is not a whole
     * number; for the second model it parses "8" to 8.
     */
    public int getStatusLengthForModel(String name)
    {
        int ret = 0;
        Map<String, String> products = getInformation(name);
        if (products != null)
        {
            String strlen = products.get(LWPrintProductStatusLength);
            if (strlen != null)
            {
                try
                {
                    ret = Integer.parseInt(strlen);
                }
                catch (final NumberFormatException e) { }
            }
        }
        return ret;
    }
    /**
     * Builds a new two-element array on each call, so a caller may change it without affecting
     * later calls.
     */
    public String[] getBonjourSupportModels()
    {
        String bonjourModels[] = {
            "(EPSON LW-1000P)",
            "LW-600P",
        };
        return bonjourModels;
    }

    /**
     * Rows are indexed by tape code 0 to 11, the same range as the LWPrintTapeWidth values, and
     * columns by a resolution's position in SizeIndexTable; all-zero rows give size 0.
     */
    private static final int PrintableSizeTable[][] = {
        {0, 0, 0, 0},
        {22, 33, 44, 36},
        {36, 54, 72, 60},
        {54, 81, 108, 90},
        {72, 108, 144, 120},
        {108, 162, 216, 180},
        {128, 192, 288, 240},
        {192, 288, 384, 320},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
        {297, 446, 595, 496},
        {652, 979, 1305, 1088}
    };
    private static final int SizeIndexTable[] = {
        180, 270, 360, 300
    };

    static public float getPrintableSize(int tape, int resolution)
    {
        // A tape code outside 0 to 11 falls back to row 0, which is all zeros. Example: tape 4 at
        // resolution 360 finds column 2 and returns 144; resolution 200 matches no column and
        // returns 0.
        int tapeIndex = (tape < 0 || PrintableSizeTable.length <= tape) ? 0 : tape;
        int resolIndex = -1;
        int[] pSizeTable = PrintableSizeTable[tapeIndex];
        for (int index = 0; index < SizeIndexTable.length; index++)
        {
            if (SizeIndexTable[index] == resolution)
            {
                resolIndex = index;
                break;
            }
        }
        if (resolIndex == -1)
        {
            return 0.0f;
        }
        return pSizeTable[resolIndex];
    }
}
