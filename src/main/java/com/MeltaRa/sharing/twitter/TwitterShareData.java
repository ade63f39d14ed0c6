/*
 * A ShareData copy that also carries the composed tweet text; the constructor copies the image,
 * link, name, text and app page name.
 */
package com.MeltaRa.sharing.twitter;

import com.MeltaRa.sharing.ShareData;

public class TwitterShareData extends ShareData
{
	private String tweetText;
	
	public TwitterShareData(ShareData shareData){
		super();
		
		this.setImage(shareData.getImage());
		this.setLink(shareData.getLink());
		this.setName(shareData.getName());
		this.setText(shareData.getText());
		this.setAppPageName(shareData.getAppPageName());
	}
	
	public String getTweetText()
	{
		return tweetText;
	}
	
	public void setTweetText(String tweetText)
	{
		this.tweetText = tweetText;
	}
}
