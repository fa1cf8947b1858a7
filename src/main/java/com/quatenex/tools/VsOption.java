/*
 * Decides whether to offer an app update, shows the update dialog and drives the APK download and
 * install. The constructor turns both version names into numbers once. autoUpdate or
 * showUpdataDialog(listener) then stores the listener and runs the private check. That check
 * either reports why no dialog appears or shows a dialog whose buttons lead to checkNet, downLoad
 * or exitApp. downLoad prefers the system download path and falls back to doUpdate, which streams
 * the file into install. Context, listener, progress dialog and last file are static, so the
 * static methods act on the last constructor call and the last listener passed.
 */
package com.quatenex.tools;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.quatenex.container.VsFileManager;
import com.quatenex.container.VsNotificationClick;
import com.quatenex.container.VsNotificationUtil;
import com.quatenex.container.VsReqInternet;

import java.io.File;
import java.io.InputStream;

import net.talravan.android.lib.windowview.KLDialog;
import net.talravan.android.lib.windowview.KLHintDialog;
import net.talravan.android.lib.windowview.VersionDialog;

/**
 * 更新提示工具
 * 
 */
public class VsOption
{
	/**
	 * One notification id is shared by the progress, completion and cancel calls here and in
	 * onExitApp.
	 */
	public static final int NOTIFICATION_ID = 550;
	/**
	 * Reasons passed to onUnShowDialog: NEVER_NOTIFY when the prompt limit for this version is
	 * used up, UNNEED_UPDATE when the new version is not above the current one.
	 */
	public static final int NEVER_NOTIFY = 1;
	public static final int UNNEED_UPDATE = 2;
	/**
	 * Tracks the download path in use: downLoad sets it false when it starts the system download,
	 * and doUpdate sets it back to true for the streamed download.
	 */
	public static boolean isOldDownLoad = true;
	public static boolean mIsPlay;
	public static boolean mIsMustUp;
	public static Context mContext;
	public static KLHintDialog processDialog;
	private int versionGap;
	private String mUpUrl;
	private String mNewVersion;
	private String mContent;
	private int mIconId;
	private int mHintNum;
	private String mFileName;
	public static VersionUpdateListener mListener;

	/**
	 * @param context
	 *            上下文
	 * @param content
	 *            更新内容
	 * @param iconId
	 *            通知栏图标
	 * @param nowVersion
	 *            当前版本名
	 * @param newVersion
	 *            新版本名
	 * @param isMustUp
	 *            是否必须升级
	 * @param autoInstall
	 *            必须升级时，点击确认后是否直接下载并关闭弹窗（且弹窗可取消）
	 * @param maxNum
	 *            自动检查时最多弹窗提示的次数
	 * @param downUrl
	 *            下载apk的链接
	 * @param fileName
	 *            文件名
	 */
	public VsOption( Context context, String content, int iconId, String nowVersion,
			String newVersion, boolean isMustUp, boolean autoInstall, int maxNum, String downUrl, String fileName )
	{
		mContext = context;
		mIconId = iconId;
		mNewVersion = newVersion;
		mContent = content;
		mUpUrl = downUrl;
		mIsMustUp = isMustUp;
		mIsPlay = autoInstall;
		mHintNum = maxNum;
		mFileName = fileName;
		// Zero or below means no update is offered; worked: new "2.0" and current "1.9.5" give
		// 2000000 - 1009005 = 990995, so the dialog path is taken.
		versionGap = verNameToNumber( newVersion ) - verNameToNumber( nowVersion );
	}

	/**
	 * 版本更新-自动检测，未达到提示次数上限时弹窗提醒升级
	 * 
	 * @param listener
	 *            更新监听类
	 */
	public void autoUpdate( final VersionUpdateListener listener )
	{
		mListener = listener;
		showUpdataDialog( false );
	}

	/**
	 * 版本更新-用户手动检测，总是弹窗提醒升级
	 * 
	 * @param listener
	 *            更新监听类
	 */
	public void showUpdataDialog( final VersionUpdateListener listener )
	{
		mListener = listener;
		showUpdataDialog( true );
	}

	/**
	 * 版本更新 判断是否需要弹窗提醒升级
	 * 
	 * @param isShowToast
	 *            是否为用户手动检测
	 */
	private void showUpdataDialog( boolean isShowToast )
	{
		// Clears any earlier update notification before deciding, so a stale one does not stay
		// visible.
		VsNotificationUtil.getInstance( mContext ).cancelNotifaction( NOTIFICATION_ID );
		if ( versionGap <= 0 )
		{
			if ( mListener != null )
				mListener.onUnShowDialog( UNNEED_UPDATE );
		}
		// 必须升级、用户手动检查、提示次数未达上限时，都需要弹窗提醒
		else if ( mIsMustUp || isShowToast || isNeedUpdate() )
		{
			final VersionDialog dialog = new VersionDialog( mContext );
			dialog.setTitle( "最新版本v" + mNewVersion + ",更新内容：" );
			dialog.setMessage( mContent, false )
					.setSureButton( 
							mContext.getString( VsGetResource.getIdByName( mContext, "string", "update_button_content" ) ),
							new View.OnClickListener() {
								@Override
								public void onClick( View v )
								{
									// An optional update goes through the network check; a forced
									// update with autoInstall downloads and closes the dialog; a
									// forced update without it shows a non-cancelable progress
									// dialog, closes this one and then downloads.
									if ( !mIsMustUp )
										checkNet( dialog );
									else if ( mIsPlay )
									{
										downLoad();
										dialog.cancel();
									}
									else
									{
										processDialog = new KLHintDialog( mContext );
										processDialog.setMessage( "正在下载新版" ).setCancelable( false );
										processDialog.show();
										closeDialog( dialog );
										downLoad();
									}
								}
							} )
					.setCanselButton(
							mContext.getString( VsGetResource.getIdByName( mContext, "string", "later_button_content" ) ),
							new View.OnClickListener() {
								@Override
								public void onClick( View v )
								{
									if ( mListener != null )
									{
										mListener.onLaterUpdate();
									}
									// Declining a forced update ends the whole process through
									// exitApp, after the listener has been told.
									if ( mIsMustUp )
									{
										exitApp();
									}
									else
									{
										dialog.cancel();
									}
								}
							} );
			//必须更新禁止取消对话框
			if ( mIsMustUp && !mIsPlay )
			{
				dialog.setCancelable( false );
			}
			dialog.show();
		}
		else if ( mListener != null )
		{
			// Reached only when an update exists but the automatic check has used up its prompts
			// for this version.
			mListener.onUnShowDialog( NEVER_NOTIFY );
		}
	}

	/**
	 * Chooses by network type: the string "null" means no network and only shows a toast, wifi
	 * downloads at once, and any other type asks for confirmation first. The update dialog is
	 * closed in every case, even when nothing is downloaded.
	 */
	private void checkNet( final VersionDialog dialog )
	{
		String nettype = VsTools.getNetWorkType( mContext );
		if ( "null".equals( nettype ) )
		{
			Toast.makeText( mContext, "网络状态有问题哦", Toast.LENGTH_LONG ).show();
		}
		else if ( "wifi".equals( nettype ) )
		{
			downLoad();
		}
		else
		{
			final KLDialog netDialog = new KLDialog( mContext );
			netDialog.setMessage( "您现在使用的是移动网络，\n是否继续升级？" ).setCanselButton( "取消",
					new View.OnClickListener() {
						@Override
						public void onClick( View v )
						{
							netDialog.cancel();
						}
					} ).setSureButton( "继续", new View.OnClickListener() {
				@Override
				public void onClick( View v )
				{
					downLoad();
					netDialog.cancel();
				}
			} );
			netDialog.show();
		}
		dialog.cancel();
	}

	/**
	 * 下载文件
	 */
	private void downLoad()
	{
		if ( mListener != null )
		{
			mListener.onActionDown();
		}
		VsNotificationClick.isDownOk = false;
		try
		{
			// VsDownLoad.isOk picks the path: the system download when it reports true, the
			// streamed doUpdate otherwise.
			if ( VsDownLoad.isOk( mContext ) )
			{
				isOldDownLoad = false;
				VsTools.showToast( mContext, mContext.getString( VsGetResource.getIdByName( mContext, "string", "update_toast_content" ) ) );
				VsDownLoad download = new VsDownLoad( mContext );
				VsNotificationUtil.getInstance( mContext ).notifaction(
						NOTIFICATION_ID,
						mContext.getString( VsGetResource.getIdByName( mContext, "string", "notifaction_small_title" ) ),
						mFileName, mFileName + "新版", mIconId );
				download.startDown( "update", mFileName, mFileName, mUpUrl, false );
			}
			else
			{
				doUpdate( mUpUrl );
			}
		}
		catch ( Error | Exception throwable )
		{
			// Any Error or Exception from the system path, including the notification or download
			// setup, falls back to the streamed download.
			doUpdate( mUpUrl );
		}
	}

	/**
	 * Counts prompts per new version name in shared storage and returns true while the count is
	 * below mHintNum, saving the incremented count. With mHintNum 3: nothing stored saves 1, then
	 * 2, then 3, and the fourth call finds 3 and returns false. A stored value that does not parse
	 * counts as 0.
	 */
	private boolean isNeedUpdate()
	{
		String nowHintNum = (String) VsFileManager.loadShared( mContext, "hintNum", mNewVersion );
		int hintNum = 0;
		if ( !TextUtils.isEmpty( nowHintNum ) )
		{
			try
			{
				hintNum = Integer.parseInt( nowHintNum );
			}
			catch ( Exception e )
			{
			}
			if ( hintNum >= mHintNum )
			{
				return false;
			}
		}
		VsFileManager.saveShared( mContext, "hintNum", mNewVersion, hintNum + 1 + "" );
		return true;
	}

	/**
	 * 强制升级下得监听
	 */
	private void exitApp()
	{
		onExitApp( mContext );
		android.os.Process.killProcess( android.os.Process.myPid() );
		System.exit( 1 );
	}

	/**
	 * 下载更新的处理
	 */
	private void doUpdate( String updateUrl )
	{
		isOldDownLoad = true;
		VsNotificationUtil.getInstance( mContext ).notifaction(
				NOTIFICATION_ID,
				mContext.getString( VsGetResource.getIdByName( mContext, "string", "notifaction_small_title" ) ),
				mFileName, mFileName + "新版", mIconId );
		VsTools.showToast( mContext, mContext.getString( VsGetResource.getIdByName( mContext, "string", "update_toast_content" ) ) );
		VsReqInternet.getInputStream( updateUrl, new VsReqInternet.InternetCallback() {
			@Override
			public void loaded( int flag, String url, Object returnObj )
			{
				// Statuses at or above REQ_OK count as success; the old cached APK is deleted
				// before the stream is written to the same path and passed to install, which
				// reports a null result as an error.
				if ( flag >= VsReqInternet.REQ_OK )
				{
					VsFileManager.delSDFile( mContext, "cache/exampleapp.apk", 0 );
					VsOption.install( VsFileManager.saveSDFile( mContext, "cache/exampleapp.apk", (InputStream) returnObj, false, null ) );
				}
				else
				{
					String message;
					// A state error puts returnObj into the message; every other failure uses the
					// generic download error string.
					if ( flag == VsReqInternet.REQ_STATE_ERROR )
					{
						message = "状态错误" + returnObj + ",请重试";
					}
					else
					{
						message = mContext.getString( VsGetResource.getIdByName( mContext, "string", "down_toast_error" ) );
					}
					if ( mListener != null )
					{
						mListener.onError( new Exception( message ) );
					}
					VsNotificationUtil.getInstance( mContext ).cancelNotifaction( NOTIFICATION_ID );
				}
				// Runs after both outcomes, so the forced update's progress dialog is closed
				// either way.
				dimiseDialog();
			}
		}, "" );
	}

	/**
	 * 调用安装是否成功的判断
	 * 
	 * @param file
	 */
	public static void install( File file )
	{
		// Kept so the no-argument install can repeat the last attempt, including a null file.
		mFile = file;
		if ( file == null )
		{
			if ( mListener != null )
			{
				mListener.onError( new Exception( "下载失败，请重试" ) );
			}
			VsNotificationUtil.getInstance( mContext ).cancelNotifaction( NOTIFICATION_ID );
		}
		else
		{
			VsNotificationClick.isDownOk = true;
			VsNotificationUtil.getInstance( mContext ).changeProgress( NOTIFICATION_ID, "下载完成" );
			Intent install = new Intent( Intent.ACTION_VIEW );
			// NEW_TASK is needed because mContext need not be an Activity; the read grant lets the
			// installer open the FileProvider content URI.
			install.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION );
			// The provider must be registered under this authority: the package name plus
			// ".fileprovider".
			install.setDataAndType( FileProvider.getUriForFile( mContext, mContext.getPackageName() + ".fileprovider", file ), "application/vnd.android.package-archive" );
			mContext.startActivity( install );
		}
	}

	/**
	 * 关闭确认对话框
	 * 
	 * @param dialog
	 */
	private void closeDialog( VersionDialog dialog )
	{
		try
		{
			dialog.cancel();
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * 关闭进度条
	 */
	public static void dimiseDialog()
	{
		if ( processDialog != null )
		{
			processDialog.setCancelable( true );
			processDialog.cancel();
		}
	}

	/**
	 * 安装操作：直接提示安装，由内部调用
	 */
	public static void install()
	{
		install( mFile );
	}

	public static File mFile;

	/**
	 * 强制升级下得监听
	 */
	public static void onExitApp( Context mContext )
	{
		VsNotificationUtil.getInstance( mContext ).cancelNotifaction( NOTIFICATION_ID );
		new VsDownLoad( mContext ).downloadStop( "update" );
	}

	/**
	 * 将versionName转化为版本号
	 * 
	 * @param versionName
	 * @return
	 */
	private int verNameToNumber( String versionName )
	{
		// Returned for an empty name, where the loop never runs.
		int numberVersion = 3;
		// Dots become commas before splitting, so "1.2.3" yields parts 1, 2 and 3; parts after the
		// third are ignored.
		String[] list = versionName.replace('.', ',').split( "," );
		String versionNumber = "";
		// Three digits a part and missing parts as 0, so 1.10 is above 1.9 and 1.1 above 1.0.1.
		for ( int i = 0; i < 3 && !list[0].isEmpty(); i++ )
		{
			// Worked: "1.2" gives "001" + "002" + "000", parsed as 1002000. A part that is not a
			// number makes Integer.parseInt throw, which fails the constructor.
			versionNumber += String.format( "%03d", i < list.length ? Integer.parseInt( list[i] ) : 0 );
		}
		if ( !"".equals( versionNumber ) )
		{
			numberVersion = Integer.parseInt( versionNumber );
		}
		return numberVersion;
	}

	public static abstract class FileDownListener
	{
		public abstract void onUpdate( String path );
	}

	/**
	 * 回调处理
	 * 
	 */
	public static abstract class VersionUpdateListener
	{
		/**
		 * 稍后处理更新（点击后续更新）时回调
		 */
		public void onLaterUpdate()
		{
		}

		/**
		 * 执行下载时回调
		 */
		public void onActionDown()
		{
		}

		/**
		 * 拒绝更新操作（没弹出更新窗口）时回调 flag为原因 VsOption.UNNEED_UPDATE 不需要升级
		 * VsOption.NEVER_NOTIFY 不再提示升级
		 * 
		 * @param flag
		 */
		public void onUnShowDialog( int flag )
		{
		}

		/**
		 * 开始下载更新时回调
		 * 
		 * @param isMustUp
		 *            是否是强制更新
		 */
		public void onStart( boolean isMustUp )
		{
		}

		/**
		 * 下载完成时回调
		 * 
		 * @param isMustUp
		 */
		public void onComplete( boolean isMustUp )
		{
		}

		/**
		 * 更新出错时回调
		 * 
		 * @param exception
		 */
		public abstract void onError( Exception exception );

		/**
		 * 下载出错时回调
		 * 
		 * @param isMustUp
		 */
		public void onDownError( boolean isMustUp )
		{
		}

		public void onRejectUpdate()
		{
		}
	}
}
