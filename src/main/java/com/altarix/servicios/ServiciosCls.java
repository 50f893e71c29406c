/*
 * Holds one service row for the history list; the constructor sets every field at once,
 * ServiciosAdapter reads the fields to fill a row, and each field also has a setter.
 */
package com.altarix.servicios;

public class ServiciosCls{
    int idservicio;
    String taxista;
    /**
     * Photo file name appended to the driver image URL prefix; null or empty makes the row show
     * the default person icon.
     */
    String foto_taxista;
    /**
     * ServiciosAdapter formats this with Utilerias.getMomentoByLong only when it is above 0, so 0
     * or a negative value shows an empty date.
     */
    long fecha_servicio;
    String auto;
    String placas;
    double calificacion;
    /**
     * Compared with the Database status codes through equalsIgnoreCase, so it must not be null
     * when the row is shown.
     */
    String estatus;

    public ServiciosCls(int idservicio, String taxista, String foto_taxista,long fecha_servicio, String auto, String placas,double calificacion,String estatus){
             this.idservicio=idservicio;
             this.taxista=taxista;
             this.foto_taxista=foto_taxista;
             this.fecha_servicio=fecha_servicio;
             this.auto=auto;
             this.placas=placas;
             this.calificacion=calificacion;
             this.estatus=estatus;
    }

    public int getIdservicio() {
        return idservicio;
    }

    public void setIdservicio(int idservicio) {
        this.idservicio = idservicio;
    }

    public String getTaxista() {
        return taxista;
    }

    public void setTaxista(String taxista) {
        this.taxista = taxista;
    }

    public String getFoto_taxista() {
        return foto_taxista;
    }

    public void setFoto_taxista(String foto_taxista) {
        this.foto_taxista = foto_taxista;
    }

    public long getFecha_servicio() {
        return fecha_servicio;
    }

    public void setFecha_servicio(long fecha_servicio) {
        this.fecha_servicio = fecha_servicio;
    }

    public String getAuto() {
        return auto;
    }

    public void setAuto(String auto) {
        this.auto = auto;
    }

    public String getPlacas() {
        return placas;
    }

    public void setPlacas(String placas) {
        this.placas = placas;
    }

    public double getCalificacion() {
        return calificacion;
    }

    public void setCalificacion(double calificacion) {
        this.calificacion = calificacion;
    }

    public String getEstatus() {
        return estatus;
    }

    public void setEstatus(String estatus) {
        this.estatus = estatus;
    }
}
