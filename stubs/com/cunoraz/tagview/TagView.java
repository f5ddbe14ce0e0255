/*
 * Stand-in for the TagView library's TagView: tags one below the other, each its text on its
 * colour and, when deletable, a cross; a tap, a long tap and a tap on the cross report the tag's
 * position.
 */
package com.cunoraz.tagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TagView extends LinearLayout {

	public interface OnTagClickListener {
		void onTagClick(Tag tag, int position);
	}

	public interface OnTagLongClickListener {
		void onTagLongClick(Tag tag, int position);
	}

	public interface OnTagDeleteListener {
		void onTagCrossClick(int position);
	}

	public final ArrayList<Tag> tags = new ArrayList<Tag>();
	public OnTagClickListener clickListener;
	public OnTagLongClickListener longClickListener;
	public OnTagDeleteListener deleteListener;

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Tags stack vertically in this stub, one per line, whereas the library's TagView wraps
		// them into rows across its width.
		setOrientation(VERTICAL);
	}

	public List<Tag> getTags() {
		return tags;
	}

	public void addTag(Tag tag) {
		tags.add(tag);
		draw();
	}

	public void remove(int position) {
		tags.remove(position);
		draw();
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		clickListener = listener;
	}

	public void setOnTagLongClickListener(OnTagLongClickListener listener) {
		longClickListener = listener;
	}

	public void setOnTagDeleteListener(OnTagDeleteListener listener) {
		deleteListener = listener;
	}

	public void draw() {
		removeAllViews();
		for (int i = 0; i < tags.size(); i++) {
			final Tag tag = tags.get(i);
			final int position = i;
			LinearLayout chip = new LinearLayout(getContext());
			chip.setBackgroundColor(tag.backgroundColor);
			chip.setPadding(16, 8, 16, 8);
			TextView text = new TextView(getContext());
			text.setText(tag.text);
			text.setTextColor(0xFFFFFFFF);
			text.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onTagClick(tag, position);
					}
				}
			});
			text.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (longClickListener != null) {
						longClickListener.onTagLongClick(tag, position);
					}
					return true;
				}
			});
			chip.addView(text);
			if (tag.deletable) {
				TextView cross = new TextView(getContext());
				cross.setText("  \u00d7");
				cross.setTextColor(0xFFFFFFFF);
				cross.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (deleteListener != null) {
							deleteListener.onTagCrossClick(position);
						}
					}
				});
				chip.addView(cross);
			}
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 4, 0, 4);
			addView(chip, params);
		}
	}
}
