/*
 * Tests FenneliaUI.showAlertDialog with JSON parameters. Under a Unity host, the cancel button and
 * the other buttons map to dialog buttons, and each click sends "target.function()" to the game.
 * In the sample app, clicks send nothing, and without otherButtons no dialog appears. show() idles
 * the main looper before it reads the latest dialog.
 */
package com.fennelia.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.fennelia.common.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FenneliaUITest {

	/**
	 * Lists three other buttons. The first two take the positive and neutral slots, and the cancel
	 * button takes the negative slot.
	 */
	private static final String PARAMS = "{\"title\":\"My Title\",\"message\":\"My Body Message\",\"cancelButtonTitle\":\"Cancel\",\"cancelTarget\":\"Panel\",\"cancelFunction\":\"OnCancel\",\"otherButtons\":[{\"title\":\"Premium\",\"target\":\"Panel\",\"function\":\"OnMoreInfo\"},{\"title\":\"Update\",\"target\":\"Panel\",\"function\":\"OnUpdate\"},{\"title\":\"Third\",\"target\":\"Panel\",\"function\":\"OnThird\"}]}";

	private AlertDialog show(String params) {
		FenneliaUI.showAlertDialog(params);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void onUnityEachButtonSendsItsTargetAndFunction() throws Exception {
		Hosts.unity();
		AlertDialog dialog = show(PARAMS);

		assertTrue(dialog.isShowing());
		ShadowAlertDialog shadow = shadowOf(dialog);
		assertEquals("My Title", shadow.getTitle().toString());
		assertEquals("My Body Message", shadow.getMessage().toString());
		assertEquals("Premium", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Messages arrive in click order, each in the form target.function().
		assertEquals(java.util.Arrays.asList("Panel.OnMoreInfo()", "Panel.OnUpdate()", "Panel.OnCancel()"), Hosts.unityMessages());
	}

	@Test
	public void inTheSampleAppClicksOnlyLog() throws Exception {
		Hosts.app();
		AlertDialog dialog = show(PARAMS);

		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Hosts.unityMessages().isEmpty());
	}

	@Test
	public void withoutOtherButtonsNoDialogShows() throws Exception {
		Hosts.unity();
		// Without otherButtons there is no latest dialog, so null is returned.
		assertNull(show("{\"title\":\"T\",\"message\":\"M\"}"));
	}
}
