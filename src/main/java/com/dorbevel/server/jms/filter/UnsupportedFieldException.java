package com.dorbevel.server.jms.filter;

/**
 * The field belongs to the message format but cannot be read by a query.
 */
class UnsupportedFieldException extends GeneralException
{
  UnsupportedFieldException( String message )
  {
    super( message );
  }
}
