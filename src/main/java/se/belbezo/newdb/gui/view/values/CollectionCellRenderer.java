package se.belbezo.newdb.gui.view.values;

import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValue;

import se.belbezo.newdb.domain.DatabaseCollection;
import se.belbezo.newdb.domain.DatabaseValue;

/**
 * Uses the default cell renderer but changes to {@link StringValue} to get the 
 * collectiontype as text instead of blank.
 *
 */
public class CollectionCellRenderer extends DefaultTableRenderer {

	/**
	 * Creates a new collection cell renderer.
	 */
	public CollectionCellRenderer() {
		super(new StringValue() {
			@Override
			public String getString(Object object) {
				// The cell value must be null or a DatabaseValue wrapping a DatabaseCollection;
				// anything else fails a cast.
				DatabaseValue value = (DatabaseValue) object;
				if (value != null) {
					DatabaseCollection col = (DatabaseCollection) value
							.getValue();

					return col.getCollectionType().toString();
				}
				// An empty cell renders with null text.
				return null;
			}
		});
	}
}
