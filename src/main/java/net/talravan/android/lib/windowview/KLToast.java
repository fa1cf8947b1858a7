/*
 * Puts a small popup at the centre of the activity's window as soon as an instance is built, sized
 * from the display and filled from the common_toastview layout. Because init does all the work,
 * both the constructor and showToast display the popup at once. show() only sets the text view
 * visible again and does not reopen the popup.
 */
package net.talravan.android.lib.windowview;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvirix.shuanglu.R;

public class KLToast {
	private TextView tv;
	private Context mContext;
	
	public KLToast(Context context) {
		mContext = context;
		init();
	}
	private void init() {
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		WindowManager windowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		int Height = displayMetrics.heightPixels;
		int Width = displayMetrics.widthPixels;

		final PopupWindow popupWindow = new PopupWindow(mContext);

		// The popup takes a third of the screen width and a fifth of its height, so a 1080 by 1920
		// display gives a 360 by 384 pixel popup.
		int zoomWidth = Width / 3;
		int zoomHeight = Height / 5;
		popupWindow.setWidth(zoomWidth);
		popupWindow.setHeight(zoomHeight);

		View popupWindow_view = layoutInflater.inflate(
				R.layout.common_toastview, null, false);
		tv = (TextView) popupWindow_view.findViewById(R.id.txt_toast);
		tv.setText("哈哈哈哈");
		popupWindow.setContentView(popupWindow_view);

		popupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(
				R.drawable.bg_round_red20));
		popupWindow.setOutsideTouchable(false);// 不允许非弹窗区域点击

		// Because the popup is not focusable, key events keep going to the activity underneath it.
		popupWindow.setFocusable(false);

		// Anchored to the activity's window, so mContext must be an Activity.
		View decorView = ((Activity) mContext).getWindow().getDecorView();
		popupWindow.showAtLocation(decorView, Gravity.CENTER, 0, 0);
	}
	public static KLToast showToast(Context context){
		return new KLToast(context);
	}
	
	public void show(){
		tv.setVisibility(View.VISIBLE);
	}
}
