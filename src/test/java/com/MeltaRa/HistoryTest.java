/*
 * Tests the History list of My scans. scan sends a lookup to the resolver, which adds it to the
 * server's history; pendingScan writes a failed lookup straight into ScanListDBManager.
 * openHistory goes through the Hub's tile, gives History window focus to start the server fetch,
 * and waits for the fetch to end and the rows to show. The tests then check titles, taps, long
 * presses and delete-all against ResolverServer.requests(), whose indexes depend on order: each
 * scan, then the history fetch, then later calls.
 */
package com.MeltaRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.lists.ListDBAdapter;
import com.MeltaRa.lists.ScanListDBManager;
import com.MeltaRa.network.NetworkClient;
import com.MeltaRa.lists.ScanListItem;
import com.MeltaRa.sharing.ShareButton;
import com.MeltaRa.sharing.ShareDialog;
import com.MeltaRa.view.dialog.HistoryContextMenuDialog;
import com.MeltaRa.view.dialog.SLAlertDialog;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ResolverServer;

/** My scans: the server's history with the pending scans, re-resolving a row, deleting rows. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private ActivityController<History> mController;
	private History mHistory;

	@Before
	public void setUp() {
		AppTestSupport.reset();
	}

	/** A lookup sent as the scanner sends it; the resolver adds it to the user's history. */
	private static void scan(String code) throws Exception {
		// Source "scan" in the fourth argument; opening and closing the stream is enough for the
		// request to reach the server and be logged.
		new URL(SDKManager.getInstance(RuntimeEnvironment.getApplication())
				.getBarcodeResolverUrl(code, "qr", null, "scan")).openStream().close();
	}

	/** A failed lookup, stored as MeltaRa.onDecodeResultReturn stores it. */
	private static void pendingScan(String code, String btype) {
		ScanListDBManager db = ScanListDBManager.getInstance(RuntimeEnvironment.getApplication());
		// The database is opened by name before the insert.
		db.open("scan_history_db");
		// The stored URL, built with source "pending", is what a tap later sends;
		// tapResolvesPendingScanAndRunsItsAction checks it by source=pending.
		db.insertPendingScanRecord(code, SDKManager.getInstance(RuntimeEnvironment.getApplication())
				.getBarcodeResolverUrl(code, btype, null, "pending"));
	}

	/** Opens My scans from the Hub's tile; the window's focus fetches the server's list. */
	private void openHistory(int rows) throws Exception {
		Hub hub = Robolectric.buildActivity(Hub.class).setup().get();
		hub.findViewById(R.id.hub_myscans).performClick();
		// StartTest.next gives the intent the Hub started for History.
		Intent intent = StartTest.next(hub, History.class);
		mController = Robolectric.buildActivity(History.class, intent).setup();
		// Window focus, not create, starts the server fetch.
		mHistory = mController.windowFocusChanged(true).get();
		// The fetch is over once the list's client has had the resolver's reply; a tap before then would take it.
		Field field = ListDBAdapter.class.getDeclaredField("mNetworkClient");
		field.setAccessible(true);
		NetworkClient client = (NetworkClient) field.get(mHistory.getListAdapter());
		// Both must hold: the client is also idle before the fetch starts, so the logged history
		// request shows it did start.
		AppTestSupport.waitFor(() -> !client.isNetWorkInProgress()
				&& ResolverServer.requests().stream().anyMatch(request -> request.contains("action=history")));
		waitForRows(rows);
	}

	private void waitForRows(int rows) throws Exception {
		// The adapter count changes before the list lays out its children, and row() reads
		// children, so both are waited for.
		AppTestSupport.waitFor(() -> mHistory.getListAdapter().getCount() == rows
				&& mHistory.getListView().getChildCount() == rows);
	}

	private ScanListItem row(int position) {
		// A child's index equals its position only while every row is on screen, as with the few
		// rows here.
		return (ScanListItem) mHistory.getListView().getChildAt(position);
	}

	/**
	 * Depth-first, each view before its children, so get(1) is the second match in layout order.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			find(((ViewGroup) view).getChildAt(i), type, found);
		}
		return found;
	}

	private static void confirm() {
		// Used for the delete confirmations, whose dialog is the latest one shown.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
	}

	@Test
	public void listShowsPendingScansThenServerHistoryNewestFirst() throws Exception {
		scan("tel:+15550100");
		scan("https://example.org/menu");
		pendingScan("SMSTO:5550123:hi", "qr");
		// Three rows: the two scans from the server and the one pending row.
		openHistory(3);

		// The pending row comes first, then server rows newest first: the https scan, made after
		// the tel scan, shows its host above it.
		assertEquals("SMSTO:5550123:hi", row(0).getTitleText());
		assertEquals("example.org", row(1).getTitleText());
		assertEquals("Phone +15550100", row(2).getTitleText());
		assertTrue(find(row(1), TextView.class, new ArrayList<>()).get(1).getText().length() > 0);
		// Requests 0 and 1 are the two scans, 2 the history fetch.
		assertTrue(ResolverServer.requests().get(2).contains("action=history"));
		// A pending row has no share data.
		assertNull(find(row(0), ShareButton.class, new ArrayList<>()).get(0).getShareData());
		// The pending icon is set after the rows appear, so it is waited for.
		AppTestSupport.waitFor(() -> find(row(0), ImageView.class, new ArrayList<>()).stream().anyMatch(icon ->
				icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.icon_pending));

		// The row's share button opens the share dialog with the row's data: e-mail shares its link.
		find(row(1), ShareButton.class, new ArrayList<>()).get(0).performClick();
		ShareDialog share = (ShareDialog) ShadowDialog.getLatestDialog();
		// This button starts a chooser; the mail inside carries a share link holding the barcode.
		share.findViewById(R.id.share_meltara).performClick();
		Intent mail = shadowOf(mHistory).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("/share?barcode=https"));
	}

	@Test
	public void tapResolvesPendingScanAndRunsItsAction() throws Exception {
		pendingScan("tel:+15550199", "qr");
		openHistory(1);

		// Position 0 and id 0 with the row's view, as a real tap would report.
		mHistory.getListView().performItemClick(row(0), 0, 0);
		AppTestSupport.waitFor(() -> shadowOf(mHistory).peekNextStartedActivity() != null);
		assertEquals("tel:+15550199", shadowOf(mHistory).getNextStartedActivity().getDataString());
		// Request 0 is the history fetch, request 1 the pending row's stored URL.
		assertTrue(ResolverServer.requests().get(1).contains("source=pending"));

		// Back on the list, the scan is a server row and no longer pending.
		mController.windowFocusChanged(true);
		AppTestSupport.waitFor(() -> row(0).getTitleText().equals("Phone +15550199"));
		assertEquals(1, mHistory.getListAdapter().getCount());
		assertEquals(0, ScanListDBManager.getInstance(mHistory).getTypeRecordCount(2));
	}

	@Test
	public void replyWithoutActionsKeepsPendingRowAndShowsError() throws Exception {
		// A code with type unknown, for which the resolver's reply holds no actions.
		pendingScan("12345", "unknown");
		openHistory(1);

		mHistory.getListView().performItemClick(row(0), 0, 0);
		AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof SLAlertDialog);
		TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title);
		assertEquals("Connection Error", title.getText().toString());
		// The pending row stays: the type-2 count is still 1 and its title is still the raw code.
		assertEquals(1, ScanListDBManager.getInstance(mHistory).getTypeRecordCount(2));
		assertEquals("12345", row(0).getTitleText());
	}

	@Test
	public void longPressDeletesServerRowThroughItsLinkAndPendingRowLocally() throws Exception {
		scan("tel:+15550100");
		scan("https://example.org/menu");
		pendingScan("SMSTO:5550123:hi", "qr");
		openHistory(3);

		// Row 1 is a server row; deleting it sends deletehistory as request 3, after the two scans
		// and the fetch.
		row(1).performLongClick();
		HistoryContextMenuDialog menu = (HistoryContextMenuDialog) ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.history_menu_delete).performClick();
		confirm();
		waitForRows(2);
		assertTrue(ResolverServer.requests().get(3).contains("action=deletehistory&"));
		assertEquals("Phone +15550100", row(1).getTitleText());

		// Row 0 is pending and goes only from the local database: the request count stays 4.
		row(0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.history_menu_delete).performClick();
		confirm();
		waitForRows(1);
		assertEquals(4, ResolverServer.requests().size());
		assertEquals("Phone +15550100", row(0).getTitleText());
	}

	@Test
	public void deleteAllEmptiesServerHistoryAndPendingScansAndShowsEmptyText() throws Exception {
		scan("tel:+15550100");
		pendingScan("SMSTO:5550123:hi", "qr");
		openHistory(2);

		// Delete all is in the options menu; it sends one deletehistoryall request, index 2 after
		// the scan and the fetch, and the empty view is shown.
		shadowOf(mHistory).clickMenuItem(R.id.delete_all);
		confirm();
		waitForRows(0);
		assertTrue(ResolverServer.requests().get(2).contains("action=deletehistoryall"));
		TextView empty = (TextView) mHistory.findViewById(android.R.id.empty);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(mHistory.getString(R.string.msg_history_empty_detail), empty.getText().toString());
	}

	@Test
	public void withResolverDownListShowsSavedRowsAndDeleteAllClearsPendingScans() throws Exception {
		// With the resolver down, the fetch fails and the saved rows are shown with a toast.
		ResolverServer.setDown(true);
		pendingScan("SMSTO:5550123:hi", "qr");
		openHistory(1);
		AppTestSupport.waitFor(() -> "Showing your saved history.".equals(ShadowToast.getTextOfLatestToast()));

		shadowOf(mHistory).clickMenuItem(R.id.delete_all);
		confirm();
		waitForRows(0);
		// The one request is the failed fetch; delete all with the server down clears the pending
		// row locally and sends nothing.
		assertEquals(1, ResolverServer.requests().size());
	}

	@Test
	public void historyReplyWithoutContentEndsTheFetchAndKeepsSavedRows() throws Exception {
		// A reply with no content must still end the fetch, or openHistory would wait until it
		// times out.
		ResolverServer.setNoContent(true);
		pendingScan("SMSTO:5550123:hi", "qr");
		openHistory(1);
		// The latest dialog is closed once the fetch has ended, and the pending row is still
		// listed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("SMSTO:5550123:hi", row(0).getTitleText());
	}
}
