/*
 * Pairs a glob pattern with an actions string. The glob is compiled to a regex once, in the
 * constructor. matches then tests a resource against the whole pattern and looks for the action
 * inside the actions string.
 */
package com.daltavio.webmerge;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Exemption {

  private String msPattern;
  private Pattern moPattern;
  private String msActions;

  public Exemption( String asPattern, String asActions ) {
    msPattern = asPattern;
    moPattern = Pattern.compile( Utilities.globToRE( asPattern ) );
    msActions = asActions;
  }

  public String getPattern() {
    return msPattern;
  }

  public String getActions() {
    return msActions;
  }

  public boolean matches( String asResource, String asAction ) {
    Matcher oMatcher = moPattern.matcher( asResource );
    // The action test is a substring search, and a null actions string never matches.
    return oMatcher.matches() && msActions != null && msActions.indexOf( asAction ) >= 0;
  }
  
  public String toString() {
    return new StringBuffer().append( getPattern() ).append( ":" ).append( getActions() ).toString();
  }

}
