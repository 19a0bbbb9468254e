package se.belbezo.newdb.gui.components;

import org.jdesktop.swingx.renderer.DefaultListRenderer;
import org.jdesktop.swingx.renderer.StringValue;

import se.belbezo.newdb.domain.DatabaseUsabilityType;

/**
 * Shows a usability type by name.
 */
public class UsabilityCellRenderer extends DefaultListRenderer
{
	public UsabilityCellRenderer()
	{
		super(new UsabilityStringValue());
	}

	private static class UsabilityStringValue implements StringValue
	{
		/**
		 * Other values (such as the panel's empty text) show as themselves; null shows as empty text.
		 */
		public String getString(Object value)
		{
			if (value instanceof DatabaseUsabilityType)
				return ((DatabaseUsabilityType) value).getName();
			return value != null ? value.toString() : "";
		}
	}
}
