package com.dalvinia.host;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.content.TypedContentViewer;
import com.dalvinia.plugin.wpicore.editors.reports.ReportViewer;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.builder.CompoundReport;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.osgi.framework.Bundle;

/*
 * Stands in for the application's main window: the recording's transactions in a list; selecting
 * one shows it in the plug-in's web page and request viewers; a third tab shows a report computed
 * from the recording in the plug-in's report viewer. The viewers are loaded from the plug-in
 * bundle and used through the host's types, as the application does.
 */

public class HostWindow {
	public static Shell open(Bundle plugin, String recording_file) throws Exception {
		HTTPTestCase testcase = HTTPTestCase.load(new File(recording_file));
		Shell shell = new Shell(Display.getDefault());
		shell.setText(testcase.getName());
		shell.setSize(1100, 700);
		shell.setLayout(new FillLayout());
		SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
		Composite left = new Composite(sash, SWT.NONE);
		left.setLayout(new GridLayout());
		List list = new List(left, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		list.setLayoutData(new GridData(GridData.FILL_BOTH));
		Label status = new Label(left, SWT.WRAP);
		status.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		TabFolder tabs = new TabFolder(sash, SWT.NONE);
		sash.setWeights(new int[] { 1, 2 });

		TypedContentViewer[] viewers = {
			(TypedContentViewer) create(plugin, "com.dalvinia.httpui.viewers.content.WebPageContentViewer"),
			(TypedContentViewer) create(plugin, "com.dalvinia.httpui.viewers.content.WebRequestContentViewer")
		};
		String[] names = { "Web page", "Request" };
		for (int i = 0; i < viewers.length; i++) {
			addTab(tabs, names[i], viewers[i].createControl(tabs, null));
		}

		Composite report_tab = new Composite(tabs, SWT.NONE);
		report_tab.setLayout(new GridLayout(2, false));
		Button back = new Button(report_tab, SWT.PUSH);
		back.setText("Back");
		Button forward = new Button(report_tab, SWT.PUSH);
		forward.setText("Forward");
		ReportViewer report_viewer = (ReportViewer) create(plugin, "com.dalvinia.httpui.viewers.report.ServletReportViewer");
		Control report_control = report_viewer.createControl(report_tab);
		report_control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		addTab(tabs, "Report", report_tab);
		back.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				report_viewer.goBack();
			}
		});
		forward.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				report_viewer.goForward();
			}
		});
		report_viewer.addNavigationListener(section -> {
			Debug.log.out("HostWindow - report section shown: " + (section == null ? "none" : section.getTitle()));
			back.setEnabled(report_viewer.isBackEnabled());
			forward.setEnabled(report_viewer.isForwardEnabled());
		});
		CompoundReport report = new CompoundReport(testcase.getName(), testcase);
		ReportManager.getInstance().addReport(report);
		report_viewer.navigateTo(report, report.getSections().get(0));

		final ArrayList<HttpTransaction> transactions = new ArrayList<HttpTransaction>();
		for (int p = 0; p < testcase.getCompositeSize(); p++) {
			for (int t = 0; t < testcase.getPage(p).getCompositeSize(); t++) {
				HttpTransaction txn = testcase.getPage(p).getTransaction(t);
				transactions.add(txn);
				list.add("page " + (p + 1) + "  " + txn.getRequest().getRequestLine().getMethod() + " " + testcase.getTitle(txn) + "  " + txn.getResponse().getStatusLine().getStatusCode());
			}
		}
		list.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TransactionSelection selection = new TransactionSelection(testcase, transactions.get(list.getSelectionIndex()));
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < viewers.length; i++) {
					if (viewers[i].isViewable(selection)) {
						viewers[i].showContent(selection);
					} else {
						viewers[i].clearViewer();
						text.append(names[i]).append(": ").append(viewers[i].getDisabledMessage()).append('\n');
					}
				}
				status.setText(text.toString());
				left.layout();
			}
		});
		shell.addDisposeListener(e -> report_viewer.dispose());
		shell.open();
		return shell;
	}

	private static Object create(Bundle plugin, String name) throws Exception {
		return plugin.loadClass(name).getDeclaredConstructor().newInstance();
	}

	private static void addTab(TabFolder tabs, String text, Control control) {
		TabItem item = new TabItem(tabs, SWT.NONE);
		item.setText(text);
		item.setControl(control);
	}
}
