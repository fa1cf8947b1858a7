/*
 * Shows and hides one indeterminate progress dialog, stored in VsOption's static processDialog and
 * shown on the activity held in VsOption.mAct.
 */
package com.valranex.tools;

import android.app.ProgressDialog;

public class VsLoadManager {
	private VsOption mVso;

	public VsLoadManager(VsOption vso){
		this.mVso = vso;
	}
	
	/**
	 * 开始加载
	 * @param msg 进度框标题
	 */
	public void startProgress(String msg){
		VsOption.processDialog = new ProgressDialog(VsOption.mAct);   
		VsOption.processDialog.setTitle(msg);
		VsOption.processDialog.setIndeterminate(true);
		VsOption.processDialog.show();
	}
	
	/**
	 * 取消进度条
	 */
	public void dismissProgress(){
		// Clearing the field turns repeat calls into no-ops.
		if(mVso!=null && VsOption.processDialog!=null){
			VsOption.processDialog.dismiss();
			VsOption.processDialog = null;
		}
	}
	
}
