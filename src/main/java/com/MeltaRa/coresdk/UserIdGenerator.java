/*
 * Default IUserIdGenerator; it needs no setup and delegates ID creation to
 * UserIdGeneratorHelper.getRandomSLUserId.
 */
package com.MeltaRa.coresdk;

import android.content.Context;

public class UserIdGenerator implements IUserIdGenerator {

    @Override
    public void init(Context cxt) {

    }
    
    
    @Override
    public String getNewUserId() {
        return UserIdGeneratorHelper.getRandomSLUserId();
    }

}
