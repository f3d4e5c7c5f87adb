/*
 * Shows the purchase history returned by ApiClient.getHistorialCompras as a list of cards and lets
 * the user cancel orders in certain states. onCreate binds the views, wires the back button and
 * starts the request. The callback moves to the UI thread and either fills the container with one
 * card per purchase not marked cancelled or shows the empty-state text. Tapping a card opens
 * DetalleCompraActivity with the purchase JSON. Cancellable cards get a button that goes through a
 * confirmation dialog and a chain of helpers to ApiClient.cancelarPedido, and a confirmed success
 * reloads the list from the server.
 */
package com.example.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The three view fields are filled once in inicializarComponentes and then shared by every display
 * method; containerCompras and tvSinCompras are always toggled as a pair.
 */
public class ComprasActivity extends AppCompatActivity {
    
    private ImageView btnVolver;
    private LinearLayout containerCompras;
    private TextView tvSinCompras;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before inicializarComponentes, because findViewById returns null
        // for ids that are not in the current content view.
        setContentView(R.layout.activity_compras);
        
        // The order matters: configurarEventos and cargarCompras both use fields that
        // inicializarComponentes assigns.
        inicializarComponentes();
        configurarEventos();
        cargarCompras();
    }
    
    private void inicializarComponentes() {
        btnVolver = findViewById(R.id.btn_volver_compras);
        containerCompras = findViewById(R.id.container_compras);
        tvSinCompras = findViewById(R.id.tv_sin_compras);
    }
    
    private void configurarEventos() {
        // Botón volver
        btnVolver.setOnClickListener(v -> finish());
    }
    
    private void cargarCompras() {
        ApiClient.getHistorialCompras(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // View changes are wrapped in runOnUiThread so they run on the main thread
                // whatever thread ApiClient calls back on.
                runOnUiThread(() -> {
                    try {
                        // A missing "compras" key and an empty array both end in the empty state;
                        // for example {"compras": []} goes straight to mostrarSinCompras.
                        if (response.has("compras")) {
                            JSONArray compras = response.getJSONArray("compras");
                            
                            if (compras.length() > 0) {
                                mostrarCompras(compras);
                            } else {
                                mostrarSinCompras();
                            }
                        } else {
                            mostrarSinCompras();
                        }
                    } catch (Exception e) {
                        // Any JSON error while reading the response shows this toast and then
                        // falls back to the empty state, so the screen never stays half drawn.
                        Toast.makeText(ComprasActivity.this, 
                                     "Error al procesar compras: " + e.getMessage(), 
                                     Toast.LENGTH_SHORT).show();
                        mostrarSinCompras();
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Toast.makeText(ComprasActivity.this, 
                                 "Error al cargar compras: " + error, 
                                 Toast.LENGTH_SHORT).show();
                    // A failed request is handled like an empty history after the toast, so the
                    // user sees the empty-state text rather than a blank screen.
                    mostrarSinCompras();
                });
            }
        });
    }
    
    private void mostrarSinCompras() {
        // Exactly one of the list and the empty-state text is visible after each call.
        containerCompras.setVisibility(View.GONE);
        tvSinCompras.setVisibility(View.VISIBLE);
    }
    
    private void mostrarCompras(JSONArray compras) {
        containerCompras.setVisibility(View.VISIBLE);
        tvSinCompras.setVisibility(View.GONE);
        // Clearing first keeps a reload, such as the one after a cancellation, from stacking a
        // second copy of every card.
        containerCompras.removeAllViews();
        
        // This counts only cards actually added. The container is made visible above, so if every
        // purchase is filtered out, this count is what sends the screen back to the empty state.
        int comprasValidas = 0;
        
        for (int i = 0; i < compras.length(); i++) {
            // The try sits inside the loop, so a malformed element only skips that element and the
            // rest are still shown.
            try {
                JSONObject compra = compras.getJSONObject(i);
                
                // FILTRAR COMPRAS CANCELADAS ANTES DE MOSTRARLAS
                String estado = compra.optString("estado", "").toLowerCase().trim();
                String numeroFactura = compra.optString("numero_factura", "");
                
                System.out.println("DEBUG: Procesando pedido " + numeroFactura + " con estado: '" + estado + "'");
                
                // The comparison runs on the lowercased, trimmed state, so " Anulada " is
                // filtered. A missing "estado" becomes "" and that purchase is shown.
                if (estado.equals("cancelado") || estado.equals("cancelada") || 
                    estado.equals("anulado") || estado.equals("anulada") ||
                    estado.equals("cancelled") || estado.equals("cancelled")) {
                    System.out.println("DEBUG: ❌ Filtrando pedido cancelado/anulado: " + numeroFactura + " (estado: " + estado + ")");
                    continue; // Saltar esta compra, no mostrarla
                }
                
                View compraView = crearCompraView(compra);
                if (compraView != null) {
                    containerCompras.addView(compraView);
                    comprasValidas++;
                    System.out.println("DEBUG: ✅ Pedido agregado: " + numeroFactura + " (estado: " + estado + ")");
                }
                
            } catch (Exception e) {
                System.out.println("DEBUG: Error procesando compra: " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        // Si no hay compras válidas después del filtrado, mostrar mensaje
        if (comprasValidas == 0) {
            mostrarSinCompras();
        }
    }
    
    private View crearCompraView(JSONObject compra) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with attachToRoot false takes layout params from containerCompras without
        // attaching the view; addView in mostrarCompras attaches it.
        View compraView = inflater.inflate(R.layout.item_compra_card, containerCompras, false);
        
        TextView tvNumeroFactura = compraView.findViewById(R.id.tv_numero_factura);
        TextView tvFecha = compraView.findViewById(R.id.tv_fecha_compra);
        TextView tvTotal = compraView.findViewById(R.id.tv_total_compra);
        TextView tvEstado = compraView.findViewById(R.id.tv_estado_compra);
        TextView tvSucursal = compraView.findViewById(R.id.tv_sucursal_compra);
        TextView btnCancelar = compraView.findViewById(R.id.btn_cancelar_compra);
        
        // getString and getDouble throw when a key is missing. The single catch below then returns
        // the card with only the fields set before the failure, and without the later button and
        // click setup.
        try {
            tvNumeroFactura.setText(compra.getString("numero_factura"));
            // "%.0f" rounds to a whole number, so a total of 15990.6 is shown as "$15991".
            tvTotal.setText("$" + String.format("%.0f", compra.getDouble("total")));
            tvEstado.setText(compra.getString("estado"));
            tvSucursal.setText(compra.getString("sucursal_nombre"));
            
            // Formatear fecha
            String fechaStr = compra.getString("fecha_venta");
            try {
                // The input must match "yyyy-MM-dd HH:mm:ss" and is shown as "dd/MM/yyyy HH:mm",
                // which drops the seconds and reorders the day, month and year.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
                Date fecha = inputFormat.parse(fechaStr);
                tvFecha.setText(outputFormat.format(fecha));
            } catch (ParseException e) {
                // A date string that does not match the pattern is shown unchanged instead of
                // hiding the date.
                tvFecha.setText(fechaStr);
            }
            
            // The state is normalized only for comparison; tvEstado above keeps the server's
            // original text and case.
            String estado = compra.getString("estado").toLowerCase().trim();
            String numeroFactura = compra.getString("numero_factura");
            
            System.out.println("DEBUG: Configurando botón cancelar para pedido " + numeroFactura + " con estado: '" + estado + "'");
            
            // SOLO MOSTRAR BOTÓN PARA ESTADOS ESPECÍFICOS QUE SEAN CANCELABLES
            if (estado.equals("preparando") || estado.equals("listo") || 
                estado.equals("pendiente") || estado.equals("en proceso")) {
                
                System.out.println("DEBUG: ✅ Mostrando botón cancelar para estado: " + estado);
                btnCancelar.setVisibility(View.VISIBLE);
                // The lambda captures this card's own JSONObject, so each button cancels the
                // purchase it was drawn for.
                btnCancelar.setOnClickListener(v -> {
                    System.out.println("DEBUG: 🔴 Botón cancelar presionado para pedido: " + numeroFactura);
                    cancelarPedido(compra);
                });
            } else {
                System.out.println("DEBUG: ❌ Ocultando botón cancelar para estado: " + estado);
                btnCancelar.setVisibility(View.GONE);
            }
            
            // Hacer clickeable el card completo
            compraView.setOnClickListener(v -> verDetalleCompra(compra));
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return compraView;
    }
    
    private void verDetalleCompra(JSONObject compra) {
        Intent intent = new Intent(this, DetalleCompraActivity.class);
        // The whole purchase is passed as a JSON string under "compra_data", so the receiving
        // activity has to parse it back.
        intent.putExtra("compra_data", compra.toString());
        startActivity(intent);
    }
    
    private void cancelarPedido(JSONObject compra) {
        try {
            String numeroFactura = compra.getString("numero_factura");
            String estado = compra.getString("estado");
            
            System.out.println("DEBUG: 🚨 Intentando cancelar pedido #" + numeroFactura + " con estado: " + estado);
            
            // Verificar si se puede cancelar
            String estadoLower = estado.toLowerCase().trim();
            
            // This check runs no matter how the button became visible. These four lowercased
            // states stop the flow with a toast before any dialog is shown.
            if (estadoLower.equals("entregado") || estadoLower.equals("completado") || 
                estadoLower.equals("cancelado") || estadoLower.equals("anulado")) {
                Toast.makeText(this, 
                    "Este pedido no se puede cancelar (estado: " + estado + ")", 
                    Toast.LENGTH_LONG).show();
                return;
            }
            
            // Mostrar diálogo de confirmación
            new AlertDialog.Builder(this)
                .setTitle("🚨 Cancelar Pedido")
                .setMessage("¿Estás seguro de que quieres cancelar el pedido #" + numeroFactura + 
                           "?\n\nEstado actual: " + estado + "\n\n⚠️ Esta acción no se puede deshacer")
                .setPositiveButton("Sí, Cancelar", (dialog, which) -> {
                    // Only the positive button starts the request; the negative button has a null
                    // listener, so it just dismisses the dialog.
                    ejecutarCancelacion(numeroFactura, compra);
                })
                .setNegativeButton("No", null)
                .show();
                
        } catch (Exception e) {
            System.out.println("DEBUG: Error al procesar cancelación: " + e.getMessage());
            Toast.makeText(this, "Error al procesar cancelación: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * The toast appears before the request is sent. The real outcome arrives later through the
     * callback in intentarCancelacionConId.
     */
    private void ejecutarCancelacion(String numeroFactura, JSONObject compra) {
        try {
            System.out.println("DEBUG: 🔴 Ejecutando cancelación para: " + numeroFactura);
            System.out.println("DEBUG: 📋 Datos completos del pedido: " + compra.toString());
            
            // Mostrar mensaje de que se está procesando
            Toast.makeText(this, "Cancelando pedido...", Toast.LENGTH_SHORT).show();
            
            // Cancelar con el ID del pedido
            intentarCancelacion(numeroFactura, compra);
            
        } catch (Exception e) {
            System.out.println("DEBUG: Error al ejecutar cancelación: " + e.getMessage());
            Toast.makeText(this, "❌ Error al ejecutar cancelación: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void intentarCancelacion(String numeroFactura, JSONObject compra) {
        System.out.println("DEBUG: 🎯 Cancelando pedido: " + numeroFactura);
        System.out.println("DEBUG: 📋 Datos completos del pedido: " + compra.toString());
        
        // The call is passed straight on, so each confirmation leads to at most one request.
        cancelarConIdDelPedido(numeroFactura, compra);
    }
    
    /**
     * One confirmation sends one cancel request, with the purchase's own "id" from compras.php.
     * The invoice number is not used to guess an id. A missing or non-numeric "id" sends nothing;
     * the error is only printed.
     */
    private void cancelarConIdDelPedido(String numeroFactura, JSONObject compra) {
        // Buscar ID en el JSON del pedido
        try {
            if (compra.has("id")) {
                int idDelPedido = compra.getInt("id");
                System.out.println("DEBUG: 🎯 Estrategia 2 - ID del pedido desde JSON: " + idDelPedido);
                intentarCancelacionConId(idDelPedido, "ID del pedido desde JSON");
            }
        } catch (Exception e) {
            System.out.println("DEBUG: ❌ Error obteniendo ID del JSON: " + e.getMessage());
        }
    }
    
    private void intentarCancelacionConId(int id, String estrategia) {
        System.out.println("DEBUG: 🔄 Intentando cancelación con " + estrategia + ": " + id);
        
        // The estrategia label only appears in log lines; it does not change the request.
        ApiClient.cancelarPedido(id, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("DEBUG: ✅ Cancelación exitosa con " + estrategia + ": " + response.toString());
                runOnUiThread(() -> {
                    try {
                        // Success requires "success" to be present and true. A missing or false
                        // flag shows the server's "message", or a default text when there is none.
                        if (response.has("success") && response.getBoolean("success")) {
                            // After the toast, cargarCompras fetches the list again and
                            // mostrarCompras rebuilds the cards, so the cancelled order drops out
                            // through the state filter.
                            Toast.makeText(ComprasActivity.this, 
                                "✅ Pedido cancelado exitosamente", 
                                Toast.LENGTH_SHORT).show();
                            
                            // Recargar la lista de compras
                            cargarCompras();
                        } else {
                            String mensaje = response.optString("message", "Error desconocido del servidor");
                            Toast.makeText(ComprasActivity.this, 
                                "❌ Error: " + mensaje, 
                                Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(ComprasActivity.this, 
                            "❌ Error al procesar respuesta: " + e.getMessage(), 
                            Toast.LENGTH_SHORT).show();
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                System.out.println("DEBUG: ❌ Error con " + estrategia + ": " + error);
                
                // Si es un error 404 o similar, solo registrarlo sin mostrar mensaje
                if (error.contains("404") || error.contains("no encontrado")) {
                    System.out.println("DEBUG: 🔄 " + estrategia + " falló, continuando con siguiente estrategia...");
                    return;
                }
                
                // Si es otro tipo de error, mostrar mensaje de error
                runOnUiThread(() -> {
                    // The checks run in order, so text containing both "400" and "405" gets the
                    // 400 message; any other error shows the raw text.
                    if (error.contains("400")) {
                        Toast.makeText(ComprasActivity.this, 
                            "❌ El pedido no se puede cancelar. Puede que ya haya sido procesado.", 
                            Toast.LENGTH_LONG).show();
                    } else if (error.contains("405")) {
                        Toast.makeText(ComprasActivity.this, 
                            "❌ El servidor no permite cancelar este pedido.", 
                            Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ComprasActivity.this, 
                            "❌ Error al cancelar pedido: " + error, 
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
