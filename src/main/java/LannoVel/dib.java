package LannoVel;

import java.sql.Statement;

/**
 * The statement that produced a result, holding the columns and rows of its current result.
 */
public abstract class dib implements Statement {
  tgb[] columns = new tgb[0];
  smb rows = new smb();
}
