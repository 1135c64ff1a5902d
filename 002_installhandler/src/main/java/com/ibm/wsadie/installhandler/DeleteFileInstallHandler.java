package com.ibm.wsadie.installhandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.update.core.BaseInstallHandler;
import org.eclipse.update.core.IFeatureContentConsumer;

 /**
 * Install handler that deletes the files listed in the feature's
 * delete-ih.properties and logs its work to logs/adie_update.log.
 * 
 */
public class DeleteFileInstallHandler extends BaseInstallHandler {
	/**
	 * These names are not final; a new log file name must be set before initializeWriters to take
	 * effect.
	 */
	String LOG_FILE_NAME = "adie_update.log";
	String LOG_DIR = "logs";
	String FEATURE_DIR = "features";
	String EXTR_MAPPING_FILE_NAME = "delete-ih.properties";
	private static String gSep = File.separator; // system dependent path seperator
	private static int gBufferSize = 8192;
	private static PrintWriter writeToLogFile;
	private String adFolderName;
	/**
	 * The date is fixed when the handler is created, while the time of day is read when the header
	 * is written.
	 */
	private DateFormat fmt = DateFormat.getDateInstance(DateFormat.FULL);
	private Date date = new Date();
	private String dateFormat = fmt.format(date);

	public void closeWriters() {
		writeToLogFile.println();
		writeToLogFile.close();
	}

	public void initializeWriters(IFeatureContentConsumer consumer) {
		String eclipsepath = consumer.getFeature().getSite().getURL().getPath();
		try {
			// Get logs path
			File eclipsefile = new File(eclipsepath);
			File installdirfile = new File(new StringBuffer(String.valueOf(eclipsefile
					.getParentFile().getParent())).append(gSep).append(LOG_DIR)
					.toString());

			// mkdirs also creates any missing parent folders of the logs folder.
			if (installdirfile.exists() == false) {
				installdirfile.mkdirs();
			}

			// Opened in append mode, so each install adds a new block to the same log.
			writeToLogFile = new PrintWriter(new BufferedWriter(new FileWriter(
					new StringBuffer(installdirfile.getPath()).append(gSep)
							.append(LOG_FILE_NAME).toString(), true)));

			String seconds;
			// Only seconds are zero-padded, e.g. 9:5:07; hours and minutes print without a leading
			// zero.
			if (Calendar.getInstance().get(Calendar.SECOND) < 10) {
				seconds = new StringBuffer("0").append(
						Calendar.getInstance().get(Calendar.SECOND)).toString();
			} else
				seconds = Integer
						.toString(Calendar.getInstance().get(Calendar.SECOND));

			writeToLogFile
					.println("---------------------------------------------------------------");
			writeToLogFile.println(new StringBuffer("Date:    ").append(
					dateFormat).append(" ").append(
					Calendar.getInstance().get(Calendar.HOUR_OF_DAY)).append(
					":").append(Calendar.getInstance().get(Calendar.MINUTE))
					.append(":").append(seconds).toString());
			writeToLogFile.println(new StringBuffer("OS/Arch: ").append(
					getOSName()).append(" / ").append(getOSArch()).toString());
			writeToLogFile.println(new StringBuffer("Feature: ").append(
					feature.getVersionedIdentifier()).toString());
			writeToLogFile
					.println("---------------------------------------------------------------");
			
		} catch (java.io.IOException ioe) {
			// The log file cannot be opened: its lines are dropped and the install goes on.
			writeToLogFile = new PrintWriter(new StringWriter());
			writeLog("initializeWriters", "ERROR: IOException occured");
		}
	}

	/**
	 * Requires the static log writer opened by initializeWriters. Pads the method id to 20
	 * characters, e.g. "delete" gets 14 spaces; longer ids are kept whole, never cut.
	 */
	public static void writeLog(String methodId, String message) {
		String methodIdPadded = "                    ";
		if (methodId.length() < methodIdPadded.length()) {
			methodIdPadded = new StringBuffer(methodId).append(
					methodIdPadded.substring(methodId.length())).toString();
		} else {
			methodIdPadded = methodId;
		}
		writeToLogFile.println(new StringBuffer("MethodId: ").append(
				methodIdPadded).append(" - ").append(message).toString());
	}

	/**
	 * Completes the install by deleting the files listed in the feature's
	 * delete-ih.properties.
	 * @exception CoreException
	 */
	public void completeInstall(IFeatureContentConsumer consumer)
			throws CoreException {
		String methodId="completeInstall";
        initializeWriters(consumer);
        String wsadPath = consumer.getFeature().getSite().getURL().getPath();
        File file = new File(wsadPath);
        // The site path's grandparent is the base for destinations, the same base
        // initializeWriters uses for logs; e.g. site path /opt/app/eclipse/ gives /opt.
        String defaultPath = file.getParentFile().getParentFile().getPath();
        String featureName = consumer.getFeature().getVersionedIdentifier().toString();
        //Get the files to be deleted and their directories
        Properties props = getDestFiles(
                new StringBuffer(wsadPath).append(FEATURE_DIR).append(gSep).append(featureName).toString());
        // A null result means the mapping file could not be read; an empty one means it was read
        // but listed nothing. Each case is logged differently.
        if(props == null){
            System.out.println( methodId +": No properties file found.");
            writeLog(methodId,"No propeties file found.");
        }else if(!props.isEmpty()){
            Iterator iter = props.keySet().iterator();
            while(iter.hasNext()){
                String key = (String)iter.next();
                String dstDir = props.getProperty(key);
                System.out.println( methodId +": (key/value) = "+key+" "+dstDir);
                writeLog(methodId, ": (key/value) = "+key+" "+dstDir);
                
                //Resolve the destination directory against the default path
                if(dstDir == null){
                	 dstDir = defaultPath; //if there is no destination folder specified, set default path
                }else if(dstDir.equalsIgnoreCase(".")){
                	 dstDir = defaultPath; //if mapping points to root dir convert path to appropriate path
                }else{
                	 // The value is appended with no separator, so entries need a leading
                	 // separator; e.g. "/lib" with base /opt gives /opt/lib.
                	 dstDir = new StringBuffer(defaultPath).append(dstDir).toString();
                }
                
                //Use OS dependent separators in the destination directory path
                dstDir = getPathOSSep(dstDir);             
                
                // Keys are file names relative to the resolved destination directory.
                File delFile = new File(new StringBuffer(dstDir).append(File.separator).append(key).toString());
                
                //Delete the file
                delete(delFile);
            }
        }else{
            System.out.println( methodId +": No properties found.");
            writeLog(methodId,": No properties found.");
        }
        // The shared static log writer is closed here, so writeLog must not run again until
        // initializeWriters reopens it.
        writeToLogFile.println();
        writeToLogFile.close();
	}
    
    
    /**
     * Gets the files to be deleted and their destination folders from the properties file.
     * @param featurePath  feature path returned by the reader which keeps features
     * @return             file names mapped to their destination folders, or null if the file cannot be read
     */
    public Properties getDestFiles(String featurePath) {
    	String methodId = "getDestDir";

        Properties p = null;
        try {
            p = new Properties();
            /* load properties file. file name is delete-ih.properties for delete actions */
            FileInputStream mappingFile = new FileInputStream( new StringBuffer(
                    String.valueOf(featurePath) ).append( "/" ).append(
                            EXTR_MAPPING_FILE_NAME).toString() );
            p.load( mappingFile );
            mappingFile.close();
            // Keys and values are read with java.util.Properties rules, so backslashes in values
            // are treated as escapes.
            return p;
        } catch (IOException e) {
            System.out.println("IOException occured in "+methodId);
            e.printStackTrace();
            writeLog(methodId,new StringBuffer("ERROR: ").append(featurePath).append("/").append(
                    EXTR_MAPPING_FILE_NAME).append(" cannot be found").toString());
            return null;
        }
    
    
    }
    
    
    /**
     * Converts the separators in a path to the OS dependent separator 
     * @param path    path to convert
     * @return        path with OS dependent separators
     */
    private static String getPathOSSep(String path){
        String dstDir=path;
        // Both '\' and '/' become the platform separator, e.g. "\lib/x" becomes "/lib/x" on Unix.
        dstDir = dstDir.replace('\\', gSep.charAt(0));
        dstDir = dstDir.replace('/', gSep.charAt(0));
        
       return dstDir;
    }
    
    /**
     * Deletes file if file exists
     * @param dstFile  destination file object
     */
    public void delete(File dstFile) {
        String methodId = "delete";
        
    	if (dstFile == null){
            System.out.println(methodId+": The file name is null");
            writeLog(methodId, "INFO : The file name is null");
            return;
        }
        
        // A missing file is only logged, and a failed delete does not throw, so the install
        // continues with the remaining entries.
        if (!dstFile.exists()){
            System.out.println(methodId+": destination file does not exist.");
            writeLog( methodId, new StringBuffer("INFO : destination file '").append(dstFile)
                    .append( "' does not exist.").toString() );
            
        }else{
            System.out.println(methodId+": attempting to delete destination file.");
            writeLog(methodId, new StringBuffer("INFO : attempting to delete destination file '").append(dstFile)
                    .append("'").toString()); 
            // File.delete also returns false for a non-empty directory.
            if (dstFile.delete()){
                System.out.println(methodId+": deletion successful.");
                writeLog(methodId,"INFO : deletion successful.");
            }else{
                System.out.println(methodId+": deletion unsuccessful.");
                writeLog(methodId,"INFO : deletion unsuccessful.");
            }
        }
    }
    

    private static String gOSName = null;
    /**
     * Get the operating system information
     * @return    OS name
     */
    public String getOSName() {
        // The result is cached in a static field, so the first call decides the value for every
        // instance.
        if (gOSName != null)
            return gOSName;
        String osName = System.getProperty("os.name");
        String osNameLower = osName.toLowerCase();
        // Names not matched below are returned unchanged, e.g. "Windows 10" becomes win32 but "Mac
        // OS X" stays as reported.
        if (osNameLower.startsWith("win")) {
            osName = "win32";
        } else if (osNameLower.startsWith("linux")) {
            osName = "linux";
        } else if (osNameLower.equals("qnx")) {
            osName = "qnx";
        } else if (osNameLower.equals("sunos")) {
            osName = "solaris";
        } else if (osNameLower.equals("solaris")) {
            osName = "solaris";
        }
        
        gOSName = osName;
        return osName;
    }   
    
    
    private static String gOSArch = null;

    /**
     * Get the operating system architecture information
     * @return    OS architecture 
     */
    public String getOSArch(){
        if(gOSArch != null)
            return gOSArch;
        String osArch = System.getProperty("os.arch");
        String osArchLower = osArch.toLowerCase();
        // Only the case of "x86" is normalised; other architectures are returned as reported.
        if (osArchLower.equals("x86")){
            osArch = "x86";
        }
        gOSArch = osArch;
        return osArch;
    }




public String getLOG_FILE_NAME() {
	return LOG_FILE_NAME;
}

public void setLOG_FILE_NAME(String lOG_FILE_NAME) {
	LOG_FILE_NAME = lOG_FILE_NAME;
}
}
