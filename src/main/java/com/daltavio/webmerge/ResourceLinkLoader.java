package com.daltavio.webmerge;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects uri, name and icon values from elements carrying name and value attributes; later
 * elements overwrite earlier ones.
 */
public class ResourceLinkLoader extends DefaultHandler {

	private String msUri;
	private String msName;
	private String msIcon;

	/**
	 * Load the dtd for the resource link file.
	 * 
	 * @param asPublicID
	 * @param asSystemID
	 * @return InputSource object.
	 */
	public InputSource resolveEntity( String asPublicID, String asSystemID ) {
		String sDtd = "resourcelink.dtd";
		// Only the resourcelink DTD is served from the classpath; others use the parser's default.
		if( asSystemID != null && asSystemID.endsWith( sDtd ) ) {
			try {
				return new InputSource( getClass().getResourceAsStream( sDtd ) );
			} catch( Exception aoException ) {
				// TODO Handle exception.
				return null;
			}
		}
		return null;
	}

	/**
	 * Check the DOCTYPE for this resource link file and throw an exception if invalid.
	 * 
	 * @param asName
	 *            String containing the name of the Document Type Definition
	 * @param asPublicID
	 *            String containing the public identifier.
	 * @param asSystemID
	 *            String containing the system identifier.
	 * @exception Exception
	 *                thrown when and invalid DOCTYPE is encountered.
	 */

	public void doctypeDecl( String asName, String asPublicID, String asSystemID ) throws Exception {
		// Any DOCTYPE other than "resourcelink" aborts loading with an exception.
		if( "resourcelink".equals( asName ) ) return;
		throw new Exception( "Loading catalog: DOCTYPE must be 'resourcelink'." );
	}

	public void endElement( String asURI, String asLocalName, String asQualifiedName ) {
		// Unused
	}

	/**
	 * Elements of any tag are read; only the name attribute decides which field is set.
	 */
	public void startElement( String asURI, String asLocalName, String asQualifiedName, Attributes aoAttributes ) {
		String sName = aoAttributes.getValue( "name" );
		String sValue = aoAttributes.getValue( "value" );
		if( "uri".equals( sName ) ) msUri = sValue;
		if( "name".equals( sName ) ) msName = sValue;
		if( "icon".equals( sName ) ) msIcon = sValue;
	}

	public String getUri() {
		return msUri;
	}

	public String getName() {
		return msName;
	}

	public String getIcon() {
		return msIcon;
	}

}
