package org.brinono;

/**
 * Example: talks to a board as a flashing tool would. The first argument names the port; each
 * further argument is sent at 9600 baud, and the reply is printed.
 */
public class SerialExample {

	public static void main(String[] args) {
		Serial serial = new Serial();
		if (serial.connect(args[0])) {
			serial.setSerialParams(9600);
			for (int i = 1; i < args.length; i++) {
				// The result is ignored, so the reply is printed even when nothing came within
				// 1000 ms.
				serial.writeAndWaitForData(args[i], 1000);
				System.out.println("Reply : " + serial.readAsString());
			}
			serial.disconnect();
		}
	}

}
