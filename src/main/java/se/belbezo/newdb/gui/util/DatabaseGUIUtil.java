/*
 * Static helpers for the database screens: wrapping a view in a panel with a title and a compact
 * toolbar, mapping role ids to icons in two sizes, and building default instance search criteria.
 * The search helpers compare the model's current role with its reviewer role by identity. A
 * reviewer is searched as reviewer, with a usability type. Any other role is searched as the
 * current user.
 */
package se.belbezo.newdb.gui.util;

import com.jgoodies.forms.layout.CellConstraints;

import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToolBar;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.util.BelbezoPanelBuilder;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseUsabilityType;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.domain.InstanceSearchCriteria;

public class DatabaseGUIUtil
{
	public static JComponent createTitledPanel(String title, AbstractPanel view)
	{
		// The panel's own toolbar is reused, so its actions reappear as tiny buttons beside the
		// title.
		JToolBar toolBar = view.getToolBar();
		return createTitledPanel(title, view.getView(), toolBar);
	}

	public static JComponent createTitledPanel(String title, JComponent view, JToolBar toolBar)
	{
		//
		// Rebuild the toolbar using tiny toolbar buttons.
		//
		List<Action> actions = new ArrayList<Action>();
		// The actions are collected first because removeAll below discards the buttons that hold
		// them.
		if (toolBar != null)
		{
			if (toolBar.getParent() != null)
			{
				// A Swing component has only one parent, so the toolbar is detached before being
				// added to the new panel.
				toolBar.getParent().remove(toolBar);
			}
			for (Component c : toolBar.getComponents())
			{
				// Every toolbar child must be an AbstractButton; any other component makes this
				// cast throw ClassCastException.
				actions.add(((AbstractButton) c).getAction());
			}
		}
		else
		{
			// With no toolbar given, an empty one still fills the top-right cell.
			toolBar = ComponentFactory.createToolBar();
		}
		toolBar.removeAll();
		toolBar.setBorder(BorderFactory.createEmptyBorder());
		toolBar.setOpaque(false);
		toolBar.setFloatable(false);
		for (Action a : actions)
		{
			AbstractButton button = ComponentFactory.createTinyToolBarButton(a, toolBar);
			// Zero margins except 3 pixels on the right keep the tiny buttons packed closely.
			button.setMargin(new Insets(0, 0, 0, 3));
			toolBar.add(button);
		}

		CellConstraints cc = new CellConstraints();
		// Columns hold the title, a growing gap and the toolbar; row 2 grows, and the view spans
		// all three columns, filled both ways.
		BelbezoPanelBuilder builder = new BelbezoPanelBuilder("pref,0dlu:grow,pref", "pref,0dlu:grow");
		builder.addTitle(title, cc.xy(1, 1)).setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		builder.add(toolBar, cc.xy(3, 1));
		builder.add(view, cc.xyw(1, 2, 3, "f,f"));
		return builder.getPanel();
	}

	public static Icon getLargeIcon(DatabaseRole role)
	{
		// A null role becomes ROLE_NONE, which matches no case below, so the result is null.
		return getLargeIcon(role != null ? role.getId() : DatabaseRole.ROLE_NONE);
	}

	public static Icon getLargeIcon(int role)
	{
		// Only the four listed role ids have an icon; any other id, including ROLE_NONE, falls
		// through to null.
		switch (role)
		{
		case DatabaseRole.ROLE_GUEST:
			return Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Guest24.png");
		case DatabaseRole.ROLE_OPERATOR:
			return Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Operator24.png");
		case DatabaseRole.ROLE_REVIEWER:
			return Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Reviewer24.png");
		case DatabaseRole.ROLE_ADMINISTRATOR:
			return Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Administrator24.png");
		}
		return null;
	}

	public static Icon getSmallIcon(DatabaseRole role)
	{
		// Same null handling and role-to-image mapping as getLargeIcon, using the smaller images.
		return getSmallIcon(role != null ? role.getId() : DatabaseRole.ROLE_NONE);
	}

	public static Icon getSmallIcon(int role)
	{
		switch (role)
		{
		case DatabaseRole.ROLE_GUEST:
			return Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Guest16.png");
		case DatabaseRole.ROLE_OPERATOR:
			return Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Operator16.png");
		case DatabaseRole.ROLE_REVIEWER:
			return Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Reviewer16.png");
		case DatabaseRole.ROLE_ADMINISTRATOR:
			return Resources.getImageIcon("se/belbezo/facilialib/resources/images/db/Administrator16.png");
		}
		return null;
	}

	public static InstanceSearchCriteria createDefaultSearchCriteria(IDatabaseModel model)
	{
		// Each criterion is set only when its helper returns non-null. For a reviewer this gives
		// reviewer plus usability type and no user; for any other role it gives the current user
		// alone.
		InstanceSearchCriteria criteria = new InstanceSearchCriteria();
		DatabaseUser user = getSearchUser(model);

		if (user != null)
		{
			criteria.user(user);
		}
		DatabaseUser reviewer = getSearchReviewer(model);
		if (reviewer != null)
		{
			criteria.reviewer(reviewer);
		}
		DatabaseUsabilityType usability = getSearchUsabilityType(model);
		if (usability != null)
		{
			criteria.usabilityType(usability);
		}
		return criteria;
	}

	public static DatabaseUser getSearchReviewer(IDatabaseModel model)
	{
		// If both getCurrentRole and getRole return null, the identity test still matches, and the
		// current user is returned as reviewer.
		if (model.getCurrentRole() == model.getRole(DatabaseRole.ROLE_REVIEWER))
		{
			return model.getCurrentUser();
		}
		return null;
	}

	public static DatabaseUser getSearchUser(IDatabaseModel model)
	{
		// This is the exact complement of getSearchReviewer, so for a given model at most one of
		// the two returns a user.
		if (model.getCurrentRole() == model.getRole(DatabaseRole.ROLE_REVIEWER))
		{
			return null;
		}
		return model.getCurrentUser();
	}

	public static DatabaseUsabilityType getSearchUsabilityType(IDatabaseModel model)
	{
		// The null check keeps a missing current role from matching when the reviewer role is also null.
		if ((model.getCurrentRole() != null) && (model.getCurrentRole() == model.getRole(DatabaseRole.ROLE_REVIEWER))
				&& (!CollectionUtil.isEmpty(model.getUsabilityTypes())))
		{
			return model.getUsabilityTypes().get(2);
		}
		return null;
	}

}
