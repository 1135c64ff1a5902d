/*
 * Runs 001's UnzipInstallHandler in a child JVM and reads the unpacked files under the install
 * root. The tests cover mapped and unmapped archives, backslash folders, a missing mapping file, a
 * log that cannot be opened, and an entry whose path leaves its folder.
 */
package com.ibm.wsadie.installhandler.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * 001's UnzipInstallHandler: each data archive goes into the folder that unzip-ih.properties maps
 * it to, relative to the install root.
 */
public class UnzipInstallTest extends InstallTestSupport {

	@Test
	public void unzipsEachArchiveIntoItsMappedFolder() throws Exception {
		// "." maps a.zip to the root itself and "/tools" maps b.zip to root/tools.
		featureFile("unzip-ih.properties", "a.zip=.\nb.zip=/tools\n");
		install(null, "UnzipInstallHandler", library("001_installhandler"),
			archive("a.zip", "docs/a.txt", "A"), archive("b.zip", "b.txt", "B"));

		assertEquals(0, exitCode);
		assertEquals("A", read("docs/a.txt"));
		assertEquals("B", read("tools/b.txt"));
		assertTrue(log().contains("INFO: calling method unzip to " + new File(root, "tools").getPath()));
	}

	@Test
	public void mapsBackslashFoldersAndArchivesWithNoKey() throws Exception {
		// The Java string holds "\\lib\\ext" for the file, which properties loading reads as
		// \lib\ext, so c.zip goes into root/lib/ext; d.zip has no key and goes into the root.
		featureFile("unzip-ih.properties", "c.zip=\\\\lib\\\\ext\n");
		install(null, "UnzipInstallHandler", library("001_installhandler"),
			archive("c.zip", "c.txt", "C"), archive("d.zip", "d.txt", "D", "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n"));

		assertEquals("C", read("lib/ext/c.txt"));
		assertEquals("D", read("d.txt"));
		// d.zip's own manifest entry is not unpacked.
		assertFalse(new File(root, "META-INF/MANIFEST.MF").exists());
	}

	@Test
	public void unzipsIntoTheRootWithNoMappingFileAndWithNoLog() throws Exception {
		install(null, "UnzipInstallHandler", library("001_installhandler"), archive("f.zip", "f.txt", "F"));
		assertEquals(0, exitCode);
		assertEquals("F", read("f.txt"));
		// With no mapping file every archive goes into the root, and the error is logged.
		assertTrue(log().contains("ERROR: unzip-ih.properties cannot be found"));

		// A file named logs: the log cannot be opened.
		new File(root, "logs/adie_update.log").delete();
		// The log and its folder go, so that a plain file can take the folder's name.
		new File(root, "logs").delete();
		write(new File(root, "logs"), "");
		featureFile("unzip-ih.properties", "g.zip=/dest\n");
		install(null, "UnzipInstallHandler", library("001_installhandler"), archive("g.zip", "g.txt", "G"));
		assertEquals(0, exitCode);
		assertEquals("G", read("dest/g.txt"));
	}

	@Test
	public void stopsAnArchiveAtAnEntryOutsideItsFolder() throws Exception {
		featureFile("unzip-ih.properties", "e.zip=/dest\n");
		install(null, "UnzipInstallHandler", library("001_installhandler"),
			archive("e.zip", "../escaped.txt", "X", "inside.txt", "I"));

		// Logged, and the install still completes.
		assertEquals(0, exitCode);
		// Neither the escaping entry nor inside.txt after it is written: the archive is stopped at
		// the bad entry.
		assertFalse(new File(root, "escaped.txt").exists());
		assertFalse(new File(root, "dest/inside.txt").exists());
		assertTrue(log().contains("ERROR: entry outside destination directory: ../escaped.txt"));
	}
}
