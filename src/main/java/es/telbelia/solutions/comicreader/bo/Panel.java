package es.telbelia.solutions.comicreader.bo;

import android.graphics.Rect;

/**
 * Panel class defining a bounding box for a detected panel
 *
 */
public class Panel {

    /**
     * Null until setData is called. The Rect is kept by reference, so later changes to it show
     * here.
     */
    private Rect data;

    public Rect getData() {
        return data;
    }

    public void setData(Rect data) {
        this.data = data;
    }

}
