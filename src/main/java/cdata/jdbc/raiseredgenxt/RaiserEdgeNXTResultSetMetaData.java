package cdata.jdbc.raiseredgenxt;

import LannoVel.ofc;
import LannoVel.smb;
import LannoVel.tgb;
import LannoVel.vfc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Only code in this package can construct it; the column array and data are passed to the
 * superclass unchanged.
 */
public class RaiserEdgeNXTResultSetMetaData extends vfc implements ResultSetMetaData {

  // ResultSet meta data
  RaiserEdgeNXTResultSetMetaData(ofc conn, tgb[] cols, smb data) throws SQLException {
    super(conn, cols, data);
  }

}
