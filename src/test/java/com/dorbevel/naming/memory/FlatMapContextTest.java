/*
 * Checks FlatMapContext, which resolves slash-separated names through the keys of its map and
 * through Context values bound in it. The root map holds a nested FlatMapContext under env, whose
 * own key is jdbc/DS. Lookups, a flat one-component name, listings, and the rise and fall of a
 * directory made by binding a/b are traced step by step.
 */
package com.dorbevel.naming.memory;

import static com.dorbevel.naming.archive.ArchiveContextTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.naming.FlatNameParser;

import java.util.HashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;

import org.junit.Test;

public class FlatMapContextTest
{
  @Test
  public void namesResolveThroughBoundContextsAndKeyPrefixes() throws Exception
  {
    Map env = new HashMap();
    env.put( "jdbc/DS", "ds" );
    Map values = new HashMap();
    values.put( "env", new FlatMapContext( env ) );
    values.put( "UserTransaction", "ut" );
    Context ctx = new FlatMapContext( values );

    // env is resolved in the root map, then jdbc/DS as a key of the nested context.
    assertEquals( "ds", ctx.lookup( "env/jdbc/DS" ) );
    // jdbc has no key of its own; looking it up gives a context over the jdbc/ prefix, where DS
    // resolves.
    assertEquals( "ds", ( (Context) ctx.lookup( "env/jdbc" ) ).lookup( "DS" ) );

    // a flat name is one component, so slashes stay part of it
    Name name = FlatNameParser.getInstance().parse( "env/jdbc/DS" );
    assertEquals( 1, name.size() );
    assertEquals( "ds", ctx.lookup( name ) );
    assertEquals( 0, FlatNameParser.getInstance().parse( "" ).size() );

    // Binding a/b makes a show up as a context in the listing; unbinding its only key below makes
    // a unknown again.
    ctx.bind( "a/b", "x" );
    assertEquals( "{UserTransaction=java.lang.String, a=javax.naming.Context, "
                  + "env=javax.naming.Context}", names( ctx.list( "" ) ).toString() );
    // Listing env shows the jdbc prefix as a context, not the full key jdbc/DS.
    assertEquals( "{jdbc=javax.naming.Context}", names( ctx.list( "env" ) ).toString() );
    assertTrue( ctx.lookup( "a" ) instanceof Context );

    ctx.unbind( "a/b" );
    try
    {
      ctx.lookup( "a" );
      fail( "a still bound" );
    }
    catch( NameNotFoundException e )
    {
    }
  }
}
