package com.amobee.adsdk;

/**
 * Stand-in for the Amobee ad listener; the stand-in calls amobeeOnAdRecieved (spelled as the SDK
 * spells it).
 */
public interface IAmobeeListener {
	public void amobeeOnAdFailed(AmobeeAdPlaceholder placeholder);

	public void amobeeOnAdRecieved(AmobeeAdPlaceholder placeholder);

	public void amobeeOnError();

	public void amobeeOnLeavingApplication();

	public void amobeeOnOverlay();

	public void amobeeOnOverlayDismissed();
}
