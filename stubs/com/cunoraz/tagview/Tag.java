/*
 * Stand-in for the TagView library's Tag: a text chip's text, colour and whether it has a cross.
 */
package com.cunoraz.tagview;

public class Tag {
	public String text;
	public int backgroundColor = 0xFF757575;
	public boolean deletable;

	public Tag(String text) {
		this.text = text;
	}
}
