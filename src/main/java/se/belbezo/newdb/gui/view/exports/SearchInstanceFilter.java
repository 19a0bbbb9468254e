/*
 * Accepts an instance when its definition name contains the search text and it carries every
 * listed dependency and tag. Tag names are turned into tags of the default database model once, at
 * construction. The strict flag and usability types are only stored and handed back through the
 * getters.
 */
package se.belbezo.newdb.gui.view.exports;

import se.belbezo.newdb.domain.DatabaseIndexList;
import se.belbezo.newdb.domain.DatabaseInstance;
import se.belbezo.newdb.domain.DatabaseSearchFilter;
import se.belbezo.newdb.domain.DatabaseTag;
import se.belbezo.newdb.domain.DatabaseUsabilityType;
import se.belbezo.newdb.domain.DefaultDatabaseModel;

public class SearchInstanceFilter implements DatabaseSearchFilter<DatabaseInstance>
{
	private final String name;
	private final DatabaseTag[] tags;
	private final DatabaseIndexList[] dependencies;
	private final boolean strict;
	private final DatabaseUsabilityType[] usability;

	public SearchInstanceFilter (final String name, final String[] tags,
		final DatabaseIndexList[] dependencies,
		final DatabaseUsabilityType[] usability)
	{
		// Strict defaults to false.
		this (name, tags, dependencies, usability, false);
	}

	public SearchInstanceFilter (final String name, final String[] tags,
		final DatabaseIndexList[] dependencies,
		final DatabaseUsabilityType[] usability, final boolean strict)
	{
		this.name = name;
		this.tags = DefaultDatabaseModel.getModel ().getTags (tags);
		this.dependencies = dependencies;
		this.usability = usability;
		this.strict = strict;
	}

	@Override
	public boolean accept (final DatabaseInstance instance)
	{
		// This is a case-sensitive substring test: "wat" matches a definition named "water" but
		// not "Water".
		boolean match = instance.getDefinition ().getName ().contains (name);
		// Each loop stops at the first miss. An instance tagged only a fails a filter on tags a
		// and b.
		for (int i = 0; i < dependencies.length && match; i++)
		{
			match &= instance.getDependencies ().contains (dependencies[i]);
		}
		for (int i = 0; i < tags.length && match; i++)
		{
			final DatabaseTag tag = tags[i];
			match &= instance.getTags ().contains (tag);
		}

		return match;
	}

	@Override
	public boolean isStrict ()
	{
		return strict;
	}

	@Override
	public String getText ()
	{
		return name;
	}

	@Override
	public DatabaseIndexList[] getDependencies ()
	{
		return dependencies;
	}

	@Override
	public DatabaseTag[] getTags ()
	{
		return tags;
	}

	@Override
	public DatabaseUsabilityType[] getUsabilityTypes ()
	{
		return usability;
	}
}
