/*
 * Holds one settings list row's type and value codes.
 */
package com.valrenia.outfrontfree.view.settings;

public class SettingsRow {
	public int type;
	public int value;
	public SettingsRow( int type, int value) {
		this.type = type;
		this.value = value;
	}
}
