package com.daltavio.webmerge;

import com.daltavio.util.io.IOPump;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Gives access to resources from either a servlet context or a root directory, and caches
 * per-container configs. Exactly one source is set, depending on which constructor is used.
 */
public class WebMergeContext {

	private File rootDirectory;
	private WebMergeFilter filter;
	private ServletContext servletContext;

	private SAXParser parser;
	private ConfigLoader configLoader;
	private ResourceLinkLoader resourceLinkLoader;

	private Map configs;

	private List exemptions;

	/**
	 * Create a new WebMerge context for a web application. WebMerge uses the
	 * WebMerge context to access resources and link resources together.
	 * 
	 * @param filter A web merge filter to provide access to a servlet context.
	 */
	public WebMergeContext( WebMergeFilter filter ) {
		this.filter = filter;
		servletContext = filter.getServletContext();
		init();
	}

	/**
	 * Create a new WebMerge context for a development project. WebMerge uses
	 * the WebMerge context to access resources and link resources together.
	 * 
	 * @param directory The root directory for the development project.
	 */
	public WebMergeContext( File directory ) {
		if( directory == null ) throw new RuntimeException( "Root directory cannot be null." );
		// When a file is passed in, its parent directory becomes the root.
		if( directory.isFile() ) {
			directory = directory.getParentFile();
		}
		if( !directory.exists() ) {
			throw new RuntimeException( "Root directory does not exist." );
		}
		this.rootDirectory = directory;
		init();
	}

	private void init() {
		configs = new HashMap();

		try {
			parser = SAXParserFactory.newInstance().newSAXParser();
		} catch( Exception exception ) {
			throw new RuntimeException( "Could not create the XML parser." );
		}

		configLoader = new ConfigLoader();
		resourceLinkLoader = new ResourceLinkLoader();

		exemptions = new ArrayList();
		// Global exemptions also cover "merge", which the per-config defaults do not.
		addGlobalExemption( new Exemption( "webmerge.xml", "menu merge copy" ) );
		addGlobalExemption( new Exemption( "webmerge.dtd", "menu merge copy" ) );
		addGlobalExemption( new Exemption( "CVS", "menu merge copy" ) );
		addGlobalExemption( new Exemption( "\\.svn", "menu merge copy" ) );
		addGlobalExemption( new Exemption( "WEB-INF", "menu" ) );
		addGlobalExemption( new Exemption( "META-INF", "menu" ) );
	}

	/**
	 * A global or container exemption is always absolute. This method uses
	 * global and container exemptions to determine whether the named parameter
	 * is exempt from an operation.
	 * 
	 * @param path
	 *            This path contains the possible absolute path to the resource
	 *            that is exempted or a relative path to the same resource.
	 * @param action
	 *            The actions parameter specifies the action that is tested
	 *            against the exemptions.
	 * @return Returns true if the resource has an exemption for the specified
	 *         action, false otherwise.
	 */
	public boolean isExempt( String path, String action ) {
		String resource = path;
		WebMergeConfig config = null;

		// A container path such as "/a/b/" is tested under its own name "b", using the config
		// found for that container.
		if( path.endsWith( "/" ) ) {
			resource = getContainerName( path );
			// The root path "/" has no name and is never exempt.
			if( resource == null || "".equals( resource ) ) return false;
			resource = resource.substring( 0, resource.length() - 1 );

			config = getConfig( path );
		} else {
			// A file path such as "/a/b.jsp" is tested under the name "b.jsp", using the config of
			// "/a/".
			String container = getContainerFromPath( path );
			resource = getCleanResourceFromPath( path );
			if( container != null ) {
				config = getConfig( container );
			}
		}

		// First check global exemptions
		int count = exemptions.size();
		Exemption exemption;
		for( int i = 0; i < count; i++ ) {
			exemption = (Exemption)exemptions.get( i );
			if( exemption.matches( resource, action ) ) return true;
		}

		// The container config is consulted only after every global exemption has failed to match.
		if( config == null ) return false;
		return config.isExempt( resource, action );
	}

	/**
	 * Add an exemption to the global context.
	 * 
	 * @param exemption The exemption to add.
	 */
	public void addGlobalExemption( Exemption exemption ) {
		exemptions.add( exemption );
	}

	/**
	 * Determine if WebMerge is using a directory as a resource source.
	 * 
	 * @return True if using a directory as a resource source, false otherwise.
	 */
	public boolean isUsingDirectory() {
		return rootDirectory != null;
	}

	/**
	 * Determine if WebMerge is using the servlet container as a resource
	 * source.
	 * 
	 * @return True if using the servlet container as a resource source, false
	 *         otherwise.
	 */
	public boolean isUsingServletContext() {
		return servletContext != null;
	}

	/**
	 * Determine if the specified resource exists in the resource map being used
	 * by webmerge.
	 * 
	 * @return True if the resource exists, false otherwise.
	 */
	public boolean resourceExists( String path ) {
		if( isUsingServletContext() ) {
			try {
				return servletContext.getResource( path ) != null;
			} catch( MalformedURLException exception ) {
				return false;
			}
		} else if( isUsingDirectory() ) {
			File file = new File( rootDirectory, path );
			return file.exists();
		} else {
			return false;
		}
	}

	/**
	 * Get the web-merge configuration for the container of the specified path,
	 * or of the nearest parent container that has one.
	 * 
	 * @return The web-merge configuration.
	 */
	public WebMergeConfig getConfig( String path ) {
		if( path == null ) return null;

		// First we find the container;
		String container = path;
		if( !path.endsWith( "/" ) ) {
			container = getContainerFromPath( path );
		}

		WebMergeConfig config = null;

		// Now we look for a cached config object
		synchronized( configs ) {
			config = (WebMergeConfig)configs.get( container );
			if( config != null ) return config;

			// At this point we don't yet have a cached config object so lets
			// see if one exists
			String configPath = container + "/webmerge.xml";
			if( !resourceExists( configPath ) ) {
				// A container without its own webmerge.xml resolves to its nearest ancestor's
				// config. That result is not cached under the child path, so the existence check
				// is repeated on each call.
				if( "/".equals( container ) ) return null;
				// If one doesn't exist return the config of the parent container
				return getConfig( getParentContainerFromPath( container ) );
			}

			// At this point configPath must exist so lets create it
			config = new WebMergeConfig( this, container );
			InputStream input = null;

			if( isUsingServletContext() ) {
				input = servletContext.getResourceAsStream( configPath );
			} else if( isUsingDirectory() ) {
				File configFile = new File( rootDirectory, configPath );
				if( !configFile.exists() ) return null;
				try {
					input = new FileInputStream( configFile );
				} catch( IOException exception ) {
					throw new RuntimeException( exception );
				}
			}

			if( input != null ) {
				// The loader holds per-parse state, so it is locked while it is bound to this
				// config.
				synchronized( configLoader ) {
					try {
						configLoader.useConfig( config );
						parse( input, configLoader );

					} catch( MalformedURLException exception ) {
						// Parse failures are only logged. The partly filled config is still
						// cached, and the file is not retried.
						log( exception );
					} catch( SAXParseException exception ) {
						log( "Line: " + exception.getLineNumber() + "  Column: " + exception.getColumnNumber(), exception );
					} catch( SAXException exception ) {
						log( exception );
					} catch( IOException exception ) {
						log( exception );
					}
				}
			}

			configs.put( container, config );

		}
		return config;
	}

	public String getResource( ProcessContext processContext, String path ) {
		return getResource( processContext, path, false );
	}

	public String getResource( ProcessContext processContext, String path, boolean processJsp ) {
		InputStream input = getResourceAsStream( processContext, path, processJsp );
		if( input == null ) return null;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOPump pump = new IOPump( input, output );
		// Blocks until the whole stream has been copied. The bytes are decoded with the platform
		// default charset.
		pump.startAndWait();
		close( input );
		return output.toString();
	}

	/**
	 * Check for the existence of the specified resource.
	 * 
	 * @return True if the resource exists, false otherwise.
	 */
	public boolean hasResource( ProcessContext processContext, String path ) {
		InputStream input = getResourceAsStream( processContext, path );
		close( input );
		return input != null;
	}

	private void close( InputStream input ) {
		if( input == null ) return;
		try {
			input.close();
		} catch( IOException exception ) {
			log( exception );
		}
	}

	/**
	 * Get the link information (icon, name and URI) from a resource.
	 * 
	 * @throws SAXException
	 * @throws IOException
	 */
	public ResourceLink getResourceLink( ProcessContext processContext, String path ) throws SAXException, IOException {
		ResourceLink resourceLink = null;

		// Parse the original file
		InputStream input = getResourceAsStream( processContext, path );

		if( input != null ) {
			// The loader keeps the results of the last parse, so parsing and reading back must
			// happen under one lock.
			synchronized( resourceLinkLoader ) {
				parse( input, resourceLinkLoader );
				String icon = resourceLinkLoader.getIcon();
				String name = resourceLinkLoader.getName();
				String uri = resourceLinkLoader.getUri();
				resourceLink = new ResourceLink( icon, name, uri );
			}
		}

		return resourceLink;
	}

	/**
	 * Get the resource paths for the specified container. This call is
	 * equivalent to the ServletContext.getResourcePaths method.
	 * 
	 * @param path The container path for which to return resource paths.
	 */
	public Set getResourcePaths( String path ) {
		if( path == null ) return null;

		Set paths = null;
		if( isUsingDirectory() ) {
			paths = getRelativizedPaths( path );
		} else if( isUsingServletContext() ) {
			paths = servletContext.getResourcePaths( path );
		}

		return paths;
	}

	public static String getResourceFromPath( String path ) {
		if( path == null || path.trim().length() == 0 ) return null;

		if( !path.startsWith( "/" ) ) return null;

		// Returns the part after the last slash, which is "" for a container path such as "/a/".
		return path.substring( path.lastIndexOf( "/" ) + 1 );
	}

	public static String getContainerFromPath( String path ) {
		if( path == null || path.trim().length() == 0 ) return null;
		if( !path.startsWith( "/" ) ) return null;
		// Keeps the trailing slash, e.g. "/a/b.jsp" gives "/a/".
		return path.substring( 0, path.lastIndexOf( "/" ) + 1 );
	}

	public static String getParentContainerFromPath( String path ) {
		if( path == null || path.trim().length() == 0 ) return null;
		if( !path.startsWith( "/" ) ) return null;
		// The root has no parent. The empty string signals this to WebMergeConfig.getParent.
		if( "/".equals( path ) ) return "";

		String working = path;
		if( working.endsWith( "/" ) ) working = working.substring( 0, working.lastIndexOf( "/" ) );
		// "/a/b/" and "/a/b" both give "/a/".
		return path.substring( 0, working.lastIndexOf( "/" ) + 1 );
	}

	public static String getCleanResourceFromPath( String path ) {
		// Unlike the other helpers, this one returns its input rather than null for an empty value
		// or a path without a slash.
		if( path == null || path.trim().length() == 0 ) return path;
		if( path.lastIndexOf( "/" ) < 0 ) return path;

		String working = path;
		if( path.endsWith( "/" ) ) working = working.substring( 0, working.lastIndexOf( "/" ) );
		return working.substring( working.lastIndexOf( "/" ) + 1 );
	}

	public static String getContainerName( String path ) {
		if( path == null || path.trim().length() == 0 ) return null;
		if( !path.startsWith( "/" ) ) return null;
		String container = getContainerFromPath( path );
		// For "/a/b/" this produces "b/", keeping the trailing slash, which isExempt then strips.
		container = container.substring( 0, container.lastIndexOf( "/" ) );
		return path.substring( container.lastIndexOf( "/" ) + 1 );
	}

	public InputStream getResourceAsStream( String path ) {
		return getResourceAsStream( null, path, false );
	}

	public InputStream getResourceAsStream( ProcessContext processContext, String path ) {
		return getResourceAsStream( processContext, path, false );
	}

	public InputStream getResourceAsStream( ProcessContext processContext, String path, boolean processJsp ) {
		InputStream input = null;

		if( isUsingDirectory() ) {
			try {
				input = new FileInputStream( new File( rootDirectory, path ) );
			} catch( FileNotFoundException exception ) {
				return null;
			}
		} else if( isUsingServletContext() ) {
			// JSPs are executed only when a request context is available. Otherwise the raw source
			// is returned.
			if( processJsp && processContext != null && path.endsWith( ".jsp" ) ) {
				input = getJspAsStream( processContext, path );
			} else {
				input = servletContext.getResourceAsStream( path );
			}
		}

		return input;
	}

	/**
	 * Execute a jsp and return the output.
	 */
	private InputStream getJspAsStream( ProcessContext processContext, String path ) {
		InternalRequest request = new InternalRequest( processContext.getRequest(), path );
		InternalResponse response = new InternalResponse( processContext.getResponse() );
		RequestDispatcher dispatcher = servletContext.getRequestDispatcher( path );

		try {
			dispatcher.forward( request, response );
		} catch( IOException exception ) {
			log( exception );
		} catch( ServletException exception ) {
			log( exception );
		}

		// The response text is encoded with the platform default charset.
		return new ByteArrayInputStream( response.toString().getBytes() );
	}

	public void log( String message ) {
		if( isUsingServletContext() ) {
			servletContext.log( message );
		} else {
			System.out.println( message );
		}
	}

	public void log( Throwable throwable ) {
		if( isUsingServletContext() ) {
			servletContext.log( throwable.getMessage(), throwable );
		} else {
			throwable.printStackTrace();
		}
	}

	public void log( String message, Throwable throwable ) {
		if( isUsingServletContext() ) {
			servletContext.log( message, throwable );
		} else {
			System.out.println( message );
			throwable.printStackTrace();
		}
	}

	/**
	 * Return a list of resource paths for the specified container path.
	 *
	 * @param path The container path for which to return resource paths.
	 */
	private Set getRelativizedPaths( String path ) {
		File file = new File( rootDirectory, path );
		File[] files = file.listFiles();

		// An empty or missing directory yields null rather than an empty set.
		if( files == null || files.length == 0 ) return null;

		Set paths = new HashSet();
		URI rootUri = rootDirectory.toURI();
		String relativePath;

		for( int i = 0; i < files.length; i++ ) {
			// Paths are made relative to the root and prefixed with "/", matching servlet-style
			// resource paths. Directories come back with a trailing slash from File.toURI.
			relativePath = "/" + rootUri.relativize( files[ i ].toURI() ).toString();
			paths.add( relativePath );
		}

		return paths;
	}

	/**
	 * The SAX parser is not thread safe so the method is synchronized.
	 * 
	 * @throws SAXException
	 * @throws IOException
	 */
	private synchronized void parse( InputStream input, DefaultHandler loader ) throws SAXException, IOException {
		parser.parse( input, loader );
	}

}
