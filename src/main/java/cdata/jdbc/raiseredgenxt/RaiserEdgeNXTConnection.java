/*
 * Fills in RestConnection's protected hooks for the fundraising service. It supplies the factories
 * for statements, result sets and metadata, and maps the two table names and the GetConstituent
 * procedure to relative request paths. It also builds the authorisation headers from the
 * connection properties.
 */
package cdata.jdbc.raiseredgenxt;

import LannoVel.AbstractStatement;
import LannoVel.RestConnection;
import LannoVel.ResultColumn;
import LannoVel.ResultRows;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A connection to the service: its tables, its procedure, and the headers a request carries.
 */
public class RaiserEdgeNXTConnection extends RestConnection {
  /**
   * Package-private, so only code in this package, such as the driver, creates connections.
   */
  RaiserEdgeNXTConnection(Properties properties) {
    super(properties);
  }

  public Statement createStatement(int type, int concur, int holdability) throws SQLException {
    return new RaiserEdgeNXTStatement(this, type, concur, holdability);
  }

  protected ResultSet newResultSet(AbstractStatement statement) throws SQLException {
    return new RaiserEdgeNXTResultSet(statement, this);
  }

  protected ResultSet newProcedureResultSet(AbstractStatement statement) throws SQLException {
    return new RaiserEdgeNXTSPResultSet(statement, this);
  }

  protected ResultSetMetaData newMetaData(ResultColumn[] cols, ResultRows data) throws SQLException {
    return new RaiserEdgeNXTResultSetMetaData(this, cols, data);
  }

  protected String tablePath(String table) {
    // Names match in any case; null means the name is not one of the two tables.
    if (table.equalsIgnoreCase("Constituents")) return "constituent/v1/constituents";
    if (table.equalsIgnoreCase("Gifts")) return "gift/v1/gifts";
    return null;
  }

  protected String procedurePath(String procedure, Map<String, String> parameters) throws SQLException {
    if (!procedure.equalsIgnoreCase("GetConstituent")) return null;
    // The parameter is looked up under the exact key "Id"; a missing Id fails before any path is
    // built.
    if (parameters.get("Id") == null) throw new SQLException("GetConstituent needs an Id.");
    // URLEncoder form-encodes, turning a space into '+', so '+' is swapped for %20 to make a path
    // segment: "a b" becomes "a%20b". A literal '+' was already encoded as %2B, so the swap leaves
    // it alone.
    return "constituent/v1/constituents/" + URLEncoder.encode(parameters.get("Id"), StandardCharsets.UTF_8).replace("+", "%20");
  }

  protected Map<String, String> requestHeaders() {
    Map<String, String> headers = new HashMap<>();
    if (properties.getProperty("OAuthAccessToken") != null) headers.put("Authorization", "Bearer " + properties.getProperty("OAuthAccessToken"));
    if (properties.getProperty("SubscriptionKey") != null) headers.put("Bb-Api-Subscription-Key", properties.getProperty("SubscriptionKey"));
    return headers;
  }
}
