/*
 * Builds a loading dialog from the kl_loading_dialog layout, with style and ids resolved by name
 * through WvGetResource. setTitle reveals and fills the title view in the kept Window and returns
 * this, so a title can be chained in before show(). cancel and setCancelable pass straight through
 * to the wrapped Dialog.
 */
package net.talravan.android.lib.windowview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import net.talravan.android.lib.tool.WvGetResource;

public class KLLoadingDialog {
	
	private Dialog dialog;
	private Window window;
	private Context mCon;
	
	public KLLoadingDialog(Context context) {
		mCon = context;
		dialog = new Dialog(context,
				WvGetResource.getIdByName(context, "style", "dialog"));
		dialog.setContentView(WvGetResource.getIdByName(context, "layout",
				"kl_loading_dialog"));
		window = dialog.getWindow();
	}

	public void cancel() {
		dialog.cancel();
	}

	public void setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
	}


	public KLLoadingDialog setTitle(String title) {
		TextView tv = (TextView) window.findViewById(WvGetResource.getIdByName(mCon, "id", "dialog_title"));
		tv.setVisibility(View.VISIBLE);
		tv.setText(title);
		return this;
	}

	public void show() {
		dialog.show();
	}

}
