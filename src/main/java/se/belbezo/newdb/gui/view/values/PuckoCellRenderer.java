/*
 * SwingX table renderer for PuckoRef cells that shows the reference count as text, with an icon
 * chosen by the ref's class. MappedValue combines the string and icon converters for one label
 * provider.
 */
package se.belbezo.newdb.gui.view.values;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.jdesktop.swingx.renderer.DefaultTableRenderer;
import org.jdesktop.swingx.renderer.IconValue;
import org.jdesktop.swingx.renderer.JRendererLabel;
import org.jdesktop.swingx.renderer.LabelProvider;
import org.jdesktop.swingx.renderer.MappedValue;
import org.jdesktop.swingx.renderer.StringValue;

import se.belbezo.facilialib.resources.Resources;

public class PuckoCellRenderer extends DefaultTableRenderer {
	static Icon commentIcon = Resources
			.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Comment16.png");
	static Icon referenceIcon = Resources
			.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Reference16.png");
	static Icon attachmentIcon = Resources
			.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Attachment16.png");

	public PuckoCellRenderer() {
		super(new PuckoProvider(new MappedValue(new PuckoStringValue(),
				new PuckoIconValue())));
	}

	/**
	 * Cell values must be PuckoRef or null; a null ref or a count of 0 gives no text.
	 */
	private static class PuckoStringValue implements StringValue {
		@Override
		public String getString(Object value) {
			PuckoRef ref = (PuckoRef) value;
			if (ref != null && ref.getCount() > 0) {
				return ref.getCount() + "";
			} else {
				return null;
			}
		}
	}

	/**
	 * A CommentsRef with count 3 gets the comment icon; any other PuckoRef subclass, a null ref or
	 * a zero count gets none.
	 */
	private static class PuckoIconValue implements IconValue {
		@Override
		public Icon getIcon(Object value) {
			PuckoRef ref = (PuckoRef) value;
			if (ref != null && ref.getCount() > 0) {
				if (ref instanceof CommentsRef) {
					return commentIcon;
				} else if (ref instanceof ReferencesRef) {
					return referenceIcon;
				} else if (ref instanceof AttachmentsRef) {
					return attachmentIcon;
				}
			}
			return null;
		}
	}

	private static class PuckoProvider extends LabelProvider {
		public PuckoProvider(StringValue converter) {
			super(converter);
		}

		/**
		 * Text is placed left of the icon and both are centered in the cell, so a count of 3 reads
		 * as 3 followed by the icon.
		 */
		@Override
		protected JLabel createRendererComponent() {
			JLabel label = new JRendererLabel();
			label.setHorizontalTextPosition(SwingConstants.LEFT);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			return label;
		}

	}
}
