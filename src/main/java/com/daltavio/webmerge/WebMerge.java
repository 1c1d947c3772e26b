/*
 * Copies a source web tree into a destination tree and wraps HTML pages in a per-container
 * template, either from the command line or page by page through merge. The static process checks
 * both paths, builds a WebMergeContext over the source and walks it from "/". The walk copies
 * plain files and passes mergeable pages to merge. merge extracts the page's head and body, builds
 * a navigation menu, stores all three as template parameters on the container's config, and then
 * replaceTags expands the template's <@key@> tags from those parameters. fixLinks and newLink
 * rewrite relative src, href and url() values so a template or snippet written for one container
 * still resolves from the page's container.
 */
package com.daltavio.webmerge;

import com.daltavio.util.text.Indenter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Application tool for running WebMerge from the command line.
 *
 */
public class WebMerge {

	/**
	 * Shared source of configs, resources, exemption checks and logging for every method; the menu
	 * and merge helpers also receive it as a parameter.
	 */
	private WebMergeContext context;

	/**
	 * Builds the context over a source directory; the command-line path uses this constructor.
	 */
	public WebMerge( File aoDirectory ) {
		context = new WebMergeContext( aoDirectory );
	}

	/**
	 * Builds the context from a filter instead of a directory.
	 */
	public WebMerge( WebMergeFilter aoFilter ) {
		context = new WebMergeContext( aoFilter );
	}

	/**
	 * Main for command line processing.
	 *
	 * @param aaParameters
	 */
	public static final void main( String[] aaParameters ) {
		// Extra arguments beyond the first two are ignored.
		if( aaParameters.length < 2 ) {
			System.out.println( "Must specify source and destination paths:" );
			System.out.println( "  java " + WebMerge.class.getName() + " <source path> <destination path>" );
			return;
		}

		// Any failure, including unchecked errors, is reduced to its message on standard output.
		try {
			process( aaParameters[ 0 ], aaParameters[ 1 ] );
		} catch( Throwable oThrowable ) {
			System.out.println( oThrowable.getMessage() );
		}
	}

	/**
	 * Neither path is created here; a missing source or destination only prints a message and
	 * returns.
	 */
	public static final void process( String asSourcePath, String asDestinationPath ) {
		File oSourcePath = new File( asSourcePath );
		File oDestinationPath = new File( asDestinationPath );

		if( !oSourcePath.exists() ) {
			System.out.println( "Source path does not exist: " + oSourcePath );
			return;
		}

		if( !oDestinationPath.exists() ) {
			System.out.println( "Destination path does not exist: " + oDestinationPath );
			return;
		}

		WebMerge oWebMerge = new WebMerge( oSourcePath );

		try {
			// Failures during the walk print a full stack trace rather than only a message.
			oWebMerge.process( oDestinationPath );
		} catch( Throwable oThrowable ) {
			oThrowable.printStackTrace();
		}
	}

	/**
	 * Get the current Version of this filter.
	 *
	 * @return A version string for this filter.
	 */
	public String getVersion() {
		// This string is also written into each merged head as a generator meta tag and shown on
		// the debug page.
		return "1.1.1 Patch 1";
	}

	/**
	 * Returns the page unchanged unless it has a non-blank file path, a container config naming a
	 * template, and no "merge" exemption. The menu, head and body parameters must be set on the
	 * shared config before replaceTags runs, because replaceTags reads them back through
	 * getTemplateParameter. Each call overwrites the values the previous page left on that config.
	 */
	public String merge( ProcessContext aoContext ) {
		String sPath = aoContext.getPath();
		String sTemplate;
		String sMenu;
		String sHead;
		String sBody;

		// If the path is empty then there is nothing to do.
		String sContent = aoContext.getContent();
		if( sPath == null || sPath.trim().length() == 0 ) {
			return sContent;
		}

		// If the path ends with a / then don't process it.
		if( sPath.endsWith( "/" ) ) {
			return sContent;
		}

		// The first member of the path is the container for the resource.
		String sContainer = WebMergeContext.getContainerFromPath( sPath );

		// If the container doesn't have a config file or a specific template specified don't process it.
		WebMergeConfig oConfig = context.getConfig( sContainer );
		if( oConfig == null ) {
			return sContent;
		}

		// If the config file doesn't specify a template return the original content.
		String sTemplatePath = oConfig.getTemplatePath();
		if( sTemplatePath == null ) {
			return sContent;
		}

		// If the path is not mergable then don't process it.
		if( context.isExempt( sPath, "merge" ) ) {
			return sContent;
		}

		// Load the template and fix its links relative to the container.
		String sTemplateContainer = WebMergeContext.getContainerFromPath( sTemplatePath );
		// Template links are rewritten from the template's container to the page's container. For
		// example, with the template in "/" and the page in "/docs/", "img/a.png" becomes
		// "../img/a.png".
		sTemplate = context.getResource( aoContext, sTemplatePath );
		sTemplate = fixLinks( sTemplateContainer, sContainer, sTemplate );

		// Generate the menu.
		sMenu = generateFullMenu( context, aoContext, sPath );

		// Prepare the replacement parameters.
		oConfig.setTemplateParameter( "menu", sMenu );

		// Get the head content from the content resource and the
		// append the meta data to the end of the head content.
		sHead = getSpan( sContent, "head" ).getContent();
		// Counts how many indent levels are stripped so the trimmed head, with the meta line
		// appended, can be re-indented by the same amount. A head indented two levels gives
		// iIndent 2.
		int iIndent = 0;
		while( Indenter.canUnindent( sHead ) ) {
			sHead = Indenter.unindent( sHead );
			iIndent++;
		}
		if( sHead != null ) {
			sHead = sHead.trim();
		}
		sHead += "\n<meta name=\"generator\" value=\"WebMerge " + getVersion() + "\"/>";

		oConfig.setTemplateParameter( "head", Indenter.indent( sHead, iIndent ) );

		// Get the body content from the content resource.
		sBody = getSpan( sContent, "body" ).getContent();
		// The body goes in as is; replaceTags does not rewrite links for head, menu or body.
		oConfig.setTemplateParameter( "body", sBody );

		return replaceTags( context, aoContext, sPath, sTemplate );
	}

	/**
	 * Process a resource and return a debug page containing information
	 * merging for debugging purposes.
	 *
	 * @param aoContext
	 *            The process context being merged.
	 * @return A chunk of HTML representing the debug page for the file being
	 *         processed.
	 */
	public String debug( ProcessContext aoContext ) {
		// Builds a diagnostic HTML page showing the path split, the container's resources and its
		// config, without merging anything.
		String sPath = aoContext.getPath();
		String sResource;
		String sContainer;
		String sTemplatePath;
		WebMergeConfig oConfig;
		Set oResources;

		// If the path is empty then there is nothing to do.
		String sContent = aoContext.getContent();
		if( sPath == null || sPath.trim().length() == 0 ) {
			return sContent;
		}

		// If the path ends with a / then don't process it.
		if( sPath.endsWith( "/" ) ) {
			return sContent;
		}

		StringWriter oBuffer = new StringWriter();
		PrintWriter oWriter = new PrintWriter( oBuffer );

		sResource = WebMergeContext.getResourceFromPath( sPath );
		sContainer = WebMergeContext.getContainerFromPath( sPath );
		oConfig = context.getConfig( sContainer );
		oResources = context.getResourcePaths( sContainer );
		// A container without a config still gets a page, with the template shown as null and a
		// "not found" note.
		sTemplatePath = oConfig != null ? oConfig.getTemplatePath() : null;

		oWriter.println( "<html>" );
		oWriter.println( "\t<head>" );
		oWriter.println( "\t\t<title>WebMerge</title>" );
		oWriter.println( "\t</head>" );
		oWriter.println( "\t<body>" );
		oWriter.println( "\t\t<h1>WebMergeFilter</h1>" );
		oWriter.print( "<pre>" );
		oWriter.println( "Version:   " + getVersion() );
		oWriter.println( "Path:      " + sPath );
		oWriter.println( "Container: " + sContainer );
		oWriter.println( "Resource:  " + sResource );
		oWriter.println( "Template:  " + sTemplatePath );
		oWriter.println( "</pre>" );
		oWriter.println( "\t\t<h2>Container Resources</h2>" );
		oWriter.print( "<pre>" );
		// Resource paths are joined by newlines, with none after the last, so the closing pre tag
		// follows directly.
		for( Iterator oResourceIterator = oResources.iterator(); oResourceIterator.hasNext(); ) {
			sResource = (String)oResourceIterator.next();
			oWriter.print( sResource );
			if( oResourceIterator.hasNext() ) {
				oWriter.println();
			}
		}
		oWriter.println( "</pre>" );
		oWriter.println( "\t\t<h2>Config</h2>" );
		oWriter.print( "<pre>" );
		if( oConfig != null ) {
			// Angle brackets are escaped so the config text shows literally inside the pre block.
			oWriter.print( oConfig.toString().replaceAll( "<", "&lt;" ).replaceAll( ">", "&gt;" ) );
		} else {
			oWriter.print( "The Config file was not found." );
		}
		oWriter.println( "</pre>" );
		oWriter.println( "\t</body>" );
		oWriter.println( "</html>" );

		return oBuffer.toString();
	}

	/**
	 * Return true if the specified resource is mergable.
	 *
	 * @param asResource
	 *            The resource name to check.
	 * @return True if the resource is mergable.
	 */
	public boolean isMergable( String asResource ) {
		// Case-insensitive extension test. "Index.HTML" passes; ".jsp" pages do not, so they are
		// only ever copied.
		String sName = asResource.toLowerCase();
		if( sName.endsWith( ".xhtml" ) ) {
			return true;
		}
		if( sName.endsWith( ".html" ) ) {
			return true;
		}
		if( sName.endsWith( ".htm" ) ) {
			return true;
		}
		return false;
	}

	/**
	 * The walk starts at the root container with merging allowed.
	 */
	private void process( File aoDestinationPath ) {
		processDirectory( "/", aoDestinationPath, true );
	}

	/**
	 * A directory marked "copy"-exempt is skipped entirely, including everything beneath it. Files
	 * are handled before subdirectories.
	 */
	private void processDirectory( String asPath, File aoDestinationPath, boolean abMerge ) {
		if( asPath == null ) {
			return;
		}

		// Ignore the directory if it has no resources.
		Set paths = context.getResourcePaths( asPath );
		if( paths == null ) {
			return;
		}

		// Ignore the directory if it is exempt.
		WebMergeConfig oConfig = context.getConfig( asPath );
		if( context.isExempt( asPath, "copy" ) ) {
			return;
		}

		// Process files first.
		context.log( "Processing: " + asPath );
		for( Iterator oFileIterator = paths.iterator(); oFileIterator.hasNext(); ) {
			String sPath = (String)oFileIterator.next();
			if( !sPath.endsWith( "/" ) ) {
				processFile( sPath, aoDestinationPath, abMerge );
			}
		}

		// Process the directories last.
		for( Iterator oDirectoryIterator = paths.iterator(); oDirectoryIterator.hasNext(); ) {
			String sPath = (String)oDirectoryIterator.next();
			if( sPath.endsWith( "/" ) && !context.isExempt( sPath, "copy" ) ) {
				// Merging passes down only while each ancestor directory has a config and is not
				// merge-exempt. If "/" has no config, every subdirectory is walked with merging
				// off, so its pages are copied even where it has its own config.
				boolean bMerge = abMerge && ( oConfig != null ) && !context.isExempt( sPath, "merge" );
				processDirectory( sPath, aoDestinationPath, bMerge );
			}
		}
	}

	/**
	 * Writes a single resource under the destination at the same relative path, either merged or
	 * byte-for-byte.
	 */
	private void processFile( String asPath, File aoDestinationPath, boolean abMerge ) {
		// Copy the file unchanged if its container has no config.
		WebMergeConfig oConfig = context.getConfig( WebMergeContext.getContainerFromPath( asPath ) );
		File oDestinationFile = new File( aoDestinationPath, asPath );

		// Without a config the file is copied without consulting the copy exemption.
		if( oConfig == null ) {
			saveStream( context.getResourceAsStream( asPath ), oDestinationFile );
			return;
		}

		// The template file itself is never written to the destination.
		if( asPath.equals( oConfig.getTemplatePath() ) ) {
			return;
		}

		// A mergeable page is merged only where its directory is merged; otherwise it is copied.
		if( isMergable( asPath ) && abMerge ) {
			// A copy-exempt page is neither merged nor copied.
			if( !context.isExempt( asPath, "copy" ) ) {
				String sContent = context.getResource( null, asPath );
				String sNewContent = merge( new ProcessContext( asPath, sContent ) );
				saveFile( sNewContent, oDestinationFile );
			}
		} else {
			if( !context.isExempt( asPath, "copy" ) ) {
				saveStream( context.getResourceAsStream( asPath ), oDestinationFile );
			}
		}
	}

	/**
	 * Puts the root menu first and then, for pages outside "/", the menu of the page's own
	 * container. The dynamic menu counts as the top menu when the root menu is empty, so it gets
	 * no spacer row. A newline separates the two only when both are present.
	 */
	private String generateFullMenu( WebMergeContext aoContext, ProcessContext aoProcessContext, String asPath ) {
		StringBuffer oBuffer = new StringBuffer();
		String sContainer = WebMergeContext.getContainerFromPath( asPath );
		String sRootMenu = generateRootMenu( aoContext, aoProcessContext, asPath ).trim();
		String sDynaMenu = generateDynaMenu( aoContext, aoProcessContext, asPath, ( sRootMenu.length() == 0 ) ).trim();

		oBuffer.append( sRootMenu );

		if( !"/".equals( sContainer ) && ( sDynaMenu.length() > 0 ) ) {
			if( sRootMenu.length() > 0 ) {
				oBuffer.append( "\n" );
			}
			oBuffer.append( sDynaMenu );
		}

		return oBuffer.toString();
	}

	/**
	 * Assumes the page's container has a config; merge guarantees this before calling. The
	 * menu-base text and the dynamic menu of the container that defines it are both rewritten from
	 * that container to the page's container. A missing definition location defaults to "/".
	 */
	private String generateRootMenu( WebMergeContext aoContext, ProcessContext aoProcessContext, String asPath ) {
		StringBuffer oBuffer = new StringBuffer();
		String sContainer = WebMergeContext.getContainerFromPath( asPath );
		WebMergeConfig oConfig = aoContext.getConfig( sContainer );
		String sMenuBase = oConfig.getTemplateParameter( aoProcessContext, "menu-base" );
		String sTemplatePath = oConfig.getTemplatePathForParameter( "menu-base" );

		if( sTemplatePath == null ) {
			sTemplatePath = "/";
		}

		String sTemplateContainer = WebMergeContext.getContainerFromPath( sTemplatePath );
		// The dynamic menu is built even when it will not be shown, and it is treated as the top
		// menu only when no menu-base exists.
		String sDynaMenu = generateDynaMenu( aoContext, aoProcessContext, sTemplateContainer, ( sMenuBase == null ) ).trim();
		String sShowMenuWithBase = oConfig.getTemplateParameter( aoProcessContext, "menu-show-with-base" );

		sMenuBase = fixLinks( sTemplateContainer, sContainer, sMenuBase );
		sDynaMenu = fixLinks( sTemplateContainer, sContainer, sDynaMenu );

		if( sMenuBase != null ) {
			oBuffer.append( sMenuBase );
		}
		// The dynamic menu is appended only when menu-show-with-base is exactly "true".
		if( "true".equals( sShowMenuWithBase ) ) {
			if( ( sMenuBase != null ) & ( sDynaMenu.length() > 0 ) ) {
				oBuffer.append( "\n" );
			}
			if( sDynaMenu.length() > 0 ) {
				oBuffer.append( sDynaMenu );
			}
		}

		return oBuffer.toString();
	}

	/**
	 * Renders a table of links for one container. A head link points to the container's index
	 * page, followed by one row per visible child. Without a config the result is empty.
	 */
	private String generateDynaMenu( WebMergeContext aoContext, ProcessContext aoProcessContext, String asPath, boolean abTopMenu ) {
		StringBuffer oBuffer = new StringBuffer();

		String sContainer = WebMergeContext.getContainerFromPath( asPath );
		WebMergeConfig oConfig = aoContext.getConfig( sContainer );
		Set oFullResources = aoContext.getResourcePaths( sContainer );

		if( oConfig == null ) {
			return oBuffer.toString();
		}

		String sMenuHeadAnchorClass = oConfig.getTemplateParameter( aoProcessContext, "menu-head-anchor-class" );
		String sMenuItemAnchorClass = oConfig.getTemplateParameter( aoProcessContext, "menu-item-anchor-class" );

		// Normalises children to bare names: directories through getContainerName and files
		// through getResourceFromPath. Both ordered and unordered entries are matched against
		// these names.
		Set oResources = new HashSet();
		for( Iterator oFullResourceIterator = oFullResources.iterator(); oFullResourceIterator.hasNext(); ) {
			String sFullResource = (String)oFullResourceIterator.next();
			if( sFullResource.endsWith( "/" ) ) {
				oResources.add( WebMergeContext.getContainerName( sFullResource ) );
			} else {
				oResources.add( WebMergeContext.getResourceFromPath( sFullResource ) );
			}
		}
		List oItems = new ArrayList();
		List oOrder = oConfig.getOrder();

		// Names listed in the config's order come first. A name matches either as is or with "/"
		// appended, and each match is removed so it is not listed twice.
		for( Iterator oOrderIterator = oOrder.iterator(); oOrderIterator.hasNext(); ) {
			String sResource = (String)oOrderIterator.next();
			if( !context.isExempt( sResource, "menu" ) ) {
				if( oResources.contains( sResource ) ) {
					oItems.add( sResource );
					oResources.remove( sResource );
				} else {
					if( oResources.contains( sResource + "/" ) ) {
						oItems.add( sResource + "/" );
						oResources.remove( sResource + "/" );
					}
				}
			}
		}
		// Remaining children follow in HashSet iteration order, which is unspecified.
		for( Iterator oResourceIterator = oResources.iterator(); oResourceIterator.hasNext(); ) {
			String sResource = (String)oResourceIterator.next();
			if( !context.isExempt( sResource, "menu" ) ) {
				oItems.add( sResource );
			}
		}

		// No eligible items means no table at all, not even the head link.
		if( oItems.size() == 0 ) {
			return "";
		}

		// The head title comes from the index page's title element, or from the container name
		// when there is no index.
		String sContainerIndex = getContainerIndex( aoContext, aoProcessContext, sContainer );
		// Without an index page the menu head names the container itself.
		if( sContainerIndex == null ) sContainerIndex = sContainer;
		String sContainerTitle = getResourceTitle( aoContext, aoProcessContext, sContainerIndex );

		oBuffer.append( "<!-- Start Dyna Menu -->\n" );
		oBuffer.append( "<table style=\"margin: 0px;\" width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n" );
		oBuffer.append( "\t<tr>\n" );
		oBuffer.append( "\t\t<td style=\"padding: 0px;\" valign=\"top\">\n" );
		oBuffer.append( "\t\t\t<table style=\"margin: 0px;\" width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">\n" );
		// Non-top menus get a blank spacer row so they stand apart from the menu above them.
		if( !abTopMenu ) {
			oBuffer.append( "\t\t\t\t<tr><td style=\"padding: 0px;\">&nbsp;</td></tr>\n" );
		}
		oBuffer.append( "\t\t\t\t<tr><td style=\"padding: 0px;\"><a " );
		if( sMenuHeadAnchorClass != null ) {
			oBuffer.append( "class=\"" + sMenuHeadAnchorClass + "\" " );
		}
		oBuffer.append( "href=\"" + WebMergeContext.getResourceFromPath( sContainerIndex ) + "\">" + sContainerTitle + "</a></td></tr>" );
		oBuffer.append( "\n" );
		for( Iterator oItemsIterator = oItems.iterator(); oItemsIterator.hasNext(); ) {
			String sItem = (String)oItemsIterator.next();
			String sLink = sItem;
			String sTitle = sItem;

			if( oConfig.isExempt( sItem, "menu" ) ) {
				continue;
			}

			// Hides the template page from its own container's menu.
			if( isTemplate( aoContext, sContainer + sItem ) ) {
				continue;
			}

			// Skips the index page because the head row already links to it.
			if( sItem.equals( WebMergeContext.getResourceFromPath( sContainerIndex ) ) ) {
				continue;
			}

			// A directory item links to its index page, with the item name followed by the index's
			// resource name, and takes its title from that page. Without an index, the link and
			// title are the directory name.
			if( sItem.endsWith( "/" ) ) {
				String sIndexPage = getContainerIndex( aoContext, aoProcessContext, sContainer + sItem );
				if( sIndexPage != null ) {
					sLink = sItem + WebMergeContext.getResourceFromPath( sIndexPage );
					sTitle = getResourceTitle( aoContext, aoProcessContext, sIndexPage );
				}
			} else {
				sTitle = getResourceTitle( aoContext, aoProcessContext, sContainer + sItem );
			}
			oBuffer.append( "\t\t\t\t<tr><td style=\"padding: 0px;\"><a " );
			if( sMenuItemAnchorClass != null ) {
				oBuffer.append( "class=\"" + sMenuItemAnchorClass + "\" " );
			}
			oBuffer.append( "href=\"" + sLink + "\">" + sTitle + "</a></td></tr>\n" );
		}
		oBuffer.append( "\t\t\t</table>\n" );
		oBuffer.append( "\t\t</td>\n" );
		oBuffer.append( "\t</tr>\n" );
		oBuffer.append( "</table>\n" );
		oBuffer.append( "<!-- End Dyna Menu -->\n" );

		return oBuffer.toString();
	}

	/**
	 * Probes index.jsp, index.htm, index.html and index.xhtml in that order and returns the first
	 * that exists, or null if none does.
	 */
	private String getContainerIndex( WebMergeContext aoContext, ProcessContext aoProcessContext, String asPath ) {
		String sContainer = WebMergeContext.getContainerFromPath( asPath );

		if( aoContext.hasResource( aoProcessContext, sContainer + "index.jsp" ) ) {
			return sContainer + "index.jsp";
		}
		if( aoContext.hasResource( aoProcessContext, sContainer + "index.htm" ) ) {
			return sContainer + "index.htm";
		}
		if( aoContext.hasResource( aoProcessContext, sContainer + "index.html" ) ) {
			return sContainer + "index.html";
		}
		if( aoContext.hasResource( aoProcessContext, sContainer + "index.xhtml" ) ) {
			return sContainer + "index.xhtml";
		}

		return null;
	}

	/**
	 * Directories and pages without a usable title element are named from the cleaned resource
	 * name.
	 */
	private String getResourceTitle( WebMergeContext aoContext, ProcessContext aoProcessContext, String asPath ) {
		if( asPath.endsWith( "/" ) ) {
			return WebMergeContext.getCleanResourceFromPath( asPath );
		}

		String sContent = aoContext.getResource( aoProcessContext, asPath );
		// A page with no title element yields a span with empty content, so the name is used then.
		XmlSpan oSpan = getSpan( sContent, "title" );
		if( oSpan != null && oSpan.getContent().length() > 0 ) {
			return oSpan.getContent();
		}

		return WebMergeContext.getCleanResourceFromPath( asPath );
	}

	private String replaceTags( WebMergeContext aoContext, ProcessContext aoProcessContext, String asPath, String asContent ) {
		String TAG_START = "<@";
		String TAG_END = "@>";
		String sContainer = WebMergeContext.getContainerFromPath( asPath );
		WebMergeConfig oConfig = aoContext.getConfig( sContainer );

		StringBuffer oBuffer = new StringBuffer( asContent );

		int iStart = oBuffer.indexOf( TAG_START, 0 );
		while( iStart >= 0 ) {
			int iEnd = oBuffer.indexOf( TAG_END, iStart );

			String sKey = oBuffer.substring( iStart + TAG_START.length(), iEnd );
			StringTokenizer oTokenizer = new StringTokenizer( sKey );
			sKey = oTokenizer.nextToken();
			Map oParameters = new HashMap();
			while( oTokenizer.hasMoreTokens() ) {
				String sParameter = oTokenizer.nextToken();
				int iOffset = sParameter.indexOf( "=" );
				String sName = sParameter.substring( 0, iOffset );
				String sValue = sParameter.substring( iOffset + 2, sParameter.length() - 1 );
				oParameters.put( sName, sValue );
			}

			String sValue = oConfig.getTemplateParameter( aoProcessContext, sKey );
			String sTemplatePath = oConfig.getTemplatePathForParameter( sKey );
			String sTemplateContainer = WebMergeContext.getContainerFromPath( sTemplatePath );

			if( sValue == null ) {
				sValue = "";
			} else {
				sValue = replaceTags( aoContext, aoProcessContext, asPath, sValue );
			}

			// Head, menu and body already belong to the page, so only template-defined values have
			// their links rewritten.
			if( !"head".equals( sKey ) & !"menu".equals( sKey ) & !"body".equals( sKey ) ) {
				sValue = fixLinks( sTemplateContainer, sContainer, sValue );
			}

			boolean bRootOnly = oParameters.containsKey( "root-only" );
			// A tag carrying root-only is removed on every page except the root index page.
			if( bRootOnly && !isRootIndex( aoContext, aoProcessContext, asPath ) ) {
				oBuffer.replace( iStart, iEnd + TAG_END.length(), "" );
			} else {
				oBuffer.replace( iStart, iEnd + TAG_END.length(), sValue );
			}

			// The search resumes at the insertion point, so text before it is not scanned again.
			iStart = oBuffer.indexOf( TAG_START, iStart );
		}

		return oBuffer.toString();
	}

	/**
	 * The root index is the index page of the template's own container. With the template at
	 * "/template.html", that is "/index.html" when that file exists.
	 */
	private boolean isRootIndex( WebMergeContext aoContext, ProcessContext aoProcessContext, String asPath ) {
		String sContainer = WebMergeContext.getContainerFromPath( asPath );
		WebMergeConfig oConfig = aoContext.getConfig( sContainer );
		String sTemplatePath = oConfig.getTemplatePath();

		String sBaseIndex = getContainerIndex( aoContext, aoProcessContext, sTemplatePath );

		return asPath.equals( sBaseIndex );
	}

	/**
	 * Looks up the config with the full resource path and reports whether that path is the
	 * config's template.
	 */
	private boolean isTemplate( WebMergeContext aoContext, String asPath ) {
		if( ( asPath == null ) || "".equals( asPath ) ) {
			return false;
		}
		WebMergeConfig oConfig = aoContext.getConfig( asPath );
		if( oConfig == null ) {
			return false;
		}
		String sTemplatePath = oConfig.getTemplatePath();

		return asPath.equals( sTemplatePath );
	}

	/**
	 * Matches tags on a lower-cased copy but slices the original, so the case is preserved.
	 * "<HTML><Head><title>x</title></Head>" gives start "<Head>", content "<title>x</title>" and
	 * end "</Head>". A missing closing tag leaves the content empty, and null input returns null.
	 */
	private XmlSpan getSpan( String asContent, String asTag ) {
		if( ( asContent != null ) && ( asTag != null ) ) {
			String sStartTag = "<" + asTag.toLowerCase();
			String sEndTag = "</" + asTag.toLowerCase();

			String sTestContent = asContent.toLowerCase();

			int iStart = -1;
			int iStartContent = -1;
			int iEndContent = -1;
			int iEnd = -1;

			iStart = sTestContent.indexOf( sStartTag );
			iStartContent = sTestContent.indexOf( ">", iStart ) + 1;
			iEndContent = sTestContent.indexOf( sEndTag, iStartContent );
			iEnd = sTestContent.indexOf( ">", iEndContent ) + 1;

			String sStart = "";
			String sContent = "";
			String sEnd = "";

			if( ( iStart >= 0 ) & ( iStartContent >= 0 ) ) {
				sStart = asContent.substring( iStart, iStartContent );
			}
			if( ( iStartContent >= 0 ) & ( iEndContent >= 0 ) ) {
				sContent = asContent.substring( iStartContent, iEndContent );
			}
			if( ( iEndContent >= 0 ) & ( iEnd >= 0 ) ) {
				sEnd = asContent.substring( iEndContent, iEnd );
			}

			return new XmlSpan( sStart, sContent, sEnd );
		}
		return null;
	}

	/**
	 * Rewrites double-quoted src and href values and url() references in turn; null content passes
	 * through as null.
	 */
	private String fixLinks( String asBase, String asContainer, String asContent ) {
		String sContent = asContent;
		sContent = fixLinks( asBase, asContainer, sContent, "src=\"", "\"" );
		sContent = fixLinks( asBase, asContainer, sContent, "href=\"", "\"" );
		sContent = fixLinks( asBase, asContainer, sContent, "url(", ")" );
		return sContent;
	}

	/**
	 * The next search starts at least one character past the attribute start, so an empty
	 * replacement cannot loop forever. A value with no closing delimiter is left alone.
	 */
	private String fixLinks( String asBase, String asContainer, String asContent, String asStart, String asEnd ) {
		if( asContent == null ) {
			return null;
		}

		StringBuffer oBuffer = new StringBuffer( asContent );
		int iIndex = oBuffer.indexOf( asStart );

		while( iIndex >= 0 ) {
			int iValueStart = iIndex + asStart.length();
			int iValueEnd = oBuffer.indexOf( asEnd, iValueStart );

			if( ( iValueStart >= 0 ) & ( iValueEnd >= 0 ) ) {
				String sLink = oBuffer.substring( iValueStart, iValueEnd );
				String sNewLink = newLink( asBase, asContainer, sLink );

				oBuffer.replace( iValueStart, iValueEnd, sNewLink );
				iIndex = oBuffer.indexOf( asStart, iIndex + Math.max( 1, sNewLink.length() ) );
			} else {
				iIndex = oBuffer.indexOf( asStart, iIndex + 1 );
			}
		}
		return oBuffer.toString();
	}

	/**
	 * Links with a scheme are kept. Otherwise each segment of the path from base to container
	 * becomes ".." and is prefixed to the link. With equal base and container the prefix is empty,
	 * and a malformed URI returns the link unchanged after printing the error.
	 */
	private String newLink( String asBase, String asContainer, String asLink ) {
		try {
			URI oLinkUri = new URI( asLink );
			if( oLinkUri.isAbsolute() ) {
				return asLink;
			}
			URI oBaseUri = new URI( asBase );

			URI oContainerUri = new URI( asContainer );
			String sRelativePath = oBaseUri.relativize( oContainerUri ).toString();

			// Turn each path segment of the relative path into "..".
			sRelativePath = sRelativePath.replaceAll( "[aA-zZ0-9.-]+", ".." );
			return sRelativePath + asLink;
		} catch( URISyntaxException aoException ) {
			aoException.printStackTrace();
		}
		return asLink;
	}

	/**
	 * Pages are written as UTF-8; if the encoding is unavailable the error is logged and nothing
	 * is written.
	 */
	private void saveFile( String asContent, File aoDestinationFile ) {
		InputStream oInput = null;
		try {
			oInput = new ByteArrayInputStream( asContent.getBytes( "UTF-8" ) );
		} catch( UnsupportedEncodingException exception ) {
			context.log( exception );
		}
		if( oInput != null ) {
			saveStream( oInput, aoDestinationFile );
		}
	}

	/**
	 * I/O errors are logged instead of thrown, so one failed file does not stop the walk.
	 */
	private void saveStream( InputStream aoInput, File aoDestinationFile ) {
		try {
			Utilities.saveInputStream( aoInput, aoDestinationFile );
		} catch( IOException aoException ) {
			context.log( aoException );
		}
	}
}
