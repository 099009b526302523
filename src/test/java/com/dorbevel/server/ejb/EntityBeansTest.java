package com.dorbevel.server.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorbevel.server.ServerResourceAdapterTest;
import com.dorbevel.server.RemoteMBeanClient;
import com.dorbevel.sql.OrionPooledDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.AccessLocalException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.ObjectNotFoundException;
import javax.management.ObjectName;
import javax.management.j2ee.statistics.CountStatistic;
import javax.management.j2ee.statistics.Stats;

import oracle.oc4j.admin.jmx.server.Oc4jMBeanServerFactory;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Entity beans of a deployed EAR (EntityApplication) on the PostgreSQL of this machine: the
 * container makes the tables of the container-managed ones, and creating, finding (by key and by
 * the EJB QL finder), updating, relating and removing entities change the rows; the bean-managed
 * one runs its own SQL in the container's transactions. The managed objects of the deployed parts
 * are seen through the remote MBean server.
 */
public class EntityBeansTest
{
  @ClassRule
  public static final EntityApplication application = new EntityApplication();

  private static List rows( String sql )
    throws Exception
  {
    return EntityApplication.rows( sql.replace( "ENT_CUSTOMER", application.table( "ENT_CUSTOMER" ) )
      .replace( "ENT_ORDER", application.table( "ENT_ORDER" ) ).replace( "ENT_ACCOUNT", application.table( "ENT_ACCOUNT" ) ) );
  }

  /**
   * Each container-managed entity got a table of its cmp-fields, the key declared primary; the Many
   * side of the relation has the column of the One side's key; no table is made for the relation.
   */
  @Test( timeout = 60000 )
  public void theContainerMakesTheTablesOfItsEntities()
    throws Exception
  {
    assertEquals( "[city|character varying, id|character varying]", columns( "ENT_CUSTOMER" ).toString() );
    assertEquals( "[amount|integer, customer|character varying, id|character varying]", columns( "ENT_ORDER" ).toString() );
    assertEquals( "[id]", EntityApplication.rows( "select k.column_name from information_schema.key_column_usage k, information_schema.table_constraints c"
      + " where c.constraint_name = k.constraint_name and c.constraint_type = 'PRIMARY KEY' and c.table_name = '"
      + application.table( "ENT_CUSTOMER" ).toLowerCase() + "'" ).toString() );
    assertEquals( "[]", EntityApplication.rows( "select table_name from information_schema.tables where table_name like 'customer%orders%'" ).toString() );
  }

  private static List columns( String table )
    throws Exception
  {
    return EntityApplication.rows( "select column_name, data_type from information_schema.columns where table_name = '"
      + application.table( table ).toLowerCase() + "' order by column_name" );
  }

  /**
   * A servlet of the application creates, finds, updates and removes customers through the local
   * home of its ejb-local-ref, as an anonymous caller; a second create of a key is refused.
   */
  @Test( timeout = 60000 )
  public void containerManagedEntitiesKeepTheirRows()
    throws Exception
  {
    assertEquals( "ok", application.front( "op=create&id=ann&city=Oslo" ) );
    assertEquals( "[ann|Oslo]", rows( "select id, city from ENT_CUSTOMER where id = 'ann'" ).toString() );
    assertEquals( "Oslo", application.front( "op=city&id=ann" ) );
    assertEquals( DuplicateKeyException.class.getSimpleName(), application.front( "op=create&id=ann&city=Rome" ) );

    assertEquals( "ok", application.front( "op=move&id=ann&city=Bergen" ) );
    assertEquals( "[ann|Bergen]", rows( "select id, city from ENT_CUSTOMER where id = 'ann'" ).toString() );

    assertEquals( "ok", application.front( "op=remove&id=ann" ) );
    assertEquals( "[]", rows( "select id from ENT_CUSTOMER where id = 'ann'" ).toString() );
    assertEquals( ObjectNotFoundException.class.getSimpleName(), application.front( "op=city&id=ann" ) );
  }

  /**
   * findByCity runs the SQL the EJB QL of the descriptor was translated to, and sees what was
   * changed before it in the same transaction (not yet written, as entities write at commit).
   */
  @Test( timeout = 60000 )
  public void theEjbQlFinderSelectsByItsQuery()
    throws Exception
  {
    application.front( "op=create&id=q1&city=Lima" );
    application.front( "op=create&id=q2&city=Lima" );
    application.front( "op=create&id=q3&city=Quito" );

    assertEquals( "[q1, q2]", application.front( "op=byCity&city=Lima" ) );
    assertEquals( "[q1, q3]", application.front( "op=moveAndFind&id=q1&city=Quito" ) );
    assertEquals( "[]", application.front( "op=byCity&city=Paris" ) );
  }

  /**
   * A single-value ejbSelect of a primitive int cmp-field answers the value of the row it selects.
   */
  @Test( timeout = 60000 )
  public void aSingleValueSelectMethodAnswersAPrimitiveCmpField()
    throws Exception
  {
    application.front( "op=order&order=s1&amount=7" );

    assertEquals( "7", application.front( "op=selectAmount&order=s1" ) );
  }

  /**
   * Without a user of the role the method permission names, an anonymous caller is refused.
   */
  @Test( timeout = 60000 )
  public void anAnonymousCallerOutsideAMethodsRolesIsRefused()
    throws Exception
  {
    application.front( "op=order&order=a1&amount=1" );

    assertEquals( AccessLocalException.class.getSimpleName(), application.front( "op=dropOrder&order=a1" ) );
    assertEquals( "[a1]", rows( "select id from ENT_ORDER where id = 'a1'" ).toString() );
  }

  /**
   * The relation is kept in the order rows' customer column: setting an order's customer and
   * adding an order to a customer's collection both set it, taking it out of the collection
   * clears it, and so does removing the customer.
   */
  @Test( timeout = 60000 )
  public void theOneToManyRelationIsKeptInTheManySidesRows()
    throws Exception
  {
    application.front( "op=create&id=r1&city=Oslo" );
    application.front( "op=create&id=r2&city=Oslo" );
    application.front( "op=order&order=o1&amount=10" );
    application.front( "op=order&order=o2&amount=20" );

    assertEquals( "ok", application.front( "op=assign&order=o1&id=r1" ) );
    assertEquals( "ok", application.front( "op=add&id=r1&order=o2" ) );
    assertEquals( "[o1:10:r1, o2:20:r1]", application.front( "op=orders&id=r1" ) );
    assertEquals( "[o1|r1, o2|r1]", rows( "select id, customer from ENT_ORDER where id like 'o%' order by id" ).toString() );

    assertEquals( "ok", application.front( "op=assign&order=o2&id=r2" ) );
    assertEquals( "[o1:10:r1]", application.front( "op=orders&id=r1" ) );
    assertEquals( "[o2:20:r2]", application.front( "op=orders&id=r2" ) );

    assertEquals( "ok", application.front( "op=detach&id=r1&order=o1" ) );
    assertEquals( "[]", application.front( "op=orders&id=r1" ) );

    assertEquals( "ok", application.front( "op=remove&id=r2" ) );
    assertEquals( "[o1|null, o2|null]", rows( "select id, customer from ENT_ORDER where id like 'o%' order by id" ).toString() );
  }

  /**
   * Two orders whose keys have one hash code ("Aa" and "BB") stay two entities when one
   * transaction reads both through their customer's orders.
   */
  @Test( timeout = 60000 )
  public void entitiesWhoseKeysShareAHashCodeStayApartInOneTransaction()
    throws Exception
  {
    application.front( "op=create&id=h1&city=Oslo" );
    application.front( "op=order&order=Aa&amount=1" );
    application.front( "op=order&order=BB&amount=2" );
    application.front( "op=assign&order=Aa&id=h1" );
    application.front( "op=assign&order=BB&id=h1" );

    assertEquals( "[Aa:1:h1, BB:2:h1]", application.front( "op=orders&id=h1" ) );
  }

  /**
   * A customer changed outside a transaction is stored at once; when its update fails, the
   * connection the store took goes back to the pool all the same.
   */
  @Test( timeout = 60000 )
  public void aFailedStoreOutsideATransactionReleasesItsConnection()
    throws Exception
  {
    application.front( "op=create&id=f1&city=Oslo" );
    EntityApplication.update( "alter table " + application.table( "ENT_CUSTOMER" ) + " add check (city <> 'Nowhere')" );
    OrionPooledDataSource pool = (OrionPooledDataSource) application.server.getDefaultApplication().getContext().lookup( "jdbc/test" );
    int used = pool.getUsedConnections();

    assertEquals( "ok", application.front( "op=move&id=f1&city=Bergen&alone=1" ) );
    assertEquals( "[f1|Bergen]", rows( "select id, city from ENT_CUSTOMER where id = 'f1'" ).toString() );
    assertEquals( "EJBException", application.front( "op=move&id=f1&city=Nowhere&alone=1" ) );
    assertEquals( used, pool.getUsedConnections() );
  }

  /**
   * The map the container keeps for a Map field (ORMap over the pairs a=1, b=2) clears before
   * it was read, an entry's setValue answers the value it replaced, and its key iterator's remove
   * removes the key just returned.
   */
  @Test( timeout = 60000 )
  public void aContainerKeptMapClearsSetsAndRemovesAsAMapDoes()
  {
    ORMap map = pairs();
    map.clear();
    assertEquals( "{}", map.toString() );

    map = pairs();
    assertEquals( Integer.valueOf( 1 ), ( (Map.Entry) map.entrySet().iterator().next() ).setValue( Integer.valueOf( 3 ) ) );
    assertEquals( "{a=3, b=2}", map.toString() );

    map = pairs();
    Iterator keys = map.keySet().iterator();
    assertEquals( "a", keys.next() );
    keys.remove();
    assertEquals( "{b=2}", map.toString() );
  }

  private static ORMap pairs()
  {
    return new ORMap()
    {
      public Object[] getObjects()
      {
        return new Object[] { "a", Integer.valueOf( 1 ), "b", Integer.valueOf( 2 ) };
      }

      public void persist( DataSourceConnection conn )
      {
      }

      public boolean isImmutable()
      {
        return false;
      }

      public void __setDirty( String fieldName )
      {
      }
    };
  }

  /**
   * A remote client creates, finds (by key and by its own finder), updates and removes accounts;
   * the bean's SQL runs in the container's transaction, and its DuplicateKeyException reaches the
   * client. The statistics of its managed object count the creates.
   */
  @Test( timeout = 60000 )
  public void beanManagedEntitiesRunTheirOwnSql()
    throws Exception
  {
    AccountHome home = (AccountHome) application.remoteContext().lookup( "Account" );
    long created = creates();
    Account bob = home.create( "bob", 10 );
    home.create( "eve", 100 );
    assertEquals( created + 2, creates() );
    bob.deposit( 5 );
    assertEquals( 15, home.findByPrimaryKey( "bob" ).getBalance() );
    assertEquals( "[bob|15, eve|100]", rows( "select owner, balance from ENT_ACCOUNT order by owner" ).toString() );
    assertEquals( "[15, 100]", balances( home.findRich( 12 ) ).toString() );

    try
    {
      home.create( "bob", 1 );
      fail( "created bob twice" );
    }
    catch ( DuplicateKeyException e )
    {
      // as the bean threw it
    }

    bob.remove();
    home.remove( "eve" );
    assertEquals( "[]", rows( "select owner from ENT_ACCOUNT" ).toString() );
    try
    {
      home.findByPrimaryKey( "bob" );
      fail( "found a removed account" );
    }
    catch ( ObjectNotFoundException e )
    {
      assertTrue( e.getMessage(), e.getMessage().contains( "bob" ) );
    }
  }

  /**
   * The creates the statistics of Account's managed object count.
   */
  private static long creates()
    throws Exception
  {
    Stats stats = (Stats) Oc4jMBeanServerFactory.getMBeanServer().getAttribute(
      new ObjectName( "oc4j:j2eeType=EntityBean,name=\"Account\",EJBModule=shop-ejb,J2EEApplication=ejbsamples,J2EEServer=standalone" ), "stats" );
    return ( (CountStatistic) stats.getStatistic( "CreateCount" ) ).getCount();
  }

  /**
   * Through the server's remote MBean server, with the resource adapter "recording" deployed into
   * the running server: each bean, module and resource has one managed object under its parent, by
   * its name.
   */
  @Test( timeout = 60000 )
  public void eachDeployedPartHasOneManagedObject()
    throws Exception
  {
    ServerResourceAdapterTest.deploy( application.rmiPort, new File( application.home, "recording.rar" ) );
    List lines = RemoteMBeanClient.run( application.rmiPort, new File( application.home, "client.out" ) );
    String in = ",J2EEApplication=ejbsamples,J2EEServer=standalone";
    String module = "oc4j:j2eeType=EJBModule,name=shop-ejb" + in;
    String jdbc = "oc4j:j2eeType=JDBCResource,name=\"test\",J2EEApplication=default,J2EEServer=standalone";
    assertEquals( "oc4j:j2eeType=J2EEServer,name=standalone deployedObjects=[oc4j:j2eeType=ResourceAdapterModule,name=recording,J2EEApplication=default,J2EEServer=standalone"
      + ", oc4j:j2eeType=AppClientModule,name=shop-client" + in + ", " + module + ", oc4j:j2eeType=WebModule,name=shop-web" + in
      + ", oc4j:j2eeType=J2EEApplication,name=default,J2EEServer=standalone, oc4j:j2eeType=J2EEApplication,name=ejbsamples,J2EEServer=standalone]", lines.get( 1 ) );
    assertEquals( "oc4j:j2eeType=J2EEServer,name=standalone resources=[" + jdbc + ", oc4j:j2eeType=JMSResource,name=\""
      + application.server.getJMSServer().getLocation() + "\",J2EEServer=standalone]", lines.get( 4 ) );
    String source = "oc4j:j2eeType=JDBCDataSource,name=\"jdbc/";
    String resource = "\",JDBCResource=\"test\",J2EEApplication=default,J2EEServer=standalone";
    assertEquals( jdbc + " jdbcDataSources=[" + source + "test" + resource + ", " + source + "testCore" + resource + ", " + source + "xa/testXA" + resource + "]", lines.get( 5 ) );
    in = "\",EJBModule=shop-ejb" + in;
    assertEquals( module + " ejbs=[oc4j:j2eeType=EntityBean,name=\"Account" + in + ", oc4j:j2eeType=EntityBean,name=\"Customer" + in
      + ", oc4j:j2eeType=EntityBean,name=\"Order" + in + ", oc4j:j2eeType=MessageDrivenBean,name=\"Recorder" + in + ", oc4j:j2eeType=MessageDrivenBean,name=\"TopicRecorder" + in + "]", lines.get( 8 ) );
  }

  private static List balances( Collection accounts )
    throws Exception
  {
    List balances = new ArrayList();
    for ( Iterator i = accounts.iterator(); i.hasNext(); )
      balances.add( Integer.valueOf( ( (Account) i.next() ).getBalance() ) );
    return balances;
  }
}
