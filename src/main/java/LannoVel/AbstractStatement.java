package LannoVel;

import java.sql.Statement;

/**
 * The statement that produced a result, holding the columns and rows of its current result.
 */
public abstract class AbstractStatement implements Statement {
  ResultColumn[] columns = new ResultColumn[0];
  ResultRows rows = new ResultRows();
}
