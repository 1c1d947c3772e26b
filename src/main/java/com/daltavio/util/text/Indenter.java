package com.daltavio.util.text;

/**
 * Adds and removes levels of indentation on blocks of text. A level is one leading tab.
 */
public class Indenter {

	// Static access methods only.
	private Indenter() {
	}

	/**
	 * Determine if every non-blank line of the text starts with a tab.
	 * 
	 * @param asText The text to test.
	 * @return False for null and for text without a non-blank line, true when every non-blank line
	 *         can lose one level.
	 */
	public static boolean canUnindent( String asText ) {
		// Null, empty and whitespace-only text all give false, since they hold no line that could
		// lose a level.
		if( asText == null ) return false;
		boolean bContent = false;
		String[] aLines = asText.split( "\n", -1 );
		for( int iIndex = 0; iIndex < aLines.length; iIndex++ ) {
			// Whitespace-only lines are skipped, so "\ta\n\n" can lose a level even though its
			// empty line has no tab.
			if( aLines[ iIndex ].trim().length() == 0 ) continue;
			if( !aLines[ iIndex ].startsWith( "\t" ) ) return false;
			bContent = true;
		}
		return bContent;
	}

	/**
	 * Remove one leading tab from each line that has one.
	 * 
	 * @param asText The text to unindent.
	 * @return The text one level less indented.
	 */
	public static String unindent( String asText ) {
		// (?m) lets ^ match at each line start, so each line loses at most one tab.
		return asText.replaceAll( "(?m)^\t", "" );
	}

	/**
	 * Put a number of tabs before each non-empty line.
	 * 
	 * @param asText The text to indent.
	 * @param aiLevels The number of tabs to add.
	 * @return The indented text.
	 */
	public static String indent( String asText, int aiLevels ) {
		StringBuffer oTabs = new StringBuffer();
		for( int iLevel = 0; iLevel < aiLevels; iLevel++ ) {
			oTabs.append( '\t' );
		}
		// The lookahead skips empty lines; zero or negative levels add nothing.
		return asText.replaceAll( "(?m)^(?=.)", oTabs.toString() );
	}

}
