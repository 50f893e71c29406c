/*
 * Callbacks a sender thread uses to confirm each written package by id and to report that it
 * stopped.
 */
package com.selteria.clases;

public interface ISocketSender {
    void onPaqueteEnviado(long id);

    void onSocketSenderDisconnect();
}
