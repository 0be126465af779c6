/*
 * Robolectric tests of the device helpers. Reader should serve assets only between Open and Close.
 * DeviceUtils should report CPU, country, maximum frequency and battery state. GetDeviceID should
 * hold back an id until the storage permission is granted. Every test begins with Unity.launch,
 * which clears the log and the plug-in's static fields. Most expected values are computed from the
 * sources the helpers are expected to read, such as /proc/cpuinfo, sysfs and the battery
 * broadcast, so the tests pass on different hosts.
 */
package com.brarotra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import com.brarotra.device.DeviceUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
	@Test
	public void readerReadsAssetsOnlyWhileOpen() throws Exception
	{
		Activity activity = Unity.launch(null);
		File target = File.createTempFile("asset", ".txt");
		// Unity.launch set Reader's assetManager to null, so before Open even an existing asset
		// reads as null.
		assertNull(Reader.ReadBytes("level1.txt"));
		Reader.Open(activity);
		assertTrue(Reader.ReadToFile("level1.txt", target.getPath()));
		// The asset is expected to hold exactly "level data\n", and the trailing newline must
		// survive the copy to the file.
		assertEquals("level data\n", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
		assertArrayEquals("level data\n".getBytes("UTF-8"), Reader.ReadBytes("level1.txt"));
		// A missing asset gives false and null rather than an exception, and the file target is
		// left as the assertions above saw it.
		assertFalse(Reader.ReadToFile("missing.txt", target.getPath()));
		assertNull(Reader.ReadBytes("missing.txt"));
		Reader.Close();
		// After Close both read paths fail exactly as they did before the first Open.
		assertFalse(Reader.ReadToFile("level1.txt", target.getPath()));
		assertNull(Reader.ReadBytes("level1.txt"));
		// Close is not final: opening again with the same activity restores reading.
		Reader.Open(activity);
		assertArrayEquals("level data\n".getBytes("UTF-8"), Reader.ReadBytes("level1.txt"));
	}

	@Test
	public void deviceInfo() throws Exception
	{
		Activity activity = Unity.launch(null);
		// The expected CPU string is the whole first /proc/cpuinfo line containing "hardware" in
		// any case, or "" when there is none, joined to Build.HARDWARE with "&".
		String hardware = "";
		for (String line : Files.readAllLines(new File("/proc/cpuinfo").toPath()))
			if (line.toLowerCase().contains("hardware"))
			{
				hardware = line;
				break;
			}
		assertEquals(hardware + "&" + Build.HARDWARE, DeviceUtils.GetCPU());

		// GetCountry is expected to follow the default locale's country code, so FRANCE must give
		// "FR".
		Locale.setDefault(Locale.FRANCE);
		assertEquals("FR", DeviceUtils.GetCountry());

		File freq = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		// A host file holding "2400000\n" trims to 2400000; without the file, 1600000 is the value
		// GetMaxCpuFreq must fall back to.
		int expected = freq.exists() ? Integer.parseInt(new String(Files.readAllBytes(freq.toPath())).trim()) : 1600000;
		assertEquals(expected, DeviceUtils.GetMaxCpuFreq());

		// The broadcast is sent sticky so it is still held when MonitorBatteryState asks for the
		// last battery state.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, 2).putExtra(BatteryManager.EXTRA_HEALTH, 2)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4123).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
		// The answer joins level, scale, status, health, voltage and temperature with commas in
		// that order; 57 of a scale of 100 is 57 percent.
		assertEquals("57,100,2,2,4123,312", new DeviceUtils().MonitorBatteryState());
	}

	@Test
	public void deviceIdAsksForStorageThenKeepsOneId() throws Exception
	{
		Activity activity = Unity.launch(null);
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Without the permission the id is null and the permission is requested straight away with
		// request code 1111.
		assertNull(DeviceUtils.GetDeviceID());
		assertEquals(1111, shadowOf(activity).getLastRequestedPermission().requestCode);

		// A fresh activity starts with no recorded request, so the first request cannot satisfy
		// the checks that follow.
		activity = Unity.launch(null);
		// When a rationale is due, GetDeviceID must show the need_save_perm dialog instead of
		// requesting at once.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		assertNull(DeviceUtils.GetDeviceID());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(activity.getResources().getIdentifier("need_save_perm", "string", activity.getPackageName())),
				shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Idling runs the click handling that the dialog posted to the main looper.
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(activity).getLastRequestedPermission());
		// After a refusal no request is made, and asking again shows the dialog again, which is
		// why the latest dialog is fetched below.
		assertNull(DeviceUtils.GetDeviceID());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1111, shadowOf(activity).getLastRequestedPermission().requestCode);

		shadowOf(activity.getApplication()).grantPermissions(permission);
		// Once granted, the id is created and written as UTF-8 to .brarotra/dvid on external
		// storage; the second call must return that same stored id.
		String id = DeviceUtils.GetDeviceID();
		assertNotNull(id);
		File stored = new File(Environment.getExternalStorageDirectory(), ".brarotra/dvid");
		assertEquals(id, new String(Files.readAllBytes(stored.toPath()), "UTF-8"));
		assertEquals(id, DeviceUtils.GetDeviceID());
	}
}
