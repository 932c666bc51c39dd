package cdata.jdbc.raiseredgenxt;

import LannoVel.dib;
import LannoVel.ofc;
import LannoVel.wfc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Only package code can construct it, and it takes the same arguments as RaiserEdgeNXTResultSet.
 */
public class RaiserEdgeNXTSPResultSet extends wfc implements ResultSet {
  // Stored Procedure ResultSet
  RaiserEdgeNXTSPResultSet(dib pstmt, ofc conn) throws SQLException {
    super(pstmt, conn);
  }

}
