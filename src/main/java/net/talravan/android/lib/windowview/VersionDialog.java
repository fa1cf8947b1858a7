/*
 * Drives an update prompt built from the vs_dialog layout, finding views by id name in the
 * dialog's Window, which the constructor keeps. The text setters skip null or empty input, which
 * leaves the layout's own text in place, and they return this for chaining. setMessage uses the
 * mustUp flag to choose between filling a single forced-update message view and filling a list of
 * inflated rows, one per line.
 */
package net.talravan.android.lib.windowview;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.talravan.android.lib.tool.WvGetResource;

public class VersionDialog {
	private Dialog dialog;
	private Window window;
	private Context mCon;

	public VersionDialog(Context context) {
		mCon = context;
		dialog = new Dialog(context, WvGetResource.getIdByName(context, "style", "dialog"));
		dialog.setContentView(WvGetResource.getIdByName(context, "layout", "vs_dialog"));
		window = dialog.getWindow();
	}

	public void cancel() {
		dialog.cancel();
	}

	public void setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
	}

	/**
	 * The text is not used; only the close icon gets the listener.
	 */
	public VersionDialog setCanselButton(String text, android.view.View.OnClickListener onClick) {
		
		ImageView ivClose = (ImageView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "vs_close_button"));
		ivClose.setOnClickListener(onClick);
		
		return this;
	}

	public VersionDialog setHint(String text) {
		// A null or empty hint is ignored rather than clearing the view's existing text.
		if (!TextUtils.isEmpty(text)) {
			TextView tvHint = (TextView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "vs_dialog_hint"));
			tvHint.setText(text);
		}
		return this;
	}
	
	public VersionDialog setMessage(String text, boolean mustUp) {
		// A null or empty message keeps what the layout already has.
		if (TextUtils.isEmpty(text)) {
			return this;
		}
		if (mustUp) {
			TextView tvMustMsg = (TextView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "vs_must_up_message"));
			tvMustMsg.setVisibility(View.VISIBLE);
			tvMustMsg.setText(text);
		} else {
			// one item view per line of the message
			String[] lines = text.split("\\n");
			LayoutInflater inflater = LayoutInflater.from(mCon);
			LinearLayout llContent = (LinearLayout) window.findViewById(WvGetResource.getIdByName(mCon, "id", "vs_ll_content"));
			// Clearing the list first means a second call replaces the rows instead of appending
			// to them.
			llContent.removeAllViews();
			for (String el : lines) {
				View itemView = inflater.inflate(WvGetResource.getIdByName(mCon, "layout", "vs_dialog_item_content"), null);
				TextView contentItem = (TextView) itemView.findViewById(WvGetResource.getIdByName(mCon, "id", "vs_item_content"));
				contentItem.setText(el);
				llContent.addView(itemView);
			}
		}
		return this;
	}
	
	public VersionDialog setSureButton(String text, android.view.View.OnClickListener onClick) {
		// The button's visibility stays as the layout sets it, and only its label and listener
		// change.
		TextView okButton = (TextView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "vs_true_button"));
		okButton.setText(text);
		okButton.setOnClickListener(onClick);
		return this;
	}
	
	public VersionDialog setTitle(String title) {
		if (!TextUtils.isEmpty(title)) {
			TextView tv = (TextView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "vs_title"));
			tv.setVisibility(View.VISIBLE);
			tv.setText(title);
		}
		return this;
	}
	
	public void show() {
		dialog.show();
	}
}
