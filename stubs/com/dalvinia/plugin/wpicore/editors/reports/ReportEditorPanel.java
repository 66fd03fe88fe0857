package com.dalvinia.plugin.wpicore.editors.reports;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/*
 * Stand-in for the application's report editor panel: keeps the exception types that report
 * navigation may throw without it being an error.
 */

public class ReportEditorPanel {
	private static final Set<Class<? extends Throwable>> IGNORABLE = new CopyOnWriteArraySet<Class<? extends Throwable>>();

	public static void registerIgnorableException(Class<? extends Throwable> type) {
		IGNORABLE.add(type);
	}
}
