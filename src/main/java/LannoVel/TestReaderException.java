package LannoVel;

/**
 * The checked exception that HttpOfflineTestReader and its helpers raise. source names the class
 * that raised it; getMessage() is the message alone.
 */
public class TestReaderException extends Exception
{
  public TestReaderException(String source, String message)
  {
    super(message);
  }

  public TestReaderException(String source, String message, Throwable cause)
  {
    super(message, cause);
  }
}
