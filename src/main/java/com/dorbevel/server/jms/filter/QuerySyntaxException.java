package com.dorbevel.server.jms.filter;

/**
 * The selector text does not follow the grammar, or holds a literal that cannot be represented.
 */
class QuerySyntaxException extends GeneralException
{
  QuerySyntaxException( int position, String message )
  {
    super( "at position " + position + ": " + message );
  }

  QuerySyntaxException( String message )
  {
    super( message );
  }
}
