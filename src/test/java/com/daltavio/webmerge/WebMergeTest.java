/*
 * Builds a small site in a temporary source folder before each test, runs WebMerge.process into a
 * destination folder and checks the merged pages as text. The CONFIG, page, write and read helpers
 * are shared with WebMergeFilterTest. The tests cover placeholders, head indentation, menu order,
 * relative links, exemptions, section configs, folders without an index, and argument errors.
 */
package com.daltavio.webmerge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line job: WebMerge.process on a site written to a temporary folder.
 */
public class WebMergeTest {

	/**
	 * Orders page.html before sub in menus, exempts .txt files from the menu and from copying,
	 * takes name as a literal value and reads note from a file.
	 */
	static final String CONFIG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<!DOCTYPE webmerge SYSTEM \"webmerge.dtd\">\n<webmerge>\n"
		+ "\t<order><resource name=\"page.html\"/><resource name=\"sub\"/></order>\n"
		+ "\t<exemptions><exemption pattern=\"*.txt\" actions=\"menu copy\"/></exemptions>\n"
		+ "\t<template path=\"tmpl.html\"/>\n"
		+ "\t<parameter key=\"name\" value=\"Site\"/>\n"
		+ "\t<parameter key=\"note\" path=\"note.txt\"/>\n"
		+ "\t<parameter key=\"menu-show-with-base\" value=\"true\"/>\n</webmerge>\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	File source;
	File destination;

	@Before
	public void writeSite() throws IOException {
		source = folder.newFolder( "source" );
		destination = folder.newFolder( "destination" );
		write( source, "webmerge.xml", CONFIG );
		// <@head@> sits two tabs deep, which sets how far the page's head lines are indented.
		write( source, "tmpl.html", "<html>\n\t<head>\n\t\t<@head@>\n\t\t<link href=\"s.css\"/>\n\t</head>\n"
			+ "\t<body>[<@name@>][<@note@>][<@note root-only=\"true\"@>]<@menu@><@body@></body>\n</html>\n" );
		// A relative image link, so the tests can see it rewritten for pages in subfolders.
		write( source, "note.txt", "<img src=\"logo.png\"/>" );
		write( source, "s.css", "body {}" );
		write( source, "index.html", page( "Home" ) );
		write( source, "page.html", page( "Page" ) );
		write( source, "sub/index.html", page( "Sub" ) );
		write( source, "sub/other.html", page( "Other" ) );
	}

	static String page( String title ) {
		return "<html>\n\t<head>\n\t\t<title>" + title + "</title>\n\t</head>\n\t<body>" + title + " body</body>\n</html>\n";
	}

	/**
	 * Creates any missing parent folders, so a path like sub/index.html can be written directly.
	 */
	static void write( File root, String path, String text ) throws IOException {
		File file = new File( root, path );
		file.getParentFile().mkdirs();
		Files.write( file.toPath(), text.getBytes( StandardCharsets.UTF_8 ) );
	}

	static String read( File root, String path ) throws IOException {
		return new String( Files.readAllBytes( new File( root, path ).toPath() ), StandardCharsets.UTF_8 );
	}

	String run() throws IOException {
		WebMerge.process( source.getPath(), destination.getPath() );
		return read( destination, "index.html" );
	}

	@Test
	public void mergesTheSiteIntoItsTemplate() throws IOException {
		String index = run();
		String other = read( destination, "sub/other.html" );

		// The page's title is two tabs deep and <@head@> is two tabs deep, so the title lands at
		// four tabs; the generator line and the template's stylesheet link follow at two.
		assertTrue( index, index.contains( "\t\t\t\t<title>Home</title>\n\t\t<meta name=\"generator\" value=\"WebMerge 1.1.1 Patch 1\"/>\n\t\t<link href=\"s.css\"/>" ) );
		// The root-only form of note is filled on the root page.
		assertTrue( index, index.contains( "[Site][<img src=\"logo.png\"/>][<img src=\"logo.png\"/>]" ) );
		assertTrue( index, index.contains( "<td style=\"padding: 0px;\"><a href=\"index.html\">Home</a></td></tr>\n"
			+ "\t\t\t\t<tr><td style=\"padding: 0px;\"><a href=\"page.html\">Page</a></td></tr>\n"
			+ "\t\t\t\t<tr><td style=\"padding: 0px;\"><a href=\"sub/index.html\">Sub</a></td></tr>" ) );
		assertTrue( index, index.contains( "Home body</body>" ) );

		assertTrue( other, other.contains( "<title>Other</title>" ) && other.contains( "Other body</body>" ) );
		assertTrue( other, other.contains( "<link href=\"../s.css\"/>" ) );
		// In sub, the logo becomes ../logo.png and the root-only note is empty.
		assertTrue( other, other.contains( "[<img src=\"../logo.png\"/>][]" ) );
		assertTrue( other, other.contains( "<a href=\"../sub/index.html\">Sub</a>" ) );
		assertTrue( other, other.contains( "<a href=\"other.html\">Other</a>" ) );

		assertEquals( "body {}", read( destination, "s.css" ) );
		// webmerge.xml, tmpl.html and the exempted note.txt are not copied.
		assertEquals( Arrays.asList( "index.html", "page.html", "s.css", "sub" ), sorted( destination.list() ) );
	}

	@Test
	public void copiesPagesThatAreNotMerged() throws IOException {
		// Exempting the raw folder from merge should leave its page exactly as written.
		write( source, "webmerge.xml", CONFIG.replace( "<exemptions>", "<exemptions><exemption pattern=\"raw\" actions=\"merge\"/>" ) );
		write( source, "raw/page.html", page( "Raw" ) );
		run();
		assertEquals( page( "Raw" ), read( destination, "raw/page.html" ) );

		// Without any config the tree is copied unchanged.
		new File( source, "webmerge.xml" ).delete();
		// Rerunning into the same destination overwrites the merged index with the plain source
		// page.
		assertEquals( page( "Home" ), run() );
	}

	@Test
	public void namesMenuEntriesWithoutATitle() throws IOException {
		// Without a title, the menu falls back to the file name, as it does for the stylesheet.
		write( source, "untitled.html", "<html><body>No title</body></html>" );
		String index = run();
		assertTrue( index, index.contains( "<a href=\"untitled.html\">untitled.html</a>" ) );
		assertTrue( index, index.contains( "<a href=\"s.css\">s.css</a>" ) );
	}

	@Test
	public void fixesLinksOfASectionParameter() throws IOException {
		// A config in sub overrides note for that section; its img/logo.png is expected as
		// ../img/logo.png in sub/other.html, and the root-only note stays empty.
		write( source, "sub/webmerge.xml", "<webmerge><parameter key=\"note\" path=\"note.txt\"/></webmerge>" );
		write( source, "sub/note.txt", "<img src=\"img/logo.png\"/>" );
		run();
		String other = read( destination, "sub/other.html" );
		assertTrue( other, other.contains( "[<img src=\"../img/logo.png\"/>][]" ) );
		assertTrue( read( destination, "sub/index.html" ).contains( "Sub body" ) );
	}

	@Test
	public void mergesADirectoryWithoutAnIndex() throws IOException {
		write( source, "docs/a.html", page( "A" ) );
		run();
		String a = read( destination, "docs/a.html" );
		// The docs entry, which has no index page to point at, gets an empty href.
		assertTrue( a, a.contains( "<a href=\"\">docs</a>" ) && a.contains( "<a href=\"a.html\">A</a>" ) && a.contains( "A body</body>" ) );
	}

	/**
	 * Sorts the array in place, because File.list gives no set order.
	 */
	static java.util.List sorted( String[] names ) {
		Arrays.sort( names );
		return Arrays.asList( names );
	}

	@Test
	public void reportsWrongArguments() throws IOException {
		// The messages go to System.out, so it is captured here and restored in finally even if a
		// call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut( new PrintStream( buffer, true ) );
		try {
			// One argument prints the usage; the next two calls each name a missing folder.
			WebMerge.main( new String[] { source.getPath() } );
			WebMerge.process( new File( source, "missing" ).getPath(), destination.getPath() );
			WebMerge.process( source.getPath(), new File( destination, "missing" ).getPath() );
		} finally {
			System.setOut( out );
		}
		String printed = buffer.toString();
		assertTrue( printed, printed.startsWith( "Must specify source and destination paths:\n"
			+ "  java com.daltavio.webmerge.WebMerge <source path> <destination path>\n" ) );
		assertTrue( printed, printed.contains( "Source path does not exist: " + new File( source, "missing" ) ) );
		assertTrue( printed, printed.contains( "Destination path does not exist: " + new File( destination, "missing" ) ) );
		// None of the three calls may get as far as processing.
		assertFalse( printed, printed.contains( "Processing" ) );
	}

}
