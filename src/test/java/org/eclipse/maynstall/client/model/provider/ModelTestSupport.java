/*
 * Subclasses inherit the @BeforeClass and @AfterClass pair, so each test class gets its own server
 * while the framework lives on across classes in the same JVM. The client learns the server URL
 * only through a system property, which withServerUnreachable swaps for the length of one action.
 * newContext gives each test a separate context, and PopulateRecorder turns populate events into
 * lists that the tests count.
 */
package org.eclipse.maynstall.client.model.provider;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.model.provider.internal.ModelProviderActivator;
import org.eclipse.maynstall.model.core.IModelContextPopulateListener;
import org.eclipse.maynstall.model.core.ModelContextPopulateEvent;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.function.ThrowingRunnable;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import com.sun.net.httpserver.HttpServer;

import stubs.ModelServer;

/**
 * Does the host's part for the tests: the OSGi framework with the bundle's activator started once,
 * and a fresh stand-in server for each test class.
 */
public abstract class ModelTestSupport {

	/**
	 * Static and null-checked so that the framework starts once per JVM rather than once per test
	 * class.
	 */
	private static Framework s_framework;

	private static HttpServer s_server;

	@BeforeClass
	public static void startHost() throws Exception {
		if (s_framework == null) {
			// The first FrameworkFactory found by ServiceLoader builds the framework, with its
			// storage in a new temporary directory.
			s_framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
					.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString()));
			s_framework.start();
			new ModelProviderActivator().start(s_framework.getBundleContext());
		}
		// Port 0 lets the server pick a free port; the URL below uses the port actually bound.
		s_server = ModelServer.start(0);
		System.setProperty(MaynstallActionRequest.SERVER_PROPERTY, "http://localhost:" + s_server.getAddress().getPort() + "/");
	}

	@AfterClass
	public static void stopServer() {
		// Stops this class's server at once; the next test class starts another.
		s_server.stop(0);
	}

	protected static DefaultClientModelContext newContext() {
		final DefaultClientModelContext context = new DefaultClientModelContext();
		// Each call makes a separate context with its own cache, which is why the tests use a
		// second newContext() to force reads from the server.
		context.init(context, null, false);
		return context;
	}

	/**
	 * Runs the action with the client pointed at a port where nothing listens.
	 */
	protected static void withServerUnreachable(ThrowingRunnable action) throws Throwable {
		final String server = System.getProperty(MaynstallActionRequest.SERVER_PROPERTY);
		// Binds a free port and closes it at once, so the URL names a port where most likely
		// nothing listens.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty(MaynstallActionRequest.SERVER_PROPERTY, "http://localhost:" + closed.getLocalPort() + "/");
		}
		try {
			action.run();
		} finally {
			// Restores the real URL even when the action throws, so later tests still reach the
			// server.
			System.setProperty(MaynstallActionRequest.SERVER_PROPERTY, server);
		}
	}

	/**
	 * Records the objects of each populate event, one list a load.
	 */
	protected static class PopulateRecorder implements IModelContextPopulateListener {

		/**
		 * One list per populate event in arrival order; the add is synchronized because events may
		 * arrive from background jobs.
		 */
		final List<List<Object>> m_loads = new ArrayList<List<Object>>();

		public synchronized void modelPopulated(ModelContextPopulateEvent event) {
			m_loads.add(List.of(event.getObjects()));
		}
	}
}
