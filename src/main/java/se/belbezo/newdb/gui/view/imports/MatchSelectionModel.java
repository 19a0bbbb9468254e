/*
 * Holds a selection of sources and a selection of targets as lists, with the first element of each
 * serving as the single selected item, and reports changes to registered listeners. Each setter
 * fires two events: the single-item property first, then the list property. Listeners on either
 * event see the new list already stored.
 */
package se.belbezo.newdb.gui.view.imports;

import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

import se.belbezo.facilialib.gui.util.BelbezoPropertyChangeSupport;
import se.belbezo.facilialib.util.CollectionUtil;

public class MatchSelectionModel<S, T> {
	public final static String PROPERTY_SELECTED_SOURCE		= "selected-source";
	public final static String PROPERTY_SELECTED_SOURCES	= "selected-sources";
	public final static String PROPERTY_SELECTED_TARGET		= "selected-target";
	public final static String PROPERTY_SELECTED_TARGETS	= "selected-targets";
	
	BelbezoPropertyChangeSupport	support = new BelbezoPropertyChangeSupport(this);
	List<S>							selectedSources;
	List<T>							selectedTargets;
	
	public List<S> getSelectedSources() {
		return selectedSources;
	}
	public void setSelectedSources(List<S> selectedSources) {
		// The old first element is read before the list is replaced, so the single-item event
		// carries both the old and the new value.
		S       oldSource  = getSelectedSource();
		List<S> oldSources = this.selectedSources;
		
		this.selectedSources = selectedSources;
		
		support.firePropertyChange(PROPERTY_SELECTED_SOURCE, oldSource, getSelectedSource());
		support.firePropertyChange(PROPERTY_SELECTED_SOURCES, oldSources, selectedSources);
	}
	public List<T> getSelectedTargets() {
		return selectedTargets;
	}
	public void setSelectedTargets(List<T> selectedTargets) {
		T       oldTarget  = getSelectedTarget();
		List<T> oldTargets = this.selectedTargets;
		
		this.selectedTargets = selectedTargets;

		support.firePropertyChange(PROPERTY_SELECTED_TARGET, oldTarget, getSelectedTarget());
		support.firePropertyChange(PROPERTY_SELECTED_TARGETS, oldTargets, selectedTargets);
	}

	public void setSelectedSource(S source) {
		// Wraps the item in a one-element list, so passing null gives a list holding null.
		// hasSelectedSources then reports true while getSelectedSource returns null; use clear to
		// empty the selection.
		setSelectedSources(Arrays.asList(source));
	}

	public void setSelectedTarget(T target) {
		setSelectedTargets(Arrays.asList(target));
	}
	
	public S getSelectedSource() {
		// A null list and an empty list both give null.
		return !CollectionUtil.isEmpty(selectedSources) ? selectedSources.get(0) : null;
	}
	
	public T getSelectedTarget() {
		return !CollectionUtil.isEmpty(selectedTargets) ? selectedTargets.get(0) : null;
	}

	public void clear() {
		// Setting both lists to null fires all four events, the sources before the targets.
		setSelectedSources(null);
		setSelectedTargets(null);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		support.addPropertyChangeListener(propertyName, listener);
	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		support.removePropertyChangeListener(propertyName, listener);
	}

	public boolean hasSelectedSources() {
		return !CollectionUtil.isEmpty(selectedSources);
	}
	
	public boolean hasSelectedTargets() {
		return !CollectionUtil.isEmpty(selectedTargets);
	}
}
