package com.daltavio.util.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.StringReader;

import org.junit.Test;

public class IOPumpTest {

	@Test
	public void copiesBytes() {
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

	@Test( timeout = 5000 )
	public void cancelEndsAPumpWaitingOnInput() throws Exception {
		PipedOutputStream source = new PipedOutputStream();
		IOPump pump = new IOPump( new PipedInputStream( source ), new ByteArrayOutputStream() );
		pump.start();
		pump.cancel();
		assertFalse( pump.isExecuting() );
	}

}
