package com.webperfcenter.trainer.server;

/*
 * Stand-in for the application's system factory: tells the operating system from os.name.
 */

public class SystemFactory {
	private static final SystemFactory INSTANCE = new SystemFactory();

	public static SystemFactory getInstance() {
		return INSTANCE;
	}

	public OperatingSystem getSystem() {
		return _system;
	}

	public static class OperatingSystem {
		public boolean isOSX() {
			return _name.startsWith("mac");
		}

		public boolean isWindows() {
			return _name.startsWith("windows");
		}

		private final String _name = System.getProperty("os.name", "").toLowerCase();
	}

	private final OperatingSystem _system = new OperatingSystem();
}
