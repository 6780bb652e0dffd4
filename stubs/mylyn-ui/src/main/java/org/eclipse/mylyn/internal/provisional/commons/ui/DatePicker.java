/*
 * Stand-in of Mylyn's DatePicker (org.eclipse.mylyn.internal.provisional.commons.ui): only the members the
 * connectors use.
 */
package org.eclipse.mylyn.internal.provisional.commons.ui;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A date field with a button that opens a calendar. Listeners hear each date the user picks or types.
 */
public class DatePicker extends Composite {

	private final Text text;

	private final Button pickButton;

	private final String initialText;

	private final boolean includeTime;

	private final int hourOfDay;

	private DateFormat dateFormat;

	private Calendar date;

	private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();

	public DatePicker(Composite parent, int style, String initialText, boolean includeTime, int hourOfDay) {
		super(parent, style);
		this.initialText = initialText;
		this.includeTime = includeTime;
		this.hourOfDay = hourOfDay;
		this.dateFormat = includeTime ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
				: DateFormat.getDateInstance(DateFormat.MEDIUM);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		setLayout(layout);
		text = new Text(this, SWT.NONE);
		text.setText(initialText);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.addListener(SWT.DefaultSelection, e -> parseText());
		text.addListener(SWT.FocusOut, e -> parseText());
		pickButton = new Button(this, SWT.ARROW | SWT.DOWN);
		pickButton.addListener(SWT.Selection, e -> openCalendar());
	}

	private void parseText() {
		String value = text.getText().trim();
		Calendar parsed = null;
		if (value.length() > 0 && !value.equals(initialText)) {
			try {
				parsed = Calendar.getInstance();
				parsed.setTime(dateFormat.parse(value));
			} catch (ParseException e) {
				updateText();
				return;
			}
		}
		if (parsed == null ? date != null : !parsed.equals(date)) {
			date = parsed;
			updateText();
			notifyPicked();
		}
	}

	private void openCalendar() {
		final Shell popup = new Shell(getShell(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		popup.setText(initialText);
		popup.setLayout(new GridLayout(1, false));
		final DateTime calendar = new DateTime(popup, SWT.CALENDAR);
		final DateTime time = includeTime ? new DateTime(popup, SWT.TIME | SWT.SHORT) : null;
		Calendar current = date != null ? date : Calendar.getInstance();
		calendar.setDate(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH));
		if (time != null) {
			time.setTime(date != null ? current.get(Calendar.HOUR_OF_DAY) : hourOfDay, current.get(Calendar.MINUTE), 0);
		}
		Composite buttons = new Composite(popup, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		Button ok = new Button(buttons, SWT.PUSH);
		ok.setText("OK"); //$NON-NLS-1$
		ok.addListener(SWT.Selection, e -> {
			Calendar picked = Calendar.getInstance();
			picked.clear();
			picked.set(calendar.getYear(), calendar.getMonth(), calendar.getDay(),
					time != null ? time.getHours() : hourOfDay, time != null ? time.getMinutes() : 0);
			setDate(picked);
			notifyPicked();
			popup.close();
		});
		Button clear = new Button(buttons, SWT.PUSH);
		clear.setText("Clear"); //$NON-NLS-1$
		clear.addListener(SWT.Selection, e -> {
			setDate(null);
			notifyPicked();
			popup.close();
		});
		popup.setDefaultButton(ok);
		popup.pack();
		popup.setLocation(toDisplay(0, getSize().y));
		popup.open();
	}

	private void notifyPicked() {
		Event event = new Event();
		event.widget = this;
		event.display = getDisplay();
		org.eclipse.swt.events.SelectionEvent selectionEvent = new org.eclipse.swt.events.SelectionEvent(event);
		for (SelectionListener listener : new ArrayList<SelectionListener>(listeners)) {
			listener.widgetSelected(selectionEvent);
		}
	}

	private void updateText() {
		text.setText(date != null ? dateFormat.format(date.getTime()) : initialText);
	}

	public void addPickerSelectionListener(SelectionListener listener) {
		listeners.add(listener);
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
		updateText();
	}

	public void setDate(Calendar date) {
		this.date = date;
		updateText();
	}

	public Calendar getDate() {
		return date;
	}

	@Override
	public void setBackground(Color color) {
		super.setBackground(color);
		text.setBackground(color);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		text.setFont(font);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		text.setEnabled(enabled);
		pickButton.setEnabled(enabled);
	}

}
