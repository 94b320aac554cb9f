/*
 * Runs each job of Serial against two echo processes started once for the whole class, with a
 * fresh Serial per test that the After hook closes if the test left it open. The system property
 * makes RXTX list both paths as serial ports. Tests that read first and write second start the
 * read and then let the delayed executor send the data, because the read would miss anything that
 * arrived before it began.
 */
package org.brinono;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of Serial on two stand-in ports (stubs/echo-device), which send back what they receive.
 */
public class SerialTest {

	static final String PORT = new File("target/COM9").getAbsolutePath();
	static final String PORT10 = new File("target/COM10").getAbsolutePath();
	/**
	 * No device process creates this path, so it is never listed and can never be opened.
	 */
	static final String NO_PORT = new File("target/COM7").getAbsolutePath();

	static Process device, device10;

	Serial serial = new Serial();

	@BeforeClass
	public static void startDevices() throws Exception {
		System.setProperty("gnu.io.rxtx.SerialPorts", PORT + ":" + PORT10);
		device = new ProcessBuilder("bash", "stubs/echo-device", PORT).inheritIO().start();
		device10 = new ProcessBuilder("bash", "stubs/echo-device", PORT10).inheritIO().start();
		// Polls every 50 ms for up to 100 rounds, about 5 s in all, until both device files exist,
		// and then goes on even if they have not appeared.
		for (int i = 0; i < 100 && !(new File(PORT).exists() && new File(PORT10).exists()); i++) {
			Thread.sleep(50);
		}
	}

	@AfterClass
	public static void stopDevices() {
		device.destroy();
		device10.destroy();
	}

	/** Writes 100 ms later: a timed read waits for more than it saw on entry, so it must start first. */
	static CompletableFuture<Boolean> writeLater(Supplier<Boolean> write) {
		return CompletableFuture.supplyAsync(write, CompletableFuture.delayedExecutor(100, TimeUnit.MILLISECONDS));
	}

	@After
	public void disconnect() {
		// Checks the field first because some tests never connect and others end with their Serial
		// already closed.
		if (serial.connected) {
			serial.disconnect();
		}
	}

	@Test
	public void listsPorts() {
		assertTrue(Serial.getAvailablePorts().contains(PORT));
		assertTrue(Serial.getAvailablePorts().contains(PORT10));
		assertTrue(Serial.isPortAvailable(PORT));
		assertFalse(Serial.isPortAvailable(NO_PORT));
	}

	@Test
	public void highestPortRanksComTenAboveComNine() {
		// Plain string order would rank COM9 higher, since '9' sorts after '1', so this holds only
		// if the number after COM is compared as a number.
		assertEquals(PORT10, Serial.getHighestPortID());
	}

	@Test
	public void connectsAndDisconnects() {
		assertTrue(serial.connect(PORT));
		// A Serial that is already connected refuses a second connect, and the next assertions
		// show that another instance cannot take a port that is still open.
		assertFalse(serial.connect(PORT));
		serial.disconnect();
		assertTrue(serial.connect(PORT));
		assertFalse(new Serial().connect(PORT));
		Serial failed = new Serial();
		assertFalse(failed.connect(NO_PORT));
		failed.disconnect();
	}

	@Test
	public void setsLineSpeed() throws Exception {
		serial.connect(PORT);
		serial.setSerialParams(9600);
		assertEquals(9600, serial.avrSerialPort.getBaudRate());
		// An unsupported rate such as 12345 leaves the earlier 9600 setting in place.
		serial.setSerialParams(12345);
		assertEquals(9600, serial.avrSerialPort.getBaudRate());
	}

	@Test
	public void sendsAndReadsText() {
		serial.connect(PORT);
		CompletableFuture<Boolean> written = writeLater(() -> serial.write("hello"));
		assertEquals("hello", serial.readAsString(1000));
		assertTrue(written.join());
		assertTrue(serial.write("again"));
		serial.waitForData(1000);
		assertEquals("again", serial.readAsString());
		assertNull(serial.readAsString(50));
	}

	@Test
	public void sendsAndReadsBytes() {
		serial.connect(PORT);
		CompletableFuture<Boolean> written = writeLater(() -> serial.write((byte) 0x7E));
		assertEquals(0x7E, serial.readByte(1000));
		assertTrue(written.join());
		byte[] sent = { 1, 2, (byte) 0xFF };
		assertTrue(serial.write(sent));
		// Waits again while fewer than all 3 bytes have arrived, and stops early if a wait times
		// out.
		while (serial.available() < sent.length && serial.waitForData(1000)) {
		}
		byte[] received = new byte[serial.available()];
		assertEquals(sent.length, serial.readAsBytes(received));
		assertArrayEquals(sent, received);
		assertTrue(serial.write(sent));
		while (serial.available() < sent.length && serial.waitForData(1000)) {
		}
		// a shorter array leaves the rest buffered, a longer one gets only what is there
		assertEquals(2, serial.readAsBytes(new byte[2]));
		assertEquals(1, serial.readAsBytes(received));
		assertEquals((byte) 0xFF, received[0]);
		// With nothing pending, readByte returns 0 once the 50 ms timeout ends.
		assertEquals(0, serial.readByte(50));
	}

	@Test
	public void writesAndWaitsForReply() {
		serial.connect(PORT);
		assertTrue(serial.writeAndWaitForData("ping", 1000));
		assertEquals("ping", serial.readAsString());
		assertTrue(serial.writeAndWaitForData(new byte[] { 0x30 }, 1000));
		// Throws away the echoed byte so that the next wait finds nothing.
		serial.clear();
		assertFalse(serial.waitForData(50));
	}

	@Test
	public void reportsOverflowUntilCleared() throws Exception {
		serial.connect(PORT);
		serial.write(new byte[5000]);
		// Polls every 5 ms for up to 2 s, giving the echo time to fill the buffer.
		for (int i = 0; i < 400 && !serial.hasOverflowed(); i++) {
			Thread.sleep(5);
		}
		assertEquals(4096, serial.available());
		assertTrue(serial.hasOverflowed());
		serial.clear();
		assertFalse(serial.hasOverflowed());
		// the bytes past the buffer's end stayed in the port and come now
		while (serial.waitForData(300)) {
		}
		// Of the 5000 bytes, 4096 filled the buffer, and after the clear the remaining 904 arrive.
		assertEquals(5000 - 4096, serial.available());
	}

	@Test
	public void bootloaderTouchOpensAt1200BaudAndFreesThePort() throws Exception {
		serial.initBootloader(PORT);
		// Reads the port's current speed with stty, which shows the line stayed at 1200 baud after
		// initBootloader let it go.
		Process stty = new ProcessBuilder("stty", "-F", PORT, "speed").start();
		assertEquals("1200", new String(stty.getInputStream().readAllBytes()).trim());
		assertTrue(serial.connect(PORT));

		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The failure shows up only as printed text, so standard output is captured here and
		// restored in the finally block.
		System.setOut(new PrintStream(log, true));
		try {
			new Serial().initBootloader(NO_PORT);
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("initBootloader : Failed to connect"));
	}
}
