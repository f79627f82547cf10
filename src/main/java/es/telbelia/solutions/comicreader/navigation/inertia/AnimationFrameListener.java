package es.telbelia.solutions.comicreader.navigation.inertia;

/**
 * Receives one value per frame from InertiaAnimation, for a single axis.
 */
public interface AnimationFrameListener {
	
	/**
     * Called for each frame of the animation.
     * @param inertia value associated to the animation.
     */
    void applyFrame(int inertia);
}
