/*
 * Keeps one GATT connection to the weighing reader and re-sends its callbacks as app-wide
 * broadcasts. A client binds, calls initialize to cache the adapter, and then calls connect. A
 * connection starts service discovery, and a successful discovery, a successful read or any
 * notification goes out through broadcastUpdate. Once discovery is done, getSupportedGattService
 * returns the shield service, and the notification, read and write methods act on it, each doing
 * nothing while mBluetoothGatt is null. onUnbind closes and drops the connection, so the next
 * connect opens a fresh one.
 */
package com.wellavia.plastecnicblev2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Servicio que mantiene la conexión GATT con el lector de pesaje (un BLE Shield).
 * Avisa a MainActivity con las difusiones "ACTION_GATT_CONNECTED", "ACTION_GATT_DISCONNECTED",
 * "ACTION_GATT_SERVICES_DISCOVERED" y "ACTION_DATA_AVAILABLE" (bytes en "EXTRA_DATA").
 */
public class BLE_Service extends Service {

	private final static String TAG = BLE_Service.class.getSimpleName();

	/**
	 * TX and RX are public so that callers and tests can pick the characteristics out of the
	 * service that getSupportedGattService returns.
	 */
	public final static UUID UUID_BLE_SHIELD_SERVICE = UUID.fromString("713d0000-503e-4c75-ba94-3148f18d941e");
	public final static UUID UUID_BLE_SHIELD_TX = UUID.fromString("713d0003-503e-4c75-ba94-3148f18d941e");
	public final static UUID UUID_BLE_SHIELD_RX = UUID.fromString("713d0002-503e-4c75-ba94-3148f18d941e");
	/**
	 * Descriptor that setCharacteristicNotification writes so the remote side starts or stops
	 * sending.
	 */
	private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Address of the last connectGatt call; connect compares it to decide whether the existing
	 * GATT object can simply reconnect.
	 */
	private String mBluetoothDeviceAddress;
	private BluetoothGatt mBluetoothGatt;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate("ACTION_GATT_CONNECTED", null);
				// Discovery starts as soon as the link is up; its result comes back in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate("ACTION_GATT_DISCONNECTED", null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED", null);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("ACTION_DATA_AVAILABLE", characteristic.getValue());
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications go out under the same action as reads, so receivers cannot tell the
			// two apart.
			broadcastUpdate("ACTION_DATA_AVAILABLE", characteristic.getValue());
		}
	};

	private void broadcastUpdate(String action, byte[] data) {
		final Intent intent = new Intent(action);
		// Without data the extra is left out, and receivers reading EXTRA_DATA get null.
		if (data != null) {
			intent.putExtra("EXTRA_DATA", data);
		}
		sendBroadcast(intent);
	}

	public class LocalBinder extends Binder {
		BLE_Service getService() {
			return BLE_Service.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Nadie usa ya la conexión: se libera.
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			// Nulling it makes the next connect open a new connection instead of calling connect
			// on a closed object.
			mBluetoothGatt = null;
		}
		return super.onUnbind(intent);
	}

	/** Toma el adaptador Bluetooth; false si el teléfono no tiene. */
	public boolean initialize() {
		if (mBluetoothAdapter == null) {
			BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			if (manager != null) {
				mBluetoothAdapter = manager.getAdapter();
			}
		}
		return mBluetoothAdapter != null;
	}

	/** Abre la conexión GATT con el lector; una segunda llamada a la misma dirección reconecta. */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "Sin adaptador o sin dirección");
			return false;
		}
		// With the same address and a GATT object still held, this reconnects on that object
		// rather than opening a second one, for example disconnect followed by connect to the same
		// address.
		if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
			return mBluetoothGatt.connect();
		}
		// autoConnect false asks for a direct attempt; returning true only means the attempt
		// started, and the outcome arrives as a broadcast.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		mBluetoothDeviceAddress = address;
		return true;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}

	/** Activa o desactiva las notificaciones, también en el descriptor del lector para que envíe. */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		if (mBluetoothGatt == null) {
			return;
		}
		// This only routes notifications locally; the descriptor write below is what makes the
		// reader send them.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	/** El servicio del BLE Shield, o null si aún no se descubre. */
	public BluetoothGattService getSupportedGattService() {
		if (mBluetoothGatt == null) {
			return null;
		}
		// Also null when discovery has not finished or the device lacks this service.
		return mBluetoothGatt.getService(UUID_BLE_SHIELD_SERVICE);
	}
}
