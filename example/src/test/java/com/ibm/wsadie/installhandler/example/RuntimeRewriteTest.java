/*
 * Installs a runtime archive with UTEInstallHandler from the 001 and 003 libraries and compares
 * files under root/runtimes/ee_v5 afterwards. Both a Unix root like "/opt/WebSphere/AppServer" and
 * a Windows one like "D:/Program Files/WebSphere/AppServer" are expected to become the runtime's
 * own path, with any suffix such as "/temp" kept. One test runs Example in this JVM, not a child
 * one, so that closeDialog can see and close the dialog. The last test seeds files before an
 * install with no archives, to cover extensions, trees, line ends and undo jar manifests.
 */
package com.ibm.wsadie.installhandler.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/**
 * UTEInstallHandler, 001's and 003's: after the unzip, the install-root strings in the runtime's
 * bin, config, masterConfig and properties trees become the runtime's own path.
 */
public class RuntimeRewriteTest extends InstallTestSupport {

	/**
	 * Where the archive's runtimes/ee_v5 entries land, since runtime.zip maps to "." that is, the
	 * install root.
	 */
	String runtime() {
		return new File(root, "runtimes/ee_v5").getPath();
	}

	void installRuntime(String library) throws Exception {
		featureFile("unzip-ih.properties", "runtime.zip=.\n");
		// archive takes entry names and texts in pairs: two files, one per path form.
		install(null, "UTEInstallHandler", library, archive("runtime.zip",
			"runtimes/ee_v5/bin/setupCmdLine.sh", "WAS_HOME=/opt/WebSphere/AppServer\n",
			"runtimes/ee_v5/properties/wsadmin.properties", "dir=D:/Program Files/WebSphere/AppServer/temp\n"));
		// Checked here so that each caller only compares file contents.
		assertEquals(0, exitCode);
	}

	@Test
	public void rewrites001RuntimeFiles() throws Exception {
		installRuntime(library("001_installhandler"));
		// "/opt/WebSphere/AppServer" is replaced whole, leaving "WAS_HOME=" followed by
		// root/runtimes/ee_v5.
		assertEquals("WAS_HOME=" + runtime() + "\n", read("runtimes/ee_v5/bin/setupCmdLine.sh"));
		assertEquals("dir=" + runtime() + "/temp\n", read("runtimes/ee_v5/properties/wsadmin.properties"));
	}

	@Test
	public void rewrites003RuntimeFiles() throws Exception {
		installRuntime(library("003_installhandler"));
		assertEquals("WAS_HOME=" + runtime() + "\n", read("runtimes/ee_v5/bin/setupCmdLine.sh"));
		assertEquals("dir=" + runtime() + "/temp\n", read("runtimes/ee_v5/properties/wsadmin.properties"));
	}

	@Test
	public void warnsInADialogForAFeatureWithNoImage() throws Exception {
		// No mapping file, on a system whose name shows the dialogs; in this JVM, so that the test
		// can close the dialog.
		String[] dialog = closeDialog();
		String osName = System.getProperty("os.name");
		// os.name is changed for this JVM only for the run and restored in finally, so later tests
		// see the real value.
		System.setProperty("os.name", "Windows NT");
		try {
			exitCode = Example.run(new String[] { PACKAGE + "UTEInstallHandler", library("003_installhandler"),
				eclipse.getPath(), "my.feature", "1.0.0" });
		} finally {
			System.setProperty("os.name", osName);
		}

		assertEquals(0, exitCode);
		assertEquals("WebSphere Test Environment Message", dialog[0]);
		// No mapping file, so the handler reports the IOException in the dialog and the install
		// still ends with 0; the message is the assertion's text on failure.
		assertTrue(dialog[1], dialog[1].contains("An IOException occured reading the properties file."));
	}

	@Test
	public void rewritesOnlyListedFilesAndLeavesFilesWithNoMatch() throws Exception {
		String line = "path=/opt/WebSphere/AppServer/lib\r\n";
		write(new File(root, "runtimes/ee_v5/config/server.xml"), line);
		write(new File(root, "runtimes/ee_v5/config/notes.txt"), line);
		write(new File(root, "runtimes/ee_v5/lib/setup.sh"), line);
		// This file holds no install-root string at all.
		write(new File(root, "runtimes/ee_v5/masterConfig/other.props"), "path=/somewhere/else\r\n");
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The backslash form of a Windows root, stored as a manifest attribute of a jar under
		// properties/version.
		manifest.getMainAttributes().putValue("xtr_backupFrom", "D:\\Program Files\\WebSphere\\AppServer\\lib");
		manifest.getMainAttributes().putValue("xtr_LogFile", "/opt/WebSphere/AppServer/logs/update.log");
		File undoJar = new File(root, "runtimes/ee_v5/properties/version/ptf1_undo.jar");
		undoJar.getParentFile().mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(undoJar), manifest);
		jar.putNextEntry(new JarEntry("lib/a.class"));
		jar.write(new byte[] { 1, 2, 3 });
		jar.close();
		// An empty mapping file and no archives: only the files written above are in the runtime.
		featureFile("unzip-ih.properties", "");
		install(null, "UTEInstallHandler", library("001_installhandler"));

		// A matched file is written again line by line, so its \r\n becomes the platform line
		// separator.
		String rewritten = "path=" + runtime() + "/lib" + System.lineSeparator();
		assertEquals(rewritten, read("runtimes/ee_v5/config/server.xml"));
		// Not a listed extension, or outside the four trees.
		assertEquals(line, read("runtimes/ee_v5/config/notes.txt"));
		assertEquals(line, read("runtimes/ee_v5/lib/setup.sh"));
		// No match: the file keeps even its line ends.
		assertEquals("path=/somewhere/else\r\n", read("runtimes/ee_v5/masterConfig/other.props"));

		JarInputStream in = new JarInputStream(new FileInputStream(undoJar));
		Attributes attributes = in.getManifest().getMainAttributes();
		// A backslash path stays in backslash form: the runtime path with each '/' turned into '\'
		// plus "\lib".
		assertEquals(runtime().replace('/', '\\') + "\\lib", attributes.getValue("xtr_backupFrom"));
		assertEquals(runtime() + "/logs/update.log", attributes.getValue("xtr_LogFile"));
		// The jar entry and its three bytes survive the manifest being rewritten.
		assertEquals("lib/a.class", in.getNextJarEntry().getName());
		ByteArrayOutputStream entry = new ByteArrayOutputStream();
		for (int b; (b = in.read()) != -1;)
			entry.write(b);
		in.close();
		assertEquals(3, entry.size());
		assertTrue(log().contains("UTE createFileUpdates - updating " + undoJar.getPath()));
	}
}
