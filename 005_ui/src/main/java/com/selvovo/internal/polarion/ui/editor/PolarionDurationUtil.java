/*
 * Checks free-text durations such as "3d 1h" against one regular expression and shows or hides an
 * error marker beside a text field accordingly. createDurationValidatorDecoration builds the
 * hidden marker that validateText later toggles.
 */
package com.selvovo.internal.polarion.ui.editor;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Text;

public class PolarionDurationUtil {
	/**
	 * Days part: a number starting with 1-9, an optional "/digit" fraction, and an optional "d";
	 * then any spaces; then an hours part whose "h" is required. Both parts are optional, so empty
	 * text is valid. "2 1/2h" splits into "2" and "1/2h", a bare "12" is accepted as days, and
	 * "0d" fails because of the leading 1-9.
	 */
	private static final Pattern DURATION_PATTERN = Pattern
			.compile("(([1-9]+|[1-9][0-9]+)(/[1-9])?d?)?( )*(([1-9]+|[1-9][0-9]+)(/[1-9])?h)?");

	public static ControlDecoration createDurationValidatorDecoration(final Text text) {
		final ControlDecoration durationValidatorDecoration = new ControlDecoration(text,
				SWT.RIGHT | SWT.TOP);

		durationValidatorDecoration.setMarginWidth(2);

		durationValidatorDecoration
				.setDescriptionText("Please enter a valid value for a duration. Examples: 1d, 3d, 1/2h, 2 1/2h, 3d 1h");

		// Use an image from the default field decoration registry to indicate
		// an
		// error.
		FieldDecoration errorIndicator = FieldDecorationRegistry.getDefault()
				.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);

		durationValidatorDecoration.setImage(errorIndicator.getImage());

		// Starts hidden; only validateText shows it.
		durationValidatorDecoration.hide();

		return durationValidatorDecoration;
	}

	public static boolean validateText(String text, ControlDecoration durationValidatorDecoration) {
		boolean valid = isValid(text);
		if (valid) {
			durationValidatorDecoration.hide();
		} else {
			durationValidatorDecoration.show();
		}
		return valid;
	}

	public static boolean isValid(String text) {
		Matcher matcher = DURATION_PATTERN.matcher(text);
		// matches() requires the whole text to fit, so "3d x" is invalid even though "3d" would
		// match.
		return matcher.matches();
	}
}
