package es.telbelia.solutions.comicreader.ui.menus;

/**
 * Rebuilds the action bar's options, e.g. after the current comic was deleted.
 */
public interface ActionBarUpdater {

	void checkActionBarOptions();
}
