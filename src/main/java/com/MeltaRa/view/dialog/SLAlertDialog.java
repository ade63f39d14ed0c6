package com.MeltaRa.view.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.MeltaRa.R;
import com.MeltaRa.SLActionCallback;

/**
 * The app's alert: a title, a message or a content view, and up to two buttons. A button runs its
 * callback, when it has one, and then dismisses the dialog, so callers rely on the dismiss listener.
 */
public class SLAlertDialog extends SLDialog {

	private TextView mTitle;
	private TextView mMessage;
	private FrameLayout mContent;

	public SLAlertDialog(Context context) {
		super(context);
		setContentView(R.layout.sl_alert_dialog);
		mTitle = (TextView) findViewById(R.id.dialog_title);
		mMessage = (TextView) findViewById(R.id.dialog_message);
		mContent = (FrameLayout) findViewById(R.id.dialog_content);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle.setText(title);
		// Each part is made visible only when it is set, so a part never set keeps the layout's
		// visibility.
		mTitle.setVisibility(View.VISIBLE);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
		mMessage.setVisibility(View.VISIBLE);
	}

	/** For long texts such as a URL: the end is cut after maxLines lines. */
	public void setMessageWithLineLimit(String message, int maxLines) {
		// The line limit stays on the message view, so a later setMessage is cut the same way.
		mMessage.setMaxLines(maxLines);
		mMessage.setEllipsize(TextUtils.TruncateAt.END);
		setMessage(message);
	}

	public void setContent(View content) {
		// Any earlier content view is replaced, so calling this again swaps the content rather
		// than adding to it.
		mContent.removeAllViews();
		mContent.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mContent.setVisibility(View.VISIBLE);
	}

	public void setPositiveButton(String label, SLActionCallback callback) {
		setButton(R.id.dialog_positive, label, callback);
	}

	public void setNegativeButton(String label, SLActionCallback callback) {
		setButton(R.id.dialog_negative, label, callback);
	}

	/**
	 * Setting the same button again replaces its label and its listener.
	 */
	private void setButton(int id, String label, final SLActionCallback callback) {
		Button button = (Button) findViewById(id);
		button.setText(label);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null callback gives a button that only closes the dialog.
				if (callback != null) {
					callback.onClick(v);
				}
				// The callback runs while the dialog is still showing; the dismiss comes after it.
				dismiss();
			}
		});
	}
}
