package com.daltavio.webmerge;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills a WebMergeConfig; useConfig must be called before parsing, or
 * startElement fails on a null config.
 */
class ConfigLoader extends DefaultHandler {

  private WebMergeConfig moConfig;

  public ConfigLoader() {
  }

  public void useConfig( WebMergeConfig aoConfig ) {
    moConfig = aoConfig;
  }

  /**
   * Load the dtd for the config file.
   * 
   * @param asPublicID
   * @param asSystemID
   * @return InputSource object.
   */
  public InputSource resolveEntity( String asPublicID, String asSystemID ) {
    String sDtd = "webmerge.dtd";
    // Only the webmerge DTD is served from the classpath; any other entity falls back to the
    // parser's default resolution.
    if( asSystemID != null && asSystemID.endsWith( sDtd ) ) {
      try {
        return new InputSource( getClass().getResourceAsStream( sDtd ) );
      } catch( Exception aoException ) {
        // Wrapped so the failure surfaces through the parse call without changing the method
        // signature.
        throw new RuntimeException( aoException );
      }
    }
    return null;
  }

  /**
   * Check the DOCTYPE for this config file.
   * 
   * @param asName String containing the name of the Document Type Definition
   * @param asPublicID String containing the public identifier.
   * @param asSystemID String containing the system identifier.
   */

  public void doctypeDecl( String asName, String asPublicID, String asSystemID ) throws Exception {
    // Any DOCTYPE name is accepted; the check returns either way.
    if( "webmerge".equals( asName ) ) return;
  }

  /**
   * Receive notice of the start of an element.
   * 
   * @param asURI String containing the Namespace URI, or the empty string if the element has no Namespace URI or if
   *          Namespace processing is not being performed.
   * @param asLocalName String containing the local name (without prefix), or the empty string if Namespace processing
   *          is not being performed.
   * @param asQualifiedName String containing the qualified XML 1.0 name (with prefix), or the empty string if qualified
   *          names are not available.
   * @param aoAttributes Attributes object containing the attributes attached to the element. If there are no
   *          attributes, it shall be an empty Attributes object. The value of this object after startElement() returns
   *          is undefined.
   */
  public void startElement( String asURI, String asLocalName, String asQualifiedName, Attributes aoAttributes ) {
    // Elements are matched by qualified name, so prefixed names will not match.
    if( "resource".equals( asQualifiedName ) ) {
      String sName = aoAttributes.getValue( "name" );
      moConfig.addOrder( sName );
    } else if( "exemption".equals( asQualifiedName ) ) {
      String sPattern = aoAttributes.getValue( "pattern" );
      String sActions = aoAttributes.getValue( "actions" );
      moConfig.addExemption( new Exemption( sPattern, sActions ) );
    } else if( "template".equals( asQualifiedName ) ) {
      String sPath = aoAttributes.getValue( "path" );
      moConfig.setTemplatePath( sPath );
    } else if( "parameter".equals( asQualifiedName ) ) {
      String sKey = aoAttributes.getValue( "key" );
      String sPath = aoAttributes.getValue( "path" );
      String sValue = aoAttributes.getValue( "value" );
      // A parameter without a value stores its path with a "path:" prefix, e.g. path "a/b" becomes
      // "path:a/b".
      if( sValue == null ) sValue = WebMergeConfig.PATH_VALUE_PREFIX + sPath;
      moConfig.setTemplateParameter( sKey, sValue );
    }
  }

}
