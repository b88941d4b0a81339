/*
 * Holds a string array passed to the constructor in the public field tag.
 */
package com.ixnonex.android.item;

public class MyFailItem {
	public String[] tag;

	public MyFailItem(String[] tag) {
		this.tag = tag;
	}
}
