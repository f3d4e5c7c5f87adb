/*
 * Displays one prescription received as JSON text in the receta_data extra, with an optional pet
 * name in mascota_nombre. onCreate parses the extra first and closes the screen if that fails, so
 * later methods can read recetaData; it then looks up the views, wires the two buttons and fills
 * the fields. Each view is null-checked before use, so the screen tolerates a layout that lacks
 * any of them, and most missing JSON keys are shown as a Spanish fallback text. The state key
 * picks a label, colours and icon, and all keys are echoed to standard output.
 */
package com.example.myapplication;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;

import org.json.JSONObject;

public class DetalleRecetaActivity extends AppCompatActivity {

    // Componentes de la UI
    private TextView tvTitulo, tvMedicamento, tvDosis, tvFrecuencia, tvDuracion;
    private TextView tvFecha, tvVeterinario, tvObservaciones, tvEstado, tvMascota;
    private ImageView ivEstado;
    private Button btnVolver, btnImprimir;
    
    // Datos de la receta
    private JSONObject recetaData;
    /**
     * May stay null when the extra is absent; the pet line then keeps whatever the layout shows.
     */
    private String mascotaNombre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalle_receta);

        // Inicialización de datos del Intent
        String recetaJson = getIntent().getStringExtra("receta_data");
        mascotaNombre = getIntent().getStringExtra("mascota_nombre");

        try {
            // Text that is missing or not a JSON object ends up in the catch; the activity then
            // finishes and returns before any view lookup, so the listeners and loaders never run
            // with a null recetaData.
            recetaData = new JSONObject(recetaJson);
        } catch (Exception e) {
            System.out.println("Error parseando datos de receta: " + e.getMessage());
            finish();
            return;
        }

        // Inicialización de UI
        initializeComponents();
        setupEventListeners();
        cargarDatosReceta();
    }

    private void initializeComponents() {
        // UI Elements - usando los IDs del XML
        tvTitulo = findViewById(R.id.tv_titulo_detalle_receta);
        tvMedicamento = findViewById(R.id.tv_medicamento_detalle);
        tvDosis = findViewById(R.id.tv_dosis_detalle);
        tvFrecuencia = findViewById(R.id.tv_frecuencia_detalle);
        tvDuracion = findViewById(R.id.tv_duracion_detalle);
        tvFecha = findViewById(R.id.tv_fecha_detalle);
        tvVeterinario = findViewById(R.id.tv_veterinario_detalle);
        tvObservaciones = findViewById(R.id.tv_observaciones_detalle);
        tvEstado = findViewById(R.id.tv_estado_detalle);
        tvMascota = findViewById(R.id.tv_mascota_detalle);
        ivEstado = findViewById(R.id.iv_estado_detalle);
        btnVolver = findViewById(R.id.btn_volver_detalle);
        btnImprimir = findViewById(R.id.btn_imprimir_receta);
    }

    private void setupEventListeners() {
        // findViewById returns null when the layout lacks the id, so each listener is attached
        // only when its view exists.
        if (btnVolver != null) {
            btnVolver.setOnClickListener(v -> finish());
        }

        if (btnImprimir != null) {
            // The print button only writes the medication to standard output; recetaData is
            // non-null here because onCreate returns before wiring listeners when parsing fails.
            btnImprimir.setOnClickListener(v -> {
                // Por ahora solo mostramos un mensaje en la consola
                System.out.println("=== IMPRIMIR RECETA ===");
                System.out.println("Medicamento: " + recetaData.optString("medicamento", ""));
                System.out.println("========================");
            });
        }
    }

    private void cargarDatosReceta() {
        if (recetaData == null) {
            return;
        }

        System.out.println("=== CARGANDO DETALLE DE RECETA ===");
        System.out.println("Receta JSON: " + recetaData.toString());
        System.out.println("==================================");

        try {
            // Cargar datos en los campos
            if (tvTitulo != null) {
                // The title reuses medicamento with a more generic fallback, so both views show
                // the same text when the key exists.
                String medicamento = recetaData.optString("medicamento", "Receta Médica");
                tvTitulo.setText(medicamento);
            }
            
            if (tvMedicamento != null) {
                tvMedicamento.setText(recetaData.optString("medicamento", "Medicamento no especificado"));
            }
            
            if (tvDosis != null) {
                tvDosis.setText(recetaData.optString("dosis", "Dosis no especificada"));
            }
            
            if (tvFrecuencia != null) {
                tvFrecuencia.setText(recetaData.optString("frecuencia", "Frecuencia no especificada"));
            }
            
            if (tvDuracion != null) {
                tvDuracion.setText(recetaData.optString("duracion", "Duración no especificada"));
            }
            
            if (tvFecha != null) {
                tvFecha.setText(recetaData.optString("fecha", "Fecha no especificada"));
            }
            
            if (tvVeterinario != null) {
                tvVeterinario.setText(recetaData.optString("veterinario", "Veterinario no especificado"));
            }
            
            if (tvMascota != null && mascotaNombre != null) {
                tvMascota.setText("Mascota: " + mascotaNombre);
            }
            
            if (tvObservaciones != null) {
                String observaciones = recetaData.optString("observaciones", "");
                // An empty or missing observaciones hides the view with GONE, so it takes no
                // space, instead of showing a fallback like the other fields.
                if (!observaciones.isEmpty()) {
                    tvObservaciones.setText(observaciones);
                    tvObservaciones.setVisibility(View.VISIBLE);
                } else {
                    tvObservaciones.setVisibility(View.GONE);
                }
            }

            // Configurar estado de la receta
            String estado = recetaData.optString("estado", "pendiente").toLowerCase();
            // The state is lowercased before matching, so "Pendiente" and "PENDIENTE" reach the
            // same case; a missing key defaults to pendiente.
            configurarEstadoReceta(tvEstado, ivEstado, estado);
            
            // Mostrar todos los campos disponibles para debug
            System.out.println("=== CAMPOS DISPONIBLES EN RECETA ===");
            try {
                // optString renders nested objects and arrays as their JSON text, so every key
                // prints on one line.
                Iterator<String> keys = recetaData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = recetaData.optString(key, "");
                    System.out.println(key + " = '" + value + "'");
                }
            } catch (Exception e) {
                System.out.println("Error mostrando campos: " + e.getMessage());
            }
            System.out.println("===================================");

        } catch (Exception e) {
            // Views filled before a failure keep their values; the error is only logged.
            System.out.println("Error cargando datos de receta: " + e.getMessage());
            e.printStackTrace();
        }
    }


    private void configurarEstadoReceta(TextView tvEstado, ImageView ivEstado, String estado) {
        // Both views are needed; if either is missing, no state label, colour or icon is shown.
        if (tvEstado == null || ivEstado == null) return;
        
        // completado and completo share one branch; atendido gets the same green check with its
        // own label, and any unmatched state shows the orange clock exactly as pendiente does.
        switch (estado) {
            case "completado":
            case "completo":
                tvEstado.setText("Receta Completada");
                tvEstado.setBackgroundResource(R.drawable.bg_circle_green);
                tvEstado.setTextColor(getResources().getColor(R.color.green));
                ivEstado.setImageResource(R.drawable.ic_check);
                ivEstado.setColorFilter(getResources().getColor(R.color.green));
                break;
                
            case "pendiente":
                tvEstado.setText("Receta Pendiente");
                tvEstado.setBackgroundResource(R.drawable.bg_circle_orange);
                tvEstado.setTextColor(getResources().getColor(R.color.orange));
                ivEstado.setImageResource(R.drawable.ic_clock);
                ivEstado.setColorFilter(getResources().getColor(R.color.orange));
                break;
                
            case "cancelado":
                tvEstado.setText("Receta Cancelada");
                tvEstado.setBackgroundResource(R.drawable.bg_circle_red);
                tvEstado.setTextColor(getResources().getColor(R.color.red));
                ivEstado.setImageResource(R.drawable.ic_cancel);
                ivEstado.setColorFilter(getResources().getColor(R.color.red));
                break;
                
            case "atendido":
                tvEstado.setText("Receta Atendida");
                tvEstado.setBackgroundResource(R.drawable.bg_circle_green);
                tvEstado.setTextColor(getResources().getColor(R.color.green));
                ivEstado.setImageResource(R.drawable.ic_check);
                ivEstado.setColorFilter(getResources().getColor(R.color.green));
                break;
                
            default:
                tvEstado.setText("Receta Pendiente");
                tvEstado.setBackgroundResource(R.drawable.bg_circle_orange);
                tvEstado.setTextColor(getResources().getColor(R.color.orange));
                ivEstado.setImageResource(R.drawable.ic_clock);
                ivEstado.setColorFilter(getResources().getColor(R.color.orange));
                break;
        }
    }
}
