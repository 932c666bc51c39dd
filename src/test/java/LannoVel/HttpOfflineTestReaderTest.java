package LannoVel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.api.function.Executable;

class HttpOfflineTestReaderTest {
  @TempDir
  Path dir;
  /**
   * Numbers each file a test writes, so several files can exist side by side in one test's folder.
   */
  private int files;

  private HttpTestContext context(String fileText) throws Exception {
    Path file = dir.resolve("test" + (files++) + ".txt");
    Files.writeString(file, fileText);
    HttpTestContext context = new HttpTestContext();
    context.setTestFile(file.toString());
    return context;
  }

  /**
   * A new reader is made for every call, so anything that carries over between plays is held
   * outside the reader instance.
   */
  private static HttpResponseWriter play(HttpTestContext context, String method, Object posted) throws Exception {
    HttpOfflineTestReader reader = new HttpOfflineTestReader(context);
    reader.resetIfSourceChanged();
    HttpResponseWriter writer = new HttpResponseWriter();
    reader.playResponse(writer, method, posted);
    return writer;
  }

  // A file that expects requestText, posted under the given directives.
  private HttpResponseWriter post(String directives, String requestText, Object posted) throws Exception {
    // The -1 limit keeps trailing empty strings, so the range covers every line of requestText:
    // "{\"n\":1}\n{\"n\":2}" gives RequestLines=1,2.
    int lines = requestText.split("\n", -1).length;
    return play(context(directives + "|RequestLines=1," + lines + "\n" + requestText), "POST", posted);
  }

  private static String b64(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  private static void fails(String expected, Executable executable) {
    TestReaderException ex = assertThrows(TestReaderException.class, executable);
    assertTrue(ex.getMessage().contains(expected), ex.getMessage());
  }

  @Test
  void replaysStatusHeadersCookiesAndBodyFromPathAndBase64() throws Exception {
    String file = "StatusCode=201|ResponseHeaders=1,2|ResponseLines=3,4\nContent-Type: application/json\n"
        + "Set-Cookie: sid=abc=1\n{\"a\":\n1}";
    for (HttpTestContext context : new HttpTestContext[] { context(file), new HttpTestContext() }) {
      if (context.getTestFile().isEmpty()) context.setTestFile("base64://" + b64(file));
      HttpResponseWriter writer = play(context, "GET", null);
      assertEquals(201, writer.getStatus());
      assertEquals("application/json", writer.getProperty("HttpOfflineTestResponseHeaders:content-type"));
      assertEquals("abc=1", writer.getCookie("sid"));
      assertEquals("{\"a\":\r\n1}\r\n", writer.getBody("utf-8"));
    }
  }

  @Test
  void replaysStreamedAndEncodedBodiesToTheOutputStream() throws Exception {
    Files.writeString(dir.resolve("Body.json"), "[1,2]");
    // StreamResponse names a relative file that sits beside the test file, and its bytes become
    // the body unchanged.
    assertEquals("[1,2]", play(context("StatusCode=200|StreamResponse=Body.json\n"), "GET", null).getBody("utf-8"));

    HttpTestContext context = context("StatusCode=200|EncodeResponse|ResponseLines=1,1\n"
        + b64("héllo"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    context.setOutputStream(out);
    assertEquals("", play(context, "GET", null).getBody("utf-8"));
    assertEquals("héllo", out.toString(StandardCharsets.UTF_8));
  }

  @Test
  void checksUrlAndMethod() throws Exception {
    String file = "ValidateURL=http://h/p?a=1&b=x%20y&ts=9|SkipURLParameters=ts|ValidateHttpMethod=GET|StatusCode=200\n";
    HttpTestContext context = context(file);
    // This passes against the expected URL: order differs, b=x+y equals b=x%20y, and ts differs
    // but is skipped.
    context.setUrl("http://h/p?b=x+y&ts=5&a=1");
    play(context, "GET", null);
    // The messages below come from a wrong method, a changed value, a missing parameter and a
    // different path, in that order.
    fails("Submitted POST. Expected GET.", () -> play(context, "POST", null));
    context.setUrl("http://h/p?a=1&b=z");
    fails("Missing parameters include b=x y", () -> play(context, "GET", null));
    context.setUrl("http://h/p?a=1");
    fails("number of submitted parameters", () -> play(context, "GET", null));
    context.setUrl("http://h/q?a=1&b=x%20y");
    fails("does not match the expected url", () -> play(context, "GET", null));
  }

  @Test
  void checksRequestHeadersOverTheirRange() throws Exception {
    // Range 1,4 covers the request line and three header lines; X-Trace is skipped, yet its value
    // is still published as a lowercase property.
    String file = "ValidateRequestHeaders|RequestHeaders=1,4|SkipHeaders=X-Trace|StatusCode=200\nGET /p HTTP/1.1\n"
        + "Host: h\nX-Trace: 1\nAccept: application/json\n";
    HttpTestContext context = context(file);
    context.getRequestHeaders().put("Accept", "application/json");
    HttpResponseWriter writer = play(context, "GET", null);
    assertEquals("1", writer.getProperty("HttpOfflineTestRequestHeaders:x-trace"));
    context.getRequestHeaders().put("Accept", "text/xml");
    fails("The request header (Accept) value does not match", () -> play(context, "GET", null));
    // A range whose start is after its end is rejected.
    fails("RequestHeaders are set properly", () -> play(context(file.replace("=1,4", "=4,1")), "GET", null));
  }

  @Test
  void checksXmlBodies() throws Exception {
    String expected = "<p:a xmlns:p=\"urn:x\" id=\"1\"><b>t</b><c/></p:a>";
    // Attribute order, whitespace around text and <c></c> versus <c/> do not count as differences.
    post("ValidateRequest=XML", expected, "<p:a id=\"1\" xmlns:p=\"urn:x\"><b> t </b><c></c></p:a>");
    // IgnoreOrder lets siblings swap; the same swap without it fails on the next line.
    post("ValidateRequest=XML|IgnoreOrder", expected, "<p:a xmlns:p=\"urn:x\" id=\"1\"><c/><b>t</b></p:a>");
    fails("Element names do not match", () -> post("ValidateRequest=XML", expected, "<p:a xmlns:p=\"urn:x\" id=\"1\"><c/><b>t</b></p:a>"));
    // The prefix is compared even though both prefixes bind the same namespace.
    fails("expected prefix p but found q", () -> post("ValidateRequest=XML", expected, "<q:a xmlns:q=\"urn:x\" id=\"1\"><b>t</b><c/></q:a>"));
    fails("Expected value 1 but instead found 2", () -> post("ValidateRequest=XML", expected, "<p:a xmlns:p=\"urn:x\" id=\"2\"><b>t</b><c/></p:a>"));
    fails("Expected element b to have value t", () -> post("ValidateRequest=XML", expected, "<p:a xmlns:p=\"urn:x\" id=\"1\"><b>u</b><c/></p:a>"));
    // CaseInsensitive accepts A, B and C, and skipping b hides its changed text.
    post("ValidateRequest=XML|CaseInsensitive|SkipRequestElements=b", expected, "<p:A xmlns:p=\"urn:x\" id=\"1\"><B>u</B><C/></p:A>");
  }

  @Test
  void checksJsonAndNdjsonBodies() throws Exception {
    String expected = "{\"a\":{\"x\":1},\"b\":{\"y\":2},\"ts\":1}";
    // Members are reordered and ts differs, but IgnoreOrder and skipping ts let it pass.
    post("ValidateRequest=JSON|IgnoreOrder|SkipRequestElements=ts", expected, "{\"b\":{\"y\":2},\"a\":{\"x\":1},\"ts\":7}");
    fails("Element names do not match", () -> post("ValidateRequest=JSON", expected, "{\"b\":{\"y\":2},\"a\":{\"x\":1},\"ts\":1}"));
    fails("Expected element x to have value 1, but instead found 3",
        () -> post("ValidateRequest=JSON|IgnoreOrder", expected, "{\"b\":{\"y\":2},\"a\":{\"x\":3},\"ts\":1}"));
    // A missing member is reported as a count mismatch.
    fails("Children count does not match", () -> post("ValidateRequest=JSON", expected, "{\"a\":{\"x\":1}}"));

    // Records are compared line by line, and the posted trailing newline does not add a record.
    post("ValidateRequest=NDJSON", "{\"n\":1}\n{\"n\":2}", "{\"n\":1}\n{\"n\":2}\n");
    // The mismatch on the second record is reported with Index: 1.
    fails("Index: 1", () -> post("ValidateRequest=NDJSON", "{\"n\":1}\n{\"n\":2}", "{\"n\":1}\n{\"n\":3}"));
    fails("number of submitted lines", () -> post("ValidateRequest=NDJSON", "{\"n\":1}\n{\"n\":2}", "{\"n\":1}"));
  }

  @Test
  void checksUrlAndTextBodies() throws Exception {
    // URL bodies compare as parameter sets in any order, and a byte[] post is accepted.
    post("ValidateRequest=URL", "a=1&b=2", "b=2&a=1".getBytes(StandardCharsets.UTF_8));
    // EncodeRequest means the expected text in the file is base64 and is decoded before comparing.
    post("ValidateRequest=URL|EncodeRequest", b64("a=1"), "a=1");
    fails("Missing parameters include b=2", () -> post("ValidateRequest=URL", "a=1&b=2", "a=1&b=3"));

    post("ValidateRequest=TEXT|CaseInsensitive", "Hello World", "hello world");
    // NormalizeNewlines accepts the trailing newline that plain TEXT rejects below.
    post("ValidateRequest=TEXT|NormalizeNewlines", "l1\nl2", "l1\nl2\n");
    fails("does not match the expected request text", () -> post("ValidateRequest=TEXT", "l1\nl2", "l1\nl2\n"));
    post("ValidateRequest=TEXT|EncodeRequest", b64("bytes"), "bytes".getBytes());
    // A null post fails when the file expects a body.
    fails("failed to submit postdata", () -> post("ValidateRequest=TEXT", "x", null));
    fails("Only XML, JSON, NDJSON, URL and TEXT", () -> post("ValidateRequest=CSV", "x", "x"));
  }

  @Test
  void failsAsTheFileSays() throws Exception {
    HttpResponseWriter writer = new HttpResponseWriter();
    // FireDisconnect also leaves its message on the writer before throwing.
    HttpOfflineTestReader disconnect = new HttpOfflineTestReader(context("StatusCode=200|FireDisconnect\n"));
    fails("Disconnect error", () -> disconnect.playResponse(writer, "GET", null));
    assertEquals("Disconnect error", writer.getError());
    fails("Timeout", () -> play(context("StatusCode=200|FireTimeout\n"), "GET", null));
    fails("Connection reset", () -> play(context("StatusCode=200|RessetConnection\n"), "GET", null));
    assertThrows(IncompleteResponseException.class, () -> play(context("StatusCode=200|IncompleteResponse\n"), "GET", null));

    HttpOfflineTestReader reader = new HttpOfflineTestReader(context("StatusCode=200|Interrupted|ResponseLines=1,1\nbody"));
    // An interrupt asked for before playback does not satisfy the Interrupted directive. One asked
    // for while the body is being written does, and playback then stops with ValidationException
    // "Interrupted.".
    reader.interrupt2();
    fails("interrupt() was not called", () -> reader.playResponse(new HttpResponseWriter(), "GET", null));
    HttpResponseWriter interrupting = new HttpResponseWriter() {
      @Override
      public void writeData(int flag, int length, int kind, byte[] data) {
        reader.interrupt2();
      }
    };
    ValidationException ex = assertThrows(ValidationException.class, () -> reader.playResponse(interrupting, "GET", null));
    assertEquals("Interrupted.", ex.getMessage());
  }

  @Test
  void nextDataChainsBlocksAcrossCalls() throws Exception {
    // NextData links the first block to the second, which holds its own directives and range.
    String file = "StatusCode=200|ResponseLines=1,1|NextData=2\nfirst\nStatusCode=200|ResponseLines=1,1\nsecond";
    HttpTestContext context = context(file);
    // Calls alternate first, second, first even though each call uses a new reader, and
    // resetCounter starts the chain over.
    assertEquals("first\r\n", play(context, "GET", null).getBody("utf-8"));
    assertEquals("second\r\n", play(context, "GET", null).getBody("utf-8"));
    assertEquals("first\r\n", play(context, "GET", null).getBody("utf-8"));
    HttpOfflineTestReader.resetCounter();
    assertEquals("first\r\n", play(context, "GET", null).getBody("utf-8"));
    // A different file starts at its first block, and a space before a directive name is
    // tolerated, as the spaced file still chains to its second block.
    HttpTestContext other = context(file.replace("first", "other"));
    assertEquals("other\r\n", play(other, "GET", null).getBody("utf-8"));
    HttpTestContext spaced = context(file.replace("|NextData", "| NextData"));
    assertEquals("first\r\n", play(spaced, "GET", null).getBody("utf-8"));
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals("second\r\n", play(spaced, "GET", null).getBody("utf-8")));
  }

  @Test
  void comparesUrlsWithoutTestData() throws Exception {
    // Called with no test data; the empty pair from "&&" and the parameter order are ignored.
    HttpOfflineTestReader.compareUrls(null, "http://h/p?a=1&b=2", "http://h/p?b=2&&a=1");
    TestReaderException ex = assertThrows(TestReaderException.class,
        () -> HttpOfflineTestReader.compareUrls(null, "http://h/p?a=1", "http://h/p?a=2"));
    assertTrue(ex.getMessage().endsWith("Missing parameters include a=1"), ex.getMessage());
  }

  @Test
  void requestVerifierChecksTheSignInAnswer() throws Exception {
    String address = "http://127.0.0.1:" + StandInProcess.port() + "/verify?redirect_uri=http%3A%2F%2Flocalhost%3A33333%2Fcb";
    String first = HttpOfflineTestReader.requestVerifier(new HttpTestContext(), address, "localhost", 33333);
    String second = HttpOfflineTestReader.requestVerifier(new HttpTestContext(), address, "127.0.0.1", 33333);
    assertEquals(36, first.length());
    assertNotEquals(first, second);
    // Another host or another port is rejected with its own message.
    fails("A different localhost was expected", () -> HttpOfflineTestReader.requestVerifier(new HttpTestContext(), address, "10.1.1.1", 33333));
    fails("A different port was expected", () -> HttpOfflineTestReader.requestVerifier(new HttpTestContext(), address, "localhost", 33334));
  }

  @Test
  void senderPlaysTheTestFileOrSendsTheRequest() throws Exception {
    HttpTestContext context = context("StatusCode=200|ResponseLines=1,1\n{\"ok\":true}");
    // With a test file the sender returns the replayed body, and a 404 becomes an error carrying
    // the status and body.
    assertEquals("{\"ok\":true}\r\n", new HttpRequestSender().send(new HttpRequestMessage(context), "GET"));
    fails("HTTP 404: gone", () -> new HttpRequestSender().send(new HttpRequestMessage(context("StatusCode=404|ResponseLines=1,1\ngone")), "GET"));

    HttpTestContext live = new HttpTestContext();
    live.setUrl("http://127.0.0.1:" + StandInProcess.port() + "/verify?redirect_uri=http%3A%2F%2Fhost%3A1%2F");
    assertTrue(new HttpRequestSender().send(new HttpRequestMessage(live), "POST").startsWith("{\"localhost\":\"host\",\"localport\":\"1\""));
    fails("HTTP 400", () -> new HttpRequestSender().send(new HttpRequestMessage(live), "GET"));
  }
}
