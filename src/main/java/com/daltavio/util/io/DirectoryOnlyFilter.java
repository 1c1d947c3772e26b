/*
 * Passes only directories when used as a FileFilter, such as with File.listFiles.
 */
package com.daltavio.util.io;

import java.io.File;
import java.io.FileFilter;

public class DirectoryOnlyFilter implements FileFilter {
	
	public boolean accept( File aoFile ) {
		return aoFile.isDirectory();
	}

}
