import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Connects through DriverManager, runs the SQL it is given, and prints the column names with their
 * types, then the rows. Arguments: the connection URL and the SQL.
 */
public class Query {
  public static void main(String[] args) throws SQLException {
    try (Connection connection = DriverManager.getConnection(args[0]);
        Statement statement = connection.createStatement();
        ResultSet rows = statement.executeQuery(args[1])) {
      ResultSetMetaData columns = rows.getMetaData();
      StringBuilder line = new StringBuilder();
      for (int i = 1; i <= columns.getColumnCount(); i++) {
        line.append(i > 1 ? " | " : "").append(columns.getColumnName(i)).append(' ').append(columns.getColumnTypeName(i));
      }
      System.out.println(line);
      while (rows.next()) {
        line.setLength(0);
        for (int i = 1; i <= columns.getColumnCount(); i++) line.append(i > 1 ? " | " : "").append(rows.getString(i));
        System.out.println(line);
      }
    }
  }
}
