/*
 * Shows a dialog that can't be dismissed by back or outside taps and hosts a PaintView sized from
 * the screen, with OK, clear and cancel buttons whose resources LoadResId looks up by name. OK
 * hands the PaintView bitmap to the listener only when its path is non-empty. Clear clears the
 * canvas and deletes the files in the app's external "signature" folder, and first passes the
 * image path to the AnyChat SDK when isInsertImg is set.
 */
package com.jalvirix.shuanglu.wiget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.soltetra.anychat.AnyChatCoreSDK;
import com.jalvirix.shuanglu.utils.LoadResId;

import java.io.File;

/**
 * 手写dialog
 */

public class WritePadDialog extends Dialog {

    private Context mContext;
    private Button mBtnOK;
    private Button mBtnClear;
    private Button mBtnCancel;
    private WriteDialogListener mWriteDialogListener;
    private FrameLayout mFrameLayout;
    private PaintView mPaintView;
    private LoadResId loadResId;
    private boolean isInsertImg;//是否直接插入签字图片
    private String path;//签字图片路径如果直接插图会用到
    private String rootPath;//签字图片路径，用于清空目录中的文件


    /**
     * 实例化WritePadDialog
     */
    public WritePadDialog(Context context, String path, boolean isInsertImg, WriteDialogListener writeDialogListener) {
        // The style is resolved by name with a new LoadResId, because the super call must come
        // before any field can be assigned.
        super(context,new LoadResId(context).getStyle("MyDialog"));
        mContext = context;
        mWriteDialogListener = writeDialogListener;
        this.path = path;
        this.isInsertImg = isInsertImg;
        loadResId = new LoadResId(context);
        // Folder whose regular files deleteDir removes each time clear is pressed.
        rootPath = context.getExternalFilesDir("signature").getAbsolutePath();
        setCancelable(false);
    }

    /**
     * 初始化控件
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(loadResId.getLayoutId("write_pad"));
        mFrameLayout = (FrameLayout) findViewById(loadResId.getId("tablet_view"));

        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

        // Leaves 80 dp of horizontal margin; for example, a 1080 px screen at density 3 gives 1080
        // - 240 = 840 px for the canvas.
        int newWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth() - dip2px(mContext.getApplicationContext(), 80);
        int widthPixels = mDisplayMetrics.widthPixels;
        int heightPixels = mDisplayMetrics.heightPixels;

        // The canvas gets the reduced width but the full screen height.
        mPaintView = new PaintView(mContext, newWidth, heightPixels, path, isInsertImg);
        mFrameLayout.addView(mPaintView);
        mPaintView.requestFocus();

        mBtnOK = (Button) findViewById(loadResId.getId("write_pad_ok"));
        mBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // An empty path from the PaintView means nothing usable was drawn, so the dialog
                // stays open and the listener isn't called.
                if(mPaintView.getPath().isEmpty()){
                    Toast.makeText(mContext,"请您先签名，谢谢。",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The listener runs before dismiss, while the PaintView is still attached.
                mWriteDialogListener.onPaintDone(mPaintView.getPaintBitmap());
                dismiss();
            }
        });

        mBtnClear = (Button) findViewById(loadResId.getId("write_pad_clear"));
        mBtnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs before the canvas is cleared and the folder emptied.
                if(isInsertImg){
                    insertImage(path);
                }
                mPaintView.clear();
                deleteDir();
            }
        });

        mBtnCancel = (Button) findViewById(loadResId.getId("write_pad_cancel"));
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

    }


    /**
     * 手写完成后完成后的回调接口
     */
    public interface WriteDialogListener {
        void onPaintDone(Object bitmap);
    }
    //清空签名路径中的文件
    private void deleteDir() {
        File dir = new File(rootPath);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            // Only plain files are deleted; subfolders and their contents are kept.
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    files[i].delete();
                }
            }
        }
    }


    //将dp值转换为像素值
    private int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel, so 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5 px.
        return (int) (dpValue * scale + 0.5f);
    }


    //通过AnyChat SDK选项146传入签字图片文件名
    private void insertImage(String fileName) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // aren't doubled again. A null name is concatenated as the text "null".
        String escapedName = fileName == null ? null : fileName.replace("\\", "\\\\").replace("\"", "\\\"");
        String strjson = "{\"recordindex\":1,\"filename\":\"" + escapedName + "\"}";
        AnyChatCoreSDK.SetSDKOptionString(146, strjson);
    }
}
