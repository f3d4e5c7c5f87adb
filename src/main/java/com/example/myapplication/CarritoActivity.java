/*
 * Shows the shopping cart screen, where the user changes item quantities, removes items, empties
 * the cart to switch branch, and submits the purchase. The cart is loaded from the shared
 * CarritoManager into the carrito field, and each inflated row's buttons act on that same
 * instance. Every change follows one order: change carrito in memory, persist it with
 * guardarCarrito, then call actualizarUI, which redraws the whole screen. Checkout turns the items
 * into a JSON array and sends it with ApiClient.procesarVenta. The callback switches to the main
 * thread, then either empties the cart and closes the screen or restores the button so the user
 * can retry.
 */
package com.example.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.example.myapplication.models.CarritoCompras;
import com.example.myapplication.models.ItemCarrito;
import com.example.myapplication.models.Producto;
import com.example.myapplication.utils.CarritoManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class CarritoActivity extends AppCompatActivity {

    private ImageView btnVolver;
    private TextView tvCantidadItems;
    private TextView tvSucursalNombre;
    private TextView tvCambioSucursal;
    private LinearLayout containerItemsCarrito;
    private LinearLayout layoutCarritoVacio;
    private TextView tvTotalCarrito;
    private Button btnComprar;

    /**
     * In-memory cart replaced on every cargarCarrito; all handlers mutate this instance and then
     * persist it, so reloading would discard any change not yet saved.
     */
    private CarritoCompras carrito;
    private CarritoManager carritoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carrito);

        inicializarComponentes();
        configurarEventos();
        cargarCarrito();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recargar carrito al volver a la actividad
        cargarCarrito();
    }

    private void inicializarComponentes() {
        btnVolver = findViewById(R.id.btn_volver);
        tvCantidadItems = findViewById(R.id.tv_cantidad_items);
        tvSucursalNombre = findViewById(R.id.tv_sucursal_nombre);
        tvCambioSucursal = findViewById(R.id.tv_cambio_sucursal);
        containerItemsCarrito = findViewById(R.id.container_items_carrito);
        layoutCarritoVacio = findViewById(R.id.layout_carrito_vacio);
        tvTotalCarrito = findViewById(R.id.tv_total_carrito);
        btnComprar = findViewById(R.id.btn_comprar);

        // Shared instance from getInstance, so this screen reads and writes the same persisted
        // cart as other callers.
        carritoManager = CarritoManager.getInstance(this);
    }

    private void configurarEventos() {
        btnVolver.setOnClickListener(v -> finish());

        tvCambioSucursal.setOnClickListener(v -> mostrarDialogoCambioSucursal());

        btnComprar.setOnClickListener(v -> procederConCompra());
    }

    private void cargarCarrito() {
        carrito = carritoManager.cargarCarrito();
        actualizarUI();
    }

    /**
     * Runs after every mutation: picks the empty or list layout, then always refreshes branch
     * name, total and count from the current carrito.
     */
    private void actualizarUI() {
        if (carrito.estaVacio()) {
            mostrarCarritoVacio();
        } else {
            mostrarItemsCarrito();
        }

        // The branch name is only written when the cart has items, so after emptying, the TextView
        // keeps the previous branch text.
        actualizarInformacionSucursal();
        actualizarTotal();
        actualizarCantidadItems();
    }

    /**
     * Disabling the buy button keeps an empty cart from being submitted; procederConCompra checks
     * again anyway.
     */
    private void mostrarCarritoVacio() {
        containerItemsCarrito.setVisibility(View.GONE);
        layoutCarritoVacio.setVisibility(View.VISIBLE);
        btnComprar.setEnabled(false);
    }

    /**
     * Rows are rebuilt from scratch on each call; the old views are removed first, otherwise each
     * refresh would append a duplicate set of rows.
     */
    private void mostrarItemsCarrito() {
        containerItemsCarrito.setVisibility(View.VISIBLE);
        layoutCarritoVacio.setVisibility(View.GONE);
        btnComprar.setEnabled(true);

        // Limpiar items existentes
        containerItemsCarrito.removeAllViews();

        // Crear vista para cada item del carrito
        for (ItemCarrito item : carrito.getItems()) {
            View itemView = crearItemCarritoView(item);
            containerItemsCarrito.addView(itemView);
        }
    }

    private View crearItemCarritoView(ItemCarrito item) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with the container but attachToRoot false applies the container's layout
        // params without adding the view; the caller adds it.
        View itemView = inflater.inflate(R.layout.item_carrito, containerItemsCarrito, false);

        // Inicializar componentes del item
        ImageView imgProducto = itemView.findViewById(R.id.img_producto_carrito);
        TextView tvNombre = itemView.findViewById(R.id.tv_nombre_producto_carrito);
        TextView tvPrecio = itemView.findViewById(R.id.tv_precio_producto_carrito);
        TextView tvStock = itemView.findViewById(R.id.tv_stock_producto_carrito);
        TextView tvCantidad = itemView.findViewById(R.id.tv_cantidad_carrito);
        TextView tvSubtotal = itemView.findViewById(R.id.tv_subtotal_carrito);
        Button btnMenos = itemView.findViewById(R.id.btn_menos_carrito);
        Button btnMas = itemView.findViewById(R.id.btn_mas_carrito);
        ImageView btnEliminar = itemView.findViewById(R.id.btn_eliminar_carrito);

        // Configurar datos del producto
        Producto producto = item.getProducto();
        tvNombre.setText(producto.getNombre());
        tvPrecio.setText(producto.getPrecio_formateado());
        // Stock comes from the Producto stored in the cart, i.e. the value saved with it, not a
        // fresh query.
        tvStock.setText("Stock: " + producto.getStock());
        tvCantidad.setText(String.valueOf(item.getCantidad()));
        tvSubtotal.setText(item.getSubtotalFormateado());

        // Imagen genérica del producto
        imgProducto.setImageResource(R.drawable.ic_products);

        // Configurar eventos de los botones
        btnMenos.setOnClickListener(v -> disminuirCantidad(item));
        // The lambdas capture this row's item; since rows are rebuilt after each change, the
        // handlers modify the cart by product id rather than through the row.
        btnMas.setOnClickListener(v -> aumentarCantidad(item));
        btnEliminar.setOnClickListener(v -> eliminarItem(item));

        return itemView;
    }

    private void disminuirCantidad(ItemCarrito item) {
        // Quantity never drops below 1 here: at 1 the tap does nothing and shows no message, so
        // the delete button is the only way to remove an item.
        if (item.getCantidad() > 1) {
            carrito.actualizarCantidad(item.getProducto().getId(), item.getCantidad() - 1);
            carritoManager.guardarCarrito(carrito);
            actualizarUI();
        }
    }

    private void aumentarCantidad(ItemCarrito item) {
        int stockDisponible = item.getProducto().getStock();

        // Whether one more unit fits is decided by the item against the product's stored stock; on
        // refusal the toast shows that same stock figure.
        if (item.puedeAumentarCantidad(stockDisponible)) {
            carrito.actualizarCantidad(item.getProducto().getId(), item.getCantidad() + 1);
            carritoManager.guardarCarrito(carrito);
            actualizarUI();
        } else {
            Toast.makeText(this, "No hay suficiente stock disponible (Stock: " + stockDisponible + ")", Toast.LENGTH_SHORT).show();
        }
    }

    private void eliminarItem(ItemCarrito item) {
        // Removal only happens after confirmation; the null Cancel listener just dismisses the
        // dialog, leaving the cart untouched.
        new AlertDialog.Builder(this)
            .setTitle("Eliminar producto")
            .setMessage("¿Estás seguro de que quieres eliminar este producto del carrito?")
            .setPositiveButton("Eliminar", (dialog, which) -> {
                carrito.removerProducto(item.getProducto().getId());
                carritoManager.guardarCarrito(carrito);
                actualizarUI();
                Toast.makeText(this, "Producto eliminado del carrito", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    private void actualizarInformacionSucursal() {
        if (!carrito.estaVacio()) {
            tvSucursalNombre.setText(carrito.getNombreSucursal());
        }
    }

    private void actualizarTotal() {
        tvTotalCarrito.setText(carrito.getTotalFormateado());
    }

    private void actualizarCantidadItems() {
        int cantidad = carrito.getCantidadTotalItems();
        // Plural suffix example: 1 gives "1 item", while 0 and 3 give "0 items" and "3 items"; the
        // count is total units from getCantidadTotalItems.
        tvCantidadItems.setText(cantidad + " item" + (cantidad != 1 ? "s" : ""));
    }

    private void mostrarDialogoCambioSucursal() {
        if (carrito.estaVacio()) {
            Toast.makeText(this, "El carrito está vacío", Toast.LENGTH_SHORT).show();
            return;
        }

        // Confirming clears every item and saves the empty cart; the branch itself is not changed
        // on this screen.
        new AlertDialog.Builder(this)
            .setTitle("Cambiar sucursal")
            .setMessage("Para cambiar de sucursal, debes vaciar el carrito primero ya que todos los productos deben ser de la misma sucursal.")
            .setPositiveButton("Vaciar carrito", (dialog, which) -> {
                carrito.limpiar();
                carritoManager.guardarCarrito(carrito);
                actualizarUI();
                Toast.makeText(this, "Carrito vaciado", Toast.LENGTH_SHORT).show();
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    private void procederConCompra() {
        if (carrito.estaVacio()) {
            Toast.makeText(this, "El carrito está vacío", Toast.LENGTH_SHORT).show();
            return;
        }

        // The total shown in the confirmation is the locally computed one; the server's figure may
        // replace it in the success dialog.
        new AlertDialog.Builder(this)
            .setTitle("Confirmar compra")
            .setMessage("¿Estás seguro de que quieres proceder con la compra?\n\nTotal: " + carrito.getTotalFormateado())
            .setPositiveButton("Confirmar", (dialog, which) -> {
                procesarCompra();
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * Each item becomes an object with id, cantidad and id_sucursal; for example 2 units of
     * product 7 give {"id":7,"cantidad":2,"id_sucursal":...}. The button is disabled before the
     * request and re-enabled only on the error or exception paths, because success closes the
     * screen.
     */
    private void procesarCompra() {
        // Convertir el carrito a JSON array
        JSONArray carritoJson = new JSONArray();

        // JSONObject.put declares the checked JSONException, and the broad catch also covers
        // anything procesarVenta throws synchronously, restoring the button in both cases.
        try {
            for (ItemCarrito item : carrito.getItems()) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("id", item.getProducto().getId());
                itemJson.put("cantidad", item.getCantidad());
                itemJson.put("id_sucursal", item.getProducto().getId_sucursal());
                carritoJson.put(itemJson);
            }

            // Deshabilitar botón mientras se procesa
            btnComprar.setEnabled(false);
            btnComprar.setText("Procesando...");

            ApiClient.procesarVenta(carritoJson, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // UI work is posted to the main thread because the callback touches views, the
                    // cart and dialogs.
                    runOnUiThread(() -> {
                        // Total del carrito antes de vaciarlo, como respaldo
                        String total = carrito.getTotalFormateado();

                        // Vaciar carrito
                        carrito.limpiar();
                        // The cleared cart is persisted before the dialog appears, so it stays
                        // empty even if the user leaves without choosing an option.
                        carritoManager.guardarCarrito(carrito);

                        // Mostrar mensaje de éxito con detalles
                        JSONObject venta = response.optJSONObject("venta");
                        // Defaults apply when the response has no "venta" object or lacks the
                        // fields: "N/A" for the invoice and the local total for the amount.
                        String numeroFactura = "N/A";

                        if (venta != null) {
                            numeroFactura = venta.optString("numero_factura", "N/A");
                            total = venta.optString("total_formateado", total);
                        }

                        // Not cancelable, so the user must choose; both buttons finish the
                        // activity, which otherwise stays with the disabled "Procesando..."
                        // button.
                        new AlertDialog.Builder(CarritoActivity.this)
                            .setTitle("¡Compra realizada!")
                            .setMessage("Tu compra se ha procesado exitosamente.\n\nNúmero de factura: " +
                                      numeroFactura + "\nTotal: " + total)
                            .setPositiveButton("Ver mis compras", (dialog, which) -> {
                                Intent intent = new Intent(CarritoActivity.this, ComprasActivity.class);
                                startActivity(intent);
                                finish(); // Cerrar el carrito
                            })
                            .setNegativeButton("Continuar comprando", (dialog, which) -> finish())
                            .setCancelable(false)
                            .show();
                    });
                }

                @Override
                public void onError(String error) {
                    runOnUiThread(() -> {
                        // Rehabilitar botón
                        btnComprar.setEnabled(true);
                        // Resets the button so the user can submit again; "Reintentar" rebuilds
                        // the JSON from the current cart and disables the button anew.
                        btnComprar.setText("Proceder a Comprar");

                        // Mostrar error
                        new AlertDialog.Builder(CarritoActivity.this)
                            .setTitle("Error en la compra")
                            .setMessage("No se pudo procesar la compra: " + error)
                            .setPositiveButton("Reintentar", (dialog, which) -> procesarCompra())
                            .setNegativeButton("Cancelar", null)
                            .show();
                    });
                }
            });

        } catch (Exception e) {
            // Rehabilitar botón
            btnComprar.setEnabled(true);
            // Same restore as the error callback, for failures while building the JSON or starting
            // the request; only a toast is shown, with no retry option.
            btnComprar.setText("Proceder a Comprar");

            Toast.makeText(this, "Error preparando datos: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
