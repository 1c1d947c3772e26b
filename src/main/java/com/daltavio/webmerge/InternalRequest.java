package com.daltavio.webmerge;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * This request object is used to forward an internal request to a JSP as if it where a top level request. The server
 * path is set to the new value supplied. All other values are copied from the <code>HttpServletRequest</code> passed
 * in.
 */

public class InternalRequest extends HttpServletRequestWrapper {

  private String path;

  /**
   * Wraps a request so only the servlet path differs; all other calls reach the wrapped request.
   */
  public InternalRequest( HttpServletRequest request, String path ) {
    super( request );
    this.path = path;
  }

  public String getServletPath() {
    return path;
  }

}
