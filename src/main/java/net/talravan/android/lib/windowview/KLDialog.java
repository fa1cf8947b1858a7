/*
 * Wraps an Android Dialog whose style, layout and view ids are looked up by name through
 * WvGetResource, using the kl_dialog layout. The constructor builds the dialog and keeps its
 * Window, and each setter then finds a view in that window by id name, usually makes it visible,
 * fills it and returns this so calls can be chained before show(). The title, message, cancel and
 * negative views and their divider lines appear only when their setter runs. The sure button is
 * only relabelled, so its visibility stays as the layout defines it.
 */
package net.talravan.android.lib.windowview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.talravan.android.lib.tool.WvGetResource;

public class KLDialog {
	private Dialog dialog;
	private Window window;
	private Context mCon;

	public KLDialog(Context context) {
		mCon = context;
		dialog = new Dialog(context,
				WvGetResource.getIdByName(context, "style", "dialog"));
		dialog.setContentView(WvGetResource.getIdByName(context, "layout",
				"kl_dialog"));
		window = dialog.getWindow();
	}

	public void cancel() {
		dialog.cancel();
	}

	public void setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
	}

	public KLDialog setCanselButton(String text, android.view.View.OnClickListener onClick) {
		
		// The divider beside the sure button is revealed together with the cancel button, so that
		// divider appears only when a second button is added.
		View line = window.findViewById(WvGetResource.getIdByName(mCon, "id", "dialog_sure_line"));
		line.setVisibility(View.VISIBLE);
		TextView tvCancel = (TextView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "dialog_cancel"));
		tvCancel.setVisibility(View.VISIBLE);
		tvCancel.setText(text);
		tvCancel.setOnClickListener(onClick);
		return this;
	}
	
	public KLDialog setMessage(CharSequence message) {
		TextView tv = (TextView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "dialog_message"));
		tv.setVisibility(View.VISIBLE);
		tv.setText(message);
		return this;
	}

	/**
	 * 左侧选项
	 */
	public KLDialog setNegativeButton(String text, android.view.View.OnClickListener onlistener) {
		View line = window.findViewById(WvGetResource.getIdByName(mCon, "id", "dialog_negative_line"));
		line.setVisibility(View.VISIBLE);
		TextView tvNegative = (TextView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "dialog_negative"));
		tvNegative.setVisibility(View.VISIBLE);
		tvNegative.setText(text);
		tvNegative.setOnClickListener(onlistener);
		return this;
	}

	/**
	 * 右侧选项
	 */
	public KLDialog setSureButton(String text, android.view.View.OnClickListener onClick) {
		
		TextView right = (TextView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "dialog_sure"));
		right.setText(text);
		right.setOnClickListener(onClick);
		return this;
	}

	/**
	 * 右侧选项  字体颜色
	 */
	public KLDialog setSureButtonTextColor(String color) {
		
		TextView right = (TextView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "dialog_sure"));
		// Color.parseColor accepts strings such as "#FF0000" and throws IllegalArgumentException
		// for a string it cannot parse, so a bad colour fails here rather than at show().
		right.setTextColor(Color.parseColor(color));
		return this;
	}


	public KLDialog setTitle(CharSequence title) {
		TextView tv = (TextView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "dialog_title"));
		tv.setVisibility(View.VISIBLE);
		tv.setText(title);
		return this;
	}

	public void show() {
		dialog.show();
	}
}
