/*
 * Builds a two-button confirm dialog from a title and a message set before it is shown. Either
 * button reports back to the hosting activity through NoticeDialogListener, passing this fragment
 * so the host can tell which dialog answered.
 */
package com.altarix.clases;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Confirmation dialog; its two buttons call back the host activity, which must implement
 * NoticeDialogListener.
 */
public class MessageBoxFragment extends DialogFragment {
    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Both texts default to empty, so a dialog shown without setTitulo or setMensaje has a blank
     * title and message.
     */
    private String titulo = "";
    private String mensaje = "";

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast throws ClassCastException when the host activity does not implement
        // NoticeDialogListener, so the dialog cannot be built in such a host.
        final NoticeDialogListener listener = (NoticeDialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(titulo)
                .setMessage(mensaje)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogPositiveClick(MessageBoxFragment.this);
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(MessageBoxFragment.this);
                    }
                })
                .create();
    }
}
