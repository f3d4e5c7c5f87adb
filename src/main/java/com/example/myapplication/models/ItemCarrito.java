package com.example.myapplication.models;

/**
 * Un producto del carrito con la cantidad elegida.
 */
public class ItemCarrito {
    private Producto producto;
    private int cantidad;

    public ItemCarrito(Producto producto, int cantidad) {
        this.producto = producto;
        this.cantidad = cantidad;
    }

    public Producto getProducto() {
        return producto;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }

    /**
     * Precio del producto por la cantidad.
     */
    public double getSubtotal() {
        return producto.getPrecio() * cantidad;
    }

    /**
     * Mismo formato que precio_formateado, sin decimales: 3 x 450.0 da "$1.350".
     */
    public String getSubtotalFormateado() {
        return formatearDinero(getSubtotal());
    }

    /**
     * Monto sin decimales con punto de miles, como precio_formateado: 62400.0 da "$62.400".
     */
    static String formatearDinero(double monto) {
        return "$" + String.format("%.0f", monto).replaceAll("(\\d)(?=(\\d{3})+(?!\\d))", "$1.");
    }

    /**
     * Se puede sumar una unidad mientras la cantidad no llegue al stock.
     */
    public boolean puedeAumentarCantidad(int stockDisponible) {
        return cantidad < stockDisponible;
    }
}
