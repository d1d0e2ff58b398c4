/*
 * Builds a dialog with one single-line field preloaded with entry num_vehiculo of nom_vehiculo. On
 * OK it hands the typed text, unchecked and possibly empty, to the host activity, which must be
 * MainActivity; cancel changes nothing.
 */
package com.wellavia.plastecnicblev2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * Diálogo para cambiar el nombre del vehículo "num_vehiculo" (0 a 7) de la lista
 * "nom_vehiculo". Al aceptar entrega el texto a MainActivity.Fun_AjusteVehiculo.
 */
public class MyDialogFragmentSettingsVehicle extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int num_vehiculo = getArguments().getInt("num_vehiculo");
		final EditText nombre = new EditText(getActivity());
		nombre.setSingleLine();
		// An index outside nom_vehiculo throws here.
		nombre.setText(getArguments().getStringArray("nom_vehiculo")[num_vehiculo]);
		// The title gets num_vehiculo + 1, so index 2 is shown as vehicle 3.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.tit_vehiculo, num_vehiculo + 1))
				.setView(nombre)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((MainActivity) getActivity()).Fun_AjusteVehiculo(nombre.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
