/*
 * Holds numeric data as x values and optional y values, together with a collection kind,
 * interpolation kind, cyclic flag and key pattern. One constructor takes every part directly. The
 * other derives them from a plain Java value: arrays and lists become LIST, sets become SET, and
 * maps become MAP with keys as x values and mapped values as y values. The PropertyInfo constants
 * describe the lookup data, lookup values, cyclic and interpolation properties.
 */
package se.belbezo.newdb.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.math.common.PropertyInfo;

public class DatabaseCollection extends AbstractDatabaseObject {
	public static final PropertyInfo<double[]> X_VALUE = new PropertyInfo<double[]>("Lookup data",
		BelbezoLibMessages.getString("DatabaseCollection.PropertyLookupDataName"), double[].class, "");
	public static final PropertyInfo<double[]> Y_VALUE = new PropertyInfo<double[]>("Lookup values",
		BelbezoLibMessages.getString("DatabaseCollection.PropertyLookupValuesName"), double[].class, "");
	public static final PropertyInfo<Boolean> CYCLIC = new PropertyInfo<Boolean>("Cyclic", Labels.CYCLIC,
		Boolean.class, "");
	public static final PropertyInfo<Boolean> INTERPOLATION = new PropertyInfo<Boolean>("Interpolation",
		Labels.INTERPOLATION, Boolean.class, "");

	List<Double> xValues;
	List<Double> yValues;
	DatabaseCollectionType collectionType;
	boolean cyclic;
	DatabaseInterpolationType interpolationType;
	String keyPattern;

	public DatabaseCollection(int id, List<Double> xValues, List<Double> yValues, DatabaseCollectionType type,
		DatabaseInterpolationType interpolationType, boolean cyclic, String keyPattern) {
		super(id);
		this.xValues = xValues;
		this.yValues = yValues;
		this.collectionType = type;
		this.interpolationType = interpolationType;
		this.cyclic = cyclic;
		this.keyPattern = keyPattern;
	}

	/**
	 * Creates a new DatabaseCollection from a double array, list, set or map. For maps the keys become the x values
	 * and the mapped values the y values.
	 * 
	 * @param value
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public DatabaseCollection(Object value) {
		// No id is given, so the object gets -1.
		super(-1);
		if (value instanceof double[]) {
			xValues = CollectionUtil.asList((double[]) value);
			collectionType = DatabaseCollectionType.LIST;
		}
		else if (value instanceof List) {
			// The caller's list is stored by reference, so later changes to it show up here; y
			// values stay null for lists, arrays and sets.
			xValues = (List) value;
			collectionType = DatabaseCollectionType.LIST;
		}
		else if (value instanceof Set) {
			// Copies in the set's iteration order, so the x order depends on the set
			// implementation; a HashSet gives no fixed order.
			xValues = new ArrayList((Set) value);
			collectionType = DatabaseCollectionType.SET;
		}
		else if (value instanceof Map) {
			Map map = (Map) value;
			xValues = new ArrayList(map.keySet());
			yValues = new ArrayList();
			// Y values are looked up in the same order as the copied keys, so index i of yValues
			// pairs with index i of xValues; a non-Double mapped value throws ClassCastException.
			for (Object key : xValues) {
				yValues.add((Double) map.get(key));
			}
			collectionType = DatabaseCollectionType.MAP;
		}
		// These defaults are set for any input; a value of another type, or null, leaves xValues,
		// yValues and collectionType null.
		interpolationType = DatabaseInterpolationType.USE_INPUT_BELOW;
		cyclic = false;
	}

	public List<Double> getXValues() {
		return xValues;
	}

	public void setXValues(List<Double> xValues) {
		this.xValues = xValues;
	}

	public List<Double> getYValues() {
		return yValues;
	}

	public void setYValues(List<Double> yValues) {
		this.yValues = yValues;
	}

	public DatabaseCollectionType getCollectionType() {
		return collectionType;
	}

	public void setCollectionType(DatabaseCollectionType collectionType) {
		this.collectionType = collectionType;
	}

	public boolean isCyclic() {
		return cyclic;
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public DatabaseInterpolationType getInterpolationType() {
		return interpolationType;
	}

	public void setInterpolationType(DatabaseInterpolationType interpolationType) {
		this.interpolationType = interpolationType;
	}

	public String getKeyPattern() {
		return keyPattern;
	}

	public void setKeyPattern(String keyPattern) {
		this.keyPattern = keyPattern;
	}
}
