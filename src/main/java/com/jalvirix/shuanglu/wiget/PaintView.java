/*
 * Signature pad that keeps every stroke in one Path, shown on screen and also drawn into an
 * offscreen bitmap of the size given to the constructor. While a finger is down, a Timer fires
 * every 250 ms and posts a job to a private HandlerThread. That job scales the offscreen signature
 * and stamps it into the bottom-right corner of a 720x540 base picture, loaded from path or from
 * the nopic drawable when that file is absent. It writes the result as a timestamped file in the
 * app's signature folder and can also pass the file name to the SDK. Files already in that folder
 * are deleted at construction, and detaching the view stops the thread.
 */
package com.jalvirix.shuanglu.wiget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.View;

import com.soltetra.anychat.AnyChatCoreSDK;
import com.jalvirix.shuanglu.utils.LoadResId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class PaintView extends View
{
	private Path mPath;
	private Paint mPaint;
	private int screenWidth;
	private int screenHeight;
	private Paint mPaintsave;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private RectF mDirtyRect;
	private String path;
	private Handler mHandler;
	private String rootPath;
	//判断是否第一次启动
	private Boolean isFirst = true;
	//定义截取边距
	private int	CutWidth =0;
	private int CutHeight = 0;
	/** 判断是否插入图片 */
	private Boolean isInsertImg;

	/**
	 * Runs on mHandler's background thread, so each capture reads mBitmap while the UI thread may
	 * still be drawing strokes into it.
	 */
	Runnable mBackgroundRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			createSignFile(getPaintBitmap());
		}
	};

	Timer timer = null;
	myTimerTask task = null;
	String inpath = null;
	private float currentX;
	private float currentY;
	Canvas rcanvas = null;
	/**底板*/
	private static Bitmap bitmap = null;
	Bitmap ResultBitmap =null;
	private Context context;
	private LoadResId loadResId;

	public PaintView(Context context, int screenWidth, int screenHeight, String path, Boolean isInsertImg)
	{
		super(context);
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.path = path;
		this.context = context;
		this.isInsertImg = isInsertImg;
		init();
		// Pixel margins that keep the signature 5dp clear of the base picture's right and bottom
		// edges; only createSignFile reads them, so setting them after init is fine.
		CutWidth =  dip2px(context.getApplicationContext(),5);
		CutHeight =  dip2px(context.getApplicationContext(),5);
	}

	private void init()
	{
		loadResId = new LoadResId(context);
		rootPath = context.getExternalFilesDir("signature").getAbsolutePath();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(10);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.RED);
		
		mPaintsave = new Paint();
		mPaintsave.setAntiAlias(true);
		mPaintsave.setStrokeWidth(10);
		mPaintsave.setTextSize(10);
		mPaintsave.setStyle(Paint.Style.STROKE);
		mPaintsave.setColor(Color.RED);

		mPath = new Path();
		// Offscreen copy of the strokes, drawn with mPaintsave; this bitmap, not the screen, is
		// what gets saved.
		mBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
		mCanvas.drawColor(Color.TRANSPARENT);
		
		File file = new File(path);
		if (file.exists()) {
			bitmap = BitmapFactory.decodeFile(path).copy(Bitmap.Config.ARGB_8888, true);
		}else {
			bitmap = BitmapFactory.decodeResource(getResources(), loadResId.getDrawableId("nopic")).copy(Bitmap.Config.ARGB_8888, true);
		}
		
		// extractThumbnail centre-crops and scales to exactly 720x540, so the size math in
		// resizeImage and createSignFile always starts from that base.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 720, 540);
		
		// Removes plain files already in the signature folder; subfolders are kept.
		deleteDir();
		HandlerThread mthread = new HandlerThread("mythread");
		mthread.start();
		mHandler = new Handler(mthread.getLooper());
		mDirtyRect = new RectF();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawPath(mPath, mPaint);
	}

	/** 
	 * 按住移动，模拟笔刷效果
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float eventX = event.getX();
		float eventY = event.getY();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			
				isFirst = false;
				currentX = eventX;
				currentY = eventY;
				mPath.moveTo(currentX, currentY);
				// A fresh Timer and task are made for each gesture; the task fires at once and
				// then every 250 ms until ACTION_UP or ACTION_CANCEL.
				if (timer == null || task == null)
				{
					timer = new Timer();
					task = new myTimerTask();
					timer.schedule(task, 0, 250);
				}
				else
				{
					timer.schedule(task, 0, 250);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				currentX = eventX;
				currentY = eventY;
				// Batched historical points are joined with straight segments so fast strokes keep
				// their shape; the quadTo that follows has both control and end at the current
				// point, so it adds one more straight piece.
				final int historySize = event.getHistorySize();
				for (int i = 0; i < historySize; i++)
				{
					float historicalX = event.getHistoricalX(i);
					float historicalY = event.getHistoricalY(i);
					mPath.lineTo(historicalX, historicalY);
				}
				mPath.quadTo(currentX, currentY, eventX, eventY);
				mCanvas.drawPath(mPath, mPaintsave);// 刷新画布
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				
				currentX = eventX;
				currentY = eventY;
				// Because currentX and currentY were just set to the event position, the dirty
				// rect shrinks to the release point.
				resetDirtyRect(eventX, eventY);
				// A gesture ends on release or cancel. A cancelled Timer cannot be scheduled again,
				// so both are dropped and the next ACTION_DOWN creates new ones.
				timer.cancel();
				task.cancel();
				task = null;
				timer = null;
				break;
			default:
				break;
		}
		// Redraws the last dirty rect padded by 2.5 px on each side; DOWN and MOVE reuse the rect
		// left by the previous release.
		invalidate((int) (mDirtyRect.left - 2.5), (int) (mDirtyRect.top - 2.5), (int) (mDirtyRect.right + 2.5), (int) (mDirtyRect.bottom + 2.5));
		return true;
	}

	private void resetDirtyRect(float eventX, float eventY)
	{
		mDirtyRect.left = Math.min(currentX, eventX);
		mDirtyRect.right = Math.max(currentX, eventX);
		mDirtyRect.top = Math.min(currentY, eventY);
		mDirtyRect.bottom = Math.max(currentY, eventY);
	}

	public Bitmap getPaintBitmap()
	{
		return resizeImage(mBitmap,screenWidth,screenHeight);
	}


	public Path getPath()
	{
		return mPath;
	}
	/**
	 * 重新设定实例图片大小
	 * @param source
	 * @param width
	 * @param height
	 * @return 实例图片
	 */
	public static Bitmap resizeImage(Bitmap source, int width,int height) {  
        // Scales source to a quarter of the base picture's width and a sixth of its height,
        // whatever its own size: with the 720x540 base, a 1080x1920 signature is scaled by
        // 180/1080 and 90/1920 to 180x90.
        int srcWidth = source.getWidth();  
           
        int srcHeight = source.getHeight();  
           //底图
        int targetWidth = bitmap.getWidth()/4;
          //底图 
        int targetHeight = bitmap.getHeight()/6; 
           
        float scaleWidth=((float)targetWidth)/srcWidth;   
           
        float scaleHeight=((float)targetHeight)/srcHeight;   
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(source, 0, 0, srcWidth, srcHeight, matrix, true);
    }

	/**
	 * Empties the path and wipes the offscreen bitmap to transparent, so the next capture contains
	 * no signature.
	 */
	public void clear()
	{
		if (mCanvas != null)
		{
			mPath.reset();
			Paint paint = new Paint();
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			mCanvas.drawPaint(paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
			mCanvas.drawColor(Color.TRANSPARENT);
			invalidate();
		}
	}

	private class myTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			mHandler.post(mBackgroundRunnable);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Drops a queued capture that has not started; quitSafely lets messages already due finish
		// before the thread ends.
		mHandler.removeCallbacks(mBackgroundRunnable);
		mHandler.getLooper().quitSafely();
	}

	/**
	 * 保存处理的图片到sd卡
	 * @param mSignBitmap
	 */
	private void createSignFile(Bitmap mSignBitmap)
	{
		File file = null;
		File mdir =  new File(rootPath);
		FileOutputStream fos = null;
		ByteArrayOutputStream baos = null;
		try
		{
			// Each capture gets a new millisecond-stamped name, and inpath keeps the latest one.
			String path = rootPath + "/"+System.currentTimeMillis()+".png";
			inpath = path;
			file = new File(path);
			if(!mdir.exists())
			{
				try
				{
					mdir.mkdir();
				}catch(Exception e)
				{

				}
			}
			file = new File(path);
			fos = new FileOutputStream(file);
			baos = new ByteArrayOutputStream();
			
			ResultBitmap = Bitmap.createBitmap(bitmap);
			rcanvas = new Canvas(ResultBitmap);
			int  left,top =0;
			
			// 签名画在底图右下角
			left= ResultBitmap.getWidth()-mSignBitmap.getWidth()-CutWidth;
			top = ResultBitmap.getHeight()-mSignBitmap.getHeight()-CutHeight;
			// With CutWidth and CutHeight at 10 px (5dp at density 2) and a 180x90 signature, the
			// signature lands at left 720-180-10=530, top 540-90-10=440.
			rcanvas.drawBitmap(mSignBitmap,left,top, null);		
			
			// Compressed at quality 70 into memory first; the bytes are then written to the file
			// in one call.
			ResultBitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
			byte[] b = baos.toByteArray();
			if (b != null)
			{
				fos.write(b);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (fos != null)
				{
					// Only once the stream has opened: the optional SDK insert starts on its own
					// thread, then the composed bitmap is recycled and the file is closed.
					if(isInsertImg)
					{
						// The name of this save, taken before the next save replaces inpath.
						final String saved = inpath;
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								insertImage(saved);
							}
						}).start();
					}
					rcanvas = null;
					ResultBitmap.recycle();
					ResultBitmap = null;
					fos.close();
				}
				if (baos != null)
				{
					baos.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void deleteDir ()
	{
		File dir =  new File(rootPath);
		if(dir.exists())
		{
			File [] files =dir.listFiles ();
			for (int i = 0; i <files.length; i++)
			{
				if(files[i].isFile())
				{
					files[i].delete();
				}
			}
		}
	}


	private void insertImage(String filename)
	{
		// Builds a JSON string with record index 1 and the saved file path, and passes it as an
		// SDK string option.
		String plJsonStr = "{\"recordindex\":1,\"filename\":\"" + filename + "\"}";
		AnyChatCoreSDK.SetSDKOptionString(146, plJsonStr);
	}

	/** 根据手机的分辨率从 dp(虚拟像素) 的单位 转成为 px(像素) */
	private int dip2px(Context context, float dpValue)
	{
		// Adding 0.5 before truncating rounds to the nearest pixel: 5dp at density 1.5 gives
		// 7.5+0.5=8 px.
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
}
