package es.telbelia.solutions.comicreader.navigation;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Animation;

import es.telbelia.solutions.comicreader.bo.Page;
import es.telbelia.solutions.comicreader.controls.SmartImageView;
import es.telbelia.solutions.comicreader.navigation.animations.NextPanelAnimation;
import es.telbelia.solutions.comicreader.navigation.inertia.InertiaEngine;
import es.telbelia.solutions.comicreader.navigation.inertia.InertiaListener;

/**
 * Turns the reader's gestures into navigation and places the current panel in the image view. A
 * tap on the right half or a quick fling to the left goes forward (sides swapped in manga mode),
 * a double tap toggles smart mode, and pinch or drag move the page; the area on screen when the
 * finger lifts, or where inertia leaves the page, becomes the manual panel.
 */
public class PanelGestureNavigator implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
		ScaleGestureDetector.OnScaleGestureListener {
	
	/**
	 * A fling of a gesture lasting longer than this (ms) is the end of a drag and goes on with
	 * inertia instead of changing the panel.
	 */
	private static final long SWIPE_MAX_DURATION = 300;
	
	private final SmartImageView imageView;
	private final ComicNavigator comicNavigator;
	private final int animationDuration;
	
	private boolean mangaMode;
	private boolean panelDeployed;
	/**
	 * The page was moved by a pinch or a drag in the current gesture.
	 */
	private boolean manualMove;
	private boolean scaled;
	private InertiaEngine inertiaEngine;
	
	public PanelGestureNavigator(final Context context, final SmartImageView imageView, final ComicNavigator comicNavigator) {
		this.imageView = imageView;
		this.comicNavigator = comicNavigator;
		this.animationDuration = context.getResources().getInteger(android.R.integer.config_mediumAnimTime);
		
		this.comicNavigator.setPanelGestureNavigator(this);
	}
	
	public void setMangaMode(final boolean mangaMode) {
		this.mangaMode = mangaMode;
	}
	
	public boolean isPanelDeployed() {
		return this.panelDeployed;
	}
	
	/**
	 * Shows the current panel of a page just loaded, zooming in from the whole page.
	 */
	public void doPanelShow(final boolean firstShow) {
		final Page page = this.comicNavigator.getCurrentPage();
		this.imageView.setImageMatrix(getPanelMatrix(new Rect(0, 0, page.getWidth(), page.getHeight())));
		deployPanel();
		
		if (firstShow) {
			this.comicNavigator.showSelectPanelTip();
		}
	}
	
	/**
	 * Fits the current panel into the view, centred, animating from the present image matrix.
	 */
	public void deployPanel() {
		final Rect panel = this.comicNavigator.getCurrentPanel().getData();
		final Matrix currentMatrix = new Matrix(this.imageView.getImageMatrix());
		final Matrix newMatrix = getPanelMatrix(panel);
		
		final RectF clipArea = new RectF(panel);
		newMatrix.mapRect(clipArea);
		this.imageView.setClipArea(clipArea);
		
		// The final matrix is set at once; the animation draws the way to it from the first frame.
		this.imageView.setImageMatrix(newMatrix);
		final NextPanelAnimation animation = new NextPanelAnimation(currentMatrix, newMatrix, this.imageView);
		animation.setDuration(this.animationDuration);
		this.imageView.startAnimation(animation);
		
		this.panelDeployed = true;
	}
	
	/**
	 * Translates the panel to the centre of the view, then scales it about the view's centre until
	 * it fills the view in one dimension.
	 */
	private Matrix getPanelMatrix(final Rect panel) {
		final int width = this.imageView.getWidth();
		final int height = this.imageView.getHeight();
		final float scale = Math.min((float) width / panel.width(), (float) height / panel.height());
		
		final Matrix matrix = new Matrix();
		matrix.preTranslate((width - panel.width()) / 2f - panel.left, (height - panel.height()) / 2f - panel.top);
		matrix.postScale(scale, scale, width / 2f, height / 2f);
		return matrix;
	}
	
	private void gotoNextPanel() {
		final NavigationEvent event = this.comicNavigator.gotoNextPanel();
		if (event == NavigationEvent.NO_MORE_PAGES) {
			this.comicNavigator.showEndOfComicOptions();
		}
		showNavigationResult(event);
	}
	
	private void gotoPreviousPanel() {
		showNavigationResult(this.comicNavigator.gotoPreviousPanel());
	}
	
	private void showNavigationResult(final NavigationEvent event) {
		if (event == NavigationEvent.PAGE_CHANGED) {
			doPanelShow(false);
		}
		else {
			// At either end nothing changed, so the thumb is shown again where the reader stays.
			if (event == NavigationEvent.NO_MORE_PAGES) {
				this.comicNavigator.recallThumbAnimation();
			}
			deployPanel();
		}
	}
	
	/**
	 * The area of the page on screen: the view mapped back through the image matrix, clipped to
	 * the page. Empty when no part of the page is on screen.
	 */
	private Rect getVisiblePageArea() {
		final Matrix inverse = new Matrix();
		this.imageView.getImageMatrix().invert(inverse);
		final RectF viewArea = new RectF(0, 0, this.imageView.getWidth(), this.imageView.getHeight());
		inverse.mapRect(viewArea);
		
		final Rect area = new Rect();
		viewArea.round(area);
		final Page page = this.comicNavigator.getCurrentPage();
		if (!area.intersect(0, 0, page.getWidth(), page.getHeight())) {
			area.setEmpty();
		}
		return area;
	}
	
	private void startManualMove() {
		if (!this.manualMove) {
			this.manualMove = true;
			this.panelDeployed = false;
			// Stops a panel animation still running, and shows the whole view while moving.
			this.imageView.clearAnimation();
			this.imageView.setClipArea(null);
		}
	}
	
	private void moveImage(final float deltaX, final float deltaY) {
		final Matrix matrix = new Matrix(this.imageView.getImageMatrix());
		matrix.postTranslate(deltaX, deltaY);
		this.imageView.setImageMatrix(matrix);
	}
	
	/**
	 * Called by the activity when the finger lifts: after a pinch or a drag the area on screen
	 * becomes the manual panel and is deployed. When a fling goes on with inertia, that is done
	 * where the page comes to rest instead.
	 */
	public void onUp(final MotionEvent e) {
		if (this.manualMove) {
			this.manualMove = false;
			if (this.inertiaEngine == null) {
				selectVisiblePageArea();
				deployPanel();
			}
		}
		this.scaled = false;
	}
	
	private void selectVisiblePageArea() {
		final Rect area = getVisiblePageArea();
		if (!area.isEmpty()) {
			this.comicNavigator.selectManualPanel(area);
		}
	}
	
	@Override
	public boolean onDown(final MotionEvent e) {
		if (this.inertiaEngine != null) {
			this.inertiaEngine.stop();
			this.inertiaEngine = null;
			// Stopped by a touch, the page rests here: that area is the manual panel, left
			// undeployed under the finger.
			selectVisiblePageArea();
		}
		return true;
	}
	
	@Override
	public void onShowPress(final MotionEvent e) {
	}
	
	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
		startManualMove();
		moveImage(-distanceX, -distanceY);
		return true;
	}
	
	@Override
	public void onLongPress(final MotionEvent e) {
	}
	
	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		final boolean swipe = !this.scaled && Math.abs(velocityX) > Math.abs(velocityY)
				&& e2.getEventTime() - e2.getDownTime() < SWIPE_MAX_DURATION;
		if (swipe) {
			this.manualMove = false;
			// A fling to the left goes forward, to the right in manga mode.
			if ((velocityX < 0) != this.mangaMode) {
				gotoNextPanel();
			}
			else {
				gotoPreviousPanel();
			}
		}
		else if (this.manualMove) {
			final InertiaEngine engine = new InertiaEngine(this.imageView, velocityX, velocityY, new InertiaListener() {
				@Override
				public void applyInertia(final int deltaX, final int deltaY) {
					moveImage(deltaX, deltaY);
				}
			});
			this.inertiaEngine = engine;
			engine.play();
			this.imageView.getAnimation().setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(final Animation animation) {
					// Posted, since the view clears its animation once this ends: the panel
					// animation starts after that.
					imageView.post(new Runnable() {
						@Override
						public void run() {
							if (inertiaEngine == engine) {
								inertiaEngine = null;
								selectVisiblePageArea();
								deployPanel();
							}
						}
					});
				}
				
				@Override
				public void onAnimationStart(final Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(final Animation animation) {
				}
			});
		}
		return true;
	}
	
	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e) {
		// The right half goes forward, the left half in manga mode.
		if ((e.getX() > this.imageView.getWidth() / 2f) != this.mangaMode) {
			gotoNextPanel();
		}
		else {
			gotoPreviousPanel();
		}
		return true;
	}
	
	@Override
	public boolean onDoubleTap(final MotionEvent e) {
		if (this.comicNavigator.toggleSmartMode()) {
			deployPanel();
		}
		return true;
	}
	
	@Override
	public boolean onDoubleTapEvent(final MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onScale(final ScaleGestureDetector detector) {
		startManualMove();
		this.scaled = true;
		final Matrix matrix = new Matrix(this.imageView.getImageMatrix());
		matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
		this.imageView.setImageMatrix(matrix);
		return true;
	}
	
	@Override
	public boolean onScaleBegin(final ScaleGestureDetector detector) {
		return true;
	}
	
	@Override
	public void onScaleEnd(final ScaleGestureDetector detector) {
	}
}
