/*
 * Rebuilds what Update Manager hands an install handler: a Feature carrying the id and version
 * from the arguments, a Site and content provider based on the eclipse folder's URL, one
 * non-plugin entry per data archive, a consumer proxy and a monitor that prints task names. The
 * handler named by args[0] is loaded through this class's own loader and driven through
 * initialize, installInitiated, pluginsDownloaded, nonPluginDataDownloaded and completeInstall in
 * that order, with installCompleted last whatever happened. The result, 0 or 1, becomes the exit
 * code through Example.
 */
package com.ibm.wsadie.installhandler.example;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.update.core.ContentReference;
import org.eclipse.update.core.Feature;
import org.eclipse.update.core.FeatureContentProvider;
import org.eclipse.update.core.IFeatureContentConsumer;
import org.eclipse.update.core.IInstallHandler;
import org.eclipse.update.core.INonPluginEntry;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.IVerifier;
import org.eclipse.update.core.InstallHandlerEntry;
import org.eclipse.update.core.InstallMonitor;
import org.eclipse.update.core.NonPluginEntry;
import org.eclipse.update.core.Site;
import org.eclipse.update.core.SiteContentProvider;

/**
 * Builds the target feature with the real Update Core classes and runs the install handler's
 * lifecycle on it, as Update Manager does. Loaded by <code>Example</code> through the class loader
 * that also holds the handler library.
 */
public class FeatureInstall {

	/**
	 * Takes <code>Example</code>'s arguments and returns the exit code: 0 when the install
	 * completed.
	 */
	public static int install(String[] args) throws Exception {
		// Made absolute first, so a relative eclipse folder still gives a complete file URL; the
		// site and the feature content provider both take it as their base.
		URL eclipse = new File(args[2]).getAbsoluteFile().toURI().toURL();
		final Feature feature = new Feature();
		feature.setFeatureIdentifier(args[3]);
		feature.setFeatureVersion(args[4]);
		Site site = new Site();
		// An anonymous subclass with no overrides; the site only needs to carry the eclipse URL.
		site.setSiteContentProvider(new SiteContentProvider(eclipse) {
		});
		feature.setSite(site);

		final Map archives = new HashMap();
		Vector entries = new Vector();
		// Arguments from index 5 on are data archives, except "--image", which also takes the next
		// argument: "a.zip --image pic.gif b.zip" gives the entries a.zip and b.zip and the image
		// pic.gif.
		for (int i = 5; i < args.length; i++) {
			if (args[i].equals("--image")) {
				feature.setImageURLString(new File(args[++i]).toURI().toString());
				feature.resolve(eclipse, null);
				continue;
			}
			File archive = new File(args[i]);
			NonPluginEntry entry = new NonPluginEntry();
			// The bare file name is both the entry identifier and the key into archives, so two
			// archives with one name in different folders keep two entries that both resolve to
			// the later file.
			entry.setIdentifier(archive.getName());
			entries.add(entry);
			archives.put(archive.getName(), archive);
		}
		feature.setFeatureContentProvider(new FeatureContentProvider(eclipse) {
			public ContentReference[] getNonPluginEntryArchiveReferences(INonPluginEntry entry, InstallMonitor monitor) {
				// Found by the same file name that was put into archives above.
				File archive = (File) archives.get(entry.getIdentifier());
				// A local reference, like the copy Update Manager makes of a downloaded archive.
				return new ContentReference[] { new ContentReference(entry.getIdentifier(), archive).createContentReference(entry.getIdentifier(), archive) };
			}
			// Only non-plugin archives are served; the feature has no manifest reference, no other
			// archives or content, and no verifier.
			public ContentReference getFeatureManifestReference(InstallMonitor monitor) {
				return null;
			}
			public ContentReference[] getArchiveReferences(InstallMonitor monitor) {
				return new ContentReference[0];
			}
			public ContentReference[] getFeatureEntryArchiveReferences(InstallMonitor monitor) {
				return new ContentReference[0];
			}
			public ContentReference[] getPluginEntryArchiveReferences(IPluginEntry entry, InstallMonitor monitor) {
				return new ContentReference[0];
			}
			public ContentReference[] getFeatureEntryContentReferences(InstallMonitor monitor) {
				return new ContentReference[0];
			}
			public ContentReference[] getPluginEntryContentReferences(IPluginEntry entry, InstallMonitor monitor) {
				return new ContentReference[0];
			}
			public IVerifier getVerifier() {
				return null;
			}
		});

		// The proxy answers getFeature with the feature built here and every other call with null.
		IFeatureContentConsumer consumer = (IFeatureContentConsumer) Proxy.newProxyInstance(FeatureInstall.class.getClassLoader(),
			new Class[] { IFeatureContentConsumer.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] methodArgs) {
					return method.getName().equals("getFeature") ? feature : null;
				}
			});

		// Task names print as "task: " and subtask names as "subtask: ", the lines that
		// SilentInstallTest looks for in the child's output.
		InstallMonitor monitor = new InstallMonitor(new NullProgressMonitor() {
			public void beginTask(String name, int totalWork) {
				System.out.println("task: " + name);
			}
			public void setTaskName(String name) {
				System.out.println("task: " + name);
			}
			public void subTask(String name) {
				System.out.println("subtask: " + name);
			}
		});

		// The entry carries only the handler class name.
		InstallHandlerEntry handlerEntry = new InstallHandlerEntry();
		handlerEntry.setHandlerName(args[0]);
		// FeatureInstall's loader is the URLClassLoader that Example built over the handler
		// library jars, so the handler class is found there; it needs a public no-argument
		// constructor.
		IInstallHandler handler = (IInstallHandler) FeatureInstall.class.getClassLoader().loadClass(args[0]).newInstance();
		boolean ok = false;
		try {
			handler.initialize(IInstallHandler.HANDLER_ACTION_INSTALL, feature, handlerEntry, monitor);
			handler.installInitiated();
			handler.pluginsDownloaded(new IPluginEntry[0]);
			// The entries go in command-line order.
			handler.nonPluginDataDownloaded((INonPluginEntry[]) entries.toArray(new INonPluginEntry[entries.size()]), null);
			handler.completeInstall(consumer);
			ok = true;
		} catch (CoreException e) {
			// The status prints its severity and message.
			System.out.println("CoreException: " + e.getStatus());
		} finally {
			// Runs after every outcome; ok is still false when any step threw, including an
			// exception other than CoreException, which then leaves install after this call.
			handler.installCompleted(ok);
		}
		// 0 when all five steps returned, 1 when one threw a CoreException.
		return ok ? 0 : 1;
	}
}
