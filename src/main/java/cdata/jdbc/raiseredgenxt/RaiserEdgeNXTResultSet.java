package cdata.jdbc.raiseredgenxt;

import LannoVel.dib;
import LannoVel.ofc;
import LannoVel.ufc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Only classes in this package can create instances, because the constructor is package-private;
 * both arguments go straight to the superclass.
 */
public class RaiserEdgeNXTResultSet extends ufc implements ResultSet { 
  // ResultSet
  RaiserEdgeNXTResultSet(dib pstmt, ofc conn) throws SQLException {
      super(pstmt, conn);
  }
}
