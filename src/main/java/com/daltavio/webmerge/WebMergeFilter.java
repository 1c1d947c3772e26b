/*
 * Runs each request through the rest of the filter chain into an InternalResponse, wraps that
 * captured output with the request, response and chain in a ProcessContext, and writes back what
 * WebMerge's merge returns, or its debug view instead. init must run before doFilter, because it
 * creates the WebMerge instance and stores the FilterConfig that getServletContext reads.
 */
package com.daltavio.webmerge;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides a servlet filter that passes page responses through
 * WebMerge.
 */
public class WebMergeFilter implements Filter {

	private WebMerge webMerge;
	private FilterConfig filterConfig;

	public void init( FilterConfig filterConfig ) throws ServletException {
		this.filterConfig = filterConfig;
		webMerge = new WebMerge( this );
	}

	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;

		String path = httpRequest.getServletPath();
		// Paths ending in "/" return without calling the chain, so nothing is written to the
		// response for them.
		if( path.endsWith( "/" ) ) return;

		String page = getResponseContent( httpRequest, httpResponse, chain );

		// Set the content length, in the bytes the writer encodes, and display the response.
		httpResponse.setContentLength( page.getBytes( httpResponse.getCharacterEncoding() ).length );
		httpResponse.getWriter().print( page );
		httpResponse.getWriter().close();
	}

	public String getResponseContent( HttpServletRequest request, HttpServletResponse response, FilterChain chain ) throws IOException, ServletException {
		// Grab the path of the requested page
		String path = request.getServletPath();
		String query = request.getQueryString();

		InternalResponse internalResponse = new InternalResponse( response );
		// The chain writes into internalResponse rather than to the client, so the page can be
		// read back and merged before anything is sent.
		chain.doFilter( request, internalResponse );

		// Initialize the context
		ProcessContext processContext = new ProcessContext( path, internalResponse.toString() );
		processContext.setRequest( request );
		processContext.setResponse( response );
		processContext.setChain( chain );

		// This is a plain substring test, so a query such as "xdebug=true&a=1" also selects the
		// debug view.
		if( query != null && query.indexOf( "debug=true" ) >= 0 ) {
			return webMerge.debug( processContext );
		} else {
			return webMerge.merge( processContext );
		}
	}

	public ServletContext getServletContext() {
		return filterConfig.getServletContext();
	}

	public void destroy() {}

}
