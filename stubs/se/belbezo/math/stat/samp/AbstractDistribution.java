/* Stand-in for the maker's math library class, written from its callers in this project. */
package se.belbezo.math.stat.samp;

import java.util.LinkedHashMap;
import java.util.Map;

import se.belbezo.math.common.DistributionParser;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;

/**
 * Keeps the parameter values and truncation limits of a distribution. The parameters start at
 * their default values; the limits start infinite (no truncation).
 */
public abstract class AbstractDistribution implements IDistribution
{
  /** The lower truncation limit, an argument of every distribution. */
  public static final FunctionParameterMetadata<Double> TR_MIN_METADATA = new FunctionParameterMetadata<Double>(
    "trmin", "Truncation minimum", Double.class, "Lower truncation limit", null);
  /** The upper truncation limit, an argument of every distribution. */
  public static final FunctionParameterMetadata<Double> TR_MAX_METADATA = new FunctionParameterMetadata<Double>(
    "trmax", "Truncation maximum", Double.class, "Upper truncation limit", null);

  private final FunctionDistributionMetadata metadata;
  private final Map<String, Object> values = new LinkedHashMap<String, Object>();
  private double trMin = Double.NEGATIVE_INFINITY;
  private double trMax = Double.POSITIVE_INFINITY;

  protected AbstractDistribution(FunctionDistributionMetadata metadata)
  {
    this.metadata = metadata;
    for (FunctionParameterMetadata<?> p : metadata.getParameterMetadata())
    {
      Object v = p.getDefaultValue();
      values.put(p.getKey(), v instanceof double[] ? ((double[]) v).clone() : v);
    }
  }

  @Override
  public FunctionDistributionMetadata getMetadata()
  {
    return metadata;
  }

  @Override
  public Object getPar(String key)
  {
    if (TR_MIN_METADATA.getKey().equals(key))
      return getTrMin();
    if (TR_MAX_METADATA.getKey().equals(key))
      return getTrMax();
    parameter(key);
    return values.get(key);
  }

  @Override
  public void setPar(Object value, String key)
  {
    if (TR_MIN_METADATA.getKey().equals(key) || TR_MAX_METADATA.getKey().equals(key))
    {
      Object v = TR_MIN_METADATA.convert(value);
      if (v instanceof String)
        throw new IllegalArgumentException(key + " must be a number, not " + v);
      double d = v != null ? ((Double) v).doubleValue() : Double.NaN;
      if (TR_MIN_METADATA.getKey().equals(key))
        setTrMin(v != null ? d : Double.NEGATIVE_INFINITY);
      else
        setTrMax(v != null ? d : Double.POSITIVE_INFINITY);
      return;
    }
    values.put(key, parameter(key).convert(value));
  }

  private FunctionParameterMetadata<?> parameter(String key)
  {
    FunctionParameterMetadata<?> p = metadata.getParameterMetadata(key);
    if (p == null)
      throw new IllegalArgumentException(metadata.getGroup() + " has no parameter " + key);
    return p;
  }

  @Override
  public Double getTrMin()
  {
    return Double.isInfinite(trMin) ? null : Double.valueOf(trMin);
  }

  @Override
  public Double getTrMax()
  {
    return Double.isInfinite(trMax) ? null : Double.valueOf(trMax);
  }

  @Override
  public void setTrMin(double trMin)
  {
    this.trMin = trMin;
  }

  @Override
  public void setTrMax(double trMax)
  {
    this.trMax = trMax;
  }

  /** The distribution in the text form of {@link DistributionParser#createStringNewStyle}. */
  @Override
  public String toString()
  {
    return DistributionParser.createStringNewStyle(this);
  }
}
