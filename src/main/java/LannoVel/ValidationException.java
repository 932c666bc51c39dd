package LannoVel;

/**
 * The request did not match the test file, or the file asked for the playback to fail.
 */
public class ValidationException extends TestReaderException
{
  public ValidationException(String message)
  {
    super("HttpOfflineTestReader", message);
  }
}
