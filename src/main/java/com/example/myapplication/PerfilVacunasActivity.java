/*
 * Shows a screen of pet vaccination records: it loads the list from the server, fills four
 * counters, and draws one card per record for the selected tab (all, pending or expired). The
 * inner VacunaManager fetches the data, keeps the last array in vacunasCargadas and either takes
 * the counters from the server's "estadisticas" object or computes them locally. When there are no
 * records it asks the mascotas endpoint for a pet total instead. VacunaFilterManager reads that
 * shared array to redraw the card list after every load and every tab click, and handles edit and
 * delete from each card. Deletes and edits end in another refreshData call. VacunaUIHandler holds
 * the navigation, logout and dialer intents that the buttons and bottom bar trigger.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that owns the views and the three helper objects; the inner non-static helpers reach
 * the activity's fields directly, so they must be created before any listener or load runs.
 */
public class PerfilVacunasActivity extends AppCompatActivity {

    // ===== VARIABLES PRINCIPALES =====
    private VacunaManager vacunaManager;
    /**
     * Tracks the selected tab key and redraws the card list from VacunaManager's cached array.
     */
    private VacunaFilterManager filterManager;
    /**
     * Static helper given this activity explicitly, used only for intents, finishing and toasts.
     */
    private VacunaUIHandler uiHandler;

    // Botones principales
    private Button btnAgregarVacuna, btnExportarPDF, btnCerrarSesion, btnLlamarAhora;
    /**
     * Tab buttons whose background is swapped by actualizarUI to mark the selected filter.
     */
    private Button tabTodas, tabPendientes, tabVencidas;
    
    // Componentes de visualización de vacunas filtradas
    private ScrollView scrollVacunasFiltradas;
    /**
     * Cleared and refilled on every filter pass, so it only ever holds the cards or message of the
     * last pass.
     */
    private LinearLayout containerVacunasFiltradas;

    // TextViews con estadísticas
    private TextView tvTotalVacunas, tvProximasVacunas, tvVencidasVacunas, tvTotalMascotas;

    // Bottom navigation
    private LinearLayout bottomNav;

    // ===== LIFECYCLE =====
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil_vacunas);

        // Managers are created first and views found next, because setupEventListeners skips any
        // view still null and its lambdas call the managers.
        initializeComponents();
        initializeHandlers();
        setupEventListeners();
        setupBottomNavigation();
        
        // Forzar actualización de UI después de inicializar
        updateStatisticsUI(0, 0, 0, 1);
        
        // Cargar datos iniciales
        refreshData();
    }
    
    // ===== MÉTODOS PÚBLICOS =====
    
    // Método público para refrescar los datos
    public void refreshData() {
        // Only exceptions thrown while starting the request land in the catch; the response
        // arrives later through the ApiClient callback inside loadVacunasFromAPI.
        try {
            System.out.println("=== REFRESH DATA INICIADO ===");
            
            // Returns before the data arrives; counters, cache and card list are set by the
            // callback.
            vacunaManager.loadVacunasFromAPI();
            
            System.out.println("=== REFRESH DATA COMPLETADO ===");
        } catch (Exception e) {
            System.out.println("Error en refreshData: " + e.getMessage());
            // Si hay error, usar valores por defecto
            updateStatisticsUI(0, 0, 0, 1);
        }
    }
    
    @Override
    protected void onResume() {
        // onResume always follows onCreate, so the first display sends two vacunas requests.
        // Whichever callback arrives last sets the counters, the cache and the list.
        super.onResume();
        // Refrescar datos cuando la actividad se reanuda
        refreshData();
    }

    // ===== INICIALIZACIÓN =====
    private void initializeComponents() {
        // Inicializar managers
        vacunaManager = new VacunaManager();
        filterManager = new VacunaFilterManager();
        // Passes this activity so the handler can start intents and finish the screen.
        uiHandler = new VacunaUIHandler(this);
    }

    /**
     * Looks up every view by id; an id missing from the layout leaves its field null, and later
     * code checks each field before use.
     */
    private void initializeHandlers() {
        // Buttons principales
        btnAgregarVacuna = findViewById(R.id.btn_agregar_vacuna);
        btnExportarPDF = findViewById(R.id.btn_exportar_pdf);
        btnCerrarSesion = findViewById(R.id.btnCerrarSesion);
        btnLlamarAhora = findViewById(R.id.btnLlamarAhora);

        // Tabs
        tabTodas = findViewById(R.id.tab_todas);
        tabPendientes = findViewById(R.id.tab_pendientes);
        tabVencidas = findViewById(R.id.tab_vencidas);
        
        // Componentes de visualización de vacunas filtradas
        scrollVacunasFiltradas = findViewById(R.id.scroll_vacunas_filtradas);
        containerVacunasFiltradas = findViewById(R.id.container_vacunas_filtradas);

        // Stats
        tvTotalVacunas = findViewById(R.id.tv_total_vacunas);
        tvProximasVacunas = findViewById(R.id.tv_proximas_vacunas);
        tvVencidasVacunas = findViewById(R.id.tv_vencidas_vacunas);
        tvTotalMascotas = findViewById(R.id.tv_total_mascotas);

        // Nav
        bottomNav = findViewById(R.id.bottom_navigation);
    }

    /**
     * Every listener is attached only when its view exists; a missing view silently has no action.
     */
    private void setupEventListeners() {
        // Botón volver
        TextView tvVolver = findViewById(R.id.tv_volver_perfil);
        if (tvVolver != null) {
            tvVolver.setOnClickListener(v -> uiHandler.navigateToPerfil());
        }

        if (btnAgregarVacuna != null)
            btnAgregarVacuna.setOnClickListener(v -> vacunaManager.mostrarDialogoAgregarVacuna());
        if (btnExportarPDF != null)
            btnExportarPDF.setOnClickListener(v -> vacunaManager.exportarVacunasPDF());
        if (btnCerrarSesion != null)
            btnCerrarSesion.setOnClickListener(v -> uiHandler.cerrarSesion());
        if (btnLlamarAhora != null)
            btnLlamarAhora.setOnClickListener(v -> uiHandler.llamarEmergencia());

        // The keys "todas", "pendientes" and "vencidas" must match the case labels in
        // filtrarVacunasPorTipo and actualizarUI, otherwise a tab shows the no-match message and
        // no tab is highlighted.
        if (tabTodas != null)
            tabTodas.setOnClickListener(v -> filterManager.filtrarVacunas("todas"));
        if (tabPendientes != null)
            tabPendientes.setOnClickListener(v -> filterManager.filtrarVacunas("pendientes"));
        if (tabVencidas != null)
            tabVencidas.setOnClickListener(v -> filterManager.filtrarVacunas("vencidas"));
    }

    /**
     * The nav items are searched inside bottomNav; if the bar itself is missing, none of the four
     * items gets a listener.
     */
    private void setupBottomNavigation() {
        if (bottomNav != null) {
            LinearLayout navInicio = bottomNav.findViewById(R.id.nav_inicio);
            LinearLayout navServicios = bottomNav.findViewById(R.id.nav_servicios);
            LinearLayout navProductos = bottomNav.findViewById(R.id.nav_productos);
            LinearLayout navPerfil = bottomNav.findViewById(R.id.nav_perfil);

            if (navInicio != null)
                navInicio.setOnClickListener(v -> uiHandler.navigateToInicio());
            if (navServicios != null)
                navServicios.setOnClickListener(v -> uiHandler.navigateToServicios());
            if (navProductos != null)
                navProductos.setOnClickListener(v -> uiHandler.navigateToProductos());
            if (navPerfil != null)
                navPerfil.setOnClickListener(v -> uiHandler.navigateToPerfil());
        }
    }

    
    // Método para actualizar la UI con las estadísticas calculadas
    public void updateStatisticsUI(int totalVacunas, int proximasVacunas, int vencidasVacunas, int totalMascotas) {
        // Posts the update to the main thread, so network callbacks and the AsyncTask may call it;
        // on the main thread it runs at once.
        runOnUiThread(() -> {
            // Recrear las referencias a los TextViews en cada llamada
            TextView tvTotalVacunas = findViewById(R.id.tv_total_vacunas);
            TextView tvProximasVacunas = findViewById(R.id.tv_proximas_vacunas);
            TextView tvVencidasVacunas = findViewById(R.id.tv_vencidas_vacunas);
            TextView tvTotalMascotas = findViewById(R.id.tv_total_mascotas);
            
            if (tvTotalVacunas != null) {
                tvTotalVacunas.setText(String.valueOf(totalVacunas));
            }
            if (tvProximasVacunas != null) {
                tvProximasVacunas.setText(String.valueOf(proximasVacunas));
            }
            if (tvVencidasVacunas != null) {
                tvVencidasVacunas.setText(String.valueOf(vencidasVacunas));
            }
            if (tvTotalMascotas != null) {
                tvTotalMascotas.setText(String.valueOf(totalMascotas));
            }
            
            System.out.println("=== ESTADÍSTICAS ACTUALIZADAS ===");
            System.out.println("Total Vacunas: " + totalVacunas);
            System.out.println("Próximas: " + proximasVacunas);
            System.out.println("Vencidas: " + vencidasVacunas);
            System.out.println("Total Mascotas: " + totalMascotas);
            // Only logs today's date in yyyy-MM-dd next to the counters; nothing else uses it.
            System.out.println("Fecha actual: " + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
            System.out.println("===============================");
        });
    }

    // ===== CLASES INTERNAS =====
    private class VacunaManager {
        
        // Variable para almacenar las vacunas cargadas
        public JSONArray vacunasCargadas = null;

        /**
         * Fetches the vacunas into vacunasCargadas, the cache the filter tabs and delete lookups
         * read, and sets the counters. When the load ends, the current tab is redrawn from it.
         */
        public void loadVacunasFromAPI() {
            // Both callbacks end by redrawing the current tab, so the list always follows the
            // newest response.
            ApiClient.getVacunas(new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    System.out.println("=== CARGAR VACUNAS CON APICLIENT SUCCESS ===");
                    System.out.println("Response: " + response.toString());
                    System.out.println("=============================================");
                    
                    try {
                        // A missing or false "ok" counts as no data and takes the else branch,
                        // which clears the cache.
                        if (response.optBoolean("ok", false)) {
                            // optJSONArray gives null when "vacunas" is missing or not an array;
                            // the cache then becomes null and the list shows the no-records
                            // message.
                            JSONArray vacunasArray = response.optJSONArray("vacunas");
                            // Guardar las vacunas cargadas para el filtrado
                            vacunaManager.vacunasCargadas = vacunasArray;
                            
                            // Usar estadísticas completas del servidor si vienen en la respuesta
                            JSONObject estadisticas = response.optJSONObject("estadisticas");
                            // Server counters win over local ones; "vacunas_pendientes" feeds the
                            // próximas counter, and each missing key shows 0.
                            if (estadisticas != null) {
                                int totalVacunas = estadisticas.optInt("total_vacunas", 0);
                                int proximasVacunas = estadisticas.optInt("vacunas_pendientes", 0);
                                int vencidasVacunas = estadisticas.optInt("vacunas_vencidas", 0);
                                int totalMascotas = estadisticas.optInt("total_mascotas", 0);
                                
                                updateStatisticsUI(totalVacunas, proximasVacunas, vencidasVacunas, totalMascotas);
                                
                                System.out.println("=== ESTADÍSTICAS DEL SERVIDOR (COMO WEB) ===");
                                System.out.println("Total vacunas: " + totalVacunas);
                                System.out.println("Próximas: " + proximasVacunas);
                                System.out.println("Vencidas: " + vencidasVacunas);
                                System.out.println("Total mascotas: " + totalMascotas);
                                System.out.println("=========================================");
                            } else {
                                // Fallback: calcular estadísticas localmente
                                updateStatistics(vacunasArray);
                                
                                // Local fallback path: updateStatistics has already pushed its own
                                // counters or started the mascotas task.
                                System.out.println("=== VACUNAS CARGADAS EXITOSAMENTE ===");
                                System.out.println("Total vacunas encontradas: " + (vacunasArray != null ? vacunasArray.length() : 0));
                                System.out.println("=====================================");
                            }
                        } else {
                            // Sin vacunas registradas
                            vacunaManager.vacunasCargadas = null;
                            // With a null array updateStatistics counts zero records and starts
                            // the mascotas task for the pet total.
                            updateStatistics(null);
                            System.out.println("=== SIN VACUNAS - ESTADÍSTICAS POR DEFECTO ===");
                        }
                    } catch (Exception e) {
                        // The cache is not reset here, so an array stored before the exception
                        // stays available to the filter and the delete lookup.
                        updateStatistics(null);
                        System.out.println("=== ERROR PARSING - ESTADÍSTICAS POR DEFECTO ===");
                        System.out.println("Exception: " + e.getMessage());
                    }
                    // Redraws with the stored tab key rather than filtrarVacunas, so there is no
                    // toast and the tab highlight is left as is.
                    filterManager.filtrarVacunasPorTipo(filterManager.getFiltroActual());
                }
                
                @Override
                public void onError(String error) {
                    System.out.println("=== CARGAR VACUNAS CON APICLIENT ERROR ===");
                    System.out.println("Error: " + error);
                    System.out.println("==========================================");
                    
                    // Usar estadísticas por defecto si hay error
                    vacunaManager.vacunasCargadas = null;
                    updateStatistics(null);
                    System.out.println("=== ERROR API - ESTADÍSTICAS POR DEFECTO ===");
                    // Cache already null here, so the redraw shows the no-records message.
                    filterManager.filtrarVacunasPorTipo(filterManager.getFiltroActual());
                }
            });
        }
        
        /**
         * Loads the user's pets and hands the array, or null on any failure, to
         * updateMascotasSpinner.
         */
        public void loadMascotasFromAPI() {
            ApiClient.getMascotas(new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    System.out.println("=== CARGAR MASCOTAS CON APICLIENT SUCCESS ===");
                    System.out.println("Response: " + response.toString());
                    System.out.println("==============================================");
                    
                    try {
                        // Same "ok" convention as the vacunas endpoint; anything else falls back
                        // to the placeholder list.
                        if (response.optBoolean("ok", false)) {
                            JSONArray mascotasArray = response.optJSONArray("mascotas");
                            // Actualizar el spinner con las mascotas
                            updateMascotasSpinner(mascotasArray);
                            
                            System.out.println("=== MASCOTAS CARGADAS EXITOSAMENTE ===");
                            System.out.println("Total mascotas: " + (mascotasArray != null ? mascotasArray.length() : 0));
                            System.out.println("=====================================");
                        } else {
                            // Sin mascotas registradas, usar ejemplo
                            updateMascotasSpinner(null);
                            System.out.println("=== SIN MASCOTAS - USAR EJEMPLO ===");
                        }
                    } catch (Exception e) {
                        // Error parsing - usar ejemplo
                        updateMascotasSpinner(null);
                        System.out.println("=== ERROR PARSING - USAR EJEMPLO ===");
                        System.out.println("Exception: " + e.getMessage());
                    }
                }
                
                @Override
                public void onError(String error) {
                    System.out.println("=== CARGAR MASCOTAS CON APICLIENT ERROR ===");
                    System.out.println("Error: " + error);
                    System.out.println("===========================================");
                    
                    // Usar ejemplo si hay error
                    updateMascotasSpinner(null);
                    System.out.println("=== ERROR API - USAR EJEMPLO ===");
                }
            });
        }
        
        // Método para actualizar el spinner con las mascotas del usuario
        private void updateMascotasSpinner(JSONArray mascotasArray) {
            // Builds a list that always starts with one placeholder entry; it is only logged, not
            // bound to any view.
            runOnUiThread(() -> {
                List<String> mascotas = new ArrayList<>();
                mascotas.add("Todas las mascotas");
                
                if (mascotasArray != null) {
                    for (int i = 0; i < mascotasArray.length(); i++) {
                        try {
                            JSONObject mascota = mascotasArray.getJSONObject(i);
                            String nombre = mascota.optString("nombre", "");
                            String especie = mascota.optString("especie", "");
                            // Pets without a name are skipped; an empty especie still adds the
                            // entry, ending in " - ".
                            if (!nombre.isEmpty()) {
                                mascotas.add(nombre + " - " + especie);
                            }
                        } catch (Exception e) {
                            // Ignorar error de mascota individual
                        }
                    }
                }
                
                // Por ahora solo mostramos en consola
                System.out.println("=== MASCOTAS CARGADAS ===");
                // Subtracts one for the leading placeholder, so an empty or null array logs 0.
                System.out.println("Total mascotas: " + (mascotas.size() - 1));
                System.out.println("=========================");
            });
        }
        
        // Método para actualizar estadísticas con array de vacunas
        private void updateStatistics(JSONArray vacunasArray) {
            // All counters start at 0 and stay there for a null or empty array.
            int totalVacunas = 0;
            int proximasVacunas = 0;
            int vencidasVacunas = 0;
            int totalMascotas = 0;
            
            System.out.println("=== CALCULANDO ESTADÍSTICAS ===");
            System.out.println("Vacunas recibidas: " + (vacunasArray != null ? vacunasArray.length() : 0));
            System.out.println("Fecha actual: " + new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()));
            System.out.println("=============================");
            
            // Records that fail to parse in the loop still count in totalVacunas, since it takes
            // the full array length.
            if (vacunasArray != null && vacunasArray.length() > 0) {
                totalVacunas = vacunasArray.length();
                
                // Calcular estadísticas
                Calendar hoy = Calendar.getInstance();
                // Pet total counts distinct non-empty mascota_id strings; ids "4", "4" and "7"
                // give 2.
                Set<String> mascotasUnicas = new HashSet<>();
                
                for (int i = 0; i < vacunasArray.length(); i++) {
                    try {
                        JSONObject vacuna = vacunasArray.getJSONObject(i);
                        // optString with a default yields an empty string when proxima_dosis is
                        // absent, which sends the record to the no-date branch.
                        String proximaDosis = vacuna.optString("proxima_dosis", "");
                        String mascotaId = vacuna.optString("mascota_id", "");
                        String tipoVacuna = vacuna.optString("tipo_vacuna", "");
                        
                        System.out.println("=== VACUNA " + (i + 1) + " ===");
                        System.out.println("Tipo: " + tipoVacuna);
                        System.out.println("Próxima dosis: '" + proximaDosis + "'");
                        System.out.println("Próxima dosis es null: " + (proximaDosis == null));
                        System.out.println("Próxima dosis está vacía: " + proximaDosis.isEmpty());
                        System.out.println("Mascota ID: " + mascotaId);
                        System.out.println("==================");
                        
                        // Contar mascotas únicas
                        if (!mascotaId.isEmpty()) {
                            mascotasUnicas.add(mascotaId);
                        }
                        
                        // Analizar fechas de próxima dosis
                        if (!proximaDosis.isEmpty()) {
                            try {
                                // A new formatter per record parses yyyy-MM-dd in the default
                                // locale; the parsed date is midnight of that day.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                Date fechaProxima = sdf.parse(proximaDosis);
                                
                                if (fechaProxima != null) {
                                    // Millisecond difference divided by one day, truncated toward
                                    // zero: a date 10 hours in the past gives 0 and counts as
                                    // próxima, while one 34 hours in the past gives -1 and counts
                                    // as vencida.
                                    long diferenciaDias = (fechaProxima.getTime() - hoy.getTimeInMillis()) / (1000 * 60 * 60 * 24);
                                    
                                    // Only whole negative days count as expired; today and any
                                    // future date count as upcoming.
                                    if (diferenciaDias < 0) {
                                        // Vacuna vencida
                                        vencidasVacunas++;
                                        System.out.println("Vacuna vencida: " + proximaDosis + " (días: " + diferenciaDias + ")");
                                    } else {
                                        // Vacuna próxima (futura)
                                        proximasVacunas++;
                                        System.out.println("Vacuna próxima: " + proximaDosis + " (días: " + diferenciaDias + ")");
                                    }
                                }
                            } catch (Exception e) {
                                // Si no se puede parsear la fecha, considerar como próxima
                                proximasVacunas++;
                                // A proxima_dosis that fails to parse is counted as upcoming, not
                                // expired.
                                System.out.println("Vacuna próxima (fecha inválida): " + proximaDosis);
                            }
                        } else {
                            // Sin fecha de próxima dosis - considerar como pendiente/próxima
                            proximasVacunas++;
                            // A record with no next-dose date also raises the upcoming counter.
                            System.out.println("Vacuna pendiente (sin próxima dosis) - Tipo: " + tipoVacuna);
                            System.out.println("Contador próximas actualizado a: " + proximasVacunas);
                        }
                        
                    } catch (Exception e) {
                        // Error parsing vacuna - continuar con la siguiente
                    }
                }
                
                // Set size replaces the initial 0 only when there was at least one record.
                totalMascotas = mascotasUnicas.size();
            }
            
            // Sin vacunas: consultar al servidor el total de mascotas
            if (totalVacunas == 0) {
                // With no records the method returns without updating the counters; the AsyncTask
                // sets them when the mascotas response arrives.
                new LoadMascotasParaEstadisticasTask().execute();
                return;
            }
            
            // Reached only with at least one record, so the pet counter comes from the distinct
            // ids, possibly 0 when no record has a mascota_id.
            updateStatisticsUI(totalVacunas, proximasVacunas, vencidasVacunas, totalMascotas);
        }

        /**
         * Opens the add dialog tied to this activity; no reload is requested from here.
         */
        public void mostrarDialogoAgregarVacuna() {
            // Usar el dialog simple existente
            DialogAgregarVacuna dialog = new DialogAgregarVacuna(PerfilVacunasActivity.this);
            dialog.mostrarDialogo();
        }

        /**
         * Shows only a toast; nothing is exported.
         */
        public void exportarVacunasPDF() {
            Toast.makeText(PerfilVacunasActivity.this, "Exportando vacunas a PDF...", Toast.LENGTH_SHORT).show();
        }

        /**
         * Shows only a toast; the card buttons call VacunaFilterManager's editarVacuna instead.
         */
        public void editarVacuna(String vacunaId) {
            Toast.makeText(PerfilVacunasActivity.this, "Editando vacuna: " + vacunaId, Toast.LENGTH_SHORT).show();
        }

        /**
         * Shows only a toast; the card buttons call VacunaFilterManager's borrarVacuna instead.
         */
        public void eliminarVacuna(String vacunaId) {
            Toast.makeText(PerfilVacunasActivity.this, "Eliminando vacuna: " + vacunaId, Toast.LENGTH_SHORT).show();
        }

        // AsyncTask para cargar mascotas y calcular total para estadísticas
        private class LoadMascotasParaEstadisticasTask extends AsyncTask<Void, Void, String> {
            /**
             * Runs on a worker thread and always returns a string: the body on 2xx, or an "ERROR:"
             * or "Exception:" text otherwise.
             */
            @Override
            protected String doInBackground(Void... params) {
                try {
                    String url = ApiClient.ENDPOINT_MASCOTAS;
                    ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                    ConexionHTTP.HttpResponse response = client.get(url);
                    
                    // Accepts 200 to 299 inclusive of 200 and exclusive of 300; redirects and
                    // failures go to the error string.
                    if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                        return response.getBody();
                    } else {
                        // Error strings are not JSON, so onPostExecute's parse throws and the
                        // default counters are shown.
                        return "ERROR: HTTP " + response.getStatusCode() + ": " + response.getBody();
                    }
                } catch (Exception e) {
                    return "Exception: " + e.getMessage();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    // Runs on the main thread; any parse failure ends in the catch with counters
                    // 0, 0, 0, 1.
                    JSONObject responseJson = new JSONObject(result);
                    // This endpoint is judged by an "exito" flag, unlike the "ok" flag read by the
                    // ApiClient callbacks.
                    boolean exito = responseJson.optBoolean("exito", false);
                    
                    if (exito) {
                        JSONArray mascotasArray = responseJson.optJSONArray("mascotas");
                        // The three vacuna counters are forced to 0 and only the pet count comes
                        // from the response; a missing array gives 0 pets.
                        int totalMascotas = (mascotasArray != null) ? mascotasArray.length() : 0;
                        
                        // Para mascotas, mostrar solo el total (las estadísticas son de vacunas)
                        updateStatisticsUI(0, 0, 0, totalMascotas);
                    } else {
                        // Respuesta sin éxito - mostrar valores por defecto
                        updateStatisticsUI(0, 0, 0, 1);
                    }
                } catch (Exception e) {
                    // Error parsing - mostrar valores por defecto
                    updateStatisticsUI(0, 0, 0, 1);
                }
            }
        }
    }

    /**
     * Owns the tab state and the dynamic card list; it reads records from
     * vacunaManager.vacunasCargadas, so its output follows the last load.
     */
    private class VacunaFilterManager {
        /**
         * Starts as "todas", so the first load after onCreate shows every record.
         */
        private String filtroActual = "todas";
        private JSONArray vacunasCargadas = null;

        /**
         * Order: store the key, restyle the tabs, redraw the list, then toast; the reload
         * callbacks reuse the stored key.
         */
        public void filtrarVacunas(String tipo) {
            filtroActual = tipo;
            actualizarUI();
            filtrarVacunasPorTipo(tipo);
            Toast.makeText(PerfilVacunasActivity.this, "Mostrando vacunas: " + tipo, Toast.LENGTH_SHORT).show();
        }

        /**
         * The list is chosen by each record's "estado" text, not by the dates used for the
         * counters, so a tab count and the list length can differ.
         */
        private void filtrarVacunasPorTipo(String tipo) {
            // A null cache means no successful load, so the no-records message replaces the list.
            if (vacunaManager.vacunasCargadas == null) {
                System.out.println("=== NO HAY VACUNAS CARGADAS PARA FILTRAR ===");
                // Mostrar mensaje de "No hay vacunas"
                mostrarMensajeSinVacunas();
                return;
            }

            System.out.println("=== FILTRANDO VACUNAS POR TIPO ===");
            System.out.println("Tipo seleccionado: " + tipo);
            System.out.println("Total vacunas disponibles: " + vacunaManager.vacunasCargadas.length());

            Calendar hoy = Calendar.getInstance();
            List<JSONObject> vacunasFiltradas = new ArrayList<>();

            try {
                for (int i = 0; i < vacunaManager.vacunasCargadas.length(); i++) {
                    JSONObject vacuna = vacunaManager.vacunasCargadas.getJSONObject(i);
                    String estado = vacuna.optString("estado", "");
                    String proximaDosis = vacuna.optString("proxima_dosis", "");
                    
                    System.out.println("Vacuna " + i + ": estado=" + estado + ", proximaDosis=" + proximaDosis);
                    
                    boolean incluirVacuna = false;
                    
                    // An unknown key leaves every record out, so the no-match message is shown.
                    switch (tipo) {
                        case "todas":
                            incluirVacuna = true;
                            break;
                            
                        case "pendientes":
                            // Only the exact value "por_vencer" enters the pending tab; comparison
                            // is case-sensitive.
                            if (estado.equals("por_vencer")) {
                                incluirVacuna = true;
                            }
                            break;
                            
                        case "vencidas":
                            // Only the exact value "vencida" enters the expired tab.
                            if (estado.equals("vencida")) {
                                incluirVacuna = true;
                            }
                            break;
                    }
                    
                    if (incluirVacuna) {
                        vacunasFiltradas.add(vacuna);
                        System.out.println("Vacuna incluida: " + vacuna.optString("mascota_nombre", "Sin nombre") + " - " + vacuna.optString("tipo_vacuna", "Sin tipo"));
                    }
                }
                
                // Logs the count before drawing; drawing happens after the loop so a bad record
                // stops the pass before any view changes.
                System.out.println("Vacunas filtradas: " + vacunasFiltradas.size());
                System.out.println("================================");
                
                // Mostrar vacunas filtradas en una lista simple
                mostrarVacunasFiltradas(vacunasFiltradas);
                
            } catch (Exception e) {
                // A record that fails to read aborts the whole pass and leaves the container as it
                // was.
                System.out.println("Error filtrando vacunas: " + e.getMessage());
            }
        }
        
        /**
         * Shown when nothing is cached; padding values are pixels and text size is in scaled
         * units.
         */
        private void mostrarMensajeSinVacunas() {
            if (containerVacunasFiltradas != null) {
                containerVacunasFiltradas.removeAllViews();
                
                TextView mensajeVacio = new TextView(PerfilVacunasActivity.this);
                mensajeVacio.setText("No hay vacunas registradas para mostrar");
                mensajeVacio.setTextColor(getResources().getColor(R.color.text_secondary));
                mensajeVacio.setTextSize(14);
                mensajeVacio.setPadding(16, 32, 16, 32);
                mensajeVacio.setGravity(android.view.Gravity.CENTER);
                
                if (containerVacunasFiltradas != null) {
                    containerVacunasFiltradas.addView(mensajeVacio);
                }
            }
        }
        
        /**
         * Redraws the container from scratch; a null container only logs.
         */
        private void mostrarVacunasFiltradas(List<JSONObject> vacunasFiltradas) {
            System.out.println("=== MOSTRANDO VACUNAS FILTRADAS ===");
            System.out.println("Total vacunas a mostrar: " + vacunasFiltradas.size());
            
            if (containerVacunasFiltradas != null) {
                // Clearing first keeps repeated filter calls from stacking old cards under new
                // ones.
                containerVacunasFiltradas.removeAllViews();
                System.out.println("Contenedor limpiado");
                
                // An empty result after a successful filter gets its own message, distinct from
                // the no-records one.
                if (vacunasFiltradas.isEmpty()) {
                    System.out.println("No hay vacunas para mostrar, mostrando mensaje");
                    TextView mensajeVacio = new TextView(PerfilVacunasActivity.this);
                    mensajeVacio.setText("No hay vacunas que coincidan con el filtro seleccionado");
                    mensajeVacio.setTextColor(getResources().getColor(R.color.text_secondary));
                    mensajeVacio.setTextSize(14);
                    mensajeVacio.setPadding(16, 32, 16, 32);
                    mensajeVacio.setGravity(android.view.Gravity.CENTER);
                    containerVacunasFiltradas.addView(mensajeVacio);
                } else {
                    // Crear cards dinámicas para cada vacuna
                    for (int i = 0; i < vacunasFiltradas.size(); i++) {
                        JSONObject vacuna = vacunasFiltradas.get(i);
                        try {
                            // Extraer datos de la vacuna
                            String nombreMascota = vacuna.optString("nombre_mascota", "Mascota");
                            String tipoVacuna = vacuna.optString("tipo_vacuna_nombre", "Vacuna");
                            String fechaAplicacion = vacuna.optString("fecha_aplicacion_formateada", "");
                            String proximaDosis = vacuna.optString("proxima_dosis_formateada", "");
                            String veterinario = vacuna.optString("veterinario", "");
                            String observaciones = vacuna.optString("observaciones", "");
                            
                            // Extraer estado
                            String estado = vacuna.optString("estado", "");
                            String estadoTexto = vacuna.optString("estado_texto", "");
                            
                            System.out.println("Creando card " + i + ": " + nombreMascota + " - " + tipoVacuna + " (" + estadoTexto + ")");
                            
                            // Crear card dinámica
                            String vacunaId = vacuna.optString("id", String.valueOf(i));
                            // vacunaId falls back to the record's position as text when "id" is
                            // missing; the delete lookup compares it against each record's "id".
                            LinearLayout cardVacuna = crearCardVacuna(nombreMascota, tipoVacuna, fechaAplicacion, proximaDosis, veterinario, observaciones, vacunaId, estadoTexto);
                            if (cardVacuna != null) {
                                containerVacunasFiltradas.addView(cardVacuna);
                                System.out.println("Card " + i + " agregada al contenedor");
                            } else {
                                System.out.println("ERROR: No se pudo crear card " + i);
                            }
                        } catch (Exception e) {
                            // A failure on one card is logged and the loop moves on to the next
                            // record.
                            System.out.println("Error creando card " + i + ": " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
                System.out.println("=== FIN MOSTRAR VACUNAS FILTRADAS ===");
            } else {
                System.out.println("ERROR: containerVacunasFiltradas es null");
            }
        }
        
        /**
         * Builds one vertical card with a title, optional state, dates, optional vet and notes,
         * and an edit and a delete button whose clicks capture this card's values.
         */
        private LinearLayout crearCardVacuna(String nombreMascota, String tipoVacuna, String fechaAplicacion, 
                                          String proximaDosis, String veterinario, String observaciones, String vacunaId, String estadoTexto) {
            
            // Crear layout principal de la card
            LinearLayout card = new LinearLayout(PerfilVacunasActivity.this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.bg_card_white2);
            card.setPadding(16, 16, 16, 16);
            
            // Configurar parámetros de layout
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // 16 px bottom margin separates consecutive cards in the container.
            params.setMargins(0, 0, 0, 16);
            card.setLayoutParams(params);
            
            // Título de la vacuna
            TextView titulo = new TextView(PerfilVacunasActivity.this);
            titulo.setText(tipoVacuna + " - " + nombreMascota);
            titulo.setTextColor(getResources().getColor(R.color.primary_teal));
            titulo.setTextSize(16);
            titulo.setTypeface(null, Typeface.BOLD);
            titulo.setPadding(0, 0, 0, 8);
            
            // Estado de la vacuna (si existe)
            if (!estadoTexto.isEmpty()) {
                TextView estado = new TextView(PerfilVacunasActivity.this);
                estado.setText("Estado: " + estadoTexto);
                
                // Aplicar colores según el estado
                if (estadoTexto.toLowerCase().contains("vigente")) {
                    estado.setTextColor(getResources().getColor(R.color.green));
                } else if (estadoTexto.toLowerCase().contains("por vencer")) {
                    estado.setTextColor(getResources().getColor(R.color.accent_orange));
                } else if (estadoTexto.toLowerCase().contains("vencida")) {
                    estado.setTextColor(getResources().getColor(R.color.red));
                } else {
                    estado.setTextColor(getResources().getColor(R.color.text_secondary));
                }
                
                estado.setTextSize(12);
                estado.setPadding(0, 0, 0, 4);
                card.addView(estado);
            }
            
            // Fecha de aplicación
            TextView fechaApp = new TextView(PerfilVacunasActivity.this);
            fechaApp.setText("Aplicada: " + (fechaAplicacion.isEmpty() ? "No especificada" : fechaAplicacion));
            fechaApp.setTextColor(getResources().getColor(R.color.text_secondary));
            fechaApp.setTextSize(12);
            fechaApp.setPadding(0, 0, 0, 4);
            
            // Próxima dosis
            TextView proxima = new TextView(PerfilVacunasActivity.this);
            proxima.setText("Próxima: " + (proximaDosis.isEmpty() ? "No especificada" : proximaDosis));
            proxima.setTextColor(getResources().getColor(R.color.accent_orange));
            proxima.setTextSize(12);
            proxima.setPadding(0, 0, 0, 4);
            
            // Veterinario (si existe)
            if (veterinario != null && !veterinario.isEmpty() && !veterinario.equals("null")) {
                TextView vet = new TextView(PerfilVacunasActivity.this);
                vet.setText("Veterinario: " + veterinario);
                vet.setTextColor(getResources().getColor(R.color.text_secondary));
                vet.setTextSize(12);
                vet.setPadding(0, 0, 0, 4);
                card.addView(vet);
            }
            
            // Observaciones (si existen)
            if (observaciones != null && !observaciones.isEmpty() && !observaciones.equals("null")) {
                TextView obs = new TextView(PerfilVacunasActivity.this);
                obs.setText("Observaciones: " + observaciones);
                obs.setTextColor(getResources().getColor(R.color.text_secondary));
                obs.setTextSize(12);
                obs.setPadding(0, 0, 0, 8);
                card.addView(obs);
            }
            
            // Crear botones
            LinearLayout botonesLayout = new LinearLayout(PerfilVacunasActivity.this);
            botonesLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Buttons are pushed to the right edge of the row.
            botonesLayout.setGravity(android.view.Gravity.END);
            
            Button btnEditar = new Button(PerfilVacunasActivity.this);
            btnEditar.setText("✏️ Editar");
            btnEditar.setTextSize(12);
            btnEditar.setTextColor(getResources().getColor(R.color.background_white));
            btnEditar.setBackgroundResource(R.drawable.bg_button_primary);
            btnEditar.setPadding(12, 8, 12, 8);
            btnEditar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            
            Button btnBorrar = new Button(PerfilVacunasActivity.this);
            btnBorrar.setText("🗑️ Borrar");
            btnBorrar.setTextSize(12);
            btnBorrar.setTextColor(getResources().getColor(R.color.background_white));
            btnBorrar.setBackgroundResource(R.drawable.bg_button_red);
            btnBorrar.setPadding(12, 8, 12, 8);
            btnBorrar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            
            // Agregar espacio entre botones
            LinearLayout.LayoutParams btnParams = (LinearLayout.LayoutParams) btnEditar.getLayoutParams();
            // Adds an 8 px right margin to the edit button only, spacing it from the delete
            // button.
            btnParams.setMargins(0, 0, 8, 0);
            btnEditar.setLayoutParams(btnParams);
            
            // Configurar listeners
            btnEditar.setOnClickListener(v -> editarVacuna(vacunaId, nombreMascota, tipoVacuna, fechaAplicacion, proximaDosis, veterinario, observaciones));
            // Both lambdas capture the values this card was built from, not the cached record.
            btnBorrar.setOnClickListener(v -> borrarVacuna(vacunaId, nombreMascota, tipoVacuna));
            
            botonesLayout.addView(btnEditar);
            botonesLayout.addView(btnBorrar);
            
            // Agregar elementos a la card
            card.addView(titulo);
            card.addView(fechaApp);
            card.addView(proxima);
            card.addView(botonesLayout);
            
            return card;
        }
        
        /**
         * Packs the card's display values into a JSON object under the keys DialogEditarVacuna
         * reads (note proxima_fecha), so formatted dates are what the dialog receives.
         */
        private void editarVacuna(String vacunaId, String nombreMascota, String tipoVacuna, String fechaAplicacion, String proximaDosis, String veterinario, String observaciones) {
            System.out.println("=== EDITAR VACUNA ===");
            System.out.println("ID: " + vacunaId);
            System.out.println("Mascota: " + nombreMascota);
            System.out.println("Tipo: " + tipoVacuna);
            System.out.println("====================");
            
            try {
                // Crear objeto JSON con los datos de la vacuna para el diálogo
                JSONObject vacunaData = new JSONObject();
                // Keeps the id as text; a fallback position id is passed on unchanged.
                vacunaData.put("id", vacunaId);
                vacunaData.put("mascota_nombre", nombreMascota);
                vacunaData.put("tipo_vacuna", tipoVacuna);
                vacunaData.put("fecha_aplicacion", fechaAplicacion);
                vacunaData.put("proxima_fecha", proximaDosis);
                vacunaData.put("veterinario", veterinario);
                vacunaData.put("observaciones", observaciones);
                
                // Mostrar diálogo de edición
                DialogEditarVacuna dialog = new DialogEditarVacuna(PerfilVacunasActivity.this, vacunaData, () -> {
                    // Callback cuando se actualiza la vacuna: recargar datos para reflejar cambios
                    refreshData();
                });
                
                // After an edit, the callback reloads the counters, the cache and the list.
                dialog.show();
                
            } catch (Exception e) {
                // put only fails on invalid input such as a non-finite number, so this path shows
                // an error toast and no dialog.
                System.out.println("Error creando datos de vacuna: " + e.getMessage());
                Toast.makeText(PerfilVacunasActivity.this, "Error al abrir editor de vacuna", Toast.LENGTH_SHORT).show();
            }
        }
        
        /**
         * Looks up the full cached record by id, extracts the pet id and application date the
         * delete call needs, asks for confirmation, then calls ApiClient.deleteVacuna.
         */
        private void borrarVacuna(String vacunaId, String nombreMascota, String tipoVacuna) {
            System.out.println("=== BORRAR VACUNA ===");
            System.out.println("ID: " + vacunaId);
            System.out.println("Mascota: " + nombreMascota);
            System.out.println("Tipo: " + tipoVacuna);
            System.out.println("====================");
            
            // Buscar los datos completos de la vacuna en las vacunas cargadas
            JSONObject vacunaData = null;
            // Linear scan; the first record whose "id" text equals vacunaId is used, and
            // unreadable entries are skipped.
            if (vacunaManager.vacunasCargadas != null) {
                for (int i = 0; i < vacunaManager.vacunasCargadas.length(); i++) {
                    try {
                        JSONObject vacuna = vacunaManager.vacunasCargadas.getJSONObject(i);
                        if (vacuna.optString("id", "").equals(vacunaId)) {
                            vacunaData = vacuna;
                            break;
                        }
                    } catch (Exception e) {
                        // Continuar buscando
                    }
                }
            }
            
            // A null cache or an id with no match stops here with a toast and no dialog.
            if (vacunaData == null) {
                Toast.makeText(PerfilVacunasActivity.this, "❌ No se encontraron datos completos de la vacuna", Toast.LENGTH_LONG).show();
                return;
            }
            
            // Mostrar todos los campos disponibles para debug
            System.out.println("=== TODOS LOS CAMPOS DE LA VACUNA ===");
            System.out.println("Vacuna completa: " + vacunaData.toString());
            System.out.println("=====================================");
            
            // Extraer datos necesarios para la eliminación (intentar múltiples campos)
            int mascotaIdTemp = vacunaData.optInt("mascota_id", 0);
            if (mascotaIdTemp == 0) {
                mascotaIdTemp = vacunaData.optInt("id_mascota", 0);
            }
            if (mascotaIdTemp == 0) {
                // Intentar interpretar mascota_id como texto
                String mascotaIdStr = vacunaData.optString("mascota_id", "");
                if (!mascotaIdStr.isEmpty()) {
                    try {
                        mascotaIdTemp = Integer.parseInt(mascotaIdStr);
                    } catch (Exception e) {
                        // Ignorar formato inválido
                    }
                }
            }
            
            // Application date comes from "fecha_aplicacion", falling back to "fecha_aplicada".
            String fechaAplicacionTemp = vacunaData.optString("fecha_aplicacion", "");
            if (fechaAplicacionTemp.isEmpty()) {
                fechaAplicacionTemp = vacunaData.optString("fecha_aplicada", "");
            }
            
            String veterinarioTemp = vacunaData.optString("veterinario", "");
            
            // Hacer las variables final para usar dentro de callbacks
            final int mascotaId = mascotaIdTemp;
            final String fechaAplicacion = fechaAplicacionTemp;
            final String veterinario = veterinarioTemp;
            
            System.out.println("=== DATOS EXTRAÍDOS PARA ELIMINACIÓN ===");
            System.out.println("Vacuna ID: " + vacunaId);
            System.out.println("Mascota ID: " + mascotaId);
            System.out.println("Fecha aplicación: " + fechaAplicacion);
            System.out.println("Veterinario: " + veterinario);
            System.out.println("=========================================");
            
            // Confirmation is offered only with a pet id above 0 and a non-empty date; on confirm
            // vacunaId is parsed as an int for the request.
            if (mascotaId > 0 && !fechaAplicacion.isEmpty()) {
                // Mostrar diálogo de confirmación
                new AlertDialog.Builder(PerfilVacunasActivity.this)
                    .setTitle("Confirmar eliminación")
                    .setMessage("¿Estás seguro de que quieres eliminar la vacuna " + tipoVacuna + " de " + nombreMascota + "?")
                    .setPositiveButton("Sí, eliminar", (dialog, which) -> {
                        // Usar ApiClient para eliminar la vacuna
                        ApiClient.deleteVacuna(Integer.parseInt(vacunaId), mascotaId, fechaAplicacion, veterinario, new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                System.out.println("=== ELIMINAR VACUNA CON APICLIENT SUCCESS ===");
                                System.out.println("Response completa: " + response.toString());
                                System.out.println("=============================================");
                                
                                // Verificar si la respuesta indica éxito
                                boolean success = false;
                                // Any of the three flags "ok", "success" or "exito" set to true
                                // means success.
                                if (response.optBoolean("ok", false) || 
                                    response.optBoolean("success", false) || 
                                    response.optBoolean("exito", false)) {
                                    success = true;
                                } else if (response.optString("mensaje", "").toLowerCase().contains("eliminada") ||
                                           response.optString("mensaje", "").toLowerCase().contains("borrada")) {
                                    // Without a flag, a message containing "eliminada" or
                                    // "borrada" in any case also counts as success.
                                    success = true;
                                }
                                
                                if (success) {
                                    // Shows the server message, or a default text when none is
                                    // present.
                                    String mensaje = response.optString("mensaje", "Vacuna eliminada correctamente");
                                    Toast.makeText(PerfilVacunasActivity.this, "✅ " + mensaje, Toast.LENGTH_LONG).show();
                                    
                                    // Recargar datos después de eliminar
                                    new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                                        // Runs on the main looper one second after the success
                                        // toast. The counters, the cache and the list reload.
                                        System.out.println("=== EJECUTANDO REFRESH DESPUÉS DE ELIMINAR ===");
                                        refreshData();
                                    }, 1000);
                                } else {
                                    // The error text prefers "error", then "mensaje", then a
                                    // generic text.
                                    String errorMsg = response.optString("error", response.optString("mensaje", "Error desconocido"));
                                    Toast.makeText(PerfilVacunasActivity.this, "❌ Error: " + errorMsg, Toast.LENGTH_LONG).show();
                                    System.out.println("❌ Error en eliminación: " + errorMsg);
                                }
                            }
                            
                            @Override
                            public void onError(String error) {
                                System.out.println("=== ELIMINAR VACUNA CON APICLIENT ERROR ===");
                                System.out.println("Error: " + error);
                                System.out.println("==========================================");
                                
                                // Toast is posted to the main thread.
                                runOnUiThread(() -> {
                                    Toast.makeText(PerfilVacunasActivity.this, "❌ Error al eliminar vacuna: " + error, Toast.LENGTH_LONG).show();
                                });
                            }
                        });
                    })
                    .setNegativeButton("Cancelar", (dialog, which) -> {
                        // Cancelling only shows a toast; no request is sent.
                        Toast.makeText(PerfilVacunasActivity.this, "Eliminación cancelada", Toast.LENGTH_SHORT).show();
                    })
                    .show();
            } else {
                // Records missing a pet id or date are not sent to the server.
                Toast.makeText(PerfilVacunasActivity.this, "❌ Faltan datos requeridos para eliminar la vacuna", Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Resets all tabs to the plain background before highlighting the current one, so exactly
         * one matching tab stays highlighted.
         */
        private void actualizarUI() {
            resetearTabs();
            switch (filtroActual) {
                case "todas":
                    if (tabTodas != null)
                        tabTodas.setBackgroundResource(R.drawable.bg_card_selected_orange);
                    break;
                case "pendientes":
                    if (tabPendientes != null)
                        tabPendientes.setBackgroundResource(R.drawable.bg_card_selected_orange);
                    break;
                case "vencidas":
                    if (tabVencidas != null)
                        tabVencidas.setBackgroundResource(R.drawable.bg_card_selected_orange);
                    break;
            }
        }

        /**
         * Plain background for every tab present in the layout.
         */
        private void resetearTabs() {
            if (tabTodas != null)
                tabTodas.setBackgroundResource(R.drawable.bg_card_white);
            if (tabPendientes != null)
                tabPendientes.setBackgroundResource(R.drawable.bg_card_white);
            if (tabVencidas != null)
                tabVencidas.setBackgroundResource(R.drawable.bg_card_white);
        }

        /**
         * Read by the load callbacks to redraw the same tab after new data arrives.
         */
        public String getFiltroActual() {
            return filtroActual;
        }
    }

    /**
     * Static, so it holds the activity reference explicitly instead of through an enclosing
     * instance.
     */
    private static class VacunaUIHandler {
        private final PerfilVacunasActivity activity;

        public VacunaUIHandler(PerfilVacunasActivity activity) {
            this.activity = activity;
        }

        /**
         * Each navigation starts the target and finishes this screen, so back does not return
         * here.
         */
        public void navigateToPerfil() {
            Intent intent = new Intent(activity, PerfilActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }

        public void navigateToInicio() {
            Intent intent = new Intent(activity, WelcomeActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }

        public void navigateToServicios() {
            Intent intent = new Intent(activity, ServiciosActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }

        public void navigateToProductos() {
            Intent intent = new Intent(activity, ProductoActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }

        public void cerrarSesion() {
            Intent intent = new Intent(activity, LoginActivity.class);
            // Clearing the task removes every activity below, so back from login cannot reopen
            // this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
            Toast.makeText(activity, "Sesión cerrada", Toast.LENGTH_SHORT).show();
        }

        public void llamarEmergencia() {
            // ACTION_DIAL opens the dialer with the number filled in; the user still has to place
            // the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:+541100000000"));
            // Starting the intent throws when no app handles dialing, which is caught and shown as
            // a toast.
            try {
                activity.startActivity(callIntent);
            } catch (Exception e) {
                Toast.makeText(activity, "No se pudo realizar la llamada", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
