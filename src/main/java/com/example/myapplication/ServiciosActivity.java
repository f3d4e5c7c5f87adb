/*
 * Lists the user's pets from a remote API as tappable cards and sends the tapped pet to the second
 * step of a service booking flow. onCreate sets the layout, creates the helper objects, binds
 * views, wires the buttons and the bottom navigation, and then starts the load. onRestart repeats
 * the load so that a newly registered pet appears. The load passes through an ApiClient callback
 * and switches to the UI thread. There it builds one card per pet or a fallback message inside
 * containerMascotas. The inner MascotaSelector keeps the selected name and id between the card
 * click and the Intent extras sent to ServiciosPaso2Activity.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiciosActivity extends AppCompatActivity {

    /**
     * Bottom navigation tabs. They are looked up in initializeHandlers and only get listeners in
     * setupBottomNavigation, so that method must run after the lookup.
     */
    private LinearLayout navInicio, navServicios, navProductos, navPerfil;
    /**
     * Parent for the pet cards or the empty-state message. Every refill clears it first, so
     * repeated loads from onRestart replace the cards instead of stacking duplicates.
     */
    private LinearLayout containerMascotas;
    private Button btnAgregarMascota, btnVolver;
    
    // Componentes de Servicios
    private ServicioManager servicioManager;
    /**
     * Holds the current pet selection and performs the navigation to step 2. Card click listeners
     * and the add-pet button call into it, so it must exist before any of those listeners can
     * fire.
     */
    private MascotaSelector mascotaSelector;
    private ReservaValidator reservaValidator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initializeHandlers calls findViewById. The helpers must be
        // created before setupEventListeners installs lambdas that use mascotaSelector. The load
        // runs last, so containerMascotas is already bound when results arrive.
        setContentView(R.layout.activity_servicios);

        // Observar las mascotas del MascotaViewModel
        MascotaViewModel mascotaViewModel = new ViewModelProvider(this).get(MascotaViewModel.class);
        mascotaViewModel.getMascotas().observe(this, mascotas -> {
            // Los datos se pueden usar cuando sea necesario
        });

        // Componentes de Servicios - Inicialización en orden
        initializeComponents();
        
        // Handlers - Inicialización en orden
        initializeHandlers();
        
        // Event Listeners - Inicialización en orden
        setupEventListeners();
        
        // Navegación Inferior - Inicialización en orden
        setupBottomNavigation();

        // Cargar mascotas disponibles
        cargarMascotasDisponibles();
    }

    @Override
    protected void onRestart() {
        // Runs when this activity comes back after being stopped, for example returning from
        // RegisterMascotaActivity. That activity opens on top of this one without finishing it.
        // The reload clears the container and rebuilds every card from a fresh API response.
        super.onRestart();
        // Volver de RegisterMascotaActivity: recargar para mostrar la mascota agregada
        cargarMascotasDisponibles();
    }

    /**
     * 1. Inicialización de componentes principales
     */
    private void initializeComponents() {
        // These constructors take no arguments and set no state, so their order among themselves
        // does not matter.
        servicioManager = new ServicioManager();
        mascotaSelector = new MascotaSelector();
        reservaValidator = new ReservaValidator();
    }

    /**
     * 2. Inicialización de handlers y referencias a vistas
     */
    private void initializeHandlers() {
        // Navegación inferior
        navInicio = findViewById(R.id.nav_inicio);
        navServicios = findViewById(R.id.nav_servicios);
        navProductos = findViewById(R.id.nav_productos);
        navPerfil = findViewById(R.id.nav_perfil);

        // Contenedores principales
        containerMascotas = findViewById(R.id.container_mascotas);
        
        // Botones principales
        btnAgregarMascota = findViewById(R.id.btn_agregar_mascota);
        // A layout without one of these ids leaves the field null; the listener setup checks each
        // field before use.
        btnVolver = findViewById(R.id.btn_volver);
    }

    /**
     * 3. Configuración de listeners de eventos
     */
    private void setupEventListeners() {
        // Listeners para botones principales
        if (btnAgregarMascota != null) {
            // Opens pet registration without finishing this screen, so pressing back returns here
            // and triggers onRestart's reload.
            btnAgregarMascota.setOnClickListener(v -> mascotaSelector.mostrarDialogoAgregarMascota());
        }

        if (btnVolver != null) {
            // Returning home starts WelcomeActivity and finishes this activity, so it is not left
            // in the back stack under the home screen.
            btnVolver.setOnClickListener(v -> {
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
                finish();
            });
        }
    }

    /**
     * 4. Configuración de navegación inferior
     */
    private void setupBottomNavigation() {
        // Navegación entre secciones principales
        if (navInicio != null) {
            // Every tab that leaves this screen follows the same pattern: start the target
            // activity, then finish this one so tabs do not pile up in the back stack.
            navInicio.setOnClickListener(v -> {
                // Navegar a la pantalla principal
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
                finish();
            });
        }

        if (navServicios != null) {
            // Tapping the current tab consumes the click and does nothing.
            navServicios.setOnClickListener(v -> {
                // Ya estamos en servicios
            });
        }

        if (navProductos != null) {
            navProductos.setOnClickListener(v -> {
                // Navegar a ProductoActivity
                Intent intent = new Intent(this, ProductoActivity.class);
                startActivity(intent);
                finish();
            });
        }

        if (navPerfil != null) {
            navPerfil.setOnClickListener(v -> {
                // Navegar a la pantalla de perfil
                Intent intent = new Intent(this, PerfilActivity.class);
                startActivity(intent);
                finish();
            });
        }
    }

    /**
     * Cargar mascotas disponibles desde la API
     */
    private void cargarMascotasDisponibles() {
        System.out.println("=== CARGANDO MASCOTAS DISPONIBLES ===");
        System.out.println("Iniciando llamada a API...");
        
        // Both callback paths build or remove views, so each one hands its work to runOnUiThread
        // before touching containerMascotas.
        ApiClient.getMascotasServicios(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("=== MASCOTAS DISPONIBLES SUCCESS ===");
                System.out.println("Response completo: " + response.toString());
                System.out.println("===================================");
                
                runOnUiThread(() -> {
                    try {
                        // Cards are built only when "ok" is true and "mascotas" is a non-empty
                        // array. If "ok" is false or missing, if the array is missing or empty, or
                        // if an exception occurs, the empty-state message is shown instead.
                        // Example: {"ok":true,"mascotas":[]} leads to mostrarMensajeNoMascotas.
                        if (response.optBoolean("ok", false)) {
                            JSONArray mascotas = response.optJSONArray("mascotas");
                            System.out.println("Mascotas encontradas: " + (mascotas != null ? mascotas.length() : 0));
                            
                            if (mascotas != null && mascotas.length() > 0) {
                                mostrarMascotasDisponibles(mascotas);
                            } else {
                                System.out.println("No hay mascotas en la respuesta, mostrando datos de prueba");
                                mostrarMensajeNoMascotas();
                            }
                        } else {
                            System.out.println("Error en respuesta de mascotas: " + response.optString("error", "Error desconocido"));
                            System.out.println("Mostrando datos de prueba como fallback");
                            mostrarMensajeNoMascotas();
                        }
                    } catch (Exception e) {
                        System.out.println("Error procesando mascotas: " + e.getMessage());
                        System.out.println("Mostrando datos de prueba como fallback");
                        mostrarMensajeNoMascotas();
                    }
                });
            }

            @Override
            public void onError(String error) {
                System.out.println("=== MASCOTAS DISPONIBLES ERROR ===");
                System.out.println("Error: " + error);
                System.out.println("Mostrando datos de prueba como fallback");
                System.out.println("=================================");
                
                // A transport or server error ends in the same empty-state message as an empty
                // list, so the user cannot tell the two apart.
                runOnUiThread(() -> {
                    // Si hay error, mostrar el mensaje de respaldo
                    mostrarMensajeNoMascotas();
                });
            }
        });
    }

    /**
     * Mostrar mascotas disponibles en el UI
     */
    private void mostrarMascotasDisponibles(JSONArray mascotas) {
        System.out.println("=== MOSTRANDO TODAS LAS MASCOTAS DISPONIBLES ===");
        System.out.println("Total mascotas: " + mascotas.length());
        
        // The previous selection is cleared first so that a stale name and id from before the
        // refresh cannot be reused.
        try {
            // Limpiar selección anterior
            mascotaSelector.limpiarSeleccion();
            
            // Limpiar container de mascotas
            if (containerMascotas != null) {
                containerMascotas.removeAllViews();
            }
            
            // Crear tarjetas para cada mascota
            for (int i = 0; i < mascotas.length(); i++) {
                // getJSONObject throws if an element is not an object. The outer catch then stops
                // the loop at that index, and the cards already added stay visible.
                JSONObject mascota = mascotas.getJSONObject(i);
                crearTarjetaMascota(mascota);
            }
            
        } catch (Exception e) {
            System.out.println("Error mostrando mascotas: " + e.getMessage());
        }
        
        System.out.println("=============================================");
    }

    /**
     * Crear tarjeta individual de mascota
     */
    private void crearTarjetaMascota(JSONObject mascota) {
        try {
            // Missing fields get defaults: the name becomes "Sin nombre" and the other text fields
            // become empty strings, which keeps them out of the info line.
            String nombreMascota = mascota.optString("nombre", "Sin nombre");
            String especie = mascota.optString("especie", "");
            String raza = mascota.optString("raza", "");
            String edad = mascota.optString("edad", "");
            // An absent or non-convertible id becomes 0, the same value limpiarSeleccion uses for
            // "nothing selected".
            int mascotaId = mascota.optInt("id", 0);
            
            System.out.println("=== CREANDO TARJETA MASCOTA ===");
            System.out.println("ID: " + mascotaId);
            System.out.println("Nombre: " + nombreMascota);
            System.out.println("Especie: " + especie);
            System.out.println("Raza: " + raza);
            System.out.println("Edad: " + edad);
            System.out.println("=============================");
            
            // Crear layout principal de la tarjeta
            LinearLayout mascotaCard = new LinearLayout(this);
            mascotaCard.setOrientation(LinearLayout.HORIZONTAL);
            mascotaCard.setBackgroundResource(R.drawable.bg_card_white);
            // setPadding and setMargins take raw pixels, so the spacing changes with screen
            // density.
            mascotaCard.setPadding(20, 20, 20, 20);
            
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(0, 0, 0, 15);
            mascotaCard.setLayoutParams(cardParams);
            
            // Hacer la tarjeta clickeable
            mascotaCard.setClickable(true);
            mascotaCard.setFocusable(true);
            mascotaCard.setBackgroundResource(R.drawable.bg_card_white);
            
            // Obtener URL de foto de mascota
            String urlFotoMascota = mascota.optString("url_foto", "");
            
            // Crear ImageView circular como avatar
            ImageView ivMascota = new ImageView(this);
            // The avatar is a fixed 60 by 60 pixels, not density-independent units.
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(60, 60);
            ivMascota.setLayoutParams(avatarParams);
            ivMascota.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            // Cargar imagen circular usando ImageUtils
            ImageUtils.loadCircleImageFromUrl(urlFotoMascota, ivMascota, R.drawable.ic_user_avatar);
            
            mascotaCard.addView(ivMascota);
            
            // Layout para información de la mascota
            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            // A width of 0 with weight 1.0 makes the info column take all horizontal space left
            // after the avatar.
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
            );
            infoLayout.setLayoutParams(infoParams);
            infoLayout.setPadding(15, 0, 0, 0);
            infoLayout.setGravity(android.view.Gravity.CENTER_VERTICAL);
            
            // Nombre de la mascota
            TextView tvNombre = new TextView(this);
            tvNombre.setText(nombreMascota);
            tvNombre.setTextColor(Color.parseColor("#333333"));
            tvNombre.setTextSize(18);
            tvNombre.setTypeface(null, android.graphics.Typeface.BOLD);
            infoLayout.addView(tvNombre);
            
            // Información adicional (raza, edad, especie)
            String infoAdicional = "";
            // The subtitle joins the non-empty parts in the order breed, age, species, separated
            // by " • ". Species is skipped when it equals the breed. Example: "Labrador", "3",
            // "Perro" gives "Labrador • 3 • Perro". An empty breed with "2" and "Gato" gives "2 •
            // Gato". If all three are empty, no second TextView is added.
            if (!raza.isEmpty()) {
                infoAdicional += raza;
            }
            if (!edad.isEmpty()) {
                if (!infoAdicional.isEmpty()) infoAdicional += " • ";
                infoAdicional += edad;
            }
            if (!especie.isEmpty() && !especie.equals(raza)) {
                if (!infoAdicional.isEmpty()) infoAdicional += " • ";
                infoAdicional += especie;
            }
            
            if (!infoAdicional.isEmpty()) {
                TextView tvInfo = new TextView(this);
                tvInfo.setText(infoAdicional);
                tvInfo.setTextColor(Color.parseColor("#666666"));
                tvInfo.setTextSize(14);
                infoLayout.addView(tvInfo);
            }
            
            mascotaCard.addView(infoLayout);
            
            // Hacer la tarjeta clickeable
            mascotaCard.setOnClickListener(v -> {
                // The lambda captures this card's own nombreMascota and mascotaId, so each card
                // reports its own pet no matter how many cards exist.
                mascotaSelector.seleccionarMascota(nombreMascota, mascotaId);
            });
            
            // Agregar al container
            if (containerMascotas != null) {
                containerMascotas.addView(mascotaCard);
            }
            
        } catch (Exception e) {
            // A failure on one card is logged and that card is skipped. The loop in
            // mostrarMascotasDisponibles then continues with the next element.
            System.out.println("Error creando tarjeta de mascota: " + e.getMessage());
        }
    }

    /**
     * Mostrar mensaje cuando no hay mascotas registradas
     */
    private void mostrarMensajeNoMascotas() {
        System.out.println("=== NO HAY MASCOTAS DISPONIBLES ===");
        
        try {
            // Limpiar container de mascotas
            if (containerMascotas != null) {
                // Existing cards are removed so that the message replaces, rather than sits below,
                // a previous list.
                containerMascotas.removeAllViews();
            }
            
            // Crear mensaje informativo
            TextView mensajeNoMascotas = new TextView(this);
            mensajeNoMascotas.setText("❌ No hay mascotas registradas\n\nPor favor, registra una mascota primero para poder reservar servicios.");
            mensajeNoMascotas.setTextSize(16);
            mensajeNoMascotas.setTextColor(getResources().getColor(R.color.text_secondary));
            mensajeNoMascotas.setGravity(android.view.Gravity.CENTER);
            mensajeNoMascotas.setPadding(40, 60, 40, 60);
            mensajeNoMascotas.setLineSpacing(8, 1.2f);
            
            // Unlike the earlier call, this one is not null-checked. Any exception it raises is
            // caught by the handler below and only logged.
            containerMascotas.addView(mensajeNoMascotas);
            
        } catch (Exception e) {
            System.out.println("Error creando mensaje de no mascotas: " + e.getMessage());
        }
        
        System.out.println("======================================");
    }

    /**
     * Mostrar mensaje cuando no hay mascotas
     */
    private void mostrarSinMascotas() {
        // Follows the same clear-then-message pattern as mostrarMensajeNoMascotas with different
        // text and padding. It checks the container for null before adding and has no try/catch.
        System.out.println("=== NO HAY MASCOTAS DISPONIBLES ===");
        
        // Limpiar container de mascotas
        if (containerMascotas != null) {
            containerMascotas.removeAllViews();
        }
        
        TextView tvError = new TextView(this);
        tvError.setText("🐾 No tienes mascotas registradas.\n\nAgrega una mascota para poder reservar turnos.");
        tvError.setTextColor(getResources().getColor(R.color.text_secondary));
        tvError.setTextSize(16);
        tvError.setGravity(android.view.Gravity.CENTER);
        tvError.setPadding(20, 40, 20, 40);
        
        if (containerMascotas != null) {
            containerMascotas.addView(tvError);
        }
        
        System.out.println("===================================");
    }

    // ===== CLASES INTERNAS PARA SERVICIOS =====

    /**
     * ServicioManager - Gestiona la lógica de servicios veterinarios
     */
    private static class ServicioManager {
        
        public ServicioManager() {
        }

        public void reservarTurno(String mascota, String servicio) {
        }

        public void consultarTurnosDisponibles() {
        }
    }

    /**
     * MascotaSelector - Gestiona la selección de mascotas
     */
    private class MascotaSelector {
        /**
         * Current selection. The pair 0 and null means nothing is selected, which is the state
         * limpiarSeleccion restores. A pet whose JSON lacks an id is also recorded as 0.
         */
        private int mascotaIdSeleccionada;
        private String mascotaSeleccionada;

        public MascotaSelector() {
        }

        /**
         * The fields must be set before the call chain continues, because navegarAPaso2 reads the
         * name from mascotaSeleccionada rather than from a parameter. The chain runs
         * seleccionarMascota, then mostrarOpcionesServicio, then navegarAPaso2, which starts the
         * next activity.
         */
        public void seleccionarMascota(String nombre, int mascotaId) {
            this.mascotaSeleccionada = nombre;
            this.mascotaIdSeleccionada = mascotaId;
            
            System.out.println("=== MASCOTA SELECCIONADA ===");
            System.out.println("Nombre: " + nombre);
            System.out.println("ID: " + mascotaId);
            System.out.println("===========================");
            
            Toast.makeText(ServiciosActivity.this, 
                "✅ Mascota seleccionada: " + nombre, 
                Toast.LENGTH_SHORT).show();
            
            // Mostrar opciones de servicio
            mostrarOpcionesServicio(nombre, mascotaId);
        }

        /**
         * Shows a long informational toast and then moves directly to step 2 without waiting for
         * any user input.
         */
        private void mostrarOpcionesServicio(String mascota, int mascotaId) {
            System.out.println("=== MOSTRANDO OPCIONES DE SERVICIO ===");
            System.out.println("Mascota: " + mascota);
            System.out.println("ID: " + mascotaId);
            System.out.println("====================================");
            
            // Mostrar mensaje informativo
            Toast.makeText(ServiciosActivity.this, 
                "Selecciona el servicio para " + mascota, 
                Toast.LENGTH_LONG).show();
            
            // Navegar automáticamente al PASO 2
            navegarAPaso2(mascotaId);
        }

        /**
         * Sends the id and name as the extras "mascota_id" and "nombre_mascota". This activity is
         * not finished, so backing out of step 2 returns here and triggers onRestart's reload.
         */
        private void navegarAPaso2(int mascotaId) {
            System.out.println("=== NAVEGANDO AL PASO 2 ===");
            System.out.println("Mascota ID: " + mascotaId);
            System.out.println("Nombre Mascota: " + mascotaSeleccionada);
            System.out.println("==========================");
            
            Toast.makeText(ServiciosActivity.this, 
                "✅ Mascota seleccionada: " + mascotaSeleccionada, 
                Toast.LENGTH_SHORT).show();
            
            // Navegar al PASO 2
            Intent intent = new Intent(ServiciosActivity.this, ServiciosPaso2Activity.class);
            intent.putExtra("mascota_id", mascotaId);
            intent.putExtra("nombre_mascota", mascotaSeleccionada);
            startActivity(intent);
        }
        
        /**
         * Offers a fixed list of five service names. The tapped index selects from the same array,
         * and the chosen name travels as "servicio_seleccionado" together with the two step-2
         * extras. Cancelling resets the selection to 0 and null.
         */
        private void mostrarServiciosDisponibles(int mascotaId) {
            // Crear array de servicios disponibles
            String[] servicios = {
                "Consulta General",
                "Vacunación",
                "Desparasitación", 
                "Cirugía",
                "Emergencia"
            };
            
            // Mostrar diálogo de selección de servicio
            AlertDialog.Builder builder = new AlertDialog.Builder(ServiciosActivity.this);
            builder.setTitle("Seleccionar Servicio")
                   .setItems(servicios, (dialog, which) -> {
                       // "which" is the index of the tapped row. Example: tapping the second row
                       // gives "Vacunación".
                       String servicioSeleccionado = servicios[which];
                       
                       System.out.println("=== SERVICIO SELECCIONADO ===");
                       System.out.println("Servicio: " + servicioSeleccionado);
                       System.out.println("Mascota ID: " + mascotaId);
                       System.out.println("============================");
                       
                       Toast.makeText(ServiciosActivity.this, 
                           "✅ Servicio seleccionado: " + servicioSeleccionado, 
                           Toast.LENGTH_SHORT).show();
                       
                       // Navegar al PASO 2
                       Intent intent = new Intent(ServiciosActivity.this, ServiciosPaso2Activity.class);
                       intent.putExtra("mascota_id", mascotaId);
                       intent.putExtra("nombre_mascota", mascotaSeleccionada);
                       intent.putExtra("servicio_seleccionado", servicioSeleccionado);
                       startActivity(intent);
                   })
                   .setNegativeButton("Cancelar", (dialog, which) -> {
                       // Limpiar selección si se cancela
                       limpiarSeleccion();
                   })
                   .show();
        }
        

        /**
         * Resets the selection to the "nothing selected" state; it is called before each list
         * rebuild and when the service dialog is cancelled.
         */
        public void limpiarSeleccion() {
            this.mascotaSeleccionada = null;
            this.mascotaIdSeleccionada = 0;
        }

        /**
         * Starts RegisterMascotaActivity on top of this screen. The new pet becomes visible
         * through the reload in onRestart when the user comes back.
         */
        public void mostrarDialogoAgregarMascota() {
            // Navegar a vista de registrar mascota
            Intent intent = new Intent(ServiciosActivity.this, RegisterMascotaActivity.class);
            startActivity(intent);
        }
    }

    /**
     * ReservaValidator - Valida las reservas antes de procesarlas
     */
    private static class ReservaValidator {
        
        public ReservaValidator() {
        }

        /**
         * Returns true only when both values are non-null and non-empty. Example: ("Luna",
         * "Consulta General") gives true, ("Luna", "") gives false, and (null, "Cirugía") gives
         * false.
         */
        public boolean validarReserva(String mascota, String servicio) {
            return mascota != null && !mascota.isEmpty() && 
                   servicio != null && !servicio.isEmpty();
        }

        public String obtenerMensajeError(String campo) {
            // Switching on a null String throws NullPointerException. Any key other than "mascota"
            // or "servicio" gets the generic message.
            switch (campo) {
                case "mascota":
                    return "Debe seleccionar una mascota";
                case "servicio":
                    return "Debe seleccionar un servicio";
                default:
                    return "Error en la validación";
            }
        }
    }
}
