package LannoVel;

import java.sql.SQLException;

/**
 * java.sql.ResultSet over the rows a stored procedure returned.
 */
public class wfc extends ufc {
  protected wfc(dib pstmt, ofc conn) throws SQLException {
    super(pstmt, conn);
  }
}
