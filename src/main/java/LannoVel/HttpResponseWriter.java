package LannoVel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Hashtable;

/**
 * Takes in one response, played by HttpOfflineTestReader or read off the network by
 * HttpRequestSender, and keeps it to be read back.
 */
public class HttpResponseWriter
{
  private int status;
  // -1 until signalled; 0 once the headers start, 1 once they are complete.
  private int headerState = -1;
  private boolean bodyEnded;
  private String error;
  private final Hashtable<String, String> properties = new Hashtable<>();
  private final Hashtable<String, String> cookies = new Hashtable<>();
  private final ByteArrayOutputStream body = new ByteArrayOutputStream();

  public void setStatus(String httpVersion, int code, String description)
  {
    status = code;
  }

  public int getStatus()
  {
    return status;
  }

  public void signalHeaders(int state)
  {
    headerState = state;
  }

  public void setProperty(String name, String value)
  {
    properties.put(name, value);
  }

  public String getProperty(String name)
  {
    return properties.get(name);
  }

  public void addCookie(String name, String value, String domain, String path, String expires,
    boolean secure)
  {
    cookies.put(name, value);
  }

  public String getCookie(String name)
  {
    return cookies.get(name);
  }

  /**
   * Flag 1 is the response body; flag 0 is the expected request echoed back, which is not kept.
   * The array may be reused by the caller, so its bytes are copied here.
   */
  public void writeData(int flag, int length, int kind, byte[] data)
  {
    if (flag == 1)
      body.write(data, 0, length);
  }

  public void endData(int flag)
  {
    if (flag == 1)
      bodyEnded = true;
  }

  public String getBody(String charset)
  {
    return new String(body.toByteArray(), Charset.forName(charset));
  }

  public void fireError(int code, String message)
  {
    error = message;
  }

  public String getError()
  {
    return error;
  }
}
