/*
 * Shows the fourth step of a booking flow, where the user picks a veterinarian for the pet, branch
 * and service chosen in earlier screens. onCreate reads those choices from the launching Intent
 * into fields, binds the views and wires the navigation, then asks ApiClient for the veterinarians
 * that match the branch and service. When the response arrives, the list is rebuilt as clickable
 * cards, or replaced by a single message when the response has no usable list or the call fails.
 * Tapping a card opens step five with every earlier choice plus the chosen veterinarian's id and
 * name. A second request with the same ids only prints the shape of the response to standard
 * output.
 */
package com.example.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the earlier choices in fields so the back button, the request and the card listeners can
 * all read them after onCreate returns.
 */
public class ServiciosPaso4Activity extends AppCompatActivity {

    /**
     * Parent of the generated cards and of the empty-list message; both display paths call
     * removeAllViews on it first, so it shows only one result at a time.
     */
    private LinearLayout containerVeterinarios;
    private Button btnVolver;

    // Variables para almacenar datos de los pasos anteriores
    private int mascotaId;
    /**
     * Names are kept next to the ids only so they can be passed forward; none of them is sent to
     * the API.
     */
    private String nombreMascota;
    private int sucursalId;
    private String nombreSucursal;
    private int servicioId;
    private String nombreServicio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicios_paso4);

        // Obtener datos del paso anterior
        obtenerDatosDelPasoAnterior();

        // Runs after the extras are read, because the back button and the request capture
        // mascotaId, sucursalId and servicioId. It also runs before the request so the container
        // field is set when the callback fills it.
        initializeComponents();
        setupBottomNavigation();
        // Starts the call whose callbacks build the veterinarian cards; this method returns before
        // any result arrives.
        cargarVeterinariosDisponibles();
        
        // Log específico para veterinarios
        probarConectividadVeterinarios();
    }

    /**
     * Copies the six extras into fields. Any missing int extra becomes 0 and any missing string
     * becomes null, and null is printed as the word null in the log below.
     */
    private void obtenerDatosDelPasoAnterior() {
        Intent intent = getIntent();
        mascotaId = intent.getIntExtra("mascota_id", 0);
        nombreMascota = intent.getStringExtra("nombre_mascota");
        sucursalId = intent.getIntExtra("sucursal_id", 0);
        nombreSucursal = intent.getStringExtra("nombre_sucursal");
        servicioId = intent.getIntExtra("servicio_id", 0);
        nombreServicio = intent.getStringExtra("nombre_servicio");

        // Log de los datos recibidos
        System.out.println("=== DATOS DEL PASO ANTERIOR ===");
        System.out.println("Mascota ID: " + mascotaId);
        System.out.println("Nombre Mascota: " + nombreMascota);
        System.out.println("Sucursal ID: " + sucursalId);
        System.out.println("Nombre Sucursal: " + nombreSucursal);
        System.out.println("Servicio ID: " + servicioId);
        System.out.println("Nombre Servicio: " + nombreServicio);
        System.out.println("==============================");
    }

    /**
     * The back button gets a listener only if the layout contains it.
     */
    private void initializeComponents() {
        containerVeterinarios = findViewById(R.id.container_veterinarios);
        btnVolver = findViewById(R.id.btn_volver);

        // Configurar botón volver
        if (btnVolver != null) {
            // Reopens step three with the pet and branch extras, then finishes this screen so it
            // is not left under the new one.
            btnVolver.setOnClickListener(v -> {
                Intent intent = new Intent(this, ServiciosPaso3Activity.class);
                intent.putExtra("mascota_id", mascotaId);
                intent.putExtra("nombre_mascota", nombreMascota);
                intent.putExtra("sucursal_id", sucursalId);
                intent.putExtra("nombre_sucursal", nombreSucursal);
                startActivity(intent);
                finish();
            });
        }
    }

    /**
     * Assumes the layout has all four navigation items: unlike btnVolver, none of them is
     * null-checked, so a missing id would throw when its listener is set.
     */
    private void setupBottomNavigation() {
        LinearLayout navInicio = findViewById(R.id.nav_inicio);
        LinearLayout navServicios = findViewById(R.id.nav_servicios);
        LinearLayout navProductos = findViewById(R.id.nav_productos);
        LinearLayout navPerfil = findViewById(R.id.nav_perfil);

        navInicio.setOnClickListener(v -> {
            Intent intent = new Intent(this, WelcomeActivity.class);
            // CLEAR_TOP removes any activities above an existing WelcomeActivity in the task, and
            // finish also closes this screen. The other three tabs use the same pattern.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
        
        navServicios.setOnClickListener(v -> {
            Intent intent = new Intent(this, ServiciosActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
        
        navProductos.setOnClickListener(v -> {
            Intent intent = new Intent(this, ProductoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
        
        navPerfil.setOnClickListener(v -> {
            Intent intent = new Intent(this, PerfilActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Logs the ids and sends one request. Both callbacks end in a runOnUiThread block, because
     * they add or remove views in the container.
     */
    private void cargarVeterinariosDisponibles() {
        System.out.println("=== CARGANDO VETERINARIOS DISPONIBLES ===");
        System.out.println("Sucursal ID: " + sucursalId);
        System.out.println("Servicio ID: " + servicioId);
        
        ApiClient.getVeterinariosPorSucursalYServicio(sucursalId, servicioId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("=== VETERINARIOS DISPONIBLES SUCCESS ===");
                System.out.println("Response: " + response.toString());
                System.out.println("======================================");
                
                // runOnUiThread runs the block at once when already on the main thread, and
                // otherwise posts it there. Any exception inside the block falls back to the
                // no-veterinarians message.
                runOnUiThread(() -> {
                    try {
                        System.out.println("=== ANÁLISIS DE RESPUESTA DE VETERINARIOS ===");
                        System.out.println("Respuesta completa: " + response.toString());
                        System.out.println("Tiene campo 'ok': " + response.has("ok"));
                        System.out.println("Valor de 'ok': " + response.optBoolean("ok", false));
                        System.out.println("Tiene campo 'veterinarios': " + response.has("veterinarios"));
                        System.out.println("Tiene campo 'exito': " + response.has("exito"));
                        System.out.println("Valor de 'exito': " + response.optBoolean("exito", false));
                        System.out.println("=============================================");
                        
                        // Verificar diferentes formatos de respuesta
                        JSONArray veterinarios = null;
                        
                        // Three accepted shapes all read the same veterinarios key. For example,
                        // {"ok": false, "veterinarios": [...]} fails the first check, has no exito
                        // so the second is false, but has length 2, so the list is still read. An
                        // empty object {} matches no branch and leaves the array null.
                        if (response.optBoolean("ok", false)) {
                            // Formato: {"ok": true, "veterinarios": [...]}
                            veterinarios = response.optJSONArray("veterinarios");
                        } else if (response.optBoolean("exito", false)) {
                            // Formato: {"exito": true, "veterinarios": [...]}
                            veterinarios = response.optJSONArray("veterinarios");
                        } else if (response.length() > 0) {
                            // Formato directo: {"veterinarios": [...]} (sin bandera)
                            try {
                                // optJSONArray returns null when the key is missing or is not an
                                // array, and the check below handles that case.
                                veterinarios = response.optJSONArray("veterinarios");
                            } catch (Exception e) {
                                System.out.println("No se pudo convertir response a JSONArray: " + e.getMessage());
                            }
                        }
                        
                        // Null and an empty array both lead to the same message, so the screen is
                        // never left with a blank container after a successful response.
                        if (veterinarios != null && veterinarios.length() > 0) {
                            System.out.println("Veterinarios encontrados: " + veterinarios.length());
                            mostrarVeterinariosDisponibles(veterinarios);
                        } else {
                            System.out.println("No se encontraron veterinarios en la respuesta");
                            mostrarSinVeterinarios();
                        }
                    } catch (Exception e) {
                        System.out.println("Error procesando veterinarios: " + e.getMessage());
                        mostrarSinVeterinarios();
                    }
                });
            }

            @Override
            public void onError(String error) {
                System.out.println("=== VETERINARIOS DISPONIBLES ERROR ===");
                System.out.println("Error: " + error);
                System.out.println("====================================");
                
                // A failed request shows the same message as an empty list; the error text only
                // goes to the log.
                runOnUiThread(() -> mostrarSinVeterinarios());
            }
        });
    }

    /**
     * Sends a second request with the same ids. It changes no view or field: it only prints each
     * top-level key of the response with its value and runtime type, or prints a list of possible
     * causes on error.
     */
    private void probarConectividadVeterinarios() {
        System.out.println("🧪 === PRUEBA ESPECÍFICA DE VETERINARIOS ===");
        System.out.println("🔗 Endpoint: https://clinica.example/api/cliente/servicios/servicios-veterinarios.php");
        System.out.println("🏢 Sucursal ID: " + sucursalId);
        System.out.println("🔧 Servicio ID: " + servicioId);
        System.out.println("⏰ Timestamp: " + System.currentTimeMillis());
        System.out.println("=============================================");

        ApiClient.getVeterinariosPorSucursalYServicio(sucursalId, servicioId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("✅ PRUEBA VETERINARIOS EXITOSA");
                System.out.println("📋 Respuesta completa: " + response.toString());
                System.out.println("📊 Tamaño: " + response.length() + " campos");
                
                // Analizar estructura de la respuesta
                try {
                    // Walks the keys in whatever order JSONObject yields them. opt is non-null for
                    // an existing key because a JSON null is stored as JSONObject.NULL, so
                    // getClass can be called on it.
                    java.util.Iterator<String> keys = response.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = response.opt(key);
                        System.out.println("🔑 Campo '" + key + "': " + value + " (tipo: " + value.getClass().getSimpleName() + ")");
                    }
                } catch (Exception e) {
                    System.out.println("❌ Error analizando campos: " + e.getMessage());
                }
                System.out.println("=============================================");
            }

            @Override
            public void onError(String error) {
                System.out.println("❌ ERROR EN PRUEBA DE VETERINARIOS");
                System.out.println("🚨 Error: " + error);
                System.out.println("🔍 Posibles causas:");
                System.out.println("   - Endpoint no existe: https://clinica.example/api/cliente/servicios/servicios-veterinarios.php");
                System.out.println("   - Sucursal ID inválido: " + sucursalId);
                System.out.println("   - Servicio ID inválido: " + servicioId);
                System.out.println("   - Servidor no responde");
                System.out.println("   - Problema de autenticación");
                System.out.println("=============================================");
            }
        });
    }

    /**
     * Rebuilds the list from scratch. An exception on one element, such as a non-object entry at
     * index i, stops the loop, and the cards already added stay on screen.
     */
    private void mostrarVeterinariosDisponibles(JSONArray veterinarios) {
        System.out.println("=== MOSTRANDO TODOS LOS VETERINARIOS DISPONIBLES ===");
        System.out.println("Total veterinarios: " + veterinarios.length());
        
        try {
            // Limpiar contenedor existente
            if (containerVeterinarios != null) {
                containerVeterinarios.removeAllViews();
            }
            
            // Crear tarjetas de veterinarios
            for (int i = 0; i < veterinarios.length(); i++) {
                // getJSONObject throws when the entry is not an object, unlike the opt* reads used
                // inside each card.
                JSONObject veterinario = veterinarios.getJSONObject(i);
                crearTarjetaVeterinario(veterinario);
            }
            
        } catch (Exception e) {
            System.out.println("Error mostrando veterinarios: " + e.getMessage());
        }
        
        System.out.println("===============================================");
    }

    /**
     * Builds one card as a horizontal row with an avatar on the left and a text column on the
     * right. Any exception is logged and that card is skipped, so the rest of the list is
     * unaffected.
     */
    private void crearTarjetaVeterinario(JSONObject veterinario) {
        try {
            // Defaults cover missing keys. A missing name shows Sin nombre, a missing id becomes 0
            // and is still passed to step five, and an empty specialty or schedule omits that
            // line.
            String nombreVeterinario = veterinario.optString("nombre", "Sin nombre");
            String especialidad = veterinario.optString("especialidad", "");
            String horarios = veterinario.optString("horarios", "");
            int veterinarioId = veterinario.optInt("id", 0);
            
            System.out.println("=== CREANDO TARJETA VETERINARIO ===");
            System.out.println("ID: " + veterinarioId);
            System.out.println("Nombre: " + nombreVeterinario);
            System.out.println("Especialidad: " + especialidad);
            System.out.println("Horarios: " + horarios);
            System.out.println("=================================");
            
            // Crear layout principal de la tarjeta
            LinearLayout veterinarioCard = new LinearLayout(this);
            veterinarioCard.setOrientation(LinearLayout.HORIZONTAL);
            veterinarioCard.setBackgroundResource(R.drawable.bg_card_white);
            // These setPadding values and the 48 by 48 size below are raw pixels, not dp, so the
            // card looks smaller on denser screens.
            veterinarioCard.setPadding(16, 16, 16, 16);
            
            // Configurar parámetros de layout
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(0, 0, 0, 15);
            veterinarioCard.setLayoutParams(cardParams);
            
            // Hacer la tarjeta clickeable
            veterinarioCard.setClickable(true);
            veterinarioCard.setFocusable(true);
            
            // Avatar circular del veterinario desde url_foto
            String urlFotoVeterinario = veterinario.optString("url_foto", "");
            ImageView ivVet = new ImageView(this);
            // Uses an ImageUtils helper to load url_foto as a circular image; the avatar drawable
            // is passed for when no image is loaded.
            LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(48, 48);
            ivVet.setLayoutParams(ivParams);
            ivVet.setScaleType(ImageView.ScaleType.CENTER_CROP);
            
            // Cargar imagen circular usando ImageUtils
            ImageUtils.loadCircleImageFromUrl(urlFotoVeterinario, ivVet, R.drawable.ic_user_avatar);
            
            veterinarioCard.addView(ivVet);
            
            // Información del veterinario
            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            // A width of 0 with weight 1.0 makes the text column take all the width the avatar
            // leaves in the row.
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
            );
            infoLayout.setLayoutParams(infoParams);
            infoLayout.setPadding(16, 0, 0, 0);
            
            // Nombre del veterinario
            TextView tvNombre = new TextView(this);
            tvNombre.setText(nombreVeterinario);
            tvNombre.setTextColor(android.graphics.Color.parseColor("#009688"));
            tvNombre.setTextSize(16);
            tvNombre.setTypeface(null, android.graphics.Typeface.BOLD);
            infoLayout.addView(tvNombre);
            
            // Especialidad del veterinario
            if (!especialidad.isEmpty()) {
                TextView tvEspecialidad = new TextView(this);
                tvEspecialidad.setText(especialidad);
                tvEspecialidad.setTextColor(android.graphics.Color.parseColor("#666666"));
                tvEspecialidad.setTextSize(14);
                infoLayout.addView(tvEspecialidad);
            }
            
            // Horarios del veterinario
            if (!horarios.isEmpty()) {
                TextView tvHorarios = new TextView(this);
                // The schedule line is prefixed with a clock emoji and set smaller than the name
                // and specialty.
                tvHorarios.setText("🕒 " + horarios);
                tvHorarios.setTextColor(android.graphics.Color.parseColor("#666666"));
                tvHorarios.setTextSize(12);
                infoLayout.addView(tvHorarios);
            }
            
            veterinarioCard.addView(infoLayout);
            
            // Configurar click listener para la tarjeta completa
            veterinarioCard.setOnClickListener(v -> {
                seleccionarVeterinario(veterinarioId, nombreVeterinario);
            });
            
            // Agregar tarjeta al contenedor
            if (containerVeterinarios != null) {
                containerVeterinarios.addView(veterinarioCard);
            }
            
        } catch (Exception e) {
            System.out.println("Error creando tarjeta de veterinario: " + e.getMessage());
        }
    }

    /**
     * Clears the container and puts one centered TextView in it, so earlier cards never stay on
     * screen beside the message.
     */
    private void mostrarSinVeterinarios() {
        System.out.println("=== NO HAY VETERINARIOS DISPONIBLES ===");
        
        try {
            // Limpiar contenedor existente
            if (containerVeterinarios != null) {
                containerVeterinarios.removeAllViews();
            }
            
            // Mostrar mensaje de que no hay veterinarios disponibles
            TextView mensajeNoVeterinarios = new TextView(this);
            mensajeNoVeterinarios.setText("❌ No hay veterinarios disponibles para este servicio\n\nPor favor, intenta con otro servicio o contacta con la veterinaria para más información.");
            mensajeNoVeterinarios.setTextSize(16);
            // Uses the single-argument getColor, which looks the color up with the activity's
            // resources.
            mensajeNoVeterinarios.setTextColor(getResources().getColor(R.color.text_secondary));
            mensajeNoVeterinarios.setGravity(android.view.Gravity.CENTER);
            mensajeNoVeterinarios.setPadding(40, 60, 40, 60);
            mensajeNoVeterinarios.setLineSpacing(8, 1.2f);
            
            containerVeterinarios.addView(mensajeNoVeterinarios);
            
        } catch (Exception e) {
            System.out.println("Error creando mensaje de no veterinarios: " + e.getMessage());
        }
        
        System.out.println("=========================================");
    }

    /**
     * Shows a short Toast and opens step five with all eight extras. This screen is not finished,
     * so Back from step five returns here with the list still shown.
     */
    private void seleccionarVeterinario(int veterinarioId, String nombreVeterinario) {
        System.out.println("=== VETERINARIO SELECCIONADO ===");
        System.out.println("ID: " + veterinarioId);
        System.out.println("Nombre: " + nombreVeterinario);
        System.out.println("===============================");
        
        // Mostrar mensaje de confirmación
        Toast.makeText(this, "✅ Veterinario seleccionado: " + nombreVeterinario, Toast.LENGTH_SHORT).show();
        
        // Navegar al paso 5 con los datos del veterinario seleccionado
        Intent intent = new Intent(this, ServiciosPaso5Activity.class);
        intent.putExtra("mascota_id", mascotaId);
        intent.putExtra("nombre_mascota", nombreMascota);
        intent.putExtra("sucursal_id", sucursalId);
        intent.putExtra("nombre_sucursal", nombreSucursal);
        intent.putExtra("servicio_id", servicioId);
        intent.putExtra("nombre_servicio", nombreServicio);
        // veterinario_id can be 0 when the card's data had no id; it is forwarded as it is.
        intent.putExtra("veterinario_id", veterinarioId);
        intent.putExtra("nombre_veterinario", nombreVeterinario);
        startActivity(intent);
    }
}
