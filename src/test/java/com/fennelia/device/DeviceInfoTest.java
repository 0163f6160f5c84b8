/*
 * Checks DeviceInfo's readings under Robolectric, with the host set up by Hosts.unity or
 * Hosts.app. The first test pins the locale and time zone and restores them in finally, so other
 * tests see the original defaults. It then checks build, id and model values, the phone id once
 * the permission is granted, the advertising id, and the build-tag check. The second test runs
 * with the large screen qualifier.
 */
package com.fennelia.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.fennelia.common.Hosts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

	@Test
	public void describesTheDeviceTheGameRunsOn() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Hosts.unity();
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		try {
			Locale.setDefault(new Locale("es", "AR"));
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
			assertEquals("es", DeviceInfo.getLanguageCode());
			assertEquals("AR", DeviceInfo.getCountryCode());
			// Asia/Kolkata is five and a half hours ahead of GMT, so the offset is expected as the
			// fraction 5.5, compared with zero tolerance.
			assertEquals(5.5, DeviceInfo.getTimeZoneGMTOffset(), 0);
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
		// A default-sized screen is expected to read as androidp; the large qualifier in the test
		// below gives androidt.
		assertEquals("androidp", DeviceInfo.getDevice());
		assertEquals("android", DeviceInfo.getPlatform());
		assertEquals("1.0", DeviceInfo.getBuildVersion());
		assertEquals(Build.VERSION.RELEASE, DeviceInfo.getOSVersion());
		assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), DeviceInfo.getAndroidId());
		assertEquals(Build.MODEL, DeviceInfo.getDeviceModel());

		// The telephony shadow gets both the permission and a device id, and getIMEI is expected
		// to return that id unchanged.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		assertEquals("358240051111110", DeviceInfo.getIMEI());

		String idfa = DeviceInfo.getIDFA();
		assertNotNull(idfa);
		// Two reads must agree, so the advertising id stays stable across calls.
		assertEquals(idfa, DeviceInfo.getIDFA());
		assertTrue(DeviceInfo.isAdTrackingEnabled());

		// isJailBroken is expected to follow Build.TAGS: release-keys reads as false and test-keys
		// as true.
		ShadowBuild.setTags("release-keys");
		assertFalse(DeviceInfo.isJailBroken());
		ShadowBuild.setTags("test-keys");
		assertTrue(DeviceInfo.isJailBroken());
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreensAreTablets() throws Exception {
		Hosts.app();
		assertEquals("androidt", DeviceInfo.getDevice());
	}
}
