package com.dorbevel.server.http;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * One link of a filter chain: its filter gets the rest of the chain, and after the last link the
 * request's post-filter target (ResourceFilterChain) runs.
 */
public class DorbevelFilterChain
  implements FilterChain
{
  public Filter filter;
  public DorbevelFilterChain next;

  public void doFilter( ServletRequest request, ServletResponse response )
    throws IOException, ServletException
  {
    filter.doFilter( request, response, next == null ? (FilterChain) ResourceFilterChain.INSTANCE : next );
  }
}
