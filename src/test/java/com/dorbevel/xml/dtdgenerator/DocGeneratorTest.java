/*
 * Runs DocGenerator's command-line entry on a tag definition and checks both outputs. By default
 * it writes an HTML table of the tag tree between a header and a footer file. With -dtd it writes
 * a DTD, which the JDK's validating parser then applies to sample documents.
 */
package com.dorbevel.xml.dtdgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class DocGeneratorTest
{
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Tag tree site > host > alias, plus an empty log. sub-tags gives a tag's content model, and
   * text its sample content or an attribute's sample value. options, default-value and required
   * set an attribute's type and default.
   */
  static final String DEFINITION = "<?xml version=\"1.0\"?>\n"
    + "<!DOCTYPE tags SYSTEM \"http://example.invalid/tags.dtd\">\n"
    + "<tags>\n"
    + "  <tag name=\"site\" sub-tags=\"(host+, log?)\">\n"
    + "    <description>The root.</description>\n"
    + "    <attribute name=\"version\" options=\"1.0|2.0\" text=\"1.0\" required=\"true\"/>\n"
    + "  </tag>\n"
    + "  <tag name=\"host\" text=\"host name\" sub-tags=\"(alias*)\">\n"
    + "    <attribute name=\"port\" default-value=\"80\" text=\"80\"/>\n"
    + "  </tag>\n"
    + "  <tag name=\"alias\" text=\"alias name\"/>\n"
    + "  <tag name=\"log\"/>\n"
    + "</tags>\n";

  File write( String name, String text ) throws IOException
  {
    return Files.writeString( new File( folder.getRoot(), name ).toPath(), text ).toFile();
  }

  @Test
  public void writesTheTagTreeAsAnHtmlTable() throws Exception
  {
    File definition = write( "def.xml", DEFINITION );
    File html = new File( folder.getRoot(), "out.html" );
    // The arguments are the definition, the HTML output, then the header and footer files. The
    // header's {title} becomes the root tag's name.
    DocGenerator.main( new String[] { definition.getPath(), html.getPath(),
      write( "header.html", "<h1>{title} tags</h1>" ).getPath(), write( "footer.html", "<p>end</p>" ).getPath() } );

    String out = Files.readString( html.toPath() );
    assertTrue( out, out.startsWith( "<h1>site tags</h1>" ) );
    assertTrue( out, out.trim().endsWith( "<p>end</p>" ) );
    // site > host > alias is three deep, so the table has four columns.
    assertTrue( out, out.contains( "<td colspan=\"4\">\r\n\t\t\t\t\t<b>&lt;site version=\"1.0\"&gt;</b>" ) );
    assertTrue( out, out.contains( "<b>&lt;host port=\"80\"&gt;host name&lt;/host&gt;</b>" ) );
    // Each level of nesting adds an empty 20-pixel cell and narrows the tag's cell by one column,
    // so alias at depth two spans two of the four columns.
    assertTrue( out, out.contains( "<td width=\"20\"></td><td width=\"20\"></td>\r\n\t\t\t\t<td colspan=\"2\">\r\n"
      + "\t\t\t\t\t<b>&lt;alias&gt;alias name&lt;/alias&gt;</b>" ) );
    // A tag with neither text nor sub-tags is shown self-closed.
    assertTrue( out, out.contains( "<b>&lt;log /&gt;</b>" ) );
  }

  @Test
  public void writesADtdThatValidatesDocumentsOfTheTree() throws Exception
  {
    File dtd = new File( folder.getRoot(), "out.dtd" );
    // With -dtd the only arguments are the definition and the DTD output.
    DocGenerator.main( new String[] { "-dtd", write( "def.xml", DEFINITION ).getPath(), dtd.getPath() } );

    String text = Files.readString( dtd.toPath() );
    assertTrue( text, text.contains( "<!ELEMENT site (host+, log?)>" ) );
    // A tag with both text and sub-tags gets mixed content, which a DTD can express only as a
    // repeated choice with #PCDATA, so the alias* multiplicity is lost.
    assertTrue( text, text.contains( "<!ELEMENT host (#PCDATA | alias)*>" ) );
    assertTrue( text, text.contains( "\tversion (1.0|2.0) #REQUIRED\n" ) );
    assertTrue( text, text.contains( "\tport CDATA \"80\"\n" ) );
    assertTrue( text, text.contains( "<!ELEMENT log EMPTY>" ) );

    String good = "<site version=\"2.0\"><host>a<alias>b</alias></host><log/></site>";
    assertEquals( 0, validationErrors( dtd, good ) );
    // No version, a host after the log, and text inside the empty log.
    String bad = "<site><log>x</log><host/></site>";
    assertEquals( 3, validationErrors( dtd, bad ) );
  }

  /**
   * Parses the body under a DOCTYPE that points at the DTD file and returns the count of validity
   * errors. Warnings are ignored, and a fatal error such as malformed XML is thrown out of the
   * call.
   */
  static int validationErrors( File dtd, String body ) throws Exception
  {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setValidating( true );
    DocumentBuilder builder = factory.newDocumentBuilder();
    // A one-element array lets the anonymous handler increment a count that the method reads
    // afterwards.
    final int[] errors = { 0 };
    builder.setErrorHandler( new ErrorHandler()
    {
      public void warning( SAXParseException e )
      {
      }

      public void error( SAXParseException e )
      {
        errors[0]++;
      }

      public void fatalError( SAXParseException e ) throws SAXParseException
      {
        throw e;
      }
    } );
    String document = "<!DOCTYPE site SYSTEM \"" + dtd.toURI() + "\">" + body;
    builder.parse( new InputSource( new StringReader( document ) ) );
    return errors[0];
  }
}
