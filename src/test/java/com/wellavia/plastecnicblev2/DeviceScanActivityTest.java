/*
 * Checks DeviceScanActivity under Robolectric. With permissions granted, it lists scan results
 * without duplicates, and a tap stops scanning and opens MainActivity with the device's name and
 * address. Without permissions, it asks for all three and does not scan. Without Bluetooth
 * support, it shows a message and finishes.
 */
package com.wellavia.plastecnicblev2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

	private static BluetoothDevice lector(String address, String name) {
		// A shadow device with a chosen address and name, as a scan would report it.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	@Test
	public void listsEachFoundReaderOnceAndATapOpensIt() {
		// Granted up front so that onResume starts the scan the test then feeds.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
		DeviceScanActivity activity = Robolectric.setupActivity(DeviceScanActivity.class);
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		BluetoothAdapter.LeScanCallback scan = adapter.getSingleLeScanCallback();
		scan.onLeScan(lector("00:11:22:33:AA:BB", "Lector 1"), -60, new byte[0]);
		scan.onLeScan(lector("00:11:22:33:AA:CC", "Lector 2"), -70, new byte[0]);
		// Same address as the first result, so the list should still hold two rows.
		scan.onLeScan(lector("00:11:22:33:AA:BB", "Lector 1"), -55, new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();

		ListView lista = activity.getListView();
		assertEquals(2, lista.getAdapter().getCount());
		assertEquals("Lector 2\n00:11:22:33:AA:CC", lista.getAdapter().getItem(1));

		// Position 1 is the second reader, the one at the AA:CC address.
		lista.performItemClick(null, 1, 1);
		// No scan callback remains once the tap has stopped scanning.
		assertTrue(adapter.getLeScanCallbacks().isEmpty());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Lector 2", intent.getStringExtra(MainActivity.EXTRAS_DEVICE_NAME));
		assertEquals("00:11:22:33:AA:CC", intent.getStringExtra(MainActivity.EXTRAS_DEVICE_ADDRESS));
	}

	@Test
	public void withoutPermissionsItAsksAndDoesNotScan() {
		DeviceScanActivity activity = Robolectric.setupActivity(DeviceScanActivity.class);
		// Three permissions are expected, which holds for the API 31 and later branch of PERMISOS.
		assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.ACCESS_FINE_LOCATION }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void withoutBluetoothItSaysSoAndCloses() {
		// With Bluetooth unsupported, onCreate gets no adapter and closes the screen.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		DeviceScanActivity activity = Robolectric.setupActivity(DeviceScanActivity.class);
		assertTrue(activity.isFinishing());
		assertEquals(activity.getString(R.string.sin_ble), ShadowToast.getTextOfLatestToast());
	}
}
