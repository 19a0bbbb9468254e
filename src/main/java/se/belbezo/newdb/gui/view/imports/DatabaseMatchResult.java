/*
 * Keeps a two-way mapping between source and target items, a validation result for each source
 * that has an error, and a cache of candidate target lists. setTarget and setSource update both
 * directions of the mapping, and add applies a MatchItem's target and result together. canImport
 * reports whether at least one source is mapped and no source has an error.
 */
package se.belbezo.newdb.gui.view.imports;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.AbstractReferenceMap;
import org.apache.commons.collections4.map.ReferenceMap;

import se.belbezo.facilialib.domain.validation.ValidationResult;
import se.belbezo.newdb.domain.DatabaseInstance;

/**
 * Represents a result from a match operation
 */
public class DatabaseMatchResult<S, T> {
	Map<S, T> sourceToTarget = new HashMap<S, T>();
	/**
	 * A target whose source was reassigned keeps an entry mapped to null, so containsKey here does
	 * not mean that the target has a source.
	 */
	Map<T, S> targetToSource = new HashMap<T, S>();

	Map<S, ValidationResult> sourceErrors = new HashMap<S, ValidationResult>();
	/**
	 * Keys are held weakly and lists softly, so an entry can vanish once its source is no longer
	 * referenced elsewhere or when memory runs low; callers treat a missing entry as one to
	 * rebuild.
	 */
	Map<S, List<T>> cachedMatches = new ReferenceMap<S, List<T>>(AbstractReferenceMap.ReferenceStrength.WEAK, AbstractReferenceMap.ReferenceStrength.SOFT);
	
	public Set<S> getSources() {
		return sourceToTarget.keySet();
	}
	/**
	 * The cache is emptied as well, so stale candidate lists do not outlive the mapping.
	 */
	public void clear() {
		if (sourceToTarget != null) {
			sourceToTarget.clear();
			targetToSource.clear();
			sourceErrors.clear();
			cachedMatches.clear();
		}
	}
	/**
	 * Mapping a to x and then calling setTarget(a, y) leaves x mapped to null and maps a and y to
	 * each other; a null target removes a from the forward map only.
	 */
	public void setTarget(S source, T target) {
		if (sourceToTarget.containsKey(source)) {
			T oldTarget = sourceToTarget.get(source);
			targetToSource.put(oldTarget, null);
			
		}
		if (target == null) {
			sourceToTarget.remove(source);
		} else {
			sourceToTarget.put(source, target);
			targetToSource.put(target, source);
		}
	}
	public void setSource(T target, S source) {
		if (targetToSource.containsKey(target)) {
			S oldSource = targetToSource.get(target);
			// Here the source keeps a forward entry with a null target, and getSources still
			// includes it.
			sourceToTarget.put(oldSource, null);
			
		}
		if (source == null) {
			targetToSource.remove(target);
		} else {
			sourceToTarget.put(source, target);
			targetToSource.put(target, source);
		}
	}
	public T getTarget(S source) {
		return sourceToTarget.get(source);
	}
	
	public S getSource(T target) {
		return targetToSource.get(target);
	}
	public ValidationResult getErrors(S source) {
		return sourceErrors.get(source);
	}

	public boolean canImport() {
		// Two mapped sources with one error give false, and so does an empty mapping with no
		// errors.
		if (sourceToTarget.size() > 0 && sourceToTarget.keySet().size() == sourceToTarget.values().size() && sourceErrors.size() == 0) {
			return true;
		}
		return false;
	}
	/**
	 * Replaces any earlier result for that source.
	 */
	public void putError(S sourceInstance, ValidationResult definitionError) {
		sourceErrors.put(sourceInstance, definitionError);
	}
	public void removeError(DatabaseInstance sourceInstance) {
		sourceErrors.remove(sourceInstance);
	}
	public void add(MatchItem<S, T> item) {
		setTarget(item.source, item.target);
		// The item's result replaces any earlier error for that source; a null result removes it.
		if (item.result != null) {
			putError(item.source, item.result);
		} else {
			sourceErrors.remove(item.source);
		}
	}
	/**
	 * Carries one source, its chosen target (null for none) and its validation result, where a
	 * null result means no error.
	 */
	public static class MatchItem<S, T> {
		public S source;
		public T target;
		public ValidationResult result;
		
		public MatchItem(S source, T target, ValidationResult result) {
			this.source = source;
			this.target = target;
			this.result = result;
		}
		public S getSource() {
			return source;
		}
		public T getTarget() {
			return target;
		}
		public ValidationResult getResult() {
			return result;
		}
	}

	/**
	 * There are no errors
	 */
	public boolean hasErrors() {
		return sourceErrors.size() == 0;
	}
	
	
}
