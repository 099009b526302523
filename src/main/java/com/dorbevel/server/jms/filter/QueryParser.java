/*
 * Takes every token from QueryTokenizer up front, then descends recursively with the cursor m_next
 * over that list. binary handles the four left-associative levels in s_levels and hands off to
 * not, predicate and signed where the grammar is no plain binary chain. Leaves are built through
 * PFieldName and PConstant, which resolve against the owning Query. The checks condition, numeric,
 * textual and identifier are applied to each operand as it is joined, so type errors come out
 * while parsing and not while evaluating.
 */
package com.dorbevel.server.jms.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a JMS 1.1 selector into an expression tree, checking the operands' static types as it
 * goes. From the loosest binding: OR; AND; NOT; the comparisons, [NOT] BETWEEN, [NOT] IN,
 * [NOT] LIKE and IS [NOT] NULL, of which IN, LIKE and IS NULL take an identifier on their left;
 * + and -; * and /; the signs; literals, identifiers and parentheses.
 */
final class QueryParser
{
  /**
   * The left-associative binary operators by level, from the loosest.
   */
  private static final int[][] s_levels = { { PToken.OR }, { PToken.AND },
    { PToken.PLUS, PToken.MINUS }, { PToken.TIMES, PToken.DIVIDE } };

  /**
   * These index s_levels, whose rows must stay in this order; operand goes from OR to AND and from
   * SUM to PRODUCT by adding one.
   */
  private static final int OR = 0;
  private static final int AND = 1;
  private static final int SUM = 2;
  private static final int PRODUCT = 3;

  private final Query m_query;

  private final List m_tokens;

  /**
   * No shown call accepts EOF and next stops on it, so peek never reads past the end of the list.
   */
  private int m_next;

  QueryParser( Query query, String selector ) throws QuerySyntaxException
  {
    m_query = query;
    m_tokens = new QueryTokenizer( selector ).tokenize();
  }

  IBooleanExpression parse() throws QuerySyntaxException, QuerySemanticException
  {
    // The whole selector must be a condition: 'a + 1' parses but fails here, and trailing tokens
    // as in 'a = 1 b' fail below.
    Expression e = condition( binary( OR ) );
    if ( peek().m_token != PToken.EOF )
      throw unexpected( peek() );
    return (IBooleanExpression) e;
  }

  /**
   * Operands of the next tighter level joined by the operators of this level.
   */
  private Expression binary( int level ) throws QuerySyntaxException, QuerySemanticException
  {
    Expression e = operand( level );
    // Looping left to right makes 'a - b - c' group as ((a - b) - c).
    while ( isAt( level, peek() ) )
    {
      PToken op = next();
      Expression b = operand( level );
      // The OR and AND levels join conditions with LogicalExpression, while SUM and PRODUCT join
      // numbers with ArithmeticExpression.
      if ( level < SUM )
        e = new LogicalExpression( op, new Expression[] { condition( e ), condition( b ) } );
      else
        e = new ArithmeticExpression( op, new Expression[] { numeric( e, op ), numeric( b, op ) } );
    }
    return e;
  }

  private Expression operand( int level ) throws QuerySyntaxException, QuerySemanticException
  {
    // Operands of AND come from not, so NOT binds tighter than AND; operands of PRODUCT come from
    // signed; OR and SUM recurse to the next level.
    switch ( level )
    {
      case AND:
        return not();
      case PRODUCT:
        return signed();
      default:
        return binary( level + 1 );
    }
  }

  private static boolean isAt( int level, PToken t )
  {
    for ( int i = 0; i < s_levels[level].length; i++ )
      if ( s_levels[level][i] == t.m_token )
        return true;
    return false;
  }

  private Expression not() throws QuerySyntaxException, QuerySemanticException
  {
    if ( peek().m_token != PToken.NOT )
      return predicate();
    PToken op = next();
    // not recurses into itself, so NOT NOT a is accepted, provided a is a condition.
    return new LogicalExpression( op, new Expression[] { condition( not() ) } );
  }

  private Expression predicate() throws QuerySyntaxException, QuerySemanticException
  {
    // The left side is parsed as a sum before its operator is known; IN, LIKE and IS later demand
    // that it was a bare identifier, so 'a + 1 IN ('x')' fails.
    Expression left = sum();
    PToken op = peek();
    boolean not = false;
    // Here NOT is valid only before BETWEEN, IN or LIKE; IS NOT NULL reads its NOT after IS.
    if ( op.m_token == PToken.NOT )
    {
      next();
      not = true;
      op = peek();
      if ( op.m_token != PToken.BETWEEN && op.m_token != PToken.IN && op.m_token != PToken.LIKE )
        throw unexpected( op );
    }
    switch ( op.m_token )
    {
      case PToken.EQ:
      case PToken.NE:
        next();
        // = and <> take operands of any type, while the ordering comparisons below require
        // numbers.
        return new ComparisonExpression( op, left, sum() );
      case PToken.LT:
      case PToken.LE:
      case PToken.GT:
      case PToken.GE:
        next();
        return new ComparisonExpression( op, numeric( left, op ), numeric( sum(), op ) );
      case PToken.BETWEEN:
      {
        next();
        // The low bound is a sum, which stops at AND, so in 'x BETWEEN 1 AND 5' the AND is
        // consumed here as the separator and never reaches binary(AND).
        Expression low = numeric( sum(), op );
        expect( PToken.AND );
        return new BetweenExpression( numeric( left, op ), low, numeric( sum(), op ), not );
      }
      case PToken.IN:
      {
        next();
        expect( PToken.LPAREN );
        List values = new ArrayList();
        // At least one string is required, so 'x IN ()' fails in string().
        do
          values.add( string() );
        while ( accept( PToken.COMMA ) );
        expect( PToken.RPAREN );
        return new InExpression( textual( identifier( left, op ), op ), values, not );
      }
      case PToken.LIKE:
      {
        next();
        String pattern = string();
        String escape = accept( PToken.ESCAPE ) ? string() : null;
        return new LikeExpression( textual( identifier( left, op ), op ), pattern, escape, not );
      }
      case PToken.IS:
      {
        next();
        // A NOT before IS was already rejected, so the only NOT that IS takes is the one after it.
        not = accept( PToken.NOT );
        expect( PToken.NULL );
        return new NullTestExpression( identifier( left, op ), not );
      }
      default:
        return left;
    }
  }

  private Expression sum() throws QuerySyntaxException, QuerySemanticException
  {
    return binary( SUM );
  }

  private Expression signed() throws QuerySyntaxException, QuerySemanticException
  {
    if ( peek().m_token != PToken.PLUS && peek().m_token != PToken.MINUS )
      return primary();
    PToken op = next();
    // Signs nest, so '- - a' negates a negation, and each signed operand must not be BOOLEAN or
    // STRING.
    return new ArithmeticExpression( op, new Expression[] { numeric( signed(), op ) } );
  }

  private Expression primary() throws QuerySyntaxException, QuerySemanticException
  {
    PToken t = next();
    switch ( t.m_token )
    {
      case PToken.LPAREN:
      {
        // Parentheses restart at the OR level, so a logical or an arithmetic expression can be
        // grouped.
        Expression e = binary( OR );
        expect( PToken.RPAREN );
        return e;
      }
      case PToken.IDENT:
        return (Expression) new PFieldName( (PTokenIdent) t ).convert( m_query );
      case PToken.TRUE:
      case PToken.FALSE:
      case PToken.INT_CONST:
      case PToken.LONG_CONST:
      case PToken.FLOAT_CONST:
      case PToken.DOUBLE_CONST:
      case PToken.STRING_CONST:
        return (Expression) new PConstant( t ).convert( m_query );
      default:
        throw unexpected( t );
    }
  }

  private String string() throws QuerySyntaxException
  {
    PToken t = next();
    if ( t.m_token != PToken.STRING_CONST )
      throw new QuerySyntaxException( t.m_pos, "expected a string literal, found " + t );
    return ( (PTokenStringConst) t ).m_c;
  }

  private static Expression condition( Expression e ) throws QuerySemanticException
  {
    if ( !( e instanceof IBooleanExpression ) )
      throw Query.semanticError( "not a condition: " + e );
    return e;
  }

  private static Expression numeric( Expression e, PToken op ) throws QuerySemanticException
  {
    // DYNAMIC passes because a property's type is known only per message; only operands statically
    // BOOLEAN or STRING are refused.
    int type = e.getType();
    if ( type == FormatField.BOOLEAN || type == FormatField.STRING )
      throw Query.semanticError( op + " needs a number, found " + e );
    return e;
  }

  private static Expression textual( Expression e, PToken op ) throws QuerySemanticException
  {
    // Only STRING and DYNAMIC pass, so a numeric field such as JMSPriority cannot take IN or LIKE.
    if ( e.getType() != FormatField.STRING && e.getType() != FormatField.DYNAMIC )
      throw Query.semanticError( op + " needs a string, found " + e );
    return e;
  }

  private static Expression identifier( Expression e, PToken op ) throws QuerySyntaxException
  {
    if ( !( e instanceof FieldName ) )
      throw new QuerySyntaxException( op.m_pos, op + " needs an identifier on its left, found " + e );
    return e;
  }

  private PToken peek()
  {
    return (PToken) m_tokens.get( m_next );
  }

  /**
   * The EOF token is never passed.
   */
  private PToken next()
  {
    PToken t = peek();
    if ( t.m_token != PToken.EOF )
      m_next++;
    return t;
  }

  private boolean accept( int token )
  {
    // Unlike next, this consumes the token only when it matches, and reports whether it did.
    if ( peek().m_token != token )
      return false;
    m_next++;
    return true;
  }

  private void expect( int token ) throws QuerySyntaxException
  {
    if ( !accept( token ) )
      throw unexpected( peek() );
  }

  private static QuerySyntaxException unexpected( PToken t )
  {
    return new QuerySyntaxException( t.m_pos, "unexpected " + t );
  }
}
