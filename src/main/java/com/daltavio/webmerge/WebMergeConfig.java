package com.daltavio.webmerge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Configuration for one container directory, read from its webmerge.xml. Equality and hashing go
 * by container path only, so two configs for the same path are interchangeable as map keys.
 */
class WebMergeConfig {

	public static final String PATH_VALUE_PREFIX = "path:";

	// Need a way to know the webmerge context
	private WebMergeContext context;

	// Need a way to specify the path to the directory with the overlay
	private String container;

	// Need a reference to the next overlay in the chain
	private WebMergeConfig parent;

	// Need an ordered list of resources
	private List order;

	// Need a list of resources with exemptions. These resources will not
	// trigger a replacemnt of the original resource if it exists anywhere in
	// the context.
	private List exemptions;

	// The template path
	private String templatePath;

	// Template parameters are used by menu templates to enable special behavior.
	private Map templateParameters;

	/**
	 * Create a new configuration for the specified container.
	 * 
	 * @param context
	 *            A context for the configuration.
	 * @param container
	 *            The path to the container for the configuration contents.
	 * @throws IllegalArgumentException
	 *             If either the context or the container are null.
	 */
	public WebMergeConfig( WebMergeContext context, String container ) {
		if( context == null ) throw new IllegalArgumentException( "WebMerge context cannot be null." );
		if( container == null ) throw new IllegalArgumentException( "Configuration path cannot be null." );
		// Normalizing to a trailing slash lets container + relative path be joined directly, e.g.
		// "/docs" becomes "/docs/" and the template "menu.jsp" resolves to "/docs/menu.jsp".
		if( !container.endsWith( "/" ) ) container = container + "/";

		this.context = context;
		this.container = container;
		order = new ArrayList();
		exemptions = new ArrayList();
		templateParameters = new HashMap();

		// Every config starts with these default exemptions; ones read from the file are appended
		// after them, and isExempt stops at the first match.
		addExemption( new Exemption( "webmerge.xml", "menu copy" ) );
		addExemption( new Exemption( "webmerge.dtd", "menu copy" ) );
		addExemption( new Exemption( "CVS", "menu copy" ) );
		addExemption( new Exemption( "\\.svn", "menu copy" ) );
		addExemption( new Exemption( "WEB-INF", "menu" ) );
		addExemption( new Exemption( "META-INF", "menu" ) );
	}

	public String getPath() {
		return container;
	}

	public WebMergeConfig getParent() {
		if( parent == null ) {
			// The parent is resolved lazily and cached. At the root the lookup returns "", and the
			// root config then has no parent.
			String parentPath = WebMergeContext.getParentContainerFromPath( container );
			// This compares references, not contents, so it only holds while the helper returns
			// the literal "" for the root path.
			if( parentPath == "" ) return null;
			parent = context.getConfig( parentPath );
		}
		return parent;
	}

	public void addOrder( String reference ) {
		order.add( reference );
	}

	public List getOrder() {
		// Returns a copy so callers cannot reorder or extend this config's list.
		return new ArrayList( order );
	}

	public void addExemption( Exemption exemption ) {
		exemptions.add( exemption );
	}

	public boolean isExempt( String resource, String operation ) {
		// Exemptions match a single name, so a trailing slash on a container name is dropped
		// first, e.g. "CVS/" becomes "CVS".
		if( resource.endsWith( "/" ) ) resource = resource.substring( 0, resource.length() - 1 );

		if( resource.indexOf( "/" ) >= 0 ) {
			// A name that still holds a slash is reported with a stack trace but is still tested
			// against the patterns.
			new Throwable( "Bad resource name: " + resource ).printStackTrace();
		}

		int count = exemptions.size();
		Exemption exemption;
		for( int i = 0; i < count; i++ ) {
			exemption = (Exemption)exemptions.get( i );
			if( exemption.matches( resource, operation ) ) return true;
		}
		return false;
	}

	/**
	 * Set the template path. The path is a path relative to the configuration.
	 * This value can either be retrieved using the getTemplatePath method or by
	 * asking for the template path of a template parameter.
	 */
	public void setTemplatePath( String path ) {
		this.templatePath = path;
	}

	public String getTemplatePath() {
		// A local template path is relative to this container. Without one, the nearest ancestor's
		// template is used.
		if( templatePath != null ) return this.container + templatePath;
		if( getParent() != null ) return getParent().getTemplatePath();
		return null;
	}

	public String getTemplatePathForParameter( String key ) {
		String value = (String)templateParameters.get( key );

		WebMergeConfig current = this;
		// Walks up until some ancestor defines the key; current is left at the config that owns
		// the value.
		while( value == null && current != null ) {
			current = current.getParent();
			if( current != null ) value = (String)current.templateParameters.get( key );
		}

		// Returns null when no config defines the key; otherwise the template path that the owning
		// config uses, its own or the nearest ancestor's.
		if( current == null ) return null;

		return current.getTemplatePath();
	}

	public void setTemplateParameter( String key, String value ) {
		if( key == null ) throw new IllegalArgumentException( "The key cannot be null." );
		// A null value removes the key, so lookups fall back to the parent again.
		if( value == null ) {
			templateParameters.remove( key );
		} else {
			templateParameters.put( key, value );
		}
	}

	public String getTemplateParameter( ProcessContext processContext, String key ) {
		String value = (String)templateParameters.get( key );

		// A "path:" value names a resource relative to this container and is replaced by that
		// resource's content, with JSPs executed.
		if( value != null && value.startsWith( PATH_VALUE_PREFIX ) ) {
			String path = value.substring( PATH_VALUE_PREFIX.length() );
			value = context.getResource( processContext, this.container + path, true );
		}

		// Missing keys, or a path: resource that cannot be read, fall through to the parent chain.
		if( value == null && getParent() != null ) value = getParent().getTemplateParameter( processContext, key );

		return value;
	}

	public String toString() {
		StringBuffer output = new StringBuffer();

		output.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );
		output.append( "\n" );
		output.append( "<!DOCTYPE webmerge SYSTEM \"webmerge.dtd\">\n" );
		output.append( "\n" );
		output.append( "<webmerge>\n" );
		output.append( "\t<order>\n" );

		String reference;
		for( Iterator iterator = order.iterator(); iterator.hasNext(); ) {
			reference = (String)iterator.next();
			output.append( "\t\t<resource name=\"" + reference + "\"/>\n" );
		}

		output.append( "\t</order>\n" );
		output.append( "\t<exemptions>\n" );

		Exemption exemption;
		for( Iterator iterator = exemptions.iterator(); iterator.hasNext(); ) {
			exemption = (Exemption)iterator.next();
			output.append( "\t\t<exemption pattern=\"" + exemption.getPattern() + "\" actions=\"" + exemption.getActions() + "\"/>\n" );
		}

		output.append( "\t</exemptions>\n" );
		output.append( "</webmerge>\n" );

		return output.toString();
	}

	public boolean equals( Object object ) {
		if( !( object instanceof WebMergeConfig ) ) return false;

		WebMergeConfig config = (WebMergeConfig)object;
		return getPath().equals( config.getPath() );
	}

	public int hashCode() {
		return getPath().hashCode();
	}

}
