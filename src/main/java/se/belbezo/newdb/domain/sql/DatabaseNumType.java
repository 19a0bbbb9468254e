/*
 * Maps value classes to integer type codes and back again.
 */
package se.belbezo.newdb.domain.sql;

import se.belbezo.newdb.domain.DatabaseCollection;

public class DatabaseNumType
{
    /**
     * Double[] and double[] share code 4 with DatabaseCollection. Any class not listed here, such
     * as Long, throws IllegalArgumentException.
     */
    public static int getType(Class<?> t)
    {
    	int type;
        if (t.equals(Double.class))
        {
            type = 0;
        }
        else if (t.equals(Integer.class))
        {
            type = 1;
        }
        else if (t.equals(String.class))
        {
            type = 2;
        }
        else if (t.equals(Boolean.class))
        {
            type = 3;
        }
        else if (t.equals(DatabaseCollection.class))
        {
            type = 4;
        }
        else if (t.equals(Double[].class) || t.equals(double[].class))
        {
            type = 4;
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return type;
    }

    /**
     * The inverse of getType, except that code 4 always gives DatabaseCollection.class, so an
     * array class does not survive a round trip; unknown codes give null.
     */
    public static Class<?> getNum(int i)
    {
    	switch (i) {
		case 0:
            return Double.class;
		case 1:
            return Integer.class;
		case 2:
            return String.class;
		case 3:
            return Boolean.class;
		case 4:
            return DatabaseCollection.class;
		default:
            return null;
		}
    }
}
