// Stand-in for the veterinary clinic's API server, written for the app's tests and local runs:
// the shop (products and stock per branch, sales, purchases, cancellations).
package com.example.stubs;

import static com.example.stubs.ApiServer.d;
import static com.example.stubs.ApiServer.i;
import static com.example.stubs.ApiServer.ok;
import static com.example.stubs.ApiServer.s;

import com.example.stubs.ApiServer.Fail;
import com.example.stubs.ApiServer.Req;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The shop: catalogue by branch, checkout, the client's purchases and their cancellation. */
final class Tienda {
    /** A 1 x 1 PNG: the first product's photo. */
    private static final String FOTO = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=";

    private final ApiServer db;

    Tienda(ApiServer db) {
        this.db = db;
        // Served like an uploaded image, so url_foto is a path relative to the API's base URL.
        JsonObject primero = db.byId("productos", 1);
        primero.addProperty("url_foto", "imagenes/" + db.putImage("producto", "image/png", Base64.getDecoder().decode(FOTO)));
        db.on("cliente/productos/listado-productos.php", true, this::listado);
        db.on("cliente/productos/venta.php", true, this::venta);
        db.on("cliente/productos/compras.php", true, this::compras);
        db.on("cliente/productos/cancelar_pedido.php", true, this::cancelar);
    }

    /** The product's stock at the branch; -1 when the branch does not sell it. */
    private static int stock(JsonObject producto, int sucursal) {
        JsonObject stock = producto.getAsJsonObject("stock");
        String key = String.valueOf(sucursal);
        return stock.has(key) ? stock.get(key).getAsInt() : -1;
    }

    private static void setStock(JsonObject producto, int sucursal, int cantidad) {
        producto.getAsJsonObject("stock").addProperty(String.valueOf(sucursal), cantidad);
    }

    /** GET: each branch with the products it sells and their stock there. */
    private JsonObject listado(Req r) {
        JsonArray sucursales = new JsonArray();
        for (JsonObject suc : db.t("sucursales")) {
            JsonArray productos = new JsonArray();
            for (JsonObject p : db.t("productos")) {
                int stock = stock(p, i(suc, "id"));
                if (stock < 0) {
                    continue;
                }
                JsonObject o = new JsonObject();
                o.add("id", p.get("id"));
                o.addProperty("nombre", s(p, "nombre"));
                o.addProperty("descripcion", s(p, "descripcion"));
                o.addProperty("precio", d(p, "precio"));
                o.addProperty("precio_formateado", ApiServer.dinero(d(p, "precio")));
                o.addProperty("stock", stock);
                o.addProperty("estado_stock", stock == 0 ? "sin_stock" : stock <= 5 ? "stock_bajo" : "disponible");
                o.addProperty("estado_stock_texto", stock == 0 ? "Sin stock" : stock == 1 ? "Última unidad"
                        : stock <= 5 ? "Últimas " + stock + " unidades" : "Disponible");
                o.addProperty("url_foto", s(p, "url_foto"));
                productos.add(o);
            }
            if (productos.size() > 0) {
                JsonObject sucursal = new JsonObject();
                sucursal.add("id", suc.get("id"));
                sucursal.addProperty("nombre", s(suc, "nombre"));
                JsonObject grupo = new JsonObject();
                grupo.add("sucursal", sucursal);
                grupo.add("productos", productos);
                sucursales.add(grupo);
            }
        }
        JsonObject res = ok(null);
        res.add("productos_por_sucursal", sucursales);
        return res;
    }

    /**
     * POST, a JSON array [{id, cantidad, id_sucursal}] of one branch: takes the stock and stores
     * a pending purchase. Refused with 409 when a quantity is over the stock, 400/404 for bad items.
     */
    private JsonObject venta(Req r) {
        JsonElement body = r.jsonElement();
        if (!body.isJsonArray() || body.getAsJsonArray().size() == 0) {
            throw new Fail(400, "El carrito está vacío");
        }
        int sucursal = 0;
        Map<Integer, Integer> cantidades = new LinkedHashMap<>();
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject item = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            JsonObject p = db.byId("productos", i(item, "id"));
            int suc = i(item, "id_sucursal");
            if (p == null || stock(p, suc) < 0) {
                throw new Fail(404, "Producto no encontrado en la sucursal");
            }
            if (sucursal != 0 && suc != sucursal) {
                throw new Fail(400, "Todos los productos deben ser de la misma sucursal");
            }
            sucursal = suc;
            if (i(item, "cantidad") < 1) {
                throw new Fail(400, "Cantidad inválida para " + s(p, "nombre"));
            }
            cantidades.merge(i(p, "id"), i(item, "cantidad"), Integer::sum);
        }
        for (Map.Entry<Integer, Integer> c : cantidades.entrySet()) {
            JsonObject p = db.byId("productos", c.getKey());
            if (c.getValue() > stock(p, sucursal)) {
                throw new Fail(409, "Stock insuficiente para " + s(p, "nombre") + ": quedan " + stock(p, sucursal) + " unidades");
            }
        }
        JsonArray productos = new JsonArray();
        double total = 0;
        for (Map.Entry<Integer, Integer> c : cantidades.entrySet()) {
            JsonObject p = db.byId("productos", c.getKey());
            setStock(p, sucursal, stock(p, sucursal) - c.getValue());
            JsonObject linea = new JsonObject();
            linea.add("id_producto", p.get("id"));
            linea.addProperty("nombre", s(p, "nombre"));
            linea.addProperty("cantidad", c.getValue());
            linea.addProperty("precio_unitario", d(p, "precio"));
            productos.add(linea);
            total += d(p, "precio") * c.getValue();
        }
        JsonObject compra = new JsonObject();
        compra.addProperty("id_cliente", r.cliente);
        compra.addProperty("id_sucursal", sucursal);
        compra.addProperty("fecha_venta", ApiServer.ahora());
        compra.addProperty("estado", "pendiente");
        compra.add("productos", productos);
        db.insert("compras", compra);
        compra.addProperty("numero_factura", String.format("F0001-%08d", i(compra, "id")));
        JsonObject venta = new JsonObject();
        venta.add("id", compra.get("id"));
        venta.addProperty("numero_factura", s(compra, "numero_factura"));
        venta.addProperty("total", total);
        venta.addProperty("total_formateado", ApiServer.dinero(total));
        venta.addProperty("estado", "pendiente");
        venta.addProperty("fecha_venta", s(compra, "fecha_venta"));
        JsonObject res = ok("Compra realizada exitosamente");
        res.addProperty("success", true);
        res.add("venta", venta);
        return res;
    }

    /** GET: the client's purchases, latest first, cancelled ones included, each with its products. */
    private JsonObject compras(Req r) {
        List<JsonObject> propias = new ArrayList<>();
        for (JsonObject c : db.t("compras")) {
            if (i(c, "id_cliente") == r.cliente) {
                propias.add(c);
            }
        }
        propias.sort(Comparator.comparing((JsonObject c) -> s(c, "fecha_venta")).thenComparing(c -> i(c, "id")).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : propias) {
            JsonArray productos = new JsonArray();
            double total = 0;
            for (JsonElement e : c.getAsJsonArray("productos")) {
                JsonObject linea = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.add("id", linea.get("id_producto"));
                o.addProperty("nombre", s(linea, "nombre"));
                o.addProperty("cantidad", i(linea, "cantidad"));
                o.addProperty("precio_unitario", d(linea, "precio_unitario"));
                o.addProperty("subtotal", i(linea, "cantidad") * d(linea, "precio_unitario"));
                productos.add(o);
                total += i(linea, "cantidad") * d(linea, "precio_unitario");
            }
            JsonObject o = new JsonObject();
            o.add("id", c.get("id"));
            o.addProperty("numero_factura", s(c, "numero_factura"));
            o.addProperty("total", total);
            o.addProperty("total_formateado", ApiServer.dinero(total));
            o.addProperty("estado", s(c, "estado"));
            o.addProperty("sucursal_nombre", s(db.byId("sucursales", i(c, "id_sucursal")), "nombre"));
            o.addProperty("fecha_venta", s(c, "fecha_venta"));
            o.add("productos", productos);
            out.add(o);
        }
        JsonObject res = ok(null);
        res.add("compras", ApiServer.array(out));
        return res;
    }

    /** POST ?id=N {id, pedido_id, venta_id}: a pending purchase becomes cancelled and its stock returns. */
    private JsonObject cancelar(Req r) {
        JsonObject b = r.json();
        int id = r.q("id") > 0 ? r.q("id") : i(b, "id");
        JsonObject c = db.byId("compras", id);
        if (c == null || i(c, "id_cliente") != r.cliente) {
            throw new Fail(200, "Pedido no encontrado");
        }
        if (!s(c, "estado").equals("pendiente")) {
            throw new Fail(200, "El pedido no se puede cancelar: su estado es " + s(c, "estado"));
        }
        for (JsonElement e : c.getAsJsonArray("productos")) {
            JsonObject linea = e.getAsJsonObject();
            JsonObject p = db.byId("productos", i(linea, "id_producto"));
            if (p != null) {
                setStock(p, i(c, "id_sucursal"), Math.max(stock(p, i(c, "id_sucursal")), 0) + i(linea, "cantidad"));
            }
        }
        c.addProperty("estado", "cancelado");
        JsonObject res = ok("Pedido cancelado exitosamente");
        res.addProperty("success", true);
        res.addProperty("message", "Pedido cancelado exitosamente");
        return res;
    }
}
