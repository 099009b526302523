/*
 * Implements a RequestDispatcher that targets one servlet. include and forward write this
 * dispatcher's URI, servlet path, path info and application into the server's own request and
 * response objects, call invoke, and then restore the saved values in finally blocks. When the
 * caller passes wrapped objects, those server objects come from the current
 * ApplicationServerThread's handler. invoke handles a servlet marked unavailable, builds a chain
 * from matching filter mappings plus an optional security filter, and reuses chain links cached on
 * the request. It then services the servlet, swapping the thread's servlet info and context
 * container for the duration of the call.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.AccessController;
import java.util.HashSet;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dms.console.DMSConsole;
import oracle.dms.instrument.NounIntf;
import oracle.dms.instrument.PhaseEventIntf;
import oracle.dms.instrument.TransTraceIntf;
import oracle.security.jazn.oc4j.JAZNServletResponse;

import sun.security.action.GetPropertyAction;

class ServletRequestDispatcher
  implements RequestDispatcher
{
  /**
   * Threads currently inside a multi-threaded servlet's service call while DMS is off. It is
   * guarded by synchronizing on the set itself and is queried through getServletCaller.
   */
  private static HashSet servletThreads = new HashSet();

  private static final ByteString EMPTY_BYTESTRING = new ByteString("");

  /**
   * Read once at class load through doPrivileged, defaulting to false. When true, invoke also
   * applies the application's filter mappings to included and forwarded requests, not only to
   * top-level ones.
   */
  private static final boolean FILTER_ON_DISPATCHERS = 
    new Boolean(AccessController.doPrivileged(new GetPropertyAction("oracle.j2ee.filter.on.dispatch", "false"))).booleanValue();

  /**
   * Supplies the servlet name and instance or instances, and holds the unavailability and metric
   * state that invoke reads and updates.
   */
  ServletInstanceInfo info;
  ByteString requestURI;
  ByteString servletPath;
  ByteString pathInfo;
  private HttpApplication application;
  /**
   * When requestedFile is non-null, include and forwardInternal pass it with fileInformation to
   * req.localize before invoking.
   */
  FileInformation fileInformation;
  File requestedFile;

  /**
   * A null application is rejected here because every dispatch path dereferences it.
   */
  public ServletRequestDispatcher(HttpApplication application)
  {
    if (application == null)
      throw new NullPointerException("application was null");
    this.application = application;
  }

  /**
   * The current thread must be an ApplicationServerThread, otherwise the cast throws
   * ClassCastException.
   */
  public DorbevelHttpServletRequest getThreadRequest()
  {
    return ((ApplicationServerThread)Thread.currentThread()).httpHandler.request;
  }

  public DorbevelHttpServletResponse getThreadResponse()
  {
    return ((ApplicationServerThread)Thread.currentThread()).httpHandler.response;
  }

  /**
   * Sets the include attributes on the underlying request to this target, switches the active
   * application, clears the input and output fetch status, and marks both objects as included. The
   * finally block puts each saved value back, so nested includes unwind in reverse order.
   */
  public void include(ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    ByteString includeRequestURI = EMPTY_BYTESTRING;

    ByteString includeServletPath = EMPTY_BYTESTRING;

    ByteString includePathInfo = EMPTY_BYTESTRING;

    ByteString includeServletName = EMPTY_BYTESTRING;

    HttpApplication previousApplication = this.application;
    byte previousInputFetchStatus = 0; byte previousFetchStatus = 0;
    // A wrapped request or response falls back to the server's own object for this thread, so the
    // fields below are always set on the underlying instance.
    DorbevelHttpServletRequest req = (request instanceof DorbevelHttpServletRequest) ? (DorbevelHttpServletRequest)request : getThreadRequest();

    DorbevelHttpServletResponse res = (response instanceof DorbevelHttpServletResponse) ? (DorbevelHttpServletResponse)response : getThreadResponse();

    includeRequestURI = req.includeRequestURI;
    req.includeRequestURI = this.requestURI;

    includeServletPath = req.includeServletPath;
    req.includeServletPath = this.servletPath;

    includePathInfo = req.includePathInfo;
    req.includePathInfo = this.pathInfo;

    includeServletName = req.includeServletName;
    req.includeServletName = this.info.name;

    // This is a three-way rotation. For an include from A into B, application becomes B and
    // originalApplication becomes A; finally sets application back to A and originalApplication
    // back to its prior value.
    previousApplication = req.originalApplication;
    req.originalApplication = req.application;
    req.application = this.application;

    DorbevelHttpSession localSession = req.session;

    // The session is cleared when crossing applications, so the target looks up its own session.
    // The saved localSession is reinstated afterwards.
    if (req.application != req.originalApplication) {
      req.session = null;
    }
    previousInputFetchStatus = req.inputFetchStatus;
    previousFetchStatus = res.outputFetchStatus;

    byte previousOutputFetchStatus = res.outputFetchStatus;
    // Zeroed so the included servlet can fetch a writer or a stream without regard to what the
    // caller already fetched.
    res.outputFetchStatus = 0;

    req.inputFetchStatus = 0;

    if (this.requestedFile != null) {
      req.localize(this.requestedFile, this.fileInformation, true);
    }
    // Only the response's old flag is saved, and finally restores both the response flag and the
    // request flag from it.
    boolean oldIsIncluded = res.isIncluded;
    res.isIncluded = true;
    req.isIncluded = true;
    try
    {
      invoke(request, response);
    }
    finally {
      // A session picked up during the include has endRequest called on it before the caller's
      // session is put back.
      if (localSession != req.session) {
        if (req.session != null) {
          req.session.endRequest();
        }
        req.session = localSession;
      }

      res.outputFetchStatus = previousOutputFetchStatus;
      req.includeRequestURI = includeRequestURI;
      req.includeServletPath = includeServletPath;
      req.includeServletName = includeServletName;
      req.includePathInfo = includePathInfo;
      req.inputFetchStatus = previousInputFetchStatus;

      if (previousFetchStatus != 0) {
        res.outputFetchStatus = previousFetchStatus;
      }
      req.application = req.originalApplication;
      req.originalApplication = previousApplication;

      res.isIncluded = oldIsIncluded;
      req.isIncluded = oldIsIncluded;
    }
  }

  /**
   * Requires an HttpServletResponse, otherwise it throws ServletException. It clears the buffer,
   * runs forwardInternal, then flushes and closes the output, so nothing more can be written after
   * the forward returns. isForwarded is set for the duration and reset in finally even when the
   * target throws.
   */
  public void forward(ServletRequest request, ServletResponse genericResponse)
    throws ServletException, IOException
  {
    HttpServletResponse response;
    try
    {
      response = (HttpServletResponse)genericResponse;
    } catch (ClassCastException e) {
      throw new ServletException("This resource only accepts HttpServletResponse instances");
    }

    DorbevelHttpServletRequest req = (request instanceof DorbevelHttpServletRequest) ? (DorbevelHttpServletRequest)request : getThreadRequest();

    boolean oldIsForwarded = false;
    oldIsForwarded = req.isForwarded;
    req.isForwarded = true;
    try {
    
    // A JAZN security wrapper is removed so the server's own response class can be detected below.
    if (response instanceof JAZNServletResponse) {
    	response = (HttpServletResponse) ((HttpServletResponseWrapper)response).getResponse();
    }
    
    if ((response instanceof DorbevelHttpServletResponse)) {
      DorbevelHttpServletResponse res = (DorbevelHttpServletResponse)response;
      // The server-side counterpart of the Content-Location header that the generic branch sets
      // explicitly.
      res.contentLocation = this.requestURI;

      res.resetBuffer();

      // Dropping the writer after resetBuffer leaves the target free to obtain a fresh one.
      if (res.writer != null) {
        res.writer = null;
      }
      forwardInternal(request, response);
      res.flushBuffer();
      if (res.writer != null) {
        res.writer.close();
      }
      if (res.out != null) {
        res.out.closeFinally();
      }
      // For AJP responses the buffer is also flagged to be closed.
      if ((res instanceof AJPHttpServletResponse)) {
        ((AJPHttpServletResponse)res).setCloseBuffer(true);
      }
      req.isForwarded = oldIsForwarded;
    } else {
      // Generic path: only the standard API is used, for a response that is not the server's own
      // type.
      response.setHeader("Content-Location", this.requestURI.toString());
      response.resetBuffer();
      forwardInternal(request, response);
      response.flushBuffer();
      // getWriter throws IllegalStateException when the target already used getOutputStream, so
      // the stream is closed instead.
      try {
        PrintWriter writer = response.getWriter();
        writer.close();
      } catch (IllegalStateException e) {
        OutputStream outstream = response.getOutputStream();
        outstream.close();
      }
      req.isForwarded = oldIsForwarded;
    }
    } finally {
      req.isForwarded = oldIsForwarded;
    }
  }

  /**
   * Replaces the request's path fields with the target's values and clears the include attributes,
   * since a forward is not an include. Only requestURI, the output fetch status and the
   * context-root flag are restored afterwards. Servlet path, path info, servlet name and
   * application stay pointing at the target.
   */
  public void forwardInternal(ServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    boolean includeIsContextRootRemovedInURI = false;
    DorbevelHttpServletRequest req = (request instanceof DorbevelHttpServletRequest) ? (DorbevelHttpServletRequest)request : getThreadRequest();

    DorbevelHttpServletResponse res = (response instanceof DorbevelHttpServletResponse) ? (DorbevelHttpServletResponse)response : getThreadResponse();

    // The session is dropped when forwarding into another application, as include does.
    if (this.application != req.application)
    {
      req.session = null;
    }

    ByteString includeRequestURI = req.requestURI;
    includeIsContextRootRemovedInURI = req.isContextRootRemovedInURI;
    req.includeServletPath = null;
    req.includeRequestURI = null;
    req.includePathInfo = null;
    req.includeServletName = null;
    req.requestURI = this.requestURI;
    byte previousFetchStatus = res.outputFetchStatus;
    req.isContextRootRemovedInURI = false;
    res.outputFetchStatus = 0;
    req.servletPath = this.servletPath;
    req.servletName = this.info.getName();
    req.pathInfo = this.pathInfo;
    req.application = this.application;

    // Applies only when neither a Content-Type header nor a content type is set. It uses the
    // application's explicit default if configured, otherwise text/plain.
    if ((res.contentTypeHeader == null) && (res.contentType == null))
    {
      if (this.application.getConfig().isExplicitDefaultContentType())
      {
        res.setContentType(this.application.getConfig().getDefaultContentType());
      } else
      {
        res.setContentType("text/plain");
      }
    }

    if (this.requestedFile != null) {
      req.localize(this.requestedFile, this.fileInformation, true);
    }
    try
    {
      // With autoJoinSession set, a session is created before the target runs.
      if (this.application.autoJoinSession)
      {
        ((HttpServletRequest)request).getSession(true);
      }
      invoke(request, response);
    } finally {
      // A null original URI is not put back, so the request keeps the target URI.
      if (includeRequestURI != null) {
        req.requestURI = includeRequestURI;
      }
      // A zero previous status is not restored, so whatever the target fetched stays recorded.
      if (previousFetchStatus != 0)
        res.outputFetchStatus = previousFetchStatus;
      req.isContextRootRemovedInURI = includeIsContextRootRemovedInURI;
    }
  }

	/**
	 * Runs the target servlet, through filters when any apply. It maps UnavailableException to a
	 * 503 response and records the outage on the shared info, and rethrows other failures as
	 * ServletException or IOException.
	 */
	private void invoke(ServletRequest request, ServletResponse response)
			throws IOException, ServletException {
		if (ApplicationServer.DMS_GATE
				&& (request instanceof HttpServletRequest)) {
			DMSConsole cons = ApplicationServer.dmsConsole;
			TransTraceIntf tt = cons.getTransTrace();
			tt.servletRequestStart((HttpServletRequest) request,
					(HttpServletResponse) response);
		}
		// An unavailableTime of -1 means the outage is permanent. A future time sends Retry-After
		// with the remaining whole seconds, so 7500 ms left gives 7. Once that time has passed,
		// the flags are cleared and the call proceeds.
		if (this.info.unavailable) {
			long systemTime = System.currentTimeMillis();
			if ((this.info.unavailableTime == -1L)
					|| (this.info.unavailableTime > systemTime)) {
				if (this.info.unavailableTime != -1L)
					((HttpServletResponse) response).setHeader("Retry-After", String
							.valueOf((this.info.unavailableTime - systemTime) / 1000L));
				((HttpServletResponse) response).sendError(503,
						this.info.unavailableReason);
				return;
			}
			this.info.unavailable = false;
			this.info.unavailableReason = null;
			this.info.unavailableTime = 0L;
		}

		ApplicationServerThread thread = (ApplicationServerThread) Thread
				.currentThread();
		// Saved here and restored in the outer finally, so nested dispatches each see their own
		// servlet and context container.
		ServletInstanceInfo previousInfo = thread.servletInfo;
		thread.servletInfo = this.info;

		ContextContainer previousContainer = thread.state.contextContainer;
		thread.state.contextContainer = this.application;
		try {
			DorbevelHttpServletRequest _req = getThreadRequest();

			RuntimeFilterMapping[] filterMappings = null;
			// Mapped filters apply to top-level requests, and to included or forwarded ones only
			// when FILTER_ON_DISPATCHERS is set.
			if ((FILTER_ON_DISPATCHERS)
					|| ((!_req.isIncluded()) && (!_req.isForwarded()))) {
				filterMappings = this.application.filterMappings;
			}
			Filter securityFilter = getSecurityFilter(_req);
			if ((filterMappings != null) || (securityFilter != null)) {
				int i = 0;
				ByteString requestURI = this.requestURI;

				DorbevelHttpServletRequest dorbevelRequest = null;
				if ((request instanceof DorbevelHttpServletRequest))
					dorbevelRequest = (DorbevelHttpServletRequest) request;
				else {
					dorbevelRequest = ((ApplicationServerThread) Thread
							.currentThread()).httpHandler.request;
				}
				Filter firstFilter = null;
				DorbevelFilterChain firstChain = null;
				DorbevelFilterChain currentChain = null;
				int numOfFilterMappings = filterMappings == null ? 0
						: filterMappings.length;
				// Walks the mappings in order. The first matching filter is called directly, the
				// second becomes firstChain, and each later one is appended through
				// currentChain.next. For example, F1, F2 and F3 all matching gives firstFilter F1
				// and the chain F2→F3. Links are popped from the request's filterChainCache stack
				// when it is non-empty, otherwise they are allocated.
				while (i < numOfFilterMappings) {
					try {
						RuntimeFilterMapping mapping = filterMappings[(i++)];
						if (mapping.matches(requestURI, this.info.name)) {
							if (firstFilter == null) {
								firstFilter = mapping.instance;
								// The filter instance is created lazily from the application's
								// filter config and cached on the mapping.
								if (firstFilter == null) {
									mapping.config = this.application
											.getFilterConfig(mapping.filter);
									mapping.instance = mapping.config.instance;
									firstFilter = mapping.instance;
								}

								// In development mode a stale config triggers application.reset().
								// The security filter and this mapping's config and instance are
								// then fetched again.
								if ((this.application.development)
										&& (!mapping.config.isUpToDate())) {
									this.application.reset();
									securityFilter = getSecurityFilter(_req);
									mapping.config = this.application
											.getFilterConfig(mapping.filter);
									mapping.instance = mapping.config.instance;
									firstFilter = mapping.instance;
								}
							} else if (firstChain == null) {
								if (dorbevelRequest.filterChainCacheCount == 0)
									firstChain = currentChain = new DorbevelFilterChain();
								else {
									firstChain = currentChain = dorbevelRequest.filterChainCache[(--dorbevelRequest.filterChainCacheCount)];
								}

								if (mapping.instance == null) {
									mapping.config = this.application
											.getFilterConfig(mapping.filter);
									mapping.instance = mapping.config.instance;
								}
								if ((this.application.development)
										&& (!mapping.config.isUpToDate())) {
									this.application.reset();
									securityFilter = getSecurityFilter(_req);
									mapping.config = this.application
											.getFilterConfig(mapping.filter);
									mapping.instance = mapping.config.instance;
								}

								firstChain.filter = mapping.instance;
							} else {
								if (dorbevelRequest.filterChainCacheCount == 0)
									currentChain = currentChain.next = new DorbevelFilterChain();
								else {
									DorbevelFilterChain chain = currentChain;
									DorbevelFilterChain chain1 = dorbevelRequest.filterChainCache[(--dorbevelRequest.filterChainCacheCount)];

									currentChain = chain1;
									chain.next = chain1;
									currentChain = chain1;
								}

								if (mapping.instance == null) {
									mapping.config = this.application
											.getFilterConfig(mapping.filter);
									mapping.instance = mapping.config.instance;
								}
								if ((this.application.development)
										&& (!mapping.config.isUpToDate())) {
									this.application.reset();
									securityFilter = getSecurityFilter(_req);
									mapping.config = this.application
											.getFilterConfig(mapping.filter);
									mapping.instance = mapping.config.instance;
								}

								currentChain.filter = mapping.instance;
							}
						}
					} catch (InstantiationException e) {
						// Only the message is carried over into the ServletException.
						throw new ServletException(e.getMessage());
					}

				}

				// The security filter is initialised once per application, on first use, with the
				// configured security properties under the name JAZNFilter.
				if ((securityFilter != null)
						&& (!this.application.securityFilterInited))
				{
					Properties parameters = this.application.getConfig()
							.getSecurityFilterProperties();
					DorbevelFilterConfig config = new DorbevelFilterConfig(
							this.application, parameters, "JAZNFilter", null);
					securityFilter.init(config);
					this.application.securityFilterInited = true;
				}

				// The security filter runs after every matched mapped filter. It becomes
				// firstFilter only when no mapping matched, otherwise it is appended as the last
				// chain link.
				if (firstFilter == null)
					firstFilter = securityFilter;
				else if (securityFilter != null)
					if (firstChain == null) {
						if (dorbevelRequest.filterChainCacheCount == 0)
							firstChain = currentChain = new DorbevelFilterChain();
						else {
							firstChain = currentChain = dorbevelRequest.filterChainCache[(--dorbevelRequest.filterChainCacheCount)];
						}

						firstChain.filter = securityFilter;
					} else {
						if (dorbevelRequest.filterChainCacheCount == 0)
							currentChain = currentChain.next = new DorbevelFilterChain();
						else {
							DorbevelFilterChain chain = currentChain;
							DorbevelFilterChain chain1 = dorbevelRequest.filterChainCache[(--dorbevelRequest.filterChainCacheCount)];

							currentChain = chain1;
							chain.next = chain1;
							currentChain = chain1;
						}

						currentChain.filter = securityFilter;
					}
				if (firstFilter != null) {
					Servlet previousServlet = dorbevelRequest.currentPostFilterServlet;

					FileRequestDispatcher previousFile = dorbevelRequest.currentPostFilterFile;
					Servlet currentServlet;
					// A single-threaded servlet takes a pooled instance, which finally releases.
					if (this.info.singleThreaded)
					    currentServlet = this.info.getInstance();
					else {
						currentServlet = this.info.servlet;
					}
					PhaseEventIntf pe = null;
					long token = -1L;
					try {
						// Records the servlet the chain should reach, so it is set before
						// doFilter; previous values are restored so nested dispatches keep their
						// own target.
						dorbevelRequest.currentPostFilterServlet = currentServlet;
						dorbevelRequest.currentPostFilterFile = null;
						if (ApplicationServer.DMS_GATE) {
							pe = getServiceMetric();
							if (pe != null)
								token = pe.start();
						}
						// Setting next to null ends the list at currentChain even if a reused
						// cached link still holds an old next. With no links at all,
						// ResourceFilterChain.INSTANCE is passed as the chain.
						if (currentChain != null) {
							currentChain.next = null;
							firstFilter.doFilter(request, response, firstChain);
						} else {
							firstFilter.doFilter(request, response,
									ResourceFilterChain.INSTANCE);
						}
					} finally {
						if ((ApplicationServer.DMS_GATE) && (pe != null)) {
							pe.stop(token);
							pe = null;
						}
						dorbevelRequest.currentPostFilterServlet = previousServlet;
						dorbevelRequest.currentPostFilterFile = previousFile;
						if (this.info.singleThreaded) {
							this.info.releaseInstance(currentServlet);
						}
						// Return the used chain links to the request's cache for reuse
						if (firstChain != null) {
							// Pushes each link from firstChain through currentChain onto the
							// stack. The array starts at length 2 and doubles when full, so
							// pushing a third link into a cache holding 2 grows it to 4.
							while (true) {
								if (dorbevelRequest.filterChainCacheCount == 0) {
									if (dorbevelRequest.filterChainCache == null) {
										dorbevelRequest.filterChainCache = new DorbevelFilterChain[2];
									}

									dorbevelRequest.filterChainCache[0] = firstChain;
									dorbevelRequest.filterChainCacheCount = 1;
								} else {
									if (dorbevelRequest.filterChainCacheCount >= dorbevelRequest.filterChainCache.length)
									{
										DorbevelFilterChain[] newCache = new DorbevelFilterChain[dorbevelRequest.filterChainCache.length * 2];

										System.arraycopy(
												dorbevelRequest.filterChainCache,
												0,
												newCache,
												0,
												dorbevelRequest.filterChainCache.length);
										dorbevelRequest.filterChainCache = newCache;
									}

									dorbevelRequest.filterChainCache[(dorbevelRequest.filterChainCacheCount++)] = firstChain;
								}
								if (firstChain != currentChain)
									firstChain = firstChain.next;
								else {
									break;
								}
							}
						}
					}
					// The filtered path ends here, and the direct service calls below run only
					// when no filter applies.
					return;
				}
			}
			if (this.info.singleThreaded) {
				Servlet instance = this.info.getInstance();
				if (ApplicationServer.DMS_GATE) {
					PhaseEventIntf pe = getServiceMetric();
					long token = (pe != null) ? pe.start() : -1L;
					try {
						instance.service(request, response);
					} finally {
						if (pe != null)
							pe.stop(token);
						this.info.releaseInstance(instance);
					}
				} else {
					try {
						instance.service(request, response);
					} finally {
						this.info.releaseInstance(instance);
					}
				}
			} else {
				if (ApplicationServer.DMS_GATE) {
					PhaseEventIntf pe = getServiceMetric();
					long token = (pe != null) ? pe.start() : -1L;
					try {
						this.info.servlet.service(request, response);
					} finally {
						if (pe != null)
							pe.stop(token);
					}
				} else {
					// Membership is tracked only on the multi-threaded path with DMS off.
					// getServletCaller reports false for the other paths.
					synchronized (servletThreads) {
						servletThreads.add(Thread.currentThread());
					}
					try {
						this.info.servlet.service(request, response);
					} finally {
						synchronized (servletThreads) {
							servletThreads.remove(Thread.currentThread());
						}
					}
				}
			}
		} catch (UnavailableException e) {
			// Positive seconds mark a temporary outage: 30 gives unavailableTime now+30000 ms and
			// Retry-After: 30. -1 marks a permanent outage. Any other value leaves the info as is
			// and just sends 503 with the current reason.
			int seconds = e.getUnavailableSeconds();
			if (seconds > 0) {
				this.info.unavailableTime = (System.currentTimeMillis() + seconds * 1000L);
				this.info.unavailableReason = e.getLocalizedMessage();
				this.info.unavailable = true;
				((HttpServletResponse) response).setIntHeader("Retry-After",
						seconds);
			} else if (seconds == -1) {
				this.info.unavailableReason = e.getLocalizedMessage();
				this.info.unavailable = true;
				this.info.unavailableTime = -1L;
			}
			// A response that is not an HttpServletResponse makes the cast fail, and the 503 is
			// skipped.
			try {
				((HttpServletResponse) response).sendError(503,
						this.info.unavailableReason);
			} catch (ClassCastException cce) {
			}
		} catch (Throwable t) {
			// ServletException and IOException pass through unchanged, and any other Throwable,
			// Errors included, is wrapped.
			if ((t instanceof ServletException))
				throw ((ServletException) t);
			if ((t instanceof IOException)) {
				throw ((IOException) t);
			}
			throw new ServletException("Error in servlet", t);
		} finally {
			thread.servletInfo = previousInfo;

			thread.state.contextContainer = previousContainer;
		}
	}

  /**
   * Returns the application's security filter, or null for an included or forwarded request when
   * the config does not require authentication on dispatch.
   */
  private Filter getSecurityFilter(DorbevelHttpServletRequest request)
  {
    Filter securityFilter = this.application.securityFilter;

    if ((securityFilter != null) && 
      ((request.isIncluded()) || (request.isForwarded())) && 
      (!this.application.config.getAuthenticateOnDispatch())) {
      securityFilter = null;
    }

    return securityFilter;
  }

  public String toString()
  {
    return "Servlet: " + this.info.name;
  }

  public HttpApplication getApplication() {
    return this.application;
  }

  public void setApplication(HttpApplication application) {
    if (application == null)
      throw new NullPointerException("application was null");
    this.application = application;
  }
  /**
   * Lazily creates a "service" phase sensor under this servlet's noun and caches it on the shared
   * info. On failure it logs and returns null, and a later call tries again.
   */
  public PhaseEventIntf getServiceMetric() {
    if (this.info.servicePhase == null) {
      try {
        this.info.servicePhase = ApplicationServer.phaseEventFactory().create(getNoun(), "service", "servlet_metric");

        this.info.servicePhase.deriveMetric(511);
      } catch (Exception e) {
        getApplication().log("Unable to create phase sensor", e);
      }
    }
    return this.info.servicePhase;
  }

  /**
   * Lazily creates a noun named after the servlet under the application's servlets noun. On
   * failure it logs and returns null.
   */
  private NounIntf getNoun() {
    if (this.info.servletNoun == null) {
      try {
        if (this.info.servletNoun == null) {
          NounIntf parentNoun = getApplication().getServletsNoun();
          this.info.servletNoun = ApplicationServer.nounFactory().create(parentNoun, this.info.name.toString(), "oc4j_servlet");
        }
      }
      catch (Exception e) {
        getApplication().log("Unable to create servlet noun", e);
      }

    }

    return this.info.servletNoun;
  }

  /**
   * True only while t is inside a tracked service call.
   */
  public static boolean getServletCaller(Thread t) {
    synchronized (servletThreads) {
      return servletThreads.contains(t);
    }
  }
}
