package com.MeltaRa;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Short intermediate screen that fades in, then hands over to the main MeltaRa activity and
 * removes itself from the back stack.
 */
public class Transit extends Activity {
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setWindowAnimations(R.style.fade_out_in);
        setContentView(R.layout.transit);
        // The 50 ms delay lets the fade animation start before the next activity launches.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                startActivity(new Intent(Transit.this,MeltaRa.class));
                finish();
            }
        }, 50);
	}
}
