package com.dalvinia.plugin.wpicore;

/*
 * Stand-in for the application's state monitor; the host stand-in never records, so it stays
 * idle.
 */

public class AppStateMonitor {
	private static final AppStateMonitor INSTANCE = new AppStateMonitor();

	public static AppStateMonitor getInstance() {
		return INSTANCE;
	}

	public AppState getState() {
		return AppState.IDLE;
	}
}
