package com.dorbevel.server.jms.filter;

/**
 * A value met while evaluating a query on a message cannot be used where it stands, for example a
 * String property in arithmetic. The expression and every expression above it fail, so the query
 * does not select the message.
 */
class QueryTypeException extends GeneralException
{
  QueryTypeException( String message )
  {
    super( message );
  }
}
