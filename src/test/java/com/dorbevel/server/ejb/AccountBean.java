/*
 * Bean-managed persistence for one account row, where each lifecycle callback runs one SQL
 * statement. select and update each take a new connection from the jdbc/shop data source and close
 * it in finally. Before running, they swap the marker " T " in the statement for the table name in
 * the env-entry. The fields owner and balance carry the row between ejbLoad and ejbStore, and
 * ejbLoad takes owner from the context's primary key. SQL and naming failures are rethrown as
 * EJBException.
 */
package com.dorbevel.server.ejb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.NoSuchEntityException;
import javax.ejb.ObjectNotFoundException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Bean-managed account: a row (owner, balance) of the table its env-entry "table" names, through
 * the data source of its resource-ref jdbc/shop.
 */
public class AccountBean
  implements EntityBean
{
  /**
   * Set by setEntityContext. ejbLoad reads the primary key through it.
   */
  private EntityContext context;
  private String owner;
  private int balance;

  public int getBalance()
  {
    return balance;
  }

  public void deposit( int amount )
  {
    // Only the field changes here; the row is written when the container calls ejbStore.
    balance += amount;
  }

  public String ejbCreate( String owner, int balance )
    throws CreateException
  {
    this.owner = owner;
    this.balance = balance;
    // The fields are set before this check because update binds them. An existing owner ends
    // creation before any insert.
    if ( !select( "select owner from T where owner = ?", owner ).isEmpty() )
      throw new DuplicateKeyException( owner );
    // This statement has two parameters, so update binds balance first and owner second.
    update( "insert into T (balance, owner) values (?, ?)" );
    return owner;
  }

  public void ejbPostCreate( String owner, int balance )
  {
  }

  public String ejbFindByPrimaryKey( String owner )
    throws ObjectNotFoundException
  {
    if ( select( "select owner from T where owner = ?", owner ).isEmpty() )
      throw new ObjectNotFoundException( owner );
    return owner;
  }

  public Collection ejbFindRich( int minimum )
  {
    // The owners returned are the primary keys of the matching accounts, sorted by owner.
    return select( "select owner from T where balance >= ? order by owner", Integer.valueOf( minimum ) );
  }

  public void ejbLoad()
  {
    // The instance's fields may still hold another entity, so owner is taken from the primary key
    // first.
    owner = (String) context.getPrimaryKey();
    Collection balances = select( "select balance from T where owner = ?", owner );
    if ( balances.isEmpty() )
      throw new NoSuchEntityException( owner );
    // The column's object is read through Number, so any numeric type the driver returns works.
    balance = ( (Number) balances.iterator().next() ).intValue();
  }

  public void ejbStore()
  {
    // There are two parameters here, bound as balance then owner, which matches the order of the
    // SQL.
    update( "update T set balance = ? where owner = ?" );
  }

  public void ejbRemove()
  {
    // There is one parameter here, so only owner is bound.
    update( "delete from T where owner = ?" );
  }

  /**
   * The first column of the rows the statement (on the table of the env-entry) selects.
   */
  private Collection select( String sql, Object parameter )
  {
    try
    {
      Connection connection = connect();
      try
      {
        // Only " T " with a space on each side is replaced. For example, "from T where" becomes
        // "from ENT_ACCOUNT_x where" when the env-entry holds ENT_ACCOUNT_x.
        PreparedStatement statement = connection.prepareStatement( sql.replace( " T ", " " + table() + " " ) );
        statement.setObject( 1, parameter );
        ResultSet rows = statement.executeQuery();
        Collection values = new ArrayList();
        while ( rows.next() )
          values.add( rows.getObject( 1 ) );
        return values;
      }
      finally
      {
        connection.close();
      }
    }
    catch ( SQLException | NamingException e )
    {
      throw new EJBException( e );
    }
  }

  /**
   * Runs the statement with the balance (when it takes two parameters) and the owner.
   */
  private void update( String sql )
  {
    try
    {
      Connection connection = connect();
      try
      {
        PreparedStatement statement = connection.prepareStatement( sql.replace( " T ", " " + table() + " " ) );
        int i = 1;
        // The parameter count decides the binding: insert and update have 2 and get balance then
        // owner, while delete has 1 and gets only owner.
        if ( statement.getParameterMetaData().getParameterCount() == 2 )
          statement.setInt( i++, balance );
        statement.setString( i, owner );
        statement.executeUpdate();
      }
      finally
      {
        connection.close();
      }
    }
    catch ( SQLException | NamingException e )
    {
      throw new EJBException( e );
    }
  }

  private static Connection connect()
    throws NamingException, SQLException
  {
    return ( (DataSource) new InitialContext().lookup( "java:comp/env/jdbc/shop" ) ).getConnection();
  }

  private static String table()
    throws NamingException
  {
    // The env-entry table is looked up under java:comp/env, the same place as the data source.
    return (String) ( (Context) new InitialContext().lookup( "java:comp/env" ) ).lookup( "table" );
  }

  public void setEntityContext( EntityContext context )
  {
    this.context = context;
  }

  public void unsetEntityContext()
  {
    context = null;
  }

  public void ejbActivate()
  {
  }

  public void ejbPassivate()
  {
  }
}
