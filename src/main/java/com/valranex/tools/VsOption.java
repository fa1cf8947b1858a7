/*
 * Decides from two version names whether to offer an update, shows an update dialog, downloads the
 * new package and opens the system installer. isNeedUpdate turns both names into numbers with
 * verNameToNumber and filters by forced flag, threshold and a previously refused version. The
 * positive button then downloads either through VsDownLoad or, on old SDKs or any failure, through
 * doUpdate's stream download; both end in install. Activity, listener, file, progress dialog and
 * download mode are static, so the constructor must run first and the latest instance's activity
 * is used everywhere.
 */
package com.valranex.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.quatenex.container.VsNotificationUtil;
import com.quatenex.tools.VsGetResource;
import com.quatenex.tools.VsTools;
import com.valranex.container.VsDownLoad;
import com.valranex.container.VsFileManager;
import com.valranex.container.VsNotificationClick;
import com.valranex.container.VsReqInternet;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

public class VsOption {
	/**
	 * Overwritten by every constructor call; static methods such as install and onExitApp's
	 * callers depend on it.
	 */
	public static Activity mAct;
	public abstract static class VersionUpdateListener{
		/**开始拉取数据*/
		public void onStart(boolean isMustUpdate){}
		/**拉取数据失败*/
		public abstract void onError(Exception e);
		/**下载完成*/
		public void onComplete(boolean isMustUpdate){}
		/**下载失败*/
		public void onDownError(boolean isMustUpdate){}
		/**不显示更新对话框*/
		public void onUnShowDialog(){}
		/**点击更新后*/
		public void onActionDown(){}
		/**稍后更新*/
		public void onLaterUpdate(){}
		/**拒绝更新*/
		public void onRejectUpdate(){}
	}
	/**
	 * Together with mFile, holds the last install arguments, so that downLoadOk can repeat the
	 * install.
	 */
	public static VersionUpdateListener mListener;
	//通知栏下载提示id
	public static final int NOTIFICATION_ID = 550;
	//旧版本下载显示下载进度
	public static VsLoadManager loadManager;
	public static ProgressDialog processDialog;
	//代表旧版本自己下载
	public static boolean isOldDownLoad = true;
	private int mIconId;
	private String mNowV;
	private String mNewV;
	private String mContent;
	private String mUpUrl;
	private boolean mIsMustUp;
	private String mFileName;
	public static File mFile;

	/**
	 * Minimum difference between verNameToNumber values that prompts during an automatic check;
	 * for example, 3.7.0 to 3.7.3 gives 3007003 - 3007000 = 3, which prompts when this is 2.
	 */
	private int mAppNum;
	public VsOption(Activity act,int iconId,String nowV,String newV,String content,String upUrl,int appNum,boolean isMustUpdate,String fileName){

		this.mAct = act;
		this.mIconId=iconId;
		this.mNowV = nowV;
		this.mNewV = newV;
		this.mContent=content;
		this.mUpUrl=upUrl;
		this.mIsMustUp=isMustUpdate;
		this.mAppNum=appNum;
		this.mFileName=fileName;
		// Replaces the shared static manager, so dimiseDialog works only after a VsOption has been
		// built.
		loadManager=new VsLoadManager(this);
	}
	
	/**
	 * Silent check: no up-to-date toast, and both the threshold and a refused version can suppress
	 * the dialog.
	 */
	public void autoUpdate(VersionUpdateListener listener){
		showUpdataDialog(listener,false);
	}
	/**
	 * Manual check: shows a toast when already current and skips the threshold and refused-version
	 * filters.
	 */
	public void showUpdataDialog(VersionUpdateListener listener){
		showUpdataDialog(listener,true);
	}
	/**
	 * 是否更新为最新版本
	 * @param listener
	 * @param isShowToast
	 * @return
	 */
	private boolean isNeedUpdate(VersionUpdateListener listener,boolean isShowToast){
		boolean rt = false;
		
		int nVer = verNameToNumber(mNowV);
		int newVer = verNameToNumber(mNewV);
		if(nVer >= newVer){
			if(listener!=null) listener.onUnShowDialog();
			if(isShowToast){
				Toast.makeText(mAct, "已是最新版本,无需更新", Toast.LENGTH_SHORT).show();
			}
		}else{//需要更新版本
			// Read from the key that the refuse button writes mNewV to; when it holds an empty
			// string, suppression is skipped.
			String hasShowV = (String) VsFileManager.loadShared(mAct, "appInfo", "apkVersion");
			// A version the user refused is not offered again by silent checks until a different
			// newest version appears. Forced updates and manual checks ignore this.
			if(!mIsMustUp && !isShowToast && !"".equals(hasShowV) && verNameToNumber(hasShowV)==newVer){
				if(listener!=null) listener.onUnShowDialog();
			}else{
				if(mIsMustUp){//必升
					rt=true;
				}else if(newVer - nVer >= mAppNum || isShowToast){
					rt=true;
				}else{
					if(listener!=null) listener.onUnShowDialog();
					if(isShowToast){
						Toast.makeText(mAct, "已是最新版本,无需更新", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
		return rt;
	}
	
	private void showUpdataDialog(VersionUpdateListener listener,boolean isShowToast) {
		// Clears any earlier download notification before deciding, so an old progress entry does
		// not remain.
		VsNotificationUtil.getInstance(mAct).cancelNotifaction(NOTIFICATION_ID);
		if(isNeedUpdate(listener,isShowToast)){			
				AlertDialog dialog = new AlertDialog.Builder(mAct)
						.setTitle(mAct.getString(VsGetResource.getIdByName(mAct, "string", "update_title")))
						.setMessage("当前版本V"+mNowV+"，新版本V"+mNewV+"\n"+mContent)
						.setPositiveButton(mAct.getString(VsGetResource.getIdByName(mAct, "string", "update_button_content")), new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									int which) {
								if(listener!=null) listener.onActionDown();
								VsNotificationClick.isDownOk=false;
								// For a forced update, a non-cancelable progress dialog is shown
								// and the update dialog is kept on screen while the download runs.
								if(mIsMustUp){
									loadManager.startProgress(mAct.getString(VsGetResource.getIdByName(mAct, "string", "start_progress_title")));
									processDialog.setCancelable(false);
									keepDialog(dialog);
								}
								//最新版本启服务
								  try { if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB){
									  	isOldDownLoad=false;
									    VsTools.showToast(mAct,mAct.getString(VsGetResource.getIdByName(mAct, "string", "update_toast_content")));
										VsDownLoad downLoad=new VsDownLoad(mAct);
									    VsNotificationUtil.getInstance(mAct).notifaction(NOTIFICATION_ID, mAct.getString(VsGetResource.getIdByName(mAct, "string", "notifaction_small_title")), mFileName, mFileName+"新版", mIconId);//添加title
										downLoad.startDown(mAct,listener,"update",mFileName,mFileName,mUpUrl,false);
									}else{
										 doUpdate(listener,mUpUrl);
									  }
					            } catch (Error | Exception e) {
								 	doUpdate(listener,mUpUrl);
					            }
							}})
							.setNegativeButton(mAct.getString(VsGetResource.getIdByName(mAct, "string", "refuse_button_content")),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(listener!=null) listener.onRejectUpdate();
								// Refusing a forced update ends the process. Otherwise the refused
								// version is saved, so that isNeedUpdate hides it from later
								// silent checks.
								if(mIsMustUp){
									exitApp();
								}else{
									VsTools.showToast(mAct,mAct.getString(VsGetResource.getIdByName(mAct, "string", "refuse_toast_content")));
									HashMap<String, String> map= new HashMap<String, String>();
									map.put("apkVersion", mNewV);
									VsFileManager.saveShared(mAct, VsFileManager.xmlFile_appInfo,map);
									dialog.cancel();
								}
							}})
					.setNeutralButton(VsGetResource.getIdByName(mAct, "string", "later_button_content"), new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog,int which){
								if(listener!=null) listener.onLaterUpdate();
								// Unlike refusing, "later" saves nothing, so the next automatic
								// check prompts again.
								if(mIsMustUp){
									exitApp();
								}else{
									dialog.cancel();
								}
							}
					}).create();
				// For forced updates, the back key cannot dismiss the dialog, which leaves only
				// the three buttons.
				if(mIsMustUp){
					dialog.setCancelable(false);
				}
				dialog.show();
		}
	}
	
	/**
	 * 退出
	 */
	private void exitApp(){
		// Cancels the notification and stops the tagged download before the process is killed.
		onExitApp(mAct);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}

	/**
	 * 旧版下载
	 * @param listener
	 * @param updateUrl
	 */
	private void doUpdate(final VersionUpdateListener listener,String updateUrl) {
		// Marks the stream path as the active download mode, as opposed to the VsDownLoad path.
		isOldDownLoad=true;
		VsNotificationUtil.getInstance(mAct).notifaction(NOTIFICATION_ID, mAct.getString(VsGetResource.getIdByName(mAct, "string", "notifaction_small_title")), mFileName, mFileName+"新版", mIconId);//添加title
		VsTools.showToast(mAct,mAct.getString(VsGetResource.getIdByName(mAct, "string", "update_toast_content")));
		VsReqInternet.getInputStream(listener,updateUrl, new VsReqInternet.InternetCallback() {
			public void loaded(int flag, String url, Object returnObj) {
				if (flag>=VsReqInternet.REQ_OK){
					// Deletes any earlier cache/update.apk before saving the new stream. A null
					// result from saveSDFile reaches install, which reports it through onError.
					VsFileManager.delSDFile(mAct, listener, "cache/update.apk", 0);
					install(listener,VsFileManager.saveSDFile(mAct, listener, "cache/update.apk", (InputStream)returnObj, false));
				}else{
					VsNotificationUtil.getInstance(mAct).cancelNotifaction(NOTIFICATION_ID);
					VsTools.showToast(mAct, mAct.getString(VsGetResource.getIdByName(mAct, "string", "down_toast_error")));
				}
				// Runs on success and on failure, so a forced-update progress dialog always closes
				// when the request ends.
				dimiseDialog();
			}
		});
	}
	
	/** 安装和提示新版本完成*/
	public static void install(VersionUpdateListener listener,File f){
		mListener = listener;
		mFile = f;
		if(f==null){
			if(listener!=null) listener.onError(new Exception("没找到新版文件"));
			VsNotificationUtil.getInstance(mAct).cancelNotifaction(NOTIFICATION_ID);
		}else{
			VsNotificationClick.isDownOk = true;
			VsNotificationUtil.getInstance(mAct).changeProgress(NOTIFICATION_ID, "下载完成");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The authority is the package name plus ".fileprovider", which must match a declared
			// provider. The read grant lets the installer open the content URI.
			Uri uri=FileProvider.getUriForFile(mAct, mAct.getPackageName() + ".fileprovider", f);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			mAct.startActivity(intent);
		}
	}
	
	/**
	 * 提示下载完成
	 */
	public static void downLoadOk(){
		// Does nothing until install has run at least once.
		if(mListener!=null && mFile!=null){
			install(mListener, mFile);
		}
	}


	/**
	 * 版本号转为数字
	 * @param ver
	 * @return
	 */
	private int verNameToNumber(String ver){
		// Returned when the name has no parts, for example for an empty string, whose split yields
		// one empty element.
		int rt = 3;
		String[] vA = ver.replace('.',',').split(",");
		String vS = "";
		// Three digits a part and missing parts as 0, so 1.10 (001010000) is above 1.9
		// (001009000) and 1.1 above 1.0.1.
		for (int i=0; i<3 && !vA[0].isEmpty(); i++) {
			// Parts after the third are ignored. A non-numeric part makes parseInt throw.
			vS += String.format("%03d", i < vA.length ? Integer.parseInt(vA[i]) : 0);
		}
		if(!vS.isEmpty()){
			rt = Integer.parseInt(vS);
		}
		return rt;
	}
	
	/**
	 * 使进度条消失失效
	 * @param dialog
	 */
	private void keepDialog(DialogInterface dialog){
		try {
			// Sets the private mShowing field of the dialog's superclass to false through
			// reflection, so the automatic dismiss after a button click skips the dialog and it
			// stays visible. Failures are only printed.
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void dimiseDialog(){
		if(processDialog!=null){
			// Makes the dialog cancelable again before dismissal, because forced updates switched
			// that off.
			processDialog.setCancelable(true);
			loadManager.dismissProgress();
		}
	}
	/**
	 * Cancels the shared notification and stops the VsDownLoad task tagged "update". Both the
	 * activity's teardown and exitApp use it.
	 */
	public static void onExitApp(Activity context) {
		VsNotificationUtil.getInstance(context).cancelNotifaction(NOTIFICATION_ID);
		VsDownLoad downLoad = new VsDownLoad(context);
		downLoad.downloadStop("update");
	}

}
