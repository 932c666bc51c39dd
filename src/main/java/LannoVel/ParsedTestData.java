package LannoVel;

/**
 * One block of a test file as HttpOfflineTestReader parsed it. Ranges are 1-based absolute line
 * numbers, -1 until the file gives one.
 */
public class ParsedTestData
{
  public String[] lines = new String[0];
  public int requestHeadersStart = -1;
  public int requestHeadersEnd = -1;
  public int requestLinesStart = -1;
  public int requestLinesEnd = -1;
  public int responseHeadersStart = -1;
  public int responseHeadersEnd = -1;
  public int responseLinesStart = -1;
  public int responseLinesEnd = -1;
  public String expectedUrl = "";
  public String statusCode = "";
  public String requestType = "";
  public String responseFile = "";
  public boolean caseSensitive = true;
  public boolean ignoreOrder;
  public boolean validateRequestHeaders;
  public boolean encodeRequest;
  public boolean encodeResponse;
  public boolean fireDisconnect;
  public boolean fireTimeout;
  public boolean normalizeNewlines;
  public boolean resetConnection;
  public boolean interrupted;
  public boolean incompleteResponse;
  // Never null: matchesAny walks them.
  public String[] skipHeaders = new String[0];
  public String[] skipUrlParameters = new String[0];
  public String[] skipRequestElements = new String[0];
  private String httpMethod = "";

  public String getHttpMethod()
  {
    return httpMethod;
  }

  public void setHttpMethod(String httpMethod)
  {
    this.httpMethod = httpMethod;
  }

  public boolean hasRequestHeaders()
  {
    return validateRequestHeaders && (requestHeadersStart != -1 || requestHeadersEnd != -1);
  }

  public boolean hasRequestLines()
  {
    return requestLinesStart != -1 || requestLinesEnd != -1;
  }

  public boolean hasResponseHeaders()
  {
    return responseHeadersStart != -1 || responseHeadersEnd != -1;
  }

  public boolean hasResponseLines()
  {
    return responseLinesStart != -1 || responseLinesEnd != -1;
  }
}
