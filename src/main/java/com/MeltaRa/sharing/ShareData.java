package com.MeltaRa.sharing;

/**
 * What a share sends: the link, its text, picture and name, and the screen it was shared from.
 */
public class ShareData {
	private String mLink;
	private String mAppPageName;
	private String mText;
	private String mImage;
	private String mName;

	/**
	 * Every field starts null and nothing is checked, so readers must allow null for any value,
	 * not only the image.
	 */
	public ShareData() {
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public String getAppPageName() {
		return mAppPageName;
	}

	public void setAppPageName(String appPageName) {
		mAppPageName = appPageName;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	/** Null when the share has no picture. */
	public String getImage() {
		return mImage;
	}

	public void setImage(String image) {
		mImage = image;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}
}
