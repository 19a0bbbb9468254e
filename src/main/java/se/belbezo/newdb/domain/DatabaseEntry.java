/*
 * Holds one data point of a database instance: its position as a list of indices, one per
 * dimension of the instance's definition, a map of values keyed by value type, and an optional
 * distribution. Values are attached through putValue or setValue, which point each value back at
 * this entry, and removeValue clears that back-reference. setIndex builds the index list on first
 * use, sized from the instance's definition, so the instance must be set before indices are placed
 * on an entry whose list is empty. toString also reads the instance's definition.
 */
package se.belbezo.newdb.domain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.util.CollectionUtil;
import se.belbezo.facilialib.util.Util;
import se.belbezo.math.common.PropertyInfo;

public class DatabaseEntry extends AbstractDatabaseObject {

    private static final long serialVersionUID = 9022857924031543961L;
    /**
     * Property descriptor keyed "PDF" and typed DatabaseDistribution, the same type as the
     * distribution field.
     */
    public static final PropertyInfo<DatabaseDistribution> PDF = new PropertyInfo<DatabaseDistribution>(
            "PDF", Labels.PDF, DatabaseDistribution.class,
            Labels.PROBABILITY_DENSITY_FUNCTION);

    DatabaseInstance instance;
    GUID guid;
    List<DatabaseIndex> indices;
    Map<DatabaseValueType, DatabaseValue> values;
    DatabaseDistribution distribution;


    public DatabaseEntry(final DatabaseInstance instance,
            final DatabaseIndex ... indices) {
        // A new entry gets id -1, a fresh GUID and no distribution.
        this(-1, instance, GUID.create(), null, indices);
    }

    public DatabaseEntry(final int id, final DatabaseInstance instance,
            final GUID guid, final DatabaseDistribution dist,
            final DatabaseIndex ... indices) {
        // Arrays.asList returns a fixed-size list backed by the varargs array, so setIndex can
        // replace elements but adding to or removing from it throws UnsupportedOperationException.
        this(id, instance, guid, dist, Arrays.asList(indices));
    }

    public DatabaseEntry(final int id, final DatabaseInstance instance,
            final GUID guid, final DatabaseDistribution distribution,
            final List<DatabaseIndex> indices) {
        super(id);
        this.instance = instance;
        // The values map is created fresh here, while the index list is stored as the caller
        // passed it.
        this.values = new HashMap<DatabaseValueType, DatabaseValue>();
        this.distribution = distribution;
        this.guid = guid;
        this.indices = indices;
    }

    /**
     * Leaves every field at its default, including the values map, which only the other
     * constructors create.
     */
    public DatabaseEntry() {
    }

    public DatabaseInstance getInstance() {
        return instance;
    }

    public void setInstance(final DatabaseInstance instance) {
        this.instance = instance;
    }

    public GUID getGuid() {
        return guid;
    }

    public void setGuid(final GUID guid) {
        this.guid = guid;
    }

    public void putValue(final DatabaseValue value) {
        // The value type is the map key, so a value without one is rejected.
        if ((value == null) || (value.getValueType() == null)) {
            throw new IllegalArgumentException();
        }

        value.setEntry(this);
        values.put(value.getValueType(), value);
    }

    public void removeValue(final DatabaseValueType type) {
        final DatabaseValue value = values.remove(type);

        if (value != null) {
            value.setEntry(null);
        }
    }

    public DatabaseValue getValue(final DatabaseValueType type) {
        return values.get(type);
    }

    public Object getObject(final DatabaseValueType type) {
        final DatabaseValue value = values.get(type);
        return value != null ? value.getValue() : null;
    }

    /**
     * A null value removes the type's value. An equal value by Util.safeEquals keeps the existing
     * DatabaseValue with its id and GUID. Otherwise a new value with id -1 and a fresh GUID
     * replaces it. For example, if the type holds 5, setValue(t, 5) changes nothing, and
     * setValue(t, 6) stores a new object.
     */
    public void setValue(final DatabaseValueType type, final Object value) {
        if (type == null) {
            throw new IllegalArgumentException();
        }

        if (value != null) {
            final Object current = getObject(type);
            if (!Util.safeEquals(current, value)) {
                putValue(new DatabaseValue(-1, type, value, GUID.create()));
            }
        } else {
            removeValue(type);
        }
    }


    public boolean isEmpty() {
        // The indices do not count, so an entry with indices but no values or distribution is
        // empty.
        return (values.size() == 0) && (distribution == null);
    }

    public DatabaseDistribution getDistribution() {
        return distribution;
    }

    public void setDistribution(final DatabaseDistribution distribution) {
        this.distribution = distribution;
    }


    public List<DatabaseIndex> getIndices() {
        return indices;
    }

    public void setIndices(final List<DatabaseIndex> indices) {
        this.indices = indices;
    }

    public void setIndex(final int pos, final DatabaseIndex index) {
        // The index list is filled with nulls up to the definition's dimension. For example, with
        // dimension 3, setIndex(1, x) gives [null, x, null]. pos must stay below that size, or set
        // throws IndexOutOfBoundsException.
        if (CollectionUtil.isEmpty(indices)) {
            final int n = instance.getDefinition().getDimension();

            indices = new ArrayList<DatabaseIndex>();
            for (int i = 0; i < n; ++i) {
                indices.add(null);
            }
        }

        indices.set(pos, index);
    }

    public DatabaseIndex getIndex(final int i) {
        // A missing list or an index past its end gives null instead of an exception. A negative i
        // still reaches get and throws.
        if (!CollectionUtil.isEmpty(indices) && (indices.size() > i)) {
            return indices.get(i);
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return instance.getDefinition().getName() + ":" + getValues();
    }

    public Map<DatabaseValueType, DatabaseValue> getValues() {
        return values;
    }

    /**
     * Linear scan comparing the value type's name. The map is a HashMap, so if two types share a
     * name, which one matches first is unspecified. Returns null when no name matches.
     */
    public Object getStatistics(final String name) {
        for (final DatabaseValueType type : values.keySet()) {
            if (type.getName().equals(name)) {
                return getObject(type);
            }
        }

        return null;
    }
}
