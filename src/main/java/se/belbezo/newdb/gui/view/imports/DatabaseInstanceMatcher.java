/*
 * Matches instances read from a source model against a target model by way of their definitions.
 * Each source definition is looked up in the target by name and checked for compatibility once,
 * and both the result and the found definition are cached. An instance whose definition is
 * incompatible takes that result as its error and gets no target, while a compatible one is mapped
 * to itself when the target model lets instances be created. getPossibleMatches builds the
 * candidate list for an instance on demand and caches it.
 */
package se.belbezo.newdb.gui.view.imports;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.belbezo.facilialib.db.DatabaseException;
import se.belbezo.facilialib.domain.validation.ValidationResult;
import se.belbezo.facilialib.domain.validation.ValidationUtil;
import se.belbezo.facilialib.resources.BelbezoLibMessages;
import se.belbezo.newdb.domain.DatabaseDefinition;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.IDatabaseModel;
import se.belbezo.newdb.util.DatabaseUtil;

public class DatabaseInstanceMatcher extends DatabaseMatchResult<DatabaseInstance, DatabaseInstance> {
	IDatabaseModel sourceModel;
	IDatabaseModel targetModel;

	/**
	 * Only successful name lookups are stored, so a definition with no target counterpart is
	 * looked up again by name each time it is matched.
	 */
	Map<DatabaseDefinition, DatabaseDefinition> sourceToTargetDefinition;
	/**
	 * Holds one result per source definition that has been matched, including those with no target
	 * definition; an empty result means the definition is compatible.
	 */
	Map<DatabaseDefinition, ValidationResult> definitionErrors;
	
	public DatabaseInstanceMatcher(IDatabaseModel sourceModel, IDatabaseModel targetModel) {
		// The setters call clear before the two maps below exist, which the null check in clear
		// allows for.
		setSourceModel(sourceModel);
		setTargetModel(targetModel);
		sourceToTargetDefinition = new HashMap<DatabaseDefinition, DatabaseDefinition>();
		definitionErrors = new HashMap<DatabaseDefinition, ValidationResult>();
	}

	public void setSourceModel(IDatabaseModel sourceModel) {
		this.sourceModel = sourceModel;
		clear();
	}

	public void setTargetModel(IDatabaseModel targetModel) {
		this.targetModel = targetModel;
		clear();
	}

	@Override
	public void clear() {
		// The definition-to-definition mapping is emptied with the errors, so a definition is
		// matched again, against the current target model, and its error entry stored again.
		super.clear();
		// The check is needed because the constructor's setters run clear before these maps are
		// created.
		if (definitionErrors != null) {
			definitionErrors.clear();
			sourceToTargetDefinition.clear();
		}
	}

	public void match(DatabaseInstance sourceInstance) {
		DatabaseDefinition sourceDefinition = sourceInstance.getDefinition();
		
		match(sourceDefinition);
		
		// Never null here, since the definition match above stores a result for every definition
		// it sees.
		ValidationResult definitionError = definitionErrors.get(sourceDefinition);
		if (!definitionError.isEmpty()) {
			sourceErrors.put(sourceInstance, definitionError);
			setTarget(sourceInstance, null);
		} else if (DatabaseUtil.canCreateInstance(targetModel)) {
			sourceErrors.remove(sourceInstance);
			setTarget(sourceInstance, sourceInstance);
		} else {
			// Compatible but the target model does not allow creating instances, so an error
			// naming the required role is recorded.
			sourceErrors.put(sourceInstance, ValidationUtil.createError(sourceInstance, BelbezoLibMessages.getString("DatabaseInstanceMatcher.AdminOrOperatorRequiredErrorMessage")));
		}
	}

	/**
	 * If the instance has not been matched, it is matched first. Candidates are the editable
	 * target instances of the matched definition, sorted against the source, with the source
	 * itself first when creation is allowed; two editable instances give three entries with the
	 * source at index 0. Without a target definition an immutable empty list is returned. The
	 * cache holds values softly, so a list can be dropped and built again later.
	 */
	public List<DatabaseInstance> getPossibleMatches(DatabaseInstance sourceInstance) throws DatabaseException {
		List<DatabaseInstance> instances = cachedMatches.get(sourceInstance);
		if (instances == null) {
			if (!sourceToTarget.containsKey(sourceInstance)) {
				match(sourceInstance);
			}
			DatabaseDefinition targetDefinition = sourceToTargetDefinition.get(sourceInstance.getDefinition());
			if (targetDefinition != null) {
				instances = DatabaseUtil.getEditableInstances(targetDefinition, targetModel);
				DatabaseUtil.sort(instances, sourceInstance);
				if (DatabaseUtil.canCreateInstance(targetModel)) {
					instances.add(0, sourceInstance);
				}
			} else {
				instances = Collections.emptyList();
			}
			cachedMatches.put(sourceInstance, instances);
		}
		return instances;
	}
	private DatabaseDefinition match(DatabaseDefinition sourceDefinition) {
		if (sourceToTargetDefinition.containsKey(sourceDefinition)) {
			return sourceToTargetDefinition.get(sourceDefinition);
		} else {
			DatabaseDefinition targetDefinition = targetModel.getDefinition(sourceDefinition.getName());
			ValidationResult result = DatabaseUtil.isCompatible(sourceDefinition, targetDefinition);
			definitionErrors.put(sourceDefinition, result);
			if (targetDefinition != null) {
				sourceToTargetDefinition.put(sourceDefinition, targetDefinition);
			}
			return targetDefinition;
		}
	}
	/**
	 * The second lookup by name means a definition added to the target model since the last match
	 * is not reported as missing.
	 */
	public boolean isDefinitionMissing(DatabaseInstance source) {
		return source != null && sourceToTargetDefinition.get(source.getDefinition()) == null && targetModel.getDefinition(source.getDefinition().getName()) == null;
	}

	
}
