/*
 * Plays back recorded HTTP exchanges from a test file: playResponse reads the file, or a base64
 * payload, and picks one directive line. It checks the submitted URL, method, headers and body
 * against that line, then feeds the recorded status, headers and body to an HttpResponseWriter.
 * Directive lines are '|'-separated and may chain to later lines through NextData offsets. A
 * static counter shared by every instance chooses the line for the next call; it advances when the
 * chosen line chains further and resets on a TestReaderException or when the source file changes.
 * Ranges named in a directive are offsets from that directive line, and request bodies are
 * compared by type through recursive walks that move and restore the documents' XPath cursors.
 */
package LannoVel;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Each instance is bound to one context and its test file, but the block counter and last source
 * path are static, so all instances in the process step through blocks together.
 */
public class HttpOfflineTestReader
{
  private final String sourcePath;
  /**
   * Set by interrupt2 and checked only when the selected line has the Interrupted directive.
   */
  private boolean interruptCalled;
  /**
   * Message passed to fireError and thrown for FireDisconnect or FireTimeout; parseDirectives
   * switches it to Timeout.
   */
  private String failureMessage = "Disconnect error";
  /**
   * Index of the directive line chosen by selectBlock; parseDirectives adds it to each relative
   * range so ranges become 1-based line numbers.
   */
  private int lineIndex;
  private final HttpTestContext context;
  /**
   * Source path seen by the last resetIfSourceChanged call on any instance.
   */
  private static String lastSourcePath = "";
  /**
   * Number of NextData hops selectBlock follows on its next call; zero means use the first line.
   */
  private static int nextDataCount = 0;

  public HttpOfflineTestReader(HttpTestContext source)
  {
    // The test file path is read right away, so a later change to the context's test file is not
    // seen by this instance.
    context = source;
    sourcePath = context.getTestFile();
  }

  /**
   * A different test file than last time restarts block selection at the first line, while the
   * same file keeps the counter so successive calls move through its chained blocks.
   */
  public void resetIfSourceChanged()
  {
    if (!sourcePath.equals(lastSourcePath))
    {
      resetCounter();
    }

    lastSourcePath = sourcePath;
  }

  /**
   * Posts the context to targetAddress and checks that the JSON answer reports the expected local
   * host and port, returning its verifier value. Keys are lowercased and double quotes are
   * stripped from values before lookup; a missing or unparsable localport counts as port 0.
   */
  public static String requestVerifier(HttpTestContext context, String targetAddress,
    String hostname, int hostPort) throws TestReaderException
  {
    try
    {
      // The URL is stored on the context before the request is built from it, so the context keeps
      // targetAddress afterwards.
      context.setUrl(targetAddress);
      HttpRequestMessage requestMessage = new HttpRequestMessage(context);
      HttpRequestSender requestSender = new HttpRequestSender();

      String responseText = requestSender.send(requestMessage, "POST");
      JsonDocument jsonDoc = new JsonDocument();
      jsonDoc.load(responseText);
      jsonDoc.setXPath("/");

      // An empty JSON object is reported as a problem with the test file.
      if (jsonDoc.getChildCount() == 0)
        throw new TestReaderException("", "There is a problem with the test file.");

      Hashtable<String, String> resultTable = new Hashtable<>();

      for (int i = 0; i < jsonDoc.getChildCount(); i++)
        resultTable.put(jsonDoc.getChildName(i).toLowerCase(), StringUtils.replace(jsonDoc.getChildValue(i), "\"", ""));

      String actualHost = resultTable.get("localhost");
      int actualPort = StringUtils.toInt(resultTable.get("localport"), 0);
      if ("localhost".equals(hostname)) hostname = "127.0.0.1";
      if ("localhost".equals(actualHost)) actualHost = "127.0.0.1";
      if (!hostname.equals(actualHost))
        throw new TestReaderException("", "A different localhost was expected");
      if (hostPort != actualPort)
        throw new TestReaderException("", "A different port was expected");

      return resultTable.get("verifier");
    }
    catch (TestReaderException ex)
    {
      // Any failure here also restarts block selection, matching the failure path of playResponse.
      resetCounter();
      throw new TestReaderException("", StringUtils.errorMessage(ex));
    }
  }

  /**
   * After this, the next playResponse on any instance uses the first directive line of its file.
   */
  public static void resetCounter()
  {
    nextDataCount = 0;
  }

  /**
   * Only raises the flag; playback itself is not stopped here, and the flag is read after the
   * response has been streamed.
   */
  public void interrupt2()
  {
    interruptCalled = true;
  }

  /**
   * Replays one block: select and parse its directives, validate the request, then write status,
   * headers and body to responseWriter. The steps run in a fixed order, so a URL mismatch is
   * reported before a method mismatch and header checks come before any status is written. A
   * TestReaderException at any step resets the shared counter before propagating.
   */
  public void playResponse(HttpResponseWriter responseWriter, String httpMethod,
    Object postedData) throws TestReaderException
  {
    // Cleared on each call, so only an interrupt2() made during this playback satisfies the
    // Interrupted directive, and only this block's FireTimeout sets the failure message.
    interruptCalled = false;
    failureMessage = "Disconnect error";
    String charset = context.getCharset();
    String fileText = null;

    if (StringUtils.startsWith(sourcePath, "base64://", true))
       fileText = StringUtils.decodeBase64(sourcePath.substring(9));
    else
       fileText = StringUtils.readFile(sourcePath, "utf-8");

    String lineSeparator = "\r\n"; //This is used only for TestFile parsing

    // In non-raw format the separator falls back from CRLF to LF, and when neither occurs it
    // becomes empty and directive parsing below is skipped, leaving the reference at its defaults.
    // Raw format always splits on CRLF.
    if (!context.isRawFormat())
    {
      if (!fileText.contains(lineSeparator))
      {
        if (fileText.contains("\n"))
          lineSeparator = "\n";
        else
          lineSeparator = "";
      }
    }

    ParsedTestData reference = new ParsedTestData();
    // Each element is one test file line; every range used later indexes into this array.
    reference.lines = StringUtils.split(fileText, false, lineSeparator, false);

    try
    {
      // With no separator no block is selected, so this call does not move the shared counter
      // unless it fails.
      if (lineSeparator.length() > 0)
      {
        String[] directives = selectBlock(reference.lines);
        parseDirectives(reference, directives);
      }

      String requestExpectation = "";
      String responseData = "";
      FileInputStream responseStream = null;

      if (!StringUtils.isEmpty(reference.expectedUrl))
        validateUrl(reference);

      String expectedMethod = reference.getHttpMethod();

      // Method comparison ignores case, so a directive value of post accepts a submitted POST.
      if (!StringUtils.isEmpty(expectedMethod) &&
        !(expectedMethod.equalsIgnoreCase(httpMethod)))
      {
        throw new ValidationException(
          "The submitted method does not match the expected method. Submitted " +
          httpMethod + ". Expected " + expectedMethod + ".\r\n" +
          "Lines: " + reference.requestLinesStart + "-" + reference.responseLinesStart);
      }

      if (reference.hasRequestHeaders())
        validateRequestHeaders(reference, responseWriter);

      // The expected body is built here but compared only in the streaming block below, after the
      // status and response headers have already gone to the writer.
      if (reference.hasRequestLines())
        requestExpectation = extractRequestLines(reference);

      // With a StatusCode, signalHeaders(0) marks the start of header playback and
      // signalHeaders(1) below marks its end, bracketing setStatus and the header replay.
      if (!StringUtils.isEmpty(reference.statusCode))
        responseWriter.signalHeaders(0);

      // Disconnect and timeout lines stop here: the error goes to the writer first and is then
      // thrown, so no status, headers or body are replayed.
      if ((reference.fireDisconnect) || (reference.fireTimeout))
      {
        responseWriter.fireError(1, failureMessage);
        throw new ValidationException(failureMessage);
      }

      // ressetconnection in the file ends playback with a reset message, also before any status is
      // written.
      if (reference.resetConnection)
        throw new ValidationException("Cannot conclude ssl handshake. Cause: Connection reset.");

      // A status code that does not parse as a number is sent as 200.
      if (!StringUtils.isEmpty(reference.statusCode))
        responseWriter.setStatus("1.1", StringUtils.toInt(reference.statusCode, 200), "");

      if (reference.hasResponseHeaders())
        replayResponseHeaders(reference, responseWriter);

      if (!StringUtils.isEmpty(reference.statusCode))
        responseWriter.signalHeaders(1);

      // Inline ResponseLines take precedence over a StreamResponse file when both are given.
      if (reference.hasResponseLines())
      {
        responseData = extractResponseLines(reference);
      }
      else if (!StringUtils.isEmpty(reference.responseFile))
      {
        try
        {
          // The file is opened now but read only after request validation; its handle passes to
          // streamInput, which closes it.
          responseStream = new FileInputStream(reference.responseFile);
        }
        catch (Exception ex)
        {
          throw new TestReaderException("HttpOfflineTestReader",
            "Could not access " + reference.responseFile + ": " +
            StringUtils.errorMessage(ex), ex);
        }
      }

      try
      {
        // An empty expected body skips post-data validation, so the submitted body is then not
        // checked.
        if (!StringUtils.isEmpty(requestExpectation))
        {
          validatePostData(requestExpectation, postedData, reference);
          // The expected request body goes out with flag 0 and no output stream, so it reaches the
          // writer through writeData; with EncodeRequest the file holds base64 text that is
          // decoded to bytes first.
          streamBytes(responseWriter, reference.encodeRequest ? StringUtils.decodeBase64Bytes(requestExpectation) :
              StringUtils.getBytes(requestExpectation,
              charset), null, 0, context.getBufferSize());
        }

        // The response goes out with flag 1, to the context's output stream when it has one,
        // otherwise through writeData; with neither ResponseLines nor StreamResponse an empty body
        // is still ended with endData.
        if (responseStream == null)
        {
          streamBytes(responseWriter, reference.encodeResponse ?
              StringUtils.decodeBase64Bytes(responseData) :
              StringUtils.getBytes(responseData, charset),
              context.getOutputStream(), 1, context.getBufferSize());
        }
        else
        {
          streamInput(responseWriter, responseStream,
            context.getOutputStream(), 1, context.getBufferSize());
        }
      }
      catch (Exception ex)
      {
        // streamInput closes the response file, but a failure before it leaves the file open.
        try
        {
          if (responseStream != null)
            responseStream.close();
        }
        catch (Exception closeError)
        {
        }

        // Streaming and post-data failures are wrapped as TestReaderException so the outer handler
        // resets the counter.
        throw new TestReaderException("HttpOfflineTestReader", StringUtils.errorMessage(ex), ex);
      }

      // Checked only after the full body was written, so the caller has received all data before
      // being told it is incomplete.
      if (reference.incompleteResponse)
        throw new IncompleteResponseException("Http response data is incomplete.");

      // Interrupted passes only when interrupt2 was called during this playback, and even then
      // playback ends with the Interrupted exception.
      if (reference.interrupted)
      {
        if (!interruptCalled)
          throw new TestReaderException("HttpOfflineTestReader", "Expected the connection to be interrupted, but interrupt() was not called");

        throw new ValidationException("Interrupted.");
      }
    }
    catch (IncompleteResponseException ex)
    {
      // Rethrown without resetting the counter, so an incomplete response still lets the next call
      // move on to the following block.
      throw ex;
    }
    catch (TestReaderException ex)
    {
      // Any other failure restarts block selection at the first line for the next call.
      resetCounter();
      throw ex;
    }
  }

  // Follows the NextData offsets to the block selected by the shared counter
  private String[] selectBlock(String[] lines) throws TestReaderException
  {
    int currentCount = 0;
    lineIndex = 0;
    String[] directives;

    while (true)
    {
      // An offset that runs past the end of the file ends selection with a ValidationException.
      if (lineIndex >= lines.length)
        throw new ValidationException("The working line: " +
          lineIndex + " is greater than file lines.");

      directives = StringUtils.tokenize(lines[lineIndex], "|");

      for (int index = 0; index < directives.length; index++)
      {
        // %7C stands for a literal '|' inside a value, and ' =' is tightened to '=' so the prefix
        // tests in parseDirectives match.
        directives[index] = StringUtils.replace(directives[index], "%7C", "|");
        directives[index] = StringUtils.replace(directives[index], " =", "=");
      }

      // Stop at this line when no hops are due, when the required hop count is reached, or when
      // the line has nothing to follow.
      if ((nextDataCount <= 0) || (currentCount == nextDataCount) ||
        !(lines[lineIndex].toLowerCase().contains("nextdata=")))
      {
        break;
      }

      for (String x : directives)
      {
        if (x.trim().toLowerCase().startsWith("nextdata="))
        {
          // Offsets are relative to the current line; the first token starting with nextdata= in
          // any case is used, and its value starts after those nine characters.
          lineIndex += StringUtils.parseInt(x.trim().substring(9));
          currentCount++;
          break;
        }
      }
    }

    // The counter advances only if the chosen line itself chains further; otherwise the next call
    // starts over from the first line.
    if ((currentCount == nextDataCount) &&
      (lines[lineIndex].toLowerCase().contains("nextdata=")))
    {
      nextDataCount++;
    }
    else
    {
      resetCounter();
    }

    return directives;
  }

  private void parseDirectives(ParsedTestData reference, String[] directives) throws TestReaderException
  {
    String tempValue;

    for (String directive : directives)
    {
      directive=directive.trim();
      String lower = directive.toLowerCase();

      if (lower.startsWith("requestheaders="))
      {
        tempValue = directive.substring(15);

        // A range with no comma, or with the comma first, is ignored and keeps its defaults.
        if (tempValue.indexOf(",") > 0)
        {
          reference.requestHeadersStart = StringUtils.parseInt(tempValue.substring(0,
            tempValue.indexOf(",")).trim());

          // -1 is kept as it is, and a start that would not become positive is left unshifted, so
          // the range checks in the readers reject it.
          if ((reference.requestHeadersStart != -1) && ((reference.requestHeadersStart + lineIndex + 1) > 0))
            reference.requestHeadersStart += lineIndex + 1;

          reference.requestHeadersEnd = StringUtils.parseInt(tempValue.substring(
            tempValue.indexOf(",") + 1).trim());

          if ((reference.requestHeadersEnd != -1) && ((reference.requestHeadersEnd + lineIndex + 1) > 0))
            reference.requestHeadersEnd += lineIndex + 1;
        }
      }
      else if (lower.startsWith("requestlines="))
      {
        tempValue = directive.substring(13);

        if (tempValue.indexOf(",") > 0)
        {
          reference.requestLinesStart = StringUtils.parseInt(tempValue.substring(0,
            tempValue.indexOf(",")).trim());

          if ((reference.requestLinesStart != -1) && ((reference.requestLinesStart + lineIndex + 1) > 0))
            reference.requestLinesStart += lineIndex + 1;

          reference.requestLinesEnd = StringUtils.parseInt(tempValue.substring(
            tempValue.indexOf(",") + 1).trim());

          if ((reference.requestLinesEnd != -1) && ((reference.requestLinesEnd + lineIndex + 1) > 0))
            reference.requestLinesEnd += lineIndex + 1;
        }
      }
      else if (lower.startsWith("responselines="))
      {
        tempValue = directive.substring(14);

        if (tempValue.indexOf(",") > 0)
        {
          reference.responseLinesStart = StringUtils.parseInt(tempValue.substring(0,
            tempValue.indexOf(",")).trim());

          if ((reference.responseLinesStart != -1) && ((reference.responseLinesStart + lineIndex + 1) > 0))
            reference.responseLinesStart += lineIndex + 1;

          reference.responseLinesEnd = StringUtils.parseInt(tempValue.substring(
            tempValue.indexOf(",") + 1).trim());

          if ((reference.responseLinesEnd != -1) && ((reference.responseLinesEnd + lineIndex + 1) > 0))
            reference.responseLinesEnd += lineIndex + 1;
        }
      }
      else if (lower.startsWith("responseheaders="))
      {
        tempValue = directive.substring(16);

        if (tempValue.indexOf(",") > 0)
        {
          reference.responseHeadersStart = StringUtils.parseInt(tempValue.substring(0,
            tempValue.indexOf(",")).trim());

          if ((reference.responseHeadersStart != -1) && ((reference.responseHeadersStart + lineIndex + 1) > 0))
            reference.responseHeadersStart += lineIndex + 1;

          reference.responseHeadersEnd = StringUtils.parseInt(tempValue.substring(
            tempValue.indexOf(",") + 1).trim());

          if ((reference.responseHeadersEnd != -1) && ((reference.responseHeadersEnd + lineIndex + 1) > 0))
            reference.responseHeadersEnd += lineIndex + 1;
        }
      }
      else if (lower.startsWith("validaterequest="))
      {
        // ValidateRequest names the body type checked in validatePostData, where it is matched
        // without regard to case.
        reference.requestType = directive.substring(16).trim();
      }
      else if (lower.equals("caseinsensitive"))
      {
        // CaseInsensitive relaxes name, prefix and TEXT body comparisons; XML attribute values and
        // element text stay exact.
        reference.caseSensitive = false;
      }
      else if (lower.equals("ignoreorder"))
      {
        reference.ignoreOrder = true;
      }
      else if (lower.equals("validaterequestheaders"))
      {
        reference.validateRequestHeaders = true;
      }
      else if (lower.equals("encoderequest"))
      {
        reference.encodeRequest = true;
      }
      else if (lower.equals("encoderesponse"))
      {
        reference.encodeResponse = true;
      }
      else if (lower.startsWith("statuscode="))
      {
        reference.statusCode = directive.substring(11).trim();
      }
      else if (lower.startsWith("validateurl="))
      {
        reference.expectedUrl = directive.substring(12).trim();
      }
      else if (lower.startsWith("validatehttpmethod="))
      {
        reference.setHttpMethod(directive.substring(19).trim());
      }
      else if (lower.equals("firedisconnect"))
      {
        reference.fireDisconnect = true;
      }
      else if (lower.equals("firetimeout"))
      {
        reference.fireTimeout = true;
        // The message is a field, so FireDisconnect on the same line also reports Timeout.
        failureMessage = "Timeout";
      }
      else if (lower.equals("normalizenewlines"))
      {
        reference.normalizeNewlines = true;
      }
      else if (lower.equals("ressetconnection"))
      {
        reference.resetConnection = true;
      }
      else if (lower.equals("interrupted"))
      {
        reference.interrupted = true;
      }
      else if (lower.equals("incompleteresponse"))
      {
        reference.incompleteResponse = true;
      }
      else if (lower.startsWith("skipheaders="))
      {
        // These values come from the lowercased line, so skip lists are held in lowercase.
        reference.skipHeaders = StringUtils.tokenize(lower.substring(12), ",");
      }
      else if (lower.startsWith("skipurlparameters="))
      {
        // URL parameters and request elements to skip are '+'-separated prefixes, while
        // SkipHeaders uses commas.
        reference.skipUrlParameters = StringUtils.tokenize(lower.substring(18), "+");
      }
      else if (lower.startsWith("skiprequestelements="))
      {
        reference.skipRequestElements = StringUtils.tokenize(lower.substring(20), "+");
      }
      else if (lower.startsWith("streamresponse="))
      {
        // StreamResponse names a file relative to the test file's directory.
        reference.responseFile = StringUtils.combinePath(StringUtils.getDirectory(sourcePath), directive.substring(15));
      }
    }
  }

  private void validateUrl(ParsedTestData reference) throws TestReaderException
  {
    // Compares the context's current URL against the ValidateUrl value.
    compareUrls(reference, reference.expectedUrl, context.getUrl());
  }

  /**
   * Compares two URLs ignoring parameter order: the parts before the first '?' must match after
   * normalizeUrl, the non-empty parameters must be equal in number, and every expected parameter
   * must appear among the submitted ones. data may be null, in which case nothing is skipped and
   * line numbers are left out of messages. Example: expected /p?b=2&a=1 matches submitted
   * /p?a=1&b=2, and with SkipUrlParameters=ts a ts=5 on either side is dropped before counting.
   */
  public static void compareUrls(Object data, String expectedUrl, String url) throws TestReaderException
  {
    ParsedTestData reference = (ParsedTestData)data;
    Vector<String> actualParams = new Vector<>();
    Vector<String> expectedParams = new Vector<>();
    String expectedFullUrl = expectedUrl;
    String actualFullUrl = url;

    // A '?' at index 0 is not treated as a query separator, so the whole string is then compared
    // as the base.
    if ((expectedUrl.indexOf('?') > 0) && (expectedUrl.length() > expectedUrl.indexOf('?')))
    {
      expectedParams = StringUtils.toVector(StringUtils.tokenize(expectedUrl.substring(
        expectedUrl.indexOf('?') + 1), "&"));

      for (int i = 0; i < expectedParams.size(); i++)
      {
        if (StringUtils.isEmpty(expectedParams.get(i)) ||
          ((reference != null) && matchesAny(reference.skipUrlParameters, expectedParams.get(i))))
        {
          // Removing shifts later items down, so i is stepped back to look at the same index
          // again.
          expectedParams.remove(i);
          i--;
        }
        else
        {
          expectedParams.set(i, StringUtils.normalizeUrl(expectedParams.get(i)));
        }
      }

      // Only the part before '?' is kept for the base comparison.
      expectedFullUrl = expectedUrl.substring(0, expectedUrl.indexOf('?'));
    }

    if ((url.indexOf('?') > 0) && (url.length() > url.indexOf('?')))
    {
      actualParams = StringUtils.toVector(StringUtils.tokenize(url.substring(
        url.indexOf('?') + 1), "&"));
      for (int i=0;i<actualParams.size();i++)
      {
          if (StringUtils.isEmpty(actualParams.get(i))||((reference!=null)&&matchesAny(reference.skipUrlParameters,actualParams.get(i))))
          {
            actualParams.remove(i);
            i--;
          }
          else {actualParams.set(i,StringUtils.normalizeUrl(actualParams.get(i)));}
      }
      actualFullUrl=url.substring(0,url.indexOf('?'));
    }

    if (!StringUtils.normalizeUrl(actualFullUrl).equals(StringUtils.normalizeUrl(expectedFullUrl)))
      throw new ValidationException(
        "The submitted url does not match the expected url.\r\n" +
        "Submitted " + url + ".\r\n" + "Expected " + expectedUrl + "" +
        ((reference != null) ? ".\r\nLines: " + reference.requestLinesStart + "-" +
        reference.responseLinesStart : ""));
    else if (actualParams.size() != expectedParams.size())
      throw new ValidationException(
        "The number of submitted parameters does not match the expected parameters.\r\n" +
        "Submitted " + url +
        (reference != null ? ".\r\nExpected " + expectedUrl + ".\r\nLines: " + reference.requestLinesStart + "-" + reference.responseLinesStart : ""));
    else
    {
      StringBuilder missingParameters = new StringBuilder();
      String parameter;

      Iterator<String> iterator = expectedParams.iterator();

      while (iterator.hasNext())
      {
        parameter = iterator.next();

        // Membership is checked against the submitted list as a whole, so parameter order does not
        // matter.
        if (!actualParams.contains(parameter))
          missingParameters.append(missingParameters.length() > 0 ? "&" : "").append(parameter);
      }

      if (missingParameters.length() > 0)
      {
          throw new ValidationException(
            "The submitted parameters do not match the expected parameters.\r\n" +
            "Missing parameters include " + missingParameters.toString() +
            (reference != null ? ".\r\nLines: " + reference.requestLinesStart + "-" +
            reference.responseLinesStart : ""));
      }
    }
  }

  /**
   * True when value starts with any of the given prefixes, as tested by StringUtils.startsWith
   * with its flag set; an empty array matches nothing.
   */
  private static boolean matchesAny(String[] expressions, String value)
  {
    for (String s:expressions)
    {
      if (StringUtils.startsWith(value, s, true))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks the recorded request header lines against the headers the component set on the context.
   * headersToValidate starts one below the range's line count and drops for each skipped header,
   * while headers that pass add to validHeaders. Example: a 4-line range with one HTTP request
   * line, one skipped header and two matching headers gives 3 - 1 = 2 to validate against 2 valid,
   * so it passes.
   */
  private void validateRequestHeaders(ParsedTestData reference, HttpResponseWriter responseWriter) throws TestReaderException
  {
    if ((reference.requestHeadersEnd <= (reference.requestHeadersStart - 1)) || ((reference.requestHeadersStart - 1) <= -1) ||
      (reference.requestHeadersEnd > reference.lines.length))
      throw new ValidationException(
        "There is a problem with the test. Please make sure the RequestHeaders are set properly.");

    Hashtable<String, String> systemHeaders = context.getRequestHeaders();
    int i = 0;
    int headersToValidate = 0;
    int validHeaders = 0;
    String headerKey;
    String headerValue;

    // stops as soon as the remaining header count drops to zero
    for (headersToValidate = reference.requestHeadersEnd - reference.requestHeadersStart, i=reference.requestHeadersStart-1;
      (i < reference.requestHeadersEnd) && (headersToValidate != 0); i++)
    {
      String currentLine = reference.lines[i];

      // A line starting with ':' is passed over without counting.
      if (currentLine.startsWith(":"))
        continue;
      else if (currentLine.indexOf(':') < 0)
      {
        // Lines with no ':' are allowed only if they contain HTTP, as a request line would, and
        // they too are passed over.
        if (!currentLine.contains("HTTP"))
          throw new ValidationException("The request header (" + currentLine + ") is not valid.");

        continue;
      }

      headerKey = currentLine.substring(0, currentLine.indexOf(":"));
      headerValue = currentLine.substring(currentLine.indexOf(":") + 1).trim();
      // Every recorded header, checked or not, is exposed on the writer under a lowercased key
      // with this prefix.
      responseWriter.setProperty("HttpOfflineTestRequestHeaders:" +
          headerKey.toLowerCase(), headerValue);

      if (StringUtils.contains(reference.skipHeaders, headerKey.toLowerCase()))
      {
        headersToValidate--;
      }
      else if ((StringUtils.equalsIgnoreCase(headerKey, "Host")) ||
        (StringUtils.equalsIgnoreCase(headerKey, "User-Agent")) || (StringUtils.equalsIgnoreCase(headerKey, "Content-Length")))
      {
        // Host, User-Agent and Content-Length are counted valid without comparing their values.
        validHeaders++;
      }
      else if ((StringUtils.equalsIgnoreCase(headerKey, "Accept-Encoding")) &&
        (StringUtils.equalsIgnoreCase(headerValue, "gzip, deflate")))
      {
        // Accept-Encoding passes here only with this value, ignoring case; any other value falls
        // through to the context lookup below.
        validHeaders++;
      }
      else if ((systemHeaders.containsKey(headerKey)))
      {
        // Names are looked up exactly as written in the file; a header the context lacks is
        // neither counted nor rejected, which can make the final count check fail.
        String systemValue = systemHeaders.get(headerKey);

        // OAuth Authorization values differ per request, so nonce, timestamp and signature are
        // masked on both sides before the exact comparison.
        if ((headerKey.equals("Authorization")) && (headerValue.contains("OAuth")))
        {
          headerValue = normalizeOauth(headerValue);
          systemValue = normalizeOauth(systemValue);
        }
        else if (StringUtils.equalsIgnoreCase(systemHeaders.get(
          "Authorization"), headerValue))
        {
          // When the recorded value equals the context's Authorization value, ignoring case, the
          // header passes without the exact comparison.
          validHeaders++;
          continue;
        }

        if ((!systemValue.equals(headerValue)))
          throw new ValidationException("The request header (" +
              headerKey + ") value does not match: \r\nExpected: " +
              headerValue + "\r\nActual: " + systemValue);
        else
          validHeaders++;
      }
    }

    if (validHeaders < headersToValidate)
      throw new ValidationException(
        "There is a problem with the test. Please make sure all the RequestHeaders are set properly.");
  }

  private String extractRequestLines(ParsedTestData reference) throws TestReaderException
  {
    StringBuilder requestBuilder = new StringBuilder();

    if ((reference.requestLinesEnd <= (reference.requestLinesStart - 1)) || ((reference.requestLinesStart - 1) <= -1) ||
      (reference.requestLinesEnd > reference.lines.length))
      throw new ValidationException(
        "There is a problem with the test. Please make sure the RequestLines are set properly.");

    for (int index = reference.requestLinesStart - 1; index < reference.requestLinesEnd; index++)
    {
      requestBuilder.append(reference.lines[index]);

      if (!context.isRawFormat())
        requestBuilder.append("\r\n");
    }

    return requestBuilder.toString();
  }

  /**
   * Replays ResponseHeaders lines onto the writer as properties under a lowercased key, and also
   * turns Set-Cookie lines into cookies. Key and value are split at the first ': ', so the value
   * keeps any further colons; a line lacking the delimiter, or a Set-Cookie value lacking '=',
   * makes substring throw and is reported as a badly specified header.
   */
  private void replayResponseHeaders(ParsedTestData reference, HttpResponseWriter responseWriter) throws TestReaderException
  {
    String delimiter = ": ";

    if ((reference.responseHeadersEnd <= (reference.responseHeadersStart - 1)) || ((reference.responseHeadersStart - 1) <= -1) ||
      (reference.responseHeadersEnd > reference.lines.length))
      throw new ValidationException(
        "There is a problem with the test. Please make sure the ResponseHeaders are set properly.");

    int delimiterIndex;
    String headerKey;
    String headerValue;

    for (int index = reference.responseHeadersStart - 1; index < reference.responseHeadersEnd; index++)
    {
      String currentLine = reference.lines[index];

      // a line starting with ':' switches to the short delimiter
      if (currentLine.startsWith(":"))
      {
        // The switch lasts for the rest of the range, so later lines are split at the bare colon
        // and their values keep any leading space.
        delimiter = ":";
        continue;
      }

      try
      {
        delimiterIndex = currentLine.indexOf(delimiter);
        headerKey = currentLine.substring(0, delimiterIndex);
        headerValue = currentLine.substring(delimiterIndex + delimiter.length());

        if (StringUtils.equalsIgnoreCase(headerKey, "Set-Cookie"))
        {
          int idx = headerValue.indexOf("=");
          String key = headerValue.substring(0, idx);
          // The cookie name is everything before the first '=' in the value, so attributes after
          // ';' stay part of the cookie value.
          responseWriter.addCookie(key, headerValue.substring(idx + 1), null, null, null, false);
        }

        responseWriter.setProperty("HttpOfflineTestResponseHeaders:" +
          headerKey.toLowerCase(), headerValue);
      }
      catch (Exception ex)
      {
        throw new ValidationException("There is a problem with the test. Please make sure the ResponseHeaders are specified properly.");
      }
    }
  }

  /**
   * Same joining rule as extractRequestLines, over the ResponseLines range.
   */
  private String extractResponseLines(ParsedTestData reference) throws TestReaderException
  {
    StringBuilder responseDataBuilder = new StringBuilder();

    if ((reference.responseLinesEnd <= (reference.responseLinesStart - 1)) || ((reference.responseLinesStart - 1) <= -1) ||
      (reference.responseLinesEnd > reference.lines.length))
      throw new ValidationException(
        "There is a problem with the test. Please make sure the ResponseLines are set properly.");

    for (int index = reference.responseLinesStart - 1; index < reference.responseLinesEnd; index++)
    {
      responseDataBuilder.append(reference.lines[index]);

      if (!context.isRawFormat())
        responseDataBuilder.append("\r\n");
    }

    return responseDataBuilder.toString();
  }

  /**
   * Checks the submitted body against the expected text according to ValidateRequest. A byte[]
   * body is turned into text with bytesToString and a String is used directly; a null body fails
   * before any type is considered.
   */
  private void validatePostData(String expectedData, Object postedObject, ParsedTestData reference)
    throws TestReaderException
  {
    if (postedObject == null)
      throw new ValidationException(
        "Component failed to submit postdata when postdata was expected.");

    byte[] byteArray = (postedObject instanceof byte[]) ? (byte[])postedObject : null;
    String postedData = (postedObject instanceof String) ? (String)postedObject : StringUtils.bytesToString(byteArray);
    // Type names are matched case-insensitively: url, xml, json, the four line-delimited JSON
    // names, and text.
    String fileType = reference.requestType.toLowerCase();

    if (fileType.equals("url"))
    {
      // Both sides get a URL? prefix so compareUrls sees the body as a query string with identical
      // bases. Example: expected b=2&a=1 and submitted a=1&b=2 become URL?b=2&a=1 and URL?a=1&b=2
      // and match.
      String testUrl = "URL?" + (reference.encodeRequest ? StringUtils.decodeBase64(expectedData).trim() :
        expectedData.trim());
      String receivedUrl = "URL?" + postedData.trim();
      compareUrls(reference, testUrl, receivedUrl);
    }
    else if (fileType.equals("xml"))
    {
      XmlDocument receivedXml = new XmlDocument();
      XmlDocument referenceXml = new XmlDocument();
      receivedXml.config("ResolveXPathOnSet=false");
      referenceXml.config("ResolveXPathOnSet=false");
      receivedXml.load(postedData);
      referenceXml.load(expectedData);
      // Both documents start at their first root element before the recursive comparison.
      receivedXml.setXPath("/[1]");
      referenceXml.setXPath("/[1]");

      try
      {
        compareXmlElements(receivedXml, referenceXml, reference.caseSensitive, reference.ignoreOrder, reference.skipRequestElements);
      }
      catch (TestReaderException ex)
      {
        // Line ranges are appended so comparison errors point at the block in the test file.
        throw new TestReaderException("", ex.getMessage() + " Lines: " +
          reference.requestLinesStart + "-" + reference.responseLinesStart + ".");
      }
    }
    else if (fileType.equals("json"))
    {
      JsonDocument receivedJson = new JsonDocument();
      JsonDocument referenceJson = new JsonDocument();
      receivedJson.load(postedData);
      referenceJson.load(expectedData);
      receivedJson.setXPath("/");
      referenceJson.setXPath("/");

      try
      {
        compareJsonElements(receivedJson, referenceJson, reference.caseSensitive, reference.ignoreOrder, reference.skipRequestElements);
      }
      catch (TestReaderException ex)
      {
        throw new TestReaderException("", ex.getMessage() + " Lines: " +
          reference.requestLinesStart + "-" + reference.responseLinesStart + ".");
      }
    }
    else if (fileType.equals("ndjson") || fileType.equals("ldjson") || fileType.equals("jsonlines") || fileType.equals("jsonl"))
    {
      // Each line is loaded as its own JSON document and compared with the line at the same index,
      // after the line counts are checked.
      String[] receivedLines = StringUtils.splitLines(postedData, true, "\n");
      String[] referenceLines = StringUtils.splitLines(expectedData, true, "\n");

      if (receivedLines.length != referenceLines.length)
        throw new ValidationException("Unable to validate " + reference.requestType +
          " request.  The number of submitted lines does not match the number of lines in the file.");

      String receivedLine;
      String referenceLine;
      int currentLine = 0;

      while (currentLine < receivedLines.length)
      {
        receivedLine = receivedLines[currentLine];
        referenceLine = referenceLines[currentLine];
        JsonDocument receivedJson = new JsonDocument();
        JsonDocument referenceJson = new JsonDocument();
        receivedJson.load(receivedLine);
        referenceJson.load(referenceLine);
        receivedJson.setXPath("/");
        referenceJson.setXPath("/");

        try
        {
          compareJsonElements(receivedJson, referenceJson, reference.caseSensitive, reference.ignoreOrder, reference.skipRequestElements);
        }
        catch (TestReaderException ex)
        {
          throw new TestReaderException("", ex.getMessage() + " Lines: " +
            reference.requestLinesStart + "-" + reference.responseLinesStart + "; Index: " + currentLine + ".");
        }

        currentLine++;
      }
    }
    else if (fileType.equals("text"))
    {
      String receivedBody = null;

      // With EncodeRequest the expected text is base64, so the received body is encoded to compare
      // like with like: raw bytes when given, otherwise the trimmed string.
      if (reference.encodeRequest)
      {
        if (byteArray != null)
        {
          receivedBody = StringUtils.encodeBase64(byteArray);
        }
        else
        {
          receivedBody = StringUtils.encodeBase64Text(postedData.trim());
        }
      }
      else
      {
        // Without encoding, bytes are decoded with the context charset, and an empty result falls
        // back to the trimmed string form.
        receivedBody = StringUtils.decodeBytes(byteArray, context.getCharset());

        if (StringUtils.isEmpty(receivedBody))
        {
          receivedBody = postedData.trim();
        }
      }

      String templateData = expectedData;

      // In non-raw format trimming drops the CRLF that extractRequestLines added after the last
      // line; raw format compares the text exactly as read.
      if (!context.isRawFormat())
        templateData = templateData.trim();

      // This lets a body sent with LF endings match a file saved with CRLF.
      if (reference.normalizeNewlines)
      {
        receivedBody = receivedBody.replace("\r\n", "\n").trim();
        templateData = templateData.replace("\r\n", "\n");
      }

      boolean isMatch = (reference.caseSensitive && templateData.equals(receivedBody)) ||
          (!reference.caseSensitive && StringUtils.equalsIgnoreCase(templateData, receivedBody));

      if (!(isMatch))
        throw new ValidationException(
          "The submitted request text does not match the expected request text.\r\n" +
          "Submitted: " + receivedBody + ".\r\n" + "Expected: " + expectedData.trim());
    }
    else
    {
      throw new ValidationException(
        "Unable to validate a request of type " + reference.requestType +
        ". Only XML, JSON, NDJSON, URL and TEXT are currently supported.");
    }
  }

  /**
   * Recursively compares the element at each document's current XPath: name and prefix, child and
   * attribute counts, attributes, text, then each child. Both documents act as cursors, so every
   * move into a child is undone before the next one. skipHeaders holds element-name prefixes whose
   * text is not compared.
   */
  private void compareXmlElements(XmlDocument receivedElement, XmlDocument referenceElement,
    boolean isCaseSensitive, boolean ignoreOrder, String[] skipHeaders) throws TestReaderException
  {
    String oldTestPath;
    String oldSystemPath;
    int childIndex;
    boolean childFound;

    if ((!isCaseSensitive && !(referenceElement.getName().toLowerCase().equals(receivedElement.getName().toLowerCase())))
      || ((isCaseSensitive && !(referenceElement.getName().equals(receivedElement.getName())))))
      throw new ValidationException("Element names do not match. Expected " +
        referenceElement.getName() + " but found " + receivedElement.getName());

    if ((!isCaseSensitive && !(referenceElement.getPrefix().toLowerCase().equals(receivedElement.getPrefix().toLowerCase())))
      || ((isCaseSensitive && !(referenceElement.getPrefix().equals(receivedElement.getPrefix())))))
      throw new ValidationException(
        "Prefixes do not match. For element " + referenceElement.getName() +
        " expected prefix " + referenceElement.getPrefix() + " but found " +
        receivedElement.getPrefix());

    if (referenceElement.getChildCount() != receivedElement.getChildCount())
      throw new ValidationException(
        "Children count does not match for element " +
        referenceElement.getName() + ".");

    if (referenceElement.getAttributeCount() != receivedElement.getAttributeCount())
      throw new ValidationException(
        "Attribute count does not match for element " +
        referenceElement.getName() + ".");

    for (int index = 0; index < referenceElement.getAttributeCount(); index++)
    {
      String attributeName = referenceElement.getAttributeName(index);
      String attributePrefix = referenceElement.getAttributePrefix(index);
      String attributeValue = referenceElement.getAttributeValue(index);
      String currentAttributeName = null;
      String currentAttributePrefix = null;
      String currentAttributeValue = null;

      for (int subIndex = 0; subIndex < receivedElement.getAttributeCount();
        subIndex++)
      {
        // Attributes are paired by name and prefix ignoring case, wherever they sit in the list;
        // exact case is enforced afterwards when isCaseSensitive is set.
        if ((StringUtils.equalsIgnoreCase(attributeName, receivedElement.getAttributeName(subIndex))) &&
          (StringUtils.equalsIgnoreCase(attributePrefix, receivedElement.getAttributePrefix(subIndex))))
        {
          currentAttributeName = receivedElement.getAttributeName(subIndex);
          currentAttributePrefix = receivedElement.getAttributePrefix(subIndex);
          currentAttributeValue = receivedElement.getAttributeValue(subIndex);
          break;
        }
      }

      if (currentAttributeName == null)
        throw new ValidationException("Provider missing attribute [" +
          attributeName + "] for element [" + referenceElement.getName() + "]");

      if ((isCaseSensitive && !attributeName.equals(currentAttributeName)))
        throw new ValidationException("Attributes do not match for " + "element " + referenceElement.getName() + ". Expected attribute named " + referenceElement.getAttributeName(index) + " but instead found " + currentAttributeName + ".");

      if ((isCaseSensitive && !attributePrefix.equals(currentAttributePrefix))
        || ((!isCaseSensitive && !StringUtils.equalsIgnoreCase(attributePrefix, currentAttributePrefix))))
        throw new ValidationException(
          "Attribute prefixes do not match for " + "element " +
          referenceElement.getName() + " attribute " +
          referenceElement.getAttributeName(index) + ". Expected prefix " +
          referenceElement.getAttributePrefix(index) + " but instead found " +
          currentAttributePrefix + ".");

      // Attribute values are compared exactly in either case mode.
      if (!attributeValue.equals(currentAttributeValue))
        throw new ValidationException("Attribute values do not match for " +
          "element " + referenceElement.getName() + " attribute " +
          referenceElement.getAttributeName(index) + ". Expected value " +
          referenceElement.getAttributeValue(index) + " but instead found " +
          currentAttributeValue + ".");
    }

    // The text check is skipped for names matching a skip prefix and when the expected text is *,
    // which accepts any value.
    if (!matchesAny(skipHeaders, referenceElement.getName()) &&
      !(referenceElement.getText().equals("*")) && !(referenceElement.getText().equals(
      receivedElement.getText())))
      throw new ValidationException("Element values do not match. Expected element " +
        referenceElement.getName() + " to have value " + referenceElement.getText() +
        ", but instead found " + receivedElement.getText() + ".");

    int childCount = referenceElement.getChildCount();
    int subChildCount;

    for (int i=0;i<childCount;i++)
    {
      oldTestPath = referenceElement.getXPath();
      oldSystemPath = receivedElement.getXPath();
      referenceElement.setXPath(oldTestPath + "/[" + (i + 1) + "]");
      // Read before receivedElement moves, so this is the submitted parent's child count used in
      // the search below.
      subChildCount = receivedElement.getChildCount();
      receivedElement.setXPath(oldSystemPath +
        "/[" + (i + 1) + "]");

      // with ignoreOrder, look for the matching child among all submitted children
      if ((ignoreOrder) &&
        !(StringUtils.equalsIgnoreCase(receivedElement.getName(), referenceElement.getName())))
      {
        childFound = false;

        for (childIndex = 0; childIndex < subChildCount; childIndex++)
        {
          receivedElement.setXPath(oldSystemPath + "/[" + (childIndex + 1) + "]");

          if (StringUtils.equalsIgnoreCase(receivedElement.getName(), referenceElement.getName()))
          {
            childFound = true;
            break;
          }
        }

        if (!childFound)
          throw new ValidationException("Element name not found in submitted xml. Expected " + referenceElement.getName() + " but could not find it.");
      }

      // The recursion starts from wherever the submitted cursor ended, which under ignoreOrder may
      // be a position other than i+1.
      compareXmlElements(receivedElement, referenceElement, isCaseSensitive, ignoreOrder, skipHeaders);
      // Both paths are restored because the recursion leaves the cursors on the child.
      referenceElement.setXPath(oldTestPath);
      receivedElement.setXPath(oldSystemPath);
    }
  }

  /**
   * JSON counterpart of compareXmlElements: names, child counts, then the value unless the name
   * matches a skip prefix, then each child by position. Values compared at this level are exact
   * regardless of isCaseSensitive.
   */
  private void compareJsonElements(JsonDocument receivedDoc, JsonDocument referenceDoc,
    boolean isCaseSensitive, boolean ignoreOrder, String[] skipHeaders)
    throws TestReaderException
  {
    String parentPath;
    String systemPath;
    int childIndex;
    int subChildCount;

    if ((!isCaseSensitive && !(referenceDoc.getName().toLowerCase().equals(receivedDoc.getName().toLowerCase())))
      || ((isCaseSensitive && !(referenceDoc.getName().equals(receivedDoc.getName())))))
      throw new ValidationException("Element names do not match. Expected " +
        referenceDoc.getName() + " but found " + receivedDoc.getName());

    if (referenceDoc.getChildCount() != receivedDoc.getChildCount())
      throw new ValidationException(
        "Children count does not match for element " +
        referenceDoc.getName() + ".");
    else if (!(matchesAny(skipHeaders, referenceDoc.getName())) &&
      !(referenceDoc.getValue().equals(receivedDoc.getValue())))
      throw new ValidationException("Element values do not match. Expected element " +
        referenceDoc.getName() + " to have value " + referenceDoc.getValue() +
        ", but instead found " + receivedDoc.getValue() + ".");

    int childCount = referenceDoc.getChildCount();

    for (int i=0;i<childCount;i++)
    {
      parentPath = referenceDoc.getXPath();
      systemPath = receivedDoc.getXPath();
      referenceDoc.setXPath(parentPath + "/[" + (i + 1) + "]");
      // Each document keeps its own path, so a member found at another position under IgnoreOrder
      // has its children compared where it stands.
      receivedDoc.setXPath(systemPath + "/[" + (i + 1) + "]");

      if (ignoreOrder)
      {
        // A child counts as out of place if its name differs ignoring case, or if both names are
        // empty and the values differ ignoring case.
        boolean notMatchFound = !(receivedDoc.getName().equalsIgnoreCase(referenceDoc.getName()))
          || ((receivedDoc.getName().equals("") && referenceDoc.getName().equals("")) && !(StringUtils.equalsIgnoreCase(
          receivedDoc.getValue(), referenceDoc.getValue())));

        // search the submitted children for one with the expected name
        if (notMatchFound)
        {
          // Back on the parent to read how many children the submitted node has.
          receivedDoc.setXPath(systemPath);
          subChildCount = receivedDoc.getChildCount();

          for (childIndex = 0; childIndex < subChildCount; childIndex++)
          {
            receivedDoc.setXPath(systemPath + "/[" + (childIndex + 1) + "]");

            if (receivedDoc.getName().equalsIgnoreCase(referenceDoc.getName()))
            {
              // The first submitted child with the same name is used, and its value must match
              // ignoring case unless the name is skipped.
              if (!(matchesAny(skipHeaders, referenceDoc.getName())) &&
                !(StringUtils.equalsIgnoreCase(receivedDoc.getValue(), referenceDoc.getValue())))
              {
                throw new ValidationException(
                  "Element values do not match. Expected element " +
                  referenceDoc.getName() + " to have value " +
                  referenceDoc.getValue() + ", but instead found " +
                  receivedDoc.getValue() + ".");
              }

              break;
            }

            // Return to the parent before trying the next child.
            receivedDoc.setXPath(systemPath);
          }
        }
      }

      compareJsonElements(receivedDoc, referenceDoc, isCaseSensitive, ignoreOrder, skipHeaders);
      referenceDoc.setXPath(parentPath);
      receivedDoc.setXPath(systemPath);
    }
  }

  /**
   * Masks the per-request OAuth fields so two Authorization values differing only in timestamp,
   * nonce and signature become equal. Example: a nonce value abc becomes NONCE, and the same
   * happens to the other side's nonce.
   */
  private String normalizeOauth(String val)
  {
    val = StringUtils.replaceRegex(val, "oauth_timestamp=\"\\d*?\"",
      "oauth_timestamp=\"TIMESTAMP\"");
    val = StringUtils.replaceRegex(val, "oauth_nonce=\".*?\"",
      "oauth_nonce=\"NONCE\"");
    val = StringUtils.replaceRegex(val, "oauth_signature=\".*?\"",
      "oauth_signature=\"CONSTANT_SIGNATURE\"");

    return val;
  }

  private void streamBytes(HttpResponseWriter dest, byte[] bytes, OutputStream output,
    int flag, int size) throws Exception
  {
    // Null bytes still reach endData, with nothing written before it.
    if (bytes == null)
      streamInput(dest, null, output, flag, size);
    else
      streamInput(dest, new ByteArrayInputStream(bytes), output, flag, size);
  }

  /**
   * Copies inputStream in chunks to outputStream or, when there is none, to the writer's writeData
   * with outputFlag; endData(outputFlag) follows either way. Both streams are closed afterwards
   * even on failure, including the context's output stream passed in by playResponse.
   */
  private void streamInput(HttpResponseWriter dest, InputStream inputStream, OutputStream outputStream,
    int outputFlag, int bufferSize) throws Exception
  {
    try
    {
      if (inputStream != null)
      {
        byte[] bytes;

        // A buffer size below 1 falls back to 102400 bytes.
        if (bufferSize < 1)
        {
          bufferSize = 1024 * 100;
        }

        bytes = new byte[bufferSize];
        int numOfBytes;

        while ((numOfBytes = inputStream.read(bytes)) != -1)
        {
          if (outputStream != null)
          {
            outputStream.write(bytes, 0, numOfBytes);
          }
          else
          {
            byte[] currentBytes = bytes;

            // A short read is copied into an exact-length array, so writeData gets no stale bytes
            // past numOfBytes.
            if (numOfBytes < bytes.length)
            {
              currentBytes = new byte[numOfBytes];
              System.arraycopy(bytes, 0, currentBytes, 0, numOfBytes);
            }

            dest.writeData(outputFlag, numOfBytes,
              10, currentBytes);
          }
        }
      }

      dest.endData(outputFlag);
    }
    finally
    {
      if (inputStream != null)
        inputStream.close();
      if (outputStream != null)
        outputStream.close();
    }
  }
}
