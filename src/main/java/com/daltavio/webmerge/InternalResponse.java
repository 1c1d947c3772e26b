package com.daltavio.webmerge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Captures everything written to the response in memory instead of sending it to the client.
 */
public class InternalResponse extends HttpServletResponseWrapper {
	
	private ServletOutputStream servletStream;
	private ByteArrayOutputStream bufferOutput = new ByteArrayOutputStream();
	private PrintWriter writer;
	
	private String content;
	
	public InternalResponse( HttpServletResponse aoResponse ) {
		super( aoResponse );
		servletStream = new ResponseOutputStream( bufferOutput );
	}

	/**
	 * Errors are swallowed so a failing include does not commit an error to the real response.
	 */
	public void sendError( int aiCode, String asMessage ) throws IOException {
		// Do nothing.
	}

	public void sendError( int aiCode ) throws IOException {
		// Do nothing.
	}
	
	public ServletOutputStream getOutputStream() throws IOException {
		return servletStream;
	}
	
	/**
	 * The writer is made on first use, so it encodes with the character encoding set by then, which
	 * toString decodes with.
	 */
	public PrintWriter getWriter() throws IOException {
		if( writer == null ) writer = new PrintWriter( new OutputStreamWriter( bufferOutput, super.getCharacterEncoding() ) );
		return writer;
	}
	
	public void flushBuffer() throws IOException {
		if( writer != null ) writer.flush();
	}
	
	/**
	 * Replaces the buffer and drops the writer; the servlet stream still points at the old buffer.
	 */
	public void resetBuffer() {
		bufferOutput = new ByteArrayOutputStream();
		writer = null;
	}
	
	public void reset() {
		// Do nothing.
	}
	
	/**
	 * The first call closes the writer and caches the text; output written afterwards is ignored.
	 */
	public String toString() {
		if( content != null ) return content;
		if( writer != null ) writer.close();
		try {
			// Decodes with the wrapped response's character encoding; on an unsupported encoding
			// returns null.
			content = bufferOutput.toString( super.getCharacterEncoding() );
		} catch( UnsupportedEncodingException aoException ) {
			// Leave the content unset.
		}
		return content;
	}
	
	private class ResponseOutputStream extends ServletOutputStream {

		private OutputStream moOutputStream;
		
		public ResponseOutputStream( OutputStream aoOutputStream ) {
			this.moOutputStream = aoOutputStream;
		}
		
		public void write( int aiByte ) throws IOException {
			moOutputStream.write( aiByte );
		}
		
	}

}
