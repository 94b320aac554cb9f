package org.brinono;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * Receive buffer is linear, not circular: writeWatermark only grows until a reader consumes
 * everything, then both watermarks reset to zero. Data lives in buffer[readWatermark,
 * writeWatermark).
 */
public class Serial implements SerialPortEventListener {

	/**
	 * Attributes
	 */

	boolean connected = false;

	private static int REC_BUFFER_SIZE = 4096;

	private static int DATAWAIT_RES = 5; // Time waited between checks whether
											// data is available on serial line

	private volatile boolean overflow = false;

	CommPortIdentifier avrPortIdentifier = null;
	CommPort avrPort = null;
	SerialPort avrSerialPort = null;
	InputStream avrInputStream = null;
	OutputStream avrOutputStream = null;

	byte[] buffer = new byte[REC_BUFFER_SIZE];
	int writeWatermark = 0;
	int readWatermark = 0;

	/**
	 * Get list of COM ports (only serial)
	 * 
	 * @return ArrayList of com ports
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList getAvailablePorts() {
		Enumeration listPorts = null;
		ArrayList listOfPorts = new ArrayList();

		listPorts = CommPortIdentifier.getPortIdentifiers();
		while (listPorts.hasMoreElements()) {
			CommPortIdentifier listPortIdentifier = (CommPortIdentifier) listPorts
					.nextElement();
			if (listPortIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL) {
				listOfPorts.add(listPortIdentifier.getName());
			}
		}

		return listOfPorts;
	}

	/**
	 * Get the name of the highest-numbered port which is available
	 * 
	 * @return String Name of the highest-numbered port
	 */
	public static String getHighestPortID() {
		// "COM0" is the floor: if no serial ports are listed, this value is returned. A longer name
		// ranks higher, so "COM10" ranks above "COM9"; names of one length are compared as
		// case-insensitive strings.
		String highestPort = "COM0";
		String portName = "";
		@SuppressWarnings("unchecked")
		ArrayList ports = getAvailablePorts();

		Iterator it = ports.iterator();
		while (it.hasNext()) {
			portName = (String) it.next();
			if (portName.length() > highestPort.length()
					|| (portName.length() == highestPort.length() && portName
							.compareToIgnoreCase(highestPort) > 0)) {
				highestPort = portName;
			}
		}

		return highestPort;
	}

	@SuppressWarnings("unchecked")
	public static boolean isPortAvailable(String _portName) {
		ArrayList ports = getAvailablePorts();
		return ports.contains(_portName);
	}

	/**
	 * Connect to a port
	 * 
	 * @param portName
	 *            Name of port to connect to.
	 * @return boolean TRUE if successful, FALSE otherwise.
	 */
	public boolean connect(String portName) {

		// A second connect without disconnect is refused, so the current port and its streams are
		// not replaced.
		if (connected) {
			System.out.println("Already connected; disconnect first!");
			return false;
		} else {
			try {
				avrPortIdentifier = CommPortIdentifier
						.getPortIdentifier(portName);
			} catch (NoSuchPortException npe) {
				System.out.println("Port " + portName + " unavailable");
				return false;
			}

			try {
				// Blocks up to 5000 ms if another owner holds the port.
				avrSerialPort = (SerialPort) avrPortIdentifier.open(
						"avr109flash", 5000);
				System.out.println("Opened port " + portName);
				// Set before streams and listener are attached. If a later step throws, this stays
				// true while connect returns false.
				connected = true;
				avrInputStream = avrSerialPort.getInputStream();
				avrOutputStream = avrSerialPort.getOutputStream();
				// The event listener is registered only after both streams exist, since
				// serialEvent reads avrInputStream.
				avrSerialPort.addEventListener(this);
				avrSerialPort.notifyOnDataAvailable(true);
				return true;
			} catch (PortInUseException e) {
				System.out.println("Port " + portName
						+ " already in use");
				return false;
			} catch (Exception e) {
				System.out.println("Exception : " + e.toString());
				e.printStackTrace();
				return false;

			}

		}

	}

	/**
	 * Disconnect from port
	 */
	public void disconnect() {

		try {
			if (avrInputStream != null) {
				avrInputStream.close();
			}
			if (avrOutputStream != null) {
				avrOutputStream.close();
			}
		} catch (IOException ioe) {
			System.out
					.println("Warning : Failed to close input or output stream");
		}
		// Streams are nulled even if closing failed, so later writes fail rather than reuse them.
		avrInputStream = null;
		avrOutputStream = null;
		if (avrSerialPort != null) {
			avrSerialPort.close();
			System.out.println("Closed port");
		}
		avrSerialPort = null;
		connected = false;
	}

	/**
	 * Set serial parameters to baudrate, 8 data bits, 1 stop bit, no parity
	 * 
	 * @param baudRate
	 *            Data rate in bit/s
	 */
	public void setSerialParams(int baudRate) {
		try {

			// An unsupported baud rate is only logged, and the port keeps its previous settings.
			avrSerialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		} catch (UnsupportedCommOperationException ucoe) {
			System.out
					.println("Exception while attempting to set port parameters : "
							+ ucoe.toString());
			ucoe.printStackTrace();
		}
	}

	/**
	 * READ functions
	 */

	public String readAsString() {
		String s;

		synchronized (buffer) {

			byte[] stringBuffer = new byte[writeWatermark - readWatermark];

			System.arraycopy(buffer, readWatermark, stringBuffer, 0,
					writeWatermark - readWatermark);
			// Drains everything buffered in one call; an empty buffer yields an empty string, not
			// null. The bytes are decoded with the platform default charset.
			readWatermark = 0;
			writeWatermark = 0;

			s = new String(stringBuffer);

		}
		return s;
	}

	/**
	 * Wait for timeout ms for data. If data available, return it as String.
	 * Otherwise returns null
	 * 
	 * @param timeout
	 *            Timeout in ms
	 * @return null or String containing received data
	 */
	public String readAsString(int timeout) {
		String s = null;
		if (waitForData(timeout)) {
			s = readAsString();
		}
		return s;
	}

	/**
	 * Read current contents of receive buffer
	 * 
	 * @param array
	 *            Will contain the bytes read
	 * @return Number of bytes read
	 */
	public int readAsBytes(byte[] array) {
		int count = 0;
		// Copies as many unread bytes as array holds and returns that count; bytes that don't fit
		// stay buffered for the next read.
		synchronized (buffer) {
			if (writeWatermark != 0) {
				count = Math.min(writeWatermark - readWatermark, array.length);
				System.arraycopy(buffer, readWatermark, array, 0, count);
				readWatermark += count;
				if (readWatermark == writeWatermark) {
					writeWatermark = 0;
					readWatermark = 0;
				}
			}
		}
		return count;
	}

	/**
	 * Read a single byte
	 * 
	 * @return byte Current read byte, or 0x00 if none available
	 */
	public byte readByte() {
		byte b = 0;
		synchronized (buffer) {
			if (readWatermark < writeWatermark) {
				b = buffer[readWatermark];
				readWatermark++;
				// Once the last byte is consumed, both watermarks return to zero so the full
				// buffer is free for new data.
				if (readWatermark == writeWatermark) {
					readWatermark = 0;
					writeWatermark = 0;
				}
			}
		}
		return b;
	}

	/**
	 * Read a single byte
	 * 
	 * @param timeout
	 *            Wait for this long for data (ms)
	 * @return byte Current read byte, or 0x00 if none available
	 */
	public byte readByte(int timeout) {
		byte b = 0;
		if (waitForData(timeout)) {
			b = readByte();
		}
		return b;
	}

	/**
	 * WRITE functions
	 */

	public boolean write(String s) {
		try {
			// String is encoded with the platform default charset. Each write flushes immediately;
			// an IOException is reported only as false.
			avrOutputStream.write(s.getBytes());
			avrOutputStream.flush();
		} catch (IOException ioe) {
			return false;
		}
		return true;
	}

	public boolean write(byte b) {
		try {
			avrOutputStream.write(b);
			avrOutputStream.flush();
		} catch (IOException ioe) {
			return false;
		}
		return true;
	}

	public boolean write(byte[] b) {
		try {
			avrOutputStream.write(b);
			avrOutputStream.flush();
		} catch (IOException ioe) {
			return false;
		}
		return true;
	}

	/**
	 * Write data and wait until response has been received
	 * 
	 * @param data
	 *            String containing data to write
	 * @param timeout
	 *            Time to wait for answer
	 * @return boolean TRUE if success
	 */
	public boolean writeAndWaitForData(String data, int timeout) {
		return writeAndWaitForData(data.getBytes(), timeout);
	}

	/**
	 * Write data and wait until response has been received
	 * 
	 * @param data
	 *            Array of bytes to write
	 * @param timeout
	 *            Time to wait for answer
	 * @return boolean TRUE if success
	 */
	public boolean writeAndWaitForData(byte[] data, int timeout) {
		int oldNumBytes = this.available();
		try {
			avrOutputStream.write(data);
			avrOutputStream.flush();
		} catch (IOException ioe) {
			return false;
		}

		long startTime = System.nanoTime();
		// Succeeds as soon as at least one new byte arrives, not a full reply. Bytes already
		// buffered before the write are not counted, so stale data cannot satisfy the wait. The
		// timeout is in ms, converted to ns for the comparison with nanoTime.
		while ((this.available() <= oldNumBytes)
				&& ((System.nanoTime() < (startTime + timeout * 1000000L)))) {
			try {
				// Interruption is swallowed and the loop keeps polling until data or timeout.
				Thread.sleep(DATAWAIT_RES);
			} catch (java.lang.InterruptedException ie) {
			}
		}
		if (this.available() > oldNumBytes) {
			return true;
		}

		// No response within the timeout
		return false;
	}

	/**
	 * UTILITY functions
	 */

	/**
	 * Available Number of bytes in buffer
	 * 
	 * @return Number of bytes in buffer
	 */
	public int available() {
		synchronized (buffer) {
			return (writeWatermark - readWatermark);
		}
	}

	public void clear() {
		synchronized (buffer) {
			writeWatermark = 0;
			readWatermark = 0;
			overflow = false;
		}
	}

	/**
	 * Wait until more data arrives or timeout is reached
	 * 
	 * @param timeout
	 *            Time to wait in ms
	 * @return boolean TRUE if data available, FALSE otherwise
	 */
	public boolean waitForData(int timeout) {
		// Same polling rule as writeAndWaitForData: true means available() grew past its value on
		// entry, checked every DATAWAIT_RES ms.
		int oldNumBytes = this.available();
		long startTime = System.nanoTime();

		while ((this.available() <= oldNumBytes)
				&& ((System.nanoTime() < (startTime + timeout * 1000000L)))) {
			try {
				Thread.sleep(DATAWAIT_RES);
			} catch (java.lang.InterruptedException ie) {
			}
		}
		if (this.available() > oldNumBytes) {
			return true;
		} else
			return false;
	}

	public boolean hasOverflowed() {
		return overflow;
	}

	/**
	 * Opens the port at 1200 baud and closes it again after about 20 ms. Failure to connect is
	 * only logged.
	 */
	public void initBootloader(String _portName) {
		if (this.connect(_portName)) {
			this.setSerialParams(1200);
			try {
				Thread.sleep(20);
			} catch (java.lang.InterruptedException ie) {
			}
			this.disconnect();
		} else {
			System.out.println("initBootloader : Failed to connect");
		}

	}

	/**
	 * EVENT-HANDLING functions
	 */

	public void serialEvent(SerialPortEvent event) {
		int readBytes = 0;
		switch (event.getEventType()) {
		// Bytes arrive on the RXTX event thread; all buffer and watermark updates here run under
		// the buffer lock so readers never see a half-appended byte.
		case SerialPortEvent.DATA_AVAILABLE:
			try {
				synchronized (buffer) {
					readBytes = avrInputStream.available();
					// The overflow flag is set before reading, and it stays set until clear().
					// Bytes past REC_BUFFER_SIZE are left in the port stream, not dropped here,
					// and will be read by a later event once readers reset the watermarks.
					if (writeWatermark + readBytes > REC_BUFFER_SIZE) {
						overflow = true;
					}
					while ((readBytes > 0)
							&& (writeWatermark < REC_BUFFER_SIZE)) {
						buffer[writeWatermark] = (byte) avrInputStream.read();

						// Re-polling available() after each read picks up bytes that arrived
						// during this loop, so one event can drain more than it first reported.
						readBytes = avrInputStream.available();
						writeWatermark++;
					}
				}
			} catch (IOException ioe) {
				System.out.println("IOException reading from port");
			}
			break;
		default:
			break;
		}

	}

}
