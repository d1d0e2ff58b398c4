/*
 * Tests MainActivity through its visible effects. Weight frames are sent as the broadcasts
 * BLE_Service would send, and results are read from the three ViewPager pages, dialogs, toasts,
 * the sound pool and the datos preferences. controlador builds the activity with BLE_Service's
 * binder registered for bindService, and the static helpers are shared with the other test
 * classes. Every helper idles the main looper so that broadcasts, clicks and dialogs take effect
 * before the assertions.
 */
package com.wellavia.plastecnicblev2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioPlaybackConfiguration;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final String ADDRESS = "00:11:22:33:AA:BB";
	/**
	 * A complete version 1 frame that the tests expect to show axle 1 as 12340, axle 2 as 15000
	 * and gross as 41500.
	 */
	static final String TRAMA_V1 = ">012340150004150<\n";

	/** MainActivity as DeviceScanActivity starts it, with BLE_Service bound as the system binds it. */
	static MainActivity iniciar() {
		return controlador().get();
	}

	static ActivityController<MainActivity> controlador() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION);
		BLE_Service service = Robolectric.buildService(BLE_Service.class).create().get();
		// Registers the service's binder so that MainActivity's bindService gets this instance
		// instead of starting a real service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLE_Service.class),
				service.onBind(null));
		Intent intent = new Intent(app, MainActivity.class)
				.putExtra(MainActivity.EXTRAS_DEVICE_NAME, "Lector")
				.putExtra(MainActivity.EXTRAS_DEVICE_ADDRESS, ADDRESS);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Lets the binding and the connection it triggers finish before tests look at the screen.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** A chunk as BLE_Service broadcasts it. */
	static void trama(String datos) {
		Context app = RuntimeEnvironment.getApplication();
		// Sent from the application context, so it reaches whatever receiver MainActivity
		// registered, just as the service's broadcast would.
		app.sendBroadcast(new Intent("ACTION_DATA_AVAILABLE").putExtra("EXTRA_DATA", datos.getBytes()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String texto(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void pagina(MainActivity activity, int pagina) {
		((ViewPager) activity.findViewById(R.id.wiewpager)).setCurrentItem(pagina, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clic(MainActivity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the open dialog and presses its OK button. */
	static void aceptar(String texto) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(texto);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String valorDialogo() {
		return ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
	}

	@Test
	public void showsDeviceNameAndThreeTitledPages() {
		MainActivity activity = iniciar();
		assertEquals("Lector", activity.getActionBar().getTitle());
		ViewPager pager = activity.findViewById(R.id.wiewpager);
		// Three pages; page 3 (index 2) carries the sound toggle.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(activity.getString(R.string.tit_vent1), pager.getAdapter().getPageTitle(0));
		assertEquals(activity.getString(R.string.tit_vent3), pager.getAdapter().getPageTitle(2));
		pagina(activity, 2);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.togbt_sonido).getVisibility());
	}

	@Test
	public void version1FrameInChunksShowsAxlesAndGross() {
		MainActivity activity = iniciar();
		assertEquals("9000", texto(activity, R.id.textMaxE1));
		trama(">01234015");
		// A partial frame leaves axle 1 empty until the rest arrives.
		assertEquals("", texto(activity, R.id.textPesoE1));
		trama("0004150<\n");
		assertEquals("12340", texto(activity, R.id.textPesoE1));
		assertEquals("15000", texto(activity, R.id.textPesoE2));
		assertEquals("27340", texto(activity, R.id.textPesoNeto1));
		// The default axle 1 maximum of 9000 minus 12340 gives -3340, shown zero-padded in red.
		assertEquals("-03340", texto(activity, R.id.textDifE1));
		assertEquals(0xFFFF0000, ((TextView) activity.findViewById(R.id.textDifE1)).getCurrentTextColor());
		// A positive margin of 3000 is shown in green.
		assertEquals("03000", texto(activity, R.id.textDifE2));
		assertEquals(Color.GREEN, ((TextView) activity.findViewById(R.id.textDifE2)).getCurrentTextColor());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btaj_bruto).getVisibility());

		pagina(activity, 1);
		trama(TRAMA_V1);
		// Gross 41500 minus the 27340 sum of both axles gives a tare of 14160.
		assertEquals("14160", texto(activity, R.id.textPesoTara));
		assertEquals("27340", texto(activity, R.id.textPesoNeto2));
		assertEquals("41500", texto(activity, R.id.textPesoBruto));
		// The 41000 maximum minus the 41500 gross gives -500.
		assertEquals("-00500", texto(activity, R.id.textDifBRU));
		assertEquals("41000", texto(activity, R.id.textMaxBRU));
	}

	@Test
	public void differenceUpTo2000IsOrange() {
		MainActivity activity = iniciar();
		// Axle 1 is 800 under its 9000 maximum here, which is within 2000, so the difference turns
		// orange.
		trama(">008200170004150<\n");
		assertEquals("00800", texto(activity, R.id.textDifE1));
		assertEquals(0xFFFF9900, ((TextView) activity.findViewById(R.id.textDifE1)).getCurrentTextColor());
	}

	@Test
	public void badFramesChangeNothing() {
		MainActivity activity = iniciar();
		trama(TRAMA_V1);
		// Each of these three frames must be ignored, leaving the TRAMA_V1 values on screen and no
		// vehicle title.
		trama(">0a234015000415<\n");
		trama(">01234015000415090000<\n");
		trama("01234015000415\n");
		assertEquals("12340", texto(activity, R.id.textPesoE1));
		assertEquals(View.GONE, activity.findViewById(R.id.textnv_vista1).getVisibility());
	}

	@Test
	public void version2FrameShowsVehicleInsteadOfTitle() {
		MainActivity activity = iniciar();
		// The longer version 2 frame names a vehicle; the default name list gives entry 3 here.
		trama(">01234015000415020000<\n");
		assertEquals("3 - R 3333 CCC", texto(activity, R.id.textnv_vista1));
		assertEquals(View.GONE, activity.findViewById(R.id.textnv_pesabor1).getVisibility());
		assertEquals("12340", texto(activity, R.id.textPesoE1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btaj_nombreVeh).getVisibility());
	}

	@Test
	public void alarmSoundsOnOverMaxFrames1And5UntilSwitchedOff() {
		MainActivity activity = iniciar();
		// Reaches the shadow's private list of played sounds through the activity's msoundPool
		// field.
		List<ShadowSoundPool.Playback> sonidos = ReflectionHelpers.getField(
				shadowOf((android.media.SoundPool) ReflectionHelpers.getField(activity, "msoundPool")), "playedSounds");
		// This frame is expected not to sound the alarm.
		trama(">012340150004000<\n");
		assertEquals(0, sonidos.size());
		for (int i = 1; i <= 5; i++) {
			trama(TRAMA_V1);
			// Of five TRAMA_V1 frames in a row, the first and the fifth sound, so the count goes
			// 1, 1, 1, 1, 2.
			assertEquals(i < 5 ? 1 : 2, sonidos.size());
		}
		pagina(activity, 2);
		// Turning the toggle off stops further alarms, so four more frames add none.
		clic(activity, R.id.togbt_sonido);
		for (int i = 0; i < 4; i++) {
			trama(TRAMA_V1);
		}
		assertEquals(2, sonidos.size());
	}

	@Test
	public void alarmSoundPoolIsReleasedWhenReplacedAndOnDestroy() {
		ActivityController<MainActivity> controller = controlador();
		SoundPool anterior = ReflectionHelpers.getField(controller.get(), "msoundPool");
		// Calling setupVistas again replaces the pool; the old pool must be released and the new
		// one left idle.
		ReflectionHelpers.callInstanceMethod(controller.get(), "setupVistas");
		SoundPool actual = ReflectionHelpers.getField(controller.get(), "msoundPool");
		assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, (int) ReflectionHelpers.getField(anterior, "mState"));
		assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_IDLE, (int) ReflectionHelpers.getField(actual, "mState"));
		// Destroying the activity must release the current pool as well.
		controller.pause().stop().destroy();
		assertEquals(AudioPlaybackConfiguration.PLAYER_STATE_RELEASED, (int) ReflectionHelpers.getField(actual, "mState"));
	}

	@Test
	public void axleAndGrossMaximaAreStoredAndUsed() {
		MainActivity activity = iniciar();
		clic(activity, R.id.btaj_eje1);
		assertEquals("9000", valorDialogo());
		// Stored as the string 12000 under pmax_E1; 12000 minus 12340 then gives -340.
		aceptar("12000");
		assertEquals("12000", activity.getSharedPreferences("datos", Context.MODE_PRIVATE).getString("pmax_E1", null));
		trama(TRAMA_V1);
		assertEquals("-00340", texto(activity, R.id.textDifE1));
		assertEquals("12000", texto(activity, R.id.textMaxE1));

		clic(activity, R.id.btaj_eje1);
		// Empty text fails to parse in the weight dialog, so the stored maximum stays.
		aceptar("");
		assertEquals("12000", activity.getSharedPreferences("datos", Context.MODE_PRIVATE).getString("pmax_E1", null));

		pagina(activity, 1);
		clic(activity, R.id.btaj_bruto);
		assertEquals("41000", valorDialogo());
		aceptar("42000");
		trama(TRAMA_V1);
		// The 42000 maximum minus the 41500 gross gives a positive 500.
		assertEquals("00500", texto(activity, R.id.textDifBRU));
		assertEquals("42000", activity.getSharedPreferences("datos", Context.MODE_PRIVATE).getString("pmax_bru", null));
	}

	@Test
	public void vehicleNameIsEditedAfterAVersion2Frame() {
		MainActivity activity = iniciar();
		trama(">01234015000415020000<\n");
		trama(TRAMA_V1);
		clic(activity, R.id.btaj_nombreVeh);
		// After a version 1 frame the name cannot be edited, and a toast says so.
		assertEquals(activity.getString(R.string.msg_dia23), ShadowToast.getTextOfLatestToast());

		trama(">01234015000415020000<\n");
		clic(activity, R.id.btaj_nombreVeh);
		assertEquals("R 3333 CCC", valorDialogo());
		// The name is saved under v3, the key for the vehicle the last frame named.
		aceptar("Camión azul");
		assertEquals("Camión azul", activity.getSharedPreferences("datos", Context.MODE_PRIVATE).getString("v3", null));
		trama(">01234015000415020000<\n");
		assertEquals("3 - Camión azul", texto(activity, R.id.textnv_vista1));

		clic(activity, R.id.btaj_nombreVeh);
		// An empty name reaches the activity, but the test expects the stored name to be kept.
		aceptar("");
		trama(">01234015000415020000<\n");
		assertEquals("3 - Camión azul", texto(activity, R.id.textnv_vista1));
	}
}
