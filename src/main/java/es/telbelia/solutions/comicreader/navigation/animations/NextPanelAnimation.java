/*
 * Animates an ImageView from one image matrix to another by blending the nine matrix values
 * linearly on each frame and setting the result as the view's image matrix. Both end points are
 * copied once, in the constructor.
 */
package es.telbelia.solutions.comicreader.navigation.animations;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

public class NextPanelAnimation extends Animation {
	
	private static final int MATRIX_LENGTH = 9;
	
	private final float[] currentMatrix = new float[MATRIX_LENGTH];
	private final float[] newMatrix;
	private final ImageView imageView;
	
	public NextPanelAnimation(final Matrix currentMatrix, final Matrix newMatrix, final ImageView imageView) {
		currentMatrix.getValues(this.currentMatrix);
		this.newMatrix = new float[MATRIX_LENGTH];
		newMatrix.getValues(this.newMatrix);
		
		this.imageView = imageView;
	}
	
	@Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        
        float[] newFrameMatrix = new float[MATRIX_LENGTH];
        
        for (int i=0; i<MATRIX_LENGTH; i++) {
        	// Linear blend of each value: a start of 1, a target of 2 and interpolatedTime 0.5
        	// give 1.5. Time 0 keeps the start and time 1 reaches the target.
        	newFrameMatrix[i] = currentMatrix[i] + (newMatrix[i]-currentMatrix[i])*interpolatedTime;
        }
        
        Matrix currentFrameMatrix = new Matrix();
        currentFrameMatrix.setValues(newFrameMatrix);
        imageView.setImageMatrix(currentFrameMatrix);
    }
}
