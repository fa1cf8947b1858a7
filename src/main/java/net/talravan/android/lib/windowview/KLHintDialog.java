/*
 * Shows a hint dialog built from the kl_hint_dialog layout, whose icon and message stay as the
 * layout defines them until setIcon or setMessage reveals them. Both setters search the Window
 * kept by the constructor and return this, so they can be chained before show().
 */
package net.talravan.android.lib.windowview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import net.talravan.android.lib.tool.WvGetResource;

public class KLHintDialog {
	private Dialog dialog;
	private Window window;
	private Context mCon;


	public KLHintDialog(Context context) {
		mCon = context;
		dialog = new Dialog(context, WvGetResource.getIdByName(context, "style", "dialog"));
		dialog.setContentView(WvGetResource.getIdByName(context, "layout", "kl_hint_dialog"));
		window = dialog.getWindow();
	}

	public void cancel() {
		dialog.cancel();
	}

	public void setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
	}
	
	/**
	 * Takes no image and only reveals whatever icon the layout already defines.
	 */
	public KLHintDialog setIcon(){
		ImageView iconView = (ImageView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "dialog_hint_icon"));
		iconView.setVisibility(View.VISIBLE);
		return this;
	}
	public KLHintDialog setMessage(String message){
		TextView tv = (TextView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "dialog_hint_message"));
		tv.setVisibility(View.VISIBLE);
		tv.setText(message);
		return this;
	}
	

	public void show () {
		dialog.show();
	}
}
