/*
 * Describes one introduction screen: whether it applies, its layout and button ids, and an
 * after-layout hook.
 */
package com.MeltaRa.intro;

public interface IntroViewWrapper
{
    boolean shouldBeDisplayed( IntroConfigValues config );

    void afterSetAsContentView( IntroConfigValues config );

    int getLayout();

    int getNextButtonViewId();

    int getTitleBarCloseButtonViewId();
}
