/*
 * Opens Ubicacion_email the way MainActivity does from its second page after a version 2 frame. It
 * then checks that the mailed text equals the screen text and holds the vehicle, the tare, net and
 * gross values, and either the GPS position or the unknown-location text when no fix exists.
 */
package com.wellavia.plastecnicblev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ubicacion_emailTest {

	private static Ubicacion_email abrirDesdePagina2() {
		MainActivity main = MainActivityTest.iniciar();
		MainActivityTest.pagina(main, 1);
		MainActivityTest.trama(">01234015000415020000<\n");
		MainActivityTest.clic(main, R.id.btubicmail);
		// The intent MainActivity started carries the weighing extras and is reused to build the
		// screen.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Ubicacion_email.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Ubicacion_email.class, intent).setup().get();
	}

	private static String correo(Ubicacion_email activity) {
		activity.findViewById(R.id.bt_enviar).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void showsTheWeighingWithItsLocationAndMailsIt() {
		Ubicacion_email activity = abrirDesdePagina2();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.4489);
		fix.setLongitude(-70.6693);
		// A simulated GPS fix reaches the registered listener, which redraws the text.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		String shown = ((TextView) activity.findViewById(R.id.texto_pesaje)).getText().toString();
		String text = correo(activity);
		assertEquals(shown, text);
		// Coordinates are expected with six decimals.
		for (String part : new String[] { "3 - R 3333 CCC", "14160", "27340", "41500", "-33.448900", "-70.669300" }) {
			assertTrue(text, text.contains(part));
		}
	}

	@Test
	public void withoutALocationTheWeightsAreStillSent() {
		Ubicacion_email activity = abrirDesdePagina2();
		String text = correo(activity);
		assertTrue(text, text.contains("41500"));
		// With no known fix, the body must carry the unknown-location string instead.
		assertTrue(text, text.contains(activity.getString(R.string.ubicacion_desconocida)));
	}
}
