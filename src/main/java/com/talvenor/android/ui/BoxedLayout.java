package com.talvenor.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talvenor.torvano.R;

import java.util.ArrayList;

/**
 * This layout shows a captioned border box around its content.
 * All child views except the box itself are moved into the inner panel of the box.
 */
public class BoxedLayout extends FrameLayout
{
	public FrameLayout pnlInside;
	
	/**
	 * Creates the view.
	 * 
	 * @param context the context
	 * @param attrs the passed attributes
	 */
	public BoxedLayout(Context context, AttributeSet attrs)
    {
    	super(context, attrs, 0);

        // Index 1 of the styled attributes holds the caption; if the attribute is not set,
        // getString returns null and the caption stays empty.
        TypedArray styles = context.obtainStyledAttributes(attrs, R.styleable.BoxedLayout, 0, 0);
        String text = styles.getString(1);
        styles.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this layout makes the inflated box child 0, which is the index onLayout
        // skips.
        inflater.inflate(R.layout.boxed_layout, this, true);
        
        pnlInside = findViewById(R.id.pnlInner);
        
        // setting the caption
        TextView tvCaption = findViewById(R.id.tvCaption);
        tvCaption.setText(text);
    }

    /**
     * Assuming that the box view is the first child, moving all other child views
     * into the inner panel of the box.
     */
    @Override public final void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);
        
        // Children are collected first because removing them by index inside the same loop would
        // shift later positions.
        ArrayList<View> views = new ArrayList<View>();
        // Starts at 1 to leave the box in place. After the first move only the box remains, so
        // later layout passes move nothing.
        for(int i=1;i < getChildCount();i++)
        	views.add(getChildAt(i));
        
        for (View view : views)
		{
        	removeView(view);
        	pnlInside.addView(view);
		}
    }
}
