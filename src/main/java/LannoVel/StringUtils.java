package LannoVel;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static text helpers for HttpOfflineTestReader and the classes beside it.
 */
public final class StringUtils
{
  private StringUtils()
  {
  }

  public static String replace(String text, String target, String replacement)
  {
    return text.replace(target, replacement);
  }

  public static String replaceRegex(String text, String regex, String replacement)
  {
    return Pattern.compile(regex).matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
  }

  public static int toInt(String text, int defaultValue)
  {
    try
    {
      return text == null ? defaultValue : Integer.parseInt(text.trim());
    }
    catch (NumberFormatException ex)
    {
      return defaultValue;
    }
  }

  public static int parseInt(String text) throws TestReaderException
  {
    try
    {
      return Integer.parseInt(text.trim());
    }
    catch (NumberFormatException ex)
    {
      throw new TestReaderException("StringUtils", "Not a number: " + text, ex);
    }
  }

  public static boolean isEmpty(String text)
  {
    return text == null || text.length() == 0;
  }

  public static boolean startsWith(String text, String prefix, boolean ignoreCase)
  {
    return text != null && text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
  }

  public static boolean equalsIgnoreCase(String first, String second)
  {
    return first == null ? second == null : first.equalsIgnoreCase(second);
  }

  public static boolean contains(String[] values, String value)
  {
    return Arrays.asList(values).contains(value);
  }

  /**
   * Each character of delimiters separates; empty tokens are dropped.
   */
  public static String[] tokenize(String text, String delimiters)
  {
    return Collections.list(new StringTokenizer(text, delimiters)).toArray(new String[0]);
  }

  /**
   * Splits on the literal separator, keeping empty pieces unless removeEmpty; an empty separator
   * gives the whole text as one piece.
   */
  public static String[] split(String text, boolean trim, String separator, boolean removeEmpty)
  {
    List<String> pieces = new ArrayList<>();

    for (String piece : separator.isEmpty() ? new String[] { text } : text.split(Pattern.quote(separator), -1))
    {
      if (trim)
        piece = piece.trim();

      if (!removeEmpty || !piece.isEmpty())
        pieces.add(piece);
    }

    return pieces.toArray(new String[0]);
  }

  /**
   * With skipBlank, lines are trimmed and blank ones dropped.
   */
  public static String[] splitLines(String text, boolean skipBlank, String separator)
  {
    return split(text, skipBlank, separator, skipBlank);
  }

  public static Vector<String> toVector(String[] values)
  {
    return new Vector<>(Arrays.asList(values));
  }

  public static String errorMessage(Exception ex)
  {
    return ex.getMessage() != null ? ex.getMessage() : ex.toString();
  }

  public static String readFile(String path, String charset) throws TestReaderException
  {
    try
    {
      return new String(Files.readAllBytes(Paths.get(path)), Charset.forName(charset));
    }
    catch (IOException ex)
    {
      throw new TestReaderException("StringUtils", "Could not read " + path + ": " + errorMessage(ex), ex);
    }
  }

  public static String getDirectory(String path)
  {
    String parent = new File(path).getParent();
    return parent == null ? "" : parent;
  }

  public static String combinePath(String directory, String name)
  {
    return isEmpty(directory) ? name : new File(directory, name).getPath();
  }

  /**
   * Percent-decodes, so an encoded and a plain form of the same address compare equal. Text that
   * is not validly encoded is kept as it is.
   */
  public static String normalizeUrl(String url)
  {
    try
    {
      return URLDecoder.decode(url, StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException ex)
    {
      return url;
    }
  }

  public static byte[] getBytes(String text, String charset)
  {
    return text.getBytes(Charset.forName(charset));
  }

  public static String decodeBytes(byte[] bytes, String charset)
  {
    return bytes == null ? null : new String(bytes, Charset.forName(charset));
  }

  public static String bytesToString(byte[] bytes)
  {
    return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
  }

  public static String encodeBase64(byte[] bytes)
  {
    return Base64.getEncoder().encodeToString(bytes);
  }

  public static String encodeBase64Text(String text)
  {
    return encodeBase64(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Line breaks and other characters outside the alphabet are skipped.
   */
  public static byte[] decodeBase64Bytes(String text)
  {
    return Base64.getMimeDecoder().decode(text);
  }

  public static String decodeBase64(String text)
  {
    return new String(decodeBase64Bytes(text), StandardCharsets.UTF_8);
  }
}
