/*
 * Holds a start tag, its content and its end tag as three strings that are set once in the
 * constructor and then only read.
 */
package com.daltavio.webmerge;

public class XmlSpan {

    private String startTag;
    private String content;
    private String endTag;

    public XmlSpan( String start, String content, String end ) {
        this.startTag = start;
        this.content = content;
        this.endTag = end;
    }

    public String getStartTag() {
        return startTag;
    }

    public String getContent() {
        return content;
    }

    public String getEndTag() {
        return endTag;
    }

}
