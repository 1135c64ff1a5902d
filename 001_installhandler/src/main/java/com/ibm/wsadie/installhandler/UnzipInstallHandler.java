/*
 * Unpacks the zip archive behind each non-plugin entry of a feature when the update manager
 * completes the install, and logs each step to a log file. completeInstall opens the log through
 * initializeWriters. For each entry it checks that there is exactly one local archive reference.
 * It then picks the target folder with getDestDir, which reads an optional mapping file in the
 * feature directory, and extracts the archive through unzip and unzipEntry. The log writer is a
 * static field shared by every instance and by the static writeLog, so writeLog works only after
 * initializeWriters has set it. completeInstall closes the writer when it finishes.
 */
package com.ibm.wsadie.installhandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.BaseInstallHandler;
import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.IFeatureContentConsumer;
import org.eclipse.update.core.IFeatureContentProvider;
import org.eclipse.update.core.INonPluginEntry;
import org.eclipse.update.core.Utilities;
import org.eclipse.update.core.model.InstallAbortedException;

/**
 * <code>BaseInstallHandler</code> handler that unpack a zipped non-plugin entry at complete.
 */

public class UnzipInstallHandler extends BaseInstallHandler {

	/**
	 * Appended to, never replaced, inside the logs folder that initializeWriters creates; set it
	 * through setLOG_FILE_NAME before completeInstall runs for the new name to take effect.
	 */
	String LOG_FILE_NAME = "adie_update.log";

	String LOG_DIR = "logs";
	
	/**
	 * Joined to the site path with no separator of its own, so the site URL path must end in a
	 * slash.
	 */
	String FEATURE_DIR = "features";

	/**
	 * Properties file, looked up in the feature's own folder, that maps entry identifiers to
	 * destination subpaths.
	 */
	String EXTR_MAPPING_FILE_NAME = "unzip-ih.properties";

	private static String gSep = File.separator;

	private static int gBufferSize = 8192;
	
	/**
	 * Static, so one writer serves all instances; writeLog throws NullPointerException if it runs
	 * before initializeWriters has set this.
	 */
	private static PrintWriter writeToLogFile;

	private String adFolderName;
	
	/**
	 * The date is fixed when the handler is built, while initializeWriters reads the time of day
	 * when it logs, so the two can come from different moments.
	 */
	private DateFormat fmt = DateFormat.getDateInstance(DateFormat.FULL);	
	private Date date = new Date();
	private String dateFormat = fmt.format(date);
		
	/**
	 * This constructor does nothing.
	 */
	public UnzipInstallHandler() {
		super();
	}
	
	
	/**
	 * Closes the log file writer.
	 *
	 */
	public void closeWriters() {

		//Close the log file	
		writeToLogFile.println();
		writeToLogFile.close();
	}
	
	/**
	 * Sets up the logfile and related objects
	 *
	 */
	public void initializeWriters(IFeatureContentConsumer consumer) {
		
		String eclipsepath = consumer.getFeature().getSite().getURL().getPath();
		
		try {
			//write the log file
			File eclipsefile = new File(eclipsepath);
			// The logs folder sits beside the site folder's parent; for a site path
			// /opt/app/eclipse/ this gives /opt/logs.
			File installdirfile = new File(eclipsefile.getParentFile().getParent() + gSep + LOG_DIR);	
			if (!installdirfile.exists())
				installdirfile.mkdirs();
			// The second FileWriter argument, true, appends, so each install adds a new header
			// block to the same file.
			writeToLogFile = new PrintWriter(new BufferedWriter(new FileWriter(installdirfile.getPath() + gSep + LOG_FILE_NAME, true)));
			
			String seconds;
			// Only the seconds are padded to two digits, so the time can read 9:5:07. Each
			// Calendar.getInstance call reads the clock again.
			if (Calendar.getInstance().get(Calendar.SECOND) < 10 )
				seconds = "0" + Calendar.getInstance().get(Calendar.SECOND);
			else
				seconds = Integer.toString(Calendar.getInstance().get(Calendar.SECOND));
				
			writeToLogFile.println("---------------------------------------------------------------");
			writeToLogFile.println("Date:    " + dateFormat + " " + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + ":" + 
				Calendar.getInstance().get(Calendar.MINUTE) + ":" + seconds);
			writeToLogFile.println("OS/Arch: " + getOSName() +  " / " + getOSArch());
			writeToLogFile.println("Feature: "+super.feature.getVersionedIdentifier());
			writeToLogFile.println("---------------------------------------------------------------");
		}
		catch (java.io.IOException ioe) {
			// The log file cannot be opened: its lines are dropped and the install goes on.
			writeToLogFile = new PrintWriter(new StringWriter());
			// Goes to the StringWriter fallback set just above, so this message is also dropped.
			UnzipInstallHandler.writeLog("initializeWriters", "ERROR: IOException occured");
		}
	}	

	/**
	 * Write to the log file.
	 * 
	 */
	public static void writeLog(String methodId, String message) {
		String methodIdPadded;
		// Twenty spaces: shorter ids are padded to that width to align the messages, so "unzip"
		// gets 15 spaces. Longer ids are kept whole.
		String methodIdDefault = "                    ";
		if (methodId.length() < methodIdDefault.length())
			methodIdPadded = methodId + methodIdDefault.substring(methodId.length()); 
		else
			methodIdPadded = methodId;

		writeToLogFile.println("MethodId: " + methodIdPadded + " - "+ message);
	}
	
	/**
	 * The following method will be called by the updater when performing the install.
	 * 
	 */
	public void completeInstall(IFeatureContentConsumer consumer) throws CoreException {
		String methodId = "completeInstall";
		// Returns before the log is opened, so a feature with no non-plugin entries leaves no
		// trace in the log.
		if (super.nonPluginEntries.length == 0)
			return;

		initializeWriters(consumer);
		
		for (int i = 0; i < super.nonPluginEntries.length; i++) {
			INonPluginEntry entry = super.nonPluginEntries[i];
				
			writeLog(methodId, "DEBUG: handling non-plugin entry: " + entry.getIdentifier());
			
			IFeatureContentProvider provider = super.feature.getFeatureContentProvider();
			ContentReference[] contentReferences =
				provider.getNonPluginEntryArchiveReferences(entry, super.monitor);
			
			// Each entry must map to exactly one archive; zero or several both abort the whole
			// install with a CoreException.
			if (contentReferences.length != 1) {
				writeLog(methodId, "ERROR: contentReferences != 1");				
				// Flushed, not closed: UTEInstallHandler logs the exception to the same writer and
				// closes it.
				writeToLogFile.flush();
				Status status =
					new Status(
						IStatus.ERROR,
						"update",
						0,
						"Expecting exactly one content reference for non-plugin entry: " + entry.getIdentifier(),
						null);
				throw new CoreException(status);
			}
				
			if (!contentReferences[0].isLocalReference()) {
				writeLog(methodId, "ERROR: contentReference not a file");
				writeToLogFile.flush();
				Status status =
					new Status(
						IStatus.ERROR,
						"update",
						0,
						"Expecting file based content reference for non-plugin entry: " + entry.getIdentifier(),
						null);
				throw new CoreException(status);
			}
				
			File entryFile;
			try {
				writeLog(methodId, "DEBUG: contentReferences[0].toString() = " + contentReferences[0].toString());				
				entryFile = contentReferences[0].asFile();
			} catch (IOException e) {
				writeLog(methodId, "ERROR: IOException opening contentReference");
				writeToLogFile.flush();
				Status status =
					new Status(
						IStatus.ERROR,
						"update",
						0,
						"IOException opening contentReference for non-plugin entry: " + entry.getIdentifier(),
						e);
				throw new CoreException(status);
			}

			String wsadPath = consumer.getFeature().getSite().getURL().getPath();
			
			File file = new File(wsadPath);
			
			String featureName = consumer.getFeature().getVersionedIdentifier().toString();
			
			// The default destination is the grandparent of the site folder: /opt for a site at
			// /opt/app/eclipse/. The mapping file is read from
			// /opt/app/eclipse/features/<featureId_version>.
			String dstDirName = getDestDir(entry.getIdentifier(), 
				wsadPath + FEATURE_DIR + gSep + featureName, file.getParentFile().getParentFile().getPath());
				
			try {
				writeLog(methodId, "INFO: calling method unzip to " + dstDirName);

				unzip(entryFile, new File(dstDirName));				
			}

			catch (java.io.IOException ioe) {
				// A failed extraction is only logged. The loop goes on with the next entry and the
				// install is still reported as complete.
				System.out.println("IOException occured in " + methodId);	
				ioe.printStackTrace();
				writeLog(methodId, "ERROR: calling unzip: IOException occured");
			}
		}
		// Close the logfile
		writeToLogFile.println();	
		// Closed here rather than through closeWriters, so a later install must call
		// initializeWriters again before logging.
		writeToLogFile.close();

	}
		
	/*
	 * Return the destination directory
	 */
	public String getDestDir(String zipFileName, String featurePath,
							 String defaultPath) {

		String methodId = "getDestDir";
		String dstDir = null;
		try {
			Properties p = new Properties();
			// Read properties file.
			FileInputStream mappingFile = new FileInputStream(featurePath+"/"+EXTR_MAPPING_FILE_NAME);
			p.load(mappingFile);
			mappingFile.close();
			// Keyed by the entry identifier. A missing key or "." selects the default path; any
			// other value is appended to it as is, so "/tools" under /opt gives /opt/tools.
			dstDir = p.getProperty(zipFileName);
			if (dstDir == null) {
				dstDir = defaultPath;
			} else if (dstDir.equalsIgnoreCase(".")) {
				dstDir = defaultPath;
			} else {
				dstDir = defaultPath + dstDir;
			}
			dstDir = getPathOSSep(dstDir);
		} catch (IOException e) {
			System.out.println("IOException occured in completeConfigure");
			e.printStackTrace();
			writeLog(methodId, "ERROR: " + EXTR_MAPPING_FILE_NAME + " cannot be found" );
			// This fallback skips getPathOSSep, so its separators stay as the File API gave them.
			dstDir = defaultPath;
		}
		// The default path when the mapping file cannot be read.
		return dstDir;
	}	
	
	/**
	 * Modify the path to fit the OS file separator.
	 * @param path path to be modified
	 */
	private static String getPathOSSep(String path) {
		String dstDir = path;
		
		// Both slash kinds become the platform separator; on Windows "a/b" becomes "a\b", and on
		// Unix "a\b" becomes "a/b".
		dstDir = dstDir.replace('\\', gSep.charAt(0));
		dstDir = dstDir.replace('/',gSep.charAt(0));
		return dstDir;
	}
	
		
	public void unzip(File zipFileName, File dstDir) throws IOException {
		String methodId = "unzip";
		ZipFile zipFile = null;
		if (zipFileName == null) {
			System.out.println("unzip: The file name is null");
			writeLog(methodId, "INFO : The file name is null");
			return;
		}
		if (zipFileName.exists()) {
			zipFile = new ZipFile(zipFileName);
		}
		Enumeration enumeration = zipFile.entries();
		while (enumeration.hasMoreElements()) {
			ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
			String zipEntryName = zipEntry.getName();
			// Folder entries are skipped because unzipEntry creates each file's parent folders
			// itself.
			if (zipEntry.isDirectory()) {
				continue;
			}
			//do not unzip the manifest
			if (zipEntry.getName().equals("META-INF/MANIFEST.MF")) {
				continue;
			}
			String entryPath = getPathOSSep(dstDir.getPath()+gSep+zipEntryName);
			// An entry such as "../x" resolves outside the destination and stops the extraction.
			// Files already written stay on disk.
			if (!isInsideDir(dstDir, new File(entryPath))) {
				writeLog(methodId, "ERROR: entry outside destination directory: " + zipEntryName);
				zipFile.close();
				throw new IOException("Zip entry outside destination directory: " + zipEntryName);
			}
			try {
				unzipEntry(zipFile, zipEntry, entryPath);
			} catch (IOException e) {
				// Closes the archive before passing the error on, because the close at the end is
				// skipped on any exception.
				zipFile.close();
				throw e;
			}
		}
		zipFile.close();		
	}

	/*
	 * Return whether the file lies within the given directory.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		// The trailing separator stops /opt/app from matching a path under /opt/application.
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	public void unzipEntry(ZipFile zipFile, ZipEntry zipEntry,
						   String fileNameWithPath) throws IOException {
		String methodId = "unzipEntry";
		fileNameWithPath = getPathOSSep(fileNameWithPath);
		File file = new File(fileNameWithPath);
		// Creates every missing parent folder, which is what makes skipping folder entries in
		// unzip work.
		file.getParentFile().mkdirs();

		InputStream inputStream = new BufferedInputStream(zipFile
			.getInputStream(zipEntry), gBufferSize);
		OutputStream outputStream = new BufferedOutputStream(
			new FileOutputStream(file), gBufferSize);
		try {
			// Copies through the shared install monitor. An abort is logged and swallowed; the
			// streams still close in finally, and the file keeps whatever was copied before the
			// abort.
			Utilities.copy(inputStream, outputStream, super.monitor);
		} catch (InstallAbortedException e) {
			System.out.println("InstallAbortedException occured in unzipEntry");			
			e.printStackTrace();
			writeLog(methodId, "ERROR: InstallAbortedException occured in unzipEntry");
		} finally {
			inputStream.close();
			outputStream.close();
		}
	}

	/**
	 * Static cache filled on first use and shared by all instances.
	 */
	private static String gOSName = null;
	/**
	 * Return the OS name.
	 */
	public String getOSName() {
		// avoid repetitive runtime cost
		if (gOSName != null)
			return gOSName;
		String osName = System.getProperty("os.name"); //$NON-NLS-1$
		// try to normalize
		String osNameLower = osName.toLowerCase();
		// Normalizes the name: "Windows 10" becomes "win32" and "SunOS" becomes "solaris". Any
		// other name, such as "Mac OS X", is kept as reported.
		if (osNameLower.startsWith("win")) //$NON-NLS-1$
			osName = "win32"; //$NON-NLS-1$
		else if (osNameLower.startsWith("linux")) //$NON-NLS-1$
			osName = "linux"; //$NON-NLS-1$
		else if (osNameLower.equals("qnx")) //$NON-NLS-1$
			osName = "qnx"; //$NON-NLS-1$
		else if (osNameLower.equals("sunos")) //$NON-NLS-1$
			osName = "solaris"; //$NON-NLS-1$
		else if (osNameLower.equals("solaris")) //$NON-NLS-1$
			osName = "solaris"; //$NON-NLS-1$
			//if there is anything else, leave unchanged
		gOSName = osName;
		return osName;
	}

	private static String gOSArch = null;
	/**
	 * Return the OS Arch.
	 */
	public String getOSArch() {
		// avoid repetitive runtime cost
		if (gOSArch != null)
			return gOSArch;
		String osArch = System.getProperty("os.arch"); //$NON-NLS-1$
		String osArchLower = osArch.toLowerCase();
		// Only the case changes here, so "X86" becomes "x86"; every other architecture is kept as
		// reported.
		if (osArchLower.equals("x86")) //$NON-NLS-1$
			osArch = "x86"; //$NON-NLS-1$			
		gOSArch = osArch;
		return osArch;	
	}

	/**
	 * @return the LOG_FILE_NAME
	 */
	public String getLOG_FILE_NAME() {
		return LOG_FILE_NAME;
	}

	/**
	 * @param lOG_FILE_NAME the LOG_FILE_NAME to set
	 */
	public void setLOG_FILE_NAME(String lOG_FILE_NAME) {
		LOG_FILE_NAME = lOG_FILE_NAME;
	}
	
}
