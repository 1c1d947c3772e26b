/*
 * Holds an icon, name and URI given at construction; with no setters, the values never change
 * afterwards.
 */
package com.daltavio.webmerge;

public class ResourceLink {
	
	private String msIcon;
	private String msName;
	private String msUri;
	
	public ResourceLink( String asIcon, String asName, String asUri ) {
		msIcon = asIcon;
		msName = asName;
		msUri = asUri;
	}
	
	public String getIcon() {
		return msIcon;
	}
	
	public String getName() {
		return msName;
	}
	
	public String getUri() {
		return msUri;
	}
	
}
