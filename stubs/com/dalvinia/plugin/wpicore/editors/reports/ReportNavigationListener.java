package com.dalvinia.plugin.wpicore.editors.reports;

import com.dalvinia.report.builder.ReportSection;

/*
 * Stand-in for the application's listener of report navigation; section is null for a page that
 * is no report section.
 */

public interface ReportNavigationListener {
	void navigationChanged(ReportSection section);
}
