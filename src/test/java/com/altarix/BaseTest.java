package com.altarix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import servidor.ServidorTaxi;

/** The stand-in server around each test, the device's part, and waiting for the app's threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class BaseTest {
    protected ServidorTaxi servidor;
    protected Application app;

    @Before
    public void arranca() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        campo(Class.forName("com.syrelio.database.DatabaseManager"), null, "instance", null);
        servidor = new ServidorTaxi(Paths.get("stubs/servidor"));
        servidor.inicia();
    }

    @After
    public void detiene() {
        servidor.detiene();
    }

    /** Runs the main looper, moving its clock on, until the condition holds (10 s at most). */
    protected static void espera(BooleanSupplier condicion) throws InterruptedException {
        long limite = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite)
                throw new AssertionError("no se cumplio a tiempo");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    protected boolean recibio(String estado) {
        synchronized (servidor.recibidos) {
            for (String linea : servidor.recibidos)
                if (linea.contains("\"Estado\":\"" + estado + "\""))
                    return true;
        }
        return false;
    }

    /** Reads (valor == null and obj given) or writes a private field. */
    @SuppressWarnings("unchecked")
    protected static <T> T campo(Class<?> clase, Object obj, String nombre, Object valor) throws Exception {
        Field f = clase.getDeclaredField(nombre);
        f.setAccessible(true);
        if (obj == null || valor != null)
            f.set(obj, valor);
        return (T) f.get(obj);
    }
}
