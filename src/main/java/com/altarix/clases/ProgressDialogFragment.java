package com.altarix.clases;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Non-cancelable dialog with a spinning progress indicator, shown while a request is running.
 */
public class ProgressDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        ProgressDialog dialogo = new ProgressDialog(getActivity());
        dialogo.setIndeterminate(true);
        dialogo.setMessage("Espere un momento...");
        return dialogo;
    }
}
