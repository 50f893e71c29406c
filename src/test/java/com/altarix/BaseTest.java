/*
 * Before each Robolectric test it grants the phone-state permission, sets a fixed device id,
 * clears DatabaseManager's singleton and starts ServidorTaxi from stubs/servidor. After each test
 * it destroys the bound service, if any, and stops the server. The helpers reach screens the way a
 * user does: store a client in Registry, fill CentralActivity, then wait for the next started
 * screen. espera drives the main looper until a condition holds, and recibio scans the lines the
 * server recorded.
 */
package com.altarix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altarix.clases.Registry;
import com.altarix.servicios.Database;
import com.altarix.servicios.TcpClientTaxiService;
import com.syrelio.database.DatabaseManager;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import servidor.ServidorTaxi;

/** The stand-in server around each test, the device's part, and waiting for the app's threads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BaseTest.GeocoderDelDispositivo.class)
public abstract class BaseTest {
    /** The device's geocoder: every point is at the address the test gives. */
    @Implements(Geocoder.class)
    public static class GeocoderDelDispositivo {
        /**
         * Static, so it is shared by every shadow instance and read on each call; tests set it
         * before a screen asks for an address.
         */
        static List<Address> respuesta = List.of();

        @Implementation
        protected List<Address> getFromLocation(double latitud, double longitud, int maximo) {
            return respuesta;
        }
    }

    protected ServidorTaxi servidor;
    protected Application app;

    @Before
    public void arranca() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device-id lookup gets its permission and a fixed id before any screen reads it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // each test is a new process for the app: DatabaseManager starts empty, as it would there
        Field unico = DatabaseManager.class.getDeclaredField("instance");
        unico.setAccessible(true);
        // Nulling the instance lets the next initializeInstance take this test's database helper;
        // until then getInstance throws.
        unico.set(null, null);
        // The server reads its files from stubs/servidor, a path relative to the working
        // directory.
        servidor = new ServidorTaxi(Paths.get("stubs/servidor"));
        servidor.inicia();
    }

    @After
    public void detiene() {
        // servicio stays null in tests that never call enlaza.
        if (servicio != null)
            servicio.destroy();
        servidor.detiene();
    }

    protected ServiceController<TcpClientTaxiService> servicio;

    /** The host's part of starting the background link: it creates the service and binds screens to it. */
    protected TcpClientTaxiService enlaza() {
        servicio = Robolectric.buildService(TcpClientTaxiService.class).create();
        // Any bindService for this component name receives the binder of the created service, so
        // the screens reach the same instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TcpClientTaxiService.class),
                servicio.get().onBind(null));
        return servicio.get();
    }

    /** The preferences that the screens read through Registry. */
    protected SharedPreferences preferencias() {
        Registry registro = new Registry(app);
        registro.OpenToRead();
        return registro.getReader();
    }

    protected void guardaCliente(int idcliente, String estatus) {
        Registry registro = new Registry(app);
        registro.OpenToWrite();
        // commit writes synchronously, so the values are stored before any screen reads them.
        registro.getEditor().putInt("idcliente", idcliente).putString("estatus", estatus).putString("nombre", "Ana").commit();
    }

    /** CentralActivity with the six fields filled, after tapping btnGetTaxi. */
    protected CentralActivity pideTaxi(String calle) {
        CentralActivity central = Robolectric.buildActivity(CentralActivity.class).setup().get();
        // campos[i] is filled with valores[i]; only the street varies between tests.
        int[] campos = {R.id.edtCalle, R.id.edtNumero, R.id.edtCruzamientos, R.id.edtColonia, R.id.edtReferencia, R.id.edtDestino};
        String[] valores = {calle, "12", "21 y 23", "Centro", "Casa azul", "Aeropuerto"};
        for (int i = 0; i < campos.length; i++)
            ((EditText) central.findViewById(campos[i])).setText(valores[i]);
        central.findViewById(R.id.btnGetTaxi).performClick();
        return central;
    }

    /** The screen started next by this one, once it has been started. */
    protected Intent siguiente(Activity activity) throws InterruptedException {
        // peek leaves the intent queued and get then removes it, so a second call waits for a
        // later start.
        espera(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** CentralActivity's request, then the waiting screen bound to the background link. */
    protected EsperaAsignacionActivity esperaTaxi() throws Exception {
        // Order matters: the client record and the bound service exist before CentralActivity
        // runs. The waiting screen is then built from the intent that CentralActivity started.
        guardaCliente(1, "B");
        enlaza();
        EsperaAsignacionActivity espera = Robolectric.buildActivity(EsperaAsignacionActivity.class, siguiente(pideTaxi("60"))).setup().get();
        // 101 is the same idservicio that CentralActivityTest expects for this request.
        assertEquals("101", ((TextView) espera.findViewById(R.id.txtFolioServicio)).getText().toString());
        espera(() -> espera.findViewById(R.id.pnlTaxi2).getVisibility() == View.VISIBLE);
        return espera;
    }

    /** Location granted, two free taxis in posiciones, and the geocoder's address. */
    protected void preparaUbicacion() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Writes two taxi positions straight to the app's database through its helper.
        new Database(app).getWritableDatabase().execSQL("insert into posiciones (LAT_TAXI, LON_TAXI) values (20.97, -89.62), (20.99, -89.64)");
        Address direccion = new Address(Locale.getDefault());
        direccion.setAddressLine(0, "Calle 60 500");
        direccion.setAddressLine(1, "Centro");
        direccion.setThoroughfare("Calle 60");
        direccion.setFeatureName("500");
        GeocoderDelDispositivo.respuesta = List.of(direccion);
    }

    protected void fijaGps(double latitud, double longitud) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitud);
        fix.setLongitude(longitud);
        // The fix is stamped with the current time before the shadow delivers it to the registered
        // location listeners.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** A private field of the app or a stand-in, which the test cannot see otherwise. */
    protected static Object campoDe(Object obj, String nombre) {
        try {
            // getDeclaredField searches only the object's own class, so a field declared in a
            // superclass is not found and the test fails with AssertionError.
            Field f = obj.getClass().getDeclaredField(nombre);
            f.setAccessible(true);
            return f.get(obj);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected int cuenta(String sql) {
        Cursor c = new Database(app).getReadableDatabase().rawQuery(sql, null);
        // getCount moves over the whole result; a select matching one service returns 1.
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Runs the main looper, moving its clock on, until the condition holds (20 s at most). */
    protected static void espera(BooleanSupplier condicion) throws InterruptedException {
        // The 20-second limit is wall-clock time. Each round moves the looper's clock 100 ms,
        // running what was posted for that span, then sleeps 20 ms so the app's own threads can
        // progress. A condition that already holds returns at once.
        long limite = System.currentTimeMillis() + 20000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite)
                throw new AssertionError("no se cumplio a tiempo");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    protected boolean recibio(String estado) {
        // The list's lock is held while iterating, so lines added under that lock cannot change it
        // mid-loop. For example, recibio("2") matches a line containing "Estado":"2".
        synchronized (servidor.recibidos) {
            for (String linea : servidor.recibidos)
                if (linea.contains("\"Estado\":\"" + estado + "\""))
                    return true;
        }
        return false;
    }
}
