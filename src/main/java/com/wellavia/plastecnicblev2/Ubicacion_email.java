/*
 * Shows a weighing summary built from the launching intent's vehicle and weight extras plus the
 * phone's GPS position, and offers it as an email. onResume shows the last known fix at once and
 * subscribes to GPS updates; each update replaces mUbicacion and redraws the text, and onPause
 * unsubscribes. textoPesaje builds both the screen text and the mail body, so the two always match
 * at the moment of sending.
 */
package com.wellavia.plastecnicblev2;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Muestra el vehículo y los pesos recibidos de MainActivity ("n_ve", "p_ta", "p_ne", "p_br")
 * con la ubicación del teléfono, y los envía por correo electrónico.
 */
public class Ubicacion_email extends Activity {

	private LocationManager mLocationManager;
	/**
	 * Null until a fix is known; textoPesaje then shows the unknown-location string.
	 */
	private Location mUbicacion;
	private TextView mTexto;

	private final LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			mUbicacion = location;
			mTexto.setText(textoPesaje());
		}

		// Abstractos antes de Android 11
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ubicacion_email);
		mTexto = findViewById(R.id.texto_pesaje);
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			mUbicacion = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// At most one update per 1000 ms, with no minimum distance between updates.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
		} catch (SecurityException e) {
			// sin permiso de ubicación: se muestra como desconocida
		}
		mTexto.setText(textoPesaje());
	}

	@Override
	protected void onPause() {
		super.onPause();
		mLocationManager.removeUpdates(mLocationListener);
	}

	private String textoPesaje() {
		Intent i = getIntent();
		String ubicacion = mUbicacion == null ? getString(R.string.ubicacion_desconocida)
				: getString(R.string.ubicacion, mUbicacion.getLatitude(), mUbicacion.getLongitude());
		// The extras are read again on each call; a missing extra reaches the format as null.
		return getString(R.string.texto_pesaje, i.getStringExtra("n_ve"), i.getStringExtra("p_ta"),
				i.getStringExtra("p_ne"), i.getStringExtra("p_br"), ubicacion);
	}

	public void enviar_correo(View view) {
		Intent correo = new Intent(Intent.ACTION_SEND);
		// The mail MIME type limits the chooser to apps that handle that type.
		correo.setType("message/rfc822");
		correo.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.asunto_correo));
		correo.putExtra(Intent.EXTRA_TEXT, textoPesaje());
		startActivity(Intent.createChooser(correo, getString(R.string.enviar_correo)));
	}
}
