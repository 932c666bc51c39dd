/*
 * Column metadata for this driver's result sets, built entirely by RestResultSetMetaData from the
 * connection, the column array and the row data.
 */
package cdata.jdbc.raiseredgenxt;

import LannoVel.RestConnection;
import LannoVel.RestResultSetMetaData;
import LannoVel.ResultColumn;
import LannoVel.ResultRows;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class RaiserEdgeNXTResultSetMetaData extends RestResultSetMetaData implements ResultSetMetaData {

  // ResultSet meta data
  RaiserEdgeNXTResultSetMetaData(RestConnection conn, ResultColumn[] cols, ResultRows data) throws SQLException {
    // All three arguments go to the base class unchanged.
    super(conn, cols, data);
  }

}
