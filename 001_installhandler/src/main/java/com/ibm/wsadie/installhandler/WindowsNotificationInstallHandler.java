package com.ibm.wsadie.installhandler;

import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.core.BaseInstallHandler;
import org.eclipse.update.core.IFeatureContentConsumer;

/**
 * <code>BaseInstallHandler</code> handler that shows a warning dialog at complete
 * and then aborts the install with a warning status.
 */

public class WindowsNotificationInstallHandler extends BaseInstallHandler {

	/**
	 * The following method will be called by the updater when performing the install.
	 */
	public void completeInstall(IFeatureContentConsumer consumer) throws CoreException {

        // retrieve properties from the messages_win32 bundle
	   	ResourceBundle bundle = ResourceBundle.getBundle("messages_win32");
	   	
	   	// getString throws MissingResourceException if a key is absent, so messages_win32 must
	   	// define all three keys.
	   	String dialogmsg = bundle.getString("dialog_message");
	   	
	   	String dialogtitle = bundle.getString("dialog_title");
	   	
	   	String exceptionmsg = bundle.getString("exception_message");
	   	
        String nativeLF = UIManager.getSystemLookAndFeelClassName();
        
	    // Install the system look and feel
	    try {
	      // Any failure here keeps the default look and feel; the dialog is still shown.
	      UIManager.setLookAndFeel(nativeLF);
	 	
	    } catch (InstantiationException | ClassNotFoundException | UnsupportedLookAndFeelException | IllegalAccessException e) {
			// keep the default look and feel
	    }
	    
	    // The frame is only the dialog's owner, so it can carry the icon; it is never made
	    // visible.
	    JFrame frame = new JFrame();
	    frame.toFront();
	    
	    ImageIcon ic = new ImageIcon("eclipse_update_120.jpg");	    
	    frame.setIconImage(ic.getImage());
		
		frame.setResizable(false);   

	    // Blocks until the user dismisses the dialog.
	    JOptionPane.showMessageDialog(frame, dialogmsg, dialogtitle, JOptionPane.WARNING_MESSAGE);
	   
	    frame.setVisible(false);
	    // Releases the frame before the exception leaves this method.
	    frame.dispose();
	    // Always thrown, so an install using this handler never completes normally. The status
	    // severity is WARNING.
	    throw new CoreException(new Status(IStatus.WARNING, "com.ibm.wsappdevie.linux_5.0.1", 0, exceptionmsg, null));

	}
}
