/*
 * Screen that lists the active hospitalizations as cards, with loading, empty and error states, a
 * back link and a bottom navigation bar. onCreate creates the InternacionUIHandler, looks up the
 * views, sets the default titles and listeners, and then starts the first load. A load replaces
 * the container's contents with a loading message, calls
 * InternacionAPI.obtenerInternacionesActivas and, back on the UI thread, shows cards, an empty
 * message, or an error with a retry button. internacionesActivas is set only after a successful
 * load, and onResume reloads only when it is set.
 */
package com.example.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class InternacionesActivity extends AppCompatActivity {
    
    // UI components
    private TextView tvVolverConsultas, tvNombreMascotaInternaciones;
    /**
     * Holds whichever state is current; every display method clears it first, so only one state is
     * visible at a time.
     */
    private LinearLayout containerInternaciones;
    
    // Bottom Navigation components
    private LinearLayout navInicio, navServicios, navProductos, navPerfil;
    
    // UI Handler
    private InternacionUIHandler uiHandler;
    
    // Data
    private List<Internacion> internacionesActivas;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_internaciones_historial);
        
        // initializeComponents only creates the UI handler; the findViewById lookups happen in
        // initializeHandlers, which must run before the title and listener setup below because
        // those read the looked-up fields.
        initializeComponents();
        initializeHandlers();
        
        // Configurar títulos por defecto
        if (tvNombreMascotaInternaciones != null) {
            tvNombreMascotaInternaciones.setText("Internaciones Activas");
        }
        if (tvVolverConsultas != null) {
            tvVolverConsultas.setText("← Volver al Inicio");
        }
        
        setupEventListeners();
        setupBottomNavigation();
        
        cargarInternacionesActivas();
    }
    
    private void initializeComponents() {
        uiHandler = new InternacionUIHandler(this);
    }
    
    private void initializeHandlers() {
        // Navigation elements
        navInicio = findViewById(R.id.nav_inicio);
        navServicios = findViewById(R.id.nav_servicios);
        navProductos = findViewById(R.id.nav_productos);
        navPerfil = findViewById(R.id.nav_perfil);
        
        // UI elements
        containerInternaciones = findViewById(R.id.container_internaciones);
        tvVolverConsultas = findViewById(R.id.tv_volver_consultas);
        tvNombreMascotaInternaciones = findViewById(R.id.tv_nombre_mascota_internaciones);
    }
    
    private void setupEventListeners() {
        if (tvVolverConsultas != null) {
            tvVolverConsultas.setOnClickListener(v -> finish());
        }
    }
    
    private void setupBottomNavigation() {
        if (navInicio != null) {
            // CLEAR_TOP removes any activities above an existing instance of the target, and
            // finish drops this screen as well, so the bottom bar does not stack copies.
            navInicio.setOnClickListener(v -> {
                Intent intent = new Intent(this, WelcomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            });
        }
        
        if (navServicios != null) {
            navServicios.setOnClickListener(v -> {
                Intent intent = new Intent(this, ServiciosActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            });
        }
        
        if (navProductos != null) {
            navProductos.setOnClickListener(v -> {
                Intent intent = new Intent(this, ProductoActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            });
        }
        
        if (navPerfil != null) {
            navPerfil.setOnClickListener(v -> {
                Intent intent = new Intent(this, PerfilActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            });
        }
    }
    
    private void cargarInternacionesActivas() {
        // Shown synchronously, so the user sees the loading text until the future completes.
        mostrarEstadoCarga();
        
        CompletableFuture<List<Internacion>> future = InternacionAPI.obtenerInternacionesActivas();
        future.thenAccept(internaciones -> {
            // The future may complete on a background thread, and views can only be changed on the
            // UI thread.
            runOnUiThread(() -> {
                internacionesActivas = internaciones;
                mostrarInternaciones(internaciones);
            });
        }).exceptionally(throwable -> {
            runOnUiThread(() -> {
                mostrarError("Error al cargar internaciones: " + throwable.getMessage());
            });
            // Required by the Function signature of exceptionally; the value is not used.
            return null;
        });
    }
    
    private void mostrarInternaciones(List<Internacion> internaciones) {
        // Removes the loading message before adding cards or the empty state.
        containerInternaciones.removeAllViews();
        
        if (internaciones.isEmpty()) {
            mostrarSinInternaciones();
            return;
        }
        
        for (Internacion internacion : internaciones) {
            View cardInternacion = uiHandler.crearCardInternacion(internacion);
            containerInternaciones.addView(cardInternacion);
        }
    }
    
    private void mostrarSinInternaciones() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so these margins do not scale with screen density.
        params.setMargins(16, 32, 16, 16);
        
        TextView tvSinInternaciones = new TextView(this);
        tvSinInternaciones.setText("No hay internaciones activas");
        tvSinInternaciones.setTextSize(16);
        tvSinInternaciones.setTextColor(getResources().getColor(R.color.text_secondary));
        tvSinInternaciones.setGravity(android.view.Gravity.CENTER);
        tvSinInternaciones.setLayoutParams(params);
        
        TextView tvDescripcion = new TextView(this);
        tvDescripcion.setText("Las internaciones aparecerán aquí cuando tus mascotas estén internadas");
        tvDescripcion.setTextSize(14);
        tvDescripcion.setTextColor(getResources().getColor(R.color.text_tertiary));
        tvDescripcion.setGravity(android.view.Gravity.CENTER);
        tvDescripcion.setLayoutParams(params);
        
        containerInternaciones.addView(tvSinInternaciones);
        containerInternaciones.addView(tvDescripcion);
    }
    
    private void mostrarEstadoCarga() {
        containerInternaciones.removeAllViews();
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(16, 32, 16, 16);
        
        TextView tvCargando = new TextView(this);
        tvCargando.setText("Cargando internaciones...");
        tvCargando.setTextSize(16);
        tvCargando.setTextColor(getResources().getColor(R.color.text_secondary));
        tvCargando.setGravity(android.view.Gravity.CENTER);
        tvCargando.setLayoutParams(params);
        
        containerInternaciones.addView(tvCargando);
    }
    
    private void mostrarError(String mensaje) {
        containerInternaciones.removeAllViews();
        
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(16, 32, 16, 16);
        
        TextView tvError = new TextView(this);
        tvError.setText("Error: " + mensaje);
        tvError.setTextSize(16);
        tvError.setTextColor(getResources().getColor(R.color.error_color));
        tvError.setGravity(android.view.Gravity.CENTER);
        tvError.setLayoutParams(params);
        
        Button btnReintentar = new Button(this);
        btnReintentar.setText("Reintentar");
        btnReintentar.setBackgroundResource(R.drawable.bg_button_orange_elevated);
        btnReintentar.setTextColor(getResources().getColor(R.color.white));
        // Retrying runs the full load again, which first replaces these error views with the
        // loading message.
        btnReintentar.setOnClickListener(v -> cargarInternacionesActivas());
        
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnParams.gravity = android.view.Gravity.CENTER;
        btnParams.setMargins(0, 16, 0, 0);
        btnReintentar.setLayoutParams(btnParams);
        
        containerInternaciones.addView(tvError);
        containerInternaciones.addView(btnReintentar);
    }
    
    // Métodos públicos para la UI
    public void navegarAHistorial() {
        // Opens the history without calling finish, so pressing back returns to this list.
        android.content.Intent intent = new android.content.Intent(this, InternacionesHistorialActivity.class);
        startActivity(intent);
    }
    
    public void refrescar() {
        cargarInternacionesActivas();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Recargar datos si ya se cargaron antes
        if (internacionesActivas != null) {
            cargarInternacionesActivas();
        }
    }
}
