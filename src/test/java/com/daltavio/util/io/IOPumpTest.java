/*
 * Runs IOPump over byte and character stream pairs, each through startAndWait, and also starts a
 * pump on input that never arrives and then cancels it.
 */
package com.daltavio.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

public class IOPumpTest {

	@Test
	public void copiesBytes() {
		// Casting i to byte cycles through 0 to 255 repeatedly, so every byte value occurs many
		// times.
		byte[] data = new byte[ 10000 ];
		for( int i = 0; i < data.length; i++ ) data[ i ] = (byte)i;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		new IOPump( new ByteArrayInputStream( data ), output ).startAndWait();
		assertArrayEquals( data, output.toByteArray() );
	}

	@Test
	public void encodesCharsWithTheGivenEncoding() throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		new IOPump( new StringReader( "h\u00e9llo" ), output, "UTF-16BE" ).startAndWait();
		assertArrayEquals( "h\u00e9llo".getBytes( "UTF-16BE" ), output.toByteArray() );
	}

	@Test
	public void decodesMultiByteTextAcrossReads() throws Exception {
		StringBuffer text = new StringBuffer();
		// Each repeat is 6 characters but 7 UTF-8 bytes, because é encodes as two bytes, so the
		// input is 21000 bytes long.
		for( int i = 0; i < 3000; i++ ) text.append( "h\u00e9llo " );
		StringWriter output = new StringWriter();
		new IOPump( new ByteArrayInputStream( text.toString().getBytes( "UTF-8" ) ), output, "UTF-8" ).startAndWait();
		assertEquals( text.toString(), output.toString() );
	}

	@Test( timeout = 5000 )
	public void cancelEndsAPumpWaitingOnInput() throws Exception {
		// Nothing is ever written to the pipe, so the pump blocks on its read; the timeout fails
		// the test if cancel does not end it.
		PipedOutputStream source = new PipedOutputStream();
		IOPump pump = new IOPump( new PipedInputStream( source ), new ByteArrayOutputStream() );
		pump.start();
		pump.cancel();
		assertFalse( pump.isExecuting() );
	}

}
