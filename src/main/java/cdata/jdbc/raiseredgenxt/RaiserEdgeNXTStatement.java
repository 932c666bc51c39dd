/*
 * Statement type for this driver that builds on RestStatement and only adds a fixed leading
 * constructor argument.
 */
package cdata.jdbc.raiseredgenxt;

import LannoVel.RestConnection;
import LannoVel.RestStatement;

import java.sql.SQLException;
import java.sql.Statement;

public class RaiserEdgeNXTStatement extends RestStatement implements Statement {
  public RaiserEdgeNXTStatement(RestConnection conn, int type, int concur, int holdability) throws SQLException {
    // The literal 2 goes ahead of the caller's type, concurrency and holdability values.
    super(conn, 2, type, concur, holdability);
  }
}
