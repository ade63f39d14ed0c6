/*
 * Shows a list row with three single-line texts for code type, location and time, plus an optional
 * platform icon next to the time. Optional lines are shown or hidden through updateSingleLineText,
 * which grows or shrinks the row background with each change.
 */
package com.MeltaRa.lists;

import android.content.Context;
import android.view.View;

import com.MeltaRa.R;
import com.MeltaRa.view.SLTextView;

public class LiveFeedListItem extends ListItemView
{
    private SLTextView mCodeTypeText  = addSingleLineText(R.style.SLTextAppearanceSmallBold);
    private SLTextView mLocationText  = addSingleLineText(R.style.SLTextAppearanceSmall);
    private SLTextView mTimeText      = addSingleLineText(R.style.SLTextAppearanceSmall);

    public LiveFeedListItem(Context context)
    {
        super(context);
    }

    // =======================================================================
    public void setCodeType(String codeTypeInString)
    {
        updateSingleLineText(mCodeTypeText, "");
    }

    // =======================================================================
    public void setLocation(String locString)
    {
        // A null or empty location hides this line.
        updateSingleLineText(mLocationText, locString);
    }

    // =======================================================================
    public void setTimeText(String timeText)
    {
        // Sets the text directly, so neither this line's visibility nor the background height
        // changes here.
        mTimeText.setText(timeText);
    }

    // =======================================================================
    public void setPlatformIconResource(int resid)
    {
        // Puts the icon to the right of the time text; a resid of 0 removes it, as the Android
        // call treats 0 as no drawable.
        mTimeText.setCompoundDrawablePadding(PADDING);
        mTimeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, resid, 0);
    }
    
    // =======================================================================
    private void updateSingleLineText(SLTextView view, String text)
    {
        // The height changes only when visibility actually flips, so repeated calls with text, or
        // repeated calls without, never adjust the background twice.
        if (text != null && text.length() != 0)
        {
            if (view.getVisibility() != View.VISIBLE)
            {
                view.setVisibility(View.VISIBLE);
                increaseBGHeight();
            }
            view.setText(text);
        }
        else if (view.getVisibility() == View.VISIBLE)
        {
            view.setVisibility(View.GONE);
            decreaseBGHeight();
        }
    }
}
