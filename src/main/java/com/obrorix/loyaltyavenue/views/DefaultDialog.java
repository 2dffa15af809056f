/*
 * Dialog fragment whose layout and message both come from its arguments bundle. They are read
 * again on each view creation, so the content is rebuilt after the fragment is recreated.
 */
package com.obrorix.loyaltyavenue.views;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrorix.loyaltyavenue.R;

/**
 * Shows the layout of the "layout" argument (popup_info or popup_error) with the "message"
 * argument in its TextView R.id.message. Created by DialogUtil.
 */
public class DefaultDialog extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the dialog is created; STYLE_NO_TITLE removes the title area, and theme
		// 0 keeps the default theme.
		setStyle(STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getArguments().getInt("layout"), container, false);
		((TextView) view.findViewById(R.id.message)).setText(getArguments().getString("message"));
		return view;
	}
}
