package LannoVel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends one request and returns the response body as text. A context that names a test file is
 * played by HttpOfflineTestReader; otherwise the request goes out over the network. Either way the
 * response passes through an HttpResponseWriter, and a status of 400 or more is an error.
 */
public class HttpRequestSender
{
  public String send(HttpRequestMessage message, String method) throws TestReaderException
  {
    HttpTestContext context = message.getContext();
    HttpResponseWriter responseWriter = new HttpResponseWriter();

    if (!StringUtils.isEmpty(context.getTestFile()))
    {
      HttpOfflineTestReader reader = new HttpOfflineTestReader(context);
      reader.resetIfSourceChanged();
      reader.playResponse(responseWriter, method, null);
    }
    else
    {
      sendRequest(context, responseWriter, method);
    }

    String body = responseWriter.getBody(context.getCharset());

    if (responseWriter.getStatus() >= 400)
      throw new TestReaderException("HttpRequestSender", "HTTP " + responseWriter.getStatus() + ": " + body);

    return body;
  }

  private void sendRequest(HttpTestContext context, HttpResponseWriter responseWriter, String method)
    throws TestReaderException
  {
    try
    {
      HttpURLConnection connection = (HttpURLConnection)new URL(context.getUrl()).openConnection();
      connection.setRequestMethod(method);

      for (Map.Entry<String, String> header : context.getRequestHeaders().entrySet())
        connection.setRequestProperty(header.getKey(), header.getValue());

      if ("POST".equals(method))
      {
        connection.setDoOutput(true);
        connection.getOutputStream().close();
      }

      int status = connection.getResponseCode();
      responseWriter.setStatus("1.1", status, connection.getResponseMessage());

      try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream())
      {
        byte[] data = input == null ? new byte[0] : input.readAllBytes();
        responseWriter.writeData(1, data.length, 10, data);
      }

      responseWriter.endData(1);
    }
    catch (IOException ex)
    {
      throw new TestReaderException("HttpRequestSender", "The request to " + context.getUrl() +
        " failed: " + StringUtils.errorMessage(ex), ex);
    }
  }
}
