/*
 * Shows a pet's prescriptions by choosing a data source from intent extras read in onCreate.
 * cargarRecetas tries these in order: a consulta id taken from the "consulta_data" JSON, then a
 * turno id with the "filtro_turno" flag, then intent-only turno details, then the general
 * prescription list filtered by "mascota_id". Each ApiClient callback posts its view work through
 * runOnUiThread. The full-screen renderers clear containerRecetas first, so whichever runs last
 * decides what is shown. Error and empty results go to mostrarSinRecetasDisponibles, which may
 * switch to mostrarDetallesTurnoSinRecetas, and sanitize normalizes the JSON strings before they
 * are displayed.
 */
package com.example.myapplication;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity para mostrar recetas médicas de una mascota específica.
 */
public class PerfilRecetasActivity extends AppCompatActivity {
    
    /**
     * Pet id from the "mascota_id" extra. Only procesarRecetas reads it, to skip prescriptions
     * whose "id_mascota" differs. A null or empty value turns that filter off, so every
     * prescription in the general list is shown.
     */
    private String mascotaId;
    /**
     * Passed unchanged to DetalleRecetaActivity when a prescription row is tapped.
     */
    private String mascotaNombre;
    /**
     * Parent of every dynamically built view on this screen. All rendering paths write here, and
     * most of them clear it first.
     */
    private LinearLayout containerRecetas;
    /**
     * Stays -1 when no "turno_id" extra is present. The request path needs a value above zero, but
     * mostrarSinRecetasDisponibles only compares against -1. A turnoId of 0 therefore skips the
     * request yet still counts as a turno there.
     */
    private int turnoId = -1;
    /**
     * Set when the screen is opened for a turno. It selects the per-turno request, or the
     * intent-only detail card when no usable id came with it.
     */
    private boolean filtroTurno = false;
    /**
     * Has effect only together with a parsed consultaData. It is checked before the turno flag, so
     * it wins when both are set, but only if the consulta id is above zero.
     */
    private boolean filtroConsulta = false;
    /**
     * Parsed "consulta_data" extra. It stays null when the extra is missing, empty or not valid
     * JSON. It supplies the consulta id, and it feeds the veterinarian line in both detail
     * renderers when the intent has no "veterinario".
     */
    private JSONObject consultaData;
    /**
     * Prescriptions that passed the pet filter in the general-list path. It is refilled on each
     * procesarRecetas call and is only used to decide whether the empty message is needed.
     */
    private List<JSONObject> recetasData = new ArrayList<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or those lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil_recetas);
        
        // Obtener datos del intent
        mascotaId = getIntent().getStringExtra("mascota_id");
        mascotaNombre = getIntent().getStringExtra("mascota_nombre");
        // getIntExtra returns the -1 default both when the extra is absent and when it was stored
        // under another type, such as a String. Both cases look the same to the rest of the class.
        turnoId = getIntent().getIntExtra("turno_id", -1);
        filtroTurno = getIntent().getBooleanExtra("filtro_turno", false);
        
        // Debug: imprimir datos recibidos
        System.out.println("=== DATOS RECIBIDOS EN PERFILRECETASACTIVITY ===");
        // These prints go to standard output, which Android sends to logcat. They only log values
        // and do not change which path runs.
        System.out.println("Turno ID recibido: " + turnoId);
        System.out.println("Turno ID válido: " + (turnoId > 0));
        System.out.println("Filtro turno: " + filtroTurno);
        System.out.println("Fecha turno: " + getIntent().getStringExtra("fecha_turno"));
        System.out.println("Hora turno: " + getIntent().getStringExtra("hora_turno"));
        System.out.println("Veterinario: " + getIntent().getStringExtra("veterinario"));
        System.out.println("Servicio: " + getIntent().getStringExtra("servicio"));
        System.out.println("Mascota nombre: " + mascotaNombre);
        
        // 🔍 Debug: verificar todos los extras del Intent
        android.os.Bundle extras = getIntent().getExtras();
        if (extras != null) {
            System.out.println("🔍 === TODOS LOS EXTRAS DEL INTENT ===");
            // Lists every extra with its runtime class. This makes it visible when turno_id
            // arrives as a String, because getIntExtra then yields -1 and the turno request is
            // skipped.
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                System.out.println("  " + key + ": " + value + " (tipo: " + (value != null ? value.getClass().getSimpleName() : "null") + ")");
            }
            System.out.println("=====================================");
        } else {
            System.out.println("❌ No hay extras en el Intent");
        }
        System.out.println("=============================================");
        
        // The consulta flag and its JSON payload are separate extras, so either can arrive without
        // the other. Both are required for the consulta path in cargarRecetas.
        filtroConsulta = getIntent().getBooleanExtra("filtro_consulta", false);
        String consultaDataStr = getIntent().getStringExtra("consulta_data");
        // A parse failure is only logged. consultaData stays null, which turns off the consulta
        // path and the consulta-based veterinarian line without any message to the user.
        if (consultaDataStr != null && !consultaDataStr.isEmpty()) {
            try {
                consultaData = new JSONObject(consultaDataStr);
                System.out.println("✅ Datos de consulta recibidos: " + consultaData.toString());
            } catch (Exception e) {
                System.out.println("❌ Error parseando datos de consulta: " + e.getMessage());
            }
        }
        
        // containerRecetas must be assigned before cargarRecetas runs, because every renderer adds
        // views to it. Some renderers run right away, without waiting for a network reply.
        containerRecetas = findViewById(R.id.container_recetas);
        Button btnVolver = findViewById(R.id.btn_volver);
        
        // Closes the activity without setting a result.
        btnVolver.setOnClickListener(v -> finish());
        
        // Cargar recetas
        cargarRecetas();
    }
    
    /**
     * Picks one of four paths and starts at most one request. Example: filtro_consulta true with
     * consulta_data {"id": 7} calls getRecetasPorTurno(7) and returns. With "id" missing or 0,
     * control falls through to the turno checks. With filtro_turno true and turno_id 12 it
     * requests turno 12. With the flag but no id it draws intent-only details. Otherwise it
     * fetches the general list.
     */
    private void cargarRecetas() {
        System.out.println("=== CARGANDO RECETAS ===");
        System.out.println("Filtro turno: " + filtroTurno);
        System.out.println("Turno ID: " + turnoId);
        System.out.println("Filtro consulta: " + filtroConsulta);
        System.out.println("========================");
        
        // 🔍 Si viene desde consultas, usar el endpoint de recetas por turno con el ID de la consulta
        if (filtroConsulta && consultaData != null) {
            // optInt gives 0 when "id" is missing or not numeric, and the check below treats 0 as
            // unusable.
            int consultaId = consultaData.optInt("id", 0);
            System.out.println("✅ === VIENE DESDE CONSULTAS ===");
            System.out.println("🔍 Consulta ID: " + consultaId);
            System.out.println("🔍 Consulta ID válido: " + (consultaId > 0));
            
            if (consultaId > 0) {
                // The consulta id goes to the same per-turno endpoint as the turno path, so both
                // responses are read the same way: an "ok" flag and a "consulta" object.
                ApiClient.getRecetasPorTurno(consultaId, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(org.json.JSONObject response) {
                        System.out.println("=== RESPUESTA DE RECETAS POR CONSULTA ===");
                        System.out.println("Response: " + response.toString());
                        System.out.println("=======================================");
                        
                        // View changes are posted with runOnUiThread so they happen on the main
                        // thread, whichever thread delivers the callback.
                        runOnUiThread(() -> {
                            try {
                                // Success needs "ok" to be true. A missing or false "ok" is
                                // handled like an error, and the server's "error" text is only
                                // logged.
                                if (response.optBoolean("ok", false)) {
                                    org.json.JSONObject consulta = response.optJSONObject("consulta");
                                    if (consulta != null) {
                                        mostrarDetallesConsultaConRecetas(consulta);
                                    } else {
                                        // A successful reply with no "consulta" object is treated
                                        // the same as a failure.
                                        System.out.println("❌ No hay datos de consulta en la respuesta");
                                        mostrarSinRecetasDisponibles();
                                    }
                                } else {
                                    String error = response.optString("error", "Error desconocido");
                                    System.out.println("❌ Error en respuesta: " + error);
                                    mostrarSinRecetasDisponibles();
                                }
                            } catch (Exception e) {
                                // Any exception thrown while building views ends in the fallback,
                                // so the screen is never left empty.
                                System.out.println("❌ Error procesando respuesta: " + e.getMessage());
                                mostrarSinRecetasDisponibles();
                            }
                        });
                    }
                    
                    @Override
                    public void onError(String error) {
                        System.out.println("=== ERROR CARGANDO RECETAS POR CONSULTA ===");
                        System.out.println("Error: " + error);
                        System.out.println("=========================================");
                        
                        // Request errors reach the same fallback. It can still show a turno detail
                        // card when filtroTurno is set and turnoId is not -1.
                        runOnUiThread(() -> mostrarSinRecetasDisponibles());
                    }
                });
                // Returning here keeps the turno and general paths from starting a second request
                // that would overwrite the consulta result.
                return;
            }
        }
        // Si viene desde turnos pasados, usar el endpoint de recetas por turno
        if (filtroTurno && turnoId > 0) {
            // Reached when the consulta path did not start a request and the screen was opened for
            // a turno with a positive id.
            System.out.println("✅ === CUMPLE LA CONDICIÓN DE TURNO ===");
            System.out.println("🔍 Obteniendo recetas por turno: " + turnoId);
            System.out.println("🔍 TurnoId válido: " + (turnoId > 0));
            System.out.println("🔍 Filtro turno: " + filtroTurno);
            
            // Verificar que el turnoId sea válido antes de llamar la API
            if (turnoId <= 0) {
                System.out.println("❌ ERROR: TurnoId inválido antes de llamar API: " + turnoId);
                mostrarSinRecetasDisponibles();
                return;
            }
            
            // The turno id is sent as is. A reply with a "consulta" object is rendered with the
            // same rules as the consulta path.
            ApiClient.getRecetasPorTurno(turnoId, new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(org.json.JSONObject response) {
                    System.out.println("=== RESPUESTA DE RECETAS POR TURNO ===");
                    System.out.println("Response: " + response.toString());
                    System.out.println("=====================================");
                    
                    runOnUiThread(() -> {
                        try {
                            if (response.optBoolean("ok", false)) {
                                // Verificar si hay datos de consulta
                                org.json.JSONObject consulta = response.optJSONObject("consulta");
                                if (consulta != null) {
                                    // The single consulta object is passed directly, so
                                    // observations and prescription fields are read from it
                                    // instead of from an array.
                                    mostrarDetallesConsultaConRecetas(consulta);
                                } else {
                                    System.out.println("❌ No hay datos de consulta en la respuesta");
                                    mostrarSinRecetasDisponibles();
                                }
                            } else {
                                String error = response.optString("error", "Error desconocido");
                                System.out.println("❌ Error en respuesta: " + error);
                                mostrarSinRecetasDisponibles();
                            }
                        } catch (Exception e) {
                            System.out.println("❌ Error procesando respuesta: " + e.getMessage());
                            mostrarSinRecetasDisponibles();
                        }
                    });
                }
                
                @Override
                public void onError(String error) {
                    System.out.println("=== ERROR CARGANDO RECETAS POR TURNO ===");
                    System.out.println("Error: " + error);
                    System.out.println("=======================================");
                    
                    // Failures fall back through mostrarSinRecetasDisponibles. Since turnoId is
                    // positive here, the user sees the intent-based detail card, not the plain
                    // message.
                    runOnUiThread(() -> mostrarSinRecetasDisponibles());
                }
            });
        } else if (filtroTurno) {
            // 🔧 FALLBACK: Si viene desde turnos pasados pero no se cumple la condición exacta,
            // mostrar los detalles del turno aunque no tengamos el ID
            System.out.println("🔧 === FALLBACK: MOSTRANDO DETALLES DEL TURNO ===");
            System.out.println("🔍 Filtro turno: " + filtroTurno);
            System.out.println("🔍 Turno ID: " + turnoId);
            System.out.println("🔍 Mostrando detalles del turno aunque no se cumpla la condición");
            
            // No request is made. The card is built from intent extras and consultaData only, with
            // the observation and prescription sections showing fallback text.
            mostrarDetallesTurnoSinRecetas();
        } else {
            // General path: every prescription is fetched, and filtering by pet happens locally in
            // procesarRecetas.
            System.out.println("❌ === NO SE CUMPLE LA CONDICIÓN ===");
            System.out.println("🔍 Filtro turno: " + filtroTurno);
            System.out.println("🔍 Turno ID: " + turnoId);
            System.out.println("🔍 Condición filtroTurno && turnoId > 0: " + (filtroTurno && turnoId > 0));
            System.out.println("🔍 Obteniendo recetas generales");
            
            // Si no hay turnoId, obtener recetas generales
            ApiClient.getRecetas(new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(org.json.JSONObject response) {
                    System.out.println("=== RESPUESTA DE RECETAS ===");
                    System.out.println("Response: " + response.toString());
                    System.out.println("============================");
                    
                    runOnUiThread(() -> {
                        try {
                            if (response.optBoolean("ok", false)) {
                                org.json.JSONArray recetas = response.optJSONArray("recetas");
                                // An absent or empty "recetas" array skips procesarRecetas and
                                // goes straight to the empty message.
                                if (recetas != null && recetas.length() > 0) {
                                    procesarRecetas(recetas);
                                } else {
                                    mostrarSinRecetasDisponibles();
                                }
                            } else {
                                String error = response.optString("error", "Error desconocido");
                                System.out.println("❌ Error en respuesta: " + error);
                                mostrarSinRecetasDisponibles();
                            }
                        } catch (Exception e) {
                            System.out.println("❌ Error procesando respuesta: " + e.getMessage());
                            mostrarSinRecetasDisponibles();
                        }
                    });
                }
                
                @Override
                public void onError(String error) {
                    System.out.println("=== ERROR CARGANDO RECETAS ===");
                    System.out.println("Error: " + error);
                    System.out.println("==============================");
                    
                    runOnUiThread(() -> mostrarSinRecetasDisponibles());
                }
            });
        }
    }
    
    /**
     * Renders the general list as one tappable row per prescription that belongs to this pet. When
     * filtroTurno is set, the whole array goes to mostrarDetallesConsultaConRecetas instead, which
     * reads only its first element.
     */
    private void procesarRecetas(org.json.JSONArray recetas) {
        System.out.println("=== PROCESANDO RECETAS ===");
        System.out.println("Total recetas: " + recetas.length());
        System.out.println("Filtro por turno: " + filtroTurno);
        System.out.println("Turno ID: " + turnoId);
        
        // Both the data list and the views are cleared, so a repeated call does not stack rows or
        // carry stale prescriptions into the empty check.
        recetasData.clear();
        containerRecetas.removeAllViews();
        
        try {
            // Si viene desde turnos pasados, mostrar detalles de la consulta con receta
            if (filtroTurno) {
                mostrarDetallesConsultaConRecetas(recetas);
                return;
            }
            
            // Si no viene desde turnos, mostrar recetas normales de la mascota
            for (int i = 0; i < recetas.length(); i++) {
                org.json.JSONObject receta = recetas.getJSONObject(i);
                
                // Filtrar por mascota si está especificado
                if (mascotaId != null && !mascotaId.isEmpty()) {
                    String recetaMascotaId = receta.optString("id_mascota", "");
                    if (!recetaMascotaId.equals(mascotaId)) {
                        continue; // Saltar recetas de otras mascotas
                    }
                }
                
                recetasData.add(receta);
                crearCardReceta(receta);
                System.out.println("Receta " + i + " procesada: " + receta.optString("medicamento", "Sin medicamento"));
            }
            
            // Mostrar mensaje si no hay recetas
            if (recetasData.isEmpty()) {
                mostrarSinRecetasDisponibles();
            }
            
        } catch (Exception e) {
            // getJSONObject throws when an element is not an object. Rows added before that point
            // are then replaced, because the fallback clears the container.
            System.out.println("Error procesando recetas: " + e.getMessage());
            mostrarSinRecetasDisponibles();
        }
    }
    
    /**
     * Builds a title, a download button and a card holding a header, the veterinarian line,
     * optional observations and a prescription section. data may be a single consulta JSONObject
     * or an array whose first element is used. Any other value, or an empty array, leaves
     * observations out and the prescription section as fallback text.
     */
    private void mostrarDetallesConsultaConRecetas(Object data) {
        System.out.println("=== MOSTRANDO DETALLES DE CONSULTA CON RECETAS ===");
        
        // Clearing first lets this renderer replace anything an earlier path drew, including rows
        // from procesarRecetas.
        containerRecetas.removeAllViews();
        
        // Título principal
        TextView tituloPrincipal = new TextView(this);
        tituloPrincipal.setText("Detalles de Consulta");
        tituloPrincipal.setTextColor(getResources().getColor(R.color.primary_teal));
        tituloPrincipal.setTextSize(20);
        tituloPrincipal.setTypeface(null, Typeface.BOLD);
        tituloPrincipal.setGravity(Gravity.CENTER);
        tituloPrincipal.setPadding(40, 40, 40, 20);
        
        // Botón descargar
        Button btnDescargar = new Button(this);
        btnDescargar.setText("↓");
        btnDescargar.setTextColor(getResources().getColor(R.color.white));
        btnDescargar.setBackgroundResource(R.drawable.bg_button_orange_elevated);
        btnDescargar.setTextSize(16);
        btnDescargar.setTypeface(null, Typeface.BOLD);
        // LayoutParams sizes are raw pixels, not dp, so the 60 by 60 button looks smaller on
        // denser screens. The same applies to the 48 and 32 pixel icons below.
        LinearLayout.LayoutParams btnDescargarParams = new LinearLayout.LayoutParams(60, 60);
        btnDescargarParams.gravity = Gravity.CENTER_HORIZONTAL;
        btnDescargarParams.setMargins(0, 0, 0, 20);
        btnDescargar.setLayoutParams(btnDescargarParams);
        
        // Card principal de la consulta
        LinearLayout cardConsulta = new LinearLayout(this);
        cardConsulta.setOrientation(LinearLayout.VERTICAL);
        cardConsulta.setBackgroundResource(R.drawable.bg_card_white);
        cardConsulta.setPadding(24, 24, 24, 24);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(16, 0, 16, 16);
        cardConsulta.setLayoutParams(cardParams);
        cardConsulta.setElevation(4);
        
        // Header de consulta con ícono
        LinearLayout headerConsulta = new LinearLayout(this);
        headerConsulta.setOrientation(LinearLayout.HORIZONTAL);
        headerConsulta.setPadding(0, 0, 0, 16);
        
        ImageView ivEstetoscopio = new ImageView(this);
        ivEstetoscopio.setImageResource(R.drawable.ic_launcher_foreground);
        ivEstetoscopio.setBackgroundResource(R.drawable.bg_circle_mascota);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(48, 48);
        iconParams.setMargins(0, 0, 12, 0);
        ivEstetoscopio.setLayoutParams(iconParams);
        ivEstetoscopio.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        TextView tvConsultaTitulo = new TextView(this);
        tvConsultaTitulo.setText("Consulta Veterinaria");
        tvConsultaTitulo.setTextColor(getResources().getColor(R.color.primary_teal));
        tvConsultaTitulo.setTextSize(18);
        tvConsultaTitulo.setTypeface(null, Typeface.BOLD);
        
        headerConsulta.addView(ivEstetoscopio);
        headerConsulta.addView(tvConsultaTitulo);
        
        // Detalles de la consulta usando datos reales del turno
        TextView tvConsultaDetalle = new TextView(this);
        
        // Obtener datos reales del Intent (turno) o de la consulta
        String fechaTurno = getIntent().getStringExtra("fecha_turno");
        String horaTurno = getIntent().getStringExtra("hora_turno");
        String veterinario = getIntent().getStringExtra("veterinario");
        String servicio = getIntent().getStringExtra("servicio");
        
        System.out.println("🔍 === DATOS DEL TURNO PARA MOSTRAR ===");
        System.out.println("Fecha turno: '" + fechaTurno + "'");
        System.out.println("Hora turno: '" + horaTurno + "'");
        System.out.println("Veterinario: '" + veterinario + "'");
        System.out.println("Servicio: '" + servicio + "'");
        System.out.println("=====================================");
        
        // Priorizar datos de la consulta si están disponibles, sino usar datos del turno
        String detalleConsulta;
        // consultaData is the field parsed from the "consulta_data" extra. It is used only when
        // the intent's "veterinario" extra is null or empty. Otherwise the turno extras are used,
        // and they need veterinario, fecha_turno and hora_turno all non-empty.
        if ((veterinario == null || veterinario.isEmpty()) && consultaData != null) {
            System.out.println("🔧 === USANDO DATOS DE LA CONSULTA ===");
            
            // sanitize turns null, blank, "null", "undefined" and "-" into empty strings, so these
            // defaults also cover placeholder text sent by the server.
            String fechaHora = sanitize(consultaData.optString("fecha_hora", ""));
            String servicioConsulta = sanitize(consultaData.optString("servicio", ""));
            
            if (fechaHora.isEmpty()) {
                fechaHora = "No disponible";
            }
            if (servicioConsulta.isEmpty()) {
                servicioConsulta = "No disponible";
            }
            
            // Stays empty when consultaData has no "veterinario" object. That empty name is what
            // sends the detail line to the fallback text below.
            String nombreVeterinario = "";
            org.json.JSONObject veterinarioObj = consultaData.optJSONObject("veterinario");
            if (veterinarioObj != null) {
                String nombre = sanitize(veterinarioObj.optString("nombre", ""));
                String apellido = sanitize(veterinarioObj.optString("apellido", ""));
                // A missing first name becomes a placeholder, so a surname alone still appears
                // after it. A missing surname drops the trailing space.
                if (nombre.isEmpty()) {
                    nombre = "No disponible";
                }
                if (apellido.isEmpty()) {
                    apellido = "";
                }
                nombreVeterinario = nombre + (apellido.isEmpty() ? "" : " " + apellido);
            }
            
            System.out.println("🔍 Fecha/hora consulta: '" + fechaHora + "'");
            System.out.println("🔍 Servicio consulta: '" + servicioConsulta + "'");
            System.out.println("🔍 Veterinario consulta: '" + nombreVeterinario + "'");
            
            // fechaHora was already defaulted, so in practice only the veterinarian object decides
            // this branch. Example: nombre "V", no apellido, empty fecha_hora and servicio "S"
            // give "Dr. V - No disponible (S)".
            if (!fechaHora.isEmpty() && !nombreVeterinario.isEmpty()) {
                detalleConsulta = "Dr. " + nombreVeterinario + " - " + fechaHora;
                if (!servicioConsulta.isEmpty()) {
                    detalleConsulta += " (" + servicioConsulta + ")";
                }
                System.out.println("✅ Datos completos de la consulta: " + detalleConsulta);
            } else {
                detalleConsulta = "No hay información disponible";
                System.out.println("❌ Datos incompletos de la consulta");
            }
        } else if (veterinario != null && !veterinario.isEmpty() && 
            fechaTurno != null && !fechaTurno.isEmpty() && 
            horaTurno != null && !horaTurno.isEmpty()) {
            // All three of veterinario, fecha and hora must be non-empty, while servicio is
            // optional. Example: "V", "F", "H" and "S" give "Dr. V - F H (S)". Without servicio
            // the line is "Dr. V - F H".
            detalleConsulta = "Dr. " + veterinario + " - " + fechaTurno + " " + horaTurno;
            if (servicio != null && !servicio.isEmpty()) {
                detalleConsulta += " (" + servicio + ")";
            }
            System.out.println("✅ Datos completos del turno: " + detalleConsulta);
        } else {
            // Reached when veterinario is present but fecha or hora is missing, or when
            // veterinario is missing and consultaData is null.
            detalleConsulta = "No hay información disponible";
            System.out.println("❌ Datos incompletos del turno");
        }
        
        tvConsultaDetalle.setText(detalleConsulta);
        tvConsultaDetalle.setTextColor(getResources().getColor(R.color.text_secondary));
        tvConsultaDetalle.setTextSize(16);
        tvConsultaDetalle.setPadding(0, 0, 0, 16);
        
        // Extraer datos de la consulta
        org.json.JSONObject datosConsulta = null;
        // The consulta object from the per-turno endpoint is used directly. For an array only
        // element 0 is read, and optJSONObject returns null when that element is not an object, so
        // later prescriptions are never shown here.
        if (data instanceof org.json.JSONObject) {
            // Si viene como un solo objeto de consulta
            datosConsulta = (org.json.JSONObject) data;
        } else if (data instanceof org.json.JSONArray) {
            // Si viene desde turnos pasados (array de recetas)
            org.json.JSONArray recetas = (org.json.JSONArray) data;
            if (recetas.length() > 0) {
                datosConsulta = recetas.optJSONObject(0);
            }
        }
        
        // Observaciones
        TextView tvObservacionesTitulo = null;
        TextView tvObservaciones = null;
        // Observations come only from datosConsulta, never from consultaData in the intent.
        if (datosConsulta != null) {
            String observaciones = sanitize(datosConsulta.optString("observaciones", ""));
            if (observaciones.isEmpty()) {
                observaciones = "No hay información disponible";
            }
            
            // The exact server text "Sin observaciones registradas." hides the section. An empty
            // value was already replaced by fallback text, so in that case the section still
            // appears.
            if (!observaciones.isEmpty() && !observaciones.equals("Sin observaciones registradas.")) {
                tvObservacionesTitulo = new TextView(this);
                tvObservacionesTitulo.setText("Observaciones");
                tvObservacionesTitulo.setTextColor(getResources().getColor(R.color.primary_teal));
                tvObservacionesTitulo.setTextSize(16);
                tvObservacionesTitulo.setTypeface(null, Typeface.BOLD);
                tvObservacionesTitulo.setPadding(0, 0, 0, 8);
                
                tvObservaciones = new TextView(this);
                tvObservaciones.setText(observaciones);
                tvObservaciones.setTextColor(getResources().getColor(R.color.text_secondary));
                tvObservaciones.setTextSize(16);
                tvObservaciones.setPadding(0, 0, 0, 16);
                
                System.out.println("✅ Mostrando observaciones: " + observaciones);
            } else {
                System.out.println("ℹ️ No hay observaciones para este turno");
            }
        }
        
        // Lógica de receta
        String recetaTexto = "";
        org.json.JSONArray medicamentos = null;
        String recetaCruda = "";
        
        if (datosConsulta != null) {
            // All three prescription fields come from the same object. Each is sanitized, so
            // placeholder strings count as empty in the priority checks below.
            recetaTexto = sanitize(datosConsulta.optString("receta_texto", ""));
            medicamentos = datosConsulta.optJSONArray("medicamentos");
            recetaCruda = sanitize(datosConsulta.optString("receta", ""));
        }
        
        // 🔍 Debug: mostrar datos de la receta
        System.out.println("🔍 === ANÁLISIS DE RECETA (LÓGICA WEB) ===");
        System.out.println("Medicamentos: " + (medicamentos != null ? medicamentos.length() : 0));
        System.out.println("Receta texto: '" + recetaTexto + "'");
        System.out.println("Receta cruda: '" + recetaCruda + "'");
        System.out.println("=========================================");
        
        // Lógica de prioridad del contenido de la receta
        boolean hayContenido = false;
        
        // Prioridad 1: Medicamentos (si existe)
        if (medicamentos != null && medicamentos.length() > 0) {
            System.out.println("✅ Prioridad 1: Mostrar medicamentos");
            hayContenido = true;
        }
        // Prioridad 2: Receta texto (si existe)
        else if (!recetaTexto.isEmpty()) {
            System.out.println("✅ Prioridad 2: Mostrar receta_texto");
            hayContenido = true;
        }
        // Prioridad 3: Receta cruda (si existe)
        else if (!recetaCruda.isEmpty()) {
            System.out.println("✅ Prioridad 3: Mostrar receta cruda");
            hayContenido = true;
        }
        
        // Agregar encabezado, detalle y observaciones al card de consulta
        cardConsulta.addView(headerConsulta);
        cardConsulta.addView(tvConsultaDetalle);
        
        // The two observation views are either both created or both null, so checking both keeps
        // header and body together.
        if (tvObservacionesTitulo != null && tvObservaciones != null) {
            cardConsulta.addView(tvObservacionesTitulo);
            cardConsulta.addView(tvObservaciones);
        }
        
        // Mostrar título de receta
        if (hayContenido) {
            TextView tvRecetaTitulo = new TextView(this);
            tvRecetaTitulo.setText("Receta Médica");
            tvRecetaTitulo.setTextColor(getResources().getColor(R.color.primary_teal));
            tvRecetaTitulo.setTextSize(16);
            tvRecetaTitulo.setTypeface(null, Typeface.BOLD);
            tvRecetaTitulo.setPadding(0, 0, 0, 8);
            cardConsulta.addView(tvRecetaTitulo);
            
            // Mostrar contenido según prioridad
            if (medicamentos != null && medicamentos.length() > 0) {
                System.out.println("📋 Procesando " + medicamentos.length() + " medicamentos (lógica web)");
                
                // Título del tratamiento
                TextView tvTratamientoTitulo = new TextView(this);
                tvTratamientoTitulo.setText("Tratamiento Prescrito");
                tvTratamientoTitulo.setTextColor(getResources().getColor(R.color.primary_teal));
                tvTratamientoTitulo.setTextSize(16);
                tvTratamientoTitulo.setTypeface(null, Typeface.BOLD);
                tvTratamientoTitulo.setPadding(0, 0, 0, 8);
                cardConsulta.addView(tvTratamientoTitulo);
                
                // Mostrar cada medicamento
                for (int i = 0; i < medicamentos.length(); i++) {
                    try {
                        // getJSONObject throws for an element that is not an object. The catch
                        // below skips only that medication, and the loop goes on with the next.
                        org.json.JSONObject medicamento = medicamentos.getJSONObject(i);
                        System.out.println("🔍 Medicamento " + i + ": " + medicamento.toString());
                        
                        String nombre = sanitize(medicamento.optString("nombre", ""));
                        String dosis = sanitize(medicamento.optString("dosis", ""));
                        String frecuencia = sanitize(medicamento.optString("frecuencia", ""));
                        
                        // Empty fields get placeholder text, so each medication card shows a name,
                        // a dose line and a frequency line even when the server sent none of them.
                        if (nombre.isEmpty()) nombre = "No hay información disponible";
                        if (dosis.isEmpty()) dosis = "No hay información disponible";
                        if (frecuencia.isEmpty()) frecuencia = "No hay información disponible";
                        
                        if (nombre.isEmpty()) {
                            continue; // Saltar solo si no hay nombre
                        }
                        
                        LinearLayout medicamentoContainer = new LinearLayout(this);
                        medicamentoContainer.setOrientation(LinearLayout.VERTICAL);
                        medicamentoContainer.setBackgroundResource(R.drawable.bg_card_white);
                        medicamentoContainer.setPadding(16, 16, 16, 16);
                        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        containerParams.setMargins(0, 0, 0, 8);
                        medicamentoContainer.setLayoutParams(containerParams);
                        
                        // Header del medicamento con bolita naranja
                        LinearLayout nombreLayout = new LinearLayout(this);
                        nombreLayout.setOrientation(LinearLayout.HORIZONTAL);
                        nombreLayout.setPadding(0, 0, 0, 8);
                        
                        ImageView ivMedicamento = new ImageView(this);
                        ivMedicamento.setImageResource(R.drawable.ic_launcher_foreground);
                        ivMedicamento.setBackgroundResource(R.drawable.bg_circle_orange);
                        LinearLayout.LayoutParams medIconParams = new LinearLayout.LayoutParams(32, 32);
                        medIconParams.setMargins(0, 0, 8, 0);
                        ivMedicamento.setLayoutParams(medIconParams);
                        ivMedicamento.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        
                        TextView tvMedicamento = new TextView(this);
                        tvMedicamento.setText(nombre);
                        tvMedicamento.setTextColor(getResources().getColor(R.color.text_secondary));
                        tvMedicamento.setTextSize(16);
                        tvMedicamento.setTypeface(null, Typeface.BOLD);
                        
                        nombreLayout.addView(ivMedicamento);
                        nombreLayout.addView(tvMedicamento);
                        medicamentoContainer.addView(nombreLayout);
                        
                        // Detalles del medicamento
                        LinearLayout detallesLayout = new LinearLayout(this);
                        detallesLayout.setOrientation(LinearLayout.VERTICAL);
                        detallesLayout.setPadding(40, 0, 0, 0);
                        
                        if (!dosis.isEmpty()) {
                            TextView tvDosis = new TextView(this);
                            tvDosis.setText("• " + dosis);
                            tvDosis.setTextColor(getResources().getColor(R.color.text_secondary));
                            tvDosis.setTextSize(14);
                            detallesLayout.addView(tvDosis);
                        }
                        
                        if (!frecuencia.isEmpty()) {
                            TextView tvFrecuencia = new TextView(this);
                            tvFrecuencia.setText("• " + frecuencia);
                            tvFrecuencia.setTextColor(getResources().getColor(R.color.text_secondary));
                            tvFrecuencia.setTextSize(14);
                            detallesLayout.addView(tvFrecuencia);
                        }
                        
                        // This instruction is added to every medication card, whatever data the
                        // medication has.
                        TextView tvInstruccion = new TextView(this);
                        tvInstruccion.setText("• Completar todo el tratamiento");
                        tvInstruccion.setTextColor(getResources().getColor(R.color.text_secondary));
                        tvInstruccion.setTextSize(14);
                        detallesLayout.addView(tvInstruccion);
                        
                        medicamentoContainer.addView(detallesLayout);
                        // Each medication becomes its own nested card inside cardConsulta, in
                        // array order, after the "Tratamiento Prescrito" heading.
                        cardConsulta.addView(medicamentoContainer);
                        
                        System.out.println("✅ Medicamento agregado (lógica web): " + nombre);
                        
                    } catch (Exception e) {
                        System.out.println("❌ Error procesando medicamento " + i + ": " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } else if (!recetaTexto.isEmpty()) {
                // Mostrar receta_texto si no hay medicamentos
                System.out.println("📝 Mostrando receta_texto");
                TextView tvRecetaTexto = new TextView(this);
                tvRecetaTexto.setText(recetaTexto);
                tvRecetaTexto.setTextColor(getResources().getColor(R.color.text_secondary));
                tvRecetaTexto.setTextSize(16);
                tvRecetaTexto.setPadding(0, 0, 0, 8);
                cardConsulta.addView(tvRecetaTexto);
                System.out.println("✅ Receta texto agregada: " + recetaTexto);
            } else if (!recetaCruda.isEmpty()) {
                // Mostrar receta cruda como último recurso
                System.out.println("📄 Mostrando receta cruda");
                TextView tvRecetaCruda = new TextView(this);
                tvRecetaCruda.setText(recetaCruda);
                tvRecetaCruda.setTextColor(getResources().getColor(R.color.text_secondary));
                tvRecetaCruda.setTextSize(16);
                tvRecetaCruda.setPadding(0, 0, 0, 8);
                cardConsulta.addView(tvRecetaCruda);
                System.out.println("✅ Receta cruda agregada: " + recetaCruda);
            }
        } else {
            // Si no hay contenido, mostrar mensaje informativo
            TextView tvRecetaTitulo = new TextView(this);
            tvRecetaTitulo.setText("Receta Médica");
            tvRecetaTitulo.setTextColor(getResources().getColor(R.color.primary_teal));
            tvRecetaTitulo.setTextSize(16);
            tvRecetaTitulo.setTypeface(null, Typeface.BOLD);
            tvRecetaTitulo.setPadding(0, 0, 0, 8);
            
            TextView tvSinRecetas = new TextView(this);
            tvSinRecetas.setText("No hay información disponible");
            tvSinRecetas.setTextColor(getResources().getColor(R.color.text_secondary));
            tvSinRecetas.setTextSize(16);
            tvSinRecetas.setPadding(0, 0, 0, 8);
            tvSinRecetas.setGravity(Gravity.CENTER);
            
            cardConsulta.addView(tvRecetaTitulo);
            cardConsulta.addView(tvSinRecetas);
            System.out.println("ℹ️ No hay contenido de receta, mostrando mensaje informativo");
        }
        
        // Agregar todo al container
        containerRecetas.addView(tituloPrincipal);
        containerRecetas.addView(btnDescargar);
        containerRecetas.addView(cardConsulta);
        
        System.out.println("=========================================");
    }
    
    /**
     * Shared target of error and empty results. When filtroTurno is set and turnoId is anything
     * but -1, it shows the turno detail card instead. Example: a failed request with filtro_turno
     * set and turno_id 5 gets the detail card. The same failure with no turno_id extra gets the
     * plain "No hay recetas disponibles" message.
     */
    private void mostrarSinRecetasDisponibles() {
        System.out.println("=== MOSTRANDO SIN RECETAS DISPONIBLES ===");
        System.out.println("🔍 Filtro turno: " + filtroTurno);
        System.out.println("🔍 Turno ID: " + turnoId);
        System.out.println("🔍 Condición para mostrar detalles: " + (filtroTurno && turnoId != -1));
        
        // Clearing first lets the plain message replace any rows already added, for example by
        // procesarRecetas before an element failed to parse.
        containerRecetas.removeAllViews();
        
        // 🔧 FALLBACK: Si viene desde turnos pasados, mostrar detalles del turno
        if (filtroTurno && turnoId != -1) {
            System.out.println("✅ Mostrando detalles del turno sin recetas");
            mostrarDetallesTurnoSinRecetas();
        } else {
            TextView mensaje = new TextView(this);
            mensaje.setText("No hay recetas disponibles");
            mensaje.setTextColor(getResources().getColor(R.color.text_secondary));
            mensaje.setTextSize(18);
            mensaje.setGravity(Gravity.CENTER);
            mensaje.setPadding(40, 40, 40, 40);
            
            containerRecetas.addView(mensaje);
            System.out.println("✅ Mensaje genérico de sin recetas mostrado");
        }
    }
    
    /**
     * Uses the same layout and veterinarian-line rules as mostrarDetallesConsultaConRecetas but
     * has no response data, so observations and prescription always show fallback text. The
     * detail-line logic appears in both methods, so a change to it has to be made in both to keep
     * the screens consistent.
     */
    private void mostrarDetallesTurnoSinRecetas() {
        System.out.println("=== MOSTRANDO DETALLES DE TURNO SIN RECETAS ===");
        
        containerRecetas.removeAllViews();
        
        // Título principal
        TextView tituloPrincipal = new TextView(this);
        tituloPrincipal.setText("Detalles de Consulta");
        tituloPrincipal.setTextColor(getResources().getColor(R.color.primary_teal));
        tituloPrincipal.setTextSize(20);
        tituloPrincipal.setTypeface(null, Typeface.BOLD);
        tituloPrincipal.setGravity(Gravity.CENTER);
        tituloPrincipal.setPadding(40, 40, 40, 20);
        
        // Botón descargar
        Button btnDescargar = new Button(this);
        btnDescargar.setText("↓");
        btnDescargar.setTextColor(getResources().getColor(R.color.white));
        btnDescargar.setBackgroundResource(R.drawable.bg_button_orange_elevated);
        btnDescargar.setTextSize(16);
        btnDescargar.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams btnDescargarParams = new LinearLayout.LayoutParams(60, 60);
        btnDescargarParams.gravity = Gravity.CENTER_HORIZONTAL;
        btnDescargarParams.setMargins(0, 0, 0, 20);
        btnDescargar.setLayoutParams(btnDescargarParams);
        
        // Card principal de la consulta
        LinearLayout cardConsulta = new LinearLayout(this);
        cardConsulta.setOrientation(LinearLayout.VERTICAL);
        cardConsulta.setBackgroundResource(R.drawable.bg_card_white);
        cardConsulta.setPadding(24, 24, 24, 24);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        cardParams.setMargins(16, 0, 16, 16);
        cardConsulta.setLayoutParams(cardParams);
        cardConsulta.setElevation(4);
        
        // Header de consulta con ícono
        LinearLayout headerConsulta = new LinearLayout(this);
        headerConsulta.setOrientation(LinearLayout.HORIZONTAL);
        headerConsulta.setPadding(0, 0, 0, 16);
        
        ImageView ivEstetoscopio = new ImageView(this);
        ivEstetoscopio.setImageResource(R.drawable.ic_launcher_foreground);
        ivEstetoscopio.setBackgroundResource(R.drawable.bg_circle_mascota);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(48, 48);
        iconParams.setMargins(0, 0, 12, 0);
        ivEstetoscopio.setLayoutParams(iconParams);
        ivEstetoscopio.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        
        TextView tvConsultaTitulo = new TextView(this);
        tvConsultaTitulo.setText("Consulta Veterinaria");
        tvConsultaTitulo.setTextColor(getResources().getColor(R.color.primary_teal));
        tvConsultaTitulo.setTextSize(18);
        tvConsultaTitulo.setTypeface(null, Typeface.BOLD);
        
        headerConsulta.addView(ivEstetoscopio);
        headerConsulta.addView(tvConsultaTitulo);
        
        // Detalles de la consulta usando datos reales del turno
        TextView tvConsultaDetalle = new TextView(this);
        
        // Obtener datos reales del Intent (turno) o de la consulta
        String fechaTurno = getIntent().getStringExtra("fecha_turno");
        String horaTurno = getIntent().getStringExtra("hora_turno");
        String veterinario = getIntent().getStringExtra("veterinario");
        String servicio = getIntent().getStringExtra("servicio");
        
        System.out.println("🔍 === DATOS DEL TURNO PARA MOSTRAR ===");
        System.out.println("Fecha turno: '" + fechaTurno + "'");
        System.out.println("Hora turno: '" + horaTurno + "'");
        System.out.println("Veterinario: '" + veterinario + "'");
        System.out.println("Servicio: '" + servicio + "'");
        System.out.println("=====================================");
        
        // Priorizar datos de la consulta si están disponibles, sino usar datos del turno
        String detalleConsulta;
        // Same precedence as the other renderer: consultaData is used only when the intent has no
        // "veterinario" extra.
        if ((veterinario == null || veterinario.isEmpty()) && this.consultaData != null) {
            System.out.println("🔧 === USANDO DATOS DE LA CONSULTA ===");
            
            String fechaHora = sanitize(this.consultaData.optString("fecha_hora", ""));
            String servicioConsulta = sanitize(this.consultaData.optString("servicio", ""));
            
            if (fechaHora.isEmpty()) {
                fechaHora = "No disponible";
            }
            if (servicioConsulta.isEmpty()) {
                servicioConsulta = "No disponible";
            }
            
            String nombreVeterinario = "";
            org.json.JSONObject veterinarioObj = this.consultaData.optJSONObject("veterinario");
            if (veterinarioObj != null) {
                String nombre = sanitize(veterinarioObj.optString("nombre", ""));
                String apellido = sanitize(veterinarioObj.optString("apellido", ""));
                if (nombre.isEmpty()) {
                    nombre = "No disponible";
                }
                if (apellido.isEmpty()) {
                    apellido = "";
                }
                nombreVeterinario = nombre + (apellido.isEmpty() ? "" : " " + apellido);
            }
            
            System.out.println("🔍 Fecha/hora consulta: '" + fechaHora + "'");
            System.out.println("🔍 Servicio consulta: '" + servicioConsulta + "'");
            System.out.println("🔍 Veterinario consulta: '" + nombreVeterinario + "'");
            
            // As in the other renderer, fechaHora was defaulted above, so only a missing
            // veterinarian object leads to the fallback text.
            if (!fechaHora.isEmpty() && !nombreVeterinario.isEmpty()) {
                detalleConsulta = "Dr. " + nombreVeterinario + " - " + fechaHora;
                if (!servicioConsulta.isEmpty()) {
                    detalleConsulta += " (" + servicioConsulta + ")";
                }
                System.out.println("✅ Datos completos de la consulta: " + detalleConsulta);
            } else {
                detalleConsulta = "No hay información disponible";
                System.out.println("❌ Datos incompletos de la consulta");
            }
        } else if (veterinario != null && !veterinario.isEmpty() && 
            fechaTurno != null && !fechaTurno.isEmpty() && 
            horaTurno != null && !horaTurno.isEmpty()) {
            detalleConsulta = "Dr. " + veterinario + " - " + fechaTurno + " " + horaTurno;
            if (servicio != null && !servicio.isEmpty()) {
                detalleConsulta += " (" + servicio + ")";
            }
            System.out.println("✅ Datos completos del turno: " + detalleConsulta);
        } else {
            detalleConsulta = "No hay información disponible";
            System.out.println("❌ Datos incompletos del turno");
        }
        
        tvConsultaDetalle.setText(detalleConsulta);
        tvConsultaDetalle.setTextColor(getResources().getColor(R.color.text_secondary));
        tvConsultaDetalle.setTextSize(16);
        tvConsultaDetalle.setPadding(0, 0, 0, 16);
        
        // Observaciones
        TextView tvObservacionesTitulo = new TextView(this);
        tvObservacionesTitulo.setText("Observaciones");
        tvObservacionesTitulo.setTextColor(getResources().getColor(R.color.primary_teal));
        tvObservacionesTitulo.setTextSize(16);
        tvObservacionesTitulo.setTypeface(null, Typeface.BOLD);
        tvObservacionesTitulo.setPadding(0, 0, 0, 8);
        
        TextView tvObservaciones = new TextView(this);
        tvObservaciones.setText("No hay información disponible");
        tvObservaciones.setTextColor(getResources().getColor(R.color.text_secondary));
        tvObservaciones.setTextSize(16);
        tvObservaciones.setPadding(0, 0, 0, 16);
        
        // Receta médica sin contenido
        TextView tvRecetaTitulo = new TextView(this);
        tvRecetaTitulo.setText("Receta Médica");
        tvRecetaTitulo.setTextColor(getResources().getColor(R.color.primary_teal));
        tvRecetaTitulo.setTextSize(16);
        tvRecetaTitulo.setTypeface(null, Typeface.BOLD);
        tvRecetaTitulo.setPadding(0, 0, 0, 8);
        
        TextView tvSinRecetas = new TextView(this);
        tvSinRecetas.setText("No hay información disponible");
        tvSinRecetas.setTextColor(getResources().getColor(R.color.text_secondary));
        tvSinRecetas.setTextSize(16);
        tvSinRecetas.setPadding(0, 0, 0, 8);
        tvSinRecetas.setGravity(Gravity.CENTER);
        
        // Agregar todos los elementos al card de consulta
        cardConsulta.addView(headerConsulta);
        cardConsulta.addView(tvConsultaDetalle);
        cardConsulta.addView(tvObservacionesTitulo);
        cardConsulta.addView(tvObservaciones);
        cardConsulta.addView(tvRecetaTitulo);
        cardConsulta.addView(tvSinRecetas);
        
        // Agregar todo al container
        containerRecetas.addView(tituloPrincipal);
        containerRecetas.addView(btnDescargar);
        containerRecetas.addView(cardConsulta);
        
        System.out.println("✅ Detalles de turno sin recetas mostrados correctamente");
    }
    
    /**
     * Adds one tappable row showing "medicamento", or "Sin medicamento" when the key is absent.
     * Tapping opens DetalleRecetaActivity with the whole prescription serialized as a JSON string
     * plus the pet name. Each row's lambda captures its own prescription object.
     */
    private void crearCardReceta(org.json.JSONObject receta) {
        // Crear card simple para la receta
        TextView tvReceta = new TextView(this);
        tvReceta.setText(receta.optString("medicamento", "Sin medicamento"));
        tvReceta.setTextColor(getResources().getColor(R.color.text_secondary));
        tvReceta.setTextSize(16);
        tvReceta.setPadding(16, 16, 16, 16);
        tvReceta.setOnClickListener(v -> startActivity(new android.content.Intent(this, DetalleRecetaActivity.class)
            .putExtra("receta_data", receta.toString()).putExtra("mascota_nombre", mascotaNombre)));
        
        containerRecetas.addView(tvReceta);
    }
    
    /**
     * Normalizes server strings. null, whitespace-only text, "null" or "undefined" in any letter
     * case, and a lone "-" all become empty. Anything else comes back trimmed, so "  Amoxicilina "
     * becomes "Amoxicilina" and "NULL" becomes empty. Callers rely on the empty result to switch
     * to their fallback text.
     */
    private String sanitize(String value) {
        if (value == null) return "";
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return "";
        if (trimmed.equalsIgnoreCase("null") || trimmed.equalsIgnoreCase("undefined") || trimmed.equals("-")) {
            return "";
        }
        return trimmed;
    }
}
