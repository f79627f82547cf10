/*
 * Callback with one no-argument method that implementers run to carry out a navigation step.
 */
package es.telbelia.solutions.comicreader.view.navigation;

public interface RemoteNavigationListener {

	public void doNavigation();
}
