/*
 * getImei needs the Context given to the constructor. toMd5 is an instance method too but does not
 * use it, and the file copy and time helpers are static.
 */
package com.altarix.clases;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Small helpers shared by the screens: device id, MD5, file copy and dates.
 */
public class Utilerias {
    private Context contexto;

    public Utilerias(Context _contexto) {
        this.contexto = _contexto;
    }

    public String getImei() {
        // getDeviceId needs the READ_PHONE_STATE permission; without it the platform throws
        // SecurityException.
        return ((TelephonyManager) contexto.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    /**
     * MD5 of the text as 32 lowercase hexadecimal digits.
     */
    public String toMd5(String texto) {
        try {
            // getBytes uses the platform's default charset, so non-ASCII text is hashed as those
            // bytes.
            byte[] digest = MessageDigest.getInstance("MD5").digest(texto.getBytes());
            // BigInteger with signum 1 reads the 16 digest bytes as a positive number, and %032x
            // pads with zeros. A digest starting with byte 0x0f therefore gives a string starting
            // with 0f, not f.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void copyFile(String origen, String destino) throws IOException {
        try (InputStream in = new FileInputStream(origen); OutputStream out = new FileOutputStream(destino)) {
            byte[] buffer = new byte[8192];
            int leidos;
            while ((leidos = in.read(buffer)) > 0)
                out.write(buffer, 0, leidos);
        }
    }

    public static String getMomentoByLong(long momento) {
        return new SimpleDateFormat("dd/MM/yyyy hh:mm a").format(new Date(momento));
    }

    public static long getTimeInMilis() {
        return Calendar.getInstance().getTimeInMillis();
    }
}
