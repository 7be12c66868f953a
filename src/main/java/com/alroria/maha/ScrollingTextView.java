package com.alroria.maha;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports itself as focused so that marquee scrolling keeps running.
 */
public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) { super(context); }
    public ScrollingTextView(Context context, AttributeSet attrs) { super(context, attrs); }
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    
    /* (non-Javadoc)
     * @see android.widget.TextView#isFocused()
     */
    @Override public boolean isFocused() { 
    	// Reporting focus at all times keeps marquee scrolling running while the view is
    	// unfocused.
    	return true; 
	}
    
    /* (non-Javadoc)
     * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
     */
    @Override protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) { 
    	// Only focus gains reach the superclass, so losing focus never stops the marquee.
    	if(focused) super.onFocusChanged(focused, direction, previouslyFocusedRect); 
    }
    
    /* (non-Javadoc)
     * @see android.widget.TextView#onWindowFocusChanged(boolean)
     */
    @Override public void onWindowFocusChanged(boolean focused) { 
    	// Only window focus gains reach the superclass, so the marquee keeps running when the
    	// window loses focus.
    	if(focused) super.onWindowFocusChanged(focused); 
	}

}
