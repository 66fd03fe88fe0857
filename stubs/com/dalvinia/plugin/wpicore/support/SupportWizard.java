package com.dalvinia.plugin.wpicore.support;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/*
 * Stand-in for the application's support wizard: a message box.
 */

public class SupportWizard {
	public static void launchWizard(Shell shell) {
		MessageBox box = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
		box.setText("Support");
		box.setMessage("The embedded browser needs WebKitGTK (libwebkit2gtk-4.1-0) and a display.");
		box.open();
	}
}
