package LannoVel;

import java.util.ArrayList;

/**
 * The rows of a result, each an array with one value per column.
 */
public class ResultRows extends ArrayList<Object[]> {
}
