/*
 * Callbacks a reader thread uses to hand over each received package and report disconnection.
 */
package com.selteria.clases;

public interface ISocketListener {
    void onPaqueteLeido(String paquete);

    void onSocketListenerDisconnect();
}
