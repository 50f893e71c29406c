/*
 * Callback that receives each incoming package as JSON text after it has been stored.
 */
package com.selteria.clases;

public interface ISocketPackage {
    void onNewPackageReceiver(String paquete);
}
