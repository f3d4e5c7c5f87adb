package com.example.myapplication.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Carrito de compras con productos de una sola sucursal. La sucursal la fija el primer producto
 * que entra al carrito vacío.
 */
public class CarritoCompras {
    private List<ItemCarrito> items = new ArrayList<>();
    private int idSucursal;
    private String nombreSucursal;

    public CarritoCompras() {
    }

    public List<ItemCarrito> getItems() {
        return items;
    }

    public int getIdSucursal() {
        return idSucursal;
    }

    public String getNombreSucursal() {
        return nombreSucursal;
    }

    public boolean estaVacio() {
        return items.isEmpty();
    }

    /**
     * Un producto que ya está en el carrito suma la cantidad a su ítem, sin pasar del stock. No
     * revisa la sucursal: eso lo hacen las pantallas antes de llamar.
     */
    public void agregarProducto(Producto producto, int cantidad) {
        if (items.isEmpty()) {
            idSucursal = producto.getId_sucursal();
            nombreSucursal = producto.getSucursal_nombre();
        }

        ItemCarrito item = buscarItem(producto.getId());
        if (item != null) {
            item.setCantidad(Math.min(item.getCantidad() + cantidad, producto.getStock()));
        } else {
            items.add(new ItemCarrito(producto, cantidad));
        }
    }

    /**
     * Cambia la cantidad del producto con ese id; si no está, no hace nada.
     */
    public void actualizarCantidad(int idProducto, int cantidad) {
        ItemCarrito item = buscarItem(idProducto);
        if (item != null) {
            item.setCantidad(cantidad);
        }
    }

    public void removerProducto(int idProducto) {
        ItemCarrito item = buscarItem(idProducto);
        if (item != null) {
            items.remove(item);
        }
    }

    public void limpiar() {
        items.clear();
        idSucursal = 0;
        nombreSucursal = null;
    }

    /**
     * Suma de las cantidades de todos los ítems, no la cantidad de ítems.
     */
    public int getCantidadTotalItems() {
        int total = 0;
        for (ItemCarrito item : items) {
            total += item.getCantidad();
        }
        return total;
    }

    public double getTotal() {
        double total = 0;
        for (ItemCarrito item : items) {
            total += item.getSubtotal();
        }
        return total;
    }

    /**
     * Mismo formato que precio_formateado, sin decimales: 1350.0 da "$1.350".
     */
    public String getTotalFormateado() {
        return ItemCarrito.formatearDinero(getTotal());
    }

    private ItemCarrito buscarItem(int idProducto) {
        for (ItemCarrito item : items) {
            if (item.getProducto().getId() == idProducto) {
                return item;
            }
        }
        return null;
    }
}
