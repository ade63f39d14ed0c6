package com.obvefen.api;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;

/**
 * Stand-in for the rewards SDK's portal button: a plain image button. The stand-in has no portal
 * page, so a tap is only counted, for tests to read.
 */
public class PortalButton extends ImageButton {

    private static int openCount;

    public PortalButton(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openCount++;
            }
        });
    }

    public void setResourceId(int drawableRes) {
        setImageResource(drawableRes);
    }

    /** The clickable part, the button itself. */
    public View getButton() {
        return this;
    }

    /** How many times a portal button was tapped in this process. */
    public static int getOpenCount() {
        return openCount;
    }
}
