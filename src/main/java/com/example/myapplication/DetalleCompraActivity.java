/*
 * Shows one purchase passed in as JSON text under the compra_data extra: onCreate looks up the
 * views, wires the back button, parses the extra into the compra field, then fills the header
 * fields and inflates one row per product. Parsing must run before display, because display reads
 * the compra field that parsing sets. Each field is written only when tiene finds it present and
 * non-null, so missing fields keep whatever the layout shows.
 */
package com.example.myapplication;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DetalleCompraActivity extends AppCompatActivity {
    
    private ImageView btnVolver;
    private TextView tvNumeroFactura, tvFecha, tvTotal, tvEstado, tvSucursal;
    private LinearLayout containerProductos;
    /**
     * Set by cargarDatosCompra and never left null by it; a missing or unparsable extra yields an
     * empty object.
     */
    private JsonObject compra;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_compra);
        
        inicializarComponentes();
        configurarEventos();
        cargarDatosCompra();
        mostrarDetallesCompra();
    }
    
    private void inicializarComponentes() {
        btnVolver = findViewById(R.id.btn_volver_detalle_compra);
        tvNumeroFactura = findViewById(R.id.tv_numero_factura_detalle);
        tvFecha = findViewById(R.id.tv_fecha_compra_detalle);
        tvTotal = findViewById(R.id.tv_total_compra_detalle);
        tvEstado = findViewById(R.id.tv_estado_compra_detalle);
        tvSucursal = findViewById(R.id.tv_sucursal_compra_detalle);
        containerProductos = findViewById(R.id.container_productos_compra);
    }
    
    private void configurarEventos() {
        btnVolver.setOnClickListener(v -> finish());
    }
    
    private void cargarDatosCompra() {
        // Obtener datos de la compra desde el Intent
        String compraData = getIntent().getStringExtra("compra_data");
        if (compraData != null) {
            try {
                JsonParser parser = new JsonParser();
                // Text that is valid JSON but not an object makes getAsJsonObject throw, which the
                // catch also turns into an empty object.
                this.compra = parser.parse(compraData).getAsJsonObject();
            } catch (Exception e) {
                // Si hay error parseando, crear un objeto vacío
                this.compra = new JsonObject();
            }
        } else {
            // Si no hay datos, crear un objeto vacío
            this.compra = new JsonObject();
        }
    }
    
    private void mostrarDetallesCompra() {
        // An empty object is not JSON null, so it skips this branch: no header field is set and,
        // with no productos key, only the no-products message is added.
        if (compra == null || compra.isJsonNull()) {
            mostrarCompraVacia();
            return;
        }
        
        // Mostrar datos básicos de la compra
        if (tiene(compra, "numero_factura")) {
            tvNumeroFactura.setText(compra.get("numero_factura").getAsString());
        }
        
        if (tiene(compra, "total")) {
            double total = compra.get("total").getAsDouble();
            // Money is rounded to whole units and grouped with dots: 1234567.6 formats as
            // "1234568", and the regex puts a dot after each digit that is followed by a multiple
            // of three digits, giving "$1.234.568".
            tvTotal.setText("$" + String.format("%.0f", total).replaceAll("(\\d)(?=(\\d{3})+(?!\\d))", "$1."));
        }
        
        if (tiene(compra, "estado")) {
            tvEstado.setText(compra.get("estado").getAsString());
        }
        
        if (tiene(compra, "sucursal_nombre")) {
            tvSucursal.setText(compra.get("sucursal_nombre").getAsString());
        }
        
        // Formatear fecha
        if (tiene(compra, "fecha_venta")) {
            String fechaStr = compra.get("fecha_venta").getAsString();
            try {
                // The server time must match year-month-day hour:minute:second; on ParseException
                // the raw text is shown instead, so the field is not left blank once the key
                // exists.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                Date fecha = inputFormat.parse(fechaStr);
                tvFecha.setText(outputFormat.format(fecha));
            } catch (ParseException e) {
                tvFecha.setText(fechaStr);
            }
        }
        
        // Mostrar productos
        if (tiene(compra, "productos")) {
            // productos must be a JSON array whose elements are objects, since getAsJsonArray and
            // getAsJsonObject throw on any other shape.
            mostrarProductos(compra.getAsJsonArray("productos"));
        } else {
            // Si no hay productos específicos, mostrar mensaje informativo
            mostrarSinProductos();
        }
    }
    
    private void mostrarProductos(JsonArray productos) {
        // Clearing first keeps rows from piling up if the list is shown again.
        containerProductos.removeAllViews();
        
        for (int i = 0; i < productos.size(); i++) {
            JsonObject producto = productos.get(i).getAsJsonObject();
            View productoView = crearProductoView(producto);
            containerProductos.addView(productoView);
        }
    }
    
    private View crearProductoView(JsonObject producto) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with the container as parent but attachToRoot false gives the row the
        // container's layout parameters while leaving mostrarProductos to add it.
        View productoView = inflater.inflate(R.layout.item_producto_compra_detalle, containerProductos, false);
        
        ImageView imgProducto = productoView.findViewById(R.id.img_producto_detalle_compra);
        TextView tvNombre = productoView.findViewById(R.id.tv_nombre_producto_detalle_compra);
        TextView tvCantidad = productoView.findViewById(R.id.tv_cantidad_producto_detalle_compra);
        TextView tvPrecioUnitario = productoView.findViewById(R.id.tv_precio_unitario_detalle_compra);
        TextView tvSubtotal = productoView.findViewById(R.id.tv_subtotal_producto_detalle_compra);
        
        if (tiene(producto, "nombre")) {
            tvNombre.setText(producto.get("nombre").getAsString());
        }
        
        if (tiene(producto, "cantidad")) {
            tvCantidad.setText("Cantidad: " + producto.get("cantidad").getAsInt());
        }
        
        if (tiene(producto, "precio_unitario")) {
            double precio = producto.get("precio_unitario").getAsDouble();
            tvPrecioUnitario.setText("$" + String.format("%.0f", precio).replaceAll("(\\d)(?=(\\d{3})+(?!\\d))", "$1."));
        }
        
        if (tiene(producto, "cantidad") && tiene(producto, "precio_unitario")) {
            int cantidad = producto.get("cantidad").getAsInt();
            double precioUnitario = producto.get("precio_unitario").getAsDouble();
            // The subtotal is computed here from the two fields rather than read from the data: 3
            // units at 1500.0 give 4500.0, shown as "Subtotal: $4.500".
            double subtotal = cantidad * precioUnitario;
            tvSubtotal.setText("Subtotal: $" + String.format("%.0f", subtotal).replaceAll("(\\d)(?=(\\d{3})+(?!\\d))", "$1."));
        }
        
        // Every row gets the same generic product icon.
        imgProducto.setImageResource(R.drawable.ic_products);
        
        return productoView;
    }
    
    private void mostrarSinProductos() {
        containerProductos.removeAllViews();
        
        TextView tvSinProductos = new TextView(this);
        tvSinProductos.setText("No se encontraron productos para esta compra");
        // setPadding takes pixels and setTextSize(float) takes scaled pixels, so the message is
        // inset 32 px and sized 14 sp.
        tvSinProductos.setTextColor(getResources().getColor(android.R.color.darker_gray));
        tvSinProductos.setTextSize(14);
        tvSinProductos.setPadding(32, 32, 32, 32);
        tvSinProductos.setGravity(android.view.Gravity.CENTER);
        
        containerProductos.addView(tvSinProductos);
    }
    
    private void mostrarCompraVacia() {
        // Placeholders for every header field, followed by the same no-products message.
        tvNumeroFactura.setText("N/A");
        tvFecha.setText("N/A");
        tvTotal.setText("$0");
        tvEstado.setText("N/A");
        tvSucursal.setText("N/A");
        
        mostrarSinProductos();
    }

    /** True when the field is present and not JSON null. */
    private static boolean tiene(JsonObject objeto, String campo) {
        return objeto.has(campo) && !objeto.get(campo).isJsonNull();
    }
}
