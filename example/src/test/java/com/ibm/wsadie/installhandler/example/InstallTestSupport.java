package com.ibm.wsadie.installhandler.example;

import static org.junit.Assert.fail;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * A feature install through the example, as a new user runs it: an install root with
 * ide/eclipse/features/my.feature_1.0.0 in it, data archives beside it, and the example in a
 * child JVM.
 */
public abstract class InstallTestSupport {

	static final String PACKAGE = "com.ibm.wsadie.installhandler.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The install root, two levels above the eclipse folder. */
	File root;

	File eclipse;

	int exitCode;

	@Before
	public void makeInstallRoot() throws IOException {
		root = tmp.newFolder("root");
		eclipse = new File(root, "ide/eclipse");
		new File(eclipse, "features/my.feature_1.0.0").mkdirs();
	}

	/** The packaged library of a handler module. */
	static String library(String module) {
		File[] jars = new File("../" + module + "/target").listFiles((dir, name) -> name.endsWith(".jar"));
		return jars[0].getAbsolutePath();
	}

	/** Writes a file of the feature, such as its mapping file. */
	void featureFile(String name, String text) throws IOException {
		write(new File(eclipse, "features/my.feature_1.0.0/" + name), text);
	}

	/** Makes a data archive from entry names and their texts. */
	String archive(String name, String... entries) throws IOException {
		File zip = new File(tmp.getRoot(), name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		for (int i = 0; i < entries.length; i += 2) {
			out.putNextEntry(new ZipEntry(entries[i]));
			out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		out.close();
		return zip.getPath();
	}

	/**
	 * Runs the example in a child JVM and returns what it printed. With an os.name, the JVM takes
	 * the handlers' Windows branches and finds stubs/cmd.exe first on its PATH.
	 */
	String install(String osName, String handler, String library, String... archives) throws Exception {
		List command = new ArrayList();
		command.add(System.getProperty("java.home") + "/bin/java");
		if (osName != null)
			command.add("-Dos.name=" + osName);
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(Example.class.getName());
		command.add(PACKAGE + handler);
		command.add(library);
		command.add(eclipse.getPath());
		command.add("my.feature");
		command.add("1.0.0");
		for (int i = 0; i < archives.length; i++)
			command.add(archives[i]);
		ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
		if (osName != null)
			builder.environment().put("PATH", new File("../stubs").getCanonicalPath() + File.pathSeparator + System.getenv("PATH"));
		Process process = builder.start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;)
			output.write(buf, 0, n);
		if (!process.waitFor(120, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			fail("the example did not end");
		}
		exitCode = process.exitValue();
		return output.toString("UTF-8");
	}

	/**
	 * Closes the first dialog that shows in this JVM within a minute. Returns its title and
	 * message, filled in once it is closed.
	 */
	static String[] closeDialog() {
		final String[] dialog = new String[2];
		new Thread() {
			public void run() {
				for (int i = 0; i < 600 && dialog[0] == null; i++) {
					Window[] windows = Window.getWindows();
					for (int w = 0; w < windows.length; w++) {
						if (windows[w] instanceof JDialog && windows[w].isShowing()) {
							JDialog shown = (JDialog) windows[w];
							dialog[1] = String.valueOf(((JOptionPane) shown.getContentPane().getComponent(0)).getMessage());
							dialog[0] = shown.getTitle();
							shown.dispose();
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}.start();
		return dialog;
	}

	String log() throws IOException {
		return read("logs/adie_update.log");
	}

	String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
	}

	void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
