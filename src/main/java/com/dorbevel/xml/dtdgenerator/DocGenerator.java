/*
 * Renders a tag definition tree as an HTML table that documents each tag, its attributes and its
 * nested sub-tags; in -dtd mode it instead hands the two files to DTDGenerator. The constructor
 * loads the definitions from a URL and measures the tree with getDepth to fix the number of table
 * columns. It then writes the header, the rows that writeTag builds recursively into a buffer, and
 * the footer, and closes the writer. Both recursive walks keep a set of the tags on the current
 * path, removing each on return, so a tag that contains itself stops the recursion.
 */
package com.dorbevel.xml.dtdgenerator;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.SAXException;

public class DocGenerator {
  protected DTDGeneration definition;
  protected PrintWriter out;
  protected TagDefinition rootTag;
  protected int numberOfColumns;
  protected int indentWidth = 20;
  protected String header;
  protected String footer;

  /**
   * Arguments are the definition file, an optional output path that defaults to the input name
   * plus .html, and optional header and footer files whose whole content is placed around the
   * table.
   */
  public static void main(String[] args)
      throws SAXException, IOException, InstantiationException {
    if (args.length < 1) {
      System.err
          .println("Usage: DocGenerator nameOf.xml nameOf.html");
      return;
    }

    if (args[0].equals("-dtd")) {
      if (args.length < 3) {
        System.err
            .println("Usage: DocGenerator -dtd definitionFile outputFile");
        return;
      }
      System.out.println("*** PARSING DTD " + args[1] + " to " + args[2] + " ***");
      // The DTDGenerator constructor alone does the work here, and the writer is not closed in
      // this method.
      new DTDGenerator(new File(args[1]).toURL(), new PrintWriter(new FileWriter(
          new File(args[2]))));
      return;
    }
    System.out.println("*** PARSING " + args[0] + " ***");

    String outputPath;
    if (args.length < 2) {
      outputPath = args[0] + ".html";
    } else {
      outputPath = args[1];
    }
    String header = null;
    String footer = null;
    if (args.length > 2) {
      header = new String(IOUtils.getContent(args[2]));
    }
    if (args.length > 3) {
      footer = new String(IOUtils.getContent(args[3]));
    }
    // Both writers use the platform default encoding.
    new DocGenerator(new File(args[0]).toURL(), new PrintWriter(
        new OutputStreamWriter(
            new FileOutputStream(outputPath))), header, footer);
  }

  public DocGenerator(URL url, PrintWriter out, String header, String footer)
      throws SAXException, IOException, InstantiationException {
    this.header = header;
    this.footer = footer;
    this.definition = new DTDGeneration(url);
    this.out = out;

    rootTag = definition.getRootTag();
    // The table gets one more column than the deepest nesting: a root with one leaf child has
    // depth 2, which gives 3 columns.
    numberOfColumns = getDepth(rootTag, new HashSet()) + 1;

    // This call must come after rootTag is set, because the header substitutes the root tag name.
    writeHeader();

    StringBuffer tagsBuffer = new StringBuffer();
    try {
      // A failure while building rows is reported only by its class, and whatever was appended
      // before it is still printed, followed by the footer.
      writeTag(rootTag, tagsBuffer, "\t\t", 0, new HashSet());
    } catch (Throwable t) {
      System.err.println("Caught exception: " + t.getClass());
    }
    out.print(tagsBuffer);

    writeFooter();
    out.close();
  }

  /**
   * Counts levels down the longest sub-tag chain. A leaf, or a tag already on the current path,
   * counts as 1, and each level adds 1, so root -> a -> leaf gives 3.
   */
  public int getDepth(TagDefinition tag, Collection used) {
    if (used.contains(tag)) {
      return 1;
    }
    used.add(tag);
    try {
      List tags = tag.getSubTags();
      if (tags.isEmpty()) {
        return 1;
      }

      int maxDepth = 2;

      for (int i = 0; i < tags.size(); i++) {
        TagDefinition subTag = ((TagUse) tags.get(i)).tag;
        int newDepth = 1 + getDepth(subTag, used);
        if (newDepth > maxDepth) {
          maxDepth = newDepth;
        }
      }

      return maxDepth;
    } finally {
      // Removing the tag on the way out limits the cycle check to the current path, so a tag
      // reached through two sibling branches is measured under each.
      used.remove(tag);
    }
  }

  /**
   * Appends a row with the tag in escaped markup, then a row indented one more column with its
   * description and attributes, then each sub-tag's rows at depth + 1. In every row the leading
   * empty cells plus the colspan add up to numberOfColumns; with 4 columns at depth 1 there is one
   * indent cell and colspan 3.
   */
  public void writeTag(TagDefinition tag, StringBuffer buffer, String tabs, int depth,
      Collection displayedTags) {
    // A tag already on the current path is shown only as a one-line <name .../> reference, which
    // ends cycles.
    if (displayedTags.contains(tag)) {
      buffer
          .append(tabs + "<tr>" + getTDs(depth) + "<td colspan=\""
          + (numberOfColumns - depth) + "\">\r\n" + tabs + "\t"
          + "<b>&lt;" + tag.getName() + " .../&gt;\r\n" + tabs
          + "</td></tr>\r\n");
      return;
    }
    displayedTags.add(tag);
    try {
      Collection attributes = tag.getAttributes().values();

      buffer.append(tabs + "\t<tr>\r\n");

      if (depth > 0) {
        buffer.append(tabs + "\t\t" + getTDs(depth) + "\r\n");
      }
      buffer
          .append(tabs + "\t\t<td colspan=\""
          + (numberOfColumns - depth) + "\">\r\n" + tabs
          + "\t\t\t<b>&lt;" + tag.getName());

      if (!attributes.isEmpty()) {
        // Up to six attributes are shown inline as name="text", in name order from the TreeMap;
        // seven or more are shortened to "...".
        if (attributes.size() < 7) {
          Iterator iterator = attributes.iterator();
          while (iterator.hasNext()) {
            TagAttribute attribute = (TagAttribute) iterator.next();
            buffer.append(" " + attribute.name + "=\""
                + attribute.singleTextDefinition + "\"");
          }
        } else {
          buffer.append(" ...");
        }
      }

      // The tag is shown self-closing only when it has neither text nor sub-tags.
      if ((tag.getSingleTextDefinition() == null) && tag.getSubTags().isEmpty()) {
        buffer.append(" /");
      }

      buffer.append("&gt;");

      if (tag.getSingleTextDefinition() != null) {
        buffer.append(tag.getSingleTextDefinition() + "&lt;/" + tag.getName()
            + "&gt;");
      }

      String description = tag.getDescription();
      if (description == null) {
        description = "";
      } else {
        // Newlines and tabs become spaces, so the description stays on one output line.
        description = description.replace('\n', ' ');
        description = description.replace('\t', ' ');
      }

      buffer
          .append("</b></td>\r\n" + tabs + "\t</tr>\r\n" + tabs
          + "\t<tr>\r\n" + tabs + "\t\t" + getTDs(depth + 1)
          + "\r\n" + tabs + "\t\t<td colspan=\""
          + (numberOfColumns - depth - 1) + "\">\r\n" + tabs + "\t\t\t"
          + description + "\r\n" + tabs + "\t\t" + "<br><br>");

      if (!attributes.isEmpty()) {
        Iterator iterator = attributes.iterator();
        while (iterator.hasNext()) {
          TagAttribute attribute = (TagAttribute) iterator.next();
          buffer.append(tabs + "\t\t<b>" + attribute.name + "</b>"
              + (attribute.description != null ? " - " + attribute.description
                  : "")
              + "<br>\r\n");
        }
        buffer.append(tabs + "\t\t<br><br>\r\n");
      }

      buffer.append("</td>\r\n" + tabs + "\t</tr>\r\n");

      List subTags = tag.getSubTags();
      Iterator iterator = subTags.iterator();
      boolean hasSubTags = false;

      while (iterator.hasNext()) {
        hasSubTags = true;
        TagUse use = (TagUse) iterator.next();
        writeTag(use.tag, buffer, tabs, depth + 1, displayedTags);
      }

      // A blank full-width row separates a tag's sub-tags from the rows that follow.
      if (hasSubTags) {
        buffer.append(tabs + "\t<tr><td colspan=\"" + numberOfColumns
            + "\">&nbsp;</td></tr>\r\n");
      }
    } finally {
      // Removing the tag here lets the same tag under another branch be written out in full again.
      displayedTags.remove(tag);
    }
  }

  /**
   * Returns depth empty cells, each indentWidth wide; depth 0 gives an empty string.
   */
  protected String getTDs(int depth) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < depth; i++) {
      buffer
          .append("<td width=\"" + indentWidth + "\"></td>");
    }
    return buffer.toString();
  }

  public void writeHeader() {
    if (header != null) {
      // The header's {title} placeholder is replaced with the root tag name.
      out.println(StringUtils.replace(header, "{title}", rootTag.getName()));
    }
    out.println("\t\t<table width=\"100%\">\r\n");
  }

  public void writeFooter() {
    out.println("\t\t</table>\r\n");
    if (footer != null) {
      out.println(footer);
    }
  }
}
