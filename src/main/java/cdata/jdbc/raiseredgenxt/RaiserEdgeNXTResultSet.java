/*
 * Result set type for this driver that adds no members and takes all of its behaviour from
 * RestResultSet.
 */
package cdata.jdbc.raiseredgenxt;

import LannoVel.AbstractStatement;
import LannoVel.RestConnection;
import LannoVel.RestResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

public class RaiserEdgeNXTResultSet extends RestResultSet implements ResultSet { 
  // ResultSet
  RaiserEdgeNXTResultSet(AbstractStatement statement, RestConnection conn) throws SQLException {
      // The statement and connection are passed through unchanged.
      super(statement, conn);
  }
}
