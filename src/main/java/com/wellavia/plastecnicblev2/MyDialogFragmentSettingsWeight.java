package com.wellavia.plastecnicblev2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

/**
 * Diálogo para cambiar un peso máximo: "id_ajuste" 0 bruto, 1 eje 1, 2 eje 2, y "peso_mod" el
 * máximo actual. Al aceptar llama a MainActivity.Fun_Ajustes; un texto vacío o no numérico no
 * cambia nada.
 */
public class MyDialogFragmentSettingsWeight extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int id_ajuste = getArguments().getInt("id_ajuste");
		final EditText peso = new EditText(getActivity());
		peso.setInputType(InputType.TYPE_CLASS_NUMBER);
		peso.setText(String.valueOf(getArguments().getInt("peso_mod")));
		return new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getStringArray(R.array.tit_ajustes)[id_ajuste])
				.setView(peso)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							((MainActivity) getActivity()).Fun_Ajustes(Integer.parseInt(peso.getText().toString()), id_ajuste);
						} catch (NumberFormatException e) {
							// vacío o no numérico: se deja el máximo como estaba
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
