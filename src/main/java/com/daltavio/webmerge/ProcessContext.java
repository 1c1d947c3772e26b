package com.daltavio.webmerge;

import javax.servlet.FilterChain;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds the path and content of the page being processed and, when run by the filter, the
 * request, response and chain that serve it.
 */
public class ProcessContext {

	/**
	 * Path and content are set only by the constructor and have no setters.
	 */
	private String path;
	private String content;
	/**
	 * Request, response and chain stay null until their setters are called, so code run outside
	 * the filter must allow for null.
	 */
	private HttpServletRequest request;
	private HttpServletResponse response;
	private FilterChain chain;

	/**
	 * Create a process context for a page.
	 * 
	 * @param path The path of the page, from the root of the site.
	 * @param content The original content of the page.
	 */
	public ProcessContext( String path, String content ) {
		this.path = path;
		this.content = content;
	}

	/**
	 * @return The path of the page.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @return The original content of the page.
	 */
	public String getContent() {
		return content;
	}

	/**
	 * @param request The request that asked for the page.
	 */
	public void setRequest( HttpServletRequest request ) {
		this.request = request;
	}

	/**
	 * @return The request that asked for the page, or null outside a servlet container.
	 */
	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * @param response The response that carries the page.
	 */
	public void setResponse( HttpServletResponse response ) {
		this.response = response;
	}

	/**
	 * @return The response that carries the page, or null outside a servlet container.
	 */
	public HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * @param chain The filter chain that serves the page.
	 */
	public void setChain( FilterChain chain ) {
		this.chain = chain;
	}

}
