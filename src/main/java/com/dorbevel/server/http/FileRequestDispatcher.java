/*
 * Dispatches a request to a static file of an HttpApplication, letting the application's filter
 * mappings run first. forward records the URI as Content-Location and then calls forwardInternal;
 * include and forwardInternal each try handleWithFilter. If no filter matched, they hand the file
 * to application.include for the server's own request and response types, or to
 * application.includeGeneric for other implementations. handleWithFilter builds a linked
 * DorbevelFilterChain from nodes reused through the request's cache, marks the request with this
 * dispatcher during the filter call, and afterwards restores the request's previous values and
 * returns the nodes.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * One instance holds the target file, its URI, both forms of its content type and its
 * FileInformation, all fixed at construction.
 */
class FileRequestDispatcher
    implements RequestDispatcher
{
    HttpApplication application;
    File file;
    /**
     * Used both for matching filter mappings and as the Content-Location on forward.
     */
    ByteString requestURI;
    /**
     * Byte form assigned to the server's response; contentTypeString is the text form assigned
     * alongside it.
     */
    ByteString contentType;
    String contentTypeString;
    FileInformation fileInformation;

    /**
     * Builds and runs the filter chain for requestURI. A mapping matches when it matches the URI
     * and has no servlet name. The first match is called directly,
     * and the later ones are linked into the chain passed to it. Returns true when a filter ran,
     * false when none matched and the caller must serve the file itself.
     */
    private boolean handleWithFilter(final ServletRequest request,
                                     final ServletResponse response,
                                     final RuntimeFilterMapping[] filterMappings,
                                     final boolean isInclude)
        throws ServletException, IOException
    {
        if (filterMappings != null)
        {
            ByteString uri = requestURI;
            DorbevelHttpServletRequest req;
            // A wrapped request is not the server's type, so the server request is taken from the
            // handler of the current thread, which must be an ApplicationServerThread or the cast
            // throws ClassCastException.
            if (request instanceof DorbevelHttpServletRequest)
            {
                req = ((DorbevelHttpServletRequest) request);
            }
            else
            {
                req =
                    ((ApplicationServerThread) Thread.currentThread()).httpHandler.request;
            }

            Filter currentFilter = null;
            DorbevelFilterChain firstFilterChain = null;
            DorbevelFilterChain currentFilterChain = null;

            for (int i = 0; i < filterMappings.length; i++)
            {
                try
                {
                    RuntimeFilterMapping mapping = filterMappings[i];
                    // No servlet name is passed, so only mappings that match by URI apply.
                    if (mapping.matches(uri, null))
                    {

                        // The first match becomes currentFilter and is called directly; it gets no
                        // chain node.
                        if (currentFilter == null)
                        {
                            currentFilter = mapping.instance;
                            // Instances load lazily: the config is fetched by filter name, and its
                            // instance is cached in the mapping for later requests.
                            if (currentFilter == null)
                            {
                                mapping.config =
                                        application.getFilterConfig(
                                                mapping.filter // filter name
                                        );
                                mapping.instance = mapping.config.instance;
                                currentFilter = mapping.instance;
                            }

                            // In development mode a stale config resets the whole application and
                            // reloads the filter; the same check follows for every later match.
                            if (application.development && !mapping.config.isUpToDate())
                            {
                                application.reset();

                                mapping.config =
                                        application.getFilterConfig(
                                                mapping.filter // filter name
                                        );
                                mapping.instance = mapping.config.instance;
                                currentFilter = mapping.instance;
                            }
                        }
                        else if (firstFilterChain == null)
                        {
                            // The second match starts the chain, with a node popped from the
                            // request's cache when one is free or else a new one; e.g. a count of
                            // 3 takes filterChainCache[2] and leaves 2.
                            if (req.filterChainCacheCount == 0)
                            {
                                firstFilterChain =
                                    currentFilterChain =
                                        new DorbevelFilterChain();
                            }
                            else
                            {
                                firstFilterChain =
                                    currentFilterChain =
                                        req.filterChainCache[
                                            --req.filterChainCacheCount];
                            }

                            if (mapping.instance == null)
                            {
                                mapping.config =
                                        application.getFilterConfig(
                                                mapping.filter // filter name
                                        );
                                mapping.instance =
                                    mapping.config.instance;

                            }
                            if (application.development && !mapping.config.isUpToDate())
                            {
                                application.reset();

                                mapping.config =
                                        application.getFilterConfig(
                                                mapping.filter // filter name
                                        );
                                mapping.instance =
                                        mapping.config.instance;

                            }
                            firstFilterChain.filter =
                                mapping.instance;
                        }
                        else
                        {
                            // Each further match appends a node after currentFilterChain, which
                            // always points at the tail.
                            if (req.filterChainCacheCount == 0)
                            {
                                currentFilterChain =
                                    currentFilterChain.next =
                                        new DorbevelFilterChain();
                            }
                            else
                            {
                                currentFilterChain =
                                    currentFilterChain.next =
                                        req.filterChainCache[
                                            --req.filterChainCacheCount];
                            }

                            if (mapping.instance == null)
                            {
                                mapping.config =
                                        application.getFilterConfig(
                                                mapping.filter // filter name
                                        );
                                mapping.instance = mapping.config.instance;
                            }
                            if (application.development && !mapping.config.isUpToDate())
                            {
                                application.reset();

                                mapping.config =
                                        application.getFilterConfig(
                                                mapping.filter // filter name
                                        );
                                mapping.instance = mapping.config.instance;
                            }
                            currentFilterChain.filter =
                                mapping.instance;
                        }
                    }
                }
                catch (InstantiationException e)
                {
                    // Instantiation failures become a ServletException that carries only the
                    // message.
                    throw new ServletException(e.getMessage());
                }
            }

            // Example: A, B and C match, and A.doFilter receives the chain B then C, two nodes for
            // three filters. If only A matches, the shared ResourceFilterChain.INSTANCE is passed
            // instead.
            if (currentFilter != null)
            {
                // Saved so the request gets its earlier file and include flag back after this
                // filter call, even when dispatches nest.
                FileRequestDispatcher oldPostFilterFile =
                    req.currentPostFilterFile;
                boolean oldPostFilterInclude =
                    req.currentFilePostFilterInclude;

                try
                {
                    req.currentPostFilterFile = this;

                    req.currentFilePostFilterInclude = isInclude;

                    if (currentFilterChain != null)
                    {
                        // A reused node may still link to an old successor, so the tail is cut
                        // here.
                        currentFilterChain.next = null;
                        currentFilter.doFilter(
                            request,
                            response,
                            firstFilterChain);
                    }
                    else
                    {
                        currentFilter.doFilter(
                            request,
                            response,
                            ResourceFilterChain.INSTANCE);
                    }
                }
                catch (Throwable e)
                {
                    // On any failure, the request fields and chain nodes are restored just as on
                    // success, and then the same throwable is rethrown.
                    req.currentPostFilterFile =
                        oldPostFilterFile;
                    req.currentFilePostFilterInclude =
                        oldPostFilterInclude;

                    // return the chain links to the request's cache
                    if (firstFilterChain != null)
                    {
                        // Walks from the first node to the tail inclusive, pushing each node back,
                        // with firstFilterChain as the cursor.
                        do
                        {
                            if (req.filterChainCacheCount == 0)
                            {
                                // The cache array starts with two slots and doubles when full;
                                // e.g. pushing a third node into a full array of 2 copies it into
                                // one of 4.
                                if (req.filterChainCache == null)
                                    req.filterChainCache =
                                        new DorbevelFilterChain[2];
                                req.filterChainCache[0] = firstFilterChain;
                                req.filterChainCacheCount = 1;
                            }
                            else
                            {
                                if (req.filterChainCacheCount >=
                                    req.filterChainCache.length)
                                {
                                    DorbevelFilterChain[] newCache =
                                        new DorbevelFilterChain[
                                            req.filterChainCache.length * 2];
                                    System.arraycopy(
                                        req.filterChainCache,
                                        0,
                                        newCache,
                                        0,
                                        req.filterChainCache.length);
                                    req.filterChainCache = newCache;
                                }

                                req.filterChainCache[
                                    req.filterChainCacheCount++] =
                                        firstFilterChain;
                            }
                            if (firstFilterChain == currentFilterChain)
                                break;
                            firstFilterChain = firstFilterChain.next;
                        } while (true);
                    }
                    throw e;
                }

                req.currentPostFilterFile =
                    oldPostFilterFile;
                req.currentFilePostFilterInclude =
                    oldPostFilterInclude;

                // return the chain links to the request's cache
                if (firstFilterChain != null)
                {
                    // Same return of nodes as in the failure path, so later dispatches on this
                    // request can reuse them.
                    do
                    {
                        if (req.filterChainCacheCount == 0)
                        {
                            if (req.filterChainCache == null)
                                req.filterChainCache =
                                    new DorbevelFilterChain[2];
                            req.filterChainCache[0] = firstFilterChain;
                            req.filterChainCacheCount = 1;
                        }
                        else
                        {
                            if (req.filterChainCacheCount >=
                                req.filterChainCache.length)
                            {
                                DorbevelFilterChain[] newCache =
                                    new DorbevelFilterChain[
                                        req.filterChainCache.length * 2];
                                System.arraycopy(
                                    req.filterChainCache,
                                    0,
                                    newCache,
                                    0,
                                    req.filterChainCache.length);
                                req.filterChainCache = newCache;
                            }

                            req.filterChainCache[req.filterChainCacheCount++] =
                                firstFilterChain;
                        }
                        if (firstFilterChain == currentFilterChain)
                            break;
                        firstFilterChain = firstFilterChain.next;
                    }
                    while (true);
                }
                // True tells the caller that the filters handled the file.
                return true;
            }
        }
        return false;
    }

    public String toString()
    {
        return "File: " + file;
    }

    /**
     * Runs with isInclude true and, unlike forwardInternal, sets no content type and creates no
     * session.
     */
    public void include(ServletRequest  request,
                        ServletResponse response)
        throws ServletException, IOException
    {
        RuntimeFilterMapping[] filterMappings =
            application.filterMappings;

        if ((filterMappings == null)
            || !handleWithFilter(request, response, filterMappings, true))
        {
            if ((request instanceof DorbevelHttpServletRequest)
                && (response instanceof DorbevelHttpServletResponse))
            {
                application.include(
                    request,
                    response,
                    file,
                    requestURI,
                    true,
                    fileInformation);
            }
            else
            {

                application.includeGeneric(
                    request,
                    response,
                    file,
                    requestURI,
                    true,
                    fileInformation);
            }
        }
    }

    public FileRequestDispatcher(HttpApplication  httpApplication,
                                 File             targetFile,
                                 ByteString       uri,
                                 ByteString       contentTypeBytes,
                                 String           contentTypeText,
                                 FileInformation  information)
    {
        super();

        application     = httpApplication;
        file            = targetFile;
        requestURI      = uri;
        contentType     = contentTypeBytes;
        fileInformation = information;
        contentTypeString  = contentTypeText;
    }

    /**
     * forward calls this after setting Content-Location; the false passed on marks a forward
     * rather than an include.
     */
    public void forwardInternal(ServletRequest  request,
                                HttpServletResponse response)
        throws ServletException, IOException
    {
        // With autoJoinSession the session is created before any filter runs; the cast requires an
        // HttpServletRequest.
        if (application.autoJoinSession)
            ((HttpServletRequest) request).getSession(true);

        RuntimeFilterMapping[] filterMappings =
            application.filterMappings;

        if ((filterMappings == null)
            || !handleWithFilter(request, response, filterMappings, false))
        {
            // For the server's response the content type fields are assigned directly, without
            // setContentType; for other responses setContentType is called only when a content
            // type is known.
            if (request instanceof DorbevelHttpServletRequest
                && response instanceof DorbevelHttpServletResponse)
            {
                ((DorbevelHttpServletResponse) response).contentTypeHeader =
                    contentType;
                ((DorbevelHttpServletResponse) response).contentType =
                    contentTypeString;

                application.include(request,
                        response,
                        file, requestURI, false, fileInformation);
            }
            else
            {
                if (contentType != null)
                    response.setContentType(contentType.toString());

                application.includeGeneric(
                    request,
                    response,
                    file,
                    requestURI,
                    false,
                    fileInformation);
            }
        }
    }

    public void forward(ServletRequest  request,
                        ServletResponse response)
        throws ServletException,
               IOException
    {
        HttpServletResponse httpResponse;

        try
        {
            // A non-HTTP response becomes a ServletException instead of a ClassCastException.
            httpResponse = (HttpServletResponse) response;
        }
        catch (ClassCastException x)
        {
            throw new ServletException("This resource only accepts HttpServletResponse instances");
        }

        // Content-Location goes into a field of the server's response and into a header built from
        // requestURI for any other response.
        if (httpResponse instanceof DorbevelHttpServletResponse)
        {
            ((DorbevelHttpServletResponse) httpResponse).contentLocation =
                requestURI;
        }
        else
        {
            httpResponse.setHeader(
                "Content-Location",
                requestURI.toString());
        }

        forwardInternal(request, httpResponse);
    }
}
