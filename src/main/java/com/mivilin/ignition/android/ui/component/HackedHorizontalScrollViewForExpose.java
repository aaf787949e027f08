/*
 * Scroll view around an image row found by id. Tagged children are images; untagged ones are
 * spacers. addImage applies padding derived in init and inserts images in front of a trailing
 * spacer. alignEdgeImages sizes the end spacers so the first and last images can sit centred. When
 * the left spacer's width changes the content shifts, so a corrective scroll is stored and applied
 * in onLayout after the new width takes effect. The row is looked up again by id on every call
 * instead of being cached once.
 */
package com.mivilin.ignition.android.ui.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.mivilin.ignitionpro.android.R;

/**
 * Horizontal scroll view holding the expose image line. Untagged children are
 * spacers that let the edge images be centered.
 */
public class HackedHorizontalScrollViewForExpose extends HorizontalScrollView {

    /**
     * -1 means no scroll is pending. The field is volatile because it is set in alignEdgeImages
     * and cleared in onLayout.
     */
    private volatile int pendingScrollX = -1;
    
    private LinearLayout imageLine = null;
    
    private float sidePadding = 0;
    
    /**
     * -1 means "keep the image's own padding" for that side.
     */
    private int topPadding = -1;
    private int bottomPadding = -1;
    
    public HackedHorizontalScrollViewForExpose(Context context) {
        super(context);
        init();
    }

    public HackedHorizontalScrollViewForExpose(Context context,
            AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HackedHorizontalScrollViewForExpose(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init() {
        refreshImageLine();
        
        Context ctx = getContext();
        Resources res = ctx.getResources();
        sidePadding = res.getDimension(R.dimen.expose_side_padding_width);
        TypedValue tv = new TypedValue();
        // Top padding is twice 40% of the action bar height, minus the image top margin. For
        // example, a 56 px bar with a 10 px margin gives 56*0.4*2-10 = 34.8, rounded to 35. On API
        // 11 and above, if the attribute does not resolve, both paddings stay -1.
        if( Build.VERSION.SDK_INT >= 11 && ctx.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true) ) {
        	int h = TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics());
        	float topPaddingBase = (h*0.4f*2 - res.getDimension(R.dimen.expose_top_margin_for_images));
    		topPadding = Math.round(topPaddingBase);
        } else if( Build.VERSION.SDK_INT < 11 ) {
        	// Below API 11 the top padding is 0 and the bottom is twice the thumbnail title font
        	// size.
        	topPadding = 0;
        	bottomPadding = Math.round(res.getDimension(R.dimen.expose_thumbnail_title_fontsize)*2);
        }
    }
    
    private void refreshImageLine() {
        imageLine = (LinearLayout)findViewById(R.id.exposeImageLine);
    }
    
    /**
     * tag is an index counted among tagged children only, with spacers skipped. With children
     * [spacer, A, B, spacer], tag 1 returns B. Returns null if there are too few tagged children
     * or no row.
     */
    public View getTaggedChild(int tag) {
        View f = null;
        refreshImageLine();
        if( imageLine != null ) {
            final int count = imageLine.getChildCount();
            int tagctr = 0;
            
            int i = 0;
            while( i < count && f == null ) {
                
                View tmp = imageLine.getChildAt(i);
                if( tmp.getTag() != null ) {
                    if( tagctr == tag )
                        f = tmp;
                    tagctr +=1;
                }
                i += 1;
            }
        }
        return f;
    }
    
    /**
     * With ignoreSpacers, an untagged edge child is passed over for its neighbour, which is
     * returned without checking its own tag. A lone untagged child gives null. Without
     * ignoreSpacers, the raw edge child is returned.
     */
    public View getEdgeChild(boolean left, boolean ignoreSpacers) {
        refreshImageLine();
        if( imageLine != null ) {
            final int count = imageLine.getChildCount();
            
            if( count > 0 ) {
                View f = left ? imageLine.getChildAt(0) : imageLine.getChildAt(count-1);
                if( f != null ) {
                    if( ignoreSpacers ) {
                        if( f.getTag() == null && count > 1 ) {
                            // this is a spacer
                            return left ? imageLine.getChildAt(1) : imageLine.getChildAt(count-2);
                        }
                        if( f.getTag() != null )
                            return f; 
                    } else {
                        return f;
                    }
                }
            }
        }
        return null;
    }
    
    public void removeTaggedViews() {
        refreshImageLine();
        if( imageLine != null ) {
            // The index advances only when a child is kept, because removing one shifts the next
            // child into the same index.
            for( int i=0; i<imageLine.getChildCount(); ) {
                View f = imageLine.getChildAt(i);
                if( f.getTag() != null ) {
                    imageLine.removeViewAt(i);
                } else {
                    i += 1;
                }
            }
        }
    }
    
    public void addImage(View v) {
        refreshImageLine();
        if( imageLine != null && v != null ) {
        	
        	// Padding is changed only on the sides that init gave a value.
        	if( topPadding >= 0 || bottomPadding >= 0 ) {
        		v.setPadding(
        				v.getPaddingLeft(), 
        				topPadding >= 0 ? topPadding : v.getPaddingTop(),
        				v.getPaddingRight(),
        				bottomPadding >= 0 ? bottomPadding : v.getPaddingBottom());
        	}
        	
            final int count = imageLine.getChildCount();
            
            View last = count > 0 ? imageLine.getChildAt(count-1) : null;
            // If the last child is a spacer, the image goes in front of it, so the spacer stays at
            // the end.
            if( last == null || last.getTag() != null ) {
                imageLine.addView(v);
            } else {
                imageLine.addView(v, count-1);
            }
        }
    }

    /**
     * The spacer width w makes an edge image sit centred, minus the side padding. With a 1000 px
     * view, a 400 px image and side padding 50, w = 600/2-50 = 250. Images of width 0, not yet
     * measured, are skipped.
     */
    public void alignEdgeImages(boolean adjustSkewing) {
        boolean skewAdj = false;
        int diffToRealScroll = 0;
        int initialScrollVal = adjustSkewing ? getScrollX() : 0;
        
        View v = getEdgeChild(true, true);
        if( v != null && v.getWidth() > 0 ) {
            final int w = Math.max(Math.round((this.getWidth() - v.getWidth())/2.0f - sidePadding), 0);
            boolean spaceExists = w > 0;
            View spaceAfter = getEdgeChild(true, false);

            // A new spacer is added only when w > 0. An existing spacer is resized even to 0.
            if( (spaceAfter == null || spaceAfter.getTag() != null) && spaceExists ) {
                LinearLayout spacing = new LinearLayout(getContext());
                spacing.setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT));
                spacing.setBackgroundColor(Color.TRANSPARENT);
                imageLine.addView(spacing, 0);
                skewAdj = true;
            } else if( spaceAfter != null && spaceAfter instanceof LinearLayout && spaceAfter.getTag() == null ) {
                diffToRealScroll = spaceAfter.getWidth();
                spaceAfter.setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT));
                skewAdj = true;
            }
            // The content shift is the new width minus the old one: 250 for a freshly inserted
            // spacer, or 50 when a 200 px spacer grows to 250.
            diffToRealScroll = - diffToRealScroll + w;
        }

        // The right spacer is handled the same way, but it sits after the images, so it does not
        // move the scroll position.
        v = getEdgeChild(false, true);
        if( v != null && v.getWidth() > 0 ) {
            final int w = Math.max(Math.round((this.getWidth() - v.getWidth())/2.0f - sidePadding), 0);
            boolean spaceExists = w > 0;
            View spaceAfter = getEdgeChild(false, false);

            if( (spaceAfter == null || spaceAfter.getTag() != null) && spaceExists ) {
                LinearLayout spacing = new LinearLayout(getContext());
                spacing.setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT));
                spacing.setBackgroundColor(Color.TRANSPARENT);
                imageLine.addView(spacing);
            } else if( spaceAfter != null && spaceAfter instanceof LinearLayout && spaceAfter.getTag() == null ) {
                spaceAfter.setLayoutParams(new LinearLayout.LayoutParams(w, LinearLayout.LayoutParams.MATCH_PARENT));
            }
        }

        if( skewAdj ) {
            if( adjustSkewing ) {
                if( diffToRealScroll != 0 ) {
                    // The scroll waits for onLayout because the spacer's new width is not in
                    // effect until layout runs. For example, a scroll of 300 with a shift of 50
                    // becomes 350.
                    pendingScrollX = initialScrollVal + diffToRealScroll;
                    requestLayout();
                }
            }
        }
    }
    
    public LinearLayout getImageContainer() {
        refreshImageLine();
        return imageLine;
    }
    
    public float getSidePadding() {
        return sidePadding;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Apply a scroll position deferred by alignEdgeImages once layout has run
        if( pendingScrollX > -1 ) {
            scrollTo(pendingScrollX, getScrollY());
            // Reset so the scroll is applied only once.
            pendingScrollX = -1;
        }
    }
}
