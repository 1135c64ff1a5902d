/*
 * Runs 002's DeleteFileInstallHandler in a child JVM on the temporary install root, with no data
 * archives: the handler's whole input is delete-ih.properties in the feature folder. Each test
 * checks which files are gone or kept, the exit code, and lines of logs/adie_update.log.
 */
package com.ibm.wsadie.installhandler.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * 002's DeleteFileInstallHandler: deletes the files that delete-ih.properties lists, each in the
 * folder that its value names under the install root.
 */
public class DeleteFileInstallTest extends InstallTestSupport {

	String delete() throws Exception {
		return install(null, "DeleteFileInstallHandler", library("002_installhandler"));
	}

	@Test
	public void deletesTheListedFiles() throws Exception {
		write(new File(root, "old.txt"), "x");
		write(new File(root, "lib/old.jar"), "x");
		write(new File(root, "lib/kept.jar"), "x");
		// "." names the install root itself and "/lib" the root's lib folder; kept.jar is not
		// listed, so it must stay.
		featureFile("delete-ih.properties", "old.txt=.\nold.jar=/lib\n");
		delete();

		assertEquals(0, exitCode);
		assertFalse(new File(root, "old.txt").exists());
		assertFalse(new File(root, "lib/old.jar").exists());
		assertTrue(new File(root, "lib/kept.jar").exists());
		// Splitting on the line and subtracting one counts its occurrences: two deletions give
		// three pieces.
		assertEquals(2, log().split("INFO : deletion successful").length - 1);
	}

	@Test
	public void deletesWhenTheLogCannotBeOpened() throws Exception {
		// A file named logs: the log cannot be opened.
		write(new File(root, "logs"), "");
		write(new File(root, "old.txt"), "x");
		featureFile("delete-ih.properties", "old.txt=.\n");
		delete();

		assertEquals(0, exitCode);
		assertFalse(new File(root, "old.txt").exists());
	}

	@Test
	public void logsMissingFileMissingMappingFileAndEmptyMappingFile() throws Exception {
		// Three runs on one root: a listed file that is absent, no mapping file, then an empty
		// one.
		featureFile("delete-ih.properties", "gone.txt=.\n");
		delete();
		assertTrue(log().contains("INFO : destination file '" + new File(root, "gone.txt") + "' does not exist."));

		// Removes the mapping file that the first run used.
		new File(eclipse, "features/my.feature_1.0.0/delete-ih.properties").delete();
		delete();
		assertEquals(0, exitCode);
		assertTrue(log().contains("No propeties file found."));

		featureFile("delete-ih.properties", "");
		delete();
		assertEquals(0, exitCode);
		assertTrue(log().contains(": No properties found."));
	}
}
