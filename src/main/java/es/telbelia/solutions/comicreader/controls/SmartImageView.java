package es.telbelia.solutions.comicreader.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose image matrix places the page. With the clip area enabled (movie style) only the
 * clip area is drawn and the rest of the view is black; disabled (classic style) the whole page
 * shows.
 */
public class SmartImageView extends ImageView {
	
	private boolean clipAreaDisabled = true;
	
	/**
	 * Area in view coordinates; null shows the whole view.
	 */
	private RectF clipArea;
	
	public SmartImageView(final Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}
	
	public SmartImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}
	
	public SmartImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}
	
	public void disableClipArea(final boolean disable) {
		this.clipAreaDisabled = disable;
		invalidate();
	}
	
	public void setClipArea(final RectF clipArea) {
		this.clipArea = clipArea;
		invalidate();
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		if (this.clipAreaDisabled || this.clipArea == null) {
			super.onDraw(canvas);
		}
		else {
			canvas.drawColor(Color.BLACK);
			canvas.save();
			canvas.clipRect(this.clipArea);
			super.onDraw(canvas);
			canvas.restore();
		}
	}
}
