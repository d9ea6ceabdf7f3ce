package com.cyvinia.gururandhawa;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that can optionally resize itself to the aspect ratio of the drawable it is 
 * displaying. The optional reference to another view is used to determine the upper limits
 * for resizing the image view.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * If true, height is determined by the width of the view
	 * and the aspect ratio of the drawable.
	 */
	private final boolean adjustWidth;
	/**
	 * If true, width is determined by the height of the view
	 * and the aspect ratio of the drawable.
	 */
	private final boolean adjustHeight;
	/**
	 * ID of a view which the image view will refer to to
	 * determine its maximum width/height, if appropriate.
	 */
	private final int referenceId;
	/**
	 * Ratio applied to the width of the referenced view to determine
	 * the upper bound for width adjustment.
	 */
	private final double widthRatio;
	/**
	 * Ratio applied to the height of the referenced view to determine
	 * the upper bound for height adjustment.
	 */
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, 
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Bit 1 of the adjust attribute turns on adjustWidth and bit 2 turns on
		// adjustHeight, so a value of 3 enables both and selects the fit-inside branch in
		// onMeasure.
		adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x0000) & 1) == 1;
		adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x0000) & 2) == 2;
		// -1 means no reference view, and onMeasure then skips the ancestor search.
		referenceId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);
	    
	    double width;
	    double height;
	    
	    int pleft, pright, ptop, pbottom;
		pleft = getPaddingLeft();
		pright = getPaddingRight();
		ptop = getPaddingTop();
		pbottom = getPaddingBottom();
	    
		int pwidth = pleft+pright;
		int pheight = ptop+pbottom;
		
		// default to specified dimension
		width = MeasureSpec.getSize(widthMeasureSpec) - pwidth;
		height = MeasureSpec.getSize(heightMeasureSpec) - pheight;
		
		// optionally limit the maximum size using x/y ratios on a reference view
		if (referenceId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			double maxWidth = -1;
			double maxHeight = -1;
			View p = getParent() instanceof View ? (View) getParent() : null;
			// Only ancestors are searched, and the search stops at the first one whose id matches.
			// A reference view outside the parent chain is never found.
			while (p != null) {
				if (p.getId() == referenceId) {
					ViewGroup.LayoutParams lp = p.getLayoutParams();
					if (lp != null) {
						// A fixed layout size wins over the measured size. MATCH_PARENT and
						// WRAP_CONTENT are negative, so for them the measured size is used.
						// Example: lp.width 400, widthRatio 0.5 and padding 20 give maxWidth 180.
						maxWidth = (lp.width > 0 ? lp.width : p.getMeasuredWidth()) * widthRatio - pwidth;
						maxHeight = (lp.height > 0 ? lp.height : p.getMeasuredHeight()) * heightRatio - pheight;
						// A limit of zero or less is ignored, so the view never shrinks to nothing
						// because of the reference view.
						if (maxWidth > 0 && width > maxWidth) {
							width = maxWidth;
						}
						
						if (maxHeight > 0 && height > maxHeight) {
							height = maxHeight;
						}
					}
					break;
				}
				p = p.getParent() instanceof View ? (View) p.getParent() : null;
			}
		}
		
	    Drawable drawable = getDrawable();
	    
	    if (drawable != null) {
		    if(adjustWidth && adjustHeight) {
		    	double dwidth = drawable.getIntrinsicWidth();
			    double dheight = drawable.getIntrinsicHeight();
			    // Drawables without an intrinsic size report -1, and the spec is then passed
			    // through unchanged.
			    if (dwidth > 0 && dheight > 0) {
					    // scale the image
				    double ratio = Math.abs(width / dwidth);
				    ratio = Math.min(ratio, Math.abs(height / dheight));
				    // Adding 0.5 and truncating rounds to the nearest pixel. Padding is added back
				    // because width and height held content sizes only.
				    width = (int)(dwidth * ratio + 0.5d) + pwidth;
				    height = (int)(dheight * ratio + 0.5d) + pheight;

					    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY);
					    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY);
					    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			    } else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
		    } else if (adjustWidth) {
		    	double dwidth = drawable.getIntrinsicWidth();
			    double dheight = drawable.getIntrinsicHeight();
			    if (dwidth > 0) {
				    // scale the image
				    height = (int)(0.5d + width * dheight / dwidth) + pheight;
				    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) height, MeasureSpec.EXACTLY);
				    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			    } else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
		    } else if (adjustHeight) {
		    	double dwidth = drawable.getIntrinsicWidth();
			    double dheight = drawable.getIntrinsicHeight();
			    if (dheight > 0) {
				    // Width follows height at the drawable's aspect. Example: height 90 and a
				    // 120x60 drawable give 180 plus padding.
				    width = (int)(0.5d + height * dwidth / dheight) + pwidth;
				    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) width, MeasureSpec.EXACTLY);
				    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			    } else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
		    } else {
		    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
	    } else {
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
}
