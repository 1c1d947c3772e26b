/*
 * Checks two file filters against a temporary folder holding three page files with mixed extension
 * case, a stylesheet and a directory named like a page. The file filter should keep only the
 * pages, and the directory filter only the directory.
 */
package com.daltavio.util.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileFiltersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void picksPagesOrDirectories() throws Exception {
		folder.newFile( "a.htm" );
		folder.newFile( "b.HTML" );
		folder.newFile( "c.xhtml" );
		folder.newFile( "s.css" );
		folder.newFolder( "x.html" );
		assertEquals( Arrays.asList( "a.htm", "b.HTML", "c.xhtml" ), names( folder.getRoot().listFiles( new FileOnlyFilter() ) ) );
		assertEquals( Arrays.asList( "x.html" ), names( folder.getRoot().listFiles( new DirectoryOnlyFilter() ) ) );
	}

	/**
	 * Sorts the names because listFiles returns them in no set order.
	 */
	static java.util.List names( File[] files ) {
		String[] names = new String[ files.length ];
		for( int i = 0; i < files.length; i++ ) names[ i ] = files[ i ].getName();
		Arrays.sort( names );
		return Arrays.asList( names );
	}

}
