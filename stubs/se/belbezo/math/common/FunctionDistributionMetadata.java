/* Stand-in for the maker's math library class, written from its callers in this project. */
package se.belbezo.math.common;

import java.util.Collections;
import java.util.List;

import se.belbezo.math.stat.samp.AbstractDistribution;
import se.belbezo.math.stat.samp.IDistribution;

/**
 * One kind of distribution in the catalogue of {@link DistributionParser}: its key (the symbol
 * written in distribution texts, e.g. "norm"), its group (full name, e.g. "Normal"), a description,
 * a version and its parameters in order. The truncation limits are not among the parameters (see
 * {@link AbstractDistribution#TR_MIN_METADATA}).
 */
public class FunctionDistributionMetadata
{
  private final String groupKey;
  private final String group;
  private final String description;
  private final int version;
  private final List<FunctionParameterMetadata<?>> parameters;

  FunctionDistributionMetadata(String groupKey, String group, String description, int version,
    List<FunctionParameterMetadata<?>> parameters)
  {
    this.groupKey = groupKey;
    this.group = group;
    this.description = description;
    this.version = version;
    this.parameters = Collections.unmodifiableList(parameters);
  }

  /** The symbol of the distribution, e.g. "norm". */
  public String getGroupKey()
  {
    return groupKey;
  }

  /** The full name of the distribution, e.g. "Normal"; unique in the catalogue. */
  public String getGroup()
  {
    return group;
  }

  public String getDescription()
  {
    return description;
  }

  int getVersion()
  {
    return version;
  }

  public int getNumberOfParameters()
  {
    return parameters.size();
  }

  public FunctionParameterMetadata<?> getParameterMetadata(int i)
  {
    return parameters.get(i);
  }

  public List<FunctionParameterMetadata<?>> getParameterMetadata()
  {
    return parameters;
  }

  /** The parameter with the key, or null when the distribution has none such. */
  public FunctionParameterMetadata<?> getParameterMetadata(String key)
  {
    for (FunctionParameterMetadata<?> p : parameters)
    {
      if (p.getKey().equals(key))
        return p;
    }
    return null;
  }

  /** A new distribution of this kind with every parameter at its default value, not truncated. */
  public IDistribution createDistribution()
  {
    return new AbstractDistribution(this)
    {
    };
  }

  @Override
  public String toString()
  {
    return group;
  }
}
