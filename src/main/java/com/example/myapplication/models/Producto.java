/*
 * Plain data holder for one store product: the no-argument constructor leaves numbers at 0 and
 * strings at null, and each setter stores its value as given. Every field is a primitive or a
 * String, so default Java serialization can copy the whole object when it is put in an Intent or
 * Bundle. Three predicates read the stored fields: tieneImagen, tieneStock and esDeSucursal.
 */
package com.example.myapplication.models;

import java.io.Serializable;

/**
 * Producto de la tienda de una sucursal, tal como lo devuelve listado-productos.php. Viaja entre
 * pantallas como extra "producto" y se guarda dentro del carrito.
 */
public class Producto implements Serializable {
    /**
     * CarritoCompras matches cart items by this id, so two products with the same id merge into
     * one item.
     */
    private int id;
    private String nombre;
    private String descripcion;
    private double precio;
    /**
     * Stored apart from precio and never recomputed here: setPrecio leaves it unchanged, so the
     * two can differ.
     */
    private String precio_formateado;
    /**
     * Upper bound for CarritoCompras.agregarProducto, which caps a merged quantity against it with
     * Math.min.
     */
    private int stock;
    private String estado_stock;
    private String estado_stock_texto;
    private int id_sucursal;
    private String sucursal_nombre;
    private String url_foto;
    private String categoria;

    public Producto() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public double getPrecio() {
        return precio;
    }

    public void setPrecio(double precio) {
        this.precio = precio;
    }

    public String getPrecio_formateado() {
        return precio_formateado;
    }

    public void setPrecio_formateado(String precio_formateado) {
        this.precio_formateado = precio_formateado;
    }

    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public void setEstado_stock(String estado_stock) {
        this.estado_stock = estado_stock;
    }

    public String getEstado_stock_texto() {
        return estado_stock_texto;
    }

    public void setEstado_stock_texto(String estado_stock_texto) {
        this.estado_stock_texto = estado_stock_texto;
    }

    public int getId_sucursal() {
        return id_sucursal;
    }

    public void setId_sucursal(int id_sucursal) {
        this.id_sucursal = id_sucursal;
    }

    public String getSucursal_nombre() {
        return sucursal_nombre;
    }

    public void setSucursal_nombre(String sucursal_nombre) {
        this.sucursal_nombre = sucursal_nombre;
    }

    public String getUrl_foto() {
        return url_foto;
    }

    public void setUrl_foto(String url_foto) {
        this.url_foto = url_foto;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    /**
     * Hay imagen si url_foto tiene texto además de espacios.
     */
    public boolean tieneImagen() {
        return url_foto != null && !url_foto.trim().isEmpty();
    }

    /**
     * Hay stock si queda al menos una unidad.
     */
    public boolean tieneStock() {
        // A negative stock also counts as none; 1 is the smallest stock that gives true.
        return stock > 0;
    }

    public boolean esDeSucursal(int idSucursal) {
        // After the no-argument constructor id_sucursal is 0, which equals the idSucursal of a
        // cleared CarritoCompras.
        return id_sucursal == idSucursal;
    }
}
