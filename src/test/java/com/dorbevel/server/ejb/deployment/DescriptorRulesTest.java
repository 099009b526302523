/*
 * Tests the descriptor pieces that can be built from a lone XML element: method elements, EJB and
 * resource references, queries, and commit options. Most tests parse a small snippet with `parse`
 * and then ask the built object a question. Rejection cases go through `parsing`, which wraps each
 * constructor in a Runnable. `assertInvalid` runs that Runnable and checks which spec section the
 * assembly error names.
 */
package com.dorbevel.server.ejb.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Node;

/**
 * The rules of the parts of the EJB descriptors that stand on their own: which methods a
 * &lt;method&gt; names, references, queries and commit options.
 */
public class DescriptorRulesTest
{
  /**
   * Two overloads of buy plus sell, so a method element can be told apart when it matches by name
   * only and when it matches by name and parameter types.
   */
  public interface Shop
  {
    void buy( String item, int count );

    void buy( String item );

    void sell( String item );
  }

  /**
   * Encodes the snippet as UTF-8 and returns its root element, which is what each descriptor
   * constructor here takes.
   */
  private static Node parse( String xml ) throws Exception
  {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) ).getDocumentElement();
  }

  /**
   * Looks up a public method of Shop by name and exact parameter types; a missing method fails the
   * test with NoSuchMethodException.
   */
  private static Method method( String name, Class[] parameters ) throws Exception
  {
    return Shop.class.getMethod( name, parameters );
  }

  /**
   * Passes only if running the parse throws a RuntimeException whose cause is an
   * InvalidEJBAssemblyException for the given spec section.
   */
  private static void assertInvalid( String section, Runnable parse )
  {
    try
    {
      parse.run();
      // fail throws an AssertionError, which is not a RuntimeException, so it escapes the catch
      // below and a snippet that parses fails the test.
      fail( "accepted" );
    }
    catch ( RuntimeException e )
    {
      assertTrue( String.valueOf( e.getCause() ), e.getCause() instanceof InvalidEJBAssemblyException );
      assertEquals( section, ( (InvalidEJBAssemblyException) e.getCause() ).getSpecSection() );
    }
  }

  /**
   * Runnable.run cannot throw checked exceptions, so every failure is wrapped in a
   * RuntimeException and assertInvalid unwraps it through getCause. The kind picks the type built:
   * 0 for a method element, 1 for an EJB reference, 2 for a resource reference, anything else for
   * a query of bean Shop.
   */
  private static Runnable parsing( final String xml, final int kind )
  {
    return new Runnable()
    {
      public void run()
      {
        try
        {
          Node node = parse( xml );
          if ( kind == 0 )
            new MethodDescriptor( node );
          else if ( kind == 1 )
            new EJBReference( node, false );
          else if ( kind == 2 )
            new ResourceReference( node, false );
          else
            new EJBQuery( "Shop", node );
        }
        catch ( Exception e )
        {
          throw new RuntimeException( e );
        }
      }
    };
  }

  @Test
  public void aMethodElementNamesMethodsMoreClosely() throws Exception
  {
    Method buyTwo = method( "buy", new Class[] { String.class, Integer.TYPE } );
    Method buyOne = method( "buy", new Class[] { String.class } );
    String start = "<method><ejb-name>Shop</ejb-name>";

    MethodDescriptor any = new MethodDescriptor( parse( start + "<method-name>*</method-name></method>" ) );
    MethodDescriptor named = new MethodDescriptor( parse( start + "<method-name>buy</method-name></method>" ) );
    MethodDescriptor exact = new MethodDescriptor( parse( start + "<method-intf>Remote</method-intf><method-name>buy</method-name>"
      + "<method-params><method-param>java.lang.String</method-param><method-param>int</method-param></method-params></method>" ) );

    // implies returns a rank, with 0 meaning no match and a higher number meaning a more specific
    // match. A bare * matches any method of the named bean through any interface, even the local
    // home, and ranks 1; another bean name gives 0.
    assertEquals( 1, any.implies( "Shop", buyOne, MethodDescriptor.LOCAL_HOME ) );
    assertEquals( 0, any.implies( "Store", buyOne, MethodDescriptor.REMOTE ) );
    // A method-name without parameters matches every overload of that name (rank 2) and no other
    // name.
    assertEquals( 2, named.implies( "Shop", buyOne, MethodDescriptor.REMOTE ) );
    assertEquals( 0, named.implies( "Shop", method( "sell", new Class[] { String.class } ), MethodDescriptor.REMOTE ) );
    // Name plus parameter list ranks 3, but only for the overload whose types are exactly String,
    // int; buy(String) gives 0.
    assertEquals( 3, exact.implies( "Shop", buyTwo, MethodDescriptor.REMOTE ) );
    assertEquals( 0, exact.implies( "Shop", buyOne, MethodDescriptor.REMOTE ) );
    // method-intf Remote: the same method called through the local interface is not named
    assertEquals( 0, exact.implies( "Shop", buyTwo, MethodDescriptor.LOCAL ) );
  }

  @Test
  public void aMethodElementNeedsABeanAndAKnownInterface() throws Exception
  {
    // A method element with no ejb-name, and one whose method-intf is not a known interface name,
    // must both fail under section 22.5.
    assertInvalid( "22.5", parsing( "<method><method-name>buy</method-name></method>", 0 ) );
    assertInvalid( "22.5", parsing( "<method><ejb-name>Shop</ejb-name><method-intf>Client</method-intf><method-name>buy</method-name></method>", 0 ) );
  }

  @Test
  public void referencesAreSessionsOrEntitiesAndResourcesSignOnByContainerOrApplication() throws Exception
  {
    // An ejb-ref-type other than the accepted kinds, and a res-auth value that is not an accepted
    // sign-on mode, must each fail with its own section.
    assertInvalid( "20.3.1.2", parsing( "<ejb-ref><ejb-ref-name>ejb/Shop</ejb-ref-name><ejb-ref-type>Bean</ejb-ref-type></ejb-ref>", 1 ) );
    assertInvalid( "20.4.1.2", parsing( "<resource-ref><res-ref-name>jdbc/Shop</res-ref-name><res-auth>Bean</res-auth></resource-ref>", 2 ) );
  }

  @Test
  public void aReferenceTriedTheOtherWayIsACopyAndReferencesSortByName() throws Exception
  {
    EJBReference shop = new EJBReference( parse( "<ejb-local-ref><ejb-ref-name>ejb/Shop</ejb-ref-name><local-home>ShopHome</local-home>"
      + "<local>Shop</local><ejb-link>shop.jar#Shop</ejb-link></ejb-local-ref>" ), true );
    // Changing the local flag on the clone must leave the original local, while the clone keeps
    // the parsed ejb-link.
    EJBReference reversed = (EJBReference) shop.clone();
    reversed.setLocal( false );
    assertTrue( shop.isLocal() );
    assertEquals( "shop.jar#Shop", reversed.getEJBLink() );

    List references = new ArrayList( Arrays.asList( new Object[] { shop, new EJBReference( "ejb/Account", "Entity", "AccountHome", "Account", false ) } ) );
    // References compare by name, so ejb/Account sorts before ejb/Shop regardless of insertion
    // order.
    Collections.sort( references );
    assertEquals( "ejb/Account", ( (EJBReference) references.get( 0 ) ).getName() );
  }

  @Test
  public void aQueryIsForTheMethodWithItsParameters() throws Exception
  {
    EJBQuery query = new EJBQuery( "Shop", parse( "<query><query-method><method-name>buy</method-name><method-params>"
      + "<method-param>java.lang.String</method-param></method-params></query-method><result-type-mapping>Remote</result-type-mapping>"
      + "<ejb-ql>SELECT OBJECT(s) FROM Shop s</ejb-ql></query>" ) );

    // isFor compares the method name and the full parameter type list, so buy(String) matches and
    // buy(String, int) does not.
    assertTrue( query.isFor( "Shop", method( "buy", new Class[] { String.class } ) ) );
    assertFalse( query.isFor( "Shop", method( "buy", new Class[] { String.class, Integer.TYPE } ) ) );
    // A result-type-mapping of Remote makes the query's results remote interfaces.
    assertTrue( query.getResultTypeRemotes() );
    // A query whose result-type-mapping is Both, and which also lacks ejb-ql, must fail under
    // section 22.5.
    assertInvalid( "22.5", parsing( "<query><query-method><method-name>buy</method-name></query-method>"
      + "<result-type-mapping>Both</result-type-mapping></query>", 3 ) );
  }

  @Test
  public void onlyCommitOptionsAAndDKeepStateBetweenTransactions() throws Exception
  {
    // With no option given there is no name and nothing is cached between transactions.
    assertFalse( new CommitOptionDescriptor().isCacheable() );
    assertNull( new CommitOptionDescriptor().getOptionName() );
    // The option letter is matched regardless of case, so "a" is accepted and cacheable.
    assertTrue( new CommitOptionDescriptor( "a" ).isCacheable() );
    assertFalse( new CommitOptionDescriptor( "B" ).isCacheable() );
    assertTrue( new CommitOptionDescriptor( "D" ).isCacheable() );
    // Option D is reported as number 4.
    assertEquals( 4, new CommitOptionDescriptor( "D" ).getOption() );
    try
    {
      // An unknown letter makes the constructor throw the checked InstantiationException rather
      // than an assembly error.
      new CommitOptionDescriptor( "E" );
      fail( "accepted commit option E" );
    }
    catch ( InstantiationException expected )
    {
    }
  }
}
