package com.dalvinia.host;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
 * Stands in for the desktop application that loads the plug-in: starts Equinox with the served
 * bundles (target/bundles) and the plug-in jar, runs the plug-in's org.eclipse.ui.startup classes
 * as the workbench does, then opens one window.
 *
 * Start: java -cp "target/classes:$(cat target/classpath.txt)" com.dalvinia.host.Host RECORDING
 * Settings: -Dhttpui.bundles=DIR (default target/bundles),
 * -Dhttpui.plugin=JAR (default target/com.dalvinia.httpui-1.0.0.jar).
 */

public class Host {
	/**
	 * Host-side packages (the stubs on the class path) that the system bundle exports, so the
	 * host and the plug-in share one copy of each class; the plug-in's MANIFEST imports them all.
	 */
	public static final String[] HOST_PACKAGES = {
		"com.webperfcenter.util",
		"com.webperfcenter.trainer.model",
		"com.webperfcenter.trainer.server",
		"com.webperfcenter.trainer.recorder",
		"com.webperfcenter.net",
		"com.webperfcenter.browser",
		"com.dalvinia.util",
		"com.dalvinia.net",
		"com.dalvinia.net.io",
		"com.dalvinia.net.http",
		"com.dalvinia.net.http.parsing",
		"com.dalvinia.net.http.io",
		"com.dalvinia.net.http.server",
		"com.dalvinia.net.http.server.proxy",
		"com.dalvinia.report",
		"com.dalvinia.report.builder",
		"com.dalvinia.plugin.wpicore",
		"com.dalvinia.plugin.wpicore.browser",
		"com.dalvinia.plugin.wpicore.support",
		"com.dalvinia.plugin.wpicore.content",
		"com.dalvinia.plugin.wpicore.selections",
		"com.dalvinia.plugin.wpicore.editors.reports",
		"com.dalvinia.swt.async",
	};

	/**
	 * Workbench (only IStartup) and SWT packages, from the class path's jars: they do not
	 * resolve as served bundles on Java 17.
	 */
	public static final String[] UI_PACKAGES = {
		"org.eclipse.ui",
		"org.eclipse.swt",
		"org.eclipse.swt.browser",
		"org.eclipse.swt.custom",
		"org.eclipse.swt.events",
		"org.eclipse.swt.widgets",
	};

	/**
	 * Bundles started eagerly, in this order (the service-loader extender first, so slf4j finds
	 * its provider); the rest are only resolved, and Equinox activates a lazy bundle (such as
	 * equinox.http.jetty) when its classes are first loaded.
	 */
	private static final String[] EAGER_BUNDLES = {
		"org.apache.aries.spifly.dynamic.bundle",
		"org.apache.felix.scr",
		"org.eclipse.equinox.common",
		"slf4j.simple",
		"org.eclipse.core.runtime",
	};

	private static Framework _framework;
	private static Bundle _plugin;
	private static boolean _started_up = false;

	/**
	 * Starts the framework once per JVM and returns once the plug-in is active; later calls
	 * return the running framework.
	 */
	public static synchronized Framework startFramework() throws Exception {
		if (_framework != null) {
			return _framework;
		}
		Path storage = Files.createTempDirectory("httpui-osgi");
		Map<String, String> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.toString());
		config.put("osgi.instance.area", storage.resolve("instance").toUri().toString());
		config.put("eclipse.ignoreApp", "true");
		config.put("osgi.noShutdown", "true");
		config.put("org.eclipse.equinox.http.jetty.autostart", "false");
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA,
				String.join(",", UI_PACKAGES) + "," + String.join(",", HOST_PACKAGES));
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(framework, storage)));

		BundleContext context = framework.getBundleContext();
		File[] jars = new File(System.getProperty("httpui.bundles", "target/bundles")).listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null || jars.length == 0) {
			throw new IllegalStateException("no bundles in " + System.getProperty("httpui.bundles", "target/bundles") + " (run mvn package)");
		}
		List<Bundle> bundles = new ArrayList<>();
		for (File jar : jars) {
			bundles.add(context.installBundle(jar.toURI().toString()));
		}
		File plugin_jar = new File(System.getProperty("httpui.plugin", "target/com.dalvinia.httpui-1.0.0.jar"));
		Bundle plugin = context.installBundle(plugin_jar.toURI().toString());

		// As the Eclipse launcher does, resolve all before starting: Platform.getBundle does not
		// see bundles that are only installed.
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		List<String> eager = Arrays.asList(EAGER_BUNDLES);
		for (String name : eager) {
			for (Bundle bundle : bundles) {
				if (name.equals(bundle.getSymbolicName())) {
					bundle.start();
				}
			}
		}
		plugin.start();
		_framework = framework;
		_plugin = plugin;
		return framework;
	}

	/**
	 * The plug-in bundle of the running framework (null before startFramework).
	 */
	public static synchronized Bundle getPlugin() {
		return _plugin;
	}

	/**
	 * Runs the plug-in's org.eclipse.ui.startup classes, in plugin.xml order, on a worker
	 * thread (the workbench calls earlyStartup off the UI thread) and waits for them; like the
	 * workbench, only once per JVM.
	 */
	public static synchronized void runStartupClasses(Bundle plugin) throws Exception {
		if (_started_up) {
			return;
		}
		_started_up = true;
		List<String> names = new ArrayList<>();
		try (InputStream in = plugin.getEntry("plugin.xml").openStream()) {
			NodeList extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("extension");
			for (int i = 0; i < extensions.getLength(); i++) {
				Element extension = (Element) extensions.item(i);
				if (extension.getAttribute("point").equals("org.eclipse.ui.startup")) {
					NodeList startups = extension.getElementsByTagName("startup");
					for (int j = 0; j < startups.getLength(); j++) {
						names.add(((Element) startups.item(j)).getAttribute("class"));
					}
				}
			}
		}
		List<Exception> failures = new ArrayList<>();
		Thread worker = new Thread(() -> {
			for (String name : names) {
				try {
					IStartup startup = (IStartup) plugin.loadClass(name).getDeclaredConstructor().newInstance();
					startup.earlyStartup();
				} catch (Exception ex) {
					failures.add(new Exception("startup class " + name + " failed", ex));
				}
			}
		}, "earlyStartup");
		worker.start();
		worker.join();
		// Unlike the Eclipse workbench, which logs a failing earlyStartup and goes on, this stub
		// throws the first failure after all classes have run.
		if ( ! failures.isEmpty()) {
			throw failures.get(0);
		}
	}

	/**
	 * Opens the window on the recording (see HostWindow) and returns when it is closed.
	 */
	public static void openWindow(Bundle plugin, String recording_file) throws Exception {
		Display display = Display.getDefault();
		Shell shell = HostWindow.open(plugin, recording_file);
		while ( ! shell.isDisposed()) {
			if ( ! display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: Host RECORDING_FILE");
			System.exit(2);
		}
		try {
			startFramework();
			runStartupClasses(_plugin);
			openWindow(_plugin, args[0]);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}

	private static void stop(Framework framework, Path storage) {
		try {
			framework.stop();
			framework.waitForStop(10000);
			try (Stream<Path> paths = Files.walk(storage)) {
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		} catch (Exception ex) {
			System.err.println("Host: stopping the framework failed: " + ex);
		}
	}
}
