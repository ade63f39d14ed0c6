/*
 * A feature screen that is shown only when the launch is not an upgrade. It needs no setup after
 * its layout is set.
 */
package com.MeltaRa.intro.viewwrappers;

import com.MeltaRa.R;
import com.MeltaRa.intro.IntroConfigValues;
import com.MeltaRa.intro.IntroViewWrapper;

public class ScanCodesIntroViewWrapper implements IntroViewWrapper
{
    @Override
    public boolean shouldBeDisplayed( IntroConfigValues config )
    {
        // isUpgrade comes from the intent extra, so a launch without that extra shows this screen
        // first.
        return !config.isUpgrade();
    }

    @Override
    public void afterSetAsContentView( IntroConfigValues config )
    {
    }

    @Override
    public int getLayout()
    {
        return R.layout.introduction_appfeatures;
    }

    @Override
    public int getNextButtonViewId()
    {
        return R.id.intro_appfeatures_btnnext;
    }

    @Override
    public int getTitleBarCloseButtonViewId()
    {
        return R.id.intro_1_titlebar_close_button;
    }
}
