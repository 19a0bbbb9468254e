/*
 * Stand-in for the SQL Server JDBC driver, written from its callers in this project. It takes the
 * jdbc:sqlserver://HOST[:PORT];databasename=NAME;... URLs the program builds and hands them on to
 * MariaDB (mariadb-java-client) as jdbc:mariadb://HOST:PORT/NAME. The system property
 * sqlserver.stand-in.host (host[:port]) replaces the host and port of every such URL.
 * Of the SQL Server dialect it accepts only what the program's SQL needs: "SELECT TOP (?) ..."
 * becomes "SELECT ... LIMIT ?", and prepareCall also takes plain statements.
 */
package com.microsoft.sqlserver.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLServerDriver implements Driver
{
  public static final String HOST_PROPERTY = "sqlserver.stand-in.host";

  private static final String PREFIX = "jdbc:sqlserver://";

  private static final String DEFAULT_PORT = "3306";

  private static final Pattern TOP = Pattern.compile("(\\s*SELECT\\s+)TOP\\s*\\(\\s*\\?\\s*\\)(.*?)[\\s;]*",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private static final Pattern CALL = Pattern.compile("\\s*\\{?\\s*(\\?\\s*=\\s*)?call\\s.*",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  private final Driver mariadb = new org.mariadb.jdbc.Driver();

  static {
    try {
      DriverManager.registerDriver(new SQLServerDriver());
    }
    catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public boolean acceptsURL(String url)
  {
    return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url)) {
      return null;
    }
    String[] parts = url.substring(PREFIX.length()).split(";");
    String hostAndPort = System.getProperty(HOST_PROPERTY, parts[0]).trim();
    if (hostAndPort.indexOf(':') < 0) {
      hostAndPort += ":" + DEFAULT_PORT;
    }
    String database = "";
    Properties props = new Properties();
    for (int i = 1; i < parts.length; i++) {
      int eq = parts[i].indexOf('=');
      if (eq < 0) {
        continue;
      }
      String key = parts[i].substring(0, eq).trim().toLowerCase(Locale.ROOT);
      String value = parts[i].substring(eq + 1).trim();
      if (key.equals("databasename") || key.equals("database")) {
        database = value;
      }
      else if (key.equals("user") || key.equals("password")) {
        props.setProperty(key, value);
      }
    }
    if (info != null) {
      props.putAll(info);
    }
    Connection con = mariadb.connect("jdbc:mariadb://" + hostAndPort + "/" + database, props);
    return proxy(Connection.class, con, (method, args) -> {
      if (method.getName().equals("prepareStatement") && args[0] instanceof String) {
        Matcher top = TOP.matcher((String) args[0]);
        if (top.matches()) {
          String sql = top.group(1) + top.group(2) + " LIMIT ?";
          return limitLast(con.prepareStatement(sql), sql.length() - sql.replace("?", "").length());
        }
      }
      if (method.getName().equals("prepareCall") && args.length == 1 && !CALL.matcher((String) args[0]).matches()) {
        // SQL Server runs any statement through prepareCall (IndexListCache does so for an INSERT).
        return proxy(CallableStatement.class, con.prepareStatement((String) args[0]), null);
      }
      return NEXT;
    });
  }

  /**
   * The statement of a rewritten TOP query: the caller's parameter 1 (the row count) is the last
   * one, the others move one place forward.
   */
  private static PreparedStatement limitLast(PreparedStatement stmt, int count)
  {
    return proxy(PreparedStatement.class, stmt, (method, args) -> {
      if (method.getName().startsWith("set") && args != null && args.length > 1 && args[0] instanceof Integer) {
        int index = (Integer) args[0];
        args[0] = index == 1 ? count : index - 1;
      }
      return NEXT;
    });
  }

  private static final Object NEXT = new Object();

  private interface Step
  {
    /** Returns the result of the call, or NEXT to pass the call on to the target unchanged. */
    Object apply(Method method, Object[] args) throws Throwable;
  }

  private static <T> T proxy(Class<T> type, Object target, Step step)
  {
    InvocationHandler handler = (proxy, method, args) -> {
      if (method.getName().equals("equals") && args != null && args.length == 1) {
        return proxy == args[0];
      }
      Object result = step == null ? NEXT : step.apply(method, args);
      if (result != NEXT) {
        return result;
      }
      if (!method.getDeclaringClass().isInstance(target)) {
        throw new SQLFeatureNotSupportedException(method.getName());
      }
      try {
        return method.invoke(target, args);
      }
      catch (InvocationTargetException e) {
        throw e.getCause();
      }
    };
    return type.cast(Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(), new Class<?>[] { type }, handler));
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion()
  {
    return 1;
  }

  @Override
  public int getMinorVersion()
  {
    return 0;
  }

  @Override
  public boolean jdbcCompliant()
  {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
