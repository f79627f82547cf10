package es.telbelia.solutions.comicreader.navigation.inertia;

import android.view.View;
import android.view.animation.AnimationSet;

/**
 * Drives inertial scrolling by running one InertiaAnimation per axis on the target view.
 */
public class InertiaEngine {

	/**
	 * Animation in the x axis.
	 */
	private final InertiaAnimation animationX;
	
	/**
	 * Animation in the y axis. 
	 */
	private final InertiaAnimation animationY;
	
	/**
	 * Animation set with the animations for each axis.
	 */
	private final AnimationSet animationSet;
	
	/**
	 * View to which the animation is applied.
	 */
	private final View target;
	
	/**
	 * Inertia listener that is applied for each animation frame.
	 */
	final InertiaListener inertiaListener;
	
	/**
	 * Builds an {@link InertiaEngine} object.
	 * 
	 * @param target to which the animation is applied.
	 * @param velocityX velocity in the x axis.
	 * @param velocityY velocity in the y axis.
	 * @param inertiaListener which receives animation updates.
	 */
	public InertiaEngine(final View target, final float velocityX, final float velocityY, final InertiaListener inertiaListener) {
	    this.target = target;
	    this.inertiaListener = inertiaListener;
	    
	    animationX = new InertiaAnimation(velocityX, new AnimationFrameListener() {

			@Override
			public void applyFrame(int inertia) {
				// Each axis reports separately, so the listener gets two calls per frame, each
				// with zero for the other axis.
				inertiaListener.applyInertia(inertia, 0);
			}
		});
	    animationY = new InertiaAnimation(velocityY, new AnimationFrameListener() {
	    	
			@Override
			public void applyFrame(int inertia) {
				inertiaListener.applyInertia(0, inertia);
			}
		});
	    
	    // With false, each child keeps its own interpolator, so each axis decelerates over a
	    // duration set by its own velocity.
	    animationSet = new AnimationSet(false);
	    animationSet.addAnimation(animationX);
	    animationSet.addAnimation(animationY);
	}
	
	/**
	 * Launches the animation.
	 */
	public void play() {
    	target.startAnimation(animationSet);
	}
	
	/**
	 * Stops the animation immediately.
	 */
	public void stop() {
		// Clearing the animation on the view stops any further frames from reaching the listener.
		target.clearAnimation();
	}
	
}
