package com.ibm.wsadie.installhandler.example;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Does Update Manager's part for one feature install. It starts the Eclipse runtime from the
 * bundles on the class path, loads the install-handler library the way Update Manager does, and
 * runs <code>FeatureInstall</code> through that class loader.
 *
 * Arguments: handler class, library jar(s) joined by the path separator, eclipse folder, feature
 * id, feature version, data archives, and optionally "--image" and an image file.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		System.exit(run(args));
	}

	/**
	 * Runs one install and returns the exit code: 0 when the install completed.
	 */
	public static int run(String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: Example <handler class> <library jar(s)> <eclipse folder> <feature id> <feature version> [<data archive>...] [--image <file>]");
			return 2;
		}
		Map props = new HashMap();
		props.put("osgi.configuration.area", Files.createTempDirectory("example-configuration").toUri().toString());
		props.put("eclipse.ignoreApp", "true");
		props.put("osgi.noShutdown", "true");
		EclipseStarter.setInitialProperties(props);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		try {
			Bundle runtime = null;
			Bundle updateCore = null;
			String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
			for (int i = 0; i < classPath.length; i++) {
				String name = bundleName(new File(classPath[i]));
				// The osgi jar is the framework itself, already running.
				if (name == null || name.equals("org.eclipse.osgi"))
					continue;
				Bundle bundle = context.installBundle("reference:" + new File(classPath[i]).toURI());
				if (name.equals("org.eclipse.core.runtime"))
					runtime = bundle;
				else if (name.equals("org.eclipse.update.core"))
					updateCore = bundle;
			}
			// The runtime first: started before it, the update.core activator fails.
			runtime.start();
			updateCore.start();

			String[] libraries = args[1].split(File.pathSeparator);
			URL[] urls = new URL[libraries.length + 1];
			urls[0] = Example.class.getProtectionDomain().getCodeSource().getLocation();
			for (int i = 0; i < libraries.length; i++)
				urls[i + 1] = new File(libraries[i]).toURI().toURL();
			ClassLoader parent = updateCore.loadClass("org.eclipse.update.internal.core.UpdateCore").getClassLoader();
			URLClassLoader loader = new URLClassLoader(urls, parent);
			Class install = loader.loadClass(Example.class.getPackage().getName() + ".FeatureInstall");
			return ((Integer) install.getMethod("install", new Class[] { String[].class }).invoke(null, new Object[] { args })).intValue();
		} finally {
			EclipseStarter.shutdown();
		}
	}

	/*
	 * Return the bundle's symbolic name, or null when the class path entry is no bundle jar.
	 */
	private static String bundleName(File file) throws IOException {
		if (!file.isFile() || !file.getName().endsWith(".jar"))
			return null;
		JarFile jar = new JarFile(file);
		try {
			Manifest manifest = jar.getManifest();
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			return name == null ? null : name.split(";")[0].trim();
		} finally {
			jar.close();
		}
	}
}
