/*
 * Runs on its own thread, reading the socket's input line by line and passing each line to the
 * listener. At end of stream or on a read error it reports the disconnection.
 */
package com.selteria.clases;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class SocketListener extends Thread {
    private Socket socket;
    private ISocketListener listener;

    public SocketListener(Socket aSocket, ISocketListener v_listener) {
        this.socket = aSocket;
        this.listener = v_listener;
    }

    @Override
    public void run() {
        try {
            BufferedReader mIn = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
            String paquete;
            while ((paquete = mIn.readLine()) != null) {
                this.listener.onPaqueteLeido(paquete);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("Se desconecto el objeto Listener del server TCP ");
        // This is reached on both exits, a normal end of stream or a caught IOException.
        this.listener.onSocketListenerDisconnect();
    }
}
