/*
 * Builds an update helper in onCreate from a message, an icon, the current and newest version
 * names, a forced-update flag, a threshold, a download address and an app name. Clicking the
 * update view runs the helper's automatic check, and destroying the activity calls its onExitApp
 * cleanup.
 */
package com.ixnoren;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.quatenex.tools.VsOption;
import com.quatenex.tools.VsTools;
import com.jalvirix.shuanglu.R;

public class MainActivity extends Activity {
	private VsOption vop;
	private int num = 0;
	/**
	 * Turns failures into a toast of the exception message, and announces a finished download with
	 * a toast after the base callback runs.
	 */
	private VsOption.VersionUpdateListener listener = new VsOption.VersionUpdateListener() {
		
		@Override
		public void onError(Exception e) {
			VsTools.showToast(MainActivity.this, e.getMessage());
		}
		@Override
		public void onComplete(boolean isMustUpdate) {
			super.onComplete(isMustUpdate);
			VsTools.showToast(MainActivity.this, "下载完成");
		}
		
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sdk_main);
		
		vop = new VsOption(
				this, //上下文
				"当前版本过低，已不再维护，\n快来体验新版本吧！\n不升级不可以用", //更新内容
				R.drawable.bg, //下载提示显示图标
				"3.7.0",//当前版本号
				"3.7.3",//最新版本号
				true, //是否强制更新
				false,
				2, //超过该版本号显示更新提示
				"http://download.example/app/download?b=com.example.app",//下载路径
				"示例应用");//apk名称
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		VsOption.onExitApp(this);
	}
	
	/**
	 * Click handler with the View signature; it relies on vop having been built in onCreate.
	 */
	public void onUpdateClick(View view){
		vop.autoUpdate(listener);
	}
}
