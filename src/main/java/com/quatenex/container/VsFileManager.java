/*
 * Adapts the parent file manager to the call forms this library uses: a one-key preference save,
 * and delete and save calls that pass no update listener.
 */
package com.quatenex.container;

import android.content.Context;

import com.quatenex.tools.VsOption;

import java.io.File;
import java.io.InputStream;

/**
 * The com.valranex file manager (same files and preferences) in the forms this library calls.
 */
public class VsFileManager extends com.valranex.container.VsFileManager
{
	public static void saveShared( Context context, String file, String key, String value )
	{
		context.getSharedPreferences( file, Context.MODE_PRIVATE ).edit().putString( key, value ).commit();
	}

	public static boolean delSDFile( Context context, String path, int flag )
	{
		return delSDFile( context, null, path, flag );
	}

	public static File saveSDFile( Context context, String path, InputStream in, boolean append,
			VsOption.FileDownListener listener )
	{
		File file = saveSDFile( context, null, path, in, append );
		// Only a successful write is reported to the listener, with the path of the file written.
		if ( file != null && listener != null )
			listener.onUpdate( file.getPath() );
		return file;
	}
}
