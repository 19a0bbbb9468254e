/* Stand-in for the maker's math library interface, written from its callers in this project. */
package se.belbezo.math.stat.samp;

import se.belbezo.math.common.FunctionDistributionMetadata;

/**
 * A distribution of one kind from the catalogue, with a value for each parameter and optional
 * truncation limits. A parameter value is a value of the parameter's type or a symbol (a String).
 */
public interface IDistribution
{
  /** The kind of distribution and its parameters. */
  FunctionDistributionMetadata getMetadata();

  /**
   * The value of the parameter with this key (null when unset). The keys of the truncation limits
   * give {@link #getTrMin()} and {@link #getTrMax()}.
   */
  Object getPar(String key);

  /**
   * Sets the parameter with this key; null unsets it. Numbers, number lists and value texts are
   * turned into the parameter's type (see FunctionParameterMetadata.convert).
   * 
   * @throws IllegalArgumentException for an unknown key or a value that does not fit
   */
  void setPar(Object value, String key);

  /** The lower truncation limit, or null when there is none. */
  Double getTrMin();

  /** The upper truncation limit, or null when there is none. */
  Double getTrMax();

  /** Negative infinity removes the lower limit. */
  void setTrMin(double trMin);

  /** Positive infinity removes the upper limit. */
  void setTrMax(double trMax);
}
