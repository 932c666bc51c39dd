package LannoVel;

import java.sql.SQLException;

/**
 * java.sql.ResultSet over the rows a stored procedure returned.
 */
public class RestProcedureResultSet extends RestResultSet {
  protected RestProcedureResultSet(AbstractStatement statement, RestConnection conn) throws SQLException {
    super(statement, conn);
  }
}
