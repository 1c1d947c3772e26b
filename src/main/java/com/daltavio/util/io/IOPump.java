package com.daltavio.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * This class will move data from one IO stream to another using a simple pump.
 * It is most useful as a convenience class to avoid having to implement the
 * same data pump in classes that need to pump data from one stream to another.
 * 
 */

public class IOPump implements Runnable {

	/**
	 * Reader input uses a char buffer of this many chars; InputStream input uses a byte buffer of
	 * half this size.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 8192;

	private InputStream moInput;
	private OutputStream moOutput;
	private String msEncoding;
	private Reader moReader;
	private Writer moWriter;

	/**
	 * The worker thread is created once in each constructor, so each IOPump can be started only
	 * once; a second start throws IllegalThreadStateException.
	 */
	private Thread moWorker;

	private volatile boolean mbExecute;

	private int miBufferSize = DEFAULT_BUFFER_SIZE;

	/**
	 * Create a new IOPump.
	 * 
	 * @param aoInput
	 *            InputStream where the data will be read from.
	 * @param aoOutput
	 *            OuputStream where the data will be written to.
	 */
	public IOPump( InputStream aoInput, OutputStream aoOutput ) {
		moWorker = new Thread( this );
		moInput = aoInput;
		moOutput = aoOutput;
	}

	/**
	 * Create a new IOPump.
	 * 
	 * @param aoInput
	 *            InputStream where the data will be read from.
	 * @param aoWriter
	 *            Writer where the data will be written to.
	 */
	public IOPump( InputStream aoInput, Writer aoWriter ) {
		this( aoInput, aoWriter, null );
	}

	public IOPump( InputStream aoInput, Writer aoWriter, String asEncoding ) {
		moWorker = new Thread( this );
		moInput = aoInput;
		moWriter = aoWriter;
		msEncoding = asEncoding;
	}

	/**
	 * Create a new IOPump.
	 * 
	 * @param aoReader
	 *            Reader where the data will be read from.
	 * @param aoOutput
	 *            OuputStream where the data will be written to.
	 */
	public IOPump( Reader aoReader, OutputStream aoOutput ) {
		this( aoReader, aoOutput, null );
	}

	/**
	 * Create a new IOPump using a specific character encoding.
	 * 
	 * @param aoReader
	 *            Reader where the data will be read from.
	 * @param aoOutput
	 *            OuputStream where the data will be written to.
	 * @param asEncoding
	 *            The encoding of the OutputStream.
	 */
	public IOPump( Reader aoReader, OutputStream aoOutput, String asEncoding ) {

		moWorker = new Thread( this );
		moReader = aoReader;
		moOutput = aoOutput;
		msEncoding = asEncoding;
	}

	/**
	 * Create a new IOPump.
	 * 
	 * @param aoReader
	 *            Reader where the data will be read from.
	 * @param aoWriter
	 *            Writer where the data will be written to.
	 */
	public IOPump( Reader aoReader, Writer aoWriter ) {

		moWorker = new Thread( this );
		moReader = aoReader;
		moWriter = aoWriter;
	}

	/**
	 * Signal this IOPump to start.
	 */
	public void start() {
		// The flag must be set before the thread starts, or run() would see false and exit at
		// once.
		mbExecute = true;
		moWorker.start();
	}

	/**
	 * Signal this IOPump to start and wait for it to complete.
	 */
	public void startAndWait() {
		mbExecute = true;
		moWorker.start();
		try {
			moWorker.join();
		} catch( InterruptedException aoException ) {
			// Stop waiting when interrupted.
		}
	}

	/**
	 * Signal this IOPump to start and wait for it to complete or a specified
	 * timeout has been reached.
	 * 
	 * @param aiTimeout
	 *            The timeout period in milliseconds.
	 */
	public void startAndWait( int aiTimeout ) {
		mbExecute = true;
		moWorker.start();
		try {
			// Returns after the timeout even if pumping continues; the worker keeps running in the
			// background.
			moWorker.join( aiTimeout );
		} catch( InterruptedException aoException ) {
			// Stop waiting when interrupted.
		}
	}

	/**
	 * True only while the worker thread is alive, not merely after start was called.
	 */
	public boolean isExecuting() {
		return moWorker.isAlive();
	}

	/**
	 * Cancel the IOPump. This methd will return when the IOPump has terminated.
	 */
	public void cancel() {
		// Clearing the flag stops the loop at its next check; the interrupt only helps if the
		// blocked read responds to interrupts.
		mbExecute = false;
		moWorker.interrupt();
		try {
			moWorker.join();
		} catch( InterruptedException aoException ) {
			// Thread should be interrupted and terminated.
		}
	}

	public void cancel( int aiTimeout ) {
		mbExecute = false;
		moWorker.interrupt();
		try {
			moWorker.join( aiTimeout );
		} catch( InterruptedException aoException ) {
			// Thread should be interrupted and terminated.
		}

	}

	/**
	 * Pump data from the Input or Reader to the Output or Writer specified.
	 */
	public void run() {
		// Without a source or a sink there is nothing to pump, so the thread ends silently.
		if( ( moInput == null ) & ( moReader == null ) ) return;
		if( ( moOutput == null ) & ( moWriter == null ) ) return;

		// Perform a byte pump if the InputStream and OutputStream are used
		// and a character pump if the Reader and Writer are used.
		byte[] aByteBuffer = null;
		char[] aCharBuffer = null;

		// An InputStream feeding a Writer is read through a decoder, so a character whose bytes are
		// split between two reads is decoded whole.
		try {
			if( moReader == null && moWriter != null ) {
				moReader = msEncoding == null ? new InputStreamReader( moInput ) : new InputStreamReader( moInput, msEncoding );
			}
		} catch( IOException aoException ) {
			// Stop pumping on an unsupported encoding.
			return;
		}

		// InputStream input takes precedence only when no Reader is set; each constructor sets
		// exactly one source.
		if( moReader == null ) {
			// Byte pumping uses half the default size, e.g. 8192 / 2 = 4096 bytes per read.
			miBufferSize = DEFAULT_BUFFER_SIZE / 2;
			aByteBuffer = new byte[ miBufferSize ];
		} else {
			aCharBuffer = new char[ miBufferSize ];
		}

		try {
			// Start the loop to move data.
			int iDataRead = 0;
			// The loop ends on end of input, on cancel, or on the first IOException; streams are
			// never closed here.
			while( mbExecute ) {
				// Read data from the appropriate source.
				if( moReader == null ) {
					iDataRead = moInput.read( aByteBuffer );
				} else {
					iDataRead = moReader.read( aCharBuffer );
				}

				// If data was read then write it to the appropriate output.
				if( iDataRead == -1 ) {
					// Terminate the loop only when the data reads are complete.
					mbExecute = false;
				} else {
					// Check to see what kind of output was specifed and write
					// the data.
					if( moWriter == null ) {
						// A null char buffer means the source is an InputStream.
						if( aCharBuffer == null ) {
							// Writing data from an InputStream to an OutputStream.
							moOutput.write( aByteBuffer, 0, iDataRead );
						} else {
							// Writing data from a Reader to an OutputStream.
							if( msEncoding == null ) {
								// Without an encoding the platform default charset converts chars
								// to bytes.
								moOutput.write( new String( aCharBuffer, 0, iDataRead ).getBytes() );
							} else {
								moOutput.write( new String( aCharBuffer, 0, iDataRead ).getBytes( msEncoding ) );
							}
						}
					} else {
						// Writing data from a Reader, or a decoded InputStream, to a Writer.
						moWriter.write( aCharBuffer, 0, iDataRead );
					}
				}
			}
		} catch( IOException aoException ) {
			// Stop pumping on IO errors.
		}

	}

}
