/* Stand-in for the maker's math library class, written from its callers in this project. */
package se.belbezo.math.common;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.belbezo.math.stat.samp.AbstractDistribution;
import se.belbezo.math.stat.samp.IDistribution;

/**
 * The catalogue of distributions, and the reader and writer of distribution texts.
 * <p>
 * A distribution text is the distribution's key followed by its arguments in parentheses:
 * {@code norm(mu=0.0,sigma=2.5,trmin=0.0)}. An argument is {@code key=value}, a bare {@code key}
 * (named, no value), or a bare value taken by position (parameters in order, then trmin and trmax).
 * Parameters not named keep their default values; trmin and trmax not given mean no truncation.
 * A value is a number, true or false, a list of numbers {@code {1.0,2.0}}, a "quoted text" or a
 * symbol (a name of another quantity). In classic mode every bare argument is a value by position,
 * so {@code norm(0,1)} and {@code norm(mu,sigma)} give values, the latter the symbols mu and sigma.
 */
public class DistributionParser
{
  /** Parameters: key, name, value type, description. */
  private static final Object[][] PARAMETERS = {
    { "alpha", "Alpha", Double.class, "Shape parameter alpha" },
    { "alpha1", "Alpha 1", Double.class, "First shape parameter" },
    { "alpha2", "Alpha 2", Double.class, "Second shape parameter" },
    { "beta", "Beta", Double.class, "Shape or scale parameter beta" },
    { "gamma", "Gamma", Double.class, "Scale, shape or location parameter gamma" },
    { "delta", "Delta", Double.class, "Shape parameter delta" },
    { "epsilon", "Epsilon", Double.class, "Location parameter epsilon" },
    { "eta", "Eta", Double.class, "Shape parameter eta" },
    { "theta", "Theta", Double.class, "Shape or location parameter theta" },
    { "kappa", "Kappa", Double.class, "Asymmetry parameter kappa" },
    { "lambda", "Lambda", Double.class, "Rate, scale or noncentrality parameter lambda" },
    { "mu", "Mu", Double.class, "Location parameter mu" },
    { "nu", "Nu", Double.class, "Shape parameter or degrees of freedom nu" },
    { "phi", "Phi", Double.class, "Scale parameter phi" },
    { "sigma", "Sigma", Double.class, "Scale parameter sigma" },
    { "sigma2", "Sigma squared", Double.class, "Variance" },
    { "a", "A", Double.class, "Bound, location or scale parameter a" },
    { "b", "B", Double.class, "Bound or scale parameter b" },
    { "c", "C", Double.class, "Bound, shape or scale parameter c" },
    { "d", "D", Double.class, "Bound d" },
    { "h", "H", Double.class, "Precision h" },
    { "k", "K", Double.class, "Shape parameter or degrees of freedom k" },
    { "q", "Q", Double.class, "Shape parameter q" },
    { "s", "S", Double.class, "Scale parameter s" },
    { "t", "T", Double.class, "Time or exposure t" },
    { "v", "V", Double.class, "Degrees of freedom v" },
    { "v1", "V 1", Double.class, "Numerator degrees of freedom" },
    { "v2", "V 2", Double.class, "Denominator degrees of freedom" },
    { "w", "W", Double.class, "Weight of the mode w" },
    { "x", "X", Double.class, "Location x" },
    { "m", "M", Integer.class, "Count m" },
    { "n", "N", Integer.class, "Count n" },
    { "r", "R", Integer.class, "Count r" },
    { "p", "P", Double.class, "Probability p" },
    { "min", "Min", Double.class, "Minimum" },
    { "max", "Max", Double.class, "Maximum" },
    { "mode", "Mode", Double.class, "Most likely value" },
    { "mean", "Mean", Double.class, "Arithmetic mean" },
    { "sd", "Standard deviation", Double.class, "Arithmetic standard deviation" },
    { "gm", "Geometric mean", Double.class, "Geometric mean" },
    { "gsd", "Geometric standard deviation", Double.class, "Geometric standard deviation" },
    { "p1", "P 1", Double.class, "Probability of the lower percentile" },
    { "x1", "X 1", Double.class, "Value of the lower percentile" },
    { "p2", "P 2", Double.class, "Probability of the upper percentile" },
    { "x2", "X 2", Double.class, "Value of the upper percentile" },
    { "bottom", "Bottom", Double.class, "Value of the lower percentile" },
    { "top", "Top", Double.class, "Value of the upper percentile" },
    { "scale", "Scale", Double.class, "Scale parameter" },
    { "value", "Point value", Double.class, "The single value" },
    { "values", "Value list", double[].class, "List of values" },
    { "inorder", "In order", Boolean.class, "Take the values in the listed order instead of at random" },
    { "pos", "Position", Integer.class, "Index of the first value taken in order" }, };

  /**
   * Distributions: key, full name, parameters with default values (in the text form), and a
   * description when more than the full name is to be said.
   */
  private static final String[][] DISTRIBUTIONS = {
    { "alpha", "Alpha", "alpha=1,beta=1" },
    { "anglit", "Anglit", "mu=0,s=1" },
    { "arcsin", "Arcsine", "min=0,max=1" },
    { "ald", "Asymmetric Laplace", "mu=0,sigma=1,kappa=1" },
    { "ade", "Asymmetric double exponential", "mu=0,phi=1,kappa=1" },
    { "bern", "Bernoulli", "p=0.5" },
    { "beta", "Beta", "alpha=2,beta=2" },
    { "betageneral", "Beta general", "alpha1=2,alpha2=2,min=0,max=1", "Beta distribution scaled to [min, max]" },
    { "betabino", "Beta-binomial", "n=10,alpha=1,beta=1" },
    { "betageo", "Beta-geometric", "alpha=2,beta=2" },
    { "betanegbino", "Beta-negative binomial", "r=1,alpha=2,beta=2" },
    { "pert", "PERT", "min=0,mode=0.5,max=1" },
    { "bino", "Binomial", "n=10,p=0.5" },
    { "bisa", "Birnbaum-Saunders", "alpha=1,beta=1" },
    { "brad", "Bradford", "c=1,min=0,max=1" },
    { "burr", "Burr", "c=2,k=1,scale=1" },
    { "cauchy", "Cauchy", "x=0,gamma=1" },
    { "chi", "Chi", "k=1" },
    { "chi2", "Chi-squared", "v=1" },
    { "cosine", "Raised cosine", "mu=0,s=1" },
    { "dagum", "Dagum", "p=1,a=2,b=1" },
    { "delaporte", "Delaporte", "alpha=1,beta=1,lambda=1" },
    { "unid", "Discrete uniform", "values={1,2,3},inorder=false,pos=0",
      "Each listed value equally likely; in order, the values are taken one after the other from pos" },
    { "erf", "Error function", "h=1" },
    { "erl", "Erlang", "m=1,beta=1" },
    { "exp", "Exponential", "lambda=1" },
    { "ev", "Gumbel maximum", "a=0,b=1", "Extreme value distribution of maxima" },
    { "evmin", "Gumbel minimum", "a=0,b=1", "Extreme value distribution of minima" },
    { "fali", "Fatigue life", "alpha=1,beta=1,gamma=0" },
    { "f", "F", "v1=1,v2=1" },
    { "fisk", "Fisk", "alpha=2,beta=1,gamma=0", "Log-logistic distribution" },
    { "gam", "Gamma", "alpha=1,beta=1" },
    { "general", "General", "min=0,max=1,values={1,1}",
      "Density proportional to the listed heights at equally spaced points from min to max, linear between them" },
    { "gev", "Generalized extreme value", "mu=0,sigma=1,k=0" },
    { "gp", "Generalized Pareto", "mu=0,sigma=1,k=0" },
    { "geo", "Geometric", "p=0.5" },
    { "gom", "Gompertz", "eta=1,b=1" },
    { "histogrm", "Histogram", "min=0,max=1,values={1,1}",
      "Equally wide bins from min to max with probabilities proportional to the listed values" },
    { "hyse", "Hyperbolic secant", "mu=0,sigma=1" },
    { "hyge", "Hypergeometric", "n=5,r=10,m=20", "Successes in n draws without replacement from m items of which r are successes" },
    { "invgam", "Inverse gamma", "alpha=2,beta=1" },
    { "invg", "Inverse Gaussian", "mu=1,lambda=1" },
    { "invhyge", "Inverse hypergeometric", "n=2,r=10,m=20", "Failures before the n-th success when drawing without replacement from m items of which r are successes" },
    { "jsb", "Johnson SB", "gamma=0,delta=1,epsilon=0,lambda=1" },
    { "jsu", "Johnson SU", "gamma=0,delta=1,epsilon=0,lambda=1" },
    { "kuma", "Kumaraswamy", "alpha1=2,alpha2=2,min=0,max=1" },
    { "laplace", "Laplace", "mu=0,sigma=1" },
    { "levy", "Levy", "mu=0,c=1" },
    { "logb", "Log-beta", "alpha=2,beta=2", "Distribution of -ln X where X is beta distributed" },
    { "logn", "Lognormal", "mu=0,sigma=1", "Lognormal distribution; mu and sigma of the logarithm" },
    { "logn2", "Lognormal from mean", "mean=1,sd=1", "Lognormal distribution given its arithmetic mean and standard deviation" },
    { "logn3", "Lognormal from geometric mean", "gm=1,gsd=2", "Lognormal distribution given its geometric mean and geometric standard deviation" },
    { "Logn4", "Lognormal from percentiles", "p1=0.05,x1=1,p2=0.95,x2=10", "Lognormal distribution through two percentiles" },
    { "logn5", "Shifted lognormal", "mu=0,sigma=1,theta=0", "Lognormal distribution shifted by theta" },
    { "logt", "Log-triangular", "min=1,mode=2,max=10" },
    { "logu", "Log-uniform", "min=1,max=10" },
    { "logar", "Logarithmic", "p=0.5" },
    { "logistic", "Logistic", "mu=0,s=1" },
    { "maxwell", "Maxwell", "a=1" },
    { "nakagami", "Nakagami", "nu=1,scale=1" },
    { "negbin", "Negative binomial", "r=1,p=0.5" },
    { "ncx2", "Noncentral chi-squared", "v=1,lambda=1" },
    { "norm", "Normal", "mu=0,sigma=1" },
    { "norm2", "Normal from percentiles", "p1=0.05,x1=-1.645,p2=0.95,x2=1.645", "Normal distribution through two percentiles" },
    { "norm3", "Normal from variance", "mu=0,sigma2=1", "Normal distribution given its mean and variance" },
    { "pareto", "Pareto", "theta=2,a=1" },
    { "pareto2", "Pareto II", "b=1,q=2" },
    { "pearson5", "Pearson V", "alpha=2,beta=1" },
    { "pearson6", "Pearson VI", "alpha1=2,alpha2=2,beta=1" },
    { "Point", "Point", "value=0", "All probability at one value" },
    { "poiss", "Poisson", "lambda=1,t=1", "Poisson distribution with rate lambda over time t" },
    { "polya", "Polya", "alpha=1,beta=1" },
    { "pow", "Power", "k=1" },
    { "powfunc", "Power function", "alpha=1,min=0,max=1" },
    { "pg", "Modified PERT", "min=0,mode=0.5,max=1,w=4" },
    { "quad", "Quadratic", "a=0,b=1" },
    { "rayl", "Rayleigh", "sigma=1" },
    { "recipr", "Reciprocal", "min=1,max=10" },
    { "rice", "Rice", "nu=1,sigma=1" },
    { "semicircular", "Semicircular", "min=-1,max=1" },
    { "t", "Student t", "nu=1" },
    { "tra", "Trapezoidal", "a=0,b=1,c=2,d=3" },
    { "triang", "Triangular", "min=0,mode=0.5,max=1" },
    { "trigen", "Triangular from percentiles", "bottom=0,mode=0.5,top=1,p1=0.1,p2=0.9",
      "Triangular distribution given the values bottom and top of its percentiles p1 and p2" },
    { "normtrunc", "Truncated normal", "mu=0,sigma=1,min=-1,max=1" },
    { "tsp", "Two-sided power", "min=0,mode=0.5,max=1,k=2" },
    { "uquad", "U-quadratic", "a=0,b=1" },
    { "unif", "Uniform", "min=0,max=1" },
    { "wbl", "Weibull", "alpha=1,beta=1" },
    { "wbl3p", "Three-parameter Weibull", "alpha=1,beta=1,gamma=0" },
    { "tls", "Student t location-scale", "mu=0,sigma=1,nu=1" }, };

  private static final int VERSION = 1;

  private static final DistributionParser INSTANCE = new DistributionParser();

  private final Map<String, FunctionDistributionMetadata> metadata = new LinkedHashMap<String, FunctionDistributionMetadata>();
  private volatile boolean classic;

  public static DistributionParser getInstance()
  {
    return INSTANCE;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private DistributionParser()
  {
    Map<String, Object[]> params = new HashMap<String, Object[]>();
    for (Object[] p : PARAMETERS)
      params.put((String) p[0], p);
    for (String[] d : DISTRIBUTIONS)
    {
      List<FunctionParameterMetadata<?>> list = new ArrayList<FunctionParameterMetadata<?>>();
      for (String arg : split(d[2]))
      {
        int eq = arg.indexOf('=');
        Object[] p = params.get(arg.substring(0, eq));
        FunctionParameterMetadata<?> noDefault = new FunctionParameterMetadata((String) p[0], (String) p[1], (Class) p[2], (String) p[3], null);
        list.add(new FunctionParameterMetadata((String) p[0], (String) p[1], (Class) p[2], (String) p[3],
          noDefault.convert(arg.substring(eq + 1))));
      }
      String description = d.length > 3 ? d[3] : d[1] + " distribution";
      metadata.put(d[0], new FunctionDistributionMetadata(d[0], d[1], description, VERSION, list));
    }
  }

  /** Every distribution of the catalogue, in catalogue order. */
  public List<FunctionDistributionMetadata> getAvailableMetadata()
  {
    return Collections.unmodifiableList(new ArrayList<FunctionDistributionMetadata>(metadata.values()));
  }

  /** The distribution with this key (e.g. "norm"); null when none has it. */
  public FunctionDistributionMetadata getMetadata(String key)
  {
    if (key == null)
      return null;
    return metadata.get(key.trim());
  }

  /** The version of the definition of this distribution (its parameters and their meaning). */
  public int getVersion(FunctionDistributionMetadata metadata)
  {
    return metadata.getVersion();
  }

  public boolean isClassic()
  {
    return classic;
  }

  /** In classic mode every bare argument of a distribution text is a value by position. */
  public void setClassic(boolean classic)
  {
    this.classic = classic;
  }

  /**
   * A distribution of the kind with this key; each pair of argNames is an argument key and its value
   * text (null: no value). Parameters not named keep their default values.
   * 
   * @throws ParseException for an unknown distribution, an argument it lacks or a bad value
   */
  public IDistribution createDistribution(String symbol, Collection<String[]> argNames) throws ParseException
  {
    IDistribution dist = create(symbol);
    for (String[] pair : argNames)
    {
      checkKey(dist, pair[0]);
      set(dist, pair[0], pair.length > 1 ? pair[1] : null);
    }
    return dist;
  }

  /** Reads a distribution text (see the class comment). */
  public IDistribution parse(String text) throws ParseException
  {
    if (text == null || text.trim().isEmpty())
      throw new ParseException("No distribution given", 0);
    String t = text.trim();
    int open = t.indexOf('(');
    if (open >= 0 && !t.endsWith(")"))
      throw new ParseException("Missing ) in " + t, t.length());
    IDistribution dist = create(open >= 0 ? t.substring(0, open) : t);
    if (open < 0)
      return dist;
    FunctionDistributionMetadata m = dist.getMetadata();
    int position = 0;
    for (String arg : split(t.substring(open + 1, t.length() - 1)))
    {
      int eq = arg.indexOf('=');
      if (eq > 0 && arg.substring(0, eq).trim().matches("[A-Za-z_][A-Za-z0-9_]*"))
      {
        String key = arg.substring(0, eq).trim();
        checkKey(dist, key);
        set(dist, key, arg.substring(eq + 1));
      }
      else if (!classic && (m.getParameterMetadata(arg) != null || isTruncationKey(arg)))
        dist.setPar(null, arg);
      else
      {
        int n = m.getNumberOfParameters();
        if (position > n + 1)
          throw new ParseException("Too many arguments for " + m.getGroupKey() + ": " + arg, open);
        String key = position < n ? m.getParameterMetadata(position).getKey()
          : (position == n ? AbstractDistribution.TR_MIN_METADATA : AbstractDistribution.TR_MAX_METADATA).getKey();
        set(dist, key, arg);
        position++;
      }
    }
    return dist;
  }

  /**
   * Writes the distribution as {@code key(p1=v1,p2=v2,...)}: every parameter, with its value when it
   * has one, then trmin and trmax when they are finite. {@link #parse} reads it back.
   */
  public static String createStringNewStyle(IDistribution d)
  {
    if (d == null)
      return "";
    FunctionDistributionMetadata m = d.getMetadata();
    StringBuilder b = new StringBuilder(m.getGroupKey()).append('(');
    List<String> args = new ArrayList<String>();
    for (FunctionParameterMetadata<?> p : m.getParameterMetadata())
    {
      Object v = d.getPar(p.getKey());
      args.add(v != null ? p.getKey() + "=" + FunctionParameterMetadata.writeText(v) : p.getKey());
    }
    if (d.getTrMin() != null)
      args.add(AbstractDistribution.TR_MIN_METADATA.getKey() + "=" + d.getTrMin());
    if (d.getTrMax() != null)
      args.add(AbstractDistribution.TR_MAX_METADATA.getKey() + "=" + d.getTrMax());
    return b.append(String.join(",", args)).append(')').toString();
  }

  /** Writes a list value as {@code {1.0,2.5,3.0}}, the form distribution texts read. */
  public static String createValuesArgumentString(double[] data)
  {
    StringBuilder b = new StringBuilder("{");
    for (int i = 0; i < data.length; i++)
    {
      if (i > 0)
        b.append(',');
      b.append(data[i]);
    }
    return b.append('}').toString();
  }

  private IDistribution create(String symbol) throws ParseException
  {
    FunctionDistributionMetadata m = getMetadata(symbol);
    if (m == null)
      throw new ParseException("Unknown distribution: " + symbol, 0);
    return m.createDistribution();
  }

  private static boolean isTruncationKey(String key)
  {
    return AbstractDistribution.TR_MIN_METADATA.getKey().equals(key)
      || AbstractDistribution.TR_MAX_METADATA.getKey().equals(key);
  }

  private static void checkKey(IDistribution dist, String key) throws ParseException
  {
    if (dist.getMetadata().getParameterMetadata(key) == null && !isTruncationKey(key))
      throw new ParseException(dist.getMetadata().getGroup() + " has no parameter " + key, 0);
  }

  private static void set(IDistribution dist, String key, String valueText) throws ParseException
  {
    try
    {
      dist.setPar(valueText, key);
    }
    catch (IllegalArgumentException e)
    {
      ParseException pe = new ParseException(e.getMessage(), 0);
      pe.initCause(e);
      throw pe;
    }
  }

  /** Splits at the commas outside braces and quotes; trims; an empty text gives no items. */
  private static List<String> split(String text)
  {
    List<String> items = new ArrayList<String>();
    int depth = 0, start = 0;
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (quoted)
      {
        if (c == '\\')
          i++;
        else if (c == '"')
          quoted = false;
      }
      else if (c == '"')
        quoted = true;
      else if (c == '{')
        depth++;
      else if (c == '}')
        depth--;
      else if (c == ',' && depth == 0)
      {
        items.add(text.substring(start, i).trim());
        start = i + 1;
      }
    }
    String last = text.substring(start).trim();
    if (!last.isEmpty() || !items.isEmpty())
      items.add(last);
    return items;
  }
}
