/*
 * Each test writes small archives into a temp directory and opens one through
 * AssemblerLauncher.main, or builds a single panel directly. It changes a value through Swing
 * components on the event thread, then checks the saved archive or the edited descriptor object.
 * waitForAssembler polls the open windows for an assembler of the wanted class that shows a
 * document, and find walks a component tree for the first component of a type;
 * AssemblerLauncherDeployTest uses find as well. tearDown disposes every window and empties the
 * temp directory, so one test's assemblers are not found by the next.
 */
package com.dorbevel.client.assembler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbevel.client.clientassembler.ClientAssembler;
import com.dorbevel.client.connectorassembler.ConnectorAssembler;
import com.dorbevel.client.earassembler.AddModuleAction;
import com.dorbevel.client.earassembler.EARAssembler;
import com.dorbevel.client.ejbassembler.BeanMethodPanel;
import com.dorbevel.client.ejbassembler.EJBAssembler;
import com.dorbevel.client.ejbassembler.MessageDrivenBeanPanel;
import com.dorbevel.client.ejbdeployer.FieldDeploymentPanel;
import com.dorbevel.client.taglibassembler.TaglibAssembler;
import com.dorbevel.client.webappassembler.WebAppAssembler;
import com.dorbevel.gui.Dialogs;
import com.dorbevel.naming.ContextUtils;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The assembler launcher opens each kind of archive in its assembler, whose changes are saved
 * into the archive (runs under a display, e.g. Xvfb; skipped without one).
 */
public class AssemblerLauncherTest
{
  /**
   * EJB_JAR names this interface as both the remote interface and the bean class; its greet method
   * is the one whose transaction attribute a test changes.
   */
  public interface Hello
    extends javax.ejb.EJBObject
  {
    String greet( String who )
      throws java.rmi.RemoteException;
  }

  /**
   * The home interface of the Hello session bean declared in EJB_JAR.
   */
  public interface HelloHome
    extends javax.ejb.EJBHome
  {
    Hello create()
      throws javax.ejb.CreateException, java.rmi.RemoteException;
  }

  /**
   * A stateless bean whose methods all start as Required through the wildcard method name "*".
   */
  private static final String EJB_JAR =
    "<?xml version=\"1.0\"?>\n<ejb-jar><enterprise-beans><session><ejb-name>Hello</ejb-name>"
    + "<home>" + HelloHome.class.getName() + "</home><remote>" + Hello.class.getName() + "</remote>"
    + "<ejb-class>" + Hello.class.getName() + "</ejb-class><session-type>Stateless</session-type>"
    + "<transaction-type>Container</transaction-type></session></enterprise-beans>"
    + "<assembly-descriptor><container-transaction><method><ejb-name>Hello</ejb-name><method-name>*</method-name></method>"
    + "<trans-attribute>Required</trans-attribute></container-transaction></assembly-descriptor></ejb-jar>";

  /**
   * Stays null when the display assumption fails in setUp, and tearDown checks for that.
   */
  private File dir;

  @Before
  public void setUp()
    throws Exception
  {
    Assume.assumeTrue( "no display", Dialogs.hasDisplay() );
    dir = Files.createTempDirectory( "assembler" ).toFile();
  }

  @After
  public void tearDown()
  {
    // Every window is disposed, including the assemblers this test opened, so later polling sees
    // only windows that later tests show.
    Window[] windows = Window.getWindows();

    for( int i = 0; i < windows.length; i++ )
    {
      windows[i].dispose();
    }
    if( dir != null )
    {
      ContextUtils.cleanCache();
      // Deletes only the files directly inside dir, which is all that zip creates; dir.delete
      // succeeds only if nothing else is left in it.
      File[] files = dir.listFiles();
      for( int i = 0; i < files.length; i++ )
      {
        files[i].delete();
      }
      dir.delete();
    }
  }

  /**
   * entries alternates names and contents, as {name, text, name, text}; an odd length throws at
   * entries[i + 1]. Text is written in the platform default charset.
   */
  private File zip( String name, String[] entries )
    throws Exception
  {
    File file = new File( dir, name );
    ZipOutputStream out = new ZipOutputStream( new FileOutputStream( file ) );

    for( int i = 0; i < entries.length; i += 2 )
    {
      out.putNextEntry( new ZipEntry( entries[i] ) );
      out.write( entries[i + 1].getBytes() );
    }
    out.close();
    return file;
  }

  private static String read( File file, String entry )
    throws Exception
  {
    ZipFile zip = new ZipFile( file );

    try
    {
      // Returns null for a missing entry instead of throwing, which
      // addedEJBJarIsListedInTheSavedApplication checks with assertNotNull.
      return zip.getEntry( entry ) == null ? null : new String( zip.getInputStream( zip.getEntry( entry ) ).readAllBytes() );
    }
    finally
    {
      zip.close();
    }
  }

  /**
   * The shown assembler of the type, once it has a document.
   */
  private static Assembler waitForAssembler( Class type )
    throws Exception
  {
    // 200 polls with 50 ms pauses, about 10 seconds; a window without a selected frame, which has
    // no document yet, is passed over.
    for( int i = 0; i < 200; i++ )
    {
      Window[] windows = Window.getWindows();

      for( int j = 0; j < windows.length; j++ )
      {
        if( type.isInstance( windows[j] ) && windows[j].isShowing() && ( (Assembler) windows[j] ).getSelectedFrame() != null )
        {
          return (Assembler) windows[j];
        }
      }
      Thread.sleep( 50 );
    }
    // An AssertionError, so a missing assembler fails the test rather than erroring it.
    throw new AssertionError( "no " + type.getName() + " opened" );
  }

  private static void launch( File file )
    throws Exception
  {
    // The launcher runs in this JVM, so the windows it opens show up in Window.getWindows here.
    AssemblerLauncher.main( new String[] { file.getPath() } );
  }

  @Test
  public void transactionAttributeOfABeanMethodIsSavedIntoTheJar()
    throws Exception
  {
    File jar = zip( "app-ejb.jar", new String[] { "META-INF/ejb-jar.xml", EJB_JAR } );
    launch( jar );
    final AssemblerDocumentFrame frame = (AssemblerDocumentFrame) waitForAssembler( EJBAssembler.class ).getSelectedFrame();
    final Object[] methods = new Object[1];

    // An assertion that fails inside reaches the test wrapped in the InvocationTargetException
    // thrown by invokeAndWait.
    SwingUtilities.invokeAndWait( new Runnable()
    {
      public void run()
      {
        // jar > Beans > Hello > Remote methods > greet
        TreeNode root = (TreeNode) frame.getTree().getModel().getRoot();
        TreeNode remote = root.getChildAt( 0 ).getChildAt( 0 ).getChildAt( 1 );
        assertEquals( "Remote methods", remote.toString() );
        TreeNode greet = null;
        // The last child whose label starts with "greet" wins; when none does, greet stays null
        // and getComponent receives null.
        for( int i = 0; i < remote.getChildCount(); i++ )
        {
          greet = remote.getChildAt( i ).toString().startsWith( "greet" ) ? remote.getChildAt( i ) : greet;
        }
        // getComponent gives the editor panel for a tree node, and the first combo box in that
        // panel holds the transaction attribute.
        BeanMethodPanel panel = (BeanMethodPanel) frame.getComponent( greet );
        JComboBox box = (JComboBox) find( panel, JComboBox.class );
        assertEquals( "Required", box.getSelectedItem() );
        box.setSelectedItem( "RequiresNew" );
        try
        {
          // Writes the descriptor back into the jar; the checked exception is wrapped because
          // Runnable.run cannot throw it.
          frame.save();
        }
        catch( Exception e )
        {
          throw new RuntimeException( e );
        }
      }
    } );
    // (?s) lets the dot match newlines, and the pattern requires greet's method-name to come
    // before RequiresNew.
    String descriptor = read( jar, "META-INF/ejb-jar.xml" );
    assertTrue( descriptor, descriptor.matches( "(?s).*<method-name>greet</method-name>.*<trans-attribute>RequiresNew</trans-attribute>.*" ) );
  }

  @Test
  public void editedMessageSelectorIsSetOnTheBean()
    throws Exception
  {
    // The descriptor is built directly, with no archive or window, and the panel edits it.
    final MessageDrivenBeanDescriptor bean = new MessageDrivenBeanDescriptor( null );
    bean.setMessageSelector( "kind = 'a'" );

    SwingUtilities.invokeAndWait( new Runnable()
    {
      public void run()
      {
        // The panel's component 1 is a container whose second child holds the selector text field.
        Component[] fields = ( (Container) new MessageDrivenBeanPanel( bean ).getComponent( 1 ) ).getComponents();
        JTextField field = (JTextField) find( fields[1], JTextField.class );
        assertEquals( "kind = 'a'", field.getText() );
        field.setText( "kind = 'b'" );
        // postActionEvent fires the field's action listeners as pressing Enter does, and the bean
        // is checked only after that.
        field.postActionEvent();
      }
    } );
    assertEquals( "kind = 'b'", bean.getMessageSelector() );
  }

  /**
   * A container-managed field of a bean class may be persisted by its properties or its fields.
   */
  @Test
  public void fieldOfABeanClassMayBePersistedByPropertiesOrFields()
    throws Exception
  {
    // The field's type is the class java.awt.Dimension, and the test expects the Properties and
    // Fields choices to be enabled for it.
    final ContainerManagedField field = new ContainerManagedField( null, null, "size" );
    field.setType( java.awt.Dimension.class );
    // A one-element array, so the Runnable can hand its result back to the test thread.
    final String[] enabled = new String[1];

    SwingUtilities.invokeAndWait( new Runnable()
    {
      public void run()
      {
        // The panel's component 2 holds the persistence radio buttons; the labels of the enabled
        // ones are collected in their order, each followed by ";".
        Component[] buttons = ( (Container) new FieldDeploymentPanel( field, null ).getComponent( 2 ) ).getComponents();
        enabled[0] = "";
        for( int i = 0; i < buttons.length; i++ )
        {
          if( buttons[i] instanceof JRadioButton && buttons[i].isEnabled() )
          {
            enabled[0] += ( (JRadioButton) buttons[i] ).getText() + ";";
          }
        }
      }
    } );
    assertEquals( "Dont persist;One to one;Properties;Fields;", enabled[0] );
  }

  /**
   * Depth first and pre-order: it checks the component itself, then each child in turn, and
   * returns the first match or null. A component that is not a Container has no children.
   */
  static Component find( Component component, Class type )
  {
    if( type.isInstance( component ) )
    {
      return component;
    }
    Component[] children = component instanceof Container ? ( (Container) component ).getComponents() : new Component[0];
    for( int i = 0; i < children.length; i++ )
    {
      Component found = find( children[i], type );

      if( found != null )
      {
        return found;
      }
    }
    return null;
  }

  @Test
  public void eachKindOfArchiveOpensInItsAssembler()
    throws Exception
  {
    // Each archive carries the descriptor and suffix of its kind, and each wait fails the test if
    // the matching assembler does not show within about 10 s.
    launch( zip( "app.ear", new String[] { "META-INF/application.xml", "<application><display-name>A</display-name></application>" } ) );
    waitForAssembler( EARAssembler.class );
    launch( zip( "web.war", new String[] { "WEB-INF/web.xml", "<web-app><display-name>W</display-name></web-app>" } ) );
    waitForAssembler( WebAppAssembler.class );
    launch( zip( "client.jar", new String[] { "META-INF/application-client.xml", "<application-client><display-name>C</display-name></application-client>" } ) );
    waitForAssembler( ClientAssembler.class );
    launch( zip( "adapter.rar", new String[] { "META-INF/ra.xml", "<connector><display-name>R</display-name></connector>" } ) );
    waitForAssembler( ConnectorAssembler.class );

    // no descriptor and an unknown suffix: the launcher asks for the kind
    final File other = zip( "other.zip", new String[] { "docs/x.txt", "x" } );
    // Dialogs.answer runs the launch and supplies "Tag-Library" to the dialog that asks for the
    // kind.
    Dialogs.answer( new Runnable()
    {
      public void run()
      {
        AssemblerLauncher.main( new String[] { other.getPath() } );
      }
    }, new Object[] { "Tag-Library" } );
    assertNotNull( waitForAssembler( TaglibAssembler.class ) );
  }

  /**
   * The labels of the root's children.
   */
  private static String children( AssemblerDocumentFrame frame )
  {
    // Joins the toString of each child with ", ", e.g. "greeting, retries, ejb/Hello".
    TreeNode root = (TreeNode) frame.getTree().getModel().getRoot();
    StringBuffer labels = new StringBuffer();

    for( int i = 0; i < root.getChildCount(); i++ )
    {
      labels.append( i == 0 ? "" : ", " ).append( root.getChildAt( i ) );
    }
    return labels.toString();
  }

  @Test
  public void addedEnvironmentEntryOfAClientIsSavedWithItsReferences()
    throws Exception
  {
    File jar = zip( "client.jar", new String[] { "META-INF/application-client.xml", "<application-client><display-name>C</display-name>"
      + "<env-entry><env-entry-name>greeting</env-entry-name><env-entry-type>java.lang.String</env-entry-type><env-entry-value>Hello</env-entry-value></env-entry>"
      + "<env-entry><env-entry-name>retries</env-entry-name><env-entry-type>java.lang.Integer</env-entry-type><env-entry-value>3</env-entry-value></env-entry>"
      + "<ejb-ref><ejb-ref-name>ejb/Hello</ejb-ref-name><ejb-ref-type>Session</ejb-ref-type><home>demo.HelloHome</home>"
      + "<remote>demo.Hello</remote></ejb-ref></application-client>" } );
    launch( jar );
    final AssemblerDocumentFrame frame = (AssemblerDocumentFrame) waitForAssembler( ClientAssembler.class ).getSelectedFrame();
    // The environment entries come first, in document order, and the EJB reference follows them.
    assertEquals( "greeting, retries, ejb/Hello", children( frame ) );

    // the root's "Add Environment Entry": its name, type and value
    Dialogs.answer( new Runnable()
    {
      public void run()
      {
        ( (JMenuItem) ( (ObjectTreeNode) frame.getTree().getModel().getRoot() ).getActionMenu( null ).getComponent( 0 ) ).doClick();
      }
    }, new Object[] { "timeout", "java.lang.Long", "30" } );
    // The new entry goes after the existing environment entries and before the reference.
    assertEquals( "greeting, retries, timeout, ejb/Hello", children( frame ) );
    save( frame );
    String descriptor = read( jar, "META-INF/application-client.xml" );
    // Name, type and value must appear in that order with only whitespace between them, and the
    // existing ejb-ref must still follow.
    assertTrue( descriptor, descriptor.matches( "(?s).*<env-entry-name>timeout</env-entry-name>\\s*<env-entry-type>java.lang.Long</env-entry-type>"
      + "\\s*<env-entry-value>30</env-entry-value>.*<ejb-ref-name>ejb/Hello</ejb-ref-name>.*<home>demo.HelloHome</home>.*" ) );
  }

  /**
   * Saves on the event thread and wraps a checked failure in a RuntimeException, because
   * Runnable.run cannot throw it.
   */
  private static void save( final AssemblerDocumentFrame frame )
    throws Exception
  {
    SwingUtilities.invokeAndWait( new Runnable()
    {
      public void run()
      {
        try
        {
          frame.save();
        }
        catch( Exception e )
        {
          throw new RuntimeException( e );
        }
      }
    } );
  }

  @Test
  public void addedEJBJarIsListedInTheSavedApplication()
    throws Exception
  {
    final File jar = zip( "app-ejb.jar", new String[] { "META-INF/ejb-jar.xml", EJB_JAR } );
    File ear = zip( "app.ear", new String[] { "META-INF/application.xml", "<application><display-name>A</display-name></application>" } );
    launch( ear );
    final EARAssembler assembler = (EARAssembler) waitForAssembler( EARAssembler.class );

    // the file, an archive (not a subdirectory), its name in the application
    Dialogs.answer( new Runnable()
    {
      public void run()
      {
        // The action runs directly with a null event, and its dialogs take the three answers in
        // order.
        new AddModuleAction( AddModuleAction.TYPE_EJB, "Add EJB-Jar", assembler, false ).actionPerformed( null );
      }
    }, new Object[] { jar, Integer.valueOf( JOptionPane.NO_OPTION ), "app-ejb.jar" } );
    save( (AssemblerDocumentFrame) assembler.getSelectedFrame() );
    String application = read( ear, "META-INF/application.xml" );
    // application.xml must list the module under the name given in the last answer.
    assertTrue( application, application.matches( "(?s).*<ejb>app-ejb.jar</ejb>.*" ) );
    // The jar itself must have been copied into the EAR under that name, since read returns null
    // for a missing entry.
    assertNotNull( read( ear, "app-ejb.jar" ) );
  }
}
