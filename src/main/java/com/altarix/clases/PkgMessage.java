/*
 * Carries one message between a sender and a receiver, each named by a numeric id and a type
 * string, plus a state and a value string. It is built either from its six fields or by parsing a
 * JSON string. toJSON writes the same six keys the parsing constructor reads, so the output of a
 * message with no null fields parses back to the same values.
 */
package com.altarix.clases;

import org.json.JSONException;
import org.json.JSONObject;

public class PkgMessage {
    int idObjetoSender;
    String tipoObjetoSender;
    int idObjetoReceiver;
    String tipoObjetoReceiver;
    String estado;
    String valor;

    public PkgMessage(int idObjetoSender,String tipoObjetoSender,int idObjetoReceiver,String tipoObjetoReceiver,String estado,String valor){
        this.idObjetoSender=idObjetoSender;
        this.tipoObjetoSender=tipoObjetoSender;
        this.idObjetoReceiver=idObjetoReceiver;
        this.tipoObjetoReceiver=tipoObjetoReceiver;
        this.estado=estado;
        this.valor=valor;
    }

    public PkgMessage(String info){
        JSONObject lvJSON;
        // A parse failure is only printed: fields read before the failing key keep their values
        // and the rest stay 0 or null, e.g. input lacking "Estado" sets both ids and types but
        // leaves estado and valor null.
        try {
            lvJSON = new JSONObject(info);
            setIdObjetoSender(lvJSON.getInt("IdObjetoSender"));
            setTipoObjetoSender(lvJSON.getString("TipoObjetoSender"));
            setIdObjetoReceiver(lvJSON.getInt("IdObjetoReceiver"));
            setTipoObjetoReceiver(lvJSON.getString("TipoObjetoReceiver"));
            setEstado(lvJSON.getString("Estado"));
            setValor(lvJSON.getString("Valor"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getIdObjetoSender() {
        return idObjetoSender;
    }

    public void setIdObjetoSender(int idObjetoSender) {
        this.idObjetoSender = idObjetoSender;
    }

    public String getTipoObjetoSender() {
        return tipoObjetoSender;
    }

    public void setTipoObjetoSender(String tipoObjetoSender) {
        this.tipoObjetoSender = tipoObjetoSender;
    }

    public int getIdObjetoReceiver() {
        return idObjetoReceiver;
    }

    public void setIdObjetoReceiver(int idObjetoReceiver) {
        this.idObjetoReceiver = idObjetoReceiver;
    }

    public String getTipoObjetoReceiver() {
        return tipoObjetoReceiver;
    }

    public void setTipoObjetoReceiver(String tipoObjetoReceiver) {
        this.tipoObjetoReceiver = tipoObjetoReceiver;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String toJSON(){
        // In org.json, putting a null value removes the key, so a null type, state or value is
        // left out of the output, and the parsing constructor would then fail on that key.
        JSONObject lvJSON = new JSONObject();
        String result="";
        try {
            lvJSON.put("IdObjetoSender",getIdObjetoSender());
            lvJSON.put("TipoObjetoSender", getTipoObjetoSender());
            lvJSON.put("IdObjetoReceiver",getIdObjetoReceiver());
            lvJSON.put("TipoObjetoReceiver", getTipoObjetoReceiver());
            lvJSON.put("Estado", getEstado());
            lvJSON.put("Valor",getValor());

            result=lvJSON.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Returns an empty string when serialization threw.
        return  result;
    }
}
