package com.ibm.wsadie.installhandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.eclipse.update.core.InstallMonitor;

/**
 * Class that encapsulates a stream.
 */
class StreamGobbler extends Thread {
	InputStream is;

	String type;

	InstallMonitor monitor;

	/**
	 * Constructor for the StreamGobbler. It accepts an inputstream whose
	 * lines are echoed to standard output.
	 * 
	 * @param is
	 * 		InputStream to read data from.
	 * @param type
	 * 		String that represents the "type" of input stream.
	 */
	StreamGobbler(InputStream is, String type) {
		this.is = is;
		this.type = type;
	}

	/**
	 * Constructor for the StreamGobbler. It accepts an inputstream whose
	 * lines are echoed to standard output and reported to the monitor.
	 * 
	 * @param is
	 * 		InputStream to read data from.
	 * @param type
	 * 		String that represents the "type" of input stream (error
	 * 		or output).
	 * @param monitor
	 *      <code>InstallMonitor</code> to report status back to.
	 */
	StreamGobbler(InputStream is, String type, InstallMonitor monitor) {
		this(is, type);
		this.monitor = monitor;
	}

	/**
	 * Starts the reading of the stream.
	 */
	public void run() {
		try {
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null) {
				System.out.println(type + ">" + line);
				// Lines starting with "Quiet Mode:" are echoed but never sent to the monitor.
				// Without a monitor every line is only echoed.
				if (!line.startsWith("Quiet Mode:") && monitor != null) {
					// "error" is matched ignoring case. Every line of an error stream reaches the
					// monitor, prefixed with the type.
					if (type.equalsIgnoreCase("error")) {
						monitor.subTask(type + " - " + line);
					}
					else {
						// On other streams only lines starting with "Task" reach the monitor. Text
						// after the first ';' is kept.
						if (line.startsWith("Task")) {
							int idx = line.indexOf(";");
							if (idx != -1) {
								// Skips the ';' and one more character, so "Task 2; copying"
								// becomes "copying" and "Task 2;" becomes "".
								line = line.substring(Math.min(idx + 2, line.length()));
							}
							monitor.subTask(line);
						}
					}
				}
			}
		} catch (IOException ioe) {
			// A read failure ends this thread after printing the trace. Nothing is reported to the
			// monitor.
			ioe.printStackTrace();
		}
	}

}
