/*
 * Formats a color int as an uppercase "#RRGGBB" string, dropping the alpha channel, so 0xFF0A80FF
 * becomes "#0A80FF".
 */
package com.MeltaRa.formats;

import android.graphics.Color;

public class SLColorFormatter 
{	
	public static String formatHexColorStringRGB(int colorValue)
	{
		String colorString = "#";

		colorString += formatHexComponet(Color.red(colorValue));
		colorString += formatHexComponet(Color.green(colorValue));
		colorString += formatHexComponet(Color.blue(colorValue));

		return colorString;
	}
	
	private static String formatHexComponet(int componentValue)
	{
		// toHexString gives one digit for values below 16, so the zero padding keeps every
		// component two characters wide, turning 10 into "0A".
		String componentColor = Integer.toHexString(componentValue).toUpperCase();

		if(componentColor.length() == 1)
		{
			componentColor = "0" + componentColor;
		}

		return componentColor;
	}
}
