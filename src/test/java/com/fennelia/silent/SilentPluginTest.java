/*
 * Checks that SilentPlugin's device id comes from OpenUDID and from a properties file on external
 * storage. When storage is mounted, the id is written under DeviceId in
 * .fennelia/device-data.properties, and a value already in that file takes priority. When storage
 * is removed, the generated id is still returned and no directory is created.
 */
package com.fennelia.silent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;

import com.fennelia.common.Hosts;
import com.fennelia.openudid.OpenUDIDPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.openudid.OpenUDID_manager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class SilentPluginTest {

	/**
	 * Loads a properties file, and try-with-resources closes the stream.
	 */
	private static Properties read(File file) throws Exception {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	@Test
	public void theDeviceIdIsTheOpenUDIDKeptOnExternalStorage() throws Exception {
		Hosts.unity();
		String openUDID = OpenUDIDPlugin.getOpenUDID();
		assertNotNull(openUDID);
		// Repeated calls return the same OpenUDID.
		assertEquals(openUDID, OpenUDIDPlugin.getOpenUDID());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File file = new File(Environment.getExternalStorageDirectory(), ".fennelia/device-data.properties");
		assertEquals(openUDID, SilentPlugin.getPlatformDeviceId());
		assertEquals(openUDID, read(file).getProperty("DeviceId"));

		Properties kept = new Properties();
		kept.setProperty("DeviceId", "kept-id");
		try (FileOutputStream out = new FileOutputStream(file)) {
			kept.store(out, null);
		}
		// After the file is overwritten, the stored value is returned, so the file is read on each
		// call rather than only once.
		assertEquals("kept-id", SilentPlugin.getPlatformDeviceId());
	}

	@Test
	public void withoutStorageTheGeneratedIdIsStillReturned() throws Exception {
		Hosts.app();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String id = SilentPlugin.getPlatformDeviceId();
		assertNotNull(id);
		assertEquals(OpenUDID_manager.getOpenUDID(), id);
		// With storage removed, the .fennelia directory is never created.
		assertFalse(new File(Environment.getExternalStorageDirectory(), ".fennelia").exists());
	}
}
