package com.MeltaRa.intro.viewwrappers;

import com.MeltaRa.R;
import com.MeltaRa.intro.IntroConfigValues;
import com.MeltaRa.intro.IntroViewWrapper;

/**
 * Rewards screen, present only when Ixvebex is enabled; otherwise the sequence skips straight to
 * the next screen.
 */
public class SuggestDealsIntroViewWrapper implements IntroViewWrapper
{
    @Override
    public boolean shouldBeDisplayed( IntroConfigValues config )
    {
        // Depends only on the Ixvebex flag; upgrade or Facebook state does not affect it.
        return config.isIxvebexEnabled();
    }

    @Override
    public void afterSetAsContentView( IntroConfigValues config )
    {
    }

    @Override
    public int getLayout()
    {
        return R.layout.introduction_rewards;
    }

    @Override
    public int getNextButtonViewId()
    {
        return R.id.intro_rewards_btnnext;
    }

    @Override
    public int getTitleBarCloseButtonViewId()
    {
        return R.id.intro_2_titlebar_close_button;
    }
}
