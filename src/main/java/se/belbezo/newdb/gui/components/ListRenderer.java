package se.belbezo.newdb.gui.components;

import java.util.List;

import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.StringValue;

import se.belbezo.facilialib.util.StringUtil;

public class ListRenderer extends DefaultTableRenderer {
	/**
	 * Creates a table renderer that shows a list value as a single string.
	 */
	public ListRenderer() {
		super(new StringValue() {
			public String getString(Object value) {
				// Every value in the column must be a List, or this cast fails.
				List<?> values = (List) value;
				return StringUtil.toString(values);
			}
		});
	}
}
