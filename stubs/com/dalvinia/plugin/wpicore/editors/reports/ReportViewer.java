package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.ReportSection;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/*
 * Stand-in for the application's interface of a report viewer.
 */

public interface ReportViewer {
	Control createControl(Composite parent);

	void navigateTo(CompoundReport report, ReportSection section);

	void stopNavigation();

	void addNavigationListener(ReportNavigationListener listener);

	void goBack();

	boolean isBackEnabled();

	void goForward();

	boolean isForwardEnabled();

	void dispose();
}
