/*
 * Turns DatabaseReference list items into display text. Brief mode returns only the name.
 * Otherwise the text is HTML holding the name, followed by ": " and the description when one
 * exists.
 */
package se.belbezo.newdb.gui.components;

import org.jdesktop.swingx.renderer.DefaultListRenderer;
import org.jdesktop.swingx.renderer.StringValue;

import se.belbezo.newdb.domain.DatabaseReference;

public class ReferenceCellRenderer extends DefaultListRenderer {
	public ReferenceCellRenderer(boolean brief) {
		super(new ReferenceStringValue(brief));
	}


	private static class ReferenceStringValue implements StringValue {
		private final boolean	brief;

		public ReferenceStringValue(boolean brief) {
			this.brief = brief;
		}

		public String getString(Object value) {
			DatabaseReference ref=(DatabaseReference) value;
			// A null item yields null text instead of failing on the cast.
			if (ref==null) return null;
			String name = ref.getName();
			String desc = ref.getDescription();
			if (brief) {
				return name;
			}
			// A null name becomes an empty string, so a reference with no name and description "x"
			// shows as ": x" inside the HTML tags.
			if (desc != null) {
				return new StringBuilder("<HTML>").append(name == null ? "" : name).append(": ").append(desc)
						.append("</HTML>").toString();
			} else {
				return new StringBuilder("<HTML>").append(name == null ? "" : name).append("</HTML>").toString();
			}
		}
	}
}
