/*
 * Runs WebMergeFilter against a site written to a temporary folder. It uses a mocked servlet
 * context that serves that folder's files and a mocked chain that writes the requested page's
 * bytes. startFilter writes the site, wires the mocks and calls init before each test; each test
 * then calls filter, which runs doFilter and returns what reached the response writer. Streams
 * opened through the context are tracked in unclosed, so a test can check that the filter closed
 * them.
 */
package com.daltavio.webmerge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The filter job: WebMergeFilter.init and doFilter with a servlet context that serves a temporary
 * folder, and a chain that writes the requested page.
 */
public class WebMergeFilterTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File root;
	WebMergeFilter filter = new WebMergeFilter();
	HttpServletRequest request = mock( HttpServletRequest.class );
	HttpServletResponse response = mock( HttpServletResponse.class );
	StringWriter output = new StringWriter();
	FilterChain chain = mock( FilterChain.class );
	Set unclosed = new HashSet();

	@Before
	public void startFilter() throws Exception {
		root = folder.getRoot();
		// Points the note parameter at a JSP, so its value must come from the request dispatcher
		// rather than the file's text.
		WebMergeTest.write( root, "webmerge.xml", WebMergeTest.CONFIG.replace( "note.txt", "note.jsp" ) );
		WebMergeTest.write( root, "tmpl.html", "<html><head><@head@></head><body>[<@note@>]<@menu@><@body@></body></html>" );
		WebMergeTest.write( root, "note.jsp", "<%= 6 * 7 %>" );
		WebMergeTest.write( root, "index.html", WebMergeTest.page( "Home" ) );
		WebMergeTest.write( root, "sub/other.html", WebMergeTest.page( "Other" ) );
		WebMergeTest.write( root, "sub/index.html", WebMergeTest.page( "Sub" ) );

		ServletContext context = mock( ServletContext.class );
		// Paths resolve against root; a missing path gives null, while a directory still gets a
		// URL.
		when( context.getResource( anyString() ) ).then( call -> file( call.getArgument( 0 ) ).exists() ? file( call.getArgument( 0 ) ).toURI().toURL() : null );
		when( context.getResourceAsStream( anyString() ) ).then( call -> file( call.getArgument( 0 ) ).isFile() ? open( file( call.getArgument( 0 ) ) ) : null );
		// Lists a directory's children in servlet style, with a trailing slash on subdirectories;
		// the argument must end with a slash for the joined paths to be right.
		when( context.getResourcePaths( anyString() ) ).then( call -> paths( call.getArgument( 0 ) ) );
		// The JSP engine resets the buffer, then writes the JSP's output.
		RequestDispatcher dispatcher = mock( RequestDispatcher.class );
		// Resetting first drops anything the filter buffered before forwarding, so the note can
		// only come from what is printed afterwards; the é checks the decoding.
		doAnswer( call -> {
			ServletResponse jspResponse = call.getArgument( 1 );
			jspResponse.resetBuffer();
			jspResponse.getWriter().print( "computed 42 \u00e9" );
			return null;
		} ).when( dispatcher ).forward( any(), any() );
		// Only this path has a dispatcher; Mockito returns null for any other.
		when( context.getRequestDispatcher( "/note.jsp" ) ).thenReturn( dispatcher );

		FilterConfig config = mock( FilterConfig.class );
		when( config.getServletContext() ).thenReturn( context );
		filter.init( config );

		when( request.getServletPath() ).thenReturn( "/sub/other.html" );
		when( response.getCharacterEncoding() ).thenReturn( "UTF-8" );
		when( response.getWriter() ).thenReturn( new PrintWriter( output ) );
	}

	File file( String path ) {
		return new File( root, path );
	}

	/**
	 * Opens a file as the container would, keeping the stream in unclosed until it is closed.
	 */
	InputStream open( File file ) throws IOException {
		// The instance initializer registers each stream as it is created.
		return new FileInputStream( file ) {
			{ unclosed.add( this ); }
			public void close() throws IOException {
				unclosed.remove( this );
				super.close();
			}
		};
	}

	Set paths( String path ) {
		Set paths = new HashSet();
		for( File child : file( path ).listFiles() ) {
			paths.add( path + child.getName() + ( child.isDirectory() ? "/" : "" ) );
		}
		return paths;
	}

	/**
	 * Runs the filter with a chain that serves each request's file as the default servlet would.
	 */
	String filter() throws Exception {
		// The outer response mock has no output stream stubbed and so returns null; this write
		// works only on a response the filter hands to the chain and later reads back.
		doAnswer( call -> {
			HttpServletRequest chainRequest = call.getArgument( 0 );
			ServletResponse chainResponse = call.getArgument( 1 );
			chainResponse.getOutputStream().write( WebMergeTest.read( root, chainRequest.getServletPath() ).getBytes( "UTF-8" ) );
			return null;
		} ).when( chain ).doFilter( any(), any() );
		filter.doFilter( request, response, chain );
		return output.toString();
	}

	@Test
	public void mergesTheServedPage() throws Exception {
		String page = filter();
		assertTrue( page, page.contains( "<title>Other</title>" ) && page.contains( "Other body</body>" ) );
		assertTrue( page, page.contains( "[computed 42 \u00e9]" ) );
		assertFalse( page, page.contains( "<%=" ) );
		// From /sub/, the menu reaches Sub through the root as ../sub/index.html and reaches Other
		// by its bare name.
		assertTrue( page, page.contains( "<a href=\"../sub/index.html\">Sub</a>" ) && page.contains( "<a href=\"other.html\">Other</a>" ) );
		// The length counts the encoded bytes of all that is written, and the page is served once.
		verify( response ).setContentLength( page.getBytes( "UTF-8" ).length );
		verify( chain, times( 1 ) ).doFilter( any(), any() );
		// Every stream opened through getResourceAsStream has been closed.
		assertTrue( unclosed.isEmpty() );
	}

	@Test
	public void decodesTheJspOutputWithTheResponseEncoding() throws Exception {
		// In ISO-8859-1, é is one byte instead of the two it takes in UTF-8, so the note matches
		// only if the JSP output is decoded with this encoding.
		when( response.getCharacterEncoding() ).thenReturn( "ISO-8859-1" );
		String page = filter();
		assertTrue( page, page.contains( "[computed 42 \u00e9]" ) );
	}

	@Test
	public void showsTheDebugPage() throws Exception {
		// A debug=true query makes the filter report its version, the path split into container
		// and resource, and the template, then list the container and show the escaped config XML.
		when( request.getQueryString() ).thenReturn( "debug=true" );
		String page = filter();
		assertTrue( page, page.contains( "<pre>Version:   1.1.1 Patch 1\nPath:      /sub/other.html\nContainer: /sub/\n"
			+ "Resource:  other.html\nTemplate:  /tmpl.html\n</pre>" ) );
		assertTrue( page, page.contains( "<h2>Container Resources</h2>\n<pre>/sub/" ) );
		assertTrue( page, page.contains( "&lt;resource name=\"page.html\"/&gt;" ) );
	}

}
