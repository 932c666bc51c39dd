package LannoVel;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A parsed JSON text with a cursor. "/" is the root; each "[n]" segment moves to the n-th child
 * (1-based) and empty segments are skipped, so "//[1]" is the root's first child. Members keep the
 * order of the text.
 */
public class JsonDocument
{
  private JsonElement root = JsonNull.INSTANCE;
  private JsonElement current = root;
  // current's children, listed once per setXPath.
  private List<Map.Entry<String, JsonElement>> currentChildren = children(root);
  private String name = "";
  private String xpath = "/";

  public void load(String text) throws TestReaderException
  {
    try
    {
      root = JsonParser.parseString(text);
    }
    catch (JsonParseException ex)
    {
      throw new TestReaderException("JsonDocument", "Invalid JSON: " + StringUtils.errorMessage(ex), ex);
    }

    setXPath("/");
  }

  public void setXPath(String path) throws TestReaderException
  {
    JsonElement node = root;
    String nodeName = "";

    for (int index : steps(path))
    {
      List<Map.Entry<String, JsonElement>> children = children(node);

      if (index > children.size())
        throw new TestReaderException("JsonDocument", "No element at " + path);

      nodeName = children.get(index - 1).getKey();
      node = children.get(index - 1).getValue();
    }

    current = node;
    currentChildren = children(node);
    name = nodeName;
    xpath = path;
  }

  public String getXPath()
  {
    return xpath;
  }

  /**
   * A member's name; '' for the root and for array elements.
   */
  public String getName()
  {
    return name;
  }

  /**
   * A scalar's JSON text, a string with its quotes; '' for an object or an array.
   */
  public String getValue()
  {
    return current.isJsonObject() || current.isJsonArray() ? "" : current.toString();
  }

  public int getChildCount()
  {
    return currentChildren.size();
  }

  public String getChildName(int index)
  {
    return currentChildren.get(index).getKey();
  }

  /**
   * The child's JSON text, a string with its quotes and an object or array whole.
   */
  public String getChildValue(int index)
  {
    return currentChildren.get(index).getValue().toString();
  }

  private static List<Map.Entry<String, JsonElement>> children(JsonElement node)
  {
    List<Map.Entry<String, JsonElement>> children = new ArrayList<>();

    if (node.isJsonObject())
      children.addAll(node.getAsJsonObject().entrySet());
    else if (node.isJsonArray())
      for (JsonElement element : node.getAsJsonArray())
        children.add(new AbstractMap.SimpleEntry<>("", element));

    return children;
  }

  /**
   * The 1-based child indexes a path names, for this class and XmlDocument.
   */
  static List<Integer> steps(String path) throws TestReaderException
  {
    List<Integer> steps = new ArrayList<>();

    for (String segment : path.split("/"))
    {
      if (segment.isEmpty())
        continue;

      int index = segment.startsWith("[") && segment.endsWith("]") ?
        StringUtils.toInt(segment.substring(1, segment.length() - 1), 0) : 0;

      if (index < 1)
        throw new TestReaderException("JsonDocument", "Not a valid path: " + path);

      steps.add(index);
    }

    return steps;
  }
}
