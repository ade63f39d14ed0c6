/*
 * Offers open and delete for a long-pressed row of the scan list. The row's own view is the
 * ScanListItem, which is taken from the context menu info. A choice closes the dialog and hands
 * the item to the adapter.
 */
package com.MeltaRa.view.dialog;

import android.content.Context;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.lists.ScanListDBAdapter;
import com.MeltaRa.lists.ScanListItem;

/**
 * The choices of a long-pressed row of My scans: open it again, or delete it.
 */
public class HistoryContextMenuDialog extends SLDialog implements View.OnClickListener {

	private ScanListDBAdapter mAdapter;
	private ScanListItem mItem;

	public HistoryContextMenuDialog(Context context, ScanListDBAdapter adapter, ContextMenu.ContextMenuInfo menuInfo) {
		super(context);
		setContentView(R.layout.history_context_menu);
		mAdapter = adapter;
		// menuInfo must be an AdapterContextMenuInfo whose target view is a ScanListItem, or this
		// cast throws ClassCastException.
		mItem = (ScanListItem) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView;
		((TextView) findViewById(R.id.history_menu_title)).setText(mItem.getTitleText());
		findViewById(R.id.history_menu_open).setOnClickListener(this);
		findViewById(R.id.history_menu_delete).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		dismiss();
		if (view.getId() == R.id.history_menu_delete) {
			mAdapter.onDeleteItem(mItem);
		} else {
			// Any click other than delete, so the open row, acts as a tap on the list row.
			mAdapter.onItemClick(mItem);
		}
	}
}
