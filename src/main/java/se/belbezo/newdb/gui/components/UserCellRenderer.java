package se.belbezo.newdb.gui.components;

import org.jdesktop.swingx.renderer.DefaultListRenderer;
import org.jdesktop.swingx.renderer.StringValue;

import se.belbezo.newdb.domain.DatabaseUser;

/**
 * Shows a user by name.
 */
public class UserCellRenderer extends DefaultListRenderer
{
	public UserCellRenderer()
	{
		super(new UserStringValue());
	}

	private static class UserStringValue implements StringValue
	{
		/**
		 * Other values (such as the panel's empty text) show as themselves; null shows as empty text.
		 */
		public String getString(Object value)
		{
			if (value instanceof DatabaseUser)
				return ((DatabaseUser) value).getName();
			return value != null ? value.toString() : "";
		}
	}
}
