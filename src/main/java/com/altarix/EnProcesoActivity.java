package com.altarix;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;

import com.altarix.clases.CustomTypefaceSpan;
import com.altarix.clases.TypefaceHelper;

/**
 * Screen shown while a registration is pending. It only sets up the toolbar and a title in the
 * asset font.
 */
public class EnProcesoActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.enproceso_activity);
        TypefaceHelper.typeface(this);

        //Definimos la barra de herramientas con el style adecuado
        Toolbar actionBar = (Toolbar)findViewById(R.id.toolbar);
        TypefaceHelper.typeface(actionBar);
        setSupportActionBar(actionBar);

        //Vamos a definir la fuente para que se adecue al usuario
        Typeface font = Typeface.createFromAsset(getAssets(), getString(R.string.fuente));

        // Set up the action bar.
        SpannableString mNewTitle = new SpannableString("Registro en proceso");
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        getSupportActionBar().setTitle(mNewTitle);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing in onStop means this screen never survives going to the background. Coming
        // back to the app will not show it again.
        finish();
    }
}
