/*
 * Tests the sign-up screen from photo to server. MediaStoreDelDispositivo is registered under the
 * media store's authority and answers its call by handing back a file Uri for the given path.
 * formulario grants the camera and storage permissions, stores a phone number in Registry and
 * fills the name fields, and tomaFoto plays the camera by writing a JPEG to the path the capture
 * intent names and returning RESULT_OK. The tests cover what the server gets on sign-up, email
 * validation, how AjustaImagen scales photos, and a photo that survives recreation while the
 * server is down.
 */
package com.altarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.altarix.clases.Registry;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RegistroActivityTest extends BaseTest {
    /** The device's media store: it scans the file the camera will write and gives back its Uri. */
    public static class MediaStoreDelDispositivo extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle escaneado = new Bundle();
            escaneado.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return escaneado;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider started, so Robolectric can register it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private ActivityController<RegistroActivity> formulario(String email) {
        // Registering under MediaStore.AUTHORITY routes the activity's media store calls to this
        // provider.
        Robolectric.setupContentProvider(MediaStoreDelDispositivo.class, MediaStore.AUTHORITY);
        // Granting the permissions up front keeps the activity from stopping at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Registry registro = new Registry(app);
        // OpenToWrite has to come before getEditor; commit writes the phone number at once, so it
        // is there before the activity reads it and is later expected in the sign-up data.
        registro.OpenToWrite();
        registro.getEditor().putString("celular", "9990001111").commit();
        ActivityController<RegistroActivity> controlador = Robolectric.buildActivity(RegistroActivity.class).setup();
        RegistroActivity registroActivity = controlador.get();
        ((EditText) registroActivity.findViewById(R.id.edtNombre)).setText("Carla");
        ((EditText) registroActivity.findViewById(R.id.edtApePaterno)).setText("Mena");
        ((EditText) registroActivity.findViewById(R.id.edtApeMaterno)).setText("Ruiz");
        ((EditText) registroActivity.findViewById(R.id.edtEmail)).setText(email);
        return controlador;
    }

    /** The camera writes a photo of the given size where it was told to, and answers OK. */
    private File tomaFoto(RegistroActivity registro, int ancho, int alto) throws Exception {
        registro.findViewById(R.id.btnBuscarImagen).performClick();
        Intent camara = shadowOf(registro).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camara.getAction());
        // The file path is taken from EXTRA_OUTPUT, so the photo lands exactly where the activity
        // asked the camera to write.
        File foto = new File(((Uri) camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // An RGB type is used because ImageIO's JPEG writer cannot encode images with an alpha
        // channel.
        ImageIO.write(new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB), "jpg", foto);
        // The result is delivered with null data, so the activity has to rely on the path it chose
        // itself.
        shadowOf(registro).receiveResult(camara, Activity.RESULT_OK, null);
        return foto;
    }

    @Test
    public void registraConFotoYPasaAEnProceso() throws Exception {
        RegistroActivity registro = formulario("carla@correo.mx").get();
        File foto = tomaFoto(registro, 1600, 1200);
        assertEquals(foto.getPath(), ((EditText) registro.findViewById(R.id.edtIFE)).getText().toString());

        shadowOf(registro).clickMenuItem(R.id.UserRegistrar);
        assertEquals(EnProcesoActivity.class.getName(), siguiente(registro).getComponent().getClassName());
        assertEquals("9990001111", servidor.ultimoRegistro.get("celular"));
        assertEquals("Carla", servidor.ultimoRegistro.get("nombre"));
        assertEquals("carla@correo.mx", servidor.ultimoRegistro.get("email"));
        // The image is expected under the name ife.jpg, not under the camera file's own name.
        assertEquals("ife.jpg", servidor.ultimoRegistro.get("imagenes"));
        // Client id 3 and estatus P are expected in the preferences once the server accepts the
        // sign-up.
        assertEquals(3, preferencias().getInt("idcliente", 0));
        assertEquals("P", preferencias().getString("estatus", ""));
    }

    @Test
    public void correoInvalidoMarcaElCampo() throws Exception {
        // "carla@" has no domain; the photo is still taken so that only the email check can block
        // the request.
        RegistroActivity registro = formulario("carla@").get();
        tomaFoto(registro, 100, 100);
        shadowOf(registro).clickMenuItem(R.id.UserRegistrar);
        assertNotNull(((EditText) registro.findViewById(R.id.edtEmail)).getError());
        // The pause gives a request sent by mistake time to arrive, so the absence of an email key
        // shows that none reached the server.
        Thread.sleep(300);
        assertFalse(servidor.ultimoRegistro.containsKey("email"));
    }

    /** Landscape photos are limited by 800 of width, portrait and square ones by 480 of height. */
    @Test
    public void ajustaLaFotoSegunSuOrientacion() throws Exception {
        RegistroActivity registro = formulario("carla@correo.mx").get();
        // AjustaImagen is private, so it is called by reflection; the test reads the size back
        // from the same path, which means the method rewrites the file in place.
        Method ajusta = RegistroActivity.class.getDeclaredMethod("AjustaImagen", String.class);
        ajusta.setAccessible(true);
        // Each row holds source width, source height, expected width and expected height.
        // 1600x1200 scales by 800/1600 to 800x600; 1200x1600 by 480/1600 to 360x480; 1000x1000 by
        // 480/1000 to 480x480; 640x400 is already within 800 and stays as it is; 400x640 scales by
        // 480/640 to 300x480.
        int[][] casos = {{1600, 1200, 800, 600}, {1200, 1600, 360, 480}, {1000, 1000, 480, 480}, {640, 400, 640, 400}, {400, 640, 300, 480}};
        for (int[] caso : casos) {
            File foto = File.createTempFile("foto", ".jpg");
            ImageIO.write(new BufferedImage(caso[0], caso[1], BufferedImage.TYPE_INT_RGB), "jpg", foto);
            ajusta.invoke(registro, foto.getPath());
            BitmapFactory.Options medidas = new BitmapFactory.Options();
            // inJustDecodeBounds makes decodeFile read only the image size, without decoding
            // pixels.
            medidas.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(foto.getPath(), medidas);
            // the final scale rounds down, so a side may come out one pixel short
            assertEquals(caso[0] + "x" + caso[1], caso[2], medidas.outWidth, 1);
            assertEquals(caso[0] + "x" + caso[1], caso[3], medidas.outHeight, 1);
        }
    }

    @Test
    public void laFotoSobreviveALaRecreacionYSinServidorVuelveElFormulario() throws Exception {
        ActivityController<RegistroActivity> controlador = formulario("carla@correo.mx");
        // The capture intent is kept from before the recreation, so its EXTRA_OUTPUT still names
        // the file the old instance chose.
        controlador.get().findViewById(R.id.btnBuscarImagen).performClick();
        Intent camara = shadowOf(controlador.get()).getNextStartedActivity();
        // the system recreates the screen while the camera is open
        RegistroActivity registro = controlador.recreate().get();
        File foto = new File(((Uri) camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "jpg", foto);
        shadowOf(registro).receiveResult(camara, Activity.RESULT_OK, null);
        assertEquals(foto.getPath(), ((EditText) registro.findViewById(R.id.edtIFE)).getText().toString());

        // With the server stopped the sign-up cannot go through, and the form has to come back
        // with the error toast.
        servidor.detiene();
        shadowOf(registro).clickMenuItem(R.id.UserRegistrar);
        // The scroll view turning visible again is the sign that the form returned after the
        // failure.
        espera(() -> registro.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE);
        assertEquals("No se pudo registrar su información debido a un problema en la comunicación, inténtelo más tarde.",
                ShadowToast.getTextOfLatestToast());
    }
}
