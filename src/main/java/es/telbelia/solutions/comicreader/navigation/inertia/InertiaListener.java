package es.telbelia.solutions.comicreader.navigation.inertia;

/**
 * Receives scroll increments for each frame. When called from InertiaEngine, one of the two deltas
 * is always zero.
 */
public interface InertiaListener {
	
	/**
     * Called for each frame of the inertia animation.
     * @param deltaX increment in the x axis.
     * @param deltaY increment in the y axis.
     */
    void applyInertia(final int deltaX, final int deltaY);
}
