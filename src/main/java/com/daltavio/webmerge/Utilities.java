/*
 * File helpers and a glob-to-regex converter. copyFile opens the source and hands it to
 * saveInputStream, which creates parent directories, copies in 4096-byte chunks and closes both
 * streams. Exemption uses globToRE to turn its patterns into regular expressions. The extension
 * helpers split a name at its last dot.
 */
package com.daltavio.webmerge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class Utilities {

  // Static access methods only.
  private Utilities() {
  }

  public static void copyFile( File aoSource, File aoDestination ) throws IOException {
    // A missing source is skipped silently rather than raising an error.
    if( !aoSource.exists() ) return;
    saveInputStream( new FileInputStream( aoSource ), aoDestination );
  }

  public static void saveInputStream( InputStream aoInput, File aoDestination ) throws IOException {
    if( aoInput == null ) return;
    FileOutputStream oOutput = null;
    // Both streams are closed whether the copy succeeds or fails.
    try {
      aoDestination.getParentFile().mkdirs();
      int iCount = 0;
      byte[] aBuffer = new byte[ 4096 ];
      oOutput = new FileOutputStream( aoDestination );
      // The first pass writes zero bytes since iCount starts at 0; after that, each chunk read is
      // written on the next pass, and the loop stops when read returns -1.
      do {
        oOutput.write( aBuffer, 0, iCount );
        iCount = aoInput.read( aBuffer, 0, aBuffer.length );
      } while( iCount != -1 );
    } finally {
      try {
        aoInput.close();
      } finally {
        if( oOutput != null ) oOutput.close();
      }
    }
  }

  public static String globToRE( String asGlob ) {
    StringBuffer oBuffer = new StringBuffer();
    boolean bBackslash = false;
    boolean bInsideGroup = false;
    for( int iIndex = 0; iIndex < asGlob.length(); iIndex++ ) {
      char cChar = asGlob.charAt( iIndex );

      // A backslash escapes the next character, which is emitted after a backslash, so glob \*
      // stays \* and matches a literal star.
      if( bBackslash ) {
        oBuffer.append( '\\' );
        oBuffer.append( cChar );
        bBackslash = false;
        continue;
      }

      switch( cChar ) {
        case '\\':
          bBackslash = true;
          break;
        case '?':
          oBuffer.append( '.' );
          break;
        case '.':
          oBuffer.append( "\\." );
          break;
        case '*':
          oBuffer.append( ".*" );
          break;
        // Braces become a regex group and commas inside them become alternation; for example,
        // *.{htm,html} becomes .*\.(htm|html).
        case '{':
          oBuffer.append( '(' );
          bInsideGroup = true;
          break;
        case '}':
          oBuffer.append( ')' );
          bInsideGroup = false;
          break;
        case ',':
          if( bInsideGroup )
            oBuffer.append( '|' );
          else
            oBuffer.append( ',' );
          break;
        default:
          // Regex metacharacters that are not glob syntax match literally.
          if( "()+$^|".indexOf( cChar ) >= 0 ) oBuffer.append( '\\' );
          oBuffer.append( cChar );
      }

    }
    return oBuffer.toString();
  }

  public final static String getFileExtension( File aoFile ) {
    return getFileExtension( aoFile.getName() );
  }

  public final static String getFileExtension( String asFilename ) {
    String sExtension = "";
    int iIndex = asFilename.lastIndexOf( "." );
    // Requiring iIndex > 0 means a leading dot, as in .htaccess, yields no extension; a.tar.gz
    // gives gz.
    if( iIndex > 0 ) sExtension = asFilename.substring( iIndex + 1 );
    return sExtension;
  }

  public final static String getFileNameWithoutExtension( File aoFile ) {
    return getFileNameWithoutExtension( aoFile.getName() );
  }

  public final static String getFileNameWithoutExtension( String asFilename ) {
    String sFilename = asFilename;
    int iIndex = asFilename.lastIndexOf( "." );
    // For example, a.tar.gz gives a.tar, while .htaccess is returned whole.
    if( iIndex > 0 ) sFilename = asFilename.substring( 0, iIndex );
    return sFilename;
  }

}
