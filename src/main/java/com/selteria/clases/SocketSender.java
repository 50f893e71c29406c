/*
 * Runs a thread that writes queued messages to a socket, one JSON line each, in the order they
 * were queued. Callers add to the queue with sendMessage, which wakes the thread. run takes
 * messages one at a time, blocking while the queue is empty, and reports each successful write by
 * id to the listener. A write error or an interrupt ends the loop, and the listener is then told
 * the sender stopped.
 */
package com.selteria.clases;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

public class SocketSender extends Thread {
    private PrintWriter mOut;
    private ISocketSender listener;
    /**
     * FIFO queue shared between the calling threads and the run thread, guarded by this object's
     * monitor on both sides.
     */
    private Vector<PkgMessage> mMessageQueue = new Vector<>();

    public SocketSender(Socket aSocket, ISocketSender v_listener) throws IOException {
        this.listener = v_listener;
        this.mOut = new PrintWriter(aSocket.getOutputStream());
        this.mOut.flush();
    }

    private void Log(String msg) {
        System.out.println(msg);
    }

    /**
     * notify wakes the run thread if it is waiting in getNextMessageFromQueue. Both methods lock
     * this object, so adding and taking never interleave.
     */
    public synchronized void sendMessage(PkgMessage aMessage) {
        Log("Se envia msg: " + aMessage.toJSON());
        this.mMessageQueue.add(aMessage);
        notify();
    }

    private synchronized PkgMessage getNextMessageFromQueue() throws InterruptedException {
        // A loop rather than an if, so a wakeup with nothing queued waits again. wait releases the
        // monitor so sendMessage can add. An interrupt while waiting throws InterruptedException,
        // which ends run.
        while (this.mMessageQueue.size() == 0) {
            wait();
        }
        PkgMessage message = this.mMessageQueue.get(0);
        this.mMessageQueue.removeElementAt(0);
        return message;
    }

    private void sendMessageToClient(PkgMessage aMessage) {
        try {
            this.mOut.println(aMessage.toJSON());
            this.mOut.flush();
            // PrintWriter swallows IO errors, so checkError is how a failed write is detected.
            if (this.mOut.checkError())
                throw new IOException("No se pudo escribir en el socket");
            this.listener.onPaqueteEnviado(aMessage.getId());
            Log("Mensaje enviado al servidor ... ");
        } catch (Exception e) {
            e.printStackTrace();
            Log("Error al enviar msg al cliente: " + aMessage.toJSON());
            // Interrupting its own thread makes run's loop exit at the next check, so the failed
            // message is neither retried nor reported as sent.
            interrupt();
        }
    }

    @Override
    public void run() {
        try {
            while (!isInterrupted()) {
                sendMessageToClient(getNextMessageFromQueue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("Se desconecto el objeto Sender del server TCP ");
        // Reached after both an interrupt and an error, so the listener hears of the stop once per
        // run.
        this.listener.onSocketSenderDisconnect();
    }
}
