/*
 * Finishes a feature install by re-pointing a runtime that sits at runtimes/ee_v5, two levels
 * above the update site, at its new location, and can then apply two fixpacks to it by running a
 * silent updater when the feature's mapping properties ask for that. After the inherited install
 * step, completeInstall fills the shared map from fixed install-root spellings to matching forms
 * of the runtime path. It then walks four runtime directories twice. In the first pass,
 * createFileUpdates writes edited copies of matching text files and undo jars beside them under a
 * temporary suffix. Only after all four directories succeed does commitUpdates swap each copy over
 * its original, and editLine does the replacement for both text lines and jar manifest attributes.
 * For the fixpack step, embeddedMQInstallLocation, getEnvVars and editPath supply the messaging
 * folder, the child environment and the fixpack paths, and failures are reported through the
 * inherited log and msgDialog.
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
import java.io.InputStreamReader;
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
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.IFeatureContentConsumer;

/**
 * Install handler built on the inherited unzip step; monitor, feature, getOSName, the log writers
 * and the mapping-file constants used below are not declared here and come through the superclass.
 */
public class UTEInstallHandler extends  UnzipInstallHandler
{

    /**
     * Suffixes a file name must end with for createFileUpdates to edit it; names ending in
     * _undo.jar take the jar path, and every other listed suffix is handled as text, read and
     * written line by line.
     */
    final String[] validExtensions = {".bat", ".sh", ".properties", ".props", ".history", "_undo.jar", ".xml", ".efixApplied"};
    /**
     * Suffix of an edited copy written next to its original; createFileUpdates produces such
     * files, and commitUpdates renames any file ending in it over the name without it, so a
     * runtime file that already carries this suffix would be committed too.
     */
    private static final String tmpFileExtension = ".~ietmp";
    /**
     * Static map from each known install-root spelling to the matching form of the runtime path;
     * being static, it is shared by all instances and holds whatever the latest completeInstall
     * put in it, and both editLine and the text scan in createFileUpdates read it.
     */
    private static Hashtable map = new Hashtable();
    /**
     * Static flag, set from the silent_install property on each completeInstall run before
     * anything reads it.
     */
    private static boolean performSilentInstall = false;


    /**
     * Runs the inherited install, rewrites runtime paths, then optionally applies fixpacks; every
     * return, early or not, passes through the finally block so closeWriters runs, and any
     * exception not handled inline, including a CoreException from the inherited step, is logged
     * by the outer catch and not thrown back to the caller.
     */
    public void completeInstall(IFeatureContentConsumer consumer) throws CoreException 
    {
        try 
        {
            super.completeInstall(consumer);
            // Opens the writers that writeLog uses; closeWriters in the finally block is its
            // counterpart.
            initializeWriters(consumer);
            String wsadiePath = consumer.getFeature().getSite().getURL().getPath();
            File file = new File(wsadiePath);
            // The runtime lives two directories above the site path, under runtimes/ee_v5; for a
            // site path of /opt/ide/eclipse/ this gives /opt/runtimes/ee_v5.
            String wsadieUTEPath = file.getParentFile().getParentFile().getAbsolutePath() + File.separator + "runtimes" + File.separator + "ee_v5";

            // Each key is one spelling of the old install root, and each value uses the same slash
            // style as its key, so replaced text keeps its own convention.
            map.put("D:\\Program Files\\WebSphere\\AppServer", wsadieUTEPath.replace('/','\\'));
            map.put("D:/Program Files/WebSphere/AppServer", wsadieUTEPath.replace('\\','/'));
            map.put("/opt/WebSphere/AppServer", wsadieUTEPath.replace('\\','/'));
            if (getOSName().equals("win32")) 
            {
                // Adds the spelling with an escaped drive colon; for a runtime path of
                // C:\ide\runtimes\ee_v5 the value becomes C\:/ide/runtimes/ee_v5, which relies on
                // the path starting with a drive letter and a colon.
                map.put("D\\:/Program Files/WebSphere/AppServer", "" + wsadieUTEPath.charAt(0) + "\\:" + wsadieUTEPath.substring(2).replace('\\','/'));
            }

            writeLog("UTE completeInstall", "Updating Runtime files:");
            monitor.setTaskName("Updating Runtime files:  ");
            try 
            {
                // Edited copies are written for all four trees before any original is touched; a
                // CoreException from any of them jumps to the catch below and skips the commit
                // pass entirely, so originals are replaced only when every copy was written.
                createFileUpdates(wsadieUTEPath + File.separator + "bin");
                createFileUpdates(wsadieUTEPath + File.separator + "config");
                createFileUpdates(wsadieUTEPath + File.separator + "masterConfig");
                createFileUpdates(wsadieUTEPath + File.separator + "properties");

                writeLog("UTE completeInstall", "Committing updates");
                // Swaps each temporary copy over its original, directory by directory, in the same
                // order as the pass above.
                commitUpdates(wsadieUTEPath + File.separator + "bin");
                commitUpdates(wsadieUTEPath + File.separator + "config");
                commitUpdates(wsadieUTEPath + File.separator + "masterConfig");
                commitUpdates(wsadieUTEPath + File.separator + "properties");
            }
            catch (CoreException ce) 
            {
                writeLog("UTE completeInstall", "An error has occured in updating the WSADIE Runtime files.\n" +
                "Please refer to the WSADIE readme for further instructions on how to\n" +
                "manually update the WSADIE Runtime once Update Manager has completed.");
                writeLog("UTE completeInstall", ce.toString());
                msgDialog("An error has occured in updating the WSADIE Runtime files.\n" +
                "Please refer to the WSADIE readme for further instructions on how to\n" +
                "manually update the WSADIE Runtime once Update Manager has completed.");
                // Ends before the fixpack step; the finally block still runs after this return.
                closeWriters();
                return;
            }

            // These stay null if the mapping file cannot be read, but that path returns before
            // they are used.
            String asvWindowsLocation = null;
            String pmeWindowsLocation = null;
            String asvLinuxLocation = null;
            String pmeLinuxLocation = null;
            try 
            {
                String eclipsepath = consumer.getFeature().getSite().getURL().getPath();
                // The mapping file sits in the feature's own folder, built from the site path, the
                // feature directory constant and the feature's versioned identifier.
                String featurepath = eclipsepath + File.separator + FEATURE_DIR + File.separator +  consumer.getFeature().getVersionedIdentifier().toString();
                Properties properties = new Properties();
                FileInputStream mappingFile = new FileInputStream(featurepath + File.separator + EXTR_MAPPING_FILE_NAME);
                properties.load(mappingFile);
                mappingFile.close();

                // Only the value true, ignoring case and surrounding blanks, turns the fixpack
                // step on; a missing property or any other value turns it off.
                String performSilentInstallStr = properties.getProperty("silent_install");
                if (performSilentInstallStr == null) 
                {
                    // silent_install property missing, just continue
                    performSilentInstall = false;
                }
                else 
                {
                    if (performSilentInstallStr.trim().equalsIgnoreCase("true")) 
                    {
                        performSilentInstall = true;
                    }
                    else 
                    {
                        performSilentInstall = false;
                    }
                }

                // Property keys are archive names, and values are directories relative to the
                // folder two levels above the site directory. A missing key leaves null, which
                // skips the Windows fixpack step.
                asvWindowsLocation = properties.getProperty("was50_fp1_win.zip");
                // editPath passes null through unchanged; a present value is normalized, for
                // example " /fixpacks/win/ " becomes fixpacks\win on Windows, so it can be
                // appended to the folder above the site.
                asvWindowsLocation = editPath(asvWindowsLocation);
                pmeWindowsLocation = properties.getProperty("was50_pme_fp1_win.zip");
                pmeWindowsLocation = editPath(pmeWindowsLocation);
                asvLinuxLocation = properties.getProperty("was50_fp1_linux.zip");
                asvLinuxLocation = editPath(asvLinuxLocation);
                pmeLinuxLocation = properties.getProperty("was50_pme_fp1_linux.zip");
                pmeLinuxLocation = editPath(pmeLinuxLocation);
            }
             catch (IOException ioe) 
            {
                writeLog("UTE completeInstall", "IOException occured reading properties file.\n" +
                "Unable to update WSADIE Runtime files.\n" +
                "Please refer to the WSADIE readme for further instructions on how to\n" +
                "manually update the WSADIE Runtime once Update Manager has completed.");
                writeLog("UTE completeInstall", ioe.toString());
                msgDialog("IOException occured reading properties file.\n" +
                "Unable to update WSADIE Runtime files.\n" +
                "Please refer to the WSADIE readme for further instructions on how to\n" +
                "manually update the WSADIE Runtime once Update Manager has completed.");
                closeWriters();
                return;
            }
            // setup for silent runtime update of Fixpack 1
            if (performSilentInstall) 
            {
                writeLog("UTE completeInstall", "Perfoming runtime silent install");

                // isMQInstalled chooses between the two command forms built below.
                boolean isMQInstalled = false;
                String mqInstallLocation = null;
                try 
                {
                    // A missing or unreadable variables.xml throws a CoreException, which is only
                    // logged below and leaves messaging treated as absent.
                    mqInstallLocation = embeddedMQInstallLocation(wsadieUTEPath);
                    // The unresolved default value is not looked up on disk; only an explicit path
                    // that exists marks messaging as installed, and that path is then normalized
                    // with editPath to become the -mqInstallDir argument.
                    if (!mqInstallLocation.equals("${WAS_INSTALL_ROOT}" + "/mqjms")) 
                    {
                        File mq = new File(mqInstallLocation);
                        if (mq.exists()) 
                        {
                            writeLog("UTE completeInstall", "Embedded Messaging found and will be updated");
                            isMQInstalled = true;
                            mqInstallLocation = editPath(mqInstallLocation);
                        }
                    }
                }
                catch (CoreException ce) 
                {
                    writeLog("UTE completeInstall", "CoreException occured trying to find an installed Embedded Messaging.");
                    writeLog("UTE completeInstall", ce.toString());
                }

                // Placeholders; they are replaced before use only in the Windows branch where both
                // fixpack folders exist.
                String[] asvCommand = new String[]{""};
                String[] pmeCommand = new String[]{""};

                // envpCurr = the current system environment variables
                String[] envpCurr = null;
                try 
                {
                    // getEnvVars declares Throwable, so any failure while reading the environment
                    // ends the method here.
                    envpCurr = getEnvVars();
                }
                catch (Throwable t) 
                {
                    writeLog("UTE completeInstall", "Error trying to read current system environments.\n" +
                    "Unable to update WSADIE Runtime files.\n" +
                    "Please refer to the WSADIE readme for further instructions on how to\n" +
                    "manually update the WSADIE Runtime once Update Manager has completed.");
                    writeLog("UTE completeInstall", t.toString());
                    msgDialog("Error trying to read current system environments.\n" +
                    "Unable to update WSADIE Runtime files.\n" +
                    "Please refer to the WSADIE readme for further instructions on how to\n" +
                    "manually update the WSADIE Runtime once Update Manager has completed.");
                    closeWriters();
                    return;
                }


                // envp = the environment variables passed to the ptf install processes
                String[] envp = new String[envpCurr.length + 1];
                int idx = 0;
                for (; idx < envpCurr.length; idx++) 
                {
                    envp[idx] = envpCurr[idx];
                }
                // The copy keeps every entry and appends one JAVA_HOME pointing at the runtime's
                // java folder; getEnvVars has already dropped any existing JAVA_HOME, so the child
                // sees only this one.
                envp[idx] = "JAVA_HOME=" + wsadieUTEPath + File.separator + "java";
                // Logs the full child environment before any process starts.
                writeLog("UTE completeInstall", "System Environment:");
                writeLog("UTE completeInstall", "-------------------");
                for (int i = 0; i < envp.length; i++) 
                { 
                    writeLog("UTE completeInstall", envp[i]);
                }
                writeLog("UTE completeInstall", "-------------------");

                boolean asvPTFApplied = false;
                boolean pmePTFApplied = false;
                // The fixpack step runs only when getOSName reports win32; otherwise the method
                // ends after the file updates.
                if (getOSName().equals("win32")) 
                {
                    // Both Windows locations must be present in the mapping file, or nothing more
                    // happens.
                    if (asvWindowsLocation != null && pmeWindowsLocation != null) 
                    {
                        // Each location is resolved against the same folder, two levels above the
                        // site, that holds runtimes; the resolved folder is also the working
                        // directory of its updater process.
                        String asvWinPTFLocation = file.getParentFile().getParentFile().getAbsolutePath() + File.separator + asvWindowsLocation;
                        String pmeWinPTFLocation = file.getParentFile().getParentFile().getAbsolutePath() + File.separator + pmeWindowsLocation;
                        writeLog("UTE completeInstall", "ASV Location: " + asvWinPTFLocation);
                        writeLog("UTE completeInstall", "PME Location: " + pmeWinPTFLocation);
                        File asvWinLoc = new File(asvWinPTFLocation);
                        File pmeWinLoc = new File(pmeWinPTFLocation);
                        if (asvWinLoc.exists() && pmeWinLoc.exists())
                        {
                            // Without embedded messaging, both runs pass -skipMQ; with it,
                            // -mqInstallDir gives the updater its folder instead. The two commands
                            // differ only in fixpack folder and fixpack ID.
                            if (!isMQInstalled)
                            {
                                asvCommand = new String[]{"cmd.exe", "/C", "updateSilent.bat", "-installDir", wsadieUTEPath, "-fixpack",
                                "-install", "-fixpackDir", asvWinPTFLocation + File.separator + "fixpacks", "-fixpackID", "was50_fp1_win", "-skipIHS", "-skipMQ"};

                                pmeCommand = new String[]{"cmd.exe", "/C", "updateSilent.bat", "-installDir", wsadieUTEPath, "-fixpack",
                                "-install", "-fixpackDir", pmeWinPTFLocation + File.separator + "fixpacks", "-fixpackID", "was50_pme_fp1_win", "-skipIHS", "-skipMQ"};
                            }
                            else 
                            {
                                asvCommand = new String[]{"cmd.exe", "/C", "updateSilent.bat", "-installDir", wsadieUTEPath, "-fixpack",
                                "-install", "-fixpackDir", asvWinPTFLocation + File.separator + "fixpacks", "-fixpackID", "was50_fp1_win", "-skipIHS", "-mqInstallDir", mqInstallLocation};

                                pmeCommand = new String[]{"cmd.exe", "/C", "updateSilent.bat", "-installDir", wsadieUTEPath, "-fixpack",
                                "-install", "-fixpackDir", pmeWinPTFLocation + File.separator + "fixpacks", "-fixpackID", "was50_pme_fp1_win", "-skipIHS", "-mqInstallDir", mqInstallLocation};
                            }
                            monitor.setTaskName("Applying Runtime ASV ptf:  ");
                            writeLog("UTE completeInstall", "Applying Runtime ASV ptf");
                            try 
                            {
                                writeLog("UTE completeInstall", "ASV Command:");
                                // Joins the arguments with spaces only for the log; exec receives
                                // the array itself, so an argument that contains spaces is still
                                // passed as one.
                                String tmpCmd = "";
                                for (int i = 0; i < asvCommand.length; i++) 
                                {
                                    tmpCmd = tmpCmd + asvCommand[i] + " ";
                                }
                                writeLog("UTE completeInstall", tmpCmd);
                                // Runs the updater in the ASV fixpack folder with the prepared
                                // environment; a StreamGobbler is started for each of the child's
                                // error and output streams before waitFor blocks, and only exit
                                // code 0 counts as success.
                                Process child = Runtime.getRuntime().exec(asvCommand, envp, asvWinLoc);
                                StreamGobbler errorGobbler = new StreamGobbler(child.getErrorStream(), "ERROR", monitor);
                                StreamGobbler outputGobbler = new StreamGobbler(child.getInputStream(), "Output", monitor);
                                errorGobbler.start();
                                outputGobbler.start();
                                int exitVal = child.waitFor();
                                if (exitVal == 0) 
                                {
                                    // success!!!
                                    asvPTFApplied = true;
                                }
                            }
                            catch (IOException ioex) 
                            {
                                System.err.println("IOException starting ASV PTF install process!");
                                writeLog("UTE completeInstall", "ASV ptf update was unsuccessfull due to an IOException.\n" +
                                "Unable to update WSADIE Runtime files.\n" +
                                "Please refer to the WSADIE readme for further instructions on how to\n" +
                                "manually update the WSADIE Runtime once Update Manager has completed.");
                                writeLog("UTE completeInstall", ioex.toString());
                                msgDialog("ASV ptf update was unsuccessfull due to an IOException.\n" +
                                "Unable to update WSADIE Runtime files.\n" +
                                "Please refer to the WSADIE readme for further instructions on how to\n" +
                                "manually update the WSADIE Runtime once Update Manager has completed.");
                                closeWriters();
                                return;
                            }
                            catch (InterruptedException interrupted) 
                            {
                                System.err.println("Interrupted waiting for ASV PTF install process!");
                                writeLog("UTE completeInstall", "ASV ptf update was unsuccessfull due to an InterruptedException.\n" +
                                "Unable to update WSADIE Runtime files.\n" +
                                "Please refer to the WSADIE readme for further instructions on how to\n" +
                                "manually update the WSADIE Runtime once Update Manager has completed.");
                                writeLog("UTE completeInstall", interrupted.toString());
                                msgDialog("ASV ptf update was unsuccessfull due to an InterruptedException.\n" +
                                "Unable to update WSADIE Runtime files.\n" +
                                "Please refer to the WSADIE readme for further instructions on how to\n" +
                                "manually update the WSADIE Runtime once Update Manager has completed.");
                                closeWriters();
                                return;
                            }
                            // A nonzero ASV exit skips this block, and the !asvPTFApplied branch
                            // below reports it.
                            if (asvPTFApplied) 
                            {
                                monitor.setTaskName("Applying Runtime PME ptf:  ");
                                writeLog("UTE completeInstall", "Applying Runtime PME ptf");
                                try 
                                {
                                    writeLog("UTE completeInstall", "PME Command:");
                                    String tmpCmd = "";
                                    for (int i = 0; i < pmeCommand.length; i++) 
                                    {
                                        tmpCmd = tmpCmd + pmeCommand[i] + " ";
                                    }
                                    writeLog("UTE completeInstall", tmpCmd);
                                    // Same launch as above, this time in the PME fixpack folder
                                    // with the PME command.
                                    Process child = Runtime.getRuntime().exec(pmeCommand, envp, pmeWinLoc);
                                    StreamGobbler errorGobbler = new StreamGobbler(child.getErrorStream(), "ERROR", monitor);
                                    StreamGobbler outputGobbler = new StreamGobbler(child.getInputStream(), "Output", monitor);
                                    errorGobbler.start();
                                    outputGobbler.start();
                                    int exitVal = child.waitFor();
                                    if (exitVal == 0) 
                                    {
                                        // success!!!
                                        pmePTFApplied = true;
                                    }
                                }
                                catch (IOException ioex) 
                                {
                                    System.err.println("IOException starting PME PTF install process!");
                                    writeLog("UTE completeInstall", "PME ptf update was unsuccessfull due to an IOException.\n" +
                                    "Unable to update WSADIE Runtime files.\n" +
                                    "Please refer to the WSADIE readme for further instructions on how to\n" +
                                    "manually update the WSADIE Runtime once Update Manager has completed.");
                                    writeLog("UTE completeInstall", ioex.toString());
                                    msgDialog("PME ptf update was unsuccessfull due to an IOException.\n" +
                                    "Unable to update WSADIE Runtime files.\n" +
                                    "Please refer to the WSADIE readme for further instructions on how to\n" +
                                    "manually update the WSADIE Runtime once Update Manager has completed.");
                                    closeWriters();
                                    return;
                                }
                                catch (InterruptedException interrupted) 
                                {
                                    System.err.println("Interrupted waiting for PME PTF install process!");
                                    writeLog("UTE completeInstall", "PME ptf update was unsuccessfull due to an InterruptedException.\n" +
                                    "Unable to update WSADIE Runtime files.\n" +
                                    "Please refer to the WSADIE readme for further instructions on how to\n" +
                                    "manually update the WSADIE Runtime once Update Manager has completed.");
                                    writeLog("UTE completeInstall", interrupted.toString());
                                    msgDialog("PME ptf update was unsuccessfull due to an InterruptedException.\n" +
                                    "Unable to update WSADIE Runtime files.\n" +
                                    "Please refer to the WSADIE readme for further instructions on how to\n" +
                                    "manually update the WSADIE Runtime once Update Manager has completed.");
                                    closeWriters();
                                    return;
                                }
                            } // only attempted if ASV PTF has completed successfully
                            // There are three outcomes: both fixpacks applied, ASV failed so PME
                            // never ran, or ASV succeeded and PME failed; both failure branches
                            // return, which still runs the finally block.
                            if (asvPTFApplied && pmePTFApplied) 
                            {
                                writeLog("UTE completeInstall", "WSADIE Runtime updated.");
                                monitor.setTaskName("WSADIE Runtime updated.");
                            }
                            else if (!asvPTFApplied) {
                                monitor.setTaskName("ASV ptf update unsuccessfull.");
                                writeLog("UTE completeInstall", "ASV ptf update was unsuccessfull.\n" +
                                "Unable to update WSADIE Runtime files.\n" +
                                "Please refer to the WSADIE readme for further instructions on how to\n" +
                                "manually update the WSADIE Runtime once Update Manager has completed.");
                                msgDialog("ASV ptf update was unsuccessfull.\n" +
                                "Unable to update WSADIE Runtime files.\n" +
                                "Please refer to the WSADIE readme for further instructions on how to\n" +
                                "manually update the WSADIE Runtime once Update Manager has completed.");
                                return;
                            }
                            else 
                            {
                                monitor.setTaskName("PME ptf update unsuccessfull.");
                                writeLog("UTE completeInstall", "PME ptf update was unsuccessfull.\n" +
                                "Unable to update WSADIE Runtime files.\n" +
                                "Please refer to the WSADIE readme for further instructions on how to\n" +
                                "manually update the WSADIE Runtime once Update Manager has completed.");
                                msgDialog("PME ptf update was unsuccessfull.\n" +
                                "Unable to update WSADIE Runtime files.\n" +
                                "Please refer to the WSADIE readme for further instructions on how to\n" +
                                "manually update the WSADIE Runtime once Update Manager has completed.");
                                return;
                            }
                        }
                        else if (!asvWinLoc.exists() || !pmeWinLoc.exists()) 
                        {
                            writeLog("UTE completeInstall", "ASV and PME ptfs were not found on current system.\n" +
                            "Unable to update WSADIE Runtime files.\n" +
                            "Please refer to the WSADIE readme for further instructions on how to\n" +
                            "manually update the WSADIE Runtime once Update Manager has completed.");
                            msgDialog("ASV and PME ptfs were not found on current system.\n" +
                            "Unable to update WSADIE Runtime files.\n" +
                            "Please refer to the WSADIE readme for further instructions on how to\n" +
                            "manually update the WSADIE Runtime once Update Manager has completed.");
                            return;
                        }
                    }
                } // Windows machine
            } // Ready to issue silent install ptf command
        }
        catch (Exception ex) 
        {
            // Logs the exception text along with the message and does not rethrow it, so the
            // install is not reported as failed to the caller.
            writeLog("UTE completeInstall", "Unable to update WSADIE Runtime files due to an occured exception.\n" + ex);
        }
        finally 
        {
            closeWriters();
        }
    }

    // Trims the path, turns both slash kinds into the platform separator and strips a leading and
    // a trailing separator.
    private String editPath(String path) 
    {

        // Null returns null. Only one separator is removed from each end, so a value like //x
        // still keeps one leading separator.
        if (path != null) 
        {
            path = path.trim();
            path = path.replace('\\', File.separatorChar);
            path = path.replace('/', File.separatorChar);
            if (path.startsWith("\\") || path.startsWith("/"))  
            {
                path = path.substring(1);
            }

            if (path.endsWith("\\") || path.endsWith("/"))  
            {
                path = path.substring(0, path.length() - 1);
            }
        }
        return path;
    } // editPath method

    // Replaces every known install root in the line (case-insensitive) with its runtime path.
    private String editLine(String inputLine) 
    {
        // A null line yields null, so callers may pass attribute values directly.
        if (inputLine == null) 
        {
            return null;
        }
        // Keys come in Hashtable order, and each key scans the whole line, including text already
        // replaced for earlier keys.
        Iterator it = (Iterator) map.keys(); 
        while (it.hasNext()) 
        {
            String findStr = (String) it.next();
            for (int k = 0; k < inputLine.length(); k++) 
            {
                // With ignoreCase true, regionMatches compares the key with the line starting at
                // position k and returns false when fewer characters remain than the key has, so
                // no bounds check is needed.
                if (findStr.regionMatches(true, 0, inputLine, k, findStr.length())) 
                {
                    String before = "";
                    if (k > 0) 
                    {
                        before = inputLine.substring(0, k);
                    }
                    // k is the first matched character; the line is rebuilt from the text before
                    // it, the mapped value, and the rest after the key.
                    String after = inputLine.substring(k + findStr.length());
                    inputLine = before + (String) map.get(findStr) + after;	
                    // Moves k to the last inserted character, so the loop's k++ resumes just after
                    // the replacement and the inserted value is not rescanned for the same key;
                    // for example, a match at k=5 with a 20-character value resumes scanning at
                    // 25.
                    k = k + ((String) map.get(findStr)).length() - 1;
                }
            } // for each input character
        } // for each findStr
        return inputLine;
    } // editLine method

    // Writes edited copies of the matching files under path as temporary files.
    private void createFileUpdates(String path) throws CoreException 
    {
        File dir = new File(path);
        // A missing directory is skipped without error, so any of the four roots may be absent.
        if (!dir.exists()) 
        {
            return;
        }
        File[] fileList = dir.listFiles();
        for (int i = 0; i < fileList.length; i++) 
        {
            File currFile = fileList[i];			
            // Recurses depth-first into subdirectories; entries that are neither directories nor
            // readable regular files are ignored.
            if (currFile.isDirectory()) 
            {
                createFileUpdates(currFile.getAbsolutePath());
            }
            else if (currFile.isFile() && currFile.canRead()) 
            {
                boolean foundFile = false;
                for (int extIndex = 0; extIndex < validExtensions.length; extIndex++) 
                {
                    // The name must be longer than the suffix, and indexOf must find the suffix
                    // exactly where it would end the name, so a file named only .sh is not picked.
                    if (currFile.getName().length() > validExtensions[extIndex].length()) 
                    {
                        if (currFile.getName().indexOf(validExtensions[extIndex]) == currFile.getName().length() - validExtensions[extIndex].length()) 
                        {
                            foundFile = true;
                            break;
                        }
                    }
                }
                if (!foundFile) 
                {
                    continue;
                }
                // 9 is the length of _undo.jar; such jars get their manifest rewritten, and every
                // other matched file is treated as text.
                if (currFile.getName().length() > 9 && currFile.getName().indexOf("_undo.jar") == currFile.getName().length() - 9) 
                { // jar file to modify
                    try 
                    {
                        FileInputStream fis = new FileInputStream(currFile.getAbsolutePath());
                        // Opened without signature verification; getManifest returns the manifest
                        // that JarInputStream reads from the start of the archive, or null if
                        // there is none.
                        JarInputStream jarInput = new JarInputStream(fis, false);
                        Manifest manFile = jarInput.getManifest();
                        // A jar without a manifest gets no edited copy and is left as it is at
                        // commit time.
                        if (manFile == null) 
                        {
                            jarInput.close();
                            continue; // jar with no manifest, can't be an undo jar, go to next file
                        }
                        else 
                        {
                            writeLog("UTE createFileUpdates", "updating " + currFile.getAbsolutePath());
                            monitor.subTask(currFile.getName());
                            String inputLine;
                            Attributes attributes = manFile.getMainAttributes();
                            // Only the xtr_backupFrom and xtr_LogFile main attributes are
                            // rewritten; an absent attribute stays absent.
                            inputLine = attributes.getValue("xtr_backupFrom");
                            if (inputLine != null) 
                            {
                                inputLine = editLine(inputLine);
                                attributes.putValue("xtr_backupFrom", inputLine);
                            }
                            inputLine = attributes.getValue("xtr_LogFile");
                            if (inputLine != null) 
                            {
                                inputLine = editLine(inputLine);
                                attributes.putValue("xtr_LogFile", inputLine);
                            }
                            // The copy is written whenever a manifest exists, even if neither
                            // attribute changed, so every such jar is replaced at commit time.
                            FileOutputStream fos = new FileOutputStream(currFile.getAbsolutePath() + tmpFileExtension);
                            // JarOutputStream writes the edited manifest first; JarInputStream has
                            // already consumed the original manifest entry and getNextJarEntry
                            // does not return it, so the manifest is not written twice.
                            JarOutputStream jarOutput = new JarOutputStream(fos, manFile);
                            JarEntry jarEntry = null;
                            while ((jarEntry = jarInput.getNextJarEntry()) != null) 
                            {
                                // Each entry is re-added with its original JarEntry, then its
                                // bytes are copied in 1024-byte chunks until read returns -1 at
                                // the end of that entry.
                                jarOutput.putNextEntry(jarEntry);
                                byte[] buf = new byte[1024];
                                int count = 0;
                                while ((count = jarInput.read(buf)) != -1) 
                                {
                                    jarOutput.write(buf, 0, count);
                                }
                            }
                            jarInput.close();
                            jarOutput.close();
                        }
                    } 
                catch(FileNotFoundException fnfe) 
                    {
                        // Any failure is wrapped in a CoreException, which stops the scan of all
                        // remaining files and, in completeInstall, cancels the whole commit pass.
                        Status status = new Status(IStatus.ERROR, "update", 0, "FileNotFoundException occured when trying to reference jar file", fnfe);
                        throw new CoreException(status);
                    }
                    catch(IOException e) 
                    {
                        Status status = new Status(IStatus.ERROR, "update", 0, "IOException opening content referenced in jar", e);
                        throw new CoreException(status);
                    }
                } // jar file to modify
                else 
                { // txt file to modify
                    BufferedReader txtFileInput = null;
                    Writer txtFileOutput = null;
                    boolean strMatch = false;
                    try 
                    {
                        txtFileInput = new BufferedReader(new FileReader(currFile.getAbsolutePath()));
                        String inputLine = null;
                        strMatch = false;
                        // First pass: reads lines until some key matches anywhere, ignoring case;
                        // continueOuter carries the hit out of the key loop and then out of the
                        // line loop.
                        while ((inputLine = txtFileInput.readLine()) != null) 
                        {
                            Iterator it = (Iterator) map.keys(); 
                            boolean continueOuter = true;
                            while (it.hasNext()) 
                            {
                                String findStr = (String) it.next();
                                int k = 0;
                                for (k = 0; k < inputLine.length(); k++) 
                                {
                                    if (findStr.regionMatches(true, 0, inputLine, k, findStr.length())) 
                                    {
                                        strMatch = true;
                                        continueOuter = false;
                                        break;
                                    }
                                } // for each input character
                                if (!continueOuter) 
                                {
                                    break;
                                }
                            } // for each findStr
                            if (!continueOuter) 
                            {
                                break;
                            }
                        } // read line of input file
                        if (txtFileInput != null) 
                        {
                            txtFileInput.close();
                        }
                        // A file with no match gets no copy and stays untouched at commit time.
                        if (strMatch) 
                        {
                            writeLog("UTE createFileUpdates", "updating " + currFile.getAbsolutePath());
                            monitor.subTask(currFile.getName());
                            // Second pass: reopens the file and writes every line through
                            // editLine; line ends become the platform separator, and the last line
                            // always gets one, even if the original had none.
                            txtFileInput = new BufferedReader(new FileReader(currFile.getAbsolutePath()));
                            txtFileOutput = new BufferedWriter(new FileWriter(currFile.getAbsolutePath() + tmpFileExtension));
                            while ((inputLine = txtFileInput.readLine()) != null) 
                            {
                                inputLine = editLine(inputLine);
                                txtFileOutput.write(inputLine);
                                txtFileOutput.write(System.getProperty("line.separator"));
                            }
                        }
                    }
                catch(FileNotFoundException fnfe) 
                    {
                        Status status = new Status(IStatus.ERROR, "update", 0, "FileNotFoundException occured when trying to reference file", fnfe);
                        throw new CoreException(status);
                    }
                    catch(IOException e) 
                    {
                        Status status = new Status(IStatus.ERROR, "update", 0, "IOException opening content referenced in file", e);
                        throw new CoreException(status);
                    }
                    finally 
                    {
                        // Closes both streams on every path, including the reader already closed
                        // after the first pass; a failure while closing also becomes a
                        // CoreException.
                        try 
                        {
                            if (txtFileInput != null) 
                            {
                                txtFileInput.close();
                            }
                            if (txtFileOutput != null) 
                            {
                                txtFileOutput.close();
                            }
                        }
                    catch(IOException e) 
                        {
                            Status status = new Status(IStatus.ERROR, "update", 0, "IOException closing referenced file", e);
                            throw new CoreException(status);
                        }
                    }
                } // txt file is to be modified
            } // it's a file
        } // for each file in current directory
    } // createFileUpdates method

    // Replaces each original file under path with its temporary edited copy.
    private void commitUpdates(String path) throws CoreException 
    {
        File dir = new File(path);
        if (!dir.exists()) 
        {
            return;
        }
        File[] fileList = dir.listFiles();
        for (int i = 0; i < fileList.length; i++) 
        {
            File currFile = fileList[i];			
            if (currFile.isDirectory()) 
            {
                commitUpdates(currFile.getAbsolutePath());
            }
            else if (currFile.isFile() && currFile.canRead()) 
            {
                // Matches names that end with the temporary suffix; the original's path is this
                // path with the suffix cut off.
                if (currFile.getName().length() > tmpFileExtension.length() && currFile.getName().indexOf(tmpFileExtension) == currFile.getName().length() - tmpFileExtension.length()) 
                { // temporary file to commit
                    String filePathAndName = currFile.getAbsolutePath();
                    File oldFile = new File(filePathAndName.substring(0, filePathAndName.length() - tmpFileExtension.length()));
                    if (oldFile.exists()) 
                    {
                        // Deletes the original first so the rename does not run into an existing
                        // file; if no original exists, the copy simply takes that name.
                        oldFile.delete();
                    }
                    currFile.renameTo(oldFile);
                }
            } // it's a file
        } // for each file in current directory
    } // commitUpdates method

    /**
     * Reads the MQ_INSTALL_ROOT variable from the localhost node's variables.xml under
     * masterConfig and returns the first quoted value after the quoted name, or an empty string if
     * no line contains the name; a missing or unreadable file becomes a CoreException.
     */
    private String embeddedMQInstallLocation(String wsadieUTEPath) throws CoreException 
    {
        String mqInstallDir = "";
        File currFile = new File(wsadieUTEPath + File.separator + "masterConfig" + File.separator + "cells" + File.separator +
        "localhost" + File.separator + "nodes" + File.separator + "localhost" + File.separator + "variables.xml");

        BufferedReader txtFileInput = null;
        try 
        {
            txtFileInput = new BufferedReader(new FileReader(currFile.getAbsolutePath()));
            String inputLine = null;
            // The search key includes its own quotes and a trailing space, and is matched ignoring
            // case.
            String findStr = "\"MQ_INSTALL_ROOT\" ";
            findLoop : while ((inputLine = txtFileInput.readLine()) != null) 
            {
                for (int k = 0; k < inputLine.length(); k++) 
                {
                    if (findStr.regionMatches(true, 0, inputLine, k, findStr.length())) 
                    {
                        // k now points at the trailing space, and the value is the text between
                        // the next two quotes; for symbolicName="MQ_INSTALL_ROOT" value="C:\mq"
                        // the next quote opens the value and the one after closes it, giving
                        // C:\mq.
                        k = k + findStr.length() - 1;
                        int startIndex = inputLine.indexOf('"', k);
                        int endIndex = inputLine.indexOf('"', startIndex + 1);
                        mqInstallDir =  inputLine.substring(startIndex + 1, endIndex);
                        // Stops at the first match in the file.
                        break findLoop;
                    }
                }
            } // find the MQ_INSTALL_ROOT value
        }
      catch(FileNotFoundException fnfe) 
        {
            Status status = new Status(IStatus.ERROR, "update", 0, "FileNotFoundException occured when trying to reference file", fnfe);
            throw new CoreException(status);
        }
        catch(IOException e) 
        {
            Status status = new Status(IStatus.ERROR, "update", 0, "IOException opening content referenced in file", e);
            throw new CoreException(status);
        }
        finally 
        {
            try 
            {
                if (txtFileInput != null) 
                {
                    txtFileInput.close();
                }
            }
          catch(IOException e) 
            {
                Status status = new Status(IStatus.ERROR, "update", 0, "IOException closing referenced file", e);
                throw new CoreException(status);
            }
        }
        return mqInstallDir;
    } // embeddedMQInstallLocation method

    /**
     * @param msg - message to be put up in a dialog
     */
    private void msgDialog(String msg) 
    {
        if (msg == null) 
        {
            return;
        }
        // A dialog is shown only when the lowercased OS name contains nt or windows 2000;
        // otherwise nothing is displayed, and the message exists only in the log entry the callers
        // also write.
        String os = System.getProperty("os.name").toLowerCase();
        if ((os.indexOf("nt") > -1) || (os.indexOf("windows 2000") > -1)) 
        {
            String nativeLF = UIManager.getSystemLookAndFeelClassName();
            try 
            {
                // Any failure to switch to the native look and feel is ignored, and the current
                // one is kept.
                UIManager.setLookAndFeel(nativeLF);
            }
            catch (InstantiationException eInstantX) 
            {
            }
            catch (ClassNotFoundException eNotFoundX) 
            {
            }
            catch (UnsupportedLookAndFeelException eSupportedX) 
            {
            }
            catch (IllegalAccessException eAccessX) 
            {
            }
            // The owner frame is never made visible; it carries the feature image as its icon when
            // the feature has one. showMessageDialog blocks until the user dismisses it, after
            // which the frame is disposed.
            JFrame frame = new JFrame();
            frame.toFront();
            ImageIcon icon = feature.getImage() == null ? null : new ImageIcon(feature.getImage());
            if (icon != null)
            {
                frame.setIconImage(icon.getImage());
            }
                frame.setResizable(false);
                JOptionPane.showMessageDialog( frame, msg, "Warning while trying to update WSADIE Runtime", JOptionPane.WARNING_MESSAGE );
                frame.setVisible(false);
                frame.dispose();
        }
    } // msgDialog method

    /**
     * Collects the current environment as NAME=value strings by running command.com /c set on
     * Windows 9x, cmd.exe /c set on other Windows names, or env elsewhere, and reading its
     * standard output line by line; any JAVA_HOME entry, matched ignoring case, is dropped so that
     * completeInstall can add its own.
     */
    public String[] getEnvVars() throws Throwable 
    {
        // Run command to get environment variables
        Process process = null;
        Vector envVarsVec = new Vector();
        Runtime runtime = Runtime.getRuntime();
        String osName = System.getProperty("os.name").toLowerCase();
        // Windows 9x is tested before the general Windows test, which would also match it.
        if (osName.indexOf("windows 9") > -1) 
        {
            process = runtime.exec( "command.com /c set" );
        }
        else if ((osName.indexOf("nt") > -1) || (osName.indexOf("windows") > -1)) 
        {
            process = runtime.exec( "cmd.exe /c set" );
        }
        else 
        {
            // Unix
            process = runtime.exec( "env" );
        }

        // Read environment variables from process stdout
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while( ( line = br.readLine() ) != null ) 
        {
            int idx = line.indexOf('=');
            // A line with no '=' is part of a value that spans several lines, and is skipped.
            if (idx == -1) 
            {
                continue;
            }
            // Only the part before the first = is the name, so a value may itself contain =.
            String key = line.substring(0, idx);
            // we are not putting JAVA_HOME in this list, we will change it and add it in the caller
            if (!key.equalsIgnoreCase("JAVA_HOME")) 
            {
                envVarsVec.add(line);
            }
        }
        // Output is read to its end before waitFor, so the child does not stall on a full output
        // pipe while this thread waits.
        br.close();
        process.getErrorStream().close();
        process.getOutputStream().close();
        process.waitFor();

        // Copies the Vector into an array in output order; empty output gives an empty array, in
        // which case completeInstall's envp holds only JAVA_HOME.
        String[] envVarsArry = new String[envVarsVec.size()];
        for (int i = 0; i < envVarsVec.size(); i++) 
        {
            envVarsArry[i] = (String) envVarsVec.get(i);
        }
        return envVarsArry;
    } // getEnvVars method
} // UTEInstallHandler class
