package com.quatenex.tools;

import net.talravan.android.lib.tool.WvGetResource;

/** The update library's name for WvGetResource.getIdByName. */
public class VsGetResource extends WvGetResource {
}
