/*
 * Downloads one file through the AnyChat core SDK and reports progress to a listener. The
 * constructor sets the SDK save path from the bean, and start sends a download command built from
 * the bean's fields. A poll then runs every second and asks the SDK for the status as JSON. It
 * stops at 100 percent, at an error code or on an exception. Listener calls are posted to a
 * Handler bound to the thread that built the object, so that thread needs a Looper.
 */
package com.soltetra.anychat.pptcontrol;

import android.os.Handler;
import android.util.Log;

import com.soltetra.anychat.AnyChatCoreSDK;

import org.json.JSONObject;

public class AnyChatDownload {

    /* PPT核心SDK事件 */
    public static final int ANYCHAT_CORESDKEVENT_PPTHELPER = 31;
    /* SDK控制命令ID号 */
    /* 查询PPT文件列表	*/
    public static final int ANYCHAT_SERVERQUERY_PPTFILEINFO = 10;

    /* ppt文件类型(doc也属于该类型) */
    public static final int BRPPT_FILETYPE_PPT = 0x0001;
    /* 视频文件 */
    public static final int BRPPT_FILETYPE_VIDEO = 0x0002;
    /* 音频文件(支持格式见接口文档)*/
    public static final int BRPPT_FILETYPE_AUDIO = 0x0003;
    /* 公共zip文件，只做下载处理，不解压 */
    public static final int BRPPT_FILETYPE_COMMZIP = 0x0004;

    /*下载控制码*/
    /* 下载 */
    public static final int BRPPT_FILECTRL_DOWNLOAD = 0x0001;
    /* 停止下载	 */
    public static final int BRPPT_FILECTRL_CANCEL = 0x0002;
    /* 删除 */
    public static final int BRPPT_FILECTRL_DELETE = 0x0004;

    /* 输出信息码*/
    /* 文件下载底层状态信息 */
    public static final int BRPPT_FILEINFO_DOWNLOAD_STATUS = 0x0001;
    /* ppt目录详细信息 */
    public static final int BRPPT_FILEINFO_PPTDETAILS = 0x0002;

    /**
     * Static, so each new instance reassigns the SDK reference that every instance uses.
     */
    private static AnyChatCoreSDK anyChatCoreSDK;

    //一个被监听对象；
    private DowloadBean downloadBean;

    //监听
    private AnyChatDownloadEvent downloadEvent;

    //主要更新UI的handler；
    private Handler handler;

    public AnyChatDownload(DowloadBean downloadBean, AnyChatDownloadEvent downloadEvent) {
        this.downloadBean = downloadBean;
        this.downloadEvent = downloadEvent;
        // Handler() binds to the calling thread's Looper; both the polling and the listener
        // callbacks run there.
        handler = new Handler();
        anyChatCoreSDK = AnyChatCoreSDK.getInstance(null);
        String savePathJson = "{\"savepath\":\"" + downloadBean.getSavepath() + "\"}";
        // 设置下载保存路径
        anyChatCoreSDK.SDKControl(90, savePathJson);
    }

    /**
     * Returns the SDK's raw reply to the download command; progress reaches the caller only
     * through the listener.
     */
    public String start() {
        //下载
        String downloadJson = "{\"ctrlcode\":" + BRPPT_FILECTRL_DOWNLOAD + ",\"fileid\":\"" + downloadBean.getFileid() +
                "\", \"fileurl\":\"" + downloadBean.getFileurl() +
                "\",\"filemd5\":\"" + downloadBean.getFilemd5() +
                "\",\"filetype\":\"" + downloadBean.getFiletype() + "\"}";

        String downloadCode = anyChatCoreSDK.SDKControl(
                91,
                downloadJson);

        Log.e("CMD", "json" + downloadJson);

        // The first status check comes one second after the command, so the listener hears nothing
        // before then.
        handler.postDelayed(downloadRunnable, 1 * 1000);
        return downloadCode;
    }

    /**
     * Posts instead of calling directly, so a callback fired from the poll runs after the current
     * poll step ends, on the handler's thread.
     */
    private void callbackProgress(final AnyChatDownloadEvent downloadEvent, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloadEvent.onProgress(progress);
            }
        });
    }

    private void callbackFinish(final AnyChatDownloadEvent downloadEvent, final String pptDetail) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloadEvent.onFinish(pptDetail);
            }
        });
    }

    private void callbackError(final AnyChatDownloadEvent downloadEvent, final int errorCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloadEvent.onError(errorCode);
            }
        });
    }

    //每秒轮询下载状态，回调进度、完成或错误
    private Runnable downloadRunnable = new Runnable() {
        public void run() {
            try {
                // The status reply is JSON; a missing errorcode makes getInt throw, which lands in
                // the catch below.
                String statusjson = getStatus(downloadBean.getFileid());

                JSONObject jsonObj = new JSONObject(statusjson);
                int errorcode = jsonObj.getInt("errorcode");
                if (0 == errorcode) {//沒有錯誤
                    // optInt gives 0 when progress is absent, so such a reply counts as still
                    // running; {errorcode:0, progress:40} yields onProgress(40) and another poll
                    // in 1000 ms.
                    int progress = jsonObj.optInt("progress");
                    if (100 == progress) {//下載完畢
                        // Polling ends here because this branch does not re-post; removeCallbacks
                        // also drops any queued copy of this runnable.
                        handler.removeCallbacks(downloadRunnable);
                        // On completion the listener gets the detail JSON from getInfo, not the
                        // status reply.
                        String finishjson = getInfo(downloadBean.getFileid());
                        callbackFinish(downloadEvent, finishjson);


                    } else {
                        callbackProgress(downloadEvent, progress);
                        handler.postDelayed(downloadRunnable, 1 * 1000);
                    }
                } else {//如果错误，停止轮询
                    callbackError(downloadEvent, errorcode);
                    handler.removeCallbacks(downloadRunnable);
                }
            } catch (Exception e) {
                // -2 marks any exception during polling, while nonzero SDK error codes are passed
                // on as received.
                callbackError(downloadEvent, -2);
                handler.removeCallbacks(downloadRunnable);
                e.printStackTrace();
            }
        }
    };


    /**
     * 下载控制接口
     *
     * @param fileid 下载文件id号
     * @return
     */
    public String cancel(String fileid) {
        String strJson = "{\"ctrlcode\":" + BRPPT_FILECTRL_CANCEL + ",\"fileid\":\"" + fileid
                + "\"}";
        // Polling is removed before the cancel command, so this object posts no further progress;
        // callbacks already posted can still arrive.
        handler.removeCallbacks(downloadRunnable);
        return anyChatCoreSDK.SDKControl(
                91, strJson);
    }

    /**
     * 删除控制接口
     *
     * @param fileid 删除文件id号
     * @return
     */
    public String delete(String fileid) {
        String strJson = "{\"ctrlcode\":" + BRPPT_FILECTRL_DELETE + ",\"fileid\":\"" + fileid
                + "\"}";

        return anyChatCoreSDK.SDKControl(
                91, strJson);
    }

    /**
     * 获取下载状态
     *
     * @param fileid 文件id
     * @return
     */
    public String getStatus(String fileid) {
        String strJson = "{\"infocode\":" + BRPPT_FILEINFO_DOWNLOAD_STATUS + ",\"fileid\":\""
                + fileid + "\"}";
        // Status and detail queries share this command id and differ only in infocode.
        return anyChatCoreSDK.SDKControl(92, strJson);
    }

    /**
     * 获取ppt文件详细信息
     *
     * @param fileid 文件id
     * @return
     */
    public String getInfo(String fileid) {
        String strJson = "{\"infocode\":" + BRPPT_FILEINFO_PPTDETAILS + ",\"fileid\":\""
                + fileid + "\"}";
        return anyChatCoreSDK.SDKControl(92, strJson);
    }

    /**
     * Callbacks arrive on the handler's thread; onFinish gets the detail JSON, and onError gets
     * either an SDK code or -2.
     */
    public interface AnyChatDownloadEvent {
        void onProgress(int progress);

        void onError(int errorCode);

        void onFinish(String json);
    }
}
