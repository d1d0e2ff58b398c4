/*
 * Drives BLE_Service end to end through Robolectric's Bluetooth shadows, with MainActivity bound
 * to it. A fake reader is connected and its notifications are enabled. A frame split over two
 * notifications reaches the screen, the menu disconnects and reconnects, and writes from SendData
 * are captured on the TX characteristic.
 */
package com.wellavia.plastecnicblev2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLE_ServiceTest {

	@Test
	public void readerFramesReachTheScreenAndDataIsSent() {
		MainActivity activity = MainActivityTest.iniciar();
		// The first GATT recorded by the shadow device is the one connect opened for ADDRESS.
		BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MainActivityTest.ADDRESS))
				.getBluetoothGatts().get(0);
		ShadowBluetoothGatt lector = shadowOf(gatt);

		// The reader: a BLE Shield with TX (written by the app) and RX (it notifies).
		BluetoothGattService shield = new BluetoothGattService(UUID.fromString("713d0000-503e-4c75-ba94-3148f18d941e"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(BLE_Service.UUID_BLE_SHIELD_TX,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(BLE_Service.UUID_BLE_SHIELD_RX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		rx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		shield.addCharacteristic(tx);
		shield.addCharacteristic(rx);
		// The shadow reports these registered services once discovery runs after connection.
		lector.addDiscoverableService(shield);
		lector.allowCharacteristicNotification(rx);

		lector.notifyConnection(MainActivityTest.ADDRESS);
		shadowOf(Looper.getMainLooper()).idle();
		// Connecting leads to discovery and then, as expected here, to the descriptor write that
		// setCharacteristicNotification makes with ENABLE_NOTIFICATION_VALUE.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, lector.getLatestWrittenBytes());

		rx.setValue(">01234015".getBytes());
		// Each call stands for one notification, which the service rebroadcasts as
		// ACTION_DATA_AVAILABLE.
		lector.getGattCallback().onCharacteristicChanged(gatt, rx);
		rx.setValue("0004150<\n".getBytes());
		lector.getGattCallback().onCharacteristicChanged(gatt, rx);
		shadowOf(Looper.getMainLooper()).idle();
		// Axle 1 shows 12340 only after the second chunk completes the frame.
		assertEquals("12340", MainActivityTest.texto(activity, R.id.textPesoE1));

		shadowOf(activity).clickMenuItem(R.id.menu_disconnect);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(lector.isConnected());
		shadowOf(activity).clickMenuItem(R.id.menu_connect);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lector.isConnected());

		final List<String> escritos = new ArrayList<String>();
		// After this callback is swapped in, later GATT events no longer reach the service.
		lector.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				assertEquals(BLE_Service.UUID_BLE_SHIELD_TX, c.getUuid());
				escritos.add(new String(c.getValue()));
			}
		});
		activity.SendData("P1", true);
		activity.SendData("", true);
		// An empty message is written as a line break alone, and a toast tells the user to type
		// something.
		assertEquals(List.of("P1", "\n"), escritos);
		assertEquals("Debe escribir algo", ShadowToast.getTextOfLatestToast());
	}
}
