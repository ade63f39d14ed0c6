/*
 * Lists the titles of a scanned code's actions from the static data set by setActionData before
 * this screen starts, and runs the tapped one through the base list screen's executeAction.
 */
package com.MeltaRa;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.MeltaRa.BarcodeScanner.CodeActions.ActionData;
import com.MeltaRa.language.LanguageManager;
import com.MeltaRa.lists.CustomListActivityBase;
import com.MeltaRa.manager.SLFlurryManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The choices of a code that has several actions; a tap runs the chosen one.
 */
public class Menu extends CustomListActivityBase
{
	/**
	 * Static so that the caller can hand the data over before starting the activity; each new
	 * start shows whatever was set last.
	 */
	private static String mCodeTitle;
	private static ArrayList<ActionData> mActions;
	private static int mFirstIndex;

	@Inject private SLFlurryManager mFlurryManager;

	/**
	 * Kept for the next start of this screen; the entries before firstIndex are the reply's system
	 * actions and are not shown.
	 */
	public static void setActionData(String codeTitle, ArrayList<ActionData> actions, int firstIndex)
	{
		mCodeTitle = codeTitle;
		mActions = actions;
		mFirstIndex = firstIndex;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_code);

		((TextView) findViewById(R.id.menu_code_title)).setText(mCodeTitle != null ? mCodeTitle
				: LanguageManager.getInstance(this).getString(R.string.title_menu_code, LanguageManager.DEFAULT_MENU_CODE_TITLE));
		List<String> titles = new ArrayList<String>();
		// Skips the first mFirstIndex entries; for example, with five actions and firstIndex 2 the
		// list shows entries 2 to 4.
		for (ActionData action : mActions.subList(mFirstIndex, mActions.size()))
		{
			titles.add(action.getTitle());
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.menu_code_item, titles));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mFlurryManager.logPageView(SLFlurryManager.PAGE_MENU_CODE);
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id)
	{
		mFlurryManager.logEvent(SLFlurryManager.PAGE_MENU_CODE, SLFlurryManager.PARA_MENU_ITEM_POSITION, Integer.toString(position));
		// List positions start after the skipped entries, so position 0 maps back to mActions
		// index mFirstIndex, which is index 2 in the example above.
		executeAction(mActions.get(mFirstIndex + position));
	}
}
