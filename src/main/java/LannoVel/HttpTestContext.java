package LannoVel;

import java.io.OutputStream;
import java.util.Hashtable;

/**
 * The settings of one HTTP call. The test file is a path, or base64:// followed by the file itself.
 */
public class HttpTestContext
{
  private String testFile = "";
  private String url = "";
  private String charset = "utf-8";
  private boolean rawFormat;
  private OutputStream outputStream;
  // Below 1, the reader falls back to its own buffer size.
  private int bufferSize;
  private final Hashtable<String, String> requestHeaders = new Hashtable<>();

  public String getTestFile()
  {
    return testFile;
  }

  public void setTestFile(String testFile)
  {
    this.testFile = testFile;
  }

  public String getUrl()
  {
    return url;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public String getCharset()
  {
    return charset;
  }

  public void setCharset(String charset)
  {
    this.charset = charset;
  }

  public boolean isRawFormat()
  {
    return rawFormat;
  }

  public void setRawFormat(boolean rawFormat)
  {
    this.rawFormat = rawFormat;
  }

  public OutputStream getOutputStream()
  {
    return outputStream;
  }

  public void setOutputStream(OutputStream outputStream)
  {
    this.outputStream = outputStream;
  }

  public int getBufferSize()
  {
    return bufferSize;
  }

  public void setBufferSize(int bufferSize)
  {
    this.bufferSize = bufferSize;
  }

  // The headers the request carries; callers add to this table.
  public Hashtable<String, String> getRequestHeaders()
  {
    return requestHeaders;
  }
}
