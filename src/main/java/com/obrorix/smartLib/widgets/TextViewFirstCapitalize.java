/*
 * A TextView that upper-cases the first character of any text it is given and leaves the rest
 * unchanged.
 */
package com.obrorix.smartLib.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obrorix.smartLib.util.ObrorixUtil;

public class TextViewFirstCapitalize extends TextView {

	public TextViewFirstCapitalize(Context context) {
		super(context);
	}
	
	public TextViewFirstCapitalize(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TextViewFirstCapitalize(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * setText(CharSequence) routes through this overload, so capitalizing here also covers it. The
	 * result is converted to a String, which drops any spans, so styled text loses its styling.
	 */
	public void setText(CharSequence text, BufferType type) {
		if(ObrorixUtil.isEmpty(text)) {
			super.setText(text, type);
		} else {
			StringBuilder strBuilder = new StringBuilder(text);
			if(strBuilder.length() > 0) {
				// For example, "hello" becomes "Hello"; text starting with a digit or symbol is
				// unchanged.
				strBuilder.setCharAt(0, Character.toUpperCase(strBuilder.charAt(0)));
 			}
			super.setText(strBuilder.toString(), type);
		}
	}
}
