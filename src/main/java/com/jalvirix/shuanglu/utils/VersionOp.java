/*
 * Asks the server whether a newer version exists and hands any update to VsOption. It runs either
 * in a manual mode with progress and feedback or in a silent automatic mode. getInstance lazily
 * creates one shared instance. toUpdate stores the activity in mAct, which the response callback
 * and the shared listener read later, so a newer call redirects their toasts to its own activity.
 * Server errors and network failures show a toast in both modes, while the up-to-date message
 * appears only in manual mode.
 */
package com.jalvirix.shuanglu.utils;

import android.app.Activity;
import android.content.Context;

import cn.talvador.playercommunity.legacy.lib.async.Async;

import com.google.gson.JsonObject;
import com.quatenex.tools.VsOption;
import com.jalvirix.shuanglu.R;
import com.jalvirix.shuanglu.net.OkHttpUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.talravan.android.lib.basic.tool.UtilLog;
import net.talravan.android.lib.basic.tool.UtilString;

public class VersionOp {
	private static VersionOp versionOp = null;
	static int newV = 0;
	/**
	 * Overwritten by every toUpdate call and read by vsUpListener, which is shared across calls.
	 */
	private Activity mAct;

	public static VersionOp getInstance() {
		if (versionOp == null)
			versionOp = new VersionOp();
		return versionOp;
	}

	/**
	 * This silent check shows no progress and no up-to-date toast, and it uses VsOption.autoUpdate
	 * instead of the dialog.
	 */
	public void autoUpdate(Activity act, final LoadManager loadManager) {
		toUpdate(act, loadManager, false);
	}

	public void toUpdate(Activity act, final LoadManager loadManager,
			final boolean showPro) {
		mAct = act;
		if (showPro) {
			loadManager.startProgress("正在获取最新版本信息");
		}
		// LinkedHashMap sends the two parameters in insertion order.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("terminalType", "android");
		params.put("currentVersion", getVerName(mAct));
		OkHttpUtils.getInstance().post(StringManager.api_versionInfo, params,
				new OkHttpUtils.BaseCallback<JsonObject>() {
					@Override
					public void onSuccess(JsonObject json) {
						if (showPro) {
							loadManager.dismissProgress();
						}
						int status = json.get("errorcode").getAsInt();
						if (status == 0) {
							// content is turned back into JSON text and parsed as a list of string
							// maps. Only its first element is read, and its versionMessage value
							// is itself JSON text that is parsed a second time.
							String jsonStr = json.get("content").toString();
							ArrayList<Map<String, String>> array = UtilString
									.getListMapByJson(jsonStr);
							if (array.size() > 0) {
								ArrayList<Map<String, String>> returnList = UtilString
										.getListMapByJson(array.get(0).get(
												"versionMessage"));
								Map<String, String> map = returnList.get(0);
								// isNewVersion "0" means the installed build is current; any other
								// value leads to the update offer.
								if (map.get("isNewVersion").equals("0")) {
									if (showPro)
										Tools.showToast(mAct, "已是最新版本！");
								} else {
									
									String nowNum = getVerName(mAct);
									String newNum = map.get("versionNumber");
									String content = map
											.get("versionDescrible");
									String updateUrl = map.get("versionUrl");
									boolean isMustUpdate = false;
									// isMandatoryUpgrade "1" makes the update mandatory and other
									// numbers leave it optional. A non-numeric value makes
									// parseInt throw.
									int appNum = Integer.parseInt(map
											.get("isMandatoryUpgrade"));
									if (appNum == 1) {
										isMustUpdate = true;
									}
									boolean isPlay = false;
									int hintNum = 2;
									VsOption vop = new VsOption(act, content,
											R.drawable.ic_launcher, nowNum,
											newNum, isMustUpdate, isPlay,
											hintNum, updateUrl,
											mAct.getString(R.string.app_name));
									// Manual checks show VsOption's update dialog and automatic
									// checks call autoUpdate; both report through vsUpListener.
									if (showPro)
										vop.showUpdataDialog(vsUpListener);
									else
										vop.autoUpdate(vsUpListener);
								}
							} else {
								if (showPro)
									Tools.showToast(mAct, "已是最新版本！");
							}
						} else {
							Tools.showToast(mAct, "获取新版本错误，请稍后再试");
						}
					}

					@Override
					public void onFailure(Exception e) {
						// The progress dialog is closed first in both callbacks, before any toast.
						if (showPro) {
							loadManager.dismissProgress();
						}
						Tools.showToast(mAct, "获取新版本错误，请稍后再试");
					}

				});
	}

	/**
	 * Only onError adds behavior; every other override just calls the default implementation.
	 */
	private VsOption.VersionUpdateListener vsUpListener = new VsOption.VersionUpdateListener() {
		@Override
		public void onComplete(boolean isMustUpdate) {
			super.onComplete(isMustUpdate);
		}

		@Override
		public void onError(final Exception e) {
			// The toast is posted to the UI thread, so onError can be called from any thread.
			Async.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Tools.showToast(mAct, e.getMessage());
				}
			});
		}

		@Override
		public void onDownError(boolean isMustUpdate) {
			super.onDownError(isMustUpdate);
		}

		@Override
		public void onStart(boolean isMustUpdate) {
			super.onStart(isMustUpdate);
		}

		@Override
		public void onUnShowDialog(int flag) {
			super.onUnShowDialog(flag);
		}

		@Override
		public void onActionDown() {
			super.onActionDown();
		}

		@Override
		public void onLaterUpdate() {
			super.onLaterUpdate();
		}

		@Override
		public void onRejectUpdate() {
			super.onRejectUpdate();
		}

	};

	/**
	 * 获取版本名
	 */
	public static String getVerName(Context context) {
		// This value is returned when the package info cannot be read, and the exception is
		// reported through UtilLog.
		String verName = "0.0.0";
		try {
			verName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			UtilLog.reportError("版本号获取异常", e);
		}
		return verName;
	}

}
