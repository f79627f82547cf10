/*
 * Auto-complete text field that runs its completion filter on every focus change and with no
 * minimum typed length, so suggestions can show as soon as the field is focused, even while it is
 * empty.
 */
package es.telbelia.solutions.comicreader.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * This subclass of AutoCompleteTextView will automatically, and instantaneously, pop up the completion list when
 * the field focus changes.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

    public InstantAutoComplete(Context context) {
        super(context);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InstantAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning true removes the threshold check, so an empty field still triggers filtering.
     */
    @Override
    public boolean enoughToFilter() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Runs whether focus is gained or lost; 0 is passed as the key code because no key press
        // caused this filtering.
        performFiltering(getText(), 0);
    }
}
