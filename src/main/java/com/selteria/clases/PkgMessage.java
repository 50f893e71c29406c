/*
 * Holds one protocol message and converts it to and from a JSON object string. The message has a
 * sender id and type, a receiver id and type, a state, a value and a numeric id. It is built
 * either from its fields or by parsing JSON with the keys IdObjetoSender, TipoObjetoSender,
 * IdObjetoReceiver, TipoObjetoReceiver, Estado, Valor and an optional id. toJSON writes the same
 * keys, so the output of a fully filled message parses back into the same fields.
 */
package com.selteria.clases;

import org.json.JSONException;
import org.json.JSONObject;

public class PkgMessage {
    /**
     * Zero unless set; the TCP client replaces it with the id returned when the package is stored
     * in a local table.
     */
    long id;
    int idObjetoSender;
    String tipoObjetoSender;
    int idObjetoReceiver;
    String tipoObjetoReceiver;
    String estado;
    String valor;

    /**
     * Leaves id at its default of 0, which toJSON still writes out.
     */
    public PkgMessage(int idObjetoSender, String tipoObjetoSender, int idObjetoReceiver, String tipoObjetoReceiver, String estado, String valor) {
        this.idObjetoSender = idObjetoSender;
        this.tipoObjetoSender = tipoObjetoSender;
        this.idObjetoReceiver = idObjetoReceiver;
        this.tipoObjetoReceiver = tipoObjetoReceiver;
        this.estado = estado;
        this.valor = valor;
    }

    public PkgMessage(int idObjetoSender, String tipoObjetoSender, int idObjetoReceiver, String tipoObjetoReceiver, String estado, String valor, long id) {
        this.idObjetoSender = idObjetoSender;
        this.tipoObjetoSender = tipoObjetoSender;
        this.idObjetoReceiver = idObjetoReceiver;
        this.tipoObjetoReceiver = tipoObjetoReceiver;
        this.estado = estado;
        this.valor = valor;
        this.id = id;
    }

    /**
     * Parses info as a JSON object. A missing key, a wrong type or malformed text raises
     * JSONException, which is only printed. The fields read before the failure stay set and the
     * rest keep their defaults of 0 or null. Example: {"IdObjetoSender":5} sets idObjetoSender to
     * 5, then fails on TipoObjetoSender, leaving estado and valor null.
     */
    public PkgMessage(String info) {
        try {
            JSONObject obj = new JSONObject(info);
            setIdObjetoSender(obj.getInt("IdObjetoSender"));
            setTipoObjetoSender(obj.getString("TipoObjetoSender"));
            setIdObjetoReceiver(obj.getInt("IdObjetoReceiver"));
            setTipoObjetoReceiver(obj.getString("TipoObjetoReceiver"));
            setEstado(obj.getString("Estado"));
            setValor(obj.getString("Valor"));
            // An absent id means the message has not been stored yet, and 0 marks that.
            if (obj.has("id")) {
                this.id = obj.getLong("id");
            } else {
                this.id = 0L;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getIdObjetoSender() {
        return this.idObjetoSender;
    }

    public void setIdObjetoSender(int idObjetoSender) {
        this.idObjetoSender = idObjetoSender;
    }

    public String getTipoObjetoSender() {
        return this.tipoObjetoSender;
    }

    public void setTipoObjetoSender(String tipoObjetoSender) {
        this.tipoObjetoSender = tipoObjetoSender;
    }

    public int getIdObjetoReceiver() {
        return this.idObjetoReceiver;
    }

    public void setIdObjetoReceiver(int idObjetoReceiver) {
        this.idObjetoReceiver = idObjetoReceiver;
    }

    public String getTipoObjetoReceiver() {
        return this.tipoObjetoReceiver;
    }

    public void setTipoObjetoReceiver(String tipoObjetoReceiver) {
        this.tipoObjetoReceiver = tipoObjetoReceiver;
    }

    public String getEstado() {
        return this.estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getValor() {
        return this.valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    /**
     * Returns an empty string if a put fails. org.json removes a key when it is put with a null
     * value, so a null field is simply absent from the output.
     */
    public String toJSON() {
        String result = "";
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("IdObjetoSender", getIdObjetoSender());
            jsonObject.put("TipoObjetoSender", getTipoObjetoSender());
            jsonObject.put("IdObjetoReceiver", getIdObjetoReceiver());
            jsonObject.put("TipoObjetoReceiver", getTipoObjetoReceiver());
            jsonObject.put("Estado", getEstado());
            jsonObject.put("Valor", getValor());
            // id is written even when it is 0, so a parsed copy always keeps it.
            jsonObject.put("id", getId());
            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
