/*
 * Starts camera and gallery intents, turns a picked image into a file path, and reads images back
 * scaled down so their longest side is at most MAX_SIDE. Reading is two-pass: bounds are decoded
 * first, sampleSize picks a power-of-two step from them, then pixels are decoded. copy and decode
 * take ownership of the streams they receive and close them.
 */
package com.jalvirix.shuanglu.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照、相册选图、图片读取与压缩
 */
public class ImageUtils {
    /** 图片最长边不超过此值 */
    private static final int MAX_SIDE = 1280;
    public static Uri cropImageUri;
    /**
     * Set by openCameraImage before the camera starts; only the latest capture is kept, for the
     * 5001 result to read.
     */
    public static Uri imageUriFromCamera;

    public interface CopyEvent {
        void onSuccess(File file);

        void onFailed(Exception e);
    }

    /**
     * 把 assets 中的 name 复制到 外部文件目录/logo/name
     */
    public static void CopyAssets(Context context, String name, CopyEvent event) {
        try {
            // An existing file of the same name is overwritten; the result is reported on the
            // calling thread.
            File file = new File(context.getExternalFilesDir("logo"), name);
            copy(context.getAssets().open(name), new FileOutputStream(file));
            event.onSuccess(file);
        } catch (IOException e) {
            event.onFailed(e);
        }
    }

    /**
     * 拍照，照片保存在 imageUriFromCamera，结果请求码 5001
     */
    public static void openCameraImage(Activity activity) {
        // Millisecond timestamps keep successive photos in separate files.
        File file = new File(activity.getExternalFilesDir("photo"), System.currentTimeMillis() + ".jpg");
        imageUriFromCamera = FileProvider.getUriForFile(activity, "com.jalvirix.shuanglu.fileprovider", file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUriFromCamera);
        // The grants let the camera app write the photo through this app's content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, 5001);
    }

    /**
     * 从相册选图，结果请求码 5002
     */
    public static void openLocalImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, 5002);
    }

    /**
     * 图片的文件路径；content:// 的图片先复制到缓存目录
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            // Named by the URI's hash, so picking the same image again reuses the same cache file;
            // the .jpg suffix is fixed whatever the image type.
            File file = new File(context.getCacheDir(), "img_" + Integer.toHexString(uri.toString().hashCode()) + ".jpg");
            copy(context.getContentResolver().openInputStream(uri), new FileOutputStream(file));
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 按显示需要缩小读取图片
     */
    public static Bitmap getBitmapFromUri(Activity activity, Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds pass: fills outWidth and outHeight without allocating pixels, and since
            // decode closes its stream, the second pass opens a new one.
            options.inJustDecodeBounds = true;
            decode(activity.getContentResolver().openInputStream(uri), options);
            options.inSampleSize = sampleSize(options);
            options.inJustDecodeBounds = false;
            return decode(activity.getContentResolver().openInputStream(uri), options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 读取并压缩图片为JPEG字节，用于上传；读取失败返回 null
     */
    public static byte[] getimage(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Same sampling as getBitmapFromUri, e.g. a 2000 px long side is read at 1000 px.
        options.inSampleSize = sampleSize(options);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // decodeFile returns null rather than throwing for a missing or undecodable file, so both
        // cases end here.
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG quality 80; the bitmap is recycled right away because only the bytes are returned.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
        bitmap.recycle();
        return baos.toByteArray();
    }

    private static int sampleSize(BitmapFactory.Options options) {
        int size = 1;
        // Doubles until the longest side fits, e.g. 4000x3000: 4000 and 2000 exceed 1280, 1000
        // does not, so 4; a failed bounds pass leaves -1 and gives 1.
        while (Math.max(options.outWidth, options.outHeight) / size > MAX_SIDE) {
            size *= 2;
        }
        return size;
    }

    private static Bitmap decode(InputStream in, BitmapFactory.Options options) throws IOException {
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            // Closes even when decoding throws, so each call needs a freshly opened stream.
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            // Callers hand both streams over; they are closed here on success and on failure.
            in.close();
            out.close();
        }
    }
}
