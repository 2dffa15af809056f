/*
 * Builds a swatch picker in code: a vertical layout of rows, each holding three square views. Each
 * view reports its colour to the caller's listener and then dismisses the dialog. Nothing is kept
 * after construction, so the listener is the only way a choice leaves the dialog.
 */
package com.obrorix.loyaltyavenue.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the initial colour and eight others as a 3x3 grid of swatches; tapping one hands its
 * colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private static final int[] COLORS = { Color.BLACK, Color.DKGRAY, Color.RED, 0xFFFF8800,
			0xFF008000, Color.BLUE, 0xFF0099CC, Color.MAGENTA };

	public ColorPickerDialog(Context context, final OnColorChangedListener listener, int initialColor) {
		super(context);
		setTitle("Couleur");
		LinearLayout grid = new LinearLayout(context);
		grid.setOrientation(LinearLayout.VERTICAL);
		// Converts a 64 dp side to pixels; at density 2.0 this gives 128 px.
		int size = (int) (64 * context.getResources().getDisplayMetrics().density);
		LinearLayout row = null;
		// Runs COLORS.length + 1 times because index 0 shows the initial colour and index i shows
		// COLORS[i - 1]. The nine swatches fill three rows, started at i = 0, 3 and 6.
		for (int i = 0; i <= COLORS.length; i++) {
			if (i % 3 == 0) {
				row = new LinearLayout(context);
				grid.addView(row);
			}
			final int color = (i == 0) ? initialColor : COLORS[i - 1];
			View swatch = new View(context);
			swatch.setBackgroundColor(color);
			swatch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					listener.colorChanged(color);
					dismiss();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.setMargins(4, 4, 4, 4);
			row.addView(swatch, params);
		}
		setContentView(grid);
	}
}
