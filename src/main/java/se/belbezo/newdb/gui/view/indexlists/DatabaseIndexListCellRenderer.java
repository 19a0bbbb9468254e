/*
 * Renders a DatabaseIndexList as a two-line cell, with the name on top and the parent's name
 * below, for both lists and tables. One panel instance is reused for every cell. Each call passes
 * the host component's colours and font to updateComponent, which restyles the labels, picks a
 * focus border and sets the text. The panel is then returned for painting.
 */
package se.belbezo.newdb.gui.view.indexlists;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.newdb.domain.DatabaseIndexList;

public class DatabaseIndexListCellRenderer extends JPanel implements ListCellRenderer, TableCellRenderer {
	private final JLabel nameL		= ComponentFactory.createLabel(Labels.NAME);
	private final JLabel parentL	= ComponentFactory.createLabel("");
	private final JLabel parentTitleL= ComponentFactory.createLabel(Labels.PARENT);

	private final Border noFocusBorder;
	private final Border selectedFocusBorder;
	private final Border focusBorder;
	
	public DatabaseIndexListCellRenderer() {
		CellConstraints cc = new CellConstraints();
		// Three columns: the parent caption at its preferred width, a 1dlu gap, and a growing
		// column. The name spans all three on the first row, and the parent name fills the growing
		// column on the third.
		FormLayout      layout = new FormLayout("pref,1dlu,0dlu:grow", "pref,1dlu,pref");
		PanelBuilder    builder = new PanelBuilder(layout, this);
		
		builder.add(nameL, cc.xyw(1, 1, 3, "f,f"));
		builder.add(parentTitleL, cc.xy(1, 3));
		builder.add(parentL, cc.xy(3, 3, "f,f"));

		// Opaque so that the background set for each cell is painted.
		setOpaque(true);

		// The borders come from the list look-and-feel keys and are used for table cells as well.
		UIDefaults defaults = UIManager.getDefaults();
		
		noFocusBorder			= defaults.getBorder("List.noFocusBorder");
		selectedFocusBorder	= defaults.getBorder("List.focusSelectedCellHighlightBorder");
		focusBorder				= defaults.getBorder("List.focusCellHighlightBorder");
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		updateComponent(list.getForeground(), list.getBackground(), list.getSelectionForeground(), list.getSelectionBackground(), list.getFont(), value, isSelected, cellHasFocus);
		
		return this;
	}


	private void updateComponent(Color fg, Color bg, Color sfg, Color sbg, Font font, Object value, boolean isSelected, boolean cellHasFocus) {
		// Fonts are derived from the host's font on each call: the name is 13pt plain, the caption
		// 11pt plain and the parent name 11pt bold.
		nameL.setFont(font.deriveFont(Font.PLAIN, 13f));
		parentTitleL.setFont(font.deriveFont(Font.PLAIN, 11f));
		parentL.setFont(font.deriveFont(Font.BOLD, 11f));

		if (isSelected) {
			setBackground(sbg);

			nameL.setForeground(sfg);
			parentL.setForeground(sfg);
			parentTitleL.setForeground(sfg);
			
			if (cellHasFocus) {
				setBorder(selectedFocusBorder);
			} else {
				setBorder(noFocusBorder);
			}
		} else {
			setBackground(bg);

			nameL.setForeground(fg);
			parentL.setForeground(fg);
			parentTitleL.setForeground(fg);

			if (cellHasFocus) {
				setBorder(focusBorder);
			} else {
				setBorder(noFocusBorder);
			}
		}

		
		DatabaseIndexList list				= (DatabaseIndexList) value;
		// A single space, not an empty string, is shown when there is no list or no parent, so
		// each label keeps its line height.
		String name					= list != null ? list.getName() : " ";
		String parent				= list != null && list.getParent() != null ? list.getParent().getName() : " ";

		// The caption is a space for a null list or when StringUtil reports the parent text empty.
		// Otherwise it reads the parent label followed by a colon.
		if (list == null) {
			parentTitleL.setText(" ");
		} else if (StringUtil.isEmpty(parent)) {
			parentTitleL.setText(" ");
		} else {
			parentTitleL.setText(Labels.PARENT + ": ");
		}
		
		nameL.setText(name);		
		parentL.setText(parent);		
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		updateComponent(table.getForeground(), table.getBackground(), table.getSelectionForeground(), table.getSelectionBackground(), table.getFont(), value, isSelected, hasFocus);

		return this;
	}
	

}
