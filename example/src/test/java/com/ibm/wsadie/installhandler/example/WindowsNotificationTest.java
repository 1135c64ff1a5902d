package com.ibm.wsadie.installhandler.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * 001's WindowsNotificationInstallHandler: a warning dialog, then the install stops. It runs in
 * this JVM, under Xvfb, so that the test can read and close the dialog.
 */
public class WindowsNotificationTest extends InstallTestSupport {

	@Test
	public void warnsThenStopsTheInstall() throws Exception {
		String[] dialog = closeDialog();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		int code;
		try {
			code = Example.run(new String[] { PACKAGE + "WindowsNotificationInstallHandler", library("001_installhandler"),
				eclipse.getPath(), "my.feature", "1.0.0" });
		} finally {
			System.setOut(out);
		}

		assertEquals("Feature not for Windows", dialog[0]);
		assertEquals("This feature is for Linux and cannot be installed on Windows.\nThe install will stop when you close this message.", dialog[1]);
		assertEquals(1, code);
		assertTrue(printed.toString(), printed.toString().contains(
			"Status WARNING: com.ibm.wsappdevie.linux_5.0.1 code=0 The install was stopped: this Linux feature cannot be installed on Windows."));
	}
}
