/*
 * Accepts non-directory files whose lowercased name ends in .htm, .html or .xhtml, so names that
 * differ only in case also pass.
 */
package com.daltavio.util.io;

import java.io.File;
import java.io.FileFilter;

public class FileOnlyFilter implements FileFilter {

	public boolean accept( File aoFile ) {
		boolean bAcceptExtension = false;

		String sName = aoFile.getName().toLowerCase();
		
		// Each check runs only while no earlier one matched; for example, INDEX.HTML lowercases to
		// index.html and passes the second test.
		if( !bAcceptExtension && sName.endsWith( ".htm" ) ) bAcceptExtension = true;
		if( !bAcceptExtension && sName.endsWith( ".html" ) ) bAcceptExtension = true;
		if( !bAcceptExtension && sName.endsWith( ".xhtml" ) ) bAcceptExtension = true;
		
		// Filter directories or extensions.
		return !aoFile.isDirectory() && bAcceptExtension;
	}

}
