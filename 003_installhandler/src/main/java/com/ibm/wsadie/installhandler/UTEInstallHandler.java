/*
 * Finishes installing a bundled server runtime by rewriting hard-coded server install paths inside
 * its files and, when the feature's mapping properties ask for it, by running the silent fix-pack
 * and interim-fix installers as child processes. completeInstall fills the static path map, calls
 * createFileUpdates on four runtime directories to write edited copies under a temporary suffix,
 * and calls commitUpdates on them only after all four passes succeed. editLine does the
 * substitutions, and editPath normalizes the relative locations read from the properties. In
 * silent mode, embeddedMQInstallLocation and getEnvVars supply the messaging root and the child
 * environment, while msgDialog reports each failure.
 */
package com.ibm.wsadie.installhandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.IFeatureContentConsumer;

/**
 * Relies on UnzipInstallHandler for monitor, feature, writeLog, getOSName, the writer setup and
 * teardown, and the FEATURE_DIR and EXTR_MAPPING_FILE_NAME constants.
 */
public class UTEInstallHandler extends UnzipInstallHandler {

	// Add valid file extensions to be searched, and then edited
	final String[] validExtensions = { ".bat", ".sh", ".properties",
			".props", ".history", "_undo.jar", ".xml", ".efixApplied" };

	/**
	 * File extension for new versions of files prior to updating originals.
	 */
	private static final String tmpFileExtension = ".~ietmp";

	/**
	 * Maps each literal install-root string to look for onto its replacement runtime path. It is
	 * static, so it is shared by all instances and calls, and a later call to put with the same
	 * key overwrites the earlier value.
	 */
	private static Hashtable map = new Hashtable();

	/**
	 * Static, and reassigned on every completeInstall from the silent_install property before it
	 * is read.
	 */
	private static boolean performSilentInstall = false;

	/**
	 * Update files based on previous installation and the consumer's
	 * path.
	 * 
	 * @param consumer:
	 *            the given feature content consumer
	 */
	public void completeInstall(IFeatureContentConsumer consumer)
			throws CoreException {
		try {
			// The parent's completion runs first, and only then are the log writers opened. The
			// finally block at the end closes the writers on every exit, including each early
			// return below.
			super.completeInstall(consumer);
			this.initializeWriters(consumer);

			String strAbsWsadiePath = consumer.getFeature()
					.getSite().getURL().getPath();
			File fileAbsWsadiePath = new File(strAbsWsadiePath);
			String strAbsWsadieUTEPath;

			// The runtime root is the grandparent of the site path plus runtimes/ee_v5. For
			// example, the site path /opt/ide/eclipse gives /opt, so the root is
			// /opt/runtimes/ee_v5.
			strAbsWsadieUTEPath = fileAbsWsadiePath.getParentFile()
					.getParentFile().getAbsolutePath()
					+ File.separator + "runtimes" + File.separator + "ee_v5";

			// Each key style gets a value in the same separator style. The backslash key is
			// rewritten with backslashes, while the forward-slash and Unix keys are rewritten with
			// forward slashes, so an edited file keeps the separator convention it already used.
			map.put("D:\\Program Files\\WebSphere\\AppServer",
					strAbsWsadieUTEPath.replace('/', '\\'));
			map.put("D:/Program Files/WebSphere/AppServer", strAbsWsadieUTEPath
					.replace('\\', '/'));
			map.put("/opt/WebSphere/AppServer", strAbsWsadieUTEPath.replace(
					'\\', '/'));
			// Covers paths written with an escaped colon after the drive letter. For a root of
			// C:\ide\runtimes\ee_v5, the value is C, then a backslash and colon, then
			// /ide/runtimes/ee_v5, because substring(2) drops the drive letter and its colon.
			if (getOSName().equals("win32")) {
				map
						.put(
								"D\\:/Program Files/WebSphere/AppServer",
								new StringBuffer().append(
										strAbsWsadieUTEPath.charAt(0)).append(
										"\\:").append(
										strAbsWsadieUTEPath.substring(2)
												.replace('\\', '/')).toString());
			}
			UnzipInstallHandler.writeLog("UTE completeInstall",
					"Updating Runtime files:");
			monitor.setTaskName("Updating Runtime files:  ");
			// Every directory is scanned before any is committed. If a CoreException is thrown
			// during a scan, the method returns before commitUpdates runs, so no original file is
			// replaced.
			try {
				createFileUpdates(strAbsWsadieUTEPath + File.separator + "bin");
				createFileUpdates(strAbsWsadieUTEPath + File.separator
						+ "config");
				createFileUpdates(strAbsWsadieUTEPath + File.separator
						+ "masterConfig");
				createFileUpdates(strAbsWsadieUTEPath + File.separator
						+ "properties");

				UnzipInstallHandler.writeLog("UTE completeInstall",
						"Committing updates");

				commitUpdates(strAbsWsadieUTEPath + File.separator + "bin");
				commitUpdates(strAbsWsadieUTEPath + File.separator + "config");
				commitUpdates(strAbsWsadieUTEPath + File.separator
						+ "masterConfig");
				commitUpdates(strAbsWsadieUTEPath + File.separator
						+ "properties");
			} catch (CoreException ce) {
				msgDialog("A CoreException has occured while updating files");
				UnzipInstallHandler
						.writeLog("UTE completeInstall", ce.toString());
				this.closeWriters();
				return;
			}

			String strRelAsvWindowsLocation = null;
			String strRelPmeWindowsLocation = null;
			String strRelAsvLinuxLocation = null;
			String strRelPmeLinuxLocation = null;
			String strRelFixLocation = null;
			try {

				String eclipsepath = consumer.getFeature()
						.getSite().getURL().getPath();
				// The mapping properties file sits in the versioned feature directory under the
				// site, at FEATURE_DIR/<versioned identifier>.
				String featurepath = eclipsepath + File.separator
						+ super.FEATURE_DIR + File.separator
						+ consumer.getFeature()
								.getVersionedIdentifier().toString();
				Properties p = new Properties();
				InputStream mappingFile = new FileInputStream(featurepath
						+ File.separator + super.EXTR_MAPPING_FILE_NAME);
				p.load(mappingFile);
				mappingFile.close();
				
				// Obtain the silent install flag
				String performSilentInstallStr = p.getProperty("silent_install");
				// Only the value true enables silent mode, after trimming and ignoring case. A
				// missing value or any other value disables it.
				if(performSilentInstallStr == null) {
					performSilentInstall = false;
				} else if(performSilentInstallStr.trim().equalsIgnoreCase("true")) {
					performSilentInstall = true;
				} else {
					performSilentInstall = false;
				}

				// A property that is absent stays null through editPath. The later null checks
				// depend on this to detect locations that could not be resolved.
				strRelAsvWindowsLocation = p.getProperty("was50_fp1_win.zip");
				strRelAsvWindowsLocation = editPath(strRelAsvWindowsLocation);

				strRelPmeWindowsLocation = p
						.getProperty("was50_pme_fp1_win.zip");
				strRelPmeWindowsLocation = editPath(strRelPmeWindowsLocation);

				strRelAsvLinuxLocation = p.getProperty("was50_fp1_linux.zip");
				strRelAsvLinuxLocation = editPath(strRelAsvLinuxLocation);

				strRelPmeLinuxLocation = p
						.getProperty("was50_pme_fp1_linux.zip");
				strRelPmeLinuxLocation = editPath(strRelPmeLinuxLocation);

				strRelFixLocation = p
						.getProperty("WAS_WSADIE_cumulative_Fix.zip");
				strRelFixLocation = editPath(strRelFixLocation);

			}

			catch (IOException ioe) {
				msgDialog("An IOException occured reading the properties file.");
				UnzipInstallHandler.writeLog("UTE completeInstall", ioe
						.toString());
				this.closeWriters();
				return;
			}

			// These single-empty-string arrays are placeholders. Each one is replaced with a real
			// command before it is executed.
			String[] strAsvCommandArry = { "" };
			String[] strPmeCommandArry = { "" };
			String[] strFixCommandArry = { "" };

			boolean asvPTFApplied = false;
			boolean pmePTFApplied = false;
			boolean fixApplied = false;
			
			if (performSilentInstall) {

				UnzipInstallHandler.writeLog("UTE completeInstall",
				"Perfoming runtime silent install");
				
				// Setup Embedded Messaging information
				
				boolean isMQInstalled = false;
				String mqInstallLocation = null;
				try {
					// The messaging root counts as a separate install only when it is not the
					// default value under WAS_INSTALL_ROOT and the directory exists. In that case
					// the path is normalized by editPath and passed to the installer through
					// -mqInstallDir instead of -skipMQ.
					mqInstallLocation = embeddedMQInstallLocation(strAbsWsadieUTEPath);
					if (!mqInstallLocation.equals("${WAS_INSTALL_ROOT}/mqjms")) {
						File mq = new File(mqInstallLocation);
						if(mq.exists()) {
							UnzipInstallHandler.writeLog("UTE completeInstall",
									"Embedded Messaging found and will be updated");
							isMQInstalled = true;
							mqInstallLocation = editPath(mqInstallLocation);
						}
					}
				} catch (CoreException ce) {
					UnzipInstallHandler.writeLog("UTE completeInstall",
							"CoreException occured trying to find an installed Embedded Messaging.");
					UnzipInstallHandler.writeLog("UTE completeInstall",
							ce.toString());
				}
				
				// Obtain system environment and add JAVA_HOME to it
				
				String[] envpCurr = null;
				try {
					// Any failure while reading the environment aborts the whole silent install,
					// because the child processes need the copied environment.
					envpCurr = this.getEnvVars();
				} catch (Throwable caught) {
					msgDialog("Unable to read current system environment.");
					UnzipInstallHandler.writeLog("UTE completeInstall",
							caught.toString());
					this.closeWriters();
					return;
				}
				// The copied environment gets one extra slot for JAVA_HOME, pointing at the
				// runtime's own java directory. getEnvVars has already dropped any existing
				// JAVA_HOME, so this entry is the only one.
				String[] envp = new String[envpCurr.length + 1];
				int idx = 0;
				for (; idx < envpCurr.length; idx++)
					envp[idx] = envpCurr[idx];

				envp[idx] = new StringBuffer().append("JAVA_HOME=").append(
						strAbsWsadieUTEPath).append(File.separator).append(
						"java").toString();

				UnzipInstallHandler.writeLog("UTE completeInstall",
						"System Environment:");
				UnzipInstallHandler.writeLog("UTE completeInstall",
						"-------------------");
				for (int i = 0; i < envp.length; i++) {
					UnzipInstallHandler.writeLog("UTE completeInstall", envp[i]);
				}
				UnzipInstallHandler.writeLog("UTE completeInstall",
						"-------------------");

				if (getOSName().equals("win32")) {

					// The fix-pack commands cannot be built without both relative locations from
					// the properties, so the install stops here with a message.
					if (strRelAsvWindowsLocation == null
							|| strRelPmeWindowsLocation == null) {
						msgDialog("ASV and PME ptf desired locations could not be resolved from properties file.");
						monitor
								.setTaskName("WebSphere Test Environment update was unsuccessfull.");
						this.closeWriters();
						return;
					}

					// build up the absolute locations of asv and pme ptf
					// installer files
					String strAbsAsvWinPTFLocation = fileAbsWsadiePath
							.getParentFile().getParentFile().getAbsolutePath()
							+ File.separator + strRelAsvWindowsLocation;
					String strAbsPmeWinPTFLocation = fileAbsWsadiePath
							.getParentFile().getParentFile().getAbsolutePath()
							+ File.separator + strRelPmeWindowsLocation;

					UnzipInstallHandler.writeLog("UTE completeInstall",
							new StringBuffer().append("ASV Location: ").append(
									strAbsAsvWinPTFLocation).toString());
					UnzipInstallHandler.writeLog("UTE completeInstall",
							new StringBuffer().append("PME Location: ").append(
									strAbsPmeWinPTFLocation).toString());
					File fileAsvWinLoc = new File(strAbsAsvWinPTFLocation);
					File filePmeWinLoc = new File(strAbsPmeWinPTFLocation);

					// The installers run only when both fix-pack directories exist. If either is
					// missing, the else branch only shows a message.
					if (fileAsvWinLoc.exists() && filePmeWinLoc.exists()) {

						// The two variants differ only in their trailing arguments. Without a
						// separate messaging install the command passes -skipMQ; with one it
						// passes -mqInstallDir and the detected path. Each command expects a
						// fixpacks subfolder of its own fix-pack directory.
						if (!isMQInstalled) {
							strAsvCommandArry = new String[] {
									"cmd.exe",
									"/C",
									"updateSilent.bat",
									"-installDir",
									strAbsWsadieUTEPath,
									"-fixpack",
									"-install",
									"-fixpackDir",
									new StringBuffer().append(
											fileAsvWinLoc.getAbsolutePath())
											.append(File.separator).append(
													"fixpacks").toString(),
									"-fixpackID", "was50_fp1_win",
									"-skipIHS", "-skipMQ" };
							strPmeCommandArry = new String[] {
									"cmd.exe",
									"/C",
									"updateSilent.bat",
									"-installDir",
									strAbsWsadieUTEPath,
									"-fixpack",
									"-install",
									"-fixpackDir",
									new StringBuffer().append(
											filePmeWinLoc.getAbsolutePath())
											.append(File.separator).append(
													"fixpacks").toString(),
									"-fixpackID", "was50_pme_fp1_win",
									"-skipIHS", "-skipMQ" };
						} else {
							strAsvCommandArry = new String[] {
									"cmd.exe",
									"/C",
									"updateSilent.bat",
									"-installDir",
									strAbsWsadieUTEPath,
									"-fixpack",
									"-install",
									"-fixpackDir",
									new StringBuffer().append(strAbsAsvWinPTFLocation)
											.append(File.separator).append("fixpacks").toString(),
									"-fixpackID", "was50_fp1_win",
									"-skipIHS", "-mqInstallDir",
									mqInstallLocation};
							strPmeCommandArry = new String[] {
									"cmd.exe",
									"/C",
									"updateSilent.bat",
									"-installDir",
									strAbsWsadieUTEPath,
									"-fixpack",
									"-install",
									"-fixpackDir",
									new StringBuffer().append(strAbsPmeWinPTFLocation)
											.append(File.separator).append("fixpacks").toString(),
									"-fixpackID", "was50_pme_fp1_win",
									"-skipIHS", "-mqInstallDir",
									mqInstallLocation};
						}

						monitor.setTaskName("Applying Runtime ASV ptf:  ");
						UnzipInstallHandler.writeLog("UTE completeInstall",
								"Applying Runtime ASV ptf");

						try {
							UnzipInstallHandler.writeLog("UTE completeInstall",
									"ASV Command:");
							String tmpCmd = "";
							// Joins the arguments with trailing spaces only for the log entry. The
							// process itself receives the array, so paths containing spaces stay
							// single arguments.
							for (int i = 0; i < strAsvCommandArry.length; i++) {
								tmpCmd = new StringBuffer().append(tmpCmd)
										.append(strAsvCommandArry[i]).append(
												" ").toString();
							}
							UnzipInstallHandler.writeLog("UTE completeInstall",
									tmpCmd);
							// The child runs in the fix-pack directory, so the updateSilent.bat it
							// invokes is the copy found in that directory, and it receives the
							// environment built above.
							Process child = Runtime.getRuntime().exec(
									strAsvCommandArry, envp, fileAsvWinLoc);

							// Both of the child's output streams are handed to StreamGobbler
							// threads, which are started before waitFor blocks this thread.
							StreamGobbler errorGobbler = new StreamGobbler(
									child.getErrorStream(), "ERROR", monitor);

							StreamGobbler outputGobbler = new StreamGobbler(
									child.getInputStream(), "Output", monitor);

							errorGobbler.start();
							outputGobbler.start();

							// Only exit code 0 counts as success. Any other code leaves the flag
							// false and produces a failure message further down.
							int exitVal = child.waitFor();
							if (exitVal == 0) {
								asvPTFApplied = true;
							}
						}

						catch (IOException caught) {
							msgDialog("An IOException has occurred during ASV ptf update.");
							UnzipInstallHandler.writeLog("UTE completeInstall",
									caught.toString());
							this.closeWriters();
							return;
						}

						catch (InterruptedException caught) {
							msgDialog("An InterruptedException has occurred during ASV ptf update.");
							UnzipInstallHandler.writeLog("UTE completeInstall",
									caught.toString());
							this.closeWriters();
							return;
						}

						// The PME fix pack is attempted only after the ASV fix pack reports
						// success, and it runs in its own fix-pack directory.
						if (asvPTFApplied) {
							monitor.setTaskName("Applying Runtime PME ptf:  ");
							UnzipInstallHandler.writeLog("UTE completeInstall",
									"Applying Runtime PME ptf");

							try {
								UnzipInstallHandler.writeLog(
										"UTE completeInstall", "PME Command:");
								String tmpCmd = "";
								for (int i = 0; i < strPmeCommandArry.length; i++) {
									tmpCmd = new StringBuffer().append(tmpCmd)
											.append(strPmeCommandArry[i])
											.append(" ").toString();
								}
								UnzipInstallHandler.writeLog(
										"UTE completeInstall", tmpCmd);

								Process child = Runtime.getRuntime().exec(
										strPmeCommandArry, envp, filePmeWinLoc);

								StreamGobbler errorGobbler = new StreamGobbler(
										child.getErrorStream(), "ERROR",
										monitor);

								StreamGobbler outputGobbler = new StreamGobbler(
										child.getInputStream(), "Output",
										monitor);

								errorGobbler.start();
								outputGobbler.start();

								int exitVal = child.waitFor();
								if (exitVal == 0) {
									pmePTFApplied = true;
								}
							}

							catch (IOException caught) {
								msgDialog("An IOException has occurred during PME ptf update.");
								UnzipInstallHandler.writeLog(
										"UTE completeInstall", caught.toString());
								this.closeWriters();
								return;
							}

							catch (InterruptedException caught) {
								msgDialog("An InterruptedException has occurred during PME ptf update.");
								UnzipInstallHandler.writeLog(
										"UTE completeInstall", caught.toString());
								this.closeWriters();
								return;
							}
						}

						// Reports which step failed. If ASV failed, PME never ran, so the else
						// branch is reached only when ASV succeeded and PME failed.
						if (asvPTFApplied && pmePTFApplied) {
							UnzipInstallHandler.writeLog("UTE completeInstall",
									"WebSphere Test Environment updated.");
							monitor
									.setTaskName("WebSphere Test Environment updated.");
						} else if (!asvPTFApplied) {
							monitor.setTaskName("ASV ptf update was unsuccessfull.");
							msgDialog("ASV ptf update was unsuccessfull.");
						} else {
							monitor.setTaskName("PME ptf update was unsuccessfull.");
							msgDialog("PME ptf update was unsuccessfull.");
						}

					} else if (!fileAsvWinLoc.exists() || !filePmeWinLoc.exists())
						msgDialog("ASV and PME ptfs were not found on current system.");

				// The interim fix is applied only after both fix packs succeeded and a fix
				// location was resolved.
				if (asvPTFApplied && pmePTFApplied && strRelFixLocation != null) {

					String strAbsFixLocation = fileAbsWsadiePath
							.getParentFile().getParentFile().getAbsolutePath()
							+ File.separator + strRelFixLocation;
					UnzipInstallHandler.writeLog("UTE completeInstall",
							new StringBuffer().append("Runtime fix Location: ")
									.append(strAbsFixLocation).toString());
					// The efix installer is expected in the WAS50_efix folder under the runtime
					// root, and it is also used as the child's working directory.
					String strAbsFixInstallerLocation = strAbsWsadieUTEPath
							+ File.separator + "WAS50_efix";
					UnzipInstallHandler.writeLog("UTE completeInstall",
							new StringBuffer().append("Fix Installer Location: ")
									.append(strAbsFixInstallerLocation)
									.toString());

					File fileFixLoc = new File(strAbsFixLocation);
					File fileFixInstalLoc = new File(strAbsFixInstallerLocation);

					if (fileFixLoc.exists() && fileFixInstalLoc.exists()) {

						Vector filelistVec = new Vector();
						// Collects the names of the plain files in the fix directory, skipping
						// subdirectories. These names become the arguments after -efixJars.
						if (fileFixLoc.exists() && fileFixLoc.isDirectory()) {
							File[] files = fileFixLoc.listFiles();

							for (int i = 0; i < files.length; i++) {
								if (files[i].isFile())
									filelistVec.add(files[i].getName());
							}
						}

						String[] fixCmd = null;
						{
							String[] fixCmdTmp = { "cmd.exe", "/C",
									"efixSilent.bat", "-installDir",
									strAbsWsadieUTEPath, "-efixDir",
									fileFixLoc.getAbsolutePath(), "-install",
									"-efixJars" };
							// The command array is sized to hold the fixed arguments plus one slot
							// per fix file. For example, the 9 fixed arguments and 2 fix files
							// give 11 slots, with the file names at indices 9 and 10.
							fixCmd = new String[fixCmdTmp.length
									+ filelistVec.size()];
							int indx = 0;
							for (; indx < fixCmdTmp.length; indx++) {
								fixCmd[indx] = fixCmdTmp[indx];
							}
							int i = 0;
							while (indx < (fixCmdTmp.length + filelistVec.size())) {
								fixCmd[indx++] = (String) filelistVec.get(i++);
							}
						}

						strFixCommandArry = fixCmd;

						monitor.setTaskName("Applying Runtime Interim Fix:  ");
						UnzipInstallHandler.writeLog("UTE completeInstall",
								"Applying Runtime Interim Fix");

						try {
							UnzipInstallHandler.writeLog("UTE completeInstall",
									"Interim Fix Command:");
							String tmpCmd = "";
							for (int i = 0; i < strFixCommandArry.length; i++) {
								tmpCmd = new StringBuffer().append(tmpCmd)
										.append(strFixCommandArry[i]).append(
												" ").toString();
							}
							UnzipInstallHandler.writeLog("UTE completeInstall",
									tmpCmd);
							Process child = Runtime.getRuntime().exec(
									strFixCommandArry, envp, fileFixInstalLoc);

							StreamGobbler errorGobbler = new StreamGobbler(
									child.getErrorStream(), "ERROR", monitor);

							StreamGobbler outputGobbler = new StreamGobbler(
									child.getInputStream(), "Output", monitor);

							errorGobbler.start();
							outputGobbler.start();

							int exitVal = child.waitFor();
							if (exitVal == 0) {
								fixApplied = true;
							}
						}

						catch (IOException caught) {
							msgDialog("An IOException occurred while applying interim fix.");
							UnzipInstallHandler.writeLog("UTE completeInstall",
									caught.toString());
							this.closeWriters();
							return;
						}

						catch (InterruptedException caught) {
							msgDialog("An InterruptedException occurred while applying interim fix.");
							UnzipInstallHandler.writeLog("UTE completeInstall",
									caught.toString());
							this.closeWriters();
							return;
						}

						if (fixApplied) {
							UnzipInstallHandler
									.writeLog("UTE completeInstall",
											"WebSphere Test Environment Interim Fix updated.");
							monitor
									.setTaskName("WebSphere Test Environment Interim Fix updated.");
						} else {
							monitor.setTaskName("Interim Fix was unsuccessfull.");
							msgDialog("Interim Fix was unsuccessfull.");
						}
					} else if (!fileFixLoc.exists()
							|| !fileFixInstalLoc.exists())
						msgDialog("Interim Fixes and Installer not found on current system.");
				} else if (strRelFixLocation == null) {
					// Reached whenever the fix location property is missing, whether or not the
					// fix packs were applied.
					msgDialog("Interim Fix desired location could not be resolved from properties file.");
					monitor.setTaskName("Interim Fix was not applied.");
					this.closeWriters();
					return;
				}
				}
			}
		} catch (Exception caught) {
			// Any unexpected exception, including unchecked ones from the steps above, ends up
			// here as a generic message, and the finally block still closes the writers.
			msgDialog("An Exception has occurred while updating the WebSphere Test Environment.");
			UnzipInstallHandler.writeLog("UTE completeInstall", caught
					.toString());
		} finally {

			this.closeWriters();
		}
	}

	/**
	 * Normalizes a relative location from the properties file. It trims the value, converts both
	 * kinds of slash to the platform separator, and strips at most one leading and one trailing
	 * separator. On Windows, " /updates/fp1/ " becomes updates\fp1, and a null value is returned
	 * unchanged.
	 */
	private String editPath(String path) {
		if (path != null) {
			path = path.trim();
			path = path.replace('\\', File.separatorChar);
			path = path.replace('/', File.separatorChar);
			if (path.startsWith("\\") || path.startsWith("/")) {
				path = path.substring(1);
			}
			if (path.endsWith("\\") || path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
		}
		return path;
	}

	private String editLine(String inputLine) {
		if (inputLine == null)
			return null;

		String findStr;
		// Each key is applied to the result left by the previous key, so the order in which keys
		// are visited can matter if one replacement produces text that another key matches.
		Iterator it = (Iterator) map.keys();
		while (it.hasNext()) {
			findStr = (String) it.next();
			for (int k = 0; k < inputLine.length(); k++) {

				// The match ignores case, so an installed path with different capitalization is
				// still replaced.
				if (findStr.regionMatches(true, 0, inputLine, k, findStr
						.length())) {

					String before = "";

					if (k > 0)
						before = inputLine.substring(0, k);
					// Splices in the replacement. For the line path=/opt/WebSphere/AppServer/bin,
					// a 24-character match at k=5 gives before=path= and after=/bin.
					String after = inputLine.substring(k + findStr.length());
					inputLine = new StringBuffer().append(before).append(
							(String) map.get(findStr)).append(after).toString();

					// Moves k to the last character of the inserted text, so the loop's k++
					// resumes right after it. This keeps the scan from matching inside the
					// replacement.
					k = k + ((String) map.get(findStr)).length() - 1;
				}

			}
		}
		return inputLine;
	}

	/**
	 * Recursively walks a directory. For each readable file whose name ends with a listed suffix,
	 * it writes an edited copy beside it with the temporary suffix, and it leaves the original
	 * untouched. A missing directory is skipped, and a file that needs no change gets no copy.
	 */
	private void createFileUpdates(String path) throws CoreException {
		File dir = new File(path);
		if (!dir.exists())
			return;

		File[] fileList = dir.listFiles();

		for (int i = 0; i < fileList.length; i++) {
			File currFile = fileList[i];

			if (currFile.isDirectory())
				createFileUpdates(currFile.getAbsolutePath());
			else {
				if (currFile.isFile() && currFile.canRead()) {
					boolean foundFile = false;
					for (int extIndex = 0; extIndex < validExtensions.length; extIndex++) {

						// A name must be longer than the suffix and contain it where a suffix
						// would start. For example, setupCmdLine.bat (16 characters) contains .bat
						// (4 characters) at index 12, which equals 16 minus 4.
						if (currFile.getName().length() > validExtensions[extIndex]
								.length()) {
							if (currFile.getName().indexOf(
									validExtensions[extIndex]) == currFile
									.getName().length()
									- validExtensions[extIndex].length()) {
								foundFile = true;
								break;
							}
						}
					}
					if (foundFile) {
						// Handle jar file
						if (currFile.getName().length() > 9
								&& currFile.getName().indexOf("_undo.jar") == currFile
										.getName().length() - 9) {
							// Files ending in _undo.jar are edited through their manifest only.
							// The 9 in the check is the length of _undo.jar.
							try {
								InputStream fis = new FileInputStream(
										currFile.getAbsolutePath());
								JarInputStream jarInput = new JarInputStream(
										fis, false);
								Manifest manFile = jarInput.getManifest();
								// A jar without a manifest has nothing to rewrite, so it is
								// skipped and no temporary copy is made.
								if (manFile == null) {
									jarInput.close();
									continue;
								}

								UnzipInstallHandler.writeLog(
										"UTE createFileUpdates", new StringBuffer().append("updating ").append(
												currFile.getAbsolutePath())
												.toString());

								monitor.subTask(currFile.getName());

								// Only the main attributes xtr_backupFrom and xtr_LogFile are
								// rewritten through editLine, and each is changed only if present.
								Attributes attributes = manFile
										.getMainAttributes();
								String inputLine = attributes
										.getValue("xtr_backupFrom");
								if (inputLine != null) {
									inputLine = editLine(inputLine);
									attributes.putValue("xtr_backupFrom",
											inputLine);
								}
								inputLine = attributes
										.getValue("xtr_LogFile");
								if (inputLine != null) {
									inputLine = editLine(inputLine);
									attributes.putValue("xtr_LogFile",
											inputLine);
								}

								OutputStream fos = new FileOutputStream(
										new StringBuffer().append(currFile
												.getAbsolutePath())
												.append(tmpFileExtension)
												.toString());

								// The JarOutputStream constructor writes the edited manifest. The
								// loop then copies every remaining entry byte for byte in 1 KB
								// chunks.
								JarOutputStream jarOutput = new JarOutputStream(
										fos, manFile);
								JarEntry jarEntry = null;
								while ((jarEntry = jarInput.getNextJarEntry()) != null) {
									jarOutput.putNextEntry(jarEntry);
									byte[] buf = new byte[1024];
									int count = 0;
									while ((count = jarInput.read(buf)) != -1)
										jarOutput.write(buf, 0, count);
								}

								jarInput.close();
								jarOutput.close();
							} catch (FileNotFoundException fnfe) {
								Status status = new Status(
										Status.ERROR,
										"update",
										0,
										"FileNotFoundException occured when trying to reference jar file",
										fnfe);
								throw new CoreException(status);
							} catch (IOException e) {
								Status status = new Status(Status.ERROR,
										"update", 0,
										"IOException opening content referenced in jar",
										e);
								throw new CoreException(status);
							}
						}
						// handle text file
						else {
							BufferedReader txtFileInput = null;
							Writer txtFileOutput = null;

							boolean strMatch = false;
							// Fast check to see if this file contains any
							// matches
							// before doing pattern replacements
							try {
								// The first pass only decides whether any key occurs anywhere in
								// the file, stopping at the first hit. This avoids writing copies
								// of files that need no change.
								txtFileInput = new BufferedReader(
										new FileReader(currFile
												.getAbsolutePath()));
								String inputLine = null;

								strMatch = false;
								while ((inputLine = txtFileInput.readLine()) != null) {
									String findStr;
									Iterator it = (Iterator) map.keys();
									while (it.hasNext()) {
										findStr = (String) it.next();

										for (int k = 0; k < inputLine.length(); k++) {
											if (findStr.regionMatches(true, 0,
													inputLine, k, findStr
															.length())) {

												// This file needs to be
												// modified
												strMatch = true;
												break;
											}
										}
										if (strMatch)
											break;
									}
									if (strMatch)
										break;

								}
								if (txtFileInput != null)
									txtFileInput.close();

								if (strMatch) {

									UnzipInstallHandler.writeLog(
											"UTE createFileUpdates",
											new StringBuffer().append(
													"updating ").append(
													currFile.getAbsolutePath())
													.toString());
									monitor.subTask(currFile.getName());
									// The second pass rewrites every line through editLine into
									// the temporary copy.
									txtFileInput = new BufferedReader(
											new FileReader(currFile
													.getAbsolutePath()));
									txtFileOutput = new BufferedWriter(
											new FileWriter(new StringBuffer()
													.append(
															currFile
																	.getAbsolutePath())
													.append(tmpFileExtension)
													.toString()));

									while ((inputLine = txtFileInput.readLine()) != null) {
										inputLine = editLine(inputLine);
										// Each line is written with the platform line separator,
										// so the copy uses native line endings and always ends
										// with a separator, whatever the original used.
										txtFileOutput.write(inputLine);
										txtFileOutput.write(System
												.getProperty("line.separator"));
									}

								}

							} catch (FileNotFoundException fnfe) {
								Status status = new Status(Status.ERROR,
										"update", 0,
										"FileNotFoundException occured when trying to reference file",
										fnfe);
								throw new CoreException(status);
							} catch (IOException e) {
								Status status = new Status(Status.ERROR,
										"update", 0,
										"IOException opening content referenced in file",
										e);
								throw new CoreException(status);
							} finally {
								// Both readers and the writer are closed whether the passes
								// succeed or fail. A failure to close is reported as a
								// CoreException as well.
								try {
									if (txtFileInput != null)
										txtFileInput.close();
									if (txtFileOutput != null)
										txtFileOutput.close();
								} catch (IOException e) {
									Status status = new Status(Status.ERROR,
											"update", 0,
											"IOException closing referenced file",
											e);
									throw new CoreException(status);
								}
							}
						}
					}
				}
			}
		}
	}

	/*
	 * Replaces original files with their updated temporary versions
	 */
	private void commitUpdates(String path) throws CoreException {
		// Recursively walks the same directories as createFileUpdates, so it must run only after
		// every scan has finished. A directory that does not exist is skipped.
		File dir = new File(path);
		if (!dir.exists()) {
			return;
		}

		File[] fileList = dir.listFiles();

		for (int i = 0; i < fileList.length; i++) {
			File currFile = fileList[i];

			if (currFile.isDirectory()) {
				commitUpdates(currFile.getAbsolutePath());
			} else {
				if (currFile.isFile() && currFile.canRead()) {

					// Uses the same suffix test as createFileUpdates, here with the temporary
					// suffix.
					if (currFile.getName().length() > tmpFileExtension.length()) {
						if (currFile.getName().indexOf(tmpFileExtension) == currFile
								.getName().length()
								- tmpFileExtension.length()) {
							// we found an updated file.
							// first delete old file
							String filePathAndName = currFile.getAbsolutePath();
							// The original's name is the copy's name minus the 7-character
							// temporary suffix. For example, setupCmdLine.bat.~ietmp maps back to
							// setupCmdLine.bat.
							File oldFile = new File(filePathAndName.substring(0,
									filePathAndName.length()
											- tmpFileExtension.length()));
							if (oldFile.exists()) {

								oldFile.delete();
							}
							// then rename tmp file to regular file
							currFile.renameTo(oldFile);
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the messaging install root from the localhost node's variables.xml under masterConfig.
	 * It returns the quoted value that follows the first line containing the quoted
	 * MQ_INSTALL_ROOT name, or an empty string if no such line exists. A missing or unreadable
	 * file becomes a CoreException.
	 */
	private String embeddedMQInstallLocation(String wsadieUTEPath) throws CoreException {
		
		String mqInstallDir = "";

			File currFile = new File(new StringBuffer().append(
					wsadieUTEPath).append(File.separator).append(
					"masterConfig").append(File.separator).append(
					"cells").append(File.separator).append(
					"localhost").append(File.separator).append(
					"nodes").append(File.separator).append(
					"localhost").append(File.separator).append(
					"variables.xml").toString());

			BufferedReader txtFileInput = null;

			// Read the first MQ_INSTALL_ROOT value from the node's
			// variables.xml
			try {
				txtFileInput = new BufferedReader(
						new FileReader(currFile
								.getAbsolutePath()));
				String inputLine = null;

				lines: while ((inputLine = txtFileInput.readLine()) != null) {
					// The trailing space in the search string makes only the complete quoted name
					// match, not a longer name that starts the same way.
					String findStr = "\"MQ_INSTALL_ROOT\" ";

					for (int k = 0; k < inputLine.length(); k++) {

						if (findStr.regionMatches(true, 0, inputLine, k, findStr
								.length())) {

							// k now points at the space after the name. The value is taken from
							// the next pair of quotes. For symbolicName="MQ_INSTALL_ROOT"
							// value="C:/mq", this yields C:/mq.
							k = k + findStr.length() - 1;
							int startIndex = inputLine.indexOf('"',k);
							int endIndex = inputLine.indexOf('"', startIndex + 1);
							mqInstallDir = inputLine.substring(startIndex + 1, endIndex);
							break lines;
						}

					}
				}
			} catch (FileNotFoundException fnfe) {
				Status status = new Status(Status.ERROR,
						"update", 0,
						"FileNotFoundException occured when trying to reference file",
						fnfe);
				throw new CoreException(status);
			} catch (IOException e) {
				Status status = new Status(Status.ERROR,
						"update", 0,
						"IOException opening content referenced in file",
						e);
				throw new CoreException(status);
			} finally {
				try {
					if (txtFileInput != null)
						txtFileInput.close();
				} catch (IOException e) {
					Status status = new Status(Status.ERROR,
							"update", 0,
							"IOException closing referenced file",
							e);
					throw new CoreException(status);
				}
			}	
			return mqInstallDir;
	}
	
	/**
	 * Always writes the message to the log. A dialog is shown only when the lowercased os.name
	 * contains nt or windows 2000; on other systems the message goes to the log alone.
	 */
	private void msgDialog(String msg) {
		if (msg == null)
			return;

		String message = "Unable to update test environment files.\n" + msg
				+ "\nRefer to the Installation Instructions at the Support Web site\nor see the 5.0.1 readme";
		
		UnzipInstallHandler.writeLog("UTE completeInstall", message);
		String os = System.getProperty("os.name").toLowerCase();
		if(os.indexOf("nt") > -1 || os.indexOf("windows 2000") > -1) {

			String nativeLF = UIManager.getSystemLookAndFeelClassName();

			try {
				// If the native look and feel cannot be set, the failure is ignored and the
				// current look and feel is kept.
				UIManager.setLookAndFeel(nativeLF);
			} catch (InstantiationException e) {
			} catch (ClassNotFoundException e) {
			} catch (UnsupportedLookAndFeelException e) {
			} catch (IllegalAccessException e) {
			}
	
	
			// A hidden frame gives the modal dialog an owner that carries the feature's icon when
			// the feature has an image. The frame is disposed once the dialog is dismissed.
			JFrame frame = new JFrame();
			frame.toFront();
			
			ImageIcon icon = feature.getImage() == null ? null : new ImageIcon(feature.getImage());
			if(icon != null) 
				frame.setIconImage(icon.getImage());
			
			frame.setResizable(false);
			
			JOptionPane.showMessageDialog(frame,message,"WebSphere Test Environment Message",JOptionPane.INFORMATION_MESSAGE);
		
			frame.setVisible(false);
			frame.dispose();
		}
	}
	
	/**
	 * Calls the OS to get a list of environment variables, leaving out
	 * JAVA_HOME
	 * 
	 * @return array containing system environment variables
	 * @throws Throwable
	 */
	public String[] getEnvVars() throws Throwable {
		Process process = null;
		Vector envVarsVec = new Vector();
		Runtime runtime = Runtime.getRuntime();
		// Chooses the shell command by the lowercased os.name. Windows 9x uses command.com /c set,
		// other names containing nt or windows use cmd.exe /c set, and every other system runs
		// env.
		String OS = System.getProperty("os.name").toLowerCase();
		// Windows 9x uses command.com and later Windows versions use cmd.exe. Every other system is
		// read with env.
		if (OS.indexOf("windows 9") > -1) {
			process = runtime.exec("command.com /c set");
		} else if ((OS.indexOf("nt") > -1)
				|| (OS.indexOf("windows") > -1)) {
			process = runtime.exec("cmd.exe /c set");
		} else { // assume Unix
			process = runtime.exec("env");
		}

		// Read the command's standard output
		BufferedReader br = new BufferedReader(new InputStreamReader(process
				.getInputStream()));

		String line;
		while ((line = br.readLine()) != null) {
			int idx = line.indexOf('=');
			// A line with no '=' is part of a value that spans several lines, and is skipped.
			if (idx == -1)
				continue;
			String key = line.substring(0, idx);
			// JAVA_HOME is dropped, ignoring case, so that the entry completeInstall appends is
			// the only JAVA_HOME the child processes see.
			if(key.equalsIgnoreCase("JAVA_HOME")) {
				continue;
			}
			envVarsVec.add(line);
		}
		br.close();
		// The unused streams are closed and the method waits for the command to exit before
		// returning. Its exit code is not checked.
		process.getErrorStream().close();
		process.getOutputStream().close();
		process.waitFor();

		String[] envVarsArry = new String[envVarsVec.size()];
		for (int i = 0; i < envVarsVec.size(); i++) {
			envVarsArry[i] = (String) envVarsVec.get(i);
		}

		return envVarsArry;
	}

}
