/*
 * Reads a link file from the example folder under the working directory through getResourceLink,
 * with a null first argument, and checks its uri, name and icon, then that a missing link file
 * gives null.
 */
package com.daltavio.webmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

/**
 * The library call getResourceLink, on the example's link file.
 */
public class WebMergeContextTest {

	@Test
	public void readsAResourceLink() throws Exception {
		WebMergeContext context = new WebMergeContext( new File( "example" ) );
		ResourceLink link = context.getResourceLink( null, "/home.link" );
		assertEquals( "index.html", link.getUri() );
		assertEquals( "Home", link.getName() );
		assertEquals( "home.png", link.getIcon() );
		assertNull( context.getResourceLink( null, "/missing.link" ) );
	}

}
