/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.workbench;

/**
 * Listens to a view manager. The program's view manager takes such listeners but tells them
 * nothing, so the interface has no methods.
 */
public interface IViewManagerListener
{
}
