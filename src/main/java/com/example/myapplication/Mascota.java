/*
 * Mutable record of one pet, filled after construction: the no-argument constructor leaves numbers
 * at 0 and strings at null, and each setter stores its value unchanged, with no check.
 */
package com.example.myapplication;

/**
 * Mascota del cliente, tal como la devuelve el historial de internaciones
 */
public class Mascota {
    private int id;
    private String nombre;
    private String especie;
    private String raza;
    /**
     * Stored as text exactly as given; nothing here parses or checks the date format.
     */
    private String fechaNacimiento;
    private String sexo;
    /**
     * Kept with no unit or range check; 0.0 is also the value when setPeso is never called.
     */
    private double peso;
    private String urlFoto;
    private int totalInternaciones;
    private String ultimaInternacion;

    public Mascota() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setEspecie(String especie) {
        this.especie = especie;
    }

    public void setRaza(String raza) {
        this.raza = raza;
    }

    public void setFechaNacimiento(String fechaNacimiento) {
        this.fechaNacimiento = fechaNacimiento;
    }

    public void setSexo(String sexo) {
        this.sexo = sexo;
    }

    public void setPeso(double peso) {
        this.peso = peso;
    }

    public void setUrlFoto(String urlFoto) {
        this.urlFoto = urlFoto;
    }

    public void setTotalInternaciones(int totalInternaciones) {
        this.totalInternaciones = totalInternaciones;
    }

    public void setUltimaInternacion(String ultimaInternacion) {
        this.ultimaInternacion = ultimaInternacion;
    }
}
