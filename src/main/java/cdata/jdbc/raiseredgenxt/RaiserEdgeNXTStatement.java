package cdata.jdbc.raiseredgenxt;

import LannoVel.ofc;
import LannoVel.xfc;

import java.sql.SQLException;
import java.sql.Statement;

public class RaiserEdgeNXTStatement extends xfc implements Statement {
  public RaiserEdgeNXTStatement(ofc conn, int type, int concur, int holdability) throws SQLException {
    // The second argument is always 2 here; callers choose only type, concurrency and holdability.
    super(conn, 2, type, concur, holdability);
  }
}
