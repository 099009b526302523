/*
 * Implements the JSP page context for one page request. initialize binds the servlet, request,
 * response and a reusable JSP writer, reads the charset from the response content type and can
 * create a session; release clears the per-request state so the object can be initialized again.
 * Attribute lookups cover page scope (a lazily created map plus the implicit-object names), then
 * request, session and application scopes. Nested body writers sit on a growable stack moved by
 * pushBody and popBody, and getOut and include write to its top, or to out when it is empty. Page
 * errors go to the error page, or else to the server response; when the request or response is not
 * the server's own type, the current ApplicationServerThread supplies it.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServerThread;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public class DorbevelPageContext extends PageContext
{
    private DorbevelJSPFactory factory;
    private Servlet servlet;
    private ServletContext context;
    HttpServletRequest request;
    HttpServletResponse response;
    /**
     * These hold the same objects as request and response when those are the server's own classes,
     * and null otherwise; callers then fall back to the thread's handler.
     */
    DorbevelHttpServletRequest dorbevelRequest;
    DorbevelHttpServletResponse dorbevelResponse;
    private boolean needsSession;
    private DorbevelJSPWriter out;
    /**
     * Page-scope attributes. The map is created on the first set and dropped by release, so null
     * means there are no page attributes.
     */
    private HashMap attributes;
    private String errorPageURL;
    private String charSet;
    /**
     * Stack of body writers. Slots below writersDepth are active. Slots above it are kept for
     * reuse and cleared when pushed again.
     */
    private DorbevelBodyContent[] writers;
    private int writersDepth;
    
   
    /**
     * Maps the standard implicit-object names to their objects and returns null for any other
     * name. Asking for the session name creates a session if none exists.
     */
    private Object getPredefinedAttribute(String name)
    {
        if (name.equals(PageContext.APPLICATION)) return context;
        if (name.equals(PageContext.PAGE)) return servlet;
	if (name.equals(PageContext.CONFIG)) return getServletConfig();
	if (name.equals(PageContext.REQUEST)) return request;
	if (name.equals(PageContext.RESPONSE)) return response;
	if (name.equals(PageContext.EXCEPTION)) return getException();
	if (name.equals(PageContext.OUT)) return out;
	if (name.equals(PageContext.PAGECONTEXT)) return this;
	if (name.equals(PageContext.SESSION)) return request.getSession(true);
	return null;
    }


    /**
     * Returns the first non-null value found among the implicit names, page scope, request scope,
     * the existing session and application scope. The session step does not create a session.
     */
    public Object findAttribute(String name) {
	if (name == null || name=="")
	    return null;
	Object o = getPredefinedAttribute(name);
	if (o != null)
	    return o;
	o = getAttribute(name);
	if (o != null)
	    return o;
	o = request.getAttribute(name);
	if (o != null)
	    return o;
	HttpSession session = request.getSession(false);
	if (session != null) {
	    o = session.getValue(name);
	    if (o != null)
		return o;
	}
	return context.getAttribute(name);
    }

   /**
    * Works only on an ApplicationServerThread, because any other thread fails the cast. Returns
    * the request of the handler that the thread is serving.
    */
   public static DorbevelHttpServletRequest getThreadRequest() {
        ApplicationServerThread t = (ApplicationServerThread) Thread.currentThread();
	return t.httpHandler.request;
   }
   
   public static DorbevelHttpServletResponse getThreadResponse() {
	ApplicationServerThread t = (ApplicationServerThread) Thread.currentThread();
	return t.httpHandler.response;   
   }


    public void initialize (Servlet servlet, 
                javax.servlet.ServletRequest request, javax.servlet.ServletResponse response, 
                String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush)
	throws IOException, IllegalStateException, IllegalArgumentException
    {
	this.factory = factory;

	this.servlet = servlet;
	// The server-specific view is kept only for the server's own class. A wrapper leaves
	// dorbevelRequest null, and a non-HTTP request fails the cast.
	if (request instanceof DorbevelHttpServletRequest) {
	    this.request =  (DorbevelHttpServletRequest) request;
	    this.dorbevelRequest = (DorbevelHttpServletRequest) request;
	} else {
	    this.request = (HttpServletRequest) request;
	    this.dorbevelRequest = null;
	}
	if (response instanceof DorbevelHttpServletResponse) {
	    this.response = (DorbevelHttpServletResponse) response;
	    this.dorbevelResponse = (DorbevelHttpServletResponse) response;
	} else {
	    this.response = (HttpServletResponse) response;
	    this.dorbevelResponse = null;
	}
	this.needsSession = needsSession;
	this.errorPageURL = errorPageURL;

	// The application context comes from the servlet's config, so the servlet must already hold
	// its config.
	this.context = servlet.getServletConfig().getServletContext();

	// the writer is reused across pages handled by this context
	if (out==null)
	    out =new DorbevelJSPWriter(this, response.getOutputStream(), 
		bufferSize, autoFlush);
	else 
	    out.initialize (response.getOutputStream(), bufferSize, autoFlush);

	// take the character set from the "charset=" parameter of the content type
	String contentType;
	// When the response is wrapped, the content type is read from the thread's server response.
	if (this.dorbevelResponse == null)
	    contentType = getThreadResponse().contentType;
	else 
	    contentType = dorbevelResponse.contentType; 
	if (contentType == null || contentType == "text/html")
	    charSet = null;
	else {
	    // For example, in "text/html; charset=UTF-8" the semicolon is at 9 and "charset=" is at
	    // 11; with no later semicolon the substring runs from 19 to the end, giving "UTF-8", which
	    // is also passed to the writer.
	    int i = contentType.indexOf(';');
	    if (i >= 0) {
		i = contentType.indexOf("charset=", i+1);
		if (i >= 0) {
		    int j = contentType.indexOf(';', i + 8);
		    charSet = contentType.substring(i+8, j < 0 ? contentType.length() 
			: j).trim();
		    out.setCharSet(charSet);
		}
	    } else 
		charSet = null;
	}
	// Creates the session up front for pages that need one, so later session-scope access finds
	// it.
	if (needsSession)
	    this.request.getSession(true);
    }


    public void forward( String path)
	throws IOException, ServletException
    {
	// resolve a relative path against the directory of the current (or included) request
	if (!path.startsWith("/")) {
	    String uri = (String)request.getAttribute ("javax.servlet.include.request_uri");
	    if (uri == null)
		uri = request.getRequestURI();
	    int n = request.getContextPath().length();
	    path = uri.substring(n, uri.lastIndexOf('/')+1).concat(path);
	}
	RequestDispatcher dispatcher = context.getRequestDispatcher( path);
	if (dispatcher==null)
	    throw new IllegalArgumentException ("Resource "+path+" not found");
	// Buffered page output is discarded before forwarding, so only the target's output is sent.
	out.clear();
	dispatcher.forward( request, response);
    }


    /**
     * Falls back to the thread's response when the page's response is a wrapper.
     */
    public DorbevelHttpServletResponse getDorbevelResponse() {
	if (dorbevelResponse != null)
	    return dorbevelResponse;
	return getThreadResponse();
    }


    public void include( String path)
	throws IOException, ServletException
    {
	// resolve a relative path against the directory of the current (or included) request
	if (!path.startsWith("/")) {
	    String uri = (String)request.getAttribute ("javax.servlet.include.request_uri");
	    if (uri == null)
		uri = request.getRequestURI();
	    int n = request.getContextPath().length();
	    path = uri.substring(n, uri.lastIndexOf('/')+1).concat(path);
	}
	RequestDispatcher dispatcher = context.getRequestDispatcher (path);
	if (dispatcher==null)
	    throw new IllegalArgumentException ("Resource "+path+" not found");
	// write the included output to the current body writer, or to out if none is pushed
	JSPTagHttpServletResponse response = new JSPTagHttpServletResponse(this.response, writersDepth > 0 ? writers[writersDepth - 1] : out);
	// The finally block flushes whatever the included resource wrote into the target writer, even
	// if the include threw. A null writer field skips the flush.
	try {
	    dispatcher.include( request, response);
	}  finally {
	    if (response.writer!=null)
		response.writer.flush();
	}
    }


    /**
     * Page and session scopes give an empty enumeration when there is no map or no session, and no
     * session is created. An unknown scope gives null.
     */
    public Enumeration getAttributeNamesInScope(int scope)
    {
	switch (scope) {
	    case PageContext.PAGE_SCOPE:
		if(attributes==null)
		    return Collections.enumeration (Collections.EMPTY_LIST);
		else
		    return Collections.enumeration (attributes.keySet());
	    case PageContext.REQUEST_SCOPE:
		return request.getAttributeNames();
	    case PageContext.SESSION_SCOPE:
		HttpSession session = request.getSession(false);
		if (session!=null)
		    return Collections.enumeration (Arrays.asList(session.getValueNames()));
		return Collections.enumeration (Collections.EMPTY_LIST);
	    case PageContext.APPLICATION_SCOPE:
		return context.getAttributeNames();
	    default:
		return null; }}

    
    /**
     * Reads the error stored under the standard JSP exception attribute. A stored Throwable that
     * is not an Exception fails the cast and yields null.
     */
    public Exception getException()
    {
	try {
	    return (Exception)request.getAttribute("javax.servlet.jsp.jspException");
	}
	catch (ClassCastException e) {
	    return null; }}

    
    /**
     * Returns the top of the body-writer stack while any body is pushed, and the page writer
     * otherwise.
     */
    public JspWriter getOut()
    {
	if (writersDepth > 0) {
	    return writers[writersDepth - 1];
	}
	return out; 
    }
    
    public ServletConfig getServletConfig()
    {
	return servlet.getServletConfig();
    }


    public Object getPage()
    {
	return servlet;
    }


    public ServletContext getServletContext()
    {
	return context;
    }

    
    public ServletRequest getRequest()
    {
	return request;
    }


    public ServletResponse getResponse()
    {
	return response;
    }


    public HttpSession getSession()
    {
	return request.getSession(false);
    }


    /**
     * Removes the name from the first scope that holds it. When none does, getAttributesScope
     * gives 0, which matches no case, so nothing happens.
     */
    public void removeAttribute( String name)
    {
	int scope = getAttributesScope( name);
	removeAttribute( name, scope);
    }


    public void removeAttribute( String name, int scope)
    {
	switch (scope) {
	    case PageContext.PAGE_SCOPE:
		if(attributes==null) return;
		attributes.remove(name);
		break;
	    case PageContext.REQUEST_SCOPE:
		// Under the Servlet API, setting a request attribute to null removes it.
		request.setAttribute( name, null);
		break;
	    case PageContext.SESSION_SCOPE:
		HttpSession session = request.getSession (false);
		if (session!=null)
		    session.removeValue(name);
		break;
	    case PageContext.APPLICATION_SCOPE:
		context.removeAttribute( name); }}


    /**
     * Checks page, request, session (without creating one) and application, in that order. Page
     * scope matches a key even when its value is null, while the other scopes need a non-null
     * value. Returning 0 means no scope holds the name, since the standard scope constants start
     * at 1.
     */
    public int getAttributesScope( String name) {
	if (attributes!=null && attributes.containsKey(name))
	    return PageContext.PAGE_SCOPE;
	if (request.getAttribute( name)!=null)
	    return PageContext.REQUEST_SCOPE;
	HttpSession session = request.getSession (false);
	if (session!=null && session.getAttribute( name)!=null)
	    return PageContext.SESSION_SCOPE;
	if (context.getAttribute( name)!=null)
	    return PageContext.APPLICATION_SCOPE;
	return 0; 
    }

    private boolean contains(String[] ar, String s) {
	for (int i = 0; i < ar.length; i++)
	    if (ar[i].equals(s))
		return true;
	return false;
    }
    
    private boolean contains(Enumeration e, String s) {
	while (e.hasMoreElements())
	    if (e.nextElement().equals(s))
		return true;
	return false;
    }

    /**
     * Implicit names are checked first, so a page attribute stored under such a name is hidden by
     * the implicit object.
     */
    public Object getAttribute( String name)
    {
	if (name == null || name=="")
	    return null;
	Object o = getPredefinedAttribute(name);
	if (o != null)
	    return o;
	if (attributes == null)
	    return null;
	return attributes.get(name);
    }
    
    
    /**
     * Page scope includes the implicit names. Session scope never creates a session here, and an
     * unknown scope gives null.
     */
    public Object getAttribute( String name, int scope)
    {
	switch (scope) {
	    case PageContext.PAGE_SCOPE:
		return getAttribute(name);
	    case PageContext.REQUEST_SCOPE:
		return request.getAttribute( name);
	    case PageContext.SESSION_SCOPE:
		HttpSession session = request.getSession(false);
		if (session == null) return null;
		return session.getValue( name);
	    case PageContext.APPLICATION_SCOPE:
		return context.getAttribute( name);
	    default:
		return null; }}


    /**
     * A null value removes the name from whichever scope holds it first, not only from page scope.
     */
    public void setAttribute( String name, Object attribute)
    {
	if (attribute==null)
	    removeAttribute (name);
	else {
	    if (attributes == null)
		attributes = new HashMap();
	    attributes.put (name, attribute);}}


    /**
     * Unlike the two-argument form, this stores a null object as is in page scope. Session scope
     * creates a session when needed.
     */
    public void setAttribute( String name, Object object, int scope)
    {
	switch (scope) {
	    case PageContext.PAGE_SCOPE:
		if (attributes == null)
		    attributes = new HashMap();
		attributes.put (name, object);
		break;
	    case PageContext.REQUEST_SCOPE:
		request.setAttribute( name, object); 
		break;
	    case PageContext.SESSION_SCOPE:
		HttpSession session = request.getSession (true);
		session.putValue( name, object);
		break;
	    case PageContext.APPLICATION_SCOPE:
		context.setAttribute( name, object); }}


    /**
     * Clears only per-request state. The page writer, body-writer array, servlet and context stay
     * for reuse by the next initialize.
     */
    public void release()
    {
        attributes = null;
	request = null;
	response = null;
        writersDepth = 0;
    }


    public void handlePageException( Exception e) 
	throws IOException, ServletException
    {
	handlePageThrowable(e);
    }


   public void handlePageException( Throwable e) 
	throws IOException, ServletException
    {   
	handlePageThrowable(e);
    }


    /**
     * Discards buffered output first. An HttpIOException is rethrown as is. Without an error page,
     * IOException and ServletException are rethrown and anything else is wrapped in a
     * ServletException.
     */
    public void handlePageThrowable( Throwable e)
	throws IOException, ServletException		  
    {
	out.clearBuffer();
	if (e == null) throw new NullPointerException();
	if (e instanceof HttpIOException) throw (IOException)e;
	if (errorPageURL==null || errorPageURL=="") {
	    if ( e instanceof IOException) throw (IOException)e;
	    if (e instanceof ServletException) throw (ServletException)e;
	    throw new ServletException(e); }
	// Example: servlet path "/shop/cart.jsp" and error page "err.jsp" resolve to "/shop/err.jsp".
	// The field is overwritten, so later calls see the absolute path.
	if (!errorPageURL.startsWith ("/")) {
	    String servletPath = request.getServletPath();
	    errorPageURL = servletPath.substring (0,
		servletPath.lastIndexOf('/') + 1).concat (errorPageURL);
	}
	RequestDispatcher dispatcher = context.getRequestDispatcher (errorPageURL);
	if (dispatcher!=null) {
	    Throwable t = e;
	    try {
		// The error page reads the exception back through getException.
		request.setAttribute ("javax.servlet.jsp.jspException", e);
		try {
		    dispatcher.forward (request, response);
		}
		catch (IllegalStateException x)
		{
		    // the response is already committed, so the error page can only be included
		    dispatcher.include (request, response);
		}
		return;
	    }
	    catch (Exception ex) {
		t = ex;
	    }
	    e = t;
	}
	// no usable error page: let the server response report the exception
        DorbevelHttpServletRequest req;
	if (request instanceof DorbevelHttpServletRequest)
	    req = (DorbevelHttpServletRequest) request;
	else
	    req = DorbevelPageContext.getThreadRequest();
	DorbevelHttpServletResponse res;
	if (response instanceof DorbevelHttpServletResponse)
	    res = (DorbevelHttpServletResponse) response;
	else
	    res = DorbevelPageContext.getThreadResponse();
	res.handleException(e, req);
    }
    
    /**
     * The stack starts with 4 slots and doubles when full; a fifth nested push, for example, grows
     * it to 8. Each slot's writer is created once and cleared on reuse. Every new body encloses
     * the writer below it, or out for the first one, and takes out's charset.
     */
    public BodyContent pushBody() {
	if (writers == null)
	    writers = new DorbevelBodyContent[4];
	if (writersDepth >= writers.length) {
	    DorbevelBodyContent[] ar =  new DorbevelBodyContent[writers.length * 2];
	    System.arraycopy(writers, 0, ar, 0, writers.length);
	    writers = ar; }
	if (writers[writersDepth] == null)
	    writers[writersDepth] = new DorbevelBodyContent();
	else
	    writers[writersDepth].clearBody();
	if (writersDepth == 0)
	    writers[writersDepth].setEnclosingWriter(out);
	else
	    writers[writersDepth].setEnclosingWriter(writers[writersDepth - 1]);
	writers[writersDepth].setCharacterEncoding(out.getCharSet());
	return writers[writersDepth++];    
    }
    
    /**
     * Returns the writer now on top, or out once the stack is empty. An extra pop resets the depth
     * to 0 instead of letting it go negative.
     */
    public JspWriter popBody() {
	if (--writersDepth < 1) {
	    writersDepth = 0;
	    return out; }
	return writers[writersDepth - 1];
    }

}
