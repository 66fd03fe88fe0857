package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/*
 * Stand-in for the application's base of the content viewers, which show a selected transaction
 * in the content view.
 */

public abstract class TypedContentViewer {
	/** Creates the viewer's control in the content view. */
	public Control createControl(Composite parent, IContentView view) {
		return createContent(parent, view);
	}

	protected abstract Control createContent(Composite parent, IContentView view);

	public String getDisabledMessage() {
		return TextFactory.getText("TypedContentViewer.disabled");
	}

	public void setSelected(boolean selected) {
	}

	public boolean createOnSelect() {
		return true;
	}

	public abstract boolean isViewable(iTransactionSelection selection);

	public abstract boolean isPreferred(iTransactionSelection selection);

	public abstract void showContent(iTransactionSelection selection);

	public abstract void clearViewer();
}
