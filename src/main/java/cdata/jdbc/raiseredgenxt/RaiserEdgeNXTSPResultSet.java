/*
 * Result set for stored procedure calls in this driver; it extends RestProcedureResultSet without
 * adding members, so all behaviour comes from there.
 */
package cdata.jdbc.raiseredgenxt;

import LannoVel.AbstractStatement;
import LannoVel.RestConnection;
import LannoVel.RestProcedureResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RaiserEdgeNXTSPResultSet extends RestProcedureResultSet implements ResultSet {
  // Stored Procedure ResultSet
  RaiserEdgeNXTSPResultSet(AbstractStatement statement, RestConnection conn) throws SQLException {
    // The statement and connection are passed through unchanged.
    super(statement, conn);
  }

}
