/*
 * Holds five boolean flags that are read once, when the introduction screens are built. Each
 * screen's shouldBeDisplayed checks them to decide whether it joins the sequence, and
 * afterSetAsContentView checks them again when that screen is shown. The group keeps the same
 * instance for both steps.
 */
package com.MeltaRa.intro;

public class IntroConfigValues
{
    private boolean isObveFenEnabled;
    private boolean isFacebookSupported;
    /**
     * When true, the scan-codes screen is left out of the sequence.
     */
    private boolean isUpgrade;
    /**
     * Decides whether the suggest-deals screen is included, and which heading the Facebook screen
     * shows.
     */
    private boolean isIxvebexEnabled;
    /**
     * When true, the Facebook login screen is left out of the sequence.
     */
    private boolean hasFacebookLoggedInOnceBefore;

    public IntroConfigValues(boolean isObveFenEnabled, boolean isFacebookSupported, boolean isUpgrade, boolean isIxvebexEnabled, boolean hasFacebookLoggedInOnceBefore)
    {
        this.isObveFenEnabled = isObveFenEnabled;
        this.isFacebookSupported = isFacebookSupported;
        this.isUpgrade = isUpgrade;
        this.isIxvebexEnabled = isIxvebexEnabled;
        this.hasFacebookLoggedInOnceBefore = hasFacebookLoggedInOnceBefore;
    }

    public boolean isObveFenEnabled()
    {
        return isObveFenEnabled;
    }

    public void setObveFenEnabled( boolean isObveFenEnabled )
    {
        this.isObveFenEnabled = isObveFenEnabled;
    }

    public boolean isFacebookSupported()
    {
        return isFacebookSupported;
    }

    public void setFacebookSupported( boolean isFacebookSupported )
    {
        this.isFacebookSupported = isFacebookSupported;
    }

    public boolean isUpgrade()
    {
        return isUpgrade;
    }

    public void setUpgrade( boolean isUpgrade )
    {
        this.isUpgrade = isUpgrade;
    }

    public boolean isIxvebexEnabled()
    {
        return isIxvebexEnabled;
    }

    public void setIxvebexEnabled( boolean isIxvebexEnabled )
    {
        this.isIxvebexEnabled = isIxvebexEnabled;
    }

    public boolean hasFacebookLoggedInOnceBefore()
    {
        return hasFacebookLoggedInOnceBefore;
    }

    /**
     * Screens are filtered only as they are added to the group, so changing a flag afterwards
     * neither adds nor removes screens.
     */
    public void setHasFacebookLoggedInOnceBefore( boolean hasFacebookLoggedInOnceBefore )
    {
        this.hasFacebookLoggedInOnceBefore = hasFacebookLoggedInOnceBefore;
    }
}
