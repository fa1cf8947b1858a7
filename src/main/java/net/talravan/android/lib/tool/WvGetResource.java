package net.talravan.android.lib.tool;

import android.content.Context;

/**
 * Resource id by name in the app's package; 0 when absent. com.quatenex.tools.VsGetResource is the
 * same lookup under the update library's name.
 */
public class WvGetResource {

	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
