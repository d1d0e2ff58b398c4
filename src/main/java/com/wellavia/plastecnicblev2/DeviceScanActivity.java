/*
 * Scans for Bluetooth LE devices, lists each found device once by its name (or a placeholder) and
 * address, and starts MainActivity with the tapped device's name and address. onCreate finishes at
 * once when there is no adapter; otherwise it asks for the runtime permissions on first launch.
 * onResume starts the scan and onPause stops it, each only while every permission in PERMISOS is
 * granted. mDevices and the list adapter grow together, so a tapped row's position indexes
 * straight into mDevices.
 */
package com.wellavia.plastecnicblev2;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Pantalla de inicio: busca lectores Bluetooth LE, lista cada uno una vez (nombre y dirección)
 * y al tocar uno abre MainActivity con EXTRAS_DEVICE_NAME y EXTRAS_DEVICE_ADDRESS.
 */
public class DeviceScanActivity extends ListActivity {

	/**
	 * From API 31 on, scanning and connecting need their own runtime permissions; fine location is
	 * asked for on every version.
	 */
	private static final String[] PERMISOS = Build.VERSION.SDK_INT >= 31
			? new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
					Manifest.permission.ACCESS_FINE_LOCATION }
			: new String[] { Manifest.permission.ACCESS_FINE_LOCATION };

	private BluetoothAdapter mBluetoothAdapter;
	private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mAdapter;

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results may be delivered off the main thread, so list changes are posted to it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// BluetoothDevice equality goes by address, so repeated results for one reader
					// add no row.
					if (!mDevices.contains(device)) {
						mDevices.add(device);
						String nombre = device.getName();
						mAdapter.add((nombre == null ? getString(R.string.desconocido) : nombre) + "\n" + device.getAddress());
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.sin_ble, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(mAdapter);
		// The null check keeps a recreated activity from asking for the permissions again.
		if (savedInstanceState == null && Build.VERSION.SDK_INT >= 23 && !permisosConcedidos()) {
			requestPermissions(PERMISOS, 1);
		}
	}

	private boolean permisosConcedidos() {
		for (String permiso : PERMISOS) {
			if (checkPermission(permiso, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tras la respuesta a los permisos la pantalla vuelve aquí y empieza a buscar.
		if (permisosConcedidos()) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (permisosConcedidos()) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		BluetoothDevice device = mDevices.get(position);
		// Scanning stops before the next screen opens; a null device name is passed on as is.
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra(MainActivity.EXTRAS_DEVICE_NAME, device.getName());
		intent.putExtra(MainActivity.EXTRAS_DEVICE_ADDRESS, device.getAddress());
		startActivity(intent);
	}
}
