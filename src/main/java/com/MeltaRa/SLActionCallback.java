package com.MeltaRa;

import android.view.View;

/**
 * Abstract click callback that a subclass supplies for an action.
 */
public abstract class SLActionCallback
{
   /**
    * Code to run when invoked.
    */
   public abstract void onClick(View v);
}
