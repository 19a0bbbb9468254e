/*
 * Table model for reviews with the columns owner, reviewer, date, accepted and closed, where each
 * value is read from the review row.
 */
package se.belbezo.newdb.gui.view.review;

import se.belbezo.facilialib.gui.component.table.PropertyObjectBeanModel;
import se.belbezo.math.common.PropertyInfo;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseReview;

public class ReviewBeanModel extends PropertyObjectBeanModel<DatabaseReview> {

    public ReviewBeanModel() {
        super(new PropertyInfo[] { DatabaseInstance.OWNER, DatabaseReview.REVIEWER, DatabaseReview.DATE, DatabaseReview.ACCEPTED, DatabaseReview.CLOSED });
    }

    @Override
    public Object getAttribute(int column, DatabaseReview entry) {
        // Owner is a property of the review's instance rather than of the review, so column 0
        // reads it through getInstance; all other columns use the superclass.
        if (column == 0) {
            return entry.getInstance().getOwner();
        }
        return super.getAttribute(column, entry);
    }

}
