/*
 * Stores string settings in private SharedPreferences files. Reads, writes and deletes files in a
 * folder named after the package on external storage, taking paths relative to that folder, which
 * sdFile resolves.
 */
package com.valranex.container;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.valranex.tools.VsOption;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * SharedPreferences helpers, and files under the app's folder on external storage (getSdCardDir).
 */
public class VsFileManager
{
	public static String xmlFile_appInfo = "appInfo";

	/** 读取配置，没有时返回"" */
	public static Object loadShared( Context context, String file, String key )
	{
		return context.getSharedPreferences( file, Context.MODE_PRIVATE ).getString( key, "" );
	}

	public static void saveShared( Context context, String file, Map<String, String> map )
	{
		SharedPreferences.Editor editor = context.getSharedPreferences( file, Context.MODE_PRIVATE ).edit();
		for ( Map.Entry<String, String> e : map.entrySet() )
			editor.putString( e.getKey(), e.getValue() );
		editor.commit();
	}

	/** 应用在外部存储根目录下的文件夹（相对路径，以"/"结尾） */
	public static String getSdCardDir( Context context )
	{
		return context.getPackageName() + "/";
	}

	public static boolean delSDFile( Context context, VsOption.VersionUpdateListener listener, String path, int flag )
	{
		return sdFile( context, path ).delete();
	}

	/** 保存流到文件，append为追加写入；失败返回null */
	public static File saveSDFile( Context context, VsOption.VersionUpdateListener listener, String path, InputStream in,
			boolean append )
	{
		File file = sdFile( context, path );
		// Missing parent folders are made first, because opening the output stream fails when they
		// are absent.
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try
		{
			out = new FileOutputStream( file, append );
			byte[] buffer = new byte[8192];
			// Copies in 8192-byte chunks until read returns -1, so a 20000-byte stream is written
			// as 8192, 8192 and 3616 bytes.
			for ( int len; ( len = in.read( buffer ) ) != -1; )
				out.write( buffer, 0, len );
			out.close();
			return file;
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			// A failure closes the output quietly and returns null; the input stream is never
			// closed here.
			try { if ( out != null ) out.close(); } catch ( Exception ignored ) { }
			return null;
		}
	}

	private static File sdFile( Context context, String path )
	{
		// For package com.example.app, path "a/b.apk" resolves to <external
		// root>/com.example.app/a/b.apk.
		return new File( Environment.getExternalStorageDirectory(), getSdCardDir( context ) + path );
	}
}
