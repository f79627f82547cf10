package es.telbelia.solutions.comicreader.ui.menus;

import android.view.View;

/**
 * Registers a view for the context menu of the activity that implements it.
 */
public interface ContextMenuRegistrator {

	void registerVierForContextMenu(View view);
}
