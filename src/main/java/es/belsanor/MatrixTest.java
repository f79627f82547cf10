/*
 * Checks how a translate-then-scale matrix changes its translation part. It prints the translation
 * before and after scaling about the view centre, then the original offset, and asserts nothing.
 */
package es.belsanor;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import junit.framework.TestCase;

public class MatrixTest extends TestCase {

	public void testSample() {
		Rect bounds = new Rect(441,688,839,1320);
		int w=800;
		int h=400;
		int deltaX = (w - bounds.width()) / 2;
		int deltaY = (h - bounds.height()) / 2;
		
		float f = 0.8f;
		
		Matrix m = new Matrix();
		
		Point deltaPoint = new Point(deltaX + (- bounds.left), (- bounds.top) + deltaY);
		
		m.preTranslate(deltaPoint.x, deltaPoint.y);
		Point gap = getTranslationFromMatrix(m);
		System.out.println("To: " + gap.x + ", " + gap.y);
		// Scaling about (400,200) maps a translation t to 0.8t + 0.2*pivot, so x goes from -240 to
		// -112.
		m.postScale(f, f, w/2, h/2);
		gap = getTranslationFromMatrix(m);
		System.out.println("Tf: " + gap.x + ", " + gap.y);
		
		System.out.println("Or: "+deltaPoint.x+", "+deltaPoint.y);
	}

	private Point getTranslationFromMatrix(Matrix m) {
		float[] p = new float[9];
		m.getValues(p);
		return new Point((int)p[Matrix.MTRANS_X],(int)p[Matrix.MTRANS_Y]);		
	}

}
