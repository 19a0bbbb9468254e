/*
 * Renders a DatabaseInstance as a two-row panel that serves as both list and table cell renderer.
 * The first row holds the name, unit and dependencies beside the usability; the second holds the
 * tags beside icon labels for owner, review verdict, comments, references and attachments. Both
 * render entry points lead into updateComponent, which rewrites the labels of this one shared
 * panel for each cell. Review verdicts come from a cache that background tasks fill through
 * getCachedReview, while comment, reference and attachment tooltips are fetched from the
 * IDatabaseModel during rendering. Tooltips are resolved per label by laying the panel out inside
 * the list for a moment.
 */
package se.belbezo.newdb.gui.view.values;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import org.jdesktop.swingx.painter.Painter;
import org.jdesktop.swingx.renderer.PainterAware;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.common.UnitFactory;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.ReportingSwingWorker;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.facilialib.util.StringUtil;
import se.belbezo.newdb.domain.DatabaseAttachment;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseReference;
import se.belbezo.newdb.domain.DatabaseReview;
import se.belbezo.newdb.domain.DatabaseRole;
import se.belbezo.newdb.domain.DatabaseUnit;
import se.belbezo.newdb.domain.DatabaseUsabilityType;
import se.belbezo.newdb.domain.DatabaseUser;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.gui.util.DatabaseGUIUtil;

/**
 * The default cell renderer for a list of instances.
 * 
 * 
 */
public class DatabaseInstanceCellRenderer extends JPanel implements ListCellRenderer<DatabaseInstance>, TableCellRenderer, PainterAware {

    /**
     * Loads the current review of one instance on a worker thread and records it in cachedReviews
     * once finished. The map is written only in done, which SwingWorker runs on the event dispatch
     * thread where rendering also reads it.
     */
    private class GetReviewTask extends ReportingSwingWorker<DatabaseReview, Void> {

        private DatabaseInstance instance;

        public GetReviewTask(DatabaseInstance instance) {
            this.instance = instance;
        }

        @Override
        protected DatabaseReview doInBackground() throws Exception {
            return databaseModel.getCurrentReview(instance);
        }

        @Override
        protected void done() {
            try {
                // get returns the doInBackground result. A null review is stored too, so the
                // containsKey check in getCachedReview stops further fetches for this instance. On
                // failure nothing is stored and only the stack trace is printed.
                cachedReviews.put(instance, get());
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Reviews per instance, filled asynchronously. A key mapped to null means the fetch finished
     * and found no review. Nothing here removes entries, so a cached review stays in use for the
     * renderer's lifetime.
     */
    private Map<DatabaseInstance, DatabaseReview> cachedReviews = new HashMap<>();

    Icon rejectedIcon = Resources.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Reject16.png");

    Icon acceptedIcon = Resources.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Accept16.png");

    Icon commentIcon = Resources.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Comment16.png");

    Icon attachmentIcon = Resources.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Attachment16.png");

    Icon referenceIcon = Resources.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/Reference16.png");

    JLabel nameL;

    JLabel tagsL;

    JLabel usabilityL;

    JLabel userL;

    JLabel acceptedL;

    JLabel commentL;

    JLabel referenceL;

    JLabel attachmentL;

    /**
     * Optional. When it is null, no reviews, comments, references, attachments or roles are
     * fetched, and only the counts and names held by the instance itself are shown.
     */
    IDatabaseModel databaseModel;

    Border noFocusBorder;

    Border selectedFocusBorder;

    Border focusBorder;

    /**
     * list, value and index record the last list cell rendered so getToolTipText can rebuild that
     * cell's layout. Table rendering leaves them untouched.
     */
    JList list;

    Object value;

    int index;

    /**
     * Set through setPainter, the PainterAware hook, and drawn over the panel contents in paint.
     */
    private Painter painter;

    /**
     * Horizontal box of icon labels at the right of the second row. It is created only in the
     * two-row layout built by buildPanel.
     */
    protected Box icons;

    /**
     * These four flags default to true, but the constructor overwrites them from user preferences.
     * They are read on every updateComponent call, so a change takes effect on the next render.
     */
    private boolean showUnit = true;

    private boolean showDependencies = true;

    private boolean showUsability = true;

    private boolean showOwner = true;

    public DatabaseInstanceCellRenderer(boolean tagsOnly) {

        // createComponents must run before buildPanel, which places the labels it creates.
        // Subclass overrides of either method run inside this constructor, before the subclass's
        // own field initializers.
        createComponents();

        buildPanel(tagsOnly);

        setOpaque(true);

        noFocusBorder = UIManager.getBorder("List.noFocusBorder");

        selectedFocusBorder = UIManager.getBorder("List.focusSelectedCellHighlightBorder");

        focusBorder = UIManager.getBorder("List.focusCellHighlightBorder");

        Font font = UIManager.getFont("Table.font");

        // The preferred size is computed once from sample content and then fixed, so every cell
        // gets the same size whatever its real text.
        setPreferredSize(getPreferredSize(font));

        setShowOwner(Resources.getBooleanPreference("db.ui.instances.show-owner"));

        setShowDependencies(Resources.getBooleanPreference("db.ui.instances.show-dependencies"));

        setShowUnit(Resources.getBooleanPreference("db.ui.instances.show-unit"));

        setShowUsability(Resources.getBooleanPreference("db.ui.instances.show-usability"));

    }

    /**
     * Defaults to the full two-row layout.
     */
    public DatabaseInstanceCellRenderer() {
        this(false);
    }

    public boolean isShowUnit() {
        return showUnit;
    }

    public void setShowUnit(boolean showUnit) {
        this.showUnit = showUnit;
    }

    public boolean isShowDependencies() {
        return showDependencies;
    }

    public void setShowDependencies(boolean showDependencies) {
        this.showDependencies = showDependencies;
    }

    public boolean isShowUsability() {
        return showUsability;
    }

    public void setShowUsability(boolean showUsability) {
        this.showUsability = showUsability;
    }

    public boolean isShowOwner() {
        return showOwner;
    }

    public void setShowOwner(boolean showOwner) {
        this.showOwner = showOwner;
    }

    public IDatabaseModel getDatabaseModel() {
        return databaseModel;
    }

    public void setDatabaseModel(IDatabaseModel databaseModel) {
        this.databaseModel = databaseModel;
    }

    /**
     * Returns the cached review or null. On a miss with a model set, it starts a GetReviewTask and
     * returns null at once, so the cell shows the review only when it is rendered again after the
     * task has stored it. Without a model nothing is fetched.
     */
    public DatabaseReview getCachedReview(DatabaseInstance instance) {
        DatabaseReview cachedReview = null;

        if (databaseModel != null) {
            cachedReview = cachedReviews.get(instance);
            // containsKey separates an instance that was never fetched from one that was fetched
            // and had no review.
            if (cachedReview == null && !cachedReviews.containsKey(instance)) {
                GetReviewTask task = new GetReviewTask(instance);
                task.execute();
            }
        }

        return cachedReview;
    }

    /**
     * Marks the panel as a validate root, so revalidation triggered by its labels stops here
     * instead of moving up to a parent.
     */
    @Override
    public boolean isValidateRoot() {
        return true;
    }

    protected void createComponents() {

        nameL = ComponentFactory.createLabel(Labels.NAME);
        tagsL = ComponentFactory.createLabel(Labels.TAGS);
        usabilityL = ComponentFactory.createLabel(Labels.USABILITY);

        acceptedL = ComponentFactory.createLabel();

        commentL = ComponentFactory.createLabel();
        // This label and the next three put their text left of the icon, so a count such as 3, or
        // the owner name, reads before its icon.
        commentL.setHorizontalTextPosition(SwingConstants.LEFT);

        referenceL = ComponentFactory.createLabel();
        referenceL.setHorizontalTextPosition(SwingConstants.LEFT);

        attachmentL = ComponentFactory.createLabel();
        attachmentL.setHorizontalTextPosition(SwingConstants.LEFT);

        userL = ComponentFactory.createLabel();
        userL.setHorizontalTextPosition(SwingConstants.LEFT);

    }

    /**
     * With tagsOnly, a single cell holds just tagsL. Otherwise the name row and the tags-and-icons
     * row are stacked. The icons box must exist before createSecondRow runs, because that method
     * places it.
     */
    protected void buildPanel(boolean tagsOnly) {
        CellConstraints cc = new CellConstraints();

        if (tagsOnly) {
            FormLayout layout = new FormLayout("pref:grow", "pref");
            PanelBuilder builder = new PanelBuilder(layout, this);

            builder.add(tagsL, cc.xy(1, 1, "f,f"));
        } else {
            PanelBuilder firstRow = createFirstRow();
            JPanel firstP = firstRow.getPanel();
            firstP.setOpaque(false);

            icons = Box.createHorizontalBox();
            addIconLabels(icons);

            PanelBuilder secondRow = createSecondRow();
            JPanel secondP = secondRow.getPanel();
            secondP.setOpaque(false);

            // A growing column with no minimum width takes the cell's width, and each row fills
            // it.
            PanelBuilder builder = new PanelBuilder(new FormLayout("0dlu:grow", "pref,pref"), this);
            builder.add(firstP, cc.xy(1, 1, "f,f"));
            builder.add(secondP, cc.xy(1, 2, "f,f"));
        }

    }

    protected PanelBuilder createSecondRow() {

        CellConstraints cc = new CellConstraints();

        // Tags take the growing left column, and the icon box keeps its preferred width at the
        // right.
        PanelBuilder secondRow = new PanelBuilder(new FormLayout("0dlu:grow,pref", "pref"));
        secondRow.add(tagsL, cc.xy(1, 1, "f,f"));
        secondRow.add(icons, cc.xy(2, 1));
        return secondRow;
    }

    /**
     * The order here is the left-to-right order of the icons in the cell. Subclasses may append
     * more labels to the same box.
     */
    protected void addIconLabels(Box icons) {
        icons.add(userL);
        icons.add(acceptedL);
        icons.add(commentL);
        icons.add(referenceL);
        icons.add(attachmentL);
    }

    protected PanelBuilder createFirstRow() {
        CellConstraints cc = new CellConstraints();

        PanelBuilder firstRow = new PanelBuilder(new FormLayout("0dlu:grow,pref", "pref"));
        firstRow.add(nameL, cc.xy(1, 1, "f,f"));
        firstRow.add(usabilityL, cc.xy(2, 1));

        return firstRow;
    }

    /**
     * Fills the labels with a long sample name and sample tags at 13-point and 11-point fonts and
     * then measures the panel, so the size fits long names. updateComponent later switches the
     * name and usability labels to 11 points.
     */
    public Dimension getPreferredSize(Font font) {
        nameL.setText("<HTML><NOBR>CR_aqufood (m<sup>3</sup>/kg<sub>FW</sub>) [Aquatic food types, Elements]</NOBR></HTML>");
        tagsL.setText("a,b,c");
        nameL.setFont(font.deriveFont(Font.BOLD, 13f));
        usabilityL.setText(BelbezoLibMessages.getString("DatabaseInstanceCellRenderer.UnderReviewLabel"));
        usabilityL.setFont(font.deriveFont(Font.PLAIN, 13f));
        tagsL.setFont(font.deriveFont(Font.PLAIN, 11f));

        commentL.setFont(font.deriveFont(Font.PLAIN, 11f));
        attachmentL.setFont(font.deriveFont(Font.PLAIN, 11f));
        referenceL.setFont(font.deriveFont(Font.PLAIN, 11f));
        // Six spaces reserve room for an owner name in the measurement.
        userL.setText("      ");
        userL.setFont(font.deriveFont(Font.PLAIN, 11f));

        // The sample text stays in the labels until the first updateComponent call replaces it.
        return getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
        return super.getPreferredSize();
    }

    /**
     * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList,
     *      java.lang.Object, int, boolean, boolean)
     */
    @Override
    public Component getListCellRendererComponent(JList list, DatabaseInstance value, int index, boolean isSelected, boolean cellHasFocus) {
        // JList renders the hovered cell before asking the renderer for a tooltip, so these fields
        // then describe that cell when getToolTipText runs.
        this.list = list;
        this.value = value;
        this.index = index;

        updateComponent(list.getForeground(), list.getBackground(), list.getSelectionForeground(), list.getSelectionBackground(), list.getFont(),
                value, isSelected, cellHasFocus);

        return this;
    }

    /**
     * Rewrites the shared panel for one cell: first fonts, selection colours and focus border,
     * then label texts, icons and tooltips from instance. The same panel renders every cell, so
     * anything one cell sets must be reset for the next. A null instance shows a blank name,
     * usability and tags.
     */
    protected void updateComponent(Color fg, Color bg, Color sfg, Color sbg, Font font, DatabaseInstance instance, boolean isSelected,
            boolean cellHasFocus) {

        // deriveFont keeps the family of the list or table font but forces fixed 11-point sizes.
        Font bold = font.deriveFont(Font.BOLD, 11f);
        Font plain = font.deriveFont(Font.PLAIN, 11f);
        nameL.setFont(bold);

        usabilityL.setFont(plain);

        tagsL.setFont(plain);

        commentL.setFont(plain);
        referenceL.setFont(plain);
        attachmentL.setFont(plain);

        userL.setFont(plain);

        if (isSelected) {
            setBackground(sbg);
            nameL.setForeground(sfg);
            usabilityL.setForeground(sfg);
            tagsL.setForeground(sfg);

            commentL.setForeground(sfg);
            referenceL.setForeground(sfg);
            attachmentL.setForeground(sfg);

            userL.setForeground(sfg);

            // Selected cells use the focus-selected border when focused. Unselected focused cells
            // use the plain focus border.
            if (cellHasFocus) {
                setBorder(selectedFocusBorder);
            } else {
                setBorder(noFocusBorder);
            }
        } else {
            setBackground(bg);
            nameL.setForeground(fg);
            usabilityL.setForeground(fg);
            tagsL.setForeground(fg);

            commentL.setForeground(fg);
            referenceL.setForeground(fg);
            attachmentL.setForeground(fg);

            userL.setForeground(fg);

            if (cellHasFocus) {
                setBorder(focusBorder);
            } else {
                setBorder(noFocusBorder);
            }
        }

        String name = " ";
        String usability = "";
        String user = " ";

        // Cleared first because it is set only for an instance under revision with an accepted or
        // rejected review. Without this, the previous cell's verdict would remain.
        acceptedL.setIcon(null);
        acceptedL.setText(null);
        acceptedL.setToolTipText(null);

        if (instance != null) {

            // Builds the name label as a no-break HTML line. For example, name CR with unit kg
            // shown and dimension 1 gives CR, then the unit's HTML in parentheses, then the
            // dependencies in square brackets as joined by StringUtil.toString. With dimension 0
            // the bracket part is left out.
            StringBuilder builder = new StringBuilder("<HTML><NOBR>");
            builder.append(instance.getDefinition().getName());

            DatabaseUnit unit = instance.getDefinition().getUnit();
            // The unit part appears only when StringUtil reports the unit as non-empty and
            // showUnit is set.
            if (!StringUtil.isEmpty(unit) && showUnit) {
                builder.append(" (");
                builder.append(UnitFactory.createHTML(unit.getName(), false));
                builder.append(")");
            }

            if (instance.getDefinition().getDimension() > 0 && showDependencies) {
                builder.append(" [");
                builder.append(StringUtil.toString(instance.getDependencies()));
                builder.append("]");
            }

            builder.append("</NOBR></HTML>");
            name = builder.toString();

            // Empty when showUsability is off or the instance has no usability type.
            usability = (instance.getUsabilityType() != null && showUsability ? instance.getUsabilityType().getName() : "");

            // type is -1 when the instance has no usability type.
            int type = instance != null && instance.getUsabilityType() != null ? instance.getUsabilityType().getId() : -1;

            // Review state is only shown for usability type ids 2 and 3
            if (type == DatabaseUsabilityType.UNDER_REVISION || type == DatabaseUsabilityType.RETURNED_FROM_REVISION && showUsability) {

                // On the first render of this instance the result can be null while the review
                // loads in the background, and the verdict icon appears on a later render.
                DatabaseReview review = getCachedReview(instance);
                if (review != null) {
                    DatabaseUser reviewer = review.getReviewer();

                    // isAccepted is a Boolean. TRUE shows the accept icon and FALSE shows the
                    // reject icon, each with the reviewer's name appended to the localized label
                    // in the tooltip, while null leaves acceptedL empty.
                    if (Boolean.TRUE.equals(review.isAccepted())) {
                        acceptedL.setIcon(acceptedIcon);

                        acceptedL.setToolTipText(BelbezoLibMessages.getString("DatabaseInstanceCellRenderer.AcceptedByLabel")
                                + reviewer.getName());

                    } else if (Boolean.FALSE.equals(review.isAccepted())) {
                        acceptedL.setIcon(rejectedIcon);
                        acceptedL.setToolTipText(BelbezoLibMessages.getString("DatabaseInstanceCellRenderer.RejectedByLabel")
                                + reviewer.getName());
                    }

                }

            }

            // The count comes from the instance's comment ids, and the tooltip lists the texts of
            // the comments loaded for those ids, skipping null entries. With no model the tooltip
            // is an empty HTML list.
            int noComments = instance.getCommentIds().size();

            if (noComments > 0) {

                commentL.setIcon(commentIcon);
                commentL.setText("" + noComments);
                StringBuilder buffer = new StringBuilder("<HTML><UL>");

                if (getDatabaseModel() != null) {
                    try {
                        // Loaded from the model on each render of this cell. On DatabaseException
                        // the trace is printed, and the tooltip keeps whatever was appended before
                        // the failure.
                        for (DatabaseComment comment : getDatabaseModel().getComments(instance.getCommentIds())) {
                            if (comment != null) {
                                buffer.append("<LI>").append(comment.getComment()).append("</LI>");
                            }
                        }
                    } catch (DatabaseException e) {
                        e.printStackTrace();
                    }
                }

                buffer.append("</UL></HTML>");

                commentL.setToolTipText(buffer.toString());
            } else {
                commentL.setIcon(null);
                commentL.setText("");
                commentL.setToolTipText(null);
            }

            // References and attachments follow the same pattern as comments: the count as text
            // beside the icon, an HTML tooltip loaded from the model, and a full reset of the
            // label when the count is zero.
            int noReferences = instance.getReferenceIds().size();
            if (noReferences > 0) {
                referenceL.setIcon(referenceIcon);
                referenceL.setText("" + noReferences);

                StringBuilder buffer = new StringBuilder("<HTML>");

                if (getDatabaseModel() != null) {
                    try {
                        for (DatabaseReference reference : getDatabaseModel().getReferences(instance.getReferenceIds())) {
                            if (reference != null) {
                                // Each reference description is followed by a line break, giving
                                // one line per reference in the tooltip.
                                buffer.append(reference.getDescription()).append("</br>");
                            }
                        }
                    } catch (DatabaseException e) {
                        e.printStackTrace();
                    }
                }

                buffer.append("</HTML>");

                referenceL.setToolTipText(buffer.toString());
            } else {
                referenceL.setIcon(null);
                referenceL.setText("");
                referenceL.setToolTipText(null);
            }

            int noAttachments = instance.getAttachmentIds().size();
            if (noAttachments > 0) {
                attachmentL.setIcon(attachmentIcon);
                attachmentL.setText("" + noAttachments);

                StringBuilder buffer = new StringBuilder("<HTML>");

                if (getDatabaseModel() != null) {

                    try {
                        // Each attachment becomes one tooltip line: the file name in bold and a
                        // colon, then its description.
                        for (DatabaseAttachment attachment : getDatabaseModel().getAttachments(instance.getAttachmentIds())) {

                            buffer.append("<b>").append(attachment.getFileName()).append(": </b>");

                            buffer.append(attachment.getDescription()).append("</br>");

                        }

                    } catch (DatabaseException e) {
                        e.printStackTrace();
                    }

                }

                buffer.append("</HTML>");

                attachmentL.setToolTipText(buffer.toString());
            } else {
                attachmentL.setIcon(null);
                attachmentL.setText("");
                attachmentL.setToolTipText(null);
            }

            // The owner is shown with a role icon from DatabaseGUIUtil. Without a model the role
            // stays null and is passed to getSmallIcon as null. The owner name is also used as the
            // tooltip.
            DatabaseUser owner = instance.getOwner();
            if (owner != null && showOwner) {

                DatabaseRole role = null;
                if (databaseModel != null) {
                    role = databaseModel.getRole(owner);
                }

                userL.setIcon(DatabaseGUIUtil.getSmallIcon(role));
                userL.setText(owner.getName());
                userL.setToolTipText(owner.getName());
            } else {
                userL.setIcon(null);
                userL.setText(" ");
                userL.setToolTipText(null);
            }
        }

        // Tags are computed outside the instance check, so a null instance sets the tags label to
        // a single space.
        String tags = instance != null ? StringUtil.toString(instance.getTags()) : " ";

        nameL.setText(name);
        nameL.setToolTipText(name);

        usabilityL.setText(usability);
        usabilityL.setToolTipText(usability);
        tagsL.setText(tags);
        tagsL.setToolTipText(tags);

    }

    /**
     * Table path: the same as the list path except that list and index are not recorded. value is
     * cast to DatabaseInstance, so the column must hold DatabaseInstance values or null.
     */
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

        updateComponent(table.getForeground(), table.getBackground(), table.getSelectionForeground(), table.getSelectionBackground(), table.getFont(),
                (DatabaseInstance) value, isSelected, hasFocus);

        return this;
    }

    /**
     * The renderer panel is not part of the component tree, so the tooltip is found by adding this
     * panel to the list at the cell's bounds for a moment, laying it out, and asking the component
     * under the mouse point for its text. Returns null when no list cell has been rendered or the
     * index has no bounds.
     */
    @Override
    public String getToolTipText(MouseEvent me) {

        String text = null;

        if (list != null) {
            Rectangle bounds = list.getCellBounds(index, index);
            if (bounds != null) {

                // Adding the panel to the list gives it a parent, and validate lays out its labels
                // at the cell size so that getDeepestComponentAt finds the right label. The panel
                // is removed right after the lookup.
                list.add(this);
                setBounds(bounds);
                validate();

                // If the point hits no label, this panel itself can be returned, and its own
                // tooltip is then used.
                JComponent c = (JComponent) SwingUtilities.getDeepestComponentAt(this, me.getX(), me.getY());

                text = c != null ? c.getToolTipText() : null;

                list.remove(this);

            }
        }

        return text;
    }

    /**
     * The painter draws after the children, on top of the whole panel at its current size.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);

        if (painter != null) {
            painter.paint((Graphics2D) g, this, getWidth(), getHeight());
        }
    }

    public void setPainter(Painter painter) {
        this.painter = painter;
    }

    @Override
    public Painter<?> getPainter() {
        return painter;
    }
}
