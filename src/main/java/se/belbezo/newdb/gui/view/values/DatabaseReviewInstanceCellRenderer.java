/*
 * Extends the instance renderer with one more icon label, which shows that the instance's current
 * review has comments and lists their texts in its tooltip. It hooks three steps of the base
 * class: creating the label, appending it to the icon box, and updating it after the base has
 * updated the rest. The review comes from the base class's asynchronous review cache.
 */
package se.belbezo.newdb.gui.view.values;

import java.awt.Color;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.resources.Resources;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.newdb.domain.DatabaseComment;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseReview;

/**
 * Instance renderer that also shows the comments of the current review.
 */
public class DatabaseReviewInstanceCellRenderer extends DatabaseInstanceCellRenderer {

    private static Icon reviewCommentIcon = Resources.getImageIcon("se/belbezo/facilialib/resources/images/toolbar/small/ReviewComment16.png");

    /**
     * Assigned in createComponents, which runs inside the superclass constructor. A field
     * initializer here would run afterwards and overwrite it.
     */
    JLabel reviewCommentL;

    @Override
    protected void createComponents() {
        super.createComponents();
        reviewCommentL = ComponentFactory.createLabel();
    }

    @Override
    protected void buildPanel(boolean tagsOnly) {
        super.buildPanel(tagsOnly);

        // Appended after the base labels, so it is the rightmost icon.
        icons.add(reviewCommentL);
    }

    @Override
    protected void updateComponent(Color fg, Color bg, Color sfg, Color sbg, Font font, DatabaseInstance value, boolean isSelected, boolean cellHasFocus) {

        super.updateComponent(fg, bg, sfg, sbg, font, value, isSelected, cellHasFocus);

        if (isSelected) {
            reviewCommentL.setForeground(sfg);
        } else {
            reviewCommentL.setForeground(fg);
        }

        // Cleared on every render because the panel is shared between cells. Only a review with
        // comment ids sets it again.
        reviewCommentL.setIcon(null);
        reviewCommentL.setToolTipText(null);

        if (value != null) {
            // Null until the background fetch has stored a review, so the icon can first appear on
            // a later render. Unlike the base comments label, no count text is set here.
            DatabaseReview review = getCachedReview(value);

            if (getDatabaseModel() != null && review != null) {

                if (!CollectionUtil.isEmpty(review.getCommentIds())) {

                    reviewCommentL.setIcon(reviewCommentIcon);

                    // The fixed 300px body width makes long comment texts wrap inside the tooltip.
                    StringBuilder buffer = new StringBuilder("<HTML><BODY style=\"width:300px;\"><UL>");
                    try {
                        for (DatabaseComment comment : getDatabaseModel().getComments(review.getCommentIds())) {
                            buffer.append("<LI>").append(comment.getComment()).append("</LI>");
                        }
                    } catch (DatabaseException e) {
                        e.printStackTrace();
                    }

                    buffer.append("</UL></HTML>");

                    reviewCommentL.setToolTipText(buffer.toString());
                }
            }
        }
    }

}
