package cdata.jdbc.raiseredgenxt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LannoVel.StandInProcess;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import org.junit.jupiter.api.Test;

class RaiserEdgeNXTDriverTest {
  private static Statement statement(String properties) throws Exception {
    // Each call opens a new connection, so properties from one test never carry over to another.
    return DriverManager.getConnection("jdbc:raiseredgenxt:" + properties).createStatement();
  }

  private static Statement standIn() throws Exception {
    return statement("URL=http://127.0.0.1:" + StandInProcess.port() + "/;OAuthAccessToken=t;SubscriptionKey=k");
  }

  private static void fails(String expected, Statement statement, String sql) {
    SQLException ex = assertThrows(SQLException.class, () -> statement.executeQuery(sql));
    assertTrue(ex.getMessage().contains(expected), ex.getMessage());
  }

  @Test
  void queriesTablesAndColumns() throws Exception {
    ResultSet rows = standIn().executeQuery("SELECT * FROM Constituents");
    assertInstanceOf(RaiserEdgeNXTResultSet.class, rows);
    assertTrue(rows.next());
    assertEquals("101", rows.getString("id"));
    // A nested object column comes back as its JSON text.
    assertEquals("{\"city\":\"Dayton\",\"state\":\"OH\"}", rows.getString("address"));
    assertTrue(rows.next() && rows.next());
    assertEquals("Hilltop Choir Society", rows.getString("name"));
    // The third record has no first name, so getString gives null and wasNull reports it.
    assertEquals(null, rows.getString("first"));
    assertTrue(rows.wasNull());
    assertFalse(rows.next());

    // A bracketed name and "ID" in another case still resolve, and the columns follow the select
    // list's order.
    rows = standIn().executeQuery("SELECT [type], ID FROM Gifts");
    assertEquals(2, rows.getMetaData().getColumnCount());
    assertTrue(rows.next());
    assertEquals("Donation", rows.getString(1));
    assertEquals("1001", rows.getString(2));
  }

  @Test
  void metadataAnswersFromTheColumns() throws Exception {
    ResultSetMetaData columns = standIn().executeQuery("SELECT * FROM Constituents").getMetaData();
    assertInstanceOf(RaiserEdgeNXTResultSetMetaData.class, columns);
    // The constituent records give eight columns; column 7, deceased, is typed BOOLEAN, and
    // indexes are 1-based.
    assertEquals(8, columns.getColumnCount());
    assertEquals("deceased", columns.getColumnLabel(7));
    assertEquals(Types.BOOLEAN, columns.getColumnType(7));
    assertEquals("VARCHAR", columns.getColumnTypeName(1));
  }

  @Test
  void runsTheProcedure() throws Exception {
    Statement statement = standIn();
    assertTrue(statement.execute("EXEC GetConstituent Id = '102'"));
    ResultSet row = statement.getResultSet();
    assertInstanceOf(RaiserEdgeNXTSPResultSet.class, row);
    assertTrue(row.next());
    assertEquals("Tom Baines", row.getString("name"));
    assertFalse(row.next());
    // EXECUTE, an '@' before the name and a trailing ';' are accepted as well as EXEC.
    ResultSet other = statement.executeQuery("EXECUTE GetConstituent @Id = '103';");
    assertTrue(other.next());
    assertEquals("Organization", other.getString("type"));
  }

  @Test
  void playsTheQueryFromATestFile() throws Exception {
    String file = ";TestFile=src/test/resources/constituents-recorded.txt";
    // TestFile answers instead of the network. The URL must match the one recorded, score is typed
    // DOUBLE, and its value is the Double 1.0.
    ResultSet rows = statement("URL=http://127.0.0.1:8089" + file).executeQuery("SELECT name, score FROM Constituents");
    assertEquals(Types.DOUBLE, rows.getMetaData().getColumnType(2));
    assertTrue(rows.next());
    assertEquals("Recorded One", rows.getString(1));
    assertEquals(1.0, rows.getObject(2));
    // The same file with port 8090 fails, which shows the recorded URL is checked.
    fails("The submitted url does not match the expected url", statement("URL=http://127.0.0.1:8090" + file),
        "SELECT * FROM Constituents");
  }

  @Test
  void errorsNameWhatIsWrong() throws Exception {
    Statement statement = standIn();
    fails("Unknown table: Donors", statement, "SELECT * FROM Donors");
    fails("Unknown column: amount_due", statement, "SELECT id, amount_due FROM Gifts");
    fails("Unknown procedure: GetGift", statement, "EXEC GetGift Id = '1'");
    // An unquoted parameter value is not read.
    fails("Can't read the parameters", statement, "EXEC GetConstituent Id = 101");
    fails("Not a supported statement", statement, "DELETE FROM Gifts");
    fails("HTTP 404", statement, "EXEC GetConstituent Id = '999'");
    fails("HTTP 401", statement("URL=http://127.0.0.1:" + StandInProcess.port()), "SELECT * FROM Gifts");
  }
}
