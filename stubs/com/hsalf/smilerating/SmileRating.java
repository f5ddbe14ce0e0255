/*
 * Stand-in for the SmileRating widget: five faces in a row, from terrible (0) to great (4); a tap
 * selects one and tells the listener its index.
 */
package com.hsalf.smilerating;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Faces are plain emoji TextViews, shown faded or opaque by alpha in this stub, unlike the library
 * widget, which draws and animates its smiley faces itself.
 */
public class SmileRating extends LinearLayout {

	public interface OnSmileySelectionListener {
		void onSmileySelected(int smiley, boolean reselected);
	}

	public static final String[] FACES = { "\ud83d\ude21", "\ud83d\ude1f", "\ud83d\ude15", "\ud83d\ude42", "\ud83d\ude03" };

	public int selectedSmile = -1;
	public OnSmileySelectionListener listener;

	public SmileRating(Context context, AttributeSet attrs) {
		super(context, attrs);
		for (int i = 0; i < FACES.length; i++) {
			final int smiley = i;
			TextView face = new TextView(context);
			face.setText(FACES[i]);
			face.setTextSize(28);
			face.setGravity(Gravity.CENTER);
			face.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean reselected = smiley == selectedSmile;
					setSelectedSmile(smiley);
					if (listener != null) {
						listener.onSmileySelected(smiley, reselected);
					}
				}
			});
			addView(face, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		}
		setSelectedSmile(-1);
	}

	public void setOnSmileySelectionListener(OnSmileySelectionListener listener) {
		this.listener = listener;
	}

	/** The selected face is fully opaque, the others faded; -1 selects none. */
	public void setSelectedSmile(int smiley) {
		selectedSmile = smiley;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setAlpha(i == smiley ? 1f : 0.35f);
		}
	}

	public int getSelectedSmile() {
		return selectedSmile;
	}
}
