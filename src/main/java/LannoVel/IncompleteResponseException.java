package LannoVel;

/**
 * Raised after the whole response was played, when the test file marks it IncompleteResponse.
 */
public class IncompleteResponseException extends TestReaderException
{
  public IncompleteResponseException(String message)
  {
    super("HttpOfflineTestReader", message);
  }
}
