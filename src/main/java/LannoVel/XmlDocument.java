/*
 * Parses XML text into a namespace-aware DOM and reads one element at a time through a path
 * cursor. node() resolves the cursor by walking the steps from JsonDocument.steps, each a 1-based
 * index among element children only. It caches the resolved node, and attributes() caches that
 * node's attribute list. load and setXPath clear both caches, so every getter reads the element
 * the current path names. Whether a bad path fails in setXPath or on the first read depends on
 * ResolveXPathOnSet.
 */
package LannoVel;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A namespace-aware XML document with a cursor, addressed like JsonDocument: "/" is the document
 * and "/[1]" its document element. With ResolveXPathOnSet=false a path is resolved when the cursor
 * is read, not when it is set.
 */
public class XmlDocument
{
  /**
   * When true, setXPath resolves the path at once, so a path with no element behind it throws
   * there rather than on the first getter.
   */
  private boolean resolveXPathOnSet = true;
  private Document document;
  private String xpath = "/";
  // The element xpath names, once resolved; null until then.
  private Node current;
  // current's attributes, once read; null until then.
  private List<Attr> currentAttributes;

  /**
   * Only the key ResolveXPathOnSet is recognised, in any case and with spaces around it; any other
   * key is ignored, and so is a setting with no '=' or with '=' first. Boolean.parseBoolean means
   * any value but "true" (any case) turns resolving off, e.g. "resolvexpathonset = TRUE" keeps it
   * on and "ResolveXPathOnSet=yes" turns it off.
   */
  public void config(String setting)
  {
    int equals = setting.indexOf('=');

    if (equals > 0 && setting.substring(0, equals).trim().equalsIgnoreCase("ResolveXPathOnSet"))
      resolveXPathOnSet = Boolean.parseBoolean(setting.substring(equals + 1).trim());
  }

  public void load(String text) throws TestReaderException
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace awareness fills in local names, prefixes and namespace URIs, which getName,
      // getPrefix and the xmlns filter in attributes() read.
      factory.setNamespaceAware(true);
      document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(text)));
    }
    catch (Exception ex)
    {
      // Any parser or configuration failure becomes a TestReaderException. The cursor reset below
      // is skipped, so the previous document and cursor stay as they were.
      throw new TestReaderException("XmlDocument", "Invalid XML: " + StringUtils.errorMessage(ex), ex);
    }

    // Resetting after a successful parse keeps the cached node and attributes from pointing into
    // the old document.
    xpath = "/";
    current = null;
    currentAttributes = null;
  }

  public void setXPath(String path) throws TestReaderException
  {
    xpath = path;
    // Caches are dropped before resolving, so node() walks the new path instead of returning the
    // old element.
    current = null;
    currentAttributes = null;

    if (resolveXPathOnSet)
      node();
  }

  public String getXPath()
  {
    return xpath;
  }

  public String getName() throws TestReaderException
  {
    Node node = node();
    // The Document node has no local name, so with the cursor at "/" this falls back to the DOM
    // node name "#document".
    return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
  }

  public String getPrefix() throws TestReaderException
  {
    String prefix = node().getPrefix();
    return prefix == null ? "" : prefix;
  }

  /**
   * The element's own text, without its children's, trimmed.
   */
  public String getText() throws TestReaderException
  {
    StringBuilder text = new StringBuilder();

    // Only direct text and CDATA children are joined: for <b> t <c>x</c> u</b> the pieces " t "
    // and " u" give "t  u" after trimming.
    for (Node child = node().getFirstChild(); child != null; child = child.getNextSibling())
      if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
        text.append(child.getNodeValue());

    return text.toString().trim();
  }

  public int getChildCount() throws TestReaderException
  {
    // Counts the same element-only list that node() indexes into, so a count of n means steps 1 to
    // n are valid under this element.
    return children(node()).size();
  }

  public int getAttributeCount() throws TestReaderException
  {
    return attributes().size();
  }

  public String getAttributeName(int index) throws TestReaderException
  {
    // Indexes here are 0-based, unlike path steps, and an index out of range fails in List.get.
    Attr attribute = attributes().get(index);
    return attribute.getLocalName() != null ? attribute.getLocalName() : attribute.getName();
  }

  public String getAttributePrefix(int index) throws TestReaderException
  {
    String prefix = attributes().get(index).getPrefix();
    return prefix == null ? "" : prefix;
  }

  public String getAttributeValue(int index) throws TestReaderException
  {
    return attributes().get(index).getValue();
  }

  private Node node() throws TestReaderException
  {
    // A cached node means the path was already resolved for this document and path.
    if (current != null)
      return current;

    Node node = document;

    // Each step picks among the element children of the node reached so far, starting from the
    // Document itself.
    for (int index : JsonDocument.steps(xpath))
    {
      List<Node> children = children(node);

      // A step past the last element child throws with the whole path, e.g. step 3 under an
      // element with two element children.
      if (index > children.size())
        throw new TestReaderException("XmlDocument", "No element at " + xpath);

      node = children.get(index - 1);
    }

    // Caching here is what lets resolving in setXPath pay off for the later getters.
    current = node;
    return node;
  }

  private static List<Node> children(Node node)
  {
    List<Node> children = new ArrayList<>();

    // Text, comments and processing instructions are skipped, so an index counts elements only.
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      if (child.getNodeType() == Node.ELEMENT_NODE)
        children.add(child);

    return children;
  }

  // Namespace declarations are not attributes.
  private List<Attr> attributes() throws TestReaderException
  {
    if (currentAttributes != null)
      return currentAttributes;

    List<Attr> attributes = new ArrayList<>();
    // getAttributes returns null for non-element nodes such as the Document, and the loop
    // condition then yields an empty list.
    NamedNodeMap map = node().getAttributes();

    for (int i = 0; map != null && i < map.getLength(); i++)
      if (!XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(map.item(i).getNamespaceURI()))
        attributes.add((Attr)map.item(i));

    currentAttributes = attributes;
    return attributes;
  }
}
