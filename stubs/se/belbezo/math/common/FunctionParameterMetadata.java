/* Stand-in for the maker's math library class, written from its callers in this project. */
package se.belbezo.math.common;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * One parameter of a distribution: key (the symbol written in distribution texts), name, value type
 * (Double, Integer, Boolean or double[]), description and default value.
 * <p>
 * A parameter value is either a value of the parameter's type or a symbol: a String naming some
 * other quantity.
 */
public class FunctionParameterMetadata<T> extends PropertyInfo<T>
{
  private static final long serialVersionUID = 1L;

  public FunctionParameterMetadata(String key, String name, Class<T> parameterType, String description, T defaultValue)
  {
    super(key, name, parameterType, description, defaultValue);
  }

  /**
   * Turns a value into one this parameter holds: null stays null; numbers become the parameter's
   * number type; arrays and collections of numbers become double[]; text is read the way distribution
   * texts write values (a number, true or false, a list {1,2,3}, a "quoted" text, or else a
   * symbol). A symbol (String) is kept as it is.
   * 
   * @throws IllegalArgumentException when the value does not fit the parameter's type
   */
  public Object convert(Object value)
  {
    if (value instanceof String)
      value = readText((String) value);
    if (value == null || value instanceof String)
      return value;
    Class<?> type = getParameterType();
    if (type == Double.class && value instanceof Number)
      return Double.valueOf(((Number) value).doubleValue());
    if (type == Integer.class && value instanceof Number)
    {
      double d = ((Number) value).doubleValue();
      if (d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE)
        throw new IllegalArgumentException(getKey() + " must be a whole number, not " + value);
      return Integer.valueOf((int) d);
    }
    if (type == Boolean.class && value instanceof Boolean)
      return value;
    if (type == double[].class)
    {
      if (value instanceof Number)
        return new double[] { ((Number) value).doubleValue() };
      List<Object> items = new ArrayList<Object>();
      if (value.getClass().isArray())
      {
        for (int i = 0; i < Array.getLength(value); i++)
          items.add(Array.get(value, i));
      }
      else if (value instanceof Iterable || xValues(value) != null)
      {
        for (Object o : value instanceof Iterable ? (Iterable<?>) value : xValues(value))
          items.add(o);
      }
      else
        throw new IllegalArgumentException(getKey() + " needs a list of numbers, not " + value);
      double[] data = new double[items.size()];
      for (int i = 0; i < data.length; i++)
      {
        if (!(items.get(i) instanceof Number))
          throw new IllegalArgumentException(getKey() + " needs a list of numbers, not " + items.get(i));
        data[i] = ((Number) items.get(i)).doubleValue();
      }
      return data;
    }
    throw new IllegalArgumentException(getKey() + " needs a value of type " + type.getSimpleName() + ", not " + value);
  }

  /**
   * The values of a collection object that is no Iterable but lists its values through a public
   * getXValues() (as the program's collections do, which it hands to setPar), or null.
   */
  private static Iterable<?> xValues(Object value)
  {
    try
    {
      Object x = value.getClass().getMethod("getXValues").invoke(value);
      return x instanceof Iterable ? (Iterable<?>) x : null;
    }
    catch (ReflectiveOperationException e)
    {
      return null;
    }
  }

  /** Reads one value text: "quoted text", {list}, true/false, a number, or else a symbol. */
  static Object readText(String text)
  {
    String t = text.trim();
    if (t.isEmpty())
      return null;
    if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\""))
    {
      StringBuilder b = new StringBuilder();
      for (int i = 1; i < t.length() - 1; i++)
      {
        char c = t.charAt(i);
        if (c == '\\' && i + 1 < t.length() - 1)
          c = t.charAt(++i);
        b.append(c);
      }
      return b.toString();
    }
    if (t.startsWith("{"))
    {
      if (!t.endsWith("}"))
        throw new IllegalArgumentException("List not closed: " + t);
      String inner = t.substring(1, t.length() - 1).trim();
      if (inner.isEmpty())
        return new double[0];
      String[] parts = inner.split(",");
      double[] data = new double[parts.length];
      for (int i = 0; i < parts.length; i++)
      {
        Double d = readNumber(parts[i].trim());
        if (d == null)
          throw new IllegalArgumentException("Not a number in list: " + parts[i].trim());
        data[i] = d.doubleValue();
      }
      return data;
    }
    if (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false"))
      return Boolean.valueOf(t);
    Double d = readNumber(t);
    return d != null ? (Object) d : (Object) t;
  }

  private static Double readNumber(String t)
  {
    if (!t.matches("[+-]?(Infinity|NaN|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)"))
      return null;
    return Double.valueOf(t);
  }

  /** Writes a value so that {@link #readText} reads it back. */
  static String writeText(Object value)
  {
    if (value instanceof double[])
      return DistributionParser.createValuesArgumentString((double[]) value);
    if (value instanceof String)
    {
      String s = (String) value;
      if (s.matches("[A-Za-z_][A-Za-z0-9_.]*") && readText(s) instanceof String)
        return s;
      return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
    return String.valueOf(value);
  }
}
