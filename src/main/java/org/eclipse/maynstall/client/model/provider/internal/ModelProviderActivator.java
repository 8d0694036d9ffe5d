package org.eclipse.maynstall.client.model.provider.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * The bundle's activator: keeps the framework's PackageAdmin, by which model classes are found.
 */
public class ModelProviderActivator implements BundleActivator {

	private static PackageAdmin s_packageAdmin;

	public void start(BundleContext context) {
		s_packageAdmin = context.getService(context.getServiceReference(PackageAdmin.class));
	}

	public void stop(BundleContext context) {
		s_packageAdmin = null;
	}

	public static PackageAdmin getPackageAdmin() {
		return s_packageAdmin;
	}
}
