/*
 * A JDBC driver that registers itself with DriverManager when the class loads. It accepts URLs
 * with its prefix and merges the Name=Value pairs after the prefix over the given properties into
 * a new RaiserEdgeNXTConnection.
 */
package cdata.jdbc.raiseredgenxt;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Accepts jdbc:raiseredgenxt:Name=Value;Name=Value... The URL's properties are added to those
 * given to connect, and win over them.
 */
public class RaiserEdgeNXTDriver implements Driver {
  private static final String PREFIX = "jdbc:raiseredgenxt:";

  static {
    try {
      // Registering in the static initialiser makes the driver available as soon as the class is
      // loaded; a failure turns into ExceptionInInitializerError.
      DriverManager.registerDriver(new RaiserEdgeNXTDriver());
    } catch (SQLException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  public boolean acceptsURL(String url) throws SQLException {
    // Prefix match ignores case, and a null URL is simply not accepted.
    return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
  }

  public Connection connect(String url, Properties info) throws SQLException {
    // Returning null for a foreign URL, as JDBC requires, lets DriverManager try its other
    // drivers.
    if (!acceptsURL(url)) return null;
    Properties properties = new Properties();
    if (info != null) properties.putAll(info);
    for (String pair : url.substring(PREFIX.length()).split(";")) {
      int equals = pair.indexOf('=');
      if (equals > 0) properties.setProperty(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
    }
    return new RaiserEdgeNXTConnection(properties);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    String[] names = { "URL", "OAuthAccessToken", "SubscriptionKey", "TestFile" };
    DriverPropertyInfo[] properties = new DriverPropertyInfo[names.length];
    // Values come from info only; properties written in the URL are not reported here.
    for (int i = 0; i < names.length; i++) properties[i] = new DriverPropertyInfo(names[i], info == null ? null : info.getProperty(names[i]));
    return properties;
  }

  public int getMajorVersion() { return 1; }
  public int getMinorVersion() { return 0; }
  public boolean jdbcCompliant() { return false; }
  public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
}
