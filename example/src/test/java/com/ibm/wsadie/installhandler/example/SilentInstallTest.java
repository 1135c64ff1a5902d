/*
 * Runs UTEInstallHandler in a child JVM with os.name "Windows XP" and the stubs folder first on
 * PATH, so the handler's cmd.exe calls reach stubs/cmd.exe, which runs the .bat files from the
 * archives as sh scripts. Each test checks the command lines in logs/adie_update.log and the task
 * lines FeatureInstall's monitor prints, to prove the ASV fixpack runs before the PME one, a
 * failed ASV stops the PME, and 003 passes every fix jar to the interim fix installer.
 */
package com.ibm.wsadie.installhandler.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * UTEInstallHandler's silent install on Windows: the ASV and then the PME fixpack installer, and
 * in 003 the interim fix. The example runs with os.name "Windows XP" and stubs/cmd.exe; the
 * installers are sh scripts from the feature's data archives.
 */
public class SilentInstallTest extends InstallTestSupport {

	/**
	 * silent_install=true turns the silent install on; the runtime goes into the root, the two
	 * fixpacks into /ptf/asv and /ptf/pme.
	 */
	static final String MAPPING = "silent_install=true\nruntime.zip=.\nwas50_fp1_win.zip=/ptf/asv\nwas50_pme_fp1_win.zip=/ptf/pme\n";

	String runtime() {
		return new File(root, "runtimes/ee_v5").getPath();
	}

	/**
	 * Each fixpack holds only updateSilent.bat, whose echoed "Task 1; ..." lines the handler shows
	 * as tasks.
	 */
	String fixpack(String name, String script) throws Exception {
		return archive(name, "updateSilent.bat", script);
	}

	@Test
	public void appliesAsvThenPmeFixpack() throws Exception {
		new File(root, "mq").mkdirs();
		featureFile("unzip-ih.properties", MAPPING);
		String output = install("Windows XP", "UTEInstallHandler", library("001_installhandler"),
			archive("runtime.zip", "runtimes/ee_v5/masterConfig/cells/localhost/nodes/localhost/variables.xml",
				"<entries symbolicName=\"MQ_INSTALL_ROOT\" value=\"" + root + "/mq\"/>\n"),
			// A task line that ends in its ";" must not stop the lines after it.
			fixpack("was50_fp1_win.zip", "echo \"Task 1;\"\necho \"Task 1; ASV $*\"\n"),
			fixpack("was50_pme_fp1_win.zip", "echo \"Task 1; PME $*\"\n"));

		// The root path less its first character, e.g. "/tmp/j/root/mq" gives "tmp/j/root/mq", as
		// the mq folder is expected after -mqInstallDir.
		String mq = (root + "/mq").substring(1);
		// The ASV script echoes its own arguments after "ASV", so this subtask line shows the
		// whole command.
		assertTrue(output, output.contains("subtask: ASV -installDir " + runtime() + " -fixpack -install -fixpackDir "
			+ root + "/ptf/asv/fixpacks -fixpackID was50_fp1_win -skipIHS -mqInstallDir " + mq + "\n"));
		String log = log();
		assertTrue(log.contains("cmd.exe /C updateSilent.bat -installDir " + runtime() + " -fixpack -install -fixpackDir "
			+ root + "/ptf/pme/fixpacks -fixpackID was50_pme_fp1_win -skipIHS -mqInstallDir " + mq + " \n"));
		assertTrue(log.contains("JAVA_HOME=" + runtime() + "/java\n"));
		assertTrue(log.contains("WSADIE Runtime updated."));
	}

	@Test
	public void skipsPmeWhenAsvFails() throws Exception {
		featureFile("unzip-ih.properties", MAPPING);
		String output = install("Windows XP", "UTEInstallHandler", library("001_installhandler"),
			archive("runtime.zip", "runtimes/ee_v5/bin/readme.txt", "no variables.xml: no embedded messaging"),
			fixpack("was50_fp1_win.zip", "exit 1\n"),
			fixpack("was50_pme_fp1_win.zip", "echo \"Task 1; PME\"\n"));

		String log = log();
		// Without variables.xml the command gets -skipMQ in place of -mqInstallDir; the ASV
		// script's exit 1 means the PME fixpack is never applied.
		assertTrue(log.contains("-fixpackID was50_fp1_win -skipIHS -skipMQ \n"));
		assertFalse(log.contains("Applying Runtime PME ptf"));
		assertTrue(log.contains("ASV ptf update was unsuccessfull."));
		assertTrue(output.contains("task: ASV ptf update unsuccessfull."));
	}

	@Test
	public void appliesInterimFixWithEveryFixFile() throws Exception {
		featureFile("unzip-ih.properties", MAPPING + "WAS_WSADIE_cumulative_Fix.zip=/ptf/fix\n");
		install("Windows XP", "UTEInstallHandler", library("003_installhandler"),
			archive("runtime.zip", "runtimes/ee_v5/WAS50_efix/efixSilent.bat", "echo \"Task 1; fix $*\"\n"),
			fixpack("was50_fp1_win.zip", "echo \"Task 1; ASV\"\n"),
			fixpack("was50_pme_fp1_win.zip", "echo \"Task 1; PME\"\n"),
			archive("WAS_WSADIE_cumulative_Fix.zip", "PQ1.jar", "1", "PQ2.jar", "2"));

		String log = log();
		String command = "cmd.exe /C efixSilent.bat -installDir " + runtime() + " -efixDir " + root + "/ptf/fix -install -efixJars ";
		// Either order of the two fix jars is accepted, since the test does not fix the order in
		// which they are listed.
		assertTrue(log, log.contains(command + "PQ1.jar PQ2.jar \n") || log.contains(command + "PQ2.jar PQ1.jar \n"));
		assertTrue(log.contains("WebSphere Test Environment Interim Fix updated."));
	}
}
