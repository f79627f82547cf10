package es.telbelia.solutions.comicreader.navigation.inertia;

import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

/**
 * Reports a value on each frame that starts in proportion to the velocity and falls to zero as the
 * animation ends.
 */
public class InertiaAnimation extends Animation {
    
    /**
     * Used to adjust the total inertia value of the animation.
     */
    private static final float INERTIA_FACTOR = 0.01f;
    
    /**
     * Used to adjust the duration of the inertia animation.
     */
    private static final float DURATION_FACTOR = 0.5f;
    
    /**
     * Velocity used to calculate the total inertia value.
     */
    private final float velocity;
    
    /**
     * Inertia listener with the on updated value callback.
     */
    private final AnimationFrameListener inertiaListener;
    
    /**
     * Constructor of the animation.
     * @param velocity used to calculate the total inertia value.
     * @param inertiaListener which receives updates of the inertia value.
     */
    public InertiaAnimation(float velocity, AnimationFrameListener inertiaListener) {
        this.velocity = velocity;
        this.inertiaListener = inertiaListener;
        
        // Duration is based on velocity
        setDuration(Math.abs(Math.round(velocity * DURATION_FACTOR)));
        // Keeps the final state after the animation ends instead of snapping back.
        setFillAfter(true);
        setInterpolator(new DecelerateInterpolator());
    }
 
    /**
     * Called for each frame of the animation.
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        // With velocity 2000 this gives 20 on the first frame and 0 on the last, over 1000 ms. The
        // decelerating interpolator makes the value drop fastest at the start. The sign follows
        // the velocity, and a velocity under 50 in magnitude gives 0 from the start.
        int inertia = Math.round(velocity * (1 - interpolatedTime) * INERTIA_FACTOR);
        inertiaListener.applyFrame(inertia);
    }
}
