/*
 * Draws attachments in lists as HTML, with the file name in bold followed by the description. A
 * null value gives null text. For file "a.pdf" and description "scan", the text is
 * "<HTML><b>a.pdf</b> scan</HTML>".
 */
package se.belbezo.newdb.gui.components;

import org.jdesktop.swingx.renderer.DefaultListRenderer;
import org.jdesktop.swingx.renderer.StringValue;

import se.belbezo.newdb.domain.DatabaseAttachment;

public class AttachmentCellRenderer extends DefaultListRenderer
{
	public AttachmentCellRenderer()
	{
		super(new AttachmentStringValue());
	}

	private static class AttachmentStringValue implements StringValue
	{
		public String getString(Object value)
		{
			DatabaseAttachment ref = (DatabaseAttachment) value;
			if (ref == null)
			{
				return null;
			}
			return new StringBuilder("<HTML><b>").append(ref.getFileName()).append("</b> ").append(ref.getDescription()).append("</HTML>").toString();
		}

	}
}
