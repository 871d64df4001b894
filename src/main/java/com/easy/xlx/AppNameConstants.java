/*
 * Exposes one host string, resolved from StringTable when the class loads.
 */
package com.easy.xlx;

import com.StringTable;

public class AppNameConstants {

	public static final  String mHost = StringTable.get(new byte[]{}, "");

}
