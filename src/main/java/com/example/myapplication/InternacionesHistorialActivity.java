/*
 * Shows the hospitalization history for one pet, or with no filter when the Intent carries no
 * mascota_id. onCreate reads the filter, builds the helpers, looks up the views, wires the back
 * link and then starts the load, in that order, because the load writes into
 * containerInternaciones. The load sends two CompletableFuture requests in parallel. Once both
 * finish, it switches to the UI thread to store the lists and draw one card per Internacion
 * through InternacionUIHandler. A failure replaces the content with an error and a Retry button
 * that restarts the same load, and onResume reloads once a first load has succeeded.
 */
package com.example.myapplication;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * InternacionesHistorial con arquitectura modular
 */
public class InternacionesHistorialActivity extends AppCompatActivity {

    // Componentes principales
    private InternacionUIHandler uiHandler;
    private HistorialFilterManager filterManager;

    // Vistas principales
    private LinearLayout containerInternaciones;
    private TextView tvVolverConsultas;
    private TextView tvNombreMascotaInternaciones;
    private TextView tvInternacionesInfoAlert;
    private LinearLayout layoutSinInternaciones;

    // Datos
    private List<Internacion> internacionesCompletas;
    private List<Internacion> internacionesFiltradas;
    private List<Mascota> mascotas;
    /**
     * Null means all pets. The value is passed unchanged to both API calls.
     */
    private Integer idMascotaFiltro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internaciones_historial);

        // Obtener parámetros del Intent
        idMascotaFiltro = getIntent().getIntExtra("mascota_id", -1);
        // getIntExtra returns -1 when the extra is absent, so -1 acts as the no-filter marker and
        // becomes null below. An id of 5 stays 5.
        if (idMascotaFiltro == -1) {
            idMascotaFiltro = null; // Sin filtro
        }

        System.out.println("=== INTERNACIONES HISTORIAL DEBUG ===");
        System.out.println("Mascota ID recibido: " + idMascotaFiltro);
        System.out.println("====================================");

        // Inicializar componentes
        initializeComponents();
        // The views must be found before setupEventListeners and the load run, since both use
        // fields assigned here.
        initializeHandlers();
        setupEventListeners();
        cargarHistorialInternaciones();
    }

    /**
     * Inicializa los componentes principales
     */
    private void initializeComponents() {
        // Failures are printed and swallowed, so the activity carries on with whichever helpers
        // were built.
        try {
            uiHandler = new InternacionUIHandler(this);
            filterManager = new HistorialFilterManager();

            System.out.println("=== COMPONENTES INICIALIZADOS ===");
            System.out.println("uiHandler: " + (uiHandler != null ? "OK" : "NULL"));
            System.out.println("filterManager: " + (filterManager != null ? "OK" : "NULL"));
            System.out.println("================================");
        } catch (Exception e) {
            System.out.println("Error inicializando componentes: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Inicializa elementos UI
     */
    private void initializeHandlers() {
        // findViewById returns null for an id the layout lacks. Each result is printed, and later
        // code null-checks some of these views before use.
        try {
            containerInternaciones = findViewById(R.id.container_internaciones);
            tvVolverConsultas = findViewById(R.id.tv_volver_consultas);
            tvNombreMascotaInternaciones = findViewById(R.id.tv_nombre_mascota_internaciones);
            tvInternacionesInfoAlert = findViewById(R.id.tv_internaciones_info_alert);
            layoutSinInternaciones = findViewById(R.id.layout_sin_internaciones);

            System.out.println("=== ELEMENTOS UI ENCONTRADOS ===");
            System.out.println("containerInternaciones: " + (containerInternaciones != null ? "OK" : "NULL"));
            System.out.println("tvVolverConsultas: " + (tvVolverConsultas != null ? "OK" : "NULL"));
            System.out.println("tvNombreMascotaInternaciones: " + (tvNombreMascotaInternaciones != null ? "OK" : "NULL"));
            System.out.println("tvInternacionesInfoAlert: " + (tvInternacionesInfoAlert != null ? "OK" : "NULL"));
            System.out.println("layoutSinInternaciones: " + (layoutSinInternaciones != null ? "OK" : "NULL"));
            System.out.println("================================");
        } catch (Exception e) {
            System.out.println("Error inicializando handlers: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Configura event listeners
     */
    private void setupEventListeners() {
        try {
            if (tvVolverConsultas != null) {
                // Back only finishes this activity, returning to whatever screen started it.
                tvVolverConsultas.setOnClickListener(v -> finish());
                System.out.println("Event listener del botón volver configurado");
            } else {
                System.out.println("ERROR: tvVolverConsultas es NULL");
            }
        } catch (Exception e) {
            System.out.println("Error configurando event listeners: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Carga el historial de internaciones
     */
    private void cargarHistorialInternaciones() {
        // The loading text appears at once, before either request starts.
        mostrarEstadoCarga();

        // Ejecutar llamadas async en paralelo
        CompletableFuture<List<Internacion>> futureInternaciones =
                InternacionAPI.obtenerHistorialInternaciones(idMascotaFiltro);

        // Started right after the first request without waiting for it, so both run concurrently.
        CompletableFuture<List<Mascota>> futureMascotas =
                InternacionAPI.obtenerMascotasHistorial(idMascotaFiltro);

        // Combinar resultados
        CompletableFuture.allOf(futureInternaciones, futureMascotas)
                .thenRun(() -> runOnUiThread(() -> {
                    // allOf completes only when both futures complete, so join cannot block here.
                    // internacionesCompletas is assigned only on this success path. If either
                    // request fails, this block is skipped and exceptionally receives a
                    // CompletionException wrapping the cause.
                    internacionesCompletas = futureInternaciones.join();
                    mascotas = futureMascotas.join();

                    System.out.println("=== INTERNACIONES HISTORIAL RESULTADOS ===");
                    System.out.println("Internaciones encontradas: " + internacionesCompletas.size());
                    System.out.println("Mascotas encontradas: " + mascotas.size());
                    System.out.println("ID mascota filtro: " + idMascotaFiltro);
                    System.out.println("==========================================");

                    // Mostrar resultados
                    mostrarInternaciones(internacionesCompletas);
                }))
                .exceptionally(throwable -> {
                    // Futures may complete on a background thread, so the error view is posted to
                    // the UI thread. Returning null ends the chain with no value.
                    runOnUiThread(() -> mostrarError("Error al cargar historial: " + throwable.getMessage()));
                    return null;
                });
    }

    /**
     * Muestra las internaciones usando el UIHandler
     */
    private void mostrarInternaciones(List<Internacion> internaciones) {
        // Removes the loading text before the cards are added.
        containerInternaciones.removeAllViews();

        if (layoutSinInternaciones != null) {
            layoutSinInternaciones.setVisibility(View.GONE);
        }

        if (containerInternaciones != null) {
            containerInternaciones.setVisibility(View.VISIBLE);
        }

        // An empty list, such as a pet never hospitalized, swaps to the no-results layout instead
        // of drawing cards.
        if (internaciones.isEmpty()) {
            mostrarSinInternaciones();
            return;
        }

        // Crear cards usando el UIHandler
        for (Internacion internacion : internaciones) {
            // A card that fails to build is printed and skipped, so one bad record does not stop
            // the rest from showing.
            try {
                View cardInternacion = uiHandler.crearCardInternacionHistorial(internacion);
                containerInternaciones.addView(cardInternacion);
            } catch (Exception e) {
                System.out.println("Error creando card de internación: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Muestra estado cuando no hay internaciones
     */
    private void mostrarSinInternaciones() {
        // The null checks let this run even when the layout lacks either view.
        if (layoutSinInternaciones != null) {
            layoutSinInternaciones.setVisibility(View.VISIBLE);
        }

        if (containerInternaciones != null) {
            containerInternaciones.setVisibility(View.GONE);
        }
    }

    /**
     * Muestra estado de carga
     */
    private void mostrarEstadoCarga() {
        // Clearing first means a reload from onResume or Retry replaces content rather than
        // appending to it. An empty state left by an earlier load is undone, so the loading
        // text and any error with Retry are seen.
        containerInternaciones.removeAllViews();
        containerInternaciones.setVisibility(View.VISIBLE);
        if (layoutSinInternaciones != null) {
            layoutSinInternaciones.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // These margins are in pixels, as LayoutParams takes them.
        params.setMargins(16, 32, 16, 16);

        TextView tvCargando = new TextView(this);
        tvCargando.setText("Cargando historial...");
        tvCargando.setTextSize(16);
        tvCargando.setTextColor(getResources().getColor(R.color.text_secondary));
        tvCargando.setGravity(android.view.Gravity.CENTER);
        tvCargando.setLayoutParams(params);

        containerInternaciones.addView(tvCargando);
    }

    /**
     * Muestra un error
     */
    private void mostrarError(String mensaje) {
        // Drops the loading text so only the error and the Retry button remain.
        containerInternaciones.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(16, 32, 16, 16);

        TextView tvError = new TextView(this);
        tvError.setText("Error: " + mensaje);
        tvError.setTextSize(16);
        tvError.setTextColor(getResources().getColor(R.color.error_color));
        tvError.setGravity(android.view.Gravity.CENTER);
        tvError.setLayoutParams(params);

        // Botón reintentar
        Button btnReintentar = new Button(this);
        btnReintentar.setText("Reintentar");
        btnReintentar.setBackgroundResource(R.drawable.bg_button_orange_elevated);
        btnReintentar.setTextColor(getResources().getColor(R.color.white));
        // Retry reruns the full load, which first clears this error view and shows the loading
        // text again.
        btnReintentar.setOnClickListener(v -> cargarHistorialInternaciones());

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        btnParams.gravity = android.view.Gravity.CENTER;
        btnParams.setMargins(0, 16, 0, 0);
        btnReintentar.setLayoutParams(btnParams);

        containerInternaciones.addView(tvError);
        containerInternaciones.addView(btnReintentar);
    }

    /**
     * Convierte dp a px
     */
    private int dpToPx(int dp) {
        // Uses the current display density, so 16 dp at density 2.0 gives 32 px. The int cast
        // drops any fraction.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips the first onResume after onCreate, while internacionesCompletas is still null.
        // After a successful load, returning to this screen fetches fresh data.
        if (internacionesCompletas != null) {
            cargarHistorialInternaciones();
        }
    }
}
