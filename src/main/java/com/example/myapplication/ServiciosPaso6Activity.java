/*
 * Runs the last step of a booking flow for a pet appointment. It reads the pet, branch, service,
 * vet and date chosen in earlier screens from the launching Intent and asks ApiClient for that
 * vet's hours on that date. It draws one card per hour into containerHorarios: free hours can be
 * tapped and occupied ones cannot. Tapping a free card goes through seleccionarHorario to
 * crearReservaFinal, which sends the booking. A success returns to WelcomeActivity, and a failure
 * lets the user tap again. Every view change made from an API callback is posted with
 * runOnUiThread.
 */
package com.example.myapplication;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the navigation data as plain fields filled once in onCreate, and every listener and
 * request reads them later. The only field that changes after setup is reservando, which gates
 * crearReservaFinal.
 */
public class ServiciosPaso6Activity extends AppCompatActivity {

    /**
     * Target for all hour cards and status messages. Each render method clears it with
     * removeAllViews before drawing, except mostrarSinHorarios, which only appends.
     */
    private LinearLayout containerHorarios;
    private Button btnVolver;

    // Datos de navegación
    private int mascotaId;
    private String nombreMascota;
    private int sucursalId;
    private String nombreSucursal;
    private int servicioId;
    private String nombreServicio;
    private int veterinarioId;
    private String nombreVeterinario;
    /**
     * Kept exactly as received and shown to the user in the success toast. Only the copies passed
     * to ApiClient are reformatted, by splitting on "/".
     */
    private String fecha;
    // True while a booking request is pending, so further taps on the hour cards send nothing.
    private boolean reservando;
    /**
     * The call order matters: the fields must be read before the listeners and requests use them,
     * and containerHorarios must be looked up before any callback tries to draw into it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicios_paso6);

        // Reads the Intent extras first, because every later step reads these fields.
        obtenerDatosDelPasoAnterior();
        initializeComponents();
        setupBottomNavigation();
        // Sends the request whose result fills the screen. Its callback replaces whatever is in
        // containerHorarios.
        cargarHorasDisponibles();

        // Probar la conectividad con el endpoint de horarios
        probarConectividadHorarios();
    }

    /**
     * Copies the extras into fields. A missing int extra becomes 0 and a missing string extra
     * becomes null, so a missing date later reaches the converters as null.
     */
    private void obtenerDatosDelPasoAnterior() {
        Intent intent = getIntent();
        mascotaId = intent.getIntExtra("mascota_id", 0);
        nombreMascota = intent.getStringExtra("nombre_mascota");
        sucursalId = intent.getIntExtra("sucursal_id", 0);
        nombreSucursal = intent.getStringExtra("nombre_sucursal");
        servicioId = intent.getIntExtra("servicio_id", 0);
        nombreServicio = intent.getStringExtra("nombre_servicio");
        veterinarioId = intent.getIntExtra("veterinario_id", 0);
        nombreVeterinario = intent.getStringExtra("nombre_veterinario");
        fecha = intent.getStringExtra("fecha_seleccionada");
        
        // Prints to standard output, not to Android's Log, so these lines show up as System.out in
        // logcat.
        System.out.println("=== DATOS DEL PASO ANTERIOR ===");
        System.out.println("Mascota ID: " + mascotaId);
        System.out.println("Nombre Mascota: " + nombreMascota);
        System.out.println("Sucursal ID: " + sucursalId);
        System.out.println("Nombre Sucursal: " + nombreSucursal);
        System.out.println("Servicio ID: " + servicioId);
        System.out.println("Nombre Servicio: " + nombreServicio);
        System.out.println("Veterinario ID: " + veterinarioId);
        System.out.println("Nombre Veterinario: " + nombreVeterinario);
        System.out.println("Fecha: " + fecha);
        System.out.println("==============================");
    }

    /**
     * Binds the container and the back button, then wires the back button to rebuild the previous
     * step.
     */
    private void initializeComponents() {
        containerHorarios = findViewById(R.id.container_horarios);
        btnVolver = findViewById(R.id.btn_volver);

        // The back button is null-checked, so a layout without btn_volver still works. The bottom
        // navigation below has no such check.
        if (btnVolver != null) {
            // Restarts ServiciosPaso5Activity with every selection except fecha_seleccionada, so
            // that screen starts without a date, and then finishes this one.
            btnVolver.setOnClickListener(v -> {
                Intent intent = new Intent(this, ServiciosPaso5Activity.class);
                intent.putExtra("mascota_id", mascotaId);
                intent.putExtra("nombre_mascota", nombreMascota);
                intent.putExtra("sucursal_id", sucursalId);
                intent.putExtra("nombre_sucursal", nombreSucursal);
                intent.putExtra("servicio_id", servicioId);
                intent.putExtra("nombre_servicio", nombreServicio);
                intent.putExtra("veterinario_id", veterinarioId);
                intent.putExtra("nombre_veterinario", nombreVeterinario);
                startActivity(intent);
                finish();
            });
        }
    }

    /**
     * Wires the four bottom tabs. All four ids must exist in the layout, because findViewById
     * returning null would throw on setOnClickListener.
     */
    private void setupBottomNavigation() {
        LinearLayout navInicio = findViewById(R.id.nav_inicio);
        LinearLayout navServicios = findViewById(R.id.nav_servicios);
        LinearLayout navProductos = findViewById(R.id.nav_productos);
        LinearLayout navPerfil = findViewById(R.id.nav_perfil);

        // Each tab starts its target with CLEAR_TOP and NEW_TASK and then calls finish, so this
        // step is not left on the back stack after leaving through the tab bar.
        navInicio.setOnClickListener(v -> {
            // Navegación explícita a WelcomeActivity
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });

        navServicios.setOnClickListener(v -> {
            // Navegación explícita a ServiciosActivity
            Intent intent = new Intent(this, ServiciosActivity.class);
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });

        navProductos.setOnClickListener(v -> {
            // Navegación explícita a ProductoActivity
            Intent intent = new Intent(this, ProductoActivity.class);
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });

        navPerfil.setOnClickListener(v -> {
            // Navegación explícita a PerfilActivity
            Intent intent = new Intent(this, PerfilActivity.class);
            intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Fetches the hours for the current vet, date, service and branch and chooses between the hour
     * cards and the no-hours message.
     */
    private void cargarHorasDisponibles() {
        System.out.println("=== CARGANDO HORAS DISPONIBLES ===");
        System.out.println("Veterinario ID: " + veterinarioId);
        System.out.println("Fecha original: " + fecha);
        System.out.println("Servicio ID: " + servicioId);
        
        // Convertir fecha de dd/MM/yyyy a d-m-Y para el endpoint de horarios
        String fechaParaAPI = convertirFechaParaHorarios(fecha);
        System.out.println("Fecha para API: " + fechaParaAPI);

        // Sends the date with dashes instead of slashes, for example "15/12/2025" becomes
        // "15-12-2025". The ids are sent as read, so any missing id is sent as 0.
        ApiClient.getHorasDisponibles(veterinarioId, fechaParaAPI, servicioId, sucursalId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("=== HORAS DISPONIBLES SUCCESS ===");
                System.out.println("Response: " + response.toString());
                System.out.println("================================");

                // Posts the parsing and drawing to the UI thread, since views must not be changed
                // from whatever thread calls onSuccess.
                runOnUiThread(() -> {
                    try {
                        // A missing or false "ok" counts as a failure. Cards are shown when either
                        // list has at least one entry. Only when both are null or empty does the
                        // screen fall back to the no-hours message.
                        if (response.optBoolean("ok", false)) {
                            JSONArray horariosDisponibles = response.optJSONArray("horarios_disponibles");
                            JSONArray horariosOcupados = response.optJSONArray("horarios_ocupados");
                            
                            System.out.println("Horarios disponibles: " + (horariosDisponibles != null ? horariosDisponibles.length() : 0));
                            System.out.println("Horarios ocupados: " + (horariosOcupados != null ? horariosOcupados.length() : 0));
                            
                            // Example: with free ["09:00"] and occupied null, this branch draws
                            // one card. With both arrays empty, the else branch shows the message
                            // instead.
                            if ((horariosDisponibles != null && horariosDisponibles.length() > 0) || 
                                (horariosOcupados != null && horariosOcupados.length() > 0)) {
                                mostrarHorariosCompletos(horariosDisponibles, horariosOcupados);
                            } else {
                                mostrarSinHorasDisponibles();
                            }
                        } else {
                            // Any response without a true "ok" ends in the same no-hours message.
                            // The server's error text reaches only standard output.
                            System.out.println("Error en respuesta de horas: " + response.optString("error", "Error desconocido"));
                            mostrarSinHorasDisponibles();
                        }
                    } catch (Exception e) {
                        // Any exception thrown while reading or drawing also falls back to the
                        // no-hours message, so the screen never stays half-drawn without a status.
                        System.out.println("Error procesando horas: " + e.getMessage());
                        mostrarSinHorasDisponibles();
                    }
                });
            }

            // A transport or server failure shows the same message as an empty day. Only the
            // printed logs tell the two apart.
            @Override
            public void onError(String error) {
                System.out.println("=== HORAS DISPONIBLES ERROR ===");
                System.out.println("Error: " + error);
                System.out.println("==============================");

                runOnUiThread(() -> {
                    mostrarSinHorasDisponibles();
                });
            }
        });
    }

    /**
     * Prints the request inputs and the full response for diagnostics. It shares the date
     * conversion with cargarHorasDisponibles, so both requests carry the same date string.
     */
    private void probarConectividadHorarios() {
        System.out.println("🧪 === PRUEBA ESPECÍFICA DE HORARIOS ===");
        System.out.println("🔗 Endpoint: https://vetclinic.example/api/cliente/servicios/servicios-horarios.php");
        System.out.println("👨‍⚕️ Veterinario ID: " + veterinarioId);
        System.out.println("📅 Fecha: " + fecha);
        System.out.println("⏰ Timestamp: " + System.currentTimeMillis());
        System.out.println("==========================================");
        
        // Probar con el endpoint real de horarios
        String fechaParaAPI = convertirFechaParaHorarios(fecha);
        System.out.println("Fecha para API: " + fechaParaAPI);
        
        // This callback does not use runOnUiThread because it only prints and touches no view.
        ApiClient.getHorasDisponibles(veterinarioId, fechaParaAPI, servicioId, sucursalId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("✅ PRUEBA HORARIOS EXITOSA");
                System.out.println("📋 Respuesta completa: " + response.toString());
                System.out.println("📊 Tamaño: " + response.length() + " campos");
                
                // Mostrar todos los campos para debugging
                try {
                    // Prints every top-level key with its value and runtime class, for example ok
                    // as Boolean or the hour lists as JSONArray. A failure here is caught and
                    // printed.
                    java.util.Iterator<String> keys = response.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = response.opt(key);
                        System.out.println("🔑 Campo '" + key + "': " + value + " (tipo: " + value.getClass().getSimpleName() + ")");
                    }
                } catch (Exception e) {
                    System.out.println("❌ Error analizando campos: " + e.getMessage());
                }
                System.out.println("==========================================");
            }
            
            @Override
            public void onError(String error) {
                System.out.println("❌ ERROR EN PRUEBA DE HORARIOS");
                System.out.println("🚨 Error: " + error);
                System.out.println("🔍 Posibles causas:");
                System.out.println("   - Endpoint no existe: https://vetclinic.example/api/cliente/servicios/servicios-horarios.php");
                System.out.println("   - Veterinario ID inválido: " + veterinarioId);
                System.out.println("   - Fecha inválida: " + fecha);
                System.out.println("   - Servidor no responde");
                System.out.println("   - Problema de autenticación");
                System.out.println("==========================================");
            }
        });
    }

    /**
     * Draws a single list of hours as neutral cards. It clears the container first and shows the
     * short empty message when the array has no entries.
     */
    private void mostrarHorasDisponibles(JSONArray horas) {
        System.out.println("=== MOSTRANDO HORAS DISPONIBLES ===");
        System.out.println("Total horas: " + horas.length());

        try {
            containerHorarios.removeAllViews();

            // An empty array shows the plain message instead of leaving the container blank.
            if (horas.length() == 0) {
                mostrarSinHorarios();
                return;
            }

            // Crear tarjetas para cada horario disponible
            for (int i = 0; i < horas.length(); i++) {
                // Reads entries with optString, so a non-string entry is converted to its text and
                // an empty entry is skipped without stopping the loop.
                String hora = horas.optString(i, "");
                if (!hora.isEmpty()) {
                    crearTarjetaHorario(hora);
                }
            }

        } catch (Exception e) {
            System.out.println("Error mostrando horas: " + e.getMessage());
            mostrarSinHorasDisponibles();
        }

        System.out.println("==================================");
    }

    /**
     * Draws all free hours first and then all occupied hours. Cards are grouped by state rather
     * than merged by time: free ["10:00"] with occupied ["09:00"] shows 10:00 above 09:00.
     */
    private void mostrarHorariosCompletos(JSONArray horariosDisponibles, JSONArray horariosOcupados) {
        System.out.println("=== MOSTRANDO HORARIOS COMPLETOS ===");
        System.out.println("Disponibles: " + (horariosDisponibles != null ? horariosDisponibles.length() : 0));
        System.out.println("Ocupados: " + (horariosOcupados != null ? horariosOcupados.length() : 0));

        try {
            // Clears any earlier cards or messages, so a repeated call does not stack duplicate
            // cards.
            containerHorarios.removeAllViews();

            // Mostrar horarios disponibles
            if (horariosDisponibles != null) {
                // Either array may be null and is then skipped. If every entry is an empty string,
                // the container is left empty with no message.
                for (int i = 0; i < horariosDisponibles.length(); i++) {
                    String hora = horariosDisponibles.optString(i, "");
                    if (!hora.isEmpty()) {
                        crearTarjetaHorarioDisponible(hora);
                    }
                }
            }

            // Mostrar horarios ocupados
            if (horariosOcupados != null) {
                // Occupied hours go through crearTarjetaHorarioOcupado, which adds no click
                // listener, so these hours can never reach crearReservaFinal.
                for (int i = 0; i < horariosOcupados.length(); i++) {
                    String hora = horariosOcupados.optString(i, "");
                    if (!hora.isEmpty()) {
                        crearTarjetaHorarioOcupado(hora);
                    }
                }
            }

        } catch (Exception e) {
            System.out.println("Error mostrando horarios completos: " + e.getMessage());
            mostrarSinHorasDisponibles();
        }

        System.out.println("=====================================");
    }

    /**
     * Builds one neutral card for an hour: an icon on the left and a vertical text block holding
     * the hour and its state, with a tap that books the hour. Any exception skips only this card.
     */
    private void crearTarjetaHorario(String hora) {
        try {
            // Debugging para confirmar
            System.out.println("=== CREANDO TARJETA HORARIO ===");
            System.out.println("Hora: " + hora);
            System.out.println("==============================");
            
            // The horizontal root places the icon and the text block side by side.
            LinearLayout horarioCard = new LinearLayout(this);
            horarioCard.setOrientation(LinearLayout.HORIZONTAL);
            // Passes every size through dpToPx, so spacing scales with screen density.
            horarioCard.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

            // Crear fondo con bordes redondeados
            GradientDrawable cardBackground = createCardBackground();
            horarioCard.setBackground(cardBackground);

            // Configurar parámetros
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // A bottom margin of 12 dp separates stacked cards.
            cardParams.setMargins(0, 0, 0, dpToPx(12));
            horarioCard.setLayoutParams(cardParams);

            // Icono de reloj
            TextView iconoReloj = new TextView(this);
            iconoReloj.setText("🕐");
            iconoReloj.setTextSize(20);
            iconoReloj.setTextColor(android.graphics.Color.parseColor("#FF6B35"));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            iconParams.setMargins(0, 0, dpToPx(12), 0);
            iconoReloj.setLayoutParams(iconParams);

            // Información del horario
            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 lets the text block take all the width the icon leaves.
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            infoLayout.setLayoutParams(infoParams);

            // Hora
            TextView tvHora = new TextView(this);
            tvHora.setText(hora);
            tvHora.setTextColor(android.graphics.Color.parseColor("#2C3E50"));
            tvHora.setTextSize(16);
            tvHora.setTypeface(null, android.graphics.Typeface.BOLD);

            // Estado (Disponible)
            TextView tvDisponible = new TextView(this);
            tvDisponible.setText("Disponible");
            tvDisponible.setTextColor(android.graphics.Color.parseColor("#27AE60"));
            tvDisponible.setTextSize(14);

            infoLayout.addView(tvHora);
            infoLayout.addView(tvDisponible);

            horarioCard.addView(iconoReloj);
            horarioCard.addView(infoLayout);

            // Agregar click listener
            horarioCard.setOnClickListener(v -> seleccionarHorario(hora));

            // Adds the card last, after all of its children are set up.
            containerHorarios.addView(horarioCard);
            
        } catch (Exception e) {
            System.out.println("Error creando tarjeta de horario: " + e.getMessage());
        }
    }

    /**
     * Builds the card style used for free hours. Its layout matches crearTarjetaHorario, with the
     * drawable from createCardBackgroundDisponible, a check-mark state label, and a tap that books
     * this hour.
     */
    private void crearTarjetaHorarioDisponible(String hora) {
        try {
            System.out.println("=== CREANDO TARJETA HORARIO DISPONIBLE ===");
            System.out.println("Hora: " + hora);
            System.out.println("========================================");
            
            LinearLayout horarioCard = new LinearLayout(this);
            horarioCard.setOrientation(LinearLayout.HORIZONTAL);
            horarioCard.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

            // Fondo verde para horarios disponibles
            GradientDrawable cardBackground = createCardBackgroundDisponible();
            // Uses a new GradientDrawable for each card, so no drawable state is shared between
            // cards.
            horarioCard.setBackground(cardBackground);

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(0, 0, 0, dpToPx(12));
            horarioCard.setLayoutParams(cardParams);

            // Icono de reloj
            TextView iconoReloj = new TextView(this);
            iconoReloj.setText("🕐");
            iconoReloj.setTextSize(20);
            iconoReloj.setTextColor(android.graphics.Color.parseColor("#27AE60"));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            iconParams.setMargins(0, 0, dpToPx(12), 0);
            iconoReloj.setLayoutParams(iconParams);

            // Información del horario
            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            infoLayout.setLayoutParams(infoParams);

            // Hora
            TextView tvHora = new TextView(this);
            tvHora.setText(hora);
            tvHora.setTextColor(android.graphics.Color.parseColor("#27AE60"));
            tvHora.setTextSize(16);
            tvHora.setTypeface(null, android.graphics.Typeface.BOLD);

            // Estado (Disponible)
            TextView tvDisponible = new TextView(this);
            tvDisponible.setText("✓ Disponible");
            tvDisponible.setTextColor(android.graphics.Color.parseColor("#27AE60"));
            tvDisponible.setTextSize(14);

            infoLayout.addView(tvHora);
            infoLayout.addView(tvDisponible);

            horarioCard.addView(iconoReloj);
            horarioCard.addView(infoLayout);

            // Click listener
            horarioCard.setOnClickListener(v -> seleccionarHorario(hora));

            // Each card is appended, so cards keep the order of the response array.
            containerHorarios.addView(horarioCard);
            
        } catch (Exception e) {
            System.out.println("Error creando tarjeta de horario disponible: " + e.getMessage());
        }
    }

    /**
     * Builds a card for an hour that is already taken. It has the same layout with the drawable
     * from createCardBackgroundOcupado, an "OCUPADO" label, and no click handling.
     */
    private void crearTarjetaHorarioOcupado(String hora) {
        try {
            System.out.println("=== CREANDO TARJETA HORARIO OCUPADO ===");
            System.out.println("Hora: " + hora);
            System.out.println("=====================================");
            
            LinearLayout horarioCard = new LinearLayout(this);
            horarioCard.setOrientation(LinearLayout.HORIZONTAL);
            horarioCard.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16));

            // Fondo rojo para horarios ocupados
            GradientDrawable cardBackground = createCardBackgroundOcupado();
            // A red background with a thicker stroke tells these cards apart from the free ones.
            horarioCard.setBackground(cardBackground);

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(0, 0, 0, dpToPx(12));
            horarioCard.setLayoutParams(cardParams);

            // Icono de prohibido/ocupado
            TextView iconoProhibido = new TextView(this);
            iconoProhibido.setText("🚫");
            iconoProhibido.setTextSize(20);
            iconoProhibido.setTextColor(android.graphics.Color.parseColor("#E74C3C"));
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            iconParams.setMargins(0, 0, dpToPx(12), 0);
            iconoProhibido.setLayoutParams(iconParams);

            // Información del horario
            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            infoLayout.setLayoutParams(infoParams);

            // Hora
            TextView tvHora = new TextView(this);
            tvHora.setText(hora);
            tvHora.setTextColor(android.graphics.Color.parseColor("#E74C3C"));
            tvHora.setTextSize(16);
            tvHora.setTypeface(null, android.graphics.Typeface.BOLD);

            // Estado (Ocupado)
            TextView tvOcupado = new TextView(this);
            tvOcupado.setText("OCUPADO");
            tvOcupado.setTextColor(android.graphics.Color.parseColor("#E74C3C"));
            tvOcupado.setTextSize(14);
            tvOcupado.setTypeface(null, android.graphics.Typeface.BOLD);

            infoLayout.addView(tvHora);
            infoLayout.addView(tvOcupado);

            // Adds the children like the other cards, but the card gets no click handling, so
            // tapping it does nothing.
            horarioCard.addView(iconoProhibido);
            horarioCard.addView(infoLayout);

            // Sin click listener para horarios ocupados

            containerHorarios.addView(horarioCard);
            
        } catch (Exception e) {
            System.out.println("Error creando tarjeta de horario ocupado: " + e.getMessage());
        }
    }

    /**
     * Appends the short empty-day message. It does not clear the container, so the caller has to
     * clear it first, as mostrarHorasDisponibles does.
     */
    private void mostrarSinHorarios() {
        TextView mensaje = new TextView(this);
        mensaje.setText("No hay horarios disponibles para esta fecha");
        mensaje.setTextColor(android.graphics.Color.parseColor("#7F8C8D"));
        mensaje.setTextSize(16);
        mensaje.setGravity(android.view.Gravity.CENTER);
        mensaje.setPadding(dpToPx(16), dpToPx(32), dpToPx(16), dpToPx(32));

        containerHorarios.addView(mensaje);
    }

    /**
     * Each background factory returns a new rounded rectangle with a 12 dp radius. They differ
     * only in fill color and stroke width.
     */
    private GradientDrawable createCardBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(12));
        background.setColor(android.graphics.Color.parseColor("#FFFFFF"));
        background.setStroke(dpToPx(1), android.graphics.Color.parseColor("#E8E8E8"));
        return background;
    }

    /**
     * Uses a 2 dp stroke where the neutral card uses 1 dp, to make free cards stand out.
     */
    private GradientDrawable createCardBackgroundDisponible() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(12));
        background.setColor(android.graphics.Color.parseColor("#E8F5E8")); // Verde claro
        background.setStroke(dpToPx(2), android.graphics.Color.parseColor("#27AE60")); // Verde
        return background;
    }

    /**
     * Uses the same stroke width as the free style, so only the color separates the two states.
     */
    private GradientDrawable createCardBackgroundOcupado() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dpToPx(12));
        background.setColor(android.graphics.Color.parseColor("#FDF2F2")); // Rojo claro
        background.setStroke(dpToPx(2), android.graphics.Color.parseColor("#E74C3C")); // Rojo
        return background;
    }

    /**
     * Converts dp to pixels using the current display density and truncates the float result.
     * Example: at density 2.625, 12 dp gives 31.5, which becomes 31 px, and 16 dp gives exactly 42
     * px.
     */
    private int dpToPx(int dp) {
        return (int) android.util.TypedValue.applyDimension(
                android.util.TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }

    /**
     * The single entry point from any clickable card. It logs the hour and passes it on unchanged.
     */
    private void seleccionarHorario(String hora) {
        System.out.println("=== HORARIO SELECCIONADO ===");
        System.out.println("Hora: " + hora);
        System.out.println("============================");
        
        // Crear la reserva final
        crearReservaFinal(hora);
    }

    /**
     * Resets to WelcomeActivity with CLEAR_TOP and NEW_TASK and finishes this step. It runs only
     * after a confirmed booking.
     */
    private void volverAlInicio() {
        Intent intent = new Intent(this, WelcomeActivity.class);
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP |
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Sends the booking for the chosen hour. The reservando flag allows at most one request in
     * flight. The flag is cleared only on failure, so after a success every later tap is ignored
     * while the screen closes.
     */
    private void crearReservaFinal(String hora) {
        // A tap that arrives while a request is pending returns here without sending anything.
        if (reservando) {
            return;
        }
        // The flag is set before the asynchronous call, so a second tap in quick succession is
        // already blocked.
        reservando = true;
        System.out.println("=== CREANDO RESERVA FINAL ===");
        System.out.println("Mascota ID: " + mascotaId);
        System.out.println("Sucursal ID: " + sucursalId);
        System.out.println("Veterinario ID: " + veterinarioId);
        System.out.println("Servicio ID: " + servicioId);
        System.out.println("Fecha original: " + fecha);
        System.out.println("Hora: " + hora);
        
        // Convertir fecha de dd/MM/yyyy a d-m-Y para la API
        String fechaParaAPI = convertirFechaParaAPI(fecha);
        // The date is converted by convertirFechaParaAPI, which has the same rule as the hours
        // request, so both endpoints receive the same date string.
        System.out.println("Fecha para API: " + fechaParaAPI);
        System.out.println("=============================");

        // Passes the hour string exactly as it appeared in the hours response.
        ApiClient.crearReserva(
            mascotaId,
            sucursalId,
            veterinarioId,
            servicioId,
            fechaParaAPI,
            hora,
            new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("=== RESERVA CREADA EXITOSAMENTE ===");
                System.out.println("Response: " + response.toString());
                System.out.println("==================================");

                // Toasts and navigation run on the UI thread, and reservando is also changed only
                // there.
                runOnUiThread(() -> {
                    // Treats only an explicit true "ok" as a booking. A missing "ok" counts as a
                    // rejection.
                    if (response.optBoolean("ok", false)) {
                        Toast.makeText(ServiciosPaso6Activity.this, 
                            "✅ ¡Reserva creada exitosamente! Te esperamos el " + fecha + " a las " + hora, 
                            Toast.LENGTH_LONG).show();
                        
                        // Volver al inicio después de crear la reserva
                        volverAlInicio();
                    } else {
                        // Clears the flag so the user can choose another hour after the server
                        // rejects this one.
                        reservando = false;
                        String error = response.optString("error", "Error desconocido");
                        Toast.makeText(ServiciosPaso6Activity.this, "Error al crear reserva: " + error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(String error) {
                System.out.println("=== ERROR CREANDO RESERVA ===");
                System.out.println("Error: " + error);
                System.out.println("=============================");

                runOnUiThread(() -> {
                    // A connection error also clears the flag, so the same hour can be tapped
                    // again.
                    reservando = false;
                    Toast.makeText(ServiciosPaso6Activity.this, "Error de conexión: " + error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Replaces everything in the container with the detailed no-hours message. It is the fallback
     * for empty results, rejected responses, request errors and drawing exceptions.
     */
    private void mostrarSinHorasDisponibles() {
        System.out.println("=== NO HAY HORARIOS DISPONIBLES ===");

        try {
            // Clearing first keeps cards that were already drawn from staying next to the message
            // after a failure.
            containerHorarios.removeAllViews();

            // En lugar de mostrar horarios por defecto, mostrar mensaje de no disponibilidad
            TextView mensajeNoHorarios = new TextView(this);
            mensajeNoHorarios.setText("❌ No hay horarios disponibles para esta fecha\n\n" +
                    "Por favor, selecciona otra fecha o contacta con la veterinaria para más información.");
            mensajeNoHorarios.setTextSize(16);
            // Takes its color from the R.color.text_secondary resource rather than a literal,
            // unlike the card texts.
            mensajeNoHorarios.setTextColor(getResources().getColor(R.color.text_secondary));
            mensajeNoHorarios.setGravity(android.view.Gravity.CENTER);
            // These paddings are raw pixels and are not passed through dpToPx, so their visual
            // size changes with screen density.
            mensajeNoHorarios.setPadding(40, 60, 40, 60);
            mensajeNoHorarios.setLineSpacing(8, 1.2f);
            containerHorarios.addView(mensajeNoHorarios);

        } catch (Exception e) {
            System.out.println("Error creando mensaje de no horarios: " + e.getMessage());
        }

        System.out.println("=================================");
    }

    /**
     * Replaces the slashes of a day/month/year string with dashes. The numbers are kept as
     * written: "3/1/2026" becomes "3-1-2026", with no zero padding added or removed.
     */
    private String convertirFechaParaAPI(String fechaDDMMYYYY) {
        try {
            // Convertir de dd/MM/yyyy a d-m-Y
            // Ejemplo: "15/12/2025" → "15-12-2025"
            String[] partes = fechaDDMMYYYY.split("/");
            // Only exactly three parts are converted. "2025-12-15" splits into 1 part and
            // "1/2/3/4" into 4, so both are returned unchanged. "15/12/" becomes 2 parts, because
            // split drops trailing empty strings.
            if (partes.length == 3) {
                String dia = partes[0];
                String mes = partes[1];
                String año = partes[2];
                return dia + "-" + mes + "-" + año;
            }
        } catch (Exception e) {
            System.out.println("Error convirtiendo fecha: " + e.getMessage());
        }
        // A null input makes split throw NullPointerException, which is caught above, so the
        // method then returns null.
        return fechaDDMMYYYY; // Si hay error, devolver la fecha original
    }
    
    /**
     * Uses the same split and join rule as convertirFechaParaAPI, with its own log text. The hours
     * requests and the booking request therefore send dates in the same form.
     */
    private String convertirFechaParaHorarios(String fechaDDMMYYYY) {
        try {
            // Convertir de dd/MM/yyyy a d-m-Y para el endpoint de horarios
            // Ejemplo: "15/12/2025" → "15-12-2025"
            String[] partes = fechaDDMMYYYY.split("/");
            // Like the booking converter, this converts only inputs with exactly three parts
            // separated by slashes.
            if (partes.length == 3) {
                String dia = partes[0];
                String mes = partes[1];
                String año = partes[2];
                return dia + "-" + mes + "-" + año;
            }
        } catch (Exception e) {
            System.out.println("Error convirtiendo fecha para horarios: " + e.getMessage());
        }
        // A null or malformed date is returned unchanged, so ApiClient receives it as is.
        return fechaDDMMYYYY; // Si hay error, devolver la fecha original
    }
}
