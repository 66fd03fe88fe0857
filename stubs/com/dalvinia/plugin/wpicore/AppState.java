package com.dalvinia.plugin.wpicore;

/*
 * Stand-in for the application's states.
 */

public enum AppState {
	IDLE, RECORDING
}
