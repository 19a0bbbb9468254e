/*
 * One instance of a database definition, identified by id and GUID, carrying tags, a usability
 * state and an owner. getDependencies and toString delegate to the definition, so both need it to
 * be non-null. Equality and hashCode combine the superclass's result with definition, GUID, tags
 * and usability type. The owner takes part in neither, so changing the owner leaves equality
 * unchanged. compareTo orders instances by definition first and, within one definition object, by
 * the text of their tag lists.
 */
package se.belbezo.newdb.domain;

import java.io.Serializable;
import java.util.List;

import se.belbezo.facilialib.domain.common.GUID;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.math.common.PropertyInfo;

public class DatabaseInstance extends AbstractDatabaseObject implements Serializable,
        Comparable<DatabaseInstance> {

    private static final long serialVersionUID = -460852033731966892L;

    public static final PropertyInfo<DatabaseTag[]> TAGS = new PropertyInfo<DatabaseTag[]>(
            "Tags", Labels.TAGS, DatabaseTag[].class, "");
    public static final PropertyInfo<GUID> DBGUID = new PropertyInfo<GUID>(
            "GUID", Labels.GUID, GUID.class, "");
    public static final PropertyInfo<DatabaseUser> OWNER = new PropertyInfo<DatabaseUser>(
            "owner", "Owner",
            DatabaseUser.class, "");

    DatabaseDefinition definition;
    List<DatabaseTag> tags;
    GUID guid;
    DatabaseUsabilityType usabilityType;
    DatabaseUser owner;

    public DatabaseInstance() {
        // Default instance: id -1, and every reference, including the definition, is null.
        this(-1, null, null, null, null, null);
    }

    public DatabaseInstance(final int id, final DatabaseDefinition definition,
            final List<DatabaseTag> tags) {
        // The GUID, usability type and owner are left null.
        this(id, null, definition, null, tags, null);
    }

    public DatabaseInstance(final int id, final GUID guid,
            final DatabaseDefinition definition,
            final DatabaseUsabilityType type,
            final List<DatabaseTag> tags, final DatabaseUser owner) {
        super(id);
        this.definition = definition;
        this.tags = tags;
        this.guid = guid;
        usabilityType = type;
        this.owner = owner;
    }

    public DatabaseDefinition getDefinition() {
        return definition;
    }

    public List<DatabaseTag> getTags() {
        return tags;
    }

    /**
     * The instance's dependencies are its definition's index lists.
     */
    public List<DatabaseIndexList> getDependencies() {
        return definition.getIndexLists();
    }

    @Override
    public String toString() {
        return definition.getName();
    }

    public GUID getGuid() {
        return guid;
    }

    public DatabaseUsabilityType getUsabilityType() {
        return usabilityType;
    }

    public void setUsabilityType(final DatabaseUsabilityType usabilityType) {
        this.usabilityType = usabilityType;
    }

    public void setTags(final List<DatabaseTag> tags) {
        this.tags = tags;
    }

    public DatabaseUser getOwner() {
        return owner;
    }

    public void setOwner(final DatabaseUser owner) {
        this.owner = owner;
    }

    /**
     * Uses the same four fields as equals, keeping hashCode consistent with it.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = (prime * result)
                + ((definition == null) ? 0 : definition.hashCode());
        result = (prime * result) + ((guid == null) ? 0 : guid.hashCode());
        result = (prime * result) + ((tags == null) ? 0 : tags.hashCode());
        result = (prime * result)
                + ((usabilityType == null) ? 0 : usabilityType.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Exact class comparison, so an instance of a subclass never equals a plain
        // DatabaseInstance.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final DatabaseInstance other = (DatabaseInstance)obj;
        if (definition == null) {
            if (other.definition != null) {
                return false;
            }
        } else if (!definition.equals(other.definition)) {
            return false;
        }
        if (guid == null) {
            if (other.guid != null) {
                return false;
            }
        } else if (!guid.equals(other.guid)) {
            return false;
        }
        if (tags == null) {
            if (other.tags != null) {
                return false;
            }
        } else if (!tags.equals(other.tags)) {
            return false;
        }
        if (usabilityType == null) {
            if (other.usabilityType != null) {
                return false;
            }
        } else if (!usabilityType.equals(other.usabilityType)) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(final DatabaseInstance o) {
        // Compares the definitions by identity, not by equals. Two equal but distinct definition
        // objects fall through to the definition's compareTo. Tags must be non-null on both sides.
        // For example, tags printing as "[A]" and "[B]" compare as a negative number.
        if (o.getDefinition() == definition) {
            return tags.toString().compareTo(o.tags.toString());
        } else {
            return getDefinition().compareTo(o.getDefinition());
        }
    }

}
