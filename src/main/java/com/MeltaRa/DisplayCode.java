/*
 * Edits and shows the user's own contact card. At start the saved card string is parsed back into
 * the seven form fields, and a make tap formats the fields into a card, stores it in preferences
 * and encodes it as a QR bitmap. showCard keeps the card string and bitmap as shared state that
 * the save, share and print buttons read, and it enables those three buttons only while a bitmap
 * exists. Share hands its data to the share dialog statically before the dialog is shown.
 */
package com.MeltaRa;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.MeltaRa.coresdk.SDKManager;
import com.MeltaRa.device.ImageUtil;
import com.MeltaRa.encoder.QREncoder;
import com.MeltaRa.formats.MECardFormatter;
import com.MeltaRa.manager.SLFlurryManager;
import com.MeltaRa.manager.SLPreferenceManager;
import com.MeltaRa.print.epson.EpsonPrintActivity;
import com.MeltaRa.sharing.ShareData;
import com.MeltaRa.sharing.ShareDialog;
import com.MeltaRa.sharing.facebook.FacebookActivity;

import javax.inject.Inject;

/**
 * The user's own QR card: a contact card kept as a MECARD string, edited in a form and shown as a QR
 * code that can be saved to the gallery, shared or printed.
 */
public class DisplayCode extends MainFlowActivity implements FacebookActivity, View.OnClickListener {
	/**
	 * Side of the encoded bitmap in pixels, also passed to the print screen as the card width so
	 * both use one size.
	 */
	private static final int QR_SIZE = 300;
	private static final int DIALOG_SHARE = 1;
	/**
	 * Order matters: index i is both the i-th parsed card field and, through field(i), the i-th
	 * argument to the formatter.
	 */
	private static final int[] FIELD_IDS = { R.id.qrcard_fname, R.id.qrcard_lname, R.id.qrcard_phone, R.id.qrcard_email,
			R.id.qrcard_address, R.id.qrcard_company, R.id.qrcard_jobtitle };

	@Inject private SLFlurryManager mFlurryManager;
	private SLPreferenceManager mPreferenceManager;
	private String mCard;
	private Bitmap mQRCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_code);
		mPreferenceManager = SLPreferenceManager.getInstance(this);

		for (int id : new int[] { R.id.qrcard_make, R.id.qrcard_save, R.id.qrcard_share, R.id.qrcard_print }) {
			findViewById(id).setOnClickListener(this);
		}
		// Print is hidden, not just disabled, when the build turns it off; showCard still toggles
		// its enabled state.
		if (!mBuildConfigManager.isPrintCodeEnabled()) {
			findViewById(R.id.qrcard_print).setVisibility(View.GONE);
		}

		String[] fields = MECardFormatter.parse(mPreferenceManager.getQRCardData());
		if (fields != null) {
			for (int i = 0; i < FIELD_IDS.length; i++) {
				((EditText) findViewById(FIELD_IDS[i])).setText(fields[i]);
			}
			showCard(mPreferenceManager.getQRCardData());
		} else {
			// With no parsable card the image is cleared, and save, share and print stay disabled
			// until a card is made.
			showCard(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page name depends on whether a card exists, so a visit with no card counts as
		// creating and a visit with one counts as displaying.
		mFlurryManager.logPageView(mCard == null ? SLFlurryManager.PAGE_CREATE_QRCARD : SLFlurryManager.PAGE_DISPLAY_QRCARD);
	}

	private void showCard(String card) {
		mCard = card;
		mQRCode = card == null ? null : QREncoder.encodeQRCode(card, QR_SIZE, false);
		((ImageView) findViewById(R.id.qrcard_image)).setImageBitmap(mQRCode);
		for (int id : new int[] { R.id.qrcard_save, R.id.qrcard_share, R.id.qrcard_print }) {
			findViewById(id).setEnabled(mQRCode != null);
		}
	}

	private String field(int index) {
		return ((EditText) findViewById(FIELD_IDS[index])).getText().toString().trim();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.qrcard_make) {
			String card = MECardFormatter.format(field(0), field(1), field(2), field(3), field(4), field(5), field(6));
			// The formatter returned an empty string; nothing is stored, and the shown card stays
			// as it was.
			if (card.length() == 0) {
				// A card needs a name.
				((EditText) findViewById(R.id.qrcard_fname)).setError(getStringResource(R.string.msg_qrcard_name_required, "Please enter a name"));
				return;
			}
			mPreferenceManager.setQRCardData(card);
			mFlurryManager.logEvent(SLFlurryManager.EVENT_QRCARD_EDIT_SAVED);
			showCard(card);
		} else if (id == R.id.qrcard_save) {
			boolean saved = new ImageUtil(this).saveImageInGallery(mQRCode, getContentResolver());
			mFlurryManager.logQRcardSaveEvent(saved);
			Toast.makeText(this, saved ? getStringResource(R.string.msg_qrcard_saved, "QR card saved to the gallery")
					: getStringResource(R.string.msg_qrcard_save_failed, "Could not save the QR card"), Toast.LENGTH_SHORT).show();
		} else if (id == R.id.qrcard_share) {
			ShareData data = new ShareData();
			data.setText(mCard);
			data.setName((field(0) + " " + field(1)).trim());
			data.setLink(SDKManager.getInstance(new ContextWrapper(this)).getContentShareUrl(mCard, "qr"));
			data.setAppPageName(SLFlurryManager.PAGE_DISPLAY_QRCARD);
			// The data is set statically before showDialog, because onCreateDialog builds the
			// ShareDialog from the activity alone.
			ShareDialog.setShareData(data);
			showDialog(DIALOG_SHARE);
		} else if (id == R.id.qrcard_print) {
			mFlurryManager.logEvent(SLFlurryManager.EVENT_QRCARD_PRINT_PRESSED);
			Intent intent = new Intent(this, EpsonPrintActivity.class);
			intent.putExtra("QRCARD_DATA", mCard);
			intent.putExtra("QRCARD_WIDTH", QR_SIZE);
			startActivity(intent);
		}
	}

	@Override
	protected android.app.Dialog onCreateDialog(int id) {
		return id == DIALOG_SHARE ? new ShareDialog(this) : super.onCreateDialog(id);
	}
}
