/*
 * Supplies the class name that SDKManager loads by reflection to generate user IDs, and a random
 * ID builder for the default generator.
 */
package com.MeltaRa.coresdk;

import java.util.Date;
import java.util.Random;

public class UserIdGeneratorHelper {

    private static final String defaultClassName = "com.MeltaRa.coresdk.UserIdGenerator";
    
    
    /**
     * Because this constant is non-empty, getClassname returns it; if loading it fails, SDKManager
     * falls back to its own random IDs.
     */
    private static final String className = "com.MeltaRa.coresdk.generator.AttUserIdGenerator";
    
    
    /**
     * @return the configured generator classname, or the default one if none is set
     */
    public static String getClassname() {
        if(className != null && !"".equalsIgnoreCase(className)) {
            return className;
        } else {
            return defaultClassName;
        }
    }
    
    
    /**
     * Builds "A_", six random digits from 0 to 9, then the current epoch milliseconds, e.g. digits
     * 1,2,3,4,5,6 at time 1000 give "A_1234561000".
     */
    public static String getRandomSLUserId() {
        
        // Method for random number
        String uid = "A_";
        
        int i;
        for( i =0;i<6;i++) {
            int num = new Random().nextInt(10)%10;
            if(num<0) {
                num *= -1;
            }
            uid +=String.valueOf(num);
        }
        Date time = new Date();
        long timeInMiniSec = time.getTime();
        uid +=String.valueOf(timeInMiniSec);
        return uid;
    }
}
