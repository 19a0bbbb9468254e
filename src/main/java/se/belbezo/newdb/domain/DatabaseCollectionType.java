/*
 * Four collection kinds, each carrying a display label that toString returns; a label or a numeric
 * code 0 to 3 can be mapped back to its constant.
 */
package se.belbezo.newdb.domain;

import se.belbezo.facilialib.gui.component.Labels;

public enum DatabaseCollectionType {
	LIST(Labels.LIST_TYPE),
	SET(Labels.SET_TYPE),
	MAP(Labels.MAP_TYPE),
	TIME_SERIES(Labels.TIME_SERIES);

	String name;

	DatabaseCollectionType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	public static DatabaseCollectionType getByName(String name) {
		for (DatabaseCollectionType o : values()) {
			// The label match is exact and case-sensitive; an unmatched or null name returns null.
			if (o.name.equals(name))
				return o;
		}
		return null;
	}

	public static DatabaseCollectionType getType(int id) {
		// Codes follow declaration order, so getType(i) matches values()[i] for 0 to 3; any other
		// code returns null rather than throwing.
		switch (id) {
		case 0:
			return LIST;
		case 1:
			return SET;
		case 2:
			return MAP;
		case 3:
			return TIME_SERIES;
		}

		return null;

	}

}
