/*
 * Resolves AppTheme's toolbar theme attribute, checks that it names ToolbarTheme, and checks that
 * a context themed with it gives white text.
 */
package com.mivorio.dev430593.app476307;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeUtilsTest {

	/** The episode controls take their tint from the toolbar theme's text colour. */
	@Test
	public void toolbarThemeGivesTextColor() {
		ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		// The attribute resolves to the style resource id set in AppTheme, not to a colour.
		int style = ThemeUtils.resolveAttribute(context, R.attr.toolbar_theme);
		assertEquals(R.style.ToolbarTheme, style);
		assertEquals(Color.WHITE, ThemeUtils.getTextColor(ThemeUtils.createThemedContext(context, style)));
	}
}
