package LannoVel;

/**
 * A result column: its name and its java.sql.Types type.
 */
public class ResultColumn {
  private final String name;
  private final int type;

  public ResultColumn(String name, int type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public int getType() {
    return type;
  }
}
