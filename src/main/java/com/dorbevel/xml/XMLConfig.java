package com.dorbevel.xml;

import com.dorbevel.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Base of the configuration documents. init parses the document at a URL and hands it to the
 * subclass in document order: the root tag's name to verifyDocumentType, each root attribute to
 * parseDeploymentRootNodeValue, each child node to parseDeploymentMainNode, then postInit and
 * validate. store writes writeConfig's output back to the URL's file.
 */
public abstract class XMLConfig
{
  protected XMLConfig parent;
  protected URL url;
  private Map attributes = new HashMap();

  public XMLConfig( XMLConfig parent )
  {
    this.parent = parent;
  }

  /**
   * Reads the document at url at once. Subclass fields are not initialised yet while it is
   * parsed, so the parse methods must create their collections on first use.
   */
  public XMLConfig( URL url, XMLConfig parent ) throws IOException, SAXException, InstantiationException
  {
    this( parent );
    init( url );
  }

  public void init( URL url ) throws InstantiationException, IOException
  {
    this.url = url;
    reset();

    Document document;
    try
    {
      document = XMLUtils.getDocument( url, new EntityResolver()
      {
        public InputSource resolveEntity( String publicId, String systemId ) throws IOException
        {
          return getLocalDTD();
        }
      } );
    }
    catch ( SAXException e )
    {
      throw new InstantiationException( "Error parsing " + url + ": " + e.getMessage() );
    }

    Element root = document.getDocumentElement();
    verifyDocumentType( root.getNodeName() );

    NamedNodeMap rootAttributes = root.getAttributes();
    for ( int i = 0; i < rootAttributes.getLength(); i++ )
    {
      Node attribute = rootAttributes.item( i );
      parseDeploymentRootNodeValue( attribute.getNodeName(), attribute.getNodeValue() );
    }

    NodeList children = root.getChildNodes();
    for ( int i = 0; i < children.getLength(); i++ )
    {
      parseDeploymentMainNode( children.item( i ) );
    }

    postInit();
    validate();
  }

  /**
   * The DTD at getDTDPath on the class path, or null when there is none.
   */
  private InputSource getLocalDTD() throws IOException
  {
    String path = getDTDPath();
    URL dtd = path == null ? null : getClass().getClassLoader().getResource( path );
    if ( dtd == null )
    {
      return null;
    }
    InputSource source = new InputSource( dtd.openStream() );
    source.setSystemId( dtd.toString() );
    return source;
  }

  /**
   * Called before parsing, to drop what an earlier init read.
   */
  protected void reset()
  {
  }

  /**
   * Accepts any root tag; subclasses reject the ones that are not theirs.
   */
  public void verifyDocumentType( String type ) throws InstantiationException
  {
  }

  /**
   * Root attributes that no subclass handles are ignored.
   */
  protected void parseDeploymentRootNodeValue( String name, String value ) throws InstantiationException
  {
  }

  /**
   * Text and comment nodes are skipped; an element that no subclass handles is an error.
   */
  protected void parseDeploymentMainNode( Node node ) throws InstantiationException
  {
    if ( node.getNodeName().startsWith( "#" ) )
    {
      return;
    }
    throw new InstantiationException( "Unknown tag in " + getName() + ": <" + node.getNodeName() + ">" );
  }

  protected void postInit() throws InstantiationException
  {
  }

  protected void validate() throws InstantiationException
  {
  }

  /**
   * Path of the document's DTD on the class path, or null.
   */
  protected String getDTDPath()
  {
    return null;
  }

  /**
   * The text of the document URL, or null when the config has none yet.
   */
  public String getName()
  {
    return url == null ? null : url.toString();
  }

  public URL getURL()
  {
    return url;
  }

  public void setURL( URL url )
  {
    this.url = url;
  }

  /**
   * Named values that parsing stores for the rest of the server.
   */
  public Map getAttributes()
  {
    return attributes;
  }

  /**
   * Writes the whole document, as store saves it.
   */
  protected abstract void writeConfig( PrintWriter out ) throws IOException;

  /**
   * Writes writeConfig's output, in UTF-8, to the file the URL names, creating its directories.
   * The text is built first, so a failure while writing it leaves the file as it was.
   */
  public void store() throws IOException, InstantiationException
  {
    if ( url == null )
    {
      throw new InstantiationException( "No URL to store " + getClass().getName() + " to" );
    }
    if ( !"file".equals( url.getProtocol() ) )
    {
      throw new IOException( "Cannot store to " + url + ": only file URLs can be written" );
    }

    StringWriter text = new StringWriter();
    PrintWriter out = new PrintWriter( text );
    writeConfig( out );
    out.flush();

    File file;
    try
    {
      file = new File( url.toURI().getPath() );
    }
    catch ( URISyntaxException e )
    {
      file = new File( url.getFile() );
    }
    IOUtils.makePath( file );
    Writer writer = new OutputStreamWriter( new FileOutputStream( file ), StandardCharsets.UTF_8 );
    try
    {
      writer.write( text.toString() );
    }
    finally
    {
      writer.close();
    }
  }
}
