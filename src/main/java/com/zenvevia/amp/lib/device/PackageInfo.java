/*
 * Compares the installer name that the package manager recorded for this app with the Amazon
 * store's package name.
 */
package com.zenvevia.amp.lib.device;

import com.zenvevia.amp.lib.LibraryApplication;

/**
 * Facts about how this app was installed.
 */
public class PackageInfo {

	private static final String AMAZON_INSTALLER = "com.amazon.venezia";

	/** True when the installer recorded for this package is the Amazon app store. */
	public static boolean installedFromAmazonAppStore() {
		try {
			String installer = LibraryApplication.context.getPackageManager()
					.getInstallerPackageName(LibraryApplication.context.getPackageName());
			return AMAZON_INSTALLER.equals(installer);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
