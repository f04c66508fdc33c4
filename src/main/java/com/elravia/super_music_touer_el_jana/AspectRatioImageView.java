/*
 * Measures an ImageView so that its drawable keeps its own aspect ratio, fixing the width, the
 * height or both from the space offered. The constructor reads the constraint flags, an optional
 * ancestor ID and two size fractions from layout attributes. onMeasure first narrows the offered
 * content size to a fraction of that ancestor's size, then derives the constrained side or sides
 * from the drawable's intrinsic size and hands exact specs to ImageView's own measuring.
 */
package com.elravia.super_music_touer_el_jana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** Constrains an ImageView's width and/or height to the aspect ratio of its drawable. */

public class AspectRatioImageView extends ImageView {
  
	/** Whether to constrain the width and height. */	
  private final boolean constrainWidth, constrainHeight;	
	/** The resource ID of an ancestor view whose size bounds this view, or -1. */		 
  private final int referenceViewId;
  /** The fractions of the reference view's width and height available to this view. */
  private final double widthRatio, heightRatio;

  /** Constructor. */
  public AspectRatioImageView(Context context, AttributeSet attrs) {
		// Passing 0 as defStyle means no default style attribute is applied.
		this(context, attrs, 0);
  }
  
  /** Constructor. */
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
    
		// The constrain attribute is a bit mask: 1 constrains the width, 2 the height, and 3 sets
		// both flags.
		int constraints = a.getInt(R.styleable.AspectRatioImageView_constrain, 0); 
    constrainWidth  = ((constraints & 1) == 1);
    constrainHeight = ((constraints & 2) == 2);
				
    // With no referenceView attribute, the ID stays -1 and the ancestor search below never runs.
    referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
  	widthRatio      = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
  	heightRatio     = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
  	// The TypedArray must be recycled only after all values are read, as it is returned to a
  	// shared pool.
  	a.recycle();
   }
	
  /** Handles item layout measurement. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode  = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);

    int width = 0, height = 0;
    int paddingsHorizontal = getPaddingLeft() + getPaddingRight();
    int paddingsVertical = getPaddingTop() + getPaddingBottom();

    // These are content sizes, with padding taken off; under UNSPECIFIED the spec's size may be 0.
    double desiredWidth  = MeasureSpec.getSize(widthMeasureSpec) - paddingsHorizontal;
    double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingsVertical;
    
    // Check whether a reference view's height or width was specified.
    if (  (referenceViewId != -1)
    		&& ((widthRatio != 1) || (heightRatio != 1)) )
    {
			// Walks up the ancestors and uses only the first one whose ID matches; with no match,
			// the desired sizes stay as they were.
			ViewParent parent = getParent();
			while (parent instanceof View) {
	      View view = (View)parent;
	      if (view.getId() == referenceViewId) {
	      	ViewGroup.LayoutParams paramsReferenceView = view.getLayoutParams();
	      	if (paramsReferenceView != null) {
		      	double widthMax, heightMax;
		      	
		      	// A positive layout width is a fixed pixel size, while MATCH_PARENT and
		      	// WRAP_CONTENT are negative and fall back to the measured width. For example, a
		      	// width of 400 with ratio 0.5 and padding 20 gives a cap of 180.
		      	if (paramsReferenceView.width > 0)
		        	widthMax  = paramsReferenceView.width * widthRatio - paddingsHorizontal;
		      	else		      		
		        	widthMax  = view.getMeasuredWidth() * widthRatio - paddingsHorizontal;

		      	if (paramsReferenceView.height > 0)
		        	heightMax  = paramsReferenceView.height * heightRatio - paddingsVertical;
		      	else		      		
		        	heightMax  = view.getMeasuredHeight() * heightRatio - paddingsVertical;
	      	
	      		// A cap only lowers the desired size and is ignored unless positive.
	      		if ((widthMax > 0) && (desiredWidth > widthMax))
	        		desiredWidth = widthMax;
	      		if ((heightMax > 0) && (desiredHeight > heightMax))
	        		desiredHeight = heightMax;
	      	}
	        break;
	      }
	      
        parent = view.getParent();
      }
    }
    
    Drawable d = getDrawable();
    if (  (d != null) ) {
    	if ((constrainWidth) && (constrainHeight)) {
        double intrinsicWidth  = d.getIntrinsicWidth();
        double intrinsicHeight = d.getIntrinsicHeight();
        // For example, a desired size of 300x200 with a 100x50 drawable gives min(3, 4) = 3, so
        // the content becomes 300x150.
        if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
        	// Fit within both the desired width and height. A side measured UNSPECIFIED (the height
        	// inside a ScrollView, say) gives no size to fit; with neither side given, the drawable
        	// keeps its own size.
        	double ratio = Math.min(
        	    (widthMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : Math.abs(desiredWidth / intrinsicWidth),
        	    (heightMode == MeasureSpec.UNSPECIFIED) ? Double.POSITIVE_INFINITY : Math.abs(desiredHeight / intrinsicHeight));
        	// Both sides UNSPECIFIED leaves infinity, so the drawable keeps its intrinsic size.
        	if (Double.isInfinite(ratio))
        		ratio = 1;
        	// Adding 0.5 before the cast rounds positive values to the nearest pixel; padding is
        	// added back afterwards.
        	width  = (int)(ratio * intrinsicWidth + 0.5) + paddingsHorizontal;
        	height = (int)(ratio * intrinsicHeight + 0.5) + paddingsVertical;
        	
        	// EXACTLY specs make ImageView take these sizes as given.
        	super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      		    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        	return;
        }
        else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      		return;
        }
    	}
    	else if (constrainWidth) {
        double intrinsicWidth = d.getIntrinsicWidth();
        if (intrinsicWidth > 0) {
        	// The width spec is passed on unchanged; for example, a desired width of 200 with a
        	// 100x50 drawable gives a content height of 100.
        	height = (int)(desiredWidth * d.getIntrinsicHeight() / intrinsicWidth + 0.5) + paddingsVertical;
        	
        	super.onMeasure(widthMeasureSpec,
      		    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        	return;
        }
        else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      		return;
        }    		
    	}
    	else if (constrainHeight) {
        double intrinsicHeight = d.getIntrinsicHeight();
        if (intrinsicHeight > 0) {
        	// This mirrors the width-only case, deriving the width from the desired height.
        	width  = (int)(desiredHeight * d.getIntrinsicWidth() / intrinsicHeight + 0.5) + paddingsHorizontal;
        	
        	super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      		    heightMeasureSpec);
        	return;
        }
        else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      		return;
        }    		
    	}
    	else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      	return;
    	}
    } 
    
    // No drawable: measure normally.
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
