package se.belbezo.newdb.gui.view.exports;

import se.belbezo.facilialib.util.IPropertyModel;
import se.belbezo.newdb.gui.view.imports.MatchSelectionModel;

/**
 * A property model for exports that matches source elements to target elements.
 *
 * @param <E> The source element type of the selection model.
 * @param <D> The target element type of the selection model.
 */
public interface IExportModel<E, D> extends IPropertyModel
{
	/**
	 * Pairs source elements of type E with target elements of type D.
	 */
	MatchSelectionModel<E, D> getSelectionModel ();

	String getFixedType ();
}
