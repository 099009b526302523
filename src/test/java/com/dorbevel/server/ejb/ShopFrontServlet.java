/*
 * Handles a GET that carries out one entity operation, chosen by the op parameter, inside a
 * UserTransaction, and prints either the result or the simple name of the exception that occurred.
 * doGet begins the transaction unless an "alone" parameter is present. It passes the request and
 * the two local homes looked up from java:comp/env to run, which uses op and the id, order, city
 * and amount parameters. An exception from run marks the transaction for rollback; afterwards the
 * transaction is committed only if it is still active. byCity returns sorted customer ids for a
 * city.
 */
package com.dorbevel.server.ejb;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 * Servlet of the web module of the shop application of EntityApplication: runs the operation op
 * on the customer and order entities (through the local homes of its ejb-local-refs) in a
 * transaction of its own (outside any with the parameter alone), and answers with its result, or
 * the name of the exception it threw (and rolls back).
 */
public class ShopFrontServlet
  extends HttpServlet
{
  protected void doGet( HttpServletRequest request, HttpServletResponse response )
    throws IOException
  {
    String result;
    try
    {
      Context context = new InitialContext();
      UserTransaction transaction = (UserTransaction) context.lookup( "java:comp/UserTransaction" );
      // With "alone" present, no transaction is begun here, and the operation runs outside one
      // unless a component starts its own.
      boolean alone = request.getParameter( "alone" ) != null;
      if ( !alone )
        transaction.begin();
      try
      {
        result = run( request, (CustomerLocalHome) context.lookup( "java:comp/env/ejb/Customer" ),
                      (OrderLocalHome) context.lookup( "java:comp/env/ejb/Order" ) );
      }
      catch ( Exception e )
      {
        // The exception's simple name becomes the response; a missing op, for example, gives
        // "NullPointerException", and a missing amount for "order" gives "NumberFormatException".
        result = e.getClass().getSimpleName();
        if ( !alone )
          transaction.setRollbackOnly();
      }
      // After a failure the status is marked rollback-only, not active, so rollback is called. In
      // "alone" mode the status is normally not active, so neither commit nor rollback is called.
      if ( transaction.getStatus() == Status.STATUS_ACTIVE )
        transaction.commit();
      else if ( !alone )
        transaction.rollback();
    }
    catch ( Exception e )
    {
      // Catches failures of the lookups, the begin, or the commit and rollback themselves; a
      // commit that fails reports the commit exception's name in place of the operation's result.
      result = e.getClass().getSimpleName();
    }
    response.getWriter().print( result );
  }

  private static String run( HttpServletRequest request, CustomerLocalHome customers, OrderLocalHome orders )
    throws Exception
  {
    String op = request.getParameter( "op" );
    String id = request.getParameter( "id" );
    String order = request.getParameter( "order" );

    // Operations that change state fall through to the final "ok"; only the query operations
    // return their own text.
    if ( op.equals( "create" ) )
      customers.create( id, request.getParameter( "city" ) );
    else if ( op.equals( "city" ) )
      return customers.findByPrimaryKey( id ).getCity();
    else if ( op.equals( "move" ) )
      customers.findByPrimaryKey( id ).setCity( request.getParameter( "city" ) );
    else if ( op.equals( "remove" ) )
      customers.findByPrimaryKey( id ).remove();
    else if ( op.equals( "byCity" ) )
      return byCity( customers, request.getParameter( "city" ) );
    else if ( op.equals( "moveAndFind" ) )
    {
      customers.findByPrimaryKey( id ).setCity( request.getParameter( "city" ) );
      return byCity( customers, request.getParameter( "city" ) );
    }
    else if ( op.equals( "order" ) )
      orders.create( order, Integer.parseInt( request.getParameter( "amount" ) ) );
    else if ( op.equals( "selectAmount" ) )
      return String.valueOf( orders.findByPrimaryKey( order ).selectedAmount() );
    else if ( op.equals( "dropOrder" ) )
      orders.findByPrimaryKey( order ).remove();
    else if ( op.equals( "assign" ) )
      orders.findByPrimaryKey( order ).setCustomer( id == null ? null : customers.findByPrimaryKey( id ) );
    else if ( op.equals( "add" ) )
      customers.findByPrimaryKey( id ).getOrders().add( orders.findByPrimaryKey( order ) );
    else if ( op.equals( "detach" ) )
      customers.findByPrimaryKey( id ).getOrders().remove( orders.findByPrimaryKey( order ) );
    else if ( op.equals( "orders" ) )
    {
      Collection lines = new ArrayList();
      for ( Iterator i = customers.findByPrimaryKey( id ).getOrders().iterator(); i.hasNext(); )
      {
        OrderLocal each = (OrderLocal) i.next();
        // Each line is id:amount:customerId. For example, an order o1 with amount 5 belonging to
        // c1 gives "o1:5:c1"; an order with no customer would fail on getCustomer().getId().
        lines.add( each.getId() + ":" + each.getAmount() + ":" + each.getCustomer().getId() );
      }
      // Sorted, so the text does not depend on the order in which the relationship collection
      // returns its members.
      Collections.sort( (List) lines );
      return lines.toString();
    }
    return "ok";
  }

  private static String byCity( CustomerLocalHome customers, String city )
    throws Exception
  {
    List ids = new ArrayList();
    for ( Iterator i = customers.findByCity( city ).iterator(); i.hasNext(); )
      ids.add( ( (CustomerLocal) i.next() ).getId() );
    // The ids are sorted for the same reason: the finder's result order is not fixed, and sorting
    // keeps the response comparable.
    Collections.sort( ids );
    return ids.toString();
  }
}
