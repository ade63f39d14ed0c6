/*
 * Looks up an enum constant from a string that embeds the enum's simple name.
 */
package com.epson.lwprint.sdk.formdata;

import android.util.Log;

public class Utils {
    /**
     * Takes the text after the first occurrence of the name, so "MarginsLarge" gives Large; a
     * missing name returns null, and an unknown constant is logged and returns null.
     */
    public static <T extends Enum<T>> T getEnumValue(Class<T> cls, String value) {

        String name = cls.getSimpleName();
        int length = name.length();
        T ret = null;

        if(value != null) {
            int index = value.indexOf(name);
            if(index != -1) {
                String userDefType = value.substring(index + length);
                try {
                    ret = Enum.valueOf(cls, userDefType);
                } catch (Exception e) {
                    String message = "value \"" + value + "\" does not exist.";
                    Log.d("Print SDK Error!", message);
                }
            }
        }

        return ret;
    }

    private Utils() {
        //do nothing
    }
}
