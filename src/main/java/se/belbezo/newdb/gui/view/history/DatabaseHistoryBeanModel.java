/*
 * Describes DatabaseHistory records to a generic bean table as four read-only columns: event type,
 * text, user and date. Each attribute number selects, through the same switch in three methods, a
 * header label, the bean's value and the column's class, so the three must stay in step. The class
 * is what lets a table pick a renderer for each type. Numbers outside 0 to 3 give null everywhere.
 */
package se.belbezo.newdb.gui.view.history;

import java.util.Date;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.component.table.IBeanModel;
import se.belbezo.newdb.domain.DatabaseEventType;
import se.belbezo.newdb.domain.DatabaseHistory;
import se.belbezo.newdb.domain.DatabaseUser;

public class DatabaseHistoryBeanModel implements IBeanModel<DatabaseHistory>
{
    /**
     * Column indices; they must run 0 to 3 without gaps to match getAttributeCount.
     */
    public static final int ATTRIBUTE_EVENT_TYPE = 0;
    public static final int ATTRIBUTE_TEXT = 1;
    public static final int ATTRIBUTE_USER = 2;
    public static final int ATTRIBUTE_DATE = 3;
    
    public DatabaseHistory createEmptyValue()
    {
        return null;
    }

    public int getAttributeCount()
    {
        return 4;
    }

    /**
     * Writes are dropped; together with isEditable returning false, every cell is read-only.
     */
    public void setAttribute( Object attributeValue, int attributeNumber, DatabaseHistory bean )
    {
    }

    public String getAttributeName( int attributeNumber )
    {
        switch ( attributeNumber )
        {
        case ATTRIBUTE_EVENT_TYPE: return Labels.EVENT;
        case ATTRIBUTE_TEXT: return Labels.TEXT;
        case ATTRIBUTE_USER: return Labels.USER;
        case ATTRIBUTE_DATE: return Labels.DATE;
        default: return null;
        }
    }

    /**
     * Expects a non-null bean; a null one throws NullPointerException for indices 0 to 3.
     */
    public Object getAttribute( int attributeNumber, DatabaseHistory bean )
    {
        switch ( attributeNumber )
        {
        case ATTRIBUTE_EVENT_TYPE: return bean.getEventType();
        case ATTRIBUTE_TEXT: return bean.getText();
        case ATTRIBUTE_USER: return bean.getUser();
        case ATTRIBUTE_DATE: return bean.getDate();
        default: return null;
        }
    }

    public Class< ? > getAttributeClass( int attributeNumber )
    {
        switch ( attributeNumber )
        {
          case ATTRIBUTE_EVENT_TYPE: return DatabaseEventType.class;
          case ATTRIBUTE_TEXT: return String.class;
          case ATTRIBUTE_USER: return DatabaseUser.class;
          case ATTRIBUTE_DATE: return Date.class;
        default: return null;
        }
    }

    public boolean isEditable( int attributeNumber, DatabaseHistory bean )
    {
        return false;
    }

    public Object getPrototypeValue( int attributeNumber )
    {
        return null;
    }

    public boolean isVisibleByDefault( int attributeNumber )
    {
        return true;
    }

    public String getProperty( int attributeNumber )
    {
        return null;
    }

}
