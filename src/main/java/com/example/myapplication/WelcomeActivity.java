/*
 * Drives a home screen whose views are mostly built in code from server data. onCreate wires the
 * buttons and bottom navigation, then starts several independent loads. Pending appointments,
 * completed appointments, active hospitalizations and client testimonials each follow the same
 * path: a load method parses the response, a show method clears its container and adds one card
 * per item, and an empty-state method covers no data or failure. The pet-photo map in
 * mascotaIdToFoto is filled before the appointment loads, so card builders can resolve a photo by
 * pet id when a record has no URL. Completed-appointment cards lead to a two-step rating dialog,
 * and the result finds the card again through the appointment id stored as a button tag.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cards on this screen are created at run time and have no XML ids, so later lookups depend on
 * the container ids from activity_welcome and on the Integer tags set on buttons.
 */
public class WelcomeActivity extends AppCompatActivity {
    
    /**
     * Created in onCreate. It keeps a reference to this activity so it can look up the tab views
     * and start the target screens when a tab is tapped.
     */
    private BottomNavigationHandler navigationHandler;
    
    /**
     * 📸 Mapa de ID de mascota -> URL de foto
     * Cargado desde API de mascotas para poder resolver fotos cuando la respuesta de turnos no trae URL
     */
    private Map<Integer, String> mascotaIdToFoto = new HashMap<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, including the lookups made inside
        // BottomNavigationHandler.
        setContentView(R.layout.activity_welcome);
        
        // Configurar botones
        Button btnCerrarSesion = findViewById(R.id.btnCerrarSesion);
        Button btnReservarTurno = findViewById(R.id.btnReservarTurno);
        Button btnEnviarContacto = findViewById(R.id.btnEnviarContacto);
        Button btnLlamarAhora = findViewById(R.id.btnLlamarAhora);
        
        // Configurar navegación inferior
        navigationHandler = new BottomNavigationHandler(this);
        // initBottomNavigation looks up its views in the current layout, so it has to run after
        // setContentView. A tab view the layout lacks simply gets no listener.
        navigationHandler.initBottomNavigation();

        // 🚀 Inicializar: cargar primero el mapa de fotos de mascotas, luego turnos
        cargarMapaFotosMascotas(() -> {
            // The two appointment loads read mascotaIdToFoto when a record has no photo URL, so
            // they start only from the map callback, after the map is filled or its request has
            // failed. The hospitalization load does not read the map but is chained here too, so
            // all three start at the same moment.
            cargarTurnosPendientes();
            cargarTurnosCompletados();
            cargarInternacionesActivas();
        });
        // Testimonials do not use pet photos, so their request starts right away, alongside the
        // photo-map request, and not inside its callback.
        cargarComentariosClientes();
        
        // Probar conexión con API (para debugging)
        probarConexionAPI();
        
        // Probar conectividad básica a la URL
        probarConectividadBasica();
        
        // Configurar clics de botones
        if (btnReservarTurno != null) {
            // Each optional button is null-checked, so a layout without it skips the listener
            // instead of throwing. Reserving starts at the service selection screen rather than at
            // a booking form.
            btnReservarTurno.setOnClickListener(v -> {
                // Navegar a ServiciosActivity para seleccionar el servicio y reservar turno
                Intent serviciosIntent = new Intent(WelcomeActivity.this, ServiciosActivity.class);
                startActivity(serviciosIntent);
            });
        }
        
        if (btnEnviarContacto != null) {
            btnEnviarContacto.setOnClickListener(v -> {
                // The listener only forwards the click. Reading, validating and sending the text
                // all happen in enviarMensajeContacto, which stops early with a toast when the
                // text fails a check.
                enviarMensajeContacto();
            });
        }
        
        // Configurar botón de historial
        Button btnVerHistorialInternaciones = findViewById(R.id.btnVerHistorialInternaciones);
        if (btnVerHistorialInternaciones != null) {
            // Opens the full hospitalization history. The section view bound on the next statement
            // opens the active-hospitalizations screen instead, so the two entry points lead to
            // different screens.
            btnVerHistorialInternaciones.setOnClickListener(v -> {
                Intent historialIntent = new Intent(WelcomeActivity.this, InternacionesHistorialActivity.class);
                startActivity(historialIntent);
            });
        }
        // Unlike the buttons above, this view is not null-checked, so activity_welcome must
        // contain seccion_internaciones or onCreate throws at this point.
        findViewById(R.id.seccion_internaciones).setOnClickListener(v -> startActivity(new Intent(this, InternacionesActivity.class)));
        
        if (btnLlamarAhora != null) {
            btnLlamarAhora.setOnClickListener(v -> {
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so no call permission is needed. If no app can handle the intent, startActivity
                // throws and the catch below shows a toast.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:+541100000000"));
                try {
                    startActivity(callIntent);
                } catch (Exception e) {
                    Toast.makeText(WelcomeActivity.this, "No se pudo realizar la llamada", Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        if (btnCerrarSesion != null) {
            btnCerrarSesion.setOnClickListener(v -> {
                // Navegar de vuelta al LoginActivity
                Intent loginIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
                // CLEAR_TOP together with NEW_TASK makes the system reuse an existing
                // LoginActivity and drop the activities above it. finish() then closes this screen
                // explicitly as well.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loginIntent);
                finish(); // Cerrar WelcomeActivity
            });
        }
        
        // Configurar OnBackPressed usando OnBackPressedCallback
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Registering an enabled callback that does nothing consumes every back press, so the
            // back key never closes this activity. Removing the callback or disabling it would
            // restore the default back behavior.
            @Override
            public void handleOnBackPressed() {
                // No hacer nada - no permitir volver atrás
                // El usuario debe usar el botón "Cerrar Sesión" para salir
            }
        });
    }

    /**
     * 📸 Construye el mapa ID mascota -> URL foto usando la API de mascotas.
     */
    private void cargarMapaFotosMascotas(OnMascotasFotosCargadas callback) {
        // Each of the three exits calls onDone: success, an error callback, or an exception thrown
        // while issuing the request. The appointment loads chained in onCreate therefore start
        // even when no photo data arrives. A null callback is accepted and simply skipped. The map
        // is filled on whatever thread delivers the callback, and onDone runs on that same thread.
        try {
            ApiClient.getMascotas(new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // Clearing first makes a repeated load replace the previous map instead of
                        // mixing old and new entries.
                        mascotaIdToFoto.clear();
                        // optJSONArray returns null when the mascotas key is missing or is not an
                        // array. The loop is then skipped and the map stays empty.
                        JSONArray mascotas = response.optJSONArray("mascotas");
                        if (mascotas != null) {
                            for (int i = 0; i < mascotas.length(); i++) {
                                JSONObject m = mascotas.getJSONObject(i);
                                // An entry is stored only when it has a positive id and a
                                // non-empty URL, with url_foto preferred over foto. Example: {id:
                                // 7, url_foto: "", foto: "a.jpg"} stores 7 mapped to a.jpg, while
                                // an element with id 0 or with no URL is skipped.
                                int id = m.optInt("id", 0);
                                String url = m.optString("url_foto", "");
                                if (url.isEmpty()) {
                                    url = m.optString("foto", "");
                                }
                                // put overwrites, so when two elements share an id the URL of the
                                // later element is kept.
                                if (id > 0 && !url.isEmpty()) {
                                    mascotaIdToFoto.put(id, url);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A malformed element ends the loop but keeps the entries stored before
                        // it, and onDone still runs just after this catch.
                        System.out.println("Error construyendo mapa de fotos: " + e.getMessage());
                    }
                    if (callback != null) callback.onDone();
                }

                @Override
                public void onError(String error) {
                    System.out.println("No se pudo cargar mapa de fotos de mascotas: " + error);
                    if (callback != null) callback.onDone();
                }
            });
        } catch (Exception e) {
            System.out.println("Excepción al solicitar mascotas: " + e.getMessage());
            if (callback != null) callback.onDone();
        }
    }

    /**
     * Callback simple para sincronizar carga de mapa de fotos
     */
    private interface OnMascotasFotosCargadas {
        /**
         * Called once per photo-map attempt, whatever the outcome, so the dependent loads never
         * wait forever on a failed request.
         */
        void onDone();
    }
    
    /**
     * Método para probar la conexión con la API (para debugging)
     */
    private void probarConexionAPI() {
        // Debug probe started from onCreate. It sends its own request to the pending-appointments
        // endpoint, separate from cargarTurnosPendientes, and only prints each top-level key with
        // the type of its value. It changes no views.
        System.out.println("🔍 === PROBANDO CONEXIÓN CON API ===");
        
        // Probar el endpoint de turnos pendientes
        ApiClient.getTurnosPendientes(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("✅ API RESPONDE CORRECTAMENTE");
                System.out.println("📋 Respuesta completa: " + response.toString());
                System.out.println("📊 Tamaño de respuesta: " + response.length() + " campos");
                
                // Iterar por todos los campos de la respuesta
                try {
                    Iterator<String> keys = response.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = response.opt(key);
                        System.out.println("🔑 Campo '" + key + "': " + value + " (tipo: " + value.getClass().getSimpleName() + ")");
                    }
                } catch (Exception e) {
                    System.out.println("❌ Error iterando campos: " + e.getMessage());
                }
                System.out.println("=====================================");
            }
            
            @Override
            public void onError(String error) {
                System.out.println("❌ ERROR EN CONEXIÓN API");
                System.out.println("🚨 Error: " + error);
                System.out.println("🔍 Posibles causas:");
                System.out.println("   - Servidor no disponible");
                System.out.println("   - URL incorrecta");
                System.out.println("   - Problema de autenticación");
                System.out.println("   - Endpoint no existe");
                System.out.println("=====================================");
            }
        });
    }
    
    private void cargarTurnosPendientes() {
        // Loads pending appointments and renders them on the UI thread. An empty array, a missing
        // array, an error callback and any exception during rendering all end in
        // mostrarSinTurnosPendientes.
        ApiClient.getTurnosPendientes(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("=== TURNOS PENDIENTES SUCCESS ===");
                System.out.println("Response: " + response.toString());
                System.out.println("===============================");
                
                runOnUiThread(() -> {
                    // All three accepted response shapes read the same turnos key, and the flags
                    // only decide which branch reads it. A response whose ok and exito are false
                    // or absent but which is not empty still reaches the third branch, so {ok:
                    // false, turnos: [...]} is rendered like a successful response.
                    try {
                        // Intentar diferentes formatos de respuesta
                        JSONArray turnos = null;
                        
                        // Formato 1: ok + turnos
                        if (response.optBoolean("ok", false)) {
                            turnos = response.optJSONArray("turnos");
                        }
                        // Formato 2: exito + turnos
                        else if (response.optBoolean("exito", false)) {
                            turnos = response.optJSONArray("turnos");
                        }
                        // Formato 3: turnos sin bandera
                        else if (response.length() > 0) {
                            try {
                                turnos = response.optJSONArray("turnos");
                            } catch (Exception e) {
                                System.out.println("No se pudo convertir response a JSONArray: " + e.getMessage());
                            }
                        }
                        
                        // Only a non-empty array produces cards. A zero-length array is handled
                        // like a missing one and shows the empty-state message.
                        if (turnos != null && turnos.length() > 0) {
                            System.out.println("✅ Turnos reales encontrados: " + turnos.length());
                            mostrarTurnosPendientes(turnos);
                        } else {
                            System.out.println("❌ No se encontraron turnos reales en la respuesta");
                            System.out.println("🔍 Verificando si hay datos en otros campos...");
                            
                            // Verificar si hay datos en otros campos
                            if (response.length() > 0) {
                                System.out.println("📋 Respuesta tiene contenido, analizando estructura...");
                                
                                // Iterar por todos los campos para encontrar datos
                                try {
                                    // Prints every top-level key and value so the real response
                                    // shape can be read from the console when no usable array was
                                    // found.
                                    Iterator<String> keys = response.keys();
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        System.out.println("🔍 Campo '" + key + "': " + response.opt(key));
                                    }
                                } catch (Exception e) {
                                    System.out.println("❌ Error iterando campos: " + e.getMessage());
                                }
                            }
                            
                            // Mostrar mensaje de "sin turnos pendientes"
                            System.out.println("⚠️ Mostrando mensaje de sin turnos pendientes");
                            // This also removes all views from the container, so cards from an
                            // earlier load disappear when the new response has none.
                            mostrarSinTurnosPendientes();
                        }
                    } catch (Exception e) {
                        System.out.println("Error procesando turnos: " + e.getMessage());
                        // An exception while rendering also falls back to the empty state, which
                        // removes any cards this pass had already added.
                        mostrarSinTurnosPendientes();
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // Network and server errors look the same to the user as having no
                    // appointments. The error text is not shown anywhere.
                    mostrarSinTurnosPendientes();
                });
            }
        });
    }
    
    /**
     * Builds one pending-appointment card in code and appends it to contenedor_turnos_vigentes.
     * The card has a header row with the round pet photo and the name over species and breed, a
     * divider, a block of detail lines, and a full-width CANCELAR button. Sizes given to
     * setPadding, setMargins and LayoutParams are raw pixels, while setTextSize values are scaled
     * sp.
     */
    private void crearCardTurnoPendiente(int numeroTurno, String nombreMascota, String especieRaza, 
            String fechaTurno, String horaTurno, String servicio, String veterinario, String precio, 
            int turnoId, String urlFotoMascota) {
        try {
            // The container is not null-checked. If it is missing, addView at the end throws, the
            // catch logs it, and no card appears.
            LinearLayout contenedor = findViewById(R.id.contenedor_turnos_vigentes);
            
            // Crear LinearLayout principal para la card
            LinearLayout cardTurno = new LinearLayout(this);
            cardTurno.setOrientation(LinearLayout.VERTICAL);
            cardTurno.setPadding(48, 48, 48, 48);
            cardTurno.setBackgroundResource(R.drawable.bg_card_white);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // The 32 px bottom margin separates consecutive cards in the vertical container.
            cardParams.setMargins(0, 0, 0, 32);
            cardTurno.setLayoutParams(cardParams);
            
            // HEADER: Ícono + Información de mascota
            LinearLayout horizontalLayout = new LinearLayout(this);
            horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams horizontalParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            horizontalLayout.setLayoutParams(horizontalParams);
            
            // Ícono usando foto real de la mascota
            ImageView ivIcono = new ImageView(this);
            // The photo is a fixed 120 px square with a 24 px gap before the text column.
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(120, 120);
            iconParams.setMargins(0, 0, 24, 0);
            ivIcono.setLayoutParams(iconParams);
            // urlFotoMascota can arrive as an empty string when neither the record nor the photo
            // map had a URL. ic_user_avatar is passed as the fallback drawable.
            ImageUtils.loadCircleImageFromUrl(urlFotoMascota, ivIcono, R.drawable.ic_user_avatar);
            horizontalLayout.addView(ivIcono);
            
            // Información de mascota
            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 makes the text column take all the width left after the photo.
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
            );
            infoLayout.setLayoutParams(infoParams);
            
            // Nombre de mascota
            TextView tvMascota = new TextView(this);
            tvMascota.setText(nombreMascota);
            tvMascota.setTextColor(getResources().getColor(R.color.black));
            tvMascota.setTextSize(20);
            tvMascota.setTypeface(null, android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams mascotaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            mascotaParams.setMargins(0, 0, 0, 8);
            tvMascota.setLayoutParams(mascotaParams);
            infoLayout.addView(tvMascota);
            
            // Especie - Raza
            TextView tvEspecieRaza = new TextView(this);
            tvEspecieRaza.setText(especieRaza);
            tvEspecieRaza.setTextColor(getResources().getColor(R.color.gray));
            tvEspecieRaza.setTextSize(16);
            LinearLayout.LayoutParams especieParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            especieParams.setMargins(0, 0, 0, 16);
            tvEspecieRaza.setLayoutParams(especieParams);
            infoLayout.addView(tvEspecieRaza);
            
            horizontalLayout.addView(infoLayout);
            cardTurno.addView(horizontalLayout);
            
            // Línea divisoria
            View separador = new View(this);
            // A 2 px view at 30% opacity serves as the divider line between the header and the
            // details.
            LinearLayout.LayoutParams separadorParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                2
            );
            separadorParams.setMargins(0, 16, 0, 16);
            separador.setLayoutParams(separadorParams);
            separador.setBackgroundColor(getResources().getColor(R.color.gray));
            separador.setAlpha(0.3f);
            cardTurno.addView(separador);
            
            // DETALLES: Fecha, Hora, Servicio, Veterinario, Precio
            LinearLayout detallesLayout = new LinearLayout(this);
            detallesLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams detallesParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            detallesLayout.setLayoutParams(detallesParams);
            
            // Fecha y hora
            TextView tvFecha = new TextView(this);
            // Date and time arrive already normalized by formatearFecha and formatearHora. The
            // line reads like dd/MM/yyyy - HH:mm when the inputs matched a known pattern, and
            // shows the raw text otherwise.
            tvFecha.setText("Fecha: " + fechaTurno + " - " + horaTurno);
            tvFecha.setTextColor(getResources().getColor(R.color.black));
            tvFecha.setTextSize(16);
            LinearLayout.LayoutParams fechaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            fechaParams.setMargins(0, 0, 0, 12);
            tvFecha.setLayoutParams(fechaParams);
            detallesLayout.addView(tvFecha);
            
            // Servicio
            TextView tvServicio = new TextView(this);
            tvServicio.setText("Servicio: " + servicio);
            tvServicio.setTextColor(getResources().getColor(R.color.black));
            tvServicio.setTextSize(16);
            LinearLayout.LayoutParams servParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            servParams.setMargins(0, 0, 0, 12);
            tvServicio.setLayoutParams(servParams);
            detallesLayout.addView(tvServicio);
            
            // Veterinario
            TextView tvVeterinario = new TextView(this);
            tvVeterinario.setText("Veterinario: " + veterinario);
            tvVeterinario.setTextColor(getResources().getColor(R.color.black));
            tvVeterinario.setTextSize(16);
            LinearLayout.LayoutParams vetParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            vetParams.setMargins(0, 0, 0, 12);
            tvVeterinario.setLayoutParams(vetParams);
            detallesLayout.addView(tvVeterinario);
            
            // Precio
            TextView tvPrecio = new TextView(this);
            // precio already carries a leading $ from mostrarTurnoIndividual, so a value of 1500
            // shows as Precio: $1500 without a second symbol.
            tvPrecio.setText("Precio: " + precio);
            tvPrecio.setTextColor(getResources().getColor(R.color.black));
            tvPrecio.setTextSize(16);
            LinearLayout.LayoutParams precioParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            precioParams.setMargins(0, 0, 0, 24);
            tvPrecio.setLayoutParams(precioParams);
            detallesLayout.addView(tvPrecio);
            
            cardTurno.addView(detallesLayout);
            
            // FOOTER: Botón CANCELAR
            Button btnCancelar = new Button(this);
            btnCancelar.setText("CANCELAR");
            btnCancelar.setTextColor(getResources().getColor(R.color.white));
            btnCancelar.setBackgroundResource(R.drawable.bg_button_red);
            btnCancelar.setTextSize(14);
            btnCancelar.setTypeface(null, android.graphics.Typeface.BOLD);
            // The button spans the full card width with a fixed height of 120 px.
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                120
            );
            btnParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            btnCancelar.setLayoutParams(btnParams);
            
            // The lambda captures turnoId and nombreMascota for the confirmation dialog. That id
            // can be 0 when the record carried none of the id keys.
            btnCancelar.setOnClickListener(v -> {
                cancelarTurno(turnoId, nombreMascota);
            });
            // The id is boxed into an Integer tag on the button, the same kind of tag the
            // completed-appointment cards use.
            btnCancelar.setTag(turnoId);
            cardTurno.addView(btnCancelar);
            
            // Agregar la card al contenedor
            contenedor.addView(cardTurno);
            
        } catch (Exception e) {
            // A failure drops only this card, and the caller continues with the next appointment.
            System.out.println("Error creando card de turno pendiente: " + e.getMessage());
        }
    }
    
    /**
     * Función para formatear fechas de diferentes formatos a dd/MM/yyyy
     */
    private String formatearFecha(String fecha) {
        // Null, empty and the Sin fecha placeholder all become Sin fecha, so a missing date always
        // shows the same label. This check runs before the try, and every later failure is caught,
        // so the method does not throw.
        if (fecha == null || fecha.isEmpty() || fecha.equals("Sin fecha")) {
            return "Sin fecha";
        }
        
        try {
            // Si es un timestamp en segundos
            if (fecha.matches("\\d+")) {
                // A string made only of digits is read as Unix seconds and multiplied by 1000
                // because Date takes milliseconds. Every digits-only string takes this branch
                // first. The day is computed in the device's default time zone.
                long timestamp = Long.parseLong(fecha);
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                return sdf.format(new Date(timestamp * 1000L));
            }
            
            // Si está en formato YYYY-MM-DD
            if (fecha.matches("\\d{4}-\\d{2}-\\d{2}")) {
                // yyyy-MM-dd is converted to dd/MM/yyyy by parsing and reformatting, which also
                // rejects shapes the parser cannot read by throwing into the catch below.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");
                Date date = inputFormat.parse(fecha);
                return outputFormat.format(date);
            }
            
            // Si ya está en formato dd/MM/yyyy, devolver tal como está
            if (fecha.matches("\\d{2}/\\d{2}/\\d{4}")) {
                // Already in the target shape, so it is returned unchanged.
                return fecha;
            }
            
            // Si está en formato dd-MM-yyyy, convertir a dd/MM/yyyy
            if (fecha.matches("\\d{2}-\\d{2}-\\d{4}")) {
                // dd-MM-yyyy only needs its dashes replaced with slashes. Nothing is parsed, so
                // the day and month digits are not checked.
                return fecha.replace("-", "/");
            }
            
            // Any other shape is returned unchanged and logged, for example a date followed by a
            // time part, which the full-string matches above reject.
            System.out.println("⚠️ Formato de fecha no reconocido: " + fecha);
            return fecha;
            
        } catch (Exception e) {
            System.out.println("❌ Error formateando fecha '" + fecha + "': " + e.getMessage());
            // On a parse failure the original text is returned, so the card still shows whatever
            // the server sent.
            return fecha; // Devolver fecha original si hay error
        }
    }
    
    /**
     * Función para formatear horas de diferentes formatos a HH:mm
     */
    private String formatearHora(String hora) {
        // Null, empty and Sin hora all become Sin hora, mirroring formatearFecha. The method
        // returns its input unchanged whenever no rule applies or parsing fails.
        if (hora == null || hora.isEmpty() || hora.equals("Sin hora")) {
            return "Sin hora";
        }
        
        try {
            // Si ya está en formato HH:mm
            if (hora.matches("\\d{2}:\\d{2}")) {
                // HH:mm is already the target shape.
                return hora;
            }
            
            // Si está en formato HH:mm:ss, truncar
            if (hora.matches("\\d{2}:\\d{2}:\\d{2}")) {
                // Seconds are cut off: 14:30:00 becomes 14:30.
                return hora.substring(0, 5);
            }
            
            // Si está en formato h:mm AM/PM
            if (hora.matches("\\d{1,2}:\\d{2}\\s*(AM|PM|am|pm)")) {
                // A 12-hour time such as 9:05 PM is parsed with the pattern h:mm a and printed as
                // 21:05. The AM/PM marker is read using the default locale. If parsing fails, the
                // catch returns the input unchanged.
                SimpleDateFormat inputFormat = new SimpleDateFormat("h:mm a");
                SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm");
                Date time = inputFormat.parse(hora);
                return outputFormat.format(time);
            }
            
            // Other shapes pass through unchanged, including a single-digit hour without AM/PM
            // such as 9:05, which matches neither HH:mm pattern.
            System.out.println("⚠️ Formato de hora no reconocido: " + hora);
            return hora;
            
        } catch (Exception e) {
            System.out.println("❌ Error formateando hora '" + hora + "': " + e.getMessage());
            return hora; // Devolver hora original si hay error
        }
    }
    
    /**
     * Limpia la sección de turnos vigentes y muestra el mensaje de "sin turnos"
     */
    private void mostrarSinTurnosPendientes() {
        // Used both for an empty result and after failures. It removes every card, shows the
        // empty-state view and binds its reserve button. Each step checks for a null view, so a
        // missing view only skips that step.
        System.out.println("=== MOSTRANDO SIN TURNOS PENDIENTES ===");
        
        try {
            // Limpiar el contenedor de turnos si existe
            LinearLayout contenedor = findViewById(R.id.contenedor_turnos_vigentes);
            if (contenedor != null) {
                // Clearing here keeps stale cards from sitting under the empty-state message after
                // a reload that found nothing.
                contenedor.removeAllViews();
                System.out.println("✅ Contenedor de turnos limpiado");
            } else {
                System.out.println("⚠️ Contenedor de turnos no encontrado");
            }
            
            // Mostrar el mensaje de "sin turnos pendientes"
            View mensajeSinTurnos = findViewById(R.id.mensaje_sin_turnos_vigentes);
            if (mensajeSinTurnos != null) {
                mensajeSinTurnos.setVisibility(View.VISIBLE);
                System.out.println("✅ Mensaje sin turnos mostrado");
            } else {
                System.out.println("⚠️ Mensaje sin turnos no encontrado");
            }
            
            // Configurar el botón de reservar turno
            Button btnReservar = findViewById(R.id.btnReservarTurnoDesdeVigentes);
            if (btnReservar != null) {
                // setOnClickListener replaces any previous listener, so calling this method again
                // does not stack handlers.
                btnReservar.setOnClickListener(v -> {
                    System.out.println("Navegando a reservar turno desde turnos vigentes...");
                    // Navegar a ServiciosActivity para seleccionar el servicio y reservar turno
                    Intent intent = new Intent(WelcomeActivity.this, ServiciosActivity.class);
                    startActivity(intent);
                });
                System.out.println("✅ Botón reservar configurado");
            } else {
                System.out.println("⚠️ Botón reservar no encontrado");
            }
            
        } catch (Exception e) {
            System.out.println("❌ Error en mostrarSinTurnosPendientes: " + e.getMessage());
        }
        
        System.out.println("=======================================");
    }
    
    private void cargarTurnosCompletados() {
        // Loads attended appointments. Besides onCreate, it is also started by the retry button
        // and by eliminarTurnoCompletado when a card cannot be found, so it must cope with running
        // several times.
        System.out.println("=== CARGANDO TURNOS COMPLETADOS ===");
        
        ApiClient.getTurnosAtendidos(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("=== TURNOS COMPLETADOS SUCCESS ===");
                System.out.println("Response: " + response.toString());
                System.out.println("=================================");
                
                runOnUiThread(() -> {
                    // Uses the same three-branch parsing as cargarTurnosPendientes: every branch
                    // reads the turnos key, and the ok and exito flags only pick which branch does
                    // it.
                    try {
                        // DEBUG: Análisis detallado de la respuesta
                        System.out.println("=== ANÁLISIS DE RESPUESTA DE TURNOS COMPLETADOS ===");
                        System.out.println("Respuesta completa: " + response.toString());
                        System.out.println("Tiene campo 'ok': " + response.has("ok"));
                        System.out.println("Valor de 'ok': " + response.optBoolean("ok", false));
                        System.out.println("Tiene campo 'turnos': " + response.has("turnos"));
                        System.out.println("Tiene campo 'exito': " + response.has("exito"));
                        System.out.println("Valor de 'exito': " + response.optBoolean("exito", false));
                        System.out.println("==================================================");
                        
                        // Intentar diferentes formatos de respuesta
                        JSONArray turnos = null;
                        
                        // Formato 1: ok + turnos
                        if (response.optBoolean("ok", false)) {
                            turnos = response.optJSONArray("turnos");
                        }
                        // Formato 2: exito + turnos
                        else if (response.optBoolean("exito", false)) {
                            turnos = response.optJSONArray("turnos");
                        }
                        // Formato 3: turnos sin bandera
                        else if (response.length() > 0) {
                            try {
                                turnos = response.optJSONArray("turnos");
                            } catch (Exception e) {
                                System.out.println("No se pudo convertir response a JSONArray: " + e.getMessage());
                            }
                        }
                        
                        // Only a non-empty array renders cards. mostrarTurnosCompletados clears
                        // the container itself before adding the new ones.
                        if (turnos != null && turnos.length() > 0) {
                            System.out.println("✅ Turnos completados encontrados: " + turnos.length());
                            mostrarTurnosCompletados(turnos);
                        } else {
                            System.out.println("❌ No se encontraron turnos completados en la respuesta");
                            // The empty-state path only shows the message and binds its buttons.
                            // It does not remove views from contenedor_turnos_completados.
                            mostrarSinTurnosCompletados();
                        }
                    } catch (Exception e) {
                        System.out.println("Error procesando turnos completados: " + e.getMessage());
                        mostrarSinTurnosCompletados();
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                System.out.println("=== TURNOS COMPLETADOS ERROR ===");
                System.out.println("Error: " + error);
                System.out.println("===============================");
                
                runOnUiThread(() -> {
                    // An error callback shows the same empty state with its retry button, which
                    // starts a new request.
                    mostrarSinTurnosCompletados();
                });
            }
        });
    }
    
    private void mostrarTurnosCompletados(JSONArray turnos) {
        // Hides the empty message, clears the container, then renders each item in array order. If
        // an element is not an object, getJSONObject throws, the loop stops, and the empty message
        // is shown over any cards already added.
        System.out.println("=== MOSTRANDO TURNOS COMPLETADOS ===");
        System.out.println("Total turnos: " + turnos.length());
        
        try {
            // Ocultar el mensaje de "sin turnos completados"
            findViewById(R.id.mensaje_sin_turnos_completados).setVisibility(View.GONE);
            // A reload replaces the cards of the earlier load
            ((LinearLayout) findViewById(R.id.contenedor_turnos_completados)).removeAllViews();
            
            // Procesar cada turno individualmente
            for (int i = 0; i < turnos.length(); i++) {
                JSONObject turno = turnos.getJSONObject(i);
                // i + 1 turns the index into the 1-based number used in the logs and passed on to
                // the card builder.
                mostrarTurnoCompletadoIndividual(turno, i + 1);
            }
            
            System.out.println("Mostrando " + turnos.length() + " turnos completados de todas las mascotas");
            
        } catch (Exception e) {
            System.out.println("Error mostrando turnos completados: " + e.getMessage());
            mostrarSinTurnosCompletados();
        }
        
        System.out.println("===================================");
    }
    
    /**
     * Muestra un turno completado individual
     */
    private void mostrarTurnoCompletadoIndividual(JSONObject turno, int numeroTurno) {
        // Reads the fields of one completed appointment through key fallbacks, skips records
        // without a positive id, resolves the pet photo, and hands everything to
        // crearCardTurnoCompletado. Unlike pending appointments, date and time are not passed
        // through the formatters.
        try {
            System.out.println("=== ANÁLISIS DE TURNO COMPLETADO " + numeroTurno + " ===");
            System.out.println("Turno completo: " + turno.toString());
            System.out.println("=== CAMPOS DISPONIBLES EN TURNO COMPLETADO ===");
            // Each key is logged with the type of its value, and a null value is printed as null
            // instead of calling getClass on it.
            Iterator<String> keys = turno.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = turno.opt(key);
                System.out.println("Campo: " + key + " = " + value + " (tipo: " + (value != null ? value.getClass().getSimpleName() : "null") + ")");
            }
            System.out.println("=============================================");
            
            // Extraer datos del turno
            String nombreMascota = turno.optString("nombre_mascota", "");
            // The name tries nombre_mascota, then mascota, and ends with Sin nombre.
            if (nombreMascota.isEmpty()) {
                nombreMascota = turno.optString("mascota", "Sin nombre");
            }
            
            // Buscar fecha con múltiples campos
            String fechaTurno = turno.optString("fecha_turno", "");
            // The date tries fecha_turno, fecha, fecha_formateada and fecha_atencion in that
            // order. No placeholder is applied, so an empty string can reach the card.
            if (fechaTurno.isEmpty()) {
                fechaTurno = turno.optString("fecha", "");
                if (fechaTurno.isEmpty()) {
                    fechaTurno = turno.optString("fecha_formateada", "");
                    if (fechaTurno.isEmpty()) {
                        fechaTurno = turno.optString("fecha_atencion", "");
                    }
                }
            }
            
            // Buscar hora con múltiples campos
            String horaTurno = turno.optString("hora_turno", "");
            // The time follows the same four-step order with the hora keys and is also shown as
            // received.
            if (horaTurno.isEmpty()) {
                horaTurno = turno.optString("hora", "");
                if (horaTurno.isEmpty()) {
                    horaTurno = turno.optString("hora_formateada", "");
                    if (horaTurno.isEmpty()) {
                        horaTurno = turno.optString("hora_atencion", "");
                    }
                }
            }
            
            String servicio = turno.optString("servicio", "Servicio");
            // Servicio acts as a sentinel here: a missing key and a real value equal to Servicio
            // both move on to servicio_nombre, then to tipo_servicio. Example: {servicio:
            // Servicio, tipo_servicio: Vacuna} yields Vacuna.
            if (servicio.equals("Servicio")) {
                servicio = turno.optString("servicio_nombre", "Servicio");
                if (servicio.equals("Servicio")) {
                    servicio = turno.optString("tipo_servicio", "Servicio");
                }
            }
            
            // Buscar veterinario con múltiples campos
            String veterinario = turno.optString("veterinario", "");
            // The veterinarian tries four keys and can end as an empty string, which the card
            // prints as Veterinario: with nothing after it.
            if (veterinario.isEmpty()) {
                veterinario = turno.optString("veterinario_nombre", "");
                if (veterinario.isEmpty()) {
                    veterinario = turno.optString("veterinario_completo", "");
                    if (veterinario.isEmpty()) {
                        veterinario = turno.optString("nombre_veterinario", "");
                    }
                }
            }
            
            // Only the id key is read, with 0 when it is absent. ya_calificado chooses between the
            // CALIFICA button and the disabled LISTO button on the card.
            int turnoId = turno.optInt("id", 0);
            boolean yaCalificado = turno.optBoolean("ya_calificado", false);
            
            System.out.println("=== DATOS FINALES TURNO COMPLETADO " + numeroTurno + " ===");
            System.out.println("ID: " + turnoId);
            System.out.println("ID válido: " + (turnoId > 0));
            System.out.println("Mascota: " + nombreMascota);
            System.out.println("Fecha: " + fechaTurno);
            System.out.println("Hora: " + horaTurno);
            System.out.println("Servicio: " + servicio);
            System.out.println("Veterinario: " + veterinario);
            System.out.println("Ya calificado: " + yaCalificado);
            System.out.println("=============================================");
            
            // Validar turnoId antes de crear la card
            if (turnoId <= 0) {
                // Records with a non-positive id are skipped entirely, since the button tag, the
                // rating requests and verRecetaTurno all key on this id.
                System.out.println("❌ ERROR: TurnoId inválido en mostrarTurnoCompletadoIndividual: " + turnoId);
                System.out.println("❌ Saltando este turno completado");
                return; // Saltar este turno
            }
            
            // Resolver URL de foto de la mascota (fallback por ID si es necesario)
            String urlFotoMascota = turno.optString("url_foto", "");
            // The photo URL tries url_foto, foto_mascota and imagen_mascota, then looks up the pet
            // id in mascotaIdToFoto.
            if (urlFotoMascota.isEmpty()) {
                urlFotoMascota = turno.optString("foto_mascota", "");
            }
            if (urlFotoMascota.isEmpty()) {
                urlFotoMascota = turno.optString("imagen_mascota", "");
            }
            if (urlFotoMascota.isEmpty()) {
                // The pet id tries mascota_id, then id_mascota. Example: a record with no URL keys
                // and mascota_id 7, while the map holds 7, uses the mapped URL. With no match the
                // empty string is passed on.
                int mascotaIdJson = turno.optInt("mascota_id", 0);
                if (mascotaIdJson == 0) mascotaIdJson = turno.optInt("id_mascota", 0);
                // containsKey before get keeps a missing entry from turning the empty string into
                // null.
                if (mascotaIdJson > 0 && mascotaIdToFoto.containsKey(mascotaIdJson)) {
                    urlFotoMascota = mascotaIdToFoto.get(mascotaIdJson);
                }
            }
            System.out.println("🖼 URL foto usada para turno completado #" + numeroTurno + ": '" + urlFotoMascota + "'");

            // Crear card del turno completado usando foto real
            crearCardTurnoCompletado(numeroTurno, nombreMascota, fechaTurno, horaTurno, 
                servicio, veterinario, turnoId, yaCalificado, urlFotoMascota);
            
        } catch (Exception e) {
            System.out.println("Error mostrando turno completado " + numeroTurno + ": " + e.getMessage());
        }
    }
    
    /**
     * Crea una card individual para un turno completado
     */
    private void crearCardTurnoCompletado(int numeroTurno, String nombreMascota, String fechaTurno, 
            String horaTurno, String servicio, String veterinario, int turnoId, boolean yaCalificado, String urlFotoMascota) {
        // Builds a compact horizontal card: a 72 px photo, a weighted text column with pet, date
        // and time, veterinarian and service, and a button area on the right. Tapping the card
        // opens the recipes for this appointment.
        try {
            LinearLayout contenedor = findViewById(R.id.contenedor_turnos_completados);
            
            // Crear LinearLayout principal para la card
            LinearLayout cardTurno = new LinearLayout(this);
            cardTurno.setOrientation(LinearLayout.HORIZONTAL);
            cardTurno.setPadding(24, 20, 24, 20);
            cardTurno.setBackgroundResource(R.drawable.bg_card_white);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(0, 0, 0, 12);
            cardTurno.setLayoutParams(cardParams);
            
            // Avatar (ícono circular) usando foto real de la mascota
            ImageView ivIcono = new ImageView(this);
            // The photo is a fixed 72 px square with a 20 px gap before the text column, smaller
            // than on pending cards.
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(72, 72);
            iconParams.setMargins(0, 0, 20, 0);
            ivIcono.setLayoutParams(iconParams);
            ImageUtils.loadCircleImageFromUrl(urlFotoMascota, ivIcono, R.drawable.ic_user_avatar);
            ivIcono.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cardTurno.addView(ivIcono);
            
            // Contenedor de información (textos)
            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
            );
            infoLayout.setLayoutParams(infoParams);
            
            // Nombre de la mascota
            TextView tvMascota = new TextView(this);
            tvMascota.setText("Mascota: " + nombreMascota); // Agregar etiqueta
            tvMascota.setTextColor(getResources().getColor(R.color.black));
            tvMascota.setTextSize(16);
            tvMascota.setTypeface(null, android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams mascotaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            mascotaParams.setMargins(0, 0, 0, 6);
            tvMascota.setLayoutParams(mascotaParams);
            infoLayout.addView(tvMascota);
            
            // Fecha y hora
            TextView tvFecha = new TextView(this);
            tvFecha.setText("Fecha: " + fechaTurno + " - " + horaTurno);
            tvFecha.setTextColor(getResources().getColor(R.color.text_secondary));
            tvFecha.setTextSize(13);
            LinearLayout.LayoutParams fechaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            fechaParams.setMargins(0, 0, 0, 4);
            tvFecha.setLayoutParams(fechaParams);
            infoLayout.addView(tvFecha);
            
            // Veterinario
            TextView tvVeterinario = new TextView(this);
            tvVeterinario.setText("Veterinario: " + veterinario); // Agregar etiqueta
            tvVeterinario.setTextColor(getResources().getColor(R.color.text_secondary));
            tvVeterinario.setTextSize(13);
            LinearLayout.LayoutParams vetParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            vetParams.setMargins(0, 0, 0, 4);
            tvVeterinario.setLayoutParams(vetParams);
            infoLayout.addView(tvVeterinario);
            
            // Servicio
            TextView tvServicio = new TextView(this);
            tvServicio.setText("Servicio: " + servicio); // Agregar etiqueta
            tvServicio.setTextColor(getResources().getColor(R.color.text_secondary));
            tvServicio.setTextSize(13);
            LinearLayout.LayoutParams servParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            servParams.setMargins(0, 0, 0, 0);
            tvServicio.setLayoutParams(servParams);
            infoLayout.addView(tvServicio);
            
            cardTurno.addView(infoLayout);
            
            // Contenedor de botones (esquina derecha)
            LinearLayout botonesLayout = new LinearLayout(this);
            // The rating button is nested in its own LinearLayout.
            // actualizarTurnoAEstadoCalificado and eliminarTurnoCompletado depend on this nesting:
            // they find this layout with findViewWithTag and then look among its children for the
            // Button.
            botonesLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams botonesParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            botonesParams.gravity = android.view.Gravity.CENTER_VERTICAL; // Solo centrado, sin alineación a la derecha
            botonesParams.setMargins(16, 0, 0, 0); // Margen izquierdo para separar del texto
            botonesLayout.setLayoutParams(botonesParams);
            
            // Botón dinámico según si ya está calificado o no
            if (yaCalificado) {
                // Botón "LISTO" - ancho y altura fijos
                Button btnYaCalificado = new Button(this);
                btnYaCalificado.setText("LISTO");
                btnYaCalificado.setTextColor(getResources().getColor(R.color.white));
                btnYaCalificado.setBackgroundResource(R.drawable.bg_button_calificado_elevated);
                btnYaCalificado.setTextSize(11);
                btnYaCalificado.setTypeface(null, android.graphics.Typeface.BOLD);
                // LISTO is disabled and gets no tag, so the tag searches that follow a rating
                // never match a card that was already rated when it was built.
                btnYaCalificado.setEnabled(false);
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(100, 80); // Ancho fijo, altura fija
                btnYaCalificado.setLayoutParams(btnParams);
                botonesLayout.addView(btnYaCalificado);
            } else {
                // Botón "CALIFICA" - ancho y altura fijos
                Button btnCalificar = new Button(this);
                btnCalificar.setText("CALIFICA");
                btnCalificar.setTextColor(getResources().getColor(R.color.white));
                btnCalificar.setBackgroundResource(R.drawable.bg_button_orange_elevated);
                btnCalificar.setTextSize(11);
                btnCalificar.setTypeface(null, android.graphics.Typeface.BOLD);
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(100, 80); // Ancho fijo, altura fija
                btnCalificar.setLayoutParams(btnParams);
                // Only the CALIFICA button carries the id as a tag. That tag is how the rating
                // result finds this card again later.
                btnCalificar.setTag(turnoId);
                // The lambda passes the texts shown on the card to the confirmation dialog, so the
                // dialog repeats them without reading the server response again.
                btnCalificar.setOnClickListener(v -> {
                    calificarTurno(turnoId, nombreMascota, fechaTurno, horaTurno, servicio, veterinario);
                });
                botonesLayout.addView(btnCalificar);
            }
            
            cardTurno.addView(botonesLayout);
            // Tapping the card opens the recipes filtered to this appointment, passing the same
            // texts.
            cardTurno.setOnClickListener(v -> verRecetaTurno(turnoId, nombreMascota, fechaTurno, horaTurno, servicio, veterinario));
            
            // Agregar la card al contenedor
            contenedor.addView(cardTurno);
            
        } catch (Exception e) {
            System.out.println("Error creando card de turno completado: " + e.getMessage());
        }
    }
    
    private void mostrarSinTurnosCompletados() {
        // Shows the empty-state view and binds its retry and reserve buttons. These three views
        // are looked up without null checks, so activity_welcome must contain them. The cards
        // container is left as it is.
        System.out.println("=== MOSTRANDO SIN TURNOS COMPLETADOS ===");
        
        // Mostrar el mensaje de "sin turnos completados"
        findViewById(R.id.mensaje_sin_turnos_completados).setVisibility(View.VISIBLE);
        
        // Configurar botón de reintentar
        findViewById(R.id.btnReintentarTurnosCompletados).setOnClickListener(v -> {
            System.out.println("Reintentando cargar turnos completados...");
            // Retry repeats the whole completed-appointments load. If the new response has items,
            // mostrarTurnosCompletados clears the container before adding them.
            cargarTurnosCompletados();
        });
        
        // Configurar botón de reservar turno
        findViewById(R.id.btnReservarTurnoDesdeCompletados).setOnClickListener(v -> {
            System.out.println("Navegando a reservar turno desde turnos completados...");
            // Navegar a ServiciosActivity para seleccionar el servicio y reservar turno
            Intent intent = new Intent(WelcomeActivity.this, ServiciosActivity.class);
            startActivity(intent);
        });
        
        System.out.println("=========================================");
    }
    
    private void cargarComentariosClientes() {
        // Loads testimonials for the Algunos Clientes section. Unlike the appointment sections, a
        // failure or an empty result changes nothing on screen, so the section keeps whatever the
        // XML layout shows at first.
        System.out.println("=== CARGANDO COMENTARIOS DE CLIENTES ===");
        
        // Cargar los testimonios de clientes
        ApiClient.getTestimonios(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("=== COMENTARIOS SUCCESS ===");
                System.out.println("Response: " + response.toString());
                System.out.println("===========================");
                
                // View work is posted to the UI thread, because the cards are created and added
                // here.
                runOnUiThread(() -> {
                    try {
                        // DEBUG: Análisis detallado de la respuesta
                        System.out.println("=== ANÁLISIS DE RESPUESTA DE COMENTARIOS ===");
                        System.out.println("Respuesta completa: " + response.toString());
                        System.out.println("Tiene campo 'ok': " + response.has("ok"));
                        System.out.println("Valor de 'ok': " + response.optBoolean("ok", false));
                        System.out.println("Tiene campo 'comentarios': " + response.has("comentarios"));
                        System.out.println("Tiene campo 'testimonios': " + response.has("testimonios"));
                        System.out.println("Tiene campo 'exito': " + response.has("exito"));
                        System.out.println("Valor de 'exito': " + response.optBoolean("exito", false));
                        System.out.println("=============================================");
                        
                        // Intentar diferentes formatos de respuesta
                        JSONArray comentarios = null;
                        
                        // Formato 1: ok + comentarios/testimonios
                        if (response.optBoolean("ok", false)) {
                            // Each response shape accepts either a comentarios or a testimonios
                            // array, trying comentarios first. The ok and exito flags only choose
                            // which branch reads them.
                            comentarios = response.optJSONArray("comentarios");
                            if (comentarios == null) {
                                comentarios = response.optJSONArray("testimonios");
                            }
                        }
                        // Formato 2: exito + comentarios/testimonios
                        else if (response.optBoolean("exito", false)) {
                            comentarios = response.optJSONArray("comentarios");
                            if (comentarios == null) {
                                comentarios = response.optJSONArray("testimonios");
                            }
                        }
                        // Formato 3: comentarios/testimonios sin bandera
                        else if (response.length() > 0) {
                            try {
                                comentarios = response.optJSONArray("comentarios");
                                if (comentarios == null) {
                                    comentarios = response.optJSONArray("testimonios");
                                }
                            } catch (Exception e) {
                                System.out.println("No se pudo convertir response a JSONArray: " + e.getMessage());
                            }
                        }
                        
                        if (comentarios != null && comentarios.length() > 0) {
                            System.out.println("✅ Comentarios encontrados: " + comentarios.length());
                            mostrarComentariosClientes(comentarios);
                        } else {
                            // With no items the section stays as laid out, including its loading
                            // message, and the user gets no notice.
                            System.out.println("❌ No se encontraron comentarios en la respuesta");
                            // No mostrar mensaje, simplemente no hacer nada
                        }
                    } catch (Exception e) {
                        System.out.println("Error procesando comentarios: " + e.getMessage());
                        // No mostrar mensaje, simplemente no hacer nada
                    }
                });
            }
            
            @Override
            public void onError(String error) {
                System.out.println("=== COMENTARIOS ERROR ===");
                System.out.println("Error: " + error);
                System.out.println("========================");
                
                // The error path only logs; the section keeps whatever the layout showed at first.
                runOnUiThread(() -> {
                    // No mostrar mensaje de error, simplemente no hacer nada
                    System.out.println("Error cargando comentarios - no hay sección para mostrar mensaje");
                });
            }
        });
    }
    
    private void mostrarComentariosClientes(JSONArray comentarios) {
        // Wrapper that logs and delegates to mostrarAlgunosClientes, catching anything it throws.
        System.out.println("=== MOSTRANDO COMENTARIOS DE CLIENTES ===");
        System.out.println("Total comentarios: " + comentarios.length());
        System.out.println("📝 Mostrando comentarios solo en sección 'Algunos Clientes'");
        
        try {
            // ÚNICO: Mostrar clientes en la sección "Algunos Clientes"
            mostrarAlgunosClientes(comentarios);
            
        } catch (Exception e) {
            System.out.println("Error mostrando comentarios: " + e.getMessage());
        }
        
        System.out.println("=======================================");
    }
    
    /**
     * Muestra los comentarios en la sección "Algunos Clientes"
     */
    private void mostrarAlgunosClientes(JSONArray comentarios) {
        // Hides the placeholder message, clears the container, and adds at most six cards taken
        // from the start of the array.
        try {
            System.out.println("=== MOSTRANDO ALGUNOS CLIENTES ===");
            
            // Ocultar el mensaje de "Cargando clientes..."
            View mensajeSinClientes = findViewById(R.id.mensaje_sin_algunos_clientes);
            if (mensajeSinClientes != null) {
                // The placeholder is hidden before rendering starts, so it stays hidden even if
                // building a card fails later.
                mensajeSinClientes.setVisibility(View.GONE);
                System.out.println("✅ Mensaje 'cargando clientes' ocultado");
            }
            
            // Obtener el contenedor
            LinearLayout contenedor = findViewById(R.id.contenedor_algunos_clientes);
            if (contenedor != null) {
                // Limpiar cualquier contenido previo
                contenedor.removeAllViews();
                System.out.println("🧹 Contenedor 'algunos clientes' limpiado");
            }
            
            // Mostrar algunos comentarios (máximo 6 para no saturar la pantalla)
            int maxClientes = Math.min(comentarios.length(), 6);
            // Example: 10 testimonials show the first 6, while 3 testimonials show all 3.
            System.out.println("👥 Mostrando " + maxClientes + " clientes en sección 'Algunos Clientes'...");
            
            for (int i = 0; i < maxClientes; i++) {
                JSONObject comentario = comentarios.getJSONObject(i);
                // Each card looks up the container again on its own, so a missing container is
                // reported once per card.
                crearCardAlgunosClientes(comentario, i + 1);
            }
            
            System.out.println("✅ Algunos clientes mostrados exitosamente");
            
        } catch (Exception e) {
            System.out.println("Error mostrando algunos clientes: " + e.getMessage());
        }
    }
    
    /**
     * Crea una card simple para algunos clientes en la sección "Algunos Clientes"
     */
    private void crearCardAlgunosClientes(JSONObject comentario, int numeroCliente) {
        // Builds one testimonial card from the keys nombre, comentario and rating, using defaults
        // when they are missing.
        try {
            System.out.println("🎨 Creando card para cliente " + numeroCliente + " en sección 'Algunos Clientes'...");
            
            // Obtener el contenedor
            LinearLayout contenedor = findViewById(R.id.contenedor_algunos_clientes);
            if (contenedor == null) {
                System.out.println("❌ ERROR: No se encontró el contenedor de algunos clientes");
                return;
            }
            
            // Extraer datos del comentario
            String nombreCliente = comentario.optString("nombre", "Cliente");
            // comentario defaults to an empty text and rating to 5 when the key is absent, so a
            // testimonial without a rating shows five stars.
            String textoComentario = comentario.optString("comentario", "");
            int calificacion = comentario.optInt("rating", 5);
            
            // Crear LinearLayout para la card del cliente
            LinearLayout cardCliente = new LinearLayout(this);
            cardCliente.setOrientation(LinearLayout.HORIZONTAL);
            cardCliente.setPadding(24, 24, 24, 24);
            cardCliente.setBackgroundResource(R.drawable.bg_card_white);
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(0, 0, 0, 16);
            cardCliente.setLayoutParams(cardParams);
            
            // Ícono/Avatar usando imagen de usuario
            ImageView ivAvatar = new ImageView(this);
            // An 80 px avatar with a 16 px gap. Every card uses the same stock avatar on a gray
            // circle background, so there is no per-client image.
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(80, 80);
            avatarParams.setMargins(0, 0, 16, 0);
            ivAvatar.setLayoutParams(avatarParams);
            ivAvatar.setImageResource(R.drawable.ic_user_avatar);
            ivAvatar.setBackgroundResource(R.drawable.bg_circle_gray);
            cardCliente.addView(ivAvatar);
            
            // Información del cliente
            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
            );
            infoLayout.setLayoutParams(infoParams);
            
            // Nombre del cliente
            TextView tvNombre = new TextView(this);
            tvNombre.setText(nombreCliente);
            tvNombre.setTextColor(getResources().getColor(R.color.black));
            tvNombre.setTextSize(16);
            tvNombre.setTypeface(null, android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams nombreParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            nombreParams.setMargins(0, 0, 0, 8);
            tvNombre.setLayoutParams(nombreParams);
            infoLayout.addView(tvNombre);
            
            // Comentario (texto pequeño)
            TextView tvComentario = new TextView(this);
            // Texts longer than 50 characters keep their first 50 and get ... appended. A
            // 60-character comment shows 50 characters plus the three dots, while one of exactly
            // 50 is shown whole.
            String comentarioTruncado = textoComentario.length() > 50 ? 
                textoComentario.substring(0, 50) + "..." : textoComentario;
            tvComentario.setText(comentarioTruncado);
            tvComentario.setTextColor(getResources().getColor(R.color.gray));
            tvComentario.setTextSize(14);
            LinearLayout.LayoutParams comentarioParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            comentarioParams.setMargins(0, 0, 0, 8);
            tvComentario.setLayoutParams(comentarioParams);
            infoLayout.addView(tvComentario);
            
            // Estrellas
            TextView tvEstrellas = new TextView(this);
            StringBuilder estrellas = new StringBuilder();
            // One star character is added per rating point: 3 gives three stars, while 0 or a
            // negative rating gives an empty line. The loop has no upper limit, so a rating above
            // 5 prints more than five stars.
            for (int i = 0; i < calificacion; i++) {
                estrellas.append("⭐");
            }
            tvEstrellas.setText(estrellas.toString());
            tvEstrellas.setTextSize(12);
            LinearLayout.LayoutParams estrellasParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvEstrellas.setLayoutParams(estrellasParams);
            infoLayout.addView(tvEstrellas);
            
            cardCliente.addView(infoLayout);
            
            // Agregar la card al contenedor
            contenedor.addView(cardCliente);
            
            System.out.println("✅ Card de cliente " + numeroCliente + " creada en sección 'Algunos Clientes'");
            
        } catch (Exception e) {
            System.out.println("Error creando card de cliente " + numeroCliente + ": " + e.getMessage());
        }
    }
    
    /**
     * Muestra el diálogo de confirmación antes de calificar un turno
     */
    private void calificarTurno(int turnoId, String nombreMascota, String fechaTurno, String horaTurno, String servicio, String veterinario) {
        // Entry point from the CALIFICA button. It logs the appointment and opens the confirmation
        // dialog, and sends nothing to the server yet.
        System.out.println("=== CALIFICANDO TURNO ===");
        System.out.println("Turno ID: " + turnoId);
        System.out.println("Mascota: " + nombreMascota);
        System.out.println("Fecha: " + fechaTurno);
        System.out.println("Hora: " + horaTurno);
        System.out.println("Servicio: " + servicio);
        System.out.println("Veterinario: " + veterinario);
        System.out.println("========================");
        
        // Mostrar diálogo de confirmación
        mostrarDialogConfirmacionCalificacion(turnoId, nombreMascota, fechaTurno, horaTurno, servicio, veterinario);
    }
    
    /**
     * Muestra el diálogo de confirmación de calificación
     */
    private void mostrarDialogConfirmacionCalificacion(int turnoId, String nombreMascota, String fechaTurno, String horaTurno, String servicio, String veterinario) {
        // First step of rating: shows the appointment details and offers three exits. No gracias
        // dismisses the dialog and reports a refusal, which removes the card on success. Sí
        // calificar opens the star dialog. The close control only dismisses, with no request.
        Dialog dialog = new Dialog(this);
        // The no-title feature has to be requested before content is set, so this comes before
        // setContentView below.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the dialog's window becomes the parent at
        // setContentView. The width is set on the window further down.
        View dialogView = inflater.inflate(R.layout.dialog_confirmar_calificacion, null);
        
        // Configurar el contenido
        TextView tvMascota = dialogView.findViewById(R.id.tv_mascota_calificacion);
        TextView tvFecha = dialogView.findViewById(R.id.tv_fecha_calificacion);
        TextView tvVeterinario = dialogView.findViewById(R.id.tv_veterinario_calificacion);
        TextView tvServicio = dialogView.findViewById(R.id.tv_servicio_calificacion);
        
        // These views are used without null checks, so dialog_confirmar_calificacion must define
        // every id looked up above.
        tvMascota.setText(nombreMascota);
        tvFecha.setText(fechaTurno + " - " + horaTurno);
        tvVeterinario.setText(veterinario);
        tvServicio.setText(servicio);
        
        // Configurar botones
        Button btnNoGracias = dialogView.findViewById(R.id.btn_no_gracias);
        Button btnSiCalificar = dialogView.findViewById(R.id.btn_si_calificar);
        TextView btnCerrar = dialogView.findViewById(R.id.btn_cerrar_dialog);
        
        dialog.setContentView(dialogView);
        
        // Configurar listeners de botones
        btnNoGracias.setOnClickListener(v -> {
            System.out.println("Usuario rechazó calificar turno " + turnoId);
            // The dialog closes before the request is sent. The toast and the removal of the card
            // come later from the callback in enviarNoCalificacion.
            dialog.dismiss();
            // Enviar no calificación a la API
            enviarNoCalificacion(turnoId);
        });
        
        btnSiCalificar.setOnClickListener(v -> {
            System.out.println("Usuario aceptó calificar turno " + turnoId);
            dialog.dismiss();
            // Abrir diálogo de calificación
            mostrarDialogCalificacion(turnoId, nombreMascota, fechaTurno, horaTurno, servicio, veterinario);
        });
        
        btnCerrar.setOnClickListener(v -> {
            dialog.dismiss();
        });
        
        // Configurar el aspecto del diálogo
        Window window = dialog.getWindow();
        // A transparent window background and a full-width layout let the inflated layout's own
        // background and shape show instead of the default dialog frame.
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        
        dialog.show();
    }
    
    /**
     * Muestra el diálogo real de calificación
     */
    private void mostrarDialogCalificacion(int turnoId, String nombreMascota, String fechaTurno, String horaTurno, String servicio, String veterinario) {
        // Second step of rating: five tappable star TextViews, an optional comment with a live
        // character counter, and send, cancel and close controls. Only send issues a request.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_calificar_turno, null);
        
        // Configurar el contenido
        EditText etComentarios = dialogView.findViewById(R.id.et_comentarios_calificacion);
        TextView tvContador = dialogView.findViewById(R.id.tv_contador_caracteres);
        
        final TextView estrella1 = dialogView.findViewById(R.id.estrella_1);
        final TextView estrella2 = dialogView.findViewById(R.id.estrella_2);
        final TextView estrella3 = dialogView.findViewById(R.id.estrella_3);
        final TextView estrella4 = dialogView.findViewById(R.id.estrella_4);
        final TextView estrella5 = dialogView.findViewById(R.id.estrella_5);
        
        // Variable para almacenar la calificación seleccionada
        final int[] calificacionSeleccionada = {0};
        
        // Configurar listeners de estrellas
        estrella1.setOnClickListener(v -> {
            // The chosen rating lives in a one-element array because lambdas can only capture
            // effectively final locals. 0 means no star chosen yet. Each star stores its own
            // number and recolors the whole row.
            calificacionSeleccionada[0] = 1;
            actualizarEstrellas(estrella1, estrella2, estrella3, estrella4, estrella5, 1);
        });
        
        estrella2.setOnClickListener(v -> {
            calificacionSeleccionada[0] = 2;
            actualizarEstrellas(estrella1, estrella2, estrella3, estrella4, estrella5, 2);
        });
        
        estrella3.setOnClickListener(v -> {
            calificacionSeleccionada[0] = 3;
            actualizarEstrellas(estrella1, estrella2, estrella3, estrella4, estrella5, 3);
        });
        
        estrella4.setOnClickListener(v -> {
            calificacionSeleccionada[0] = 4;
            actualizarEstrellas(estrella1, estrella2, estrella3, estrella4, estrella5, 4);
        });
        
        estrella5.setOnClickListener(v -> {
            calificacionSeleccionada[0] = 5;
            actualizarEstrellas(estrella1, estrella2, estrella3, estrella4, estrella5, 5);
        });
        
        // Configurar contador de caracteres
        etComentarios.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The counter is refreshed on every edit: 12 typed characters show 12/500. It only
                // displays the length.
                tvContador.setText(s.length() + "/500");
            }
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
        
        // Configurar botones
        Button btnCancelar = dialogView.findViewById(R.id.btn_cancelar_calificacion);
        Button btnEnviar = dialogView.findViewById(R.id.btn_enviar_calificacion);
        TextView btnCerrar = dialogView.findViewById(R.id.btn_cerrar_dialog_calificacion);
        
        dialog.setContentView(dialogView);
        
        // Configurar listeners de botones
        btnCancelar.setOnClickListener(v -> {
            System.out.println("Usuario canceló calificación del turno " + turnoId);
            dialog.dismiss();
        });
        
        btnEnviar.setOnClickListener(v -> {
            // The comment is trimmed and may be empty; only a star choice is required.
            String comentarios = etComentarios.getText().toString().trim();
            int calificacion = calificacionSeleccionada[0];
            
            // Send with no star chosen shows a toast and returns before dismiss, so the dialog
            // stays open for a choice.
            if (calificacion == 0) {
                Toast.makeText(this, "Por favor selecciona una calificación", Toast.LENGTH_SHORT).show();
                return;
            }
            
            System.out.println("Enviando calificación para turno " + turnoId + " con calificación: " + calificacion + " y comentarios: " + comentarios);
            
            // Enviar la calificación a la API
            enviarCalificacion(turnoId, calificacion, comentarios);
            // The dialog closes as soon as the request is issued. enviarCalificacion reports
            // success or failure later with a toast.
            dialog.dismiss();
        });
        
        btnCerrar.setOnClickListener(v -> {
            dialog.dismiss();
        });
        
        // Configurar el aspecto del diálogo
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        
        dialog.show();
    }
    
    /**
     * Colors the first calificacion stars orange and the rest gray. With 3, stars one to three are
     * orange and four and five gray. A value of 5 or more colors all five, and 0 or less colors
     * none.
     */
    private void actualizarEstrellas(TextView estrella1, TextView estrella2, TextView estrella3, TextView estrella4, TextView estrella5, int calificacion) {
        TextView[] estrellas = {estrella1, estrella2, estrella3, estrella4, estrella5};
        
        for (int i = 0; i < estrellas.length; i++) {
            if (i < calificacion) {
                // Estrella seleccionada - color naranja
                estrellas[i].setTextColor(getResources().getColor(R.color.accent_orange));
            } else {
                // Estrella no seleccionada - color gris
                estrellas[i].setTextColor(getResources().getColor(R.color.gray));
            }
        }
    }

    
    /**
     * Envía la respuesta de no calificación a la API
     */
    private void enviarNoCalificacion(int turnoId) {
        // Reports that the user declined to rate this appointment. On success the card is removed
        // from the list; on an error only a toast appears and the card stays with its CALIFICA
        // button.
        System.out.println("=== ENVIANDO NO CALIFICACIÓN ===");
        System.out.println("Turno ID: " + turnoId);
        System.out.println("No calificar: 1");
        System.out.println("================================");
        
        ApiClient.enviarNoCalificacion(turnoId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("✅ No calificación enviada exitosamente");
                System.out.println("Respuesta del servidor: " + response.toString());
                
                // View changes go through runOnUiThread, since this callback is not assumed to run
                // on the UI thread.
                runOnUiThread(() -> {
                    Toast.makeText(WelcomeActivity.this, "Gracias por tu respuesta", Toast.LENGTH_SHORT).show();
                    // Eliminar el turno completado de la sección
                    eliminarTurnoCompletado(turnoId);
                });
            }
            
            @Override
            public void onError(String error) {
                System.out.println("❌ Error enviando no calificación: " + error);
                
                runOnUiThread(() -> {
                    Toast.makeText(WelcomeActivity.this, "Error al procesar tu respuesta", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
    
    /**
     * Envía la calificación del turno a la API
     */
    private void enviarCalificacion(int turnoId, int calificacion, String comentarios) {
        // Sends the stars and the comment. On success the card's button is switched to the
        // disabled LISTO state in place instead of reloading the list. On an error the toast
        // includes the error text from the callback.
        System.out.println("=== ENVIANDO CALIFICACIÓN ===");
        System.out.println("Turno ID: " + turnoId);
        System.out.println("Calificación: " + calificacion + " estrellas");
        System.out.println("Comentarios: " + comentarios);
        System.out.println("=============================");
        
        ApiClient.enviarCalificacion(turnoId, calificacion, comentarios, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("✅ Calificación enviada exitosamente");
                System.out.println("Respuesta del servidor: " + response.toString());
                
                // The card update runs on the UI thread after the toast. It relies on the CALIFICA
                // button still carrying its tag.
                runOnUiThread(() -> {
                    Toast.makeText(WelcomeActivity.this, "¡Calificación enviada exitosamente!", Toast.LENGTH_SHORT).show();
                    // Actualizar el turno a estado "YA CALIFICADO"
                    actualizarTurnoAEstadoCalificado(turnoId);
                });
            }
            
            @Override
            public void onError(String error) {
                System.out.println("❌ Error enviando calificación: " + error);
                
                runOnUiThread(() -> {
                    Toast.makeText(WelcomeActivity.this, "Error enviando calificación: " + error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }
    
    /**
     * Actualiza un turno completado a estado "YA CALIFICADO"
     */
    private void actualizarTurnoAEstadoCalificado(int turnoId) {
        // Looks through the direct children of each card for the rating button tagged with this
        // turnoId. On a completed card the match is the buttons layout, found with
        // findViewWithTag, which is handed to actualizarCardAEstadoCalificado. A Button placed
        // directly in a card is matched by comparing its tag. The first match wins and the method
        // returns.
        try {
            System.out.println("=== ACTUALIZANDO TURNO " + turnoId + " A ESTADO 'YA CALIFICADO' ===");
            
            // Obtener el contenedor de turnos completados
            LinearLayout contenedor = findViewById(R.id.contenedor_turnos_completados);
            // Without the container there is nothing to update; the list is not reloaded here.
            if (contenedor == null) {
                System.out.println("❌ ERROR: No se encontró el contenedor de turnos completados");
                return;
            }
            
            System.out.println("📦 Contenedor encontrado. Número de hijos: " + contenedor.getChildCount());
            
            // Buscar la card del turno completado por ID
            for (int i = 0; i < contenedor.getChildCount(); i++) {
                // Only LinearLayout children are treated as cards; any other kind of view in the
                // container is skipped.
                View child = contenedor.getChildAt(i);
                System.out.println("🔍 Revisando hijo " + i + " de tipo: " + child.getClass().getSimpleName());
                
                if (child instanceof LinearLayout) {
                    LinearLayout card = (LinearLayout) child;
                    System.out.println("📋 Card encontrada con " + card.getChildCount() + " hijos");
                    
                    // Buscar el botón por Tag en toda la card
                    for (int j = 0; j < card.getChildCount(); j++) {
                        // findViewWithTag boxes turnoId into an Integer and compares tags with
                        // equals, so it matches the Integer tag set on the CALIFICA button. The
                        // photo view and the text column hold no tagged views and do not match.
                        View cardChild = card.getChildAt(j);
                        // El botón puede estar dentro del contenedor de botones de la card
                        if (cardChild instanceof LinearLayout && cardChild.findViewWithTag(turnoId) instanceof Button) {
                            System.out.println("✅ ¡ENCONTRADO! Card del turno " + turnoId + " encontrada");
                            actualizarCardAEstadoCalificado((LinearLayout) cardChild, turnoId);
                            return;
                        }
                        if (cardChild instanceof Button) {
                            Button btn = (Button) cardChild;
                            System.out.println("🔘 Botón encontrado con tag: " + btn.getTag());
                            // getTag returns the boxed Integer, and equals compares its value with
                            // the boxed turnoId rather than object identity.
                            if (btn.getTag() != null && btn.getTag().equals(turnoId)) {
                                System.out.println("✅ ¡ENCONTRADO! Card del turno " + turnoId + " encontrada");
                                
                                // Procesar la actualización de la card encontrada
                                actualizarCardAEstadoCalificado(card, turnoId);
                                return;
                            }
                        }
                    }
                    
                }
            }
            
            // Reached when no tagged button is left, for example when this card was already
            // updated and its tag was cleared.
            System.out.println("❌ No se encontró la card del turno " + turnoId);
            
        } catch (Exception e) {
            System.out.println("❌ Error actualizando turno a estado calificado: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Actualiza el botón del turno indicado dentro del layout dado a estado "YA CALIFICADO"
     */
    private void actualizarCardAEstadoCalificado(LinearLayout card, int turnoId) {
        // Receives the layout that holds the button and scans its children from last to first for
        // the Button tagged with turnoId. The match is restyled in place as the disabled LISTO
        // button, the same look a card gets when it is built already rated.
        try {
            System.out.println("=== ACTUALIZANDO CARD DEL TURNO " + turnoId + " ===");
            System.out.println("📋 Card tiene " + card.getChildCount() + " hijos antes de la actualización");
            
            // Buscar el botón "CALIFICA" por Tag
            boolean botonEncontrado = false;
            // The scan stops at the first match through break, so only one button is changed per
            // call.
            for (int i = card.getChildCount() - 1; i >= 0; i--) {
                View child = card.getChildAt(i);
                System.out.println("🔍 Revisando hijo " + i + " de tipo: " + child.getClass().getSimpleName());
                if (child instanceof Button) {
                    Button btn = (Button) child;
                    System.out.println("🔘 Botón encontrado con tag: " + btn.getTag() + ", texto: " + btn.getText());
                    
                    // Verificar que es el botón del turno correcto
                    if (btn.getTag() != null && btn.getTag().equals(turnoId)) {
                        System.out.println("✅ Botón del turno " + turnoId + " encontrado, actualizando...");
                        btn.setText("LISTO");
                        btn.setTextColor(getResources().getColor(R.color.white));
                        btn.setBackgroundResource(R.drawable.bg_button_calificado_elevated);
                        // Disabling the button stops further rating attempts from this card
                        // without rebuilding it.
                        btn.setEnabled(false);
                        
                        // Limpiar el Tag para evitar conflictos
                        btn.setTag(null);
                        botonEncontrado = true;
                        break;
                    }
                }
            }
            
            if (!botonEncontrado) {
                System.out.println("❌ No se encontró el botón del turno " + turnoId);
                return;
            }
            
            System.out.println("📋 Card tiene " + card.getChildCount() + " hijos después de actualizar el botón");
            System.out.println("✅ Card del turno " + turnoId + " actualizada a estado 'YA CALIFICADO'");
            
            // Forzar redibujado de la card
            card.invalidate();
            // invalidate redraws the card and requestLayout measures it again, since the new text
            // and background can change its size.
            card.requestLayout();
            
        } catch (Exception e) {
            System.out.println("❌ Error actualizando card a estado calificado: " + e.getMessage());
            e.printStackTrace();
        }
    }

    
    /**
     * Elimina un turno completado de la sección
     */
    private void eliminarTurnoCompletado(int turnoId) {
        // Uses the same two-pattern search as actualizarTurnoAEstadoCalificado, but removes the
        // whole card from the container instead of restyling the button.
        System.out.println("Eliminando turno completado ID: " + turnoId);
        
        // Buscar y remover la card del turno completado
        LinearLayout contenedor = findViewById(R.id.contenedor_turnos_completados);
        // If the container is missing or no card matches, control runs past the loops to a full
        // reload of the completed appointments.
        if (contenedor != null) {
            for (int i = 0; i < contenedor.getChildCount(); i++) {
                View child = contenedor.getChildAt(i);
                if (child instanceof LinearLayout) {
                    LinearLayout card = (LinearLayout) child;
                    // Buscar el botón por Tag en toda la card
                    for (int j = 0; j < card.getChildCount(); j++) {
                        View cardChild = card.getChildAt(j);
                        // El botón puede estar dentro del contenedor de botones de la card
                        if (cardChild instanceof LinearLayout && cardChild.findViewWithTag(turnoId) instanceof Button) {
                            // The method returns right after removeViewAt, so the loop never reads
                            // the indexes that shifted down.
                            contenedor.removeViewAt(i);
                            System.out.println("Turno " + turnoId + " eliminado de la UI");
                            return;
                        }
                        if (cardChild instanceof Button) {
                            Button btn = (Button) cardChild;
                            if (btn.getTag() != null && btn.getTag().equals(turnoId)) {
                                // Remover la card
                                contenedor.removeViewAt(i);
                                System.out.println("Turno " + turnoId + " eliminado de la UI");
                                return;
                            }
                        }
                    }
                }
            }
        }
        
        // Si no se pudo eliminar de la UI, recargar toda la lista
        cargarTurnosCompletados();
    }
    
    /**
     * Método para probar conectividad básica a la URL del servidor
     */
    private void probarConectividadBasica() {
        // Debug probe started from onCreate. With no active network it logs and returns without
        // sending a request; otherwise it calls ApiClient.testConnectivity and only logs the
        // result.
        System.out.println("🔍 === PRUEBA DE CONECTIVIDAD BÁSICA ===");
        
        // Verificar si hay conexión a internet
        if (!isNetworkAvailable()) {
            // Returning here skips only this probe; the other loads started in onCreate still send
            // their requests.
            System.out.println("❌ SIN CONEXIÓN A INTERNET");
            System.out.println("🔍 Verifica tu conexión WiFi o datos móviles");
            return;
        }
        
        System.out.println("✅ CONEXIÓN A INTERNET DISPONIBLE");
        
        // Both callbacks only print to the console, so the result of this probe never reaches the
        // screen.
        ApiClient.testConnectivity(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("✅ CONECTIVIDAD BÁSICA EXITOSA");
                System.out.println("📋 Respuesta: " + response.toString());
                System.out.println("=====================================");
            }
            
            @Override
            public void onError(String error) {
                System.out.println("❌ ERROR DE CONECTIVIDAD BÁSICA");
                System.out.println("🚨 Error: " + error);
                System.out.println("🔍 Posibles causas:");
                System.out.println("   - Servidor no disponible");
                System.out.println("   - URL incorrecta");
                System.out.println("   - Problema de DNS");
                System.out.println("   - Firewall bloqueando conexión");
                System.out.println("   - Problema de certificados SSL");
                System.out.println("=====================================");
            }
        });
    }
    
    /**
     * Verifica si hay conexión a internet disponible
     */
    private boolean isNetworkAvailable() {
        // Reads the active network from ConnectivityManager, which needs the ACCESS_NETWORK_STATE
        // permission. getActiveNetworkInfo returns null when there is no network, and that counts
        // as disconnected.
        android.net.ConnectivityManager connectivityManager = 
            (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        
        // Connected requires both an active network and isConnected, so a network that is still
        // connecting counts as unavailable.
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        
        System.out.println("🌐 === ESTADO DE RED ===");
        System.out.println("📡 Conectado: " + isConnected);
        if (activeNetworkInfo != null) {
            System.out.println("📊 Tipo: " + activeNetworkInfo.getTypeName());
            System.out.println("🔗 Estado: " + activeNetworkInfo.getState());
        }
        System.out.println("=======================");
        
        return isConnected;
    }
    
    /**
     * Muestra turnos de ejemplo
     */
    private void mostrarTurnosDeEjemplo() {
        // Builds a two-item array of fixed sample appointments and renders it through
        // mostrarTurnosPendientes, so the samples go through the same key lookups as server data.
        // They use the short keys mascota, fecha and hora, which the fallback chains in
        // mostrarTurnoIndividual pick up.
        System.out.println("=== MOSTRANDO TURNOS DE EJEMPLO ===");
        
        try {
            // Crear turnos de ejemplo
            JSONArray turnosEjemplo = new JSONArray();
            
            // Turno de ejemplo 1
            JSONObject turno1 = new JSONObject();
            turno1.put("id", 1);
            turno1.put("mascota", "Max");
            turno1.put("fecha", "2024-11-14");
            turno1.put("hora", "10:30");
            turno1.put("servicio", "Consulta General");
            turno1.put("veterinario", "Dr. García");
            turnosEjemplo.put(turno1);
            
            // Turno de ejemplo 2
            JSONObject turno2 = new JSONObject();
            turno2.put("id", 2);
            turno2.put("mascota", "Luna");
            turno2.put("fecha", "2024-11-16");
            turno2.put("hora", "15:00");
            turno2.put("servicio", "Vacunación");
            turno2.put("veterinario", "Dra. Martínez");
            turnosEjemplo.put(turno2);
            
            System.out.println("Turnos de ejemplo creados: " + turnosEjemplo.length());
            mostrarTurnosPendientes(turnosEjemplo);
            
        } catch (Exception e) {
            System.out.println("Error creando turnos de ejemplo: " + e.getMessage());
            mostrarSinTurnosPendientes();
        }
        
        System.out.println("==================================");
    }
    
    private void mostrarTurnosPendientes(JSONArray turnos) {
        // First logs one summary line per item, then clears the container, hides the empty
        // message, and renders each item in array order through mostrarTurnoIndividual.
        System.out.println("=== MOSTRANDO TURNOS PENDIENTES ===");
        System.out.println("Total turnos: " + turnos.length());
        
        // DEBUG: Verificar estructura de datos
        for (int i = 0; i < turnos.length(); i++) {
            // The logging loop has its own try per item, so a bad element is reported and the loop
            // goes on. The rendering loop below stops at the first bad element instead.
            try {
                JSONObject turno = turnos.getJSONObject(i);
                System.out.println("Turno " + (i+1) + ": ID=" + turno.optInt("id", 0) + 
                    ", Fecha=" + turno.optString("fecha_formateada", "") + 
                    ", Hora=" + turno.optString("hora_formateada", "") + 
                    ", Mascota=" + turno.optString("nombre_mascota", ""));
            } catch (Exception e) {
                System.out.println("Error procesando turno " + (i+1) + ": " + e.getMessage());
            }
        }
        
        try {
            // Limpiar el contenedor de turnos
            LinearLayout contenedor = findViewById(R.id.contenedor_turnos_vigentes);
            if (contenedor != null) {
                // Clearing before adding makes a reload, such as the one after a cancellation,
                // replace the previous cards instead of appending to them.
                contenedor.removeAllViews();
                System.out.println("✅ Contenedor limpiado antes de mostrar turnos");
            } else {
                System.out.println("⚠️ Contenedor de turnos no encontrado");
            }
            
            // Ocultar el mensaje de "sin turnos"
            View mensajeSinTurnos = findViewById(R.id.mensaje_sin_turnos_vigentes);
            if (mensajeSinTurnos != null) {
                mensajeSinTurnos.setVisibility(View.GONE);
                System.out.println("✅ Mensaje sin turnos ocultado");
            } else {
                System.out.println("⚠️ Mensaje sin turnos no encontrado");
            }
            
            // Procesar cada turno individualmente
            for (int i = 0; i < turnos.length(); i++) {
                // getJSONObject throws for an element that is not an object, which jumps to the
                // catch below.
                JSONObject turno = turnos.getJSONObject(i);
                mostrarTurnoIndividual(turno, i + 1);
            }
            
        } catch (Exception e) {
            System.out.println("Error mostrando turnos: " + e.getMessage());
            // A failure while rendering switches to the empty state, which also removes the cards
            // added before the failure.
            mostrarSinTurnosPendientes();
        }
        
        System.out.println("==================================");
    }
    
    /**
     * Muestra un turno individual usando la función dedicada para crear cards de turnos pendientes
     */
    private void mostrarTurnoIndividual(JSONObject turno, int numeroTurno) {
        // Turns one loosely shaped appointment object into card fields. For each field it tries
        // several keys in the written order and keeps the first non-empty value. Dates and times
        // are then normalized, the price gets a dollar sign, and the photo URL falls back to
        // mascotaIdToFoto by pet id before crearCardTurnoPendiente builds the card.
        try {
            System.out.println("=== ANÁLISIS DE TURNO " + numeroTurno + " ===");
            System.out.println("Turno completo: " + turno.toString());
            System.out.println("Campos disponibles:");
            
            // Listar todos los campos del turno para debug
            Iterator<String> keys = turno.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = turno.opt(key);
                System.out.println("- " + key + ": " + value + " (tipo: " + value.getClass().getSimpleName() + ")");
            }
            System.out.println("=====================================");
            
            // Extraer datos del turno con múltiples intentos de campos
            String nombreMascota = turno.optString("nombre_mascota", "");
            // The name tries nombre_mascota, mascota, nombre, then mascota_nombre, with Sin nombre
            // as the last default.
            if (nombreMascota.isEmpty()) {
                nombreMascota = turno.optString("mascota", "");
                if (nombreMascota.isEmpty()) {
                    nombreMascota = turno.optString("nombre", "");
                    if (nombreMascota.isEmpty()) {
                        nombreMascota = turno.optString("mascota_nombre", "Sin nombre");
                    }
                }
            }
            
            // Buscar fecha con múltiples campos
            String fechaTurno = turno.optString("fecha_formateada", "");
            // The date prefers fecha_formateada, then fecha_turno, fecha, fecha_cita and
            // fecha_reserva. Only the last step defaults to Sin fecha, which the second pass
            // further down checks for.
            if (fechaTurno.isEmpty()) {
                fechaTurno = turno.optString("fecha_turno", "");
                if (fechaTurno.isEmpty()) {
                    fechaTurno = turno.optString("fecha", "");
                    if (fechaTurno.isEmpty()) {
                        fechaTurno = turno.optString("fecha_cita", "");
                        if (fechaTurno.isEmpty()) {
                            fechaTurno = turno.optString("fecha_reserva", "Sin fecha");
                        }
                    }
                }
            }
            
            // Buscar hora con múltiples campos
            String horaTurno = turno.optString("hora_formateada", "");
            // The time follows the same order with the hora keys and ends with Sin hora.
            if (horaTurno.isEmpty()) {
                horaTurno = turno.optString("hora_turno", "");
                if (horaTurno.isEmpty()) {
                    horaTurno = turno.optString("hora", "");
                    if (horaTurno.isEmpty()) {
                        horaTurno = turno.optString("hora_cita", "");
                        if (horaTurno.isEmpty()) {
                            horaTurno = turno.optString("hora_reserva", "Sin hora");
                        }
                    }
                }
            }
            
            // Buscar servicio con múltiples campos
            String servicio = turno.optString("servicio_nombre", "");
            // The last step reads servicio_nombre again. That key was already empty at the first
            // step, so at that point it supplies the Consulta General default.
            if (servicio.isEmpty()) {
                servicio = turno.optString("servicio", "");
                if (servicio.isEmpty()) {
                    servicio = turno.optString("tipo_servicio", "");
                    if (servicio.isEmpty()) {
                        servicio = turno.optString("nombre_servicio", "");
                        if (servicio.isEmpty()) {
                            servicio = turno.optString("servicio_nombre", "Consulta General");
                        }
                    }
                }
            }
            
            // Buscar veterinario con múltiples campos
            String veterinario = turno.optString("veterinario_completo", "");
            // The veterinarian prefers veterinario_completo and tries four more keys; the last one
            // carries a fixed default name for when all are empty.
            if (veterinario.isEmpty()) {
                veterinario = turno.optString("veterinario", "");
                if (veterinario.isEmpty()) {
                    veterinario = turno.optString("nombre_veterinario", "");
                    if (veterinario.isEmpty()) {
                        veterinario = turno.optString("vet_nombre", "");
                        if (veterinario.isEmpty()) {
                            veterinario = turno.optString("veterinario_nombre", "Dr. Veterinario");
                        }
                    }
                }
            }
            
            int turnoId = turno.optInt("id", 0);
            // The id tries id, turno_id, then reserva_id, treating 0 as missing. If all three are
            // missing the card is still built, with 0 as the id its cancel button will send.
            if (turnoId == 0) {
                turnoId = turno.optInt("turno_id", 0);
                if (turnoId == 0) {
                    turnoId = turno.optInt("reserva_id", 0);
                }
            }
            
            // Buscar especie y raza con múltiples campos
            String especie = turno.optString("especie", "");
            // Species falls back to Animal and breed to Sin raza, joined as species - breed.
            // Example: {especie: Perro} with no breed keys gives Perro - Sin raza.
            if (especie.isEmpty()) {
                especie = turno.optString("tipo_animal", "");
                if (especie.isEmpty()) {
                    especie = turno.optString("animal", "Animal");
                }
            }
            
            String raza = turno.optString("raza", "");
            if (raza.isEmpty()) {
                raza = turno.optString("breed", "");
                if (raza.isEmpty()) {
                    raza = turno.optString("tipo_raza", "Sin raza");
                }
            }
            
            String especieRaza = especie + " - " + raza;
            
            // Buscar precio con múltiples campos
            String precio = turno.optString("precio", "");
            // The price is read as text from precio, costo, then valor, with $0.00 when none has a
            // value. A numeric JSON value such as 1500 becomes the text 1500.
            if (precio.isEmpty()) {
                precio = turno.optString("costo", "");
                if (precio.isEmpty()) {
                    precio = turno.optString("valor", "");
                    if (precio.isEmpty()) {
                        precio = "$0.00";
                    }
                }
            }
            
            // Formatear precio si no tiene símbolo $
            if (!precio.startsWith("$")) {
                // The $ is added only when missing: 1500 becomes $1500, and $1500 stays as it is.
                // Unlike the hospitalization cost, no thousands grouping is applied here.
                precio = "$" + precio;
            }
            
            System.out.println("=== DATOS FINALES TURNO " + numeroTurno + " ===");
            System.out.println("ID: " + turnoId);
            System.out.println("Mascota: " + nombreMascota);
            System.out.println("Fecha: " + fechaTurno);
            System.out.println("Hora: " + horaTurno);
            System.out.println("Servicio: " + servicio);
            System.out.println("Veterinario: " + veterinario);
            System.out.println("Especie: " + especie);
            System.out.println("Raza: " + raza);
            System.out.println("Precio: " + precio);
            System.out.println("=====================================");
            
            // Validación adicional: verificar si hay problemas con la fecha/hora
            if (fechaTurno.equals("Sin fecha") || fechaTurno.isEmpty()) {
                // This second pass runs only when the first chain ended at the placeholder or
                // empty. It also tries fecha_creacion and fecha_programada, and the first
                // non-empty value wins.
                System.out.println("⚠️ PROBLEMA: No se encontró fecha, buscando alternativas...");
                
                // Buscar en campos alternativos de fecha
                String[] posiblesFechas = {"fecha_reserva", "fecha_cita", "fecha_turno", "fecha", 
                                          "fecha_creacion", "fecha_programada"};
                
                for (String campo : posiblesFechas) {
                    String valorFecha = turno.optString(campo, "");
                    if (!valorFecha.isEmpty()) {
                        System.out.println("✅ Encontrado campo '" + campo + "': " + valorFecha);
                        fechaTurno = valorFecha;
                        break;
                    }
                }
            }
            
            if (horaTurno.equals("Sin hora") || horaTurno.isEmpty()) {
                // Same second pass for the time, adding hora_programada and horario to the keys
                // tried.
                System.out.println("⚠️ PROBLEMA: No se encontró hora, buscando alternativas...");
                
                // Buscar en campos alternativos de hora
                String[] posiblesHoras = {"hora_reserva", "hora_cita", "hora_turno", "hora", 
                                         "hora_programada", "horario"};
                
                for (String campo : posiblesHoras) {
                    String valorHora = turno.optString(campo, "");
                    if (!valorHora.isEmpty()) {
                        System.out.println("✅ Encontrado campo '" + campo + "': " + valorHora);
                        horaTurno = valorHora;
                        break;
                    }
                }
            }
            
            // Formatear fecha y hora si no están formateadas correctamente
            String fechaFormateada = formatearFecha(fechaTurno);
            // Normalizing after both passes turns the placeholders into Sin fecha or Sin hora and
            // recognized shapes into dd/MM/yyyy and HH:mm. Anything else is shown raw.
            String horaFormateada = formatearHora(horaTurno);
            
            System.out.println("📅 Fecha formateada: " + fechaFormateada);
            System.out.println("🕐 Hora formateada: " + horaFormateada);
            
            // Resolver URL de foto de la mascota (fallback por ID si es necesario)
            String urlFotoMascota = turno.optString("url_foto", "");
            // Same photo fallback as for completed appointments: three URL keys first, then
            // mascota_id or id_mascota looked up in the photo map.
            if (urlFotoMascota.isEmpty()) {
                urlFotoMascota = turno.optString("foto_mascota", "");
            }
            if (urlFotoMascota.isEmpty()) {
                urlFotoMascota = turno.optString("imagen_mascota", "");
            }
            if (urlFotoMascota.isEmpty()) {
                int mascotaIdJson = turno.optInt("mascota_id", 0);
                if (mascotaIdJson == 0) mascotaIdJson = turno.optInt("id_mascota", 0);
                // containsKey before get keeps a missing entry from turning the empty URL into
                // null.
                if (mascotaIdJson > 0 && mascotaIdToFoto.containsKey(mascotaIdJson)) {
                    urlFotoMascota = mascotaIdToFoto.get(mascotaIdJson);
                }
            }
            System.out.println("🖼 URL foto usada para turno pendiente #" + numeroTurno + ": '" + urlFotoMascota + "'");

            // Crear la card del turno con imagen
            crearCardTurnoPendiente(numeroTurno, nombreMascota, especieRaza, fechaFormateada, horaFormateada, 
                servicio, veterinario, precio, turnoId, urlFotoMascota);
            
        } catch (Exception e) {
            System.out.println("Error mostrando turno " + numeroTurno + ": " + e.getMessage());
        }
    }
    
    /**
     * Muestra el mensaje de "sin turnos vigentes"
     */
    private void mostrarMensajeSinTurnosVigentes() {
        // Only makes the empty-state view visible. Unlike mostrarSinTurnosPendientes, it neither
        // clears the container nor binds the reserve button.
        System.out.println("=== MOSTRANDO MENSAJE SIN TURNOS VIGENTES ===");
        
        // Mostrar el mensaje de "sin turnos vigentes"
        LinearLayout mensajeSinTurnos = findViewById(R.id.mensaje_sin_turnos_vigentes);
        // The lookup result is assigned to a LinearLayout, so the view must be declared as one in
        // the layout or the assignment throws a ClassCastException.
        if (mensajeSinTurnos != null) {
            mensajeSinTurnos.setVisibility(View.VISIBLE);
            System.out.println("✅ Mostrando mensaje de sin turnos vigentes");
        } else {
            System.out.println("⚠️ No se encontró el mensaje de sin turnos vigentes");
        }
        
        System.out.println("=============================================");
    }

    
    /**
     * Cancela un turno pendiente
     */
    private void cancelarTurno(int turnoId, String nombreMascota) {
        // Asks for confirmation first, and only the positive button sends the cancel request.
        // Success is judged by ok in the response body, not just by onSuccess being called. A
        // successful cancel reloads the pending list after one second.
        System.out.println("=== CANCELANDO TURNO ===");
        System.out.println("Turno ID: " + turnoId);
        System.out.println("Mascota: " + nombreMascota);
        System.out.println("=======================");
        
        // Mostrar diálogo de confirmación
        new AlertDialog.Builder(this)
            .setTitle("Confirmar cancelación")
            .setMessage("¿Estás seguro de que quieres cancelar el turno de " + nombreMascota + "?")
            .setPositiveButton("Sí, cancelar", (dialog, which) -> {
                // Llamar a la API para cancelar el turno
                ApiClient.cancelarTurno(turnoId, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        runOnUiThread(() -> {
                            if (response.optBoolean("ok", false)) {
                                Toast.makeText(WelcomeActivity.this, "✅ Turno cancelado exitosamente", Toast.LENGTH_SHORT).show();
                                // Recargar los turnos pendientes
                                new Handler().postDelayed(() -> {
                                    // The Handler is created on the UI thread, inside
                                    // runOnUiThread, so the delayed reload also runs on that
                                    // thread.
                                    cargarTurnosPendientes();
                                }, 1000);
                            } else {
                                // A response whose ok is false or missing shows the same error
                                // toast as a failed request, and the list is not reloaded.
                                Toast.makeText(WelcomeActivity.this, "❌ Error al cancelar turno", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    
                    @Override
                    public void onError(String error) {
                        runOnUiThread(() -> {
                            Toast.makeText(WelcomeActivity.this, "❌ Error al cancelar turno", Toast.LENGTH_SHORT).show();
                        });
                    }
                });
            })
            .setNegativeButton("Cancelar", (dialog, which) -> {
                // The negative button only shows a toast, and the dialog closes on its own after
                // either button.
                Toast.makeText(this, "Cancelación cancelada", Toast.LENGTH_SHORT).show();
            })
            .show();
    }
    
    /**
     * Envía un mensaje de contacto desde la sección de contacto
     */
    private void enviarMensajeContacto() {
        // Checks the trimmed text from etContactoComentario on the UI thread before any network
        // work. Example: Hola is 4 characters and stops at the minimum check, while a text of 10
        // to 1000 characters passes. Each failed check shows a toast and moves focus back to the
        // field.
        EditText etMensaje = findViewById(R.id.etContactoComentario);
        if (etMensaje == null) {
            Toast.makeText(this, "❌ Error: Campo de mensaje no encontrado", Toast.LENGTH_LONG).show();
            return;
        }
        
        String mensaje = etMensaje.getText().toString().trim();
        
        // Validar que el mensaje no esté vacío
        if (mensaje.isEmpty()) {
            Toast.makeText(this, "❌ Por favor, escribe tu mensaje", Toast.LENGTH_LONG).show();
            etMensaje.requestFocus();
            return;
        }
        
        // Validar longitud mínima
        if (mensaje.length() < 10) {
            Toast.makeText(this, "❌ El mensaje debe tener al menos 10 caracteres", Toast.LENGTH_LONG).show();
            etMensaje.requestFocus();
            return;
        }
        
        // Validar longitud máxima
        if (mensaje.length() > 1000) {
            Toast.makeText(this, "❌ El mensaje no puede exceder 1000 caracteres", Toast.LENGTH_LONG).show();
            etMensaje.requestFocus();
            return;
        }
        
        // Mostrar indicador de carga
        Toast.makeText(this, "📤 Enviando mensaje...", Toast.LENGTH_SHORT).show();
        
        // Enviar mensaje a la API
        EnviarMensajeTask task = new EnviarMensajeTask();
        // A new task is created on each send because an AsyncTask instance can be executed only
        // once.
        task.execute(mensaje);
    }
    
    /**
     * Clase AsyncTask para enviar mensaje de contacto
     */
    private class EnviarMensajeTask extends AsyncTask<String, Void, String> {
        /**
         * doInBackground runs off the UI thread and reports its outcome as a string whose prefix
         * decides the toast: SUCCESS: for a 2xx status, Error: with status and body for other
         * statuses, ERROR: when validation fails, and Exception: with the message when something
         * throws.
         */
        @Override
        protected String doInBackground(String... params) {
            String mensaje = params[0];
            
            try {
                // Validar datos de entrada
                if (!DataFormatHelper.validateRequiredFields(new String[]{mensaje})) {
                    // Checks the required-field rule again through DataFormatHelper; a failure
                    // returns the ERROR: string without sending anything.
                    return "ERROR: El mensaje no puede estar vacío";
                }
                
                String url = ApiClient.ENDPOINT_COMENTARIOS;
                
                // Crear JSON usando helper estándar
                JSONObject json = DataFormatHelper.createComentarioJSON(mensaje, "contacto");
                
                DataFormatHelper.logRequest("ENVIAR COMENTARIO CONTACTO", url, json);
                
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                // Posts the JSON built by DataFormatHelper.createComentarioJSON, holding the
                // message and the type contacto, to ApiClient.ENDPOINT_COMENTARIOS.
                ConexionHTTP.HttpResponse response = client.post(url, json.toString());
                
                DataFormatHelper.logDetailedResponse("ENVIAR COMENTARIO CONTACTO", response.getStatusCode(), response.getBody());
                
                // Any status from 200 to 299 counts as success; 199 and 300 do not.
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    return "SUCCESS: Comentario de contacto enviado correctamente";
                } else {
                    return "Error: " + response.getStatusCode() + " - " + response.getBody();
                }
                
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread. substring(8) drops the eight characters of
            // SUCCESS:, so the toast shows only the sentence after it. The field is cleared only
            // on success, so a failed message stays in place to be sent again.
            if (result.startsWith("SUCCESS:")) {
                Toast.makeText(WelcomeActivity.this, "✅ " + result.substring(8), Toast.LENGTH_LONG).show();
                // Limpiar el campo de texto
                EditText etMensaje = findViewById(R.id.etContactoComentario);
                if (etMensaje != null) {
                    etMensaje.setText("");
                }
            } else {
                Toast.makeText(WelcomeActivity.this, "❌ Error al enviar mensaje: " + result, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Abre las recetas filtradas por el turno indicado
     */
    private void verRecetaTurno(int turnoId, String nombreMascota, String fechaTurno, String horaTurno, String servicio, String veterinario) {
        // Rejects non-positive ids with a toast, then starts PerfilRecetasActivity with the
        // appointment id, the texts shown on the card and filtro_turno set to true as extras.
        System.out.println("=== VER RECETA TURNO ===");
        System.out.println("Turno ID: " + turnoId);
        System.out.println("Turno ID válido: " + (turnoId > 0));
        System.out.println("Mascota: " + nombreMascota);
        System.out.println("Fecha: " + fechaTurno);
        System.out.println("Hora: " + horaTurno);
        System.out.println("Servicio: " + servicio);
        System.out.println("Veterinario: " + veterinario);
        System.out.println("========================");
        
        // No permitir turnoId < 1
        if (turnoId <= 0) {
            // The completed-card builder already skips records without a positive id, so this
            // check only comes into play if the method is reached some other way.
            System.out.println("❌ ERROR: TurnoId inválido en verRecetaTurno: " + turnoId);
            Toast.makeText(this, "Error: ID de turno inválido", Toast.LENGTH_LONG).show();
            return;
        }
        
        Toast.makeText(this, "Cargando receta...", Toast.LENGTH_SHORT).show();
        
        // Navegar directamente a PerfilRecetasActivity con filtros específicos del turno
        Intent intent = new Intent(this, PerfilRecetasActivity.class);
        
        // Pasar datos del turno para filtrar
        intent.putExtra("turno_id", turnoId);
        // turno_id is put as an int and the other values as strings, so any reader has to use the
        // matching getter types.
        intent.putExtra("mascota_nombre", nombreMascota);
        intent.putExtra("fecha_turno", fechaTurno);
        intent.putExtra("hora_turno", horaTurno);
        intent.putExtra("servicio", servicio);
        intent.putExtra("veterinario", veterinario);
        intent.putExtra("filtro_turno", true); // Indicar que es un filtro por turno específico
        
        System.out.println("✅ === INTENT CREADO ===");
        System.out.println("Turno ID: " + turnoId);
        System.out.println("Filtro turno: true");
        System.out.println("Mascota: " + nombreMascota);
        System.out.println("Fecha: " + fechaTurno);
        System.out.println("Hora: " + horaTurno);
        System.out.println("Servicio: " + servicio);
        System.out.println("Veterinario: " + veterinario);
        System.out.println("=====================");
        System.out.println("✅ Navegando a PerfilRecetasActivity con turnoId válido: " + turnoId);
        startActivity(intent);
    }
    
    /**
     * Carga las internaciones activas y las muestra en el contenedor
     */
    private void cargarInternacionesActivas() {
        // obtenerInternacionesActivas returns a future. thenAccept posts the list to the UI
        // thread, where an empty list shows the empty state and a non-empty one draws cards.
        // exceptionally handles a failed future by showing the same empty state.
        System.out.println("=== CARGANDO INTERNACIONES ACTIVAS ===");
        
        // Usar la API de internaciones
        InternacionAPI.obtenerInternacionesActivas()
            .thenAccept(internaciones -> runOnUiThread(() -> {
                System.out.println("=== INTERNACIONES ACTIVAS SUCCESS ===");
                System.out.println("Internaciones encontradas: " + internaciones.size());
                System.out.println("=====================================");
                
                // Checking isEmpty first keeps an empty result from leaving a cleared container
                // with no message.
                if (internaciones.isEmpty()) {
                    mostrarSinInternacionesActivas();
                } else {
                    mostrarInternacionesActivas(internaciones);
                }
            }))
            .exceptionally(throwable -> {
                runOnUiThread(() -> {
                    System.out.println("=== INTERNACIONES ACTIVAS ERROR ===");
                    System.out.println("Error: " + throwable.getMessage());
                    System.out.println("===================================");
                    
                    mostrarSinInternacionesActivas();
                });
                // exceptionally must return a value of the stage's type; null completes the chain
                // and is not used afterwards.
                return null;
            });
    }
    
    /**
     * Muestra las internaciones activas en el contenedor
     */
    private void mostrarInternacionesActivas(List<Internacion> internaciones) {
        // Clears the container and hides the empty message before adding one card per item in list
        // order. Any exception falls back to the empty state, which clears the container again.
        try {
            // Obtener el contenedor
            LinearLayout contenedorInternaciones = findViewById(R.id.contenedor_internaciones);
            
            // A missing container ends the method without showing the empty message either.
            if (contenedorInternaciones == null) {
                System.out.println("⚠️ Contenedor de internaciones no encontrado");
                return;
            }
            
            // Limpiar el contenedor
            contenedorInternaciones.removeAllViews();
            
            // Ocultar el mensaje de "sin internaciones"
            View mensajeSinInternaciones = findViewById(R.id.mensaje_sin_internaciones);
            if (mensajeSinInternaciones != null) {
                mensajeSinInternaciones.setVisibility(View.GONE);
            }
            
            // Agregar cada internación como card
            for (Internacion internacion : internaciones) {
                crearCardInternacionActiva(internacion, contenedorInternaciones);
            }
            
            System.out.println("✅ Internaciones activas mostradas: " + internaciones.size());
            
        } catch (Exception e) {
            System.out.println("Error mostrando internaciones activas: " + e.getMessage());
            mostrarSinInternacionesActivas();
        }
    }
    
    /**
     * Crea una card para una internación activa
     */
    private void crearCardInternacionActiva(Internacion internacion, LinearLayout contenedor) {
        // Builds one hospitalization card with four sections stacked vertically: a row of badges
        // (type, severity for emergencies, status), a pet and veterinarian line, the medical text
        // fields, and a footer with discharge date and cost. Backgrounds are GradientDrawables
        // created in code rather than drawable resources.
        try {
            // Crear la card principal
            LinearLayout cardInternacion = new LinearLayout(this);
            cardInternacion.setOrientation(LinearLayout.VERTICAL);
            cardInternacion.setPadding(20, 20, 20, 20);
            
            // Aplicar el estilo de card clara con borde
            android.graphics.drawable.GradientDrawable cardBackground = new android.graphics.drawable.GradientDrawable();
            // parseColor throws for a malformed string; the outer catch would then log the error
            // and skip the card. Corner radius and stroke width are in pixels.
            cardBackground.setColor(android.graphics.Color.parseColor("#FEFCFB"));
            cardBackground.setCornerRadius(8);
            cardBackground.setStroke(1, android.graphics.Color.parseColor("#E5E7EB"));
            cardInternacion.setBackground(cardBackground);
            
            // Parámetros de la card
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(16, 8, 16, 8);
            cardInternacion.setLayoutParams(cardParams);
            
            // Layout de tags
            LinearLayout tagLayout = new LinearLayout(this);
            tagLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tagParams.setMargins(0, 0, 0, 8);
            tagLayout.setLayoutParams(tagParams);
            
            // Tag de tipo (Internación/Emergencia)
            TextView tvTipoBadge = new TextView(this);
            // isEmergencia decides the type label, the badge color, whether a severity badge and a
            // surgeon line appear, and which status mapping applies.
            String tipoTexto = internacion.isEmergencia() ? "Emergencia" : "Internación";
            tvTipoBadge.setText(tipoTexto);
            tvTipoBadge.setTextSize(10);
            tvTipoBadge.setTextColor(android.graphics.Color.WHITE);
            tvTipoBadge.setTypeface(null, android.graphics.Typeface.BOLD);
            tvTipoBadge.setPadding(12, 6, 12, 6);
            
            // Fondo del badge de tipo
            android.graphics.drawable.GradientDrawable tipoBackground = new android.graphics.drawable.GradientDrawable();
            tipoBackground.setCornerRadius(12);
            tipoBackground.setColor(internacion.isEmergencia() ? 
                android.graphics.Color.parseColor("#DC2626") : 
                android.graphics.Color.parseColor("#9333EA"));
            tvTipoBadge.setBackground(tipoBackground);
            
            LinearLayout.LayoutParams tipoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tipoParams.setMargins(0, 0, 6, 0);
            tvTipoBadge.setLayoutParams(tipoParams);
            tagLayout.addView(tvTipoBadge);
            
            // Tag de gravedad (solo mostrar para emergencia)
            if (internacion.isEmergencia() && internacion.getGravedad() != null && !internacion.getGravedad().isEmpty()) {
                // The severity badge appears only for emergencies with a non-empty value. It is
                // capitalized for display, so CRITICA shows as Critica, and colored by
                // obtenerColorGravedad.
                TextView tvGravedad = new TextView(this);
                String gravedadTexto = capitalizarPrimeraLetra(internacion.getGravedad());
                tvGravedad.setText(gravedadTexto);
                tvGravedad.setTextSize(10);
                tvGravedad.setTextColor(android.graphics.Color.WHITE);
                tvGravedad.setTypeface(null, android.graphics.Typeface.BOLD);
                tvGravedad.setPadding(12, 6, 12, 6);
                
                // Fondo del badge de gravedad
                android.graphics.drawable.GradientDrawable gravedadBackground = new android.graphics.drawable.GradientDrawable();
                gravedadBackground.setCornerRadius(12);
                gravedadBackground.setColor(obtenerColorGravedad(internacion.getGravedad()));
                tvGravedad.setBackground(gravedadBackground);
                
                LinearLayout.LayoutParams gravedadParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                gravedadParams.setMargins(0, 0, 6, 0);
                tvGravedad.setLayoutParams(gravedadParams);
                tagLayout.addView(tvGravedad);
            }
            
            // Tag del estado (texto descriptivo)
            TextView tvTagEstado = new TextView(this);
            // Status text and color come from two separate lookups on the same lowercased status,
            // so a new status needs an entry in both methods to show a matching label and color.
            String estadoTexto = obtenerTextoEstadoInternacion(internacion);
            tvTagEstado.setText(estadoTexto);
            tvTagEstado.setTextSize(12);
            tvTagEstado.setTextColor(android.graphics.Color.WHITE);
            tvTagEstado.setTypeface(null, android.graphics.Typeface.BOLD);
            tvTagEstado.setPadding(12, 6, 12, 6);
            
            // Fondo del tag
            android.graphics.drawable.GradientDrawable tagBackground = new android.graphics.drawable.GradientDrawable();
            tagBackground.setCornerRadius(16);
            tagBackground.setColor(obtenerColorTagEstadoInternacion(internacion));
            tvTagEstado.setBackground(tagBackground);
            
            LinearLayout.LayoutParams tagTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvTagEstado.setLayoutParams(tagTextParams);
            tagLayout.addView(tvTagEstado);
            
            // Información de la internación
            LinearLayout infoLayout = new LinearLayout(this);
            infoLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            infoParams.setMargins(0, 12, 0, 0);
            infoLayout.setLayoutParams(infoParams);
            
            // Información de mascota y veterinario con apellido
            TextView tvInfo = new TextView(this);
            // The veterinarian's surname is appended only when present, so a record without one
            // shows the first name alone after the pet name.
            String nombreVetCompleto = internacion.getNombreVeterinario();
            if (internacion.getApellidoVeterinario() != null && !internacion.getApellidoVeterinario().isEmpty()) {
                nombreVetCompleto += " " + internacion.getApellidoVeterinario();
            }
            String info = internacion.getNombreMascota() + " - " + nombreVetCompleto;
            tvInfo.setText(info);
            tvInfo.setTextSize(14);
            tvInfo.setTextColor(android.graphics.Color.parseColor("#6B7280"));
            LinearLayout.LayoutParams infoTextParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            infoTextParams.setMargins(0, 0, 0, 4);
            tvInfo.setLayoutParams(infoTextParams);
            infoLayout.addView(tvInfo);
            
            // Información del cirujano (solo si no es emergencia)
            if (!internacion.isEmergencia() && internacion.getNombreCirujano() != null && !internacion.getNombreCirujano().isEmpty()) {
                // The surgeon line is skipped for emergencies and whenever no surgeon name is set,
                // and the surname is appended the same way as for the veterinarian.
                TextView tvCirujano = new TextView(this);
                String nombreCirujanoCompleto = internacion.getNombreCirujano();
                if (internacion.getApellidoCirujano() != null && !internacion.getApellidoCirujano().isEmpty()) {
                    nombreCirujanoCompleto += " " + internacion.getApellidoCirujano();
                }
                tvCirujano.setText("Cirujano: " + nombreCirujanoCompleto);
                tvCirujano.setTextSize(13);
                tvCirujano.setTextColor(android.graphics.Color.parseColor("#6B7280"));
                LinearLayout.LayoutParams cirujanoParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                cirujanoParams.setMargins(0, 0, 0, 8);
                tvCirujano.setLayoutParams(cirujanoParams);
                infoLayout.addView(tvCirujano);
            }
            
            // Información médica detallada
            LinearLayout medicalLayout = new LinearLayout(this);
            medicalLayout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams medicalParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            medicalParams.setMargins(0, 8, 0, 0);
            medicalLayout.setLayoutParams(medicalParams);
            
            // Motivo
            TextView tvMotivo = new TextView(this);
            // Each medical field shows No especificado when it is null or empty. Max lines set to
            // Integer.MAX_VALUE with no ellipsis lets long texts wrap fully instead of being cut.
            String motivoTexto = (internacion.getMotivo() != null && !internacion.getMotivo().isEmpty()) 
                ? internacion.getMotivo() : "No especificado";
            tvMotivo.setText("Motivo: " + motivoTexto);
            tvMotivo.setTextSize(13);
            tvMotivo.setTextColor(android.graphics.Color.parseColor("#374151"));
            // ✅ Campos con altura automática para mostrar texto completo
            tvMotivo.setMaxLines(Integer.MAX_VALUE);
            tvMotivo.setEllipsize(null);
            LinearLayout.LayoutParams motivoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            motivoParams.setMargins(0, 0, 0, 4);
            tvMotivo.setLayoutParams(motivoParams);
            medicalLayout.addView(tvMotivo);
            
            // Síntomas
            TextView tvSintomas = new TextView(this);
            String sintomasTexto = internacion.getSintomasObservados();
            String sintomas = (sintomasTexto != null && !sintomasTexto.isEmpty()) 
                ? sintomasTexto : "No especificado";
            tvSintomas.setText("Síntomas: " + sintomas);
            tvSintomas.setTextSize(13);
            tvSintomas.setTextColor(android.graphics.Color.parseColor("#374151"));
            // ✅ Campos con altura automática para mostrar texto completo
            tvSintomas.setMaxLines(Integer.MAX_VALUE);
            tvSintomas.setEllipsize(null);
            LinearLayout.LayoutParams sintomasParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            sintomasParams.setMargins(0, 0, 0, 4);
            tvSintomas.setLayoutParams(sintomasParams);
            medicalLayout.addView(tvSintomas);
            
            // Diagnóstico
            TextView tvDiagnostico = new TextView(this);
            String diagnostico = (internacion.getDiagnostico() != null && !internacion.getDiagnostico().isEmpty()) 
                ? internacion.getDiagnostico() : "No especificado";
            tvDiagnostico.setText("Diagnóstico: " + diagnostico);
            tvDiagnostico.setTextSize(13);
            tvDiagnostico.setTextColor(android.graphics.Color.parseColor("#374151"));
            // ✅ Campos con altura automática para mostrar texto completo
            tvDiagnostico.setMaxLines(Integer.MAX_VALUE);
            tvDiagnostico.setEllipsize(null);
            LinearLayout.LayoutParams diagnosticoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            diagnosticoParams.setMargins(0, 0, 0, 4);
            tvDiagnostico.setLayoutParams(diagnosticoParams);
            medicalLayout.addView(tvDiagnostico);
            
            // Tratamiento
            TextView tvTratamiento = new TextView(this);
            String tratamiento = (internacion.getTratamiento() != null && !internacion.getTratamiento().isEmpty()) 
                ? internacion.getTratamiento() : "No especificado";
            tvTratamiento.setText("Tratamiento: " + tratamiento);
            tvTratamiento.setTextSize(13);
            tvTratamiento.setTextColor(android.graphics.Color.parseColor("#374151"));
            // ✅ Campos con altura automática para mostrar texto completo
            tvTratamiento.setMaxLines(Integer.MAX_VALUE);
            tvTratamiento.setEllipsize(null);
            LinearLayout.LayoutParams tratamientoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tratamientoParams.setMargins(0, 0, 0, 4);
            tvTratamiento.setLayoutParams(tratamientoParams);
            medicalLayout.addView(tvTratamiento);
            
            // Medicamentos (si están disponibles)
            String medicamentosTexto = internacion.getMedicamentosAplicados();
            // Medications is the only medical row left out entirely when missing, and it also
            // treats the literal text null as missing.
            if (medicamentosTexto != null && !medicamentosTexto.isEmpty() && !medicamentosTexto.equals("null")) {
                TextView tvMedicamentos = new TextView(this);
                tvMedicamentos.setText("Medicamentos: " + medicamentosTexto);
                tvMedicamentos.setTextSize(13);
                tvMedicamentos.setTextColor(android.graphics.Color.parseColor("#374151"));
                // ✅ Campos con altura automática para mostrar texto completo
                tvMedicamentos.setMaxLines(Integer.MAX_VALUE);
                tvMedicamentos.setEllipsize(null);
                LinearLayout.LayoutParams medicamentosParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                medicamentosParams.setMargins(0, 0, 0, 4);
                tvMedicamentos.setLayoutParams(medicamentosParams);
                medicalLayout.addView(tvMedicamentos);
            }
            
            // Observaciones del cirujano
            TextView tvObservaciones = new TextView(this);
            String observacionesTexto = internacion.getObservacionesCirujano();
            String observaciones = (observacionesTexto != null && !observacionesTexto.isEmpty()) 
                ? observacionesTexto : "No especificado";
            tvObservaciones.setText("Observaciones: " + observaciones);
            tvObservaciones.setTextSize(13);
            tvObservaciones.setTextColor(android.graphics.Color.parseColor("#374151"));
            // ✅ Campos con altura automática para mostrar texto completo
            tvObservaciones.setMaxLines(Integer.MAX_VALUE);
            tvObservaciones.setEllipsize(null);
            LinearLayout.LayoutParams observacionesParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            observacionesParams.setMargins(0, 0, 0, 4);
            tvObservaciones.setLayoutParams(observacionesParams);
            medicalLayout.addView(tvObservaciones);
            
            // Recomendaciones
            TextView tvRecomendaciones = new TextView(this);
            String recomendacionesTexto = internacion.getRecomendaciones();
            String recomendaciones = (recomendacionesTexto != null && !recomendacionesTexto.isEmpty()) 
                ? recomendacionesTexto : "No especificado";
            tvRecomendaciones.setText("Recomendaciones: " + recomendaciones);
            tvRecomendaciones.setTextSize(13);
            tvRecomendaciones.setTextColor(android.graphics.Color.parseColor("#374151"));
            // ✅ Campos con altura automática para mostrar texto completo
            tvRecomendaciones.setMaxLines(Integer.MAX_VALUE);
            tvRecomendaciones.setEllipsize(null);
            LinearLayout.LayoutParams recomendacionesParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            recomendacionesParams.setMargins(0, 0, 0, 4);
            tvRecomendaciones.setLayoutParams(recomendacionesParams);
            medicalLayout.addView(tvRecomendaciones);
            
            // Layout para fecha de alta y costo
            LinearLayout footerLayout = new LinearLayout(this);
            footerLayout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            footerParams.setMargins(0, 12, 0, 0);
            footerLayout.setLayoutParams(footerParams);
            
            // Fecha de alta (con manejo de valores nulos)
            TextView tvAlta = new TextView(this);
            String fechaAlta = internacion.getFechaAlta();
            
            // Debug: Verificar el valor de fecha_alta
            System.out.println("=== DEBUG ALTA ===");
            System.out.println("Fecha alta raw: '" + fechaAlta + "'");
            System.out.println("Es null: " + (fechaAlta == null));
            System.out.println("Está vacío: " + (fechaAlta != null && fechaAlta.isEmpty()));
            System.out.println("Es 'null': " + (fechaAlta != null && fechaAlta.equals("null")));
            System.out.println("==================");
            
            // A discharge date that is null, empty or the text null shows No tiene alta. Otherwise
            // formatearFechaInternacion turns yyyy-MM-dd into dd/MM/yyyy and leaves other shapes
            // unchanged.
            String textoAlta = (fechaAlta != null && !fechaAlta.isEmpty() && !fechaAlta.equals("null")) 
                ? "Alta: " + formatearFechaInternacion(fechaAlta) : "No tiene alta";
            tvAlta.setText(textoAlta);
            tvAlta.setTextSize(12);
            tvAlta.setTextColor(android.graphics.Color.parseColor("#6B7280"));
            LinearLayout.LayoutParams altaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Weight 1 lets the discharge text take the free width, pushing the cost to the right
            // end of the footer.
            altaParams.weight = 1;
            tvAlta.setLayoutParams(altaParams);
            
            // Costo - Formatear como $X.XXX,XX
            TextView tvCosto = new TextView(this);
            // A zero or negative cost shows "$0,00". Otherwise the number gets a dot for
            // thousands and a comma for decimals, whatever the device locale: 1234.5 gives
            // "$1.234,50".
            String costo = "$0,00";
            if (internacion.getCosto() > 0) {
                DecimalFormat formatter = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(new Locale("es", "AR")));
                String costoFormateado = formatter.format(internacion.getCosto());
                costo = "$" + costoFormateado;
            }
            tvCosto.setText(costo);
            tvCosto.setTextSize(14);
            tvCosto.setTextColor(android.graphics.Color.parseColor("#10B981"));
            tvCosto.setTypeface(null, android.graphics.Typeface.BOLD);
            LinearLayout.LayoutParams costoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tvCosto.setLayoutParams(costoParams);
            
            footerLayout.addView(tvAlta);
            footerLayout.addView(tvCosto);
            
            // Agregar elementos a la card
            cardInternacion.addView(tagLayout);
            // Sections are added in display order: badges, pet line, medical fields, footer.
            cardInternacion.addView(infoLayout);
            cardInternacion.addView(medicalLayout);
            cardInternacion.addView(footerLayout);
            
            // Agregar la card al contenedor
            contenedor.addView(cardInternacion);
            
        } catch (Exception e) {
            System.out.println("Error creando card de internación activa: " + e.getMessage());
        }
    }
    
    /**
     * Muestra el mensaje de "sin internaciones activas"
     */
    private void mostrarSinInternacionesActivas() {
        // Removes every card and shows the empty message. A missing container returns early,
        // before the message is touched.
        try {
            // Obtener el contenedor
            LinearLayout contenedorInternaciones = findViewById(R.id.contenedor_internaciones);
            if (contenedorInternaciones == null) {
                System.out.println("⚠️ Contenedor de internaciones no encontrado");
                return;
            }
            
            // Limpiar el contenedor
            contenedorInternaciones.removeAllViews();
            
            // Mostrar el mensaje de "sin internaciones"
            View mensajeSinInternaciones = findViewById(R.id.mensaje_sin_internaciones);
            if (mensajeSinInternaciones != null) {
                mensajeSinInternaciones.setVisibility(View.VISIBLE);
            }
            
            System.out.println("✅ Mensaje sin internaciones activas mostrado");
            
        } catch (Exception e) {
            System.out.println("Error mostrando mensaje sin internaciones: " + e.getMessage());
        }
    }
    
    /**
     * Obtiene el color para el estado de una internación
     */
    private int obtenerColorEstadoInternacion(String estado) {
        // Maps a raw status to a color with a case-insensitive switch, and unknown values get the
        // default. Unlike obtenerColorTagEstadoInternacion it ignores the emergency flag, and it
        // calls toLowerCase directly, so the status must not be null.
        switch (estado.toLowerCase()) {
            case "sin_cirujano_asignado":
                return android.graphics.Color.parseColor("#F59E0B"); // Naranja
            case "internado":
                return android.graphics.Color.parseColor("#3B82F6"); // Azul
            case "asignado_cirujano":
                return android.graphics.Color.parseColor("#8B5CF6"); // Morado
            case "en_cirugia":
                return android.graphics.Color.parseColor("#EF4444"); // Rojo
            case "cirugia_terminada":
                return android.graphics.Color.parseColor("#F97316"); // Naranja claro
            case "fallecido":
                return android.graphics.Color.parseColor("#6B7280"); // Gris
            case "alta":
                return android.graphics.Color.parseColor("#10B981"); // Verde
            default:
                return android.graphics.Color.parseColor("#6B7280"); // Gris por defecto
        }
    }
    
    /**
     * Obtiene el texto descriptivo del estado de una internación
     */
    private String obtenerTextoEstadoInternacion(Internacion internacion) {
        // Matching is case-insensitive: EN_CIRUGIA and en_cirugia both give En Cirugía. For
        // emergencies an unknown status is shown as its raw text, while for regular stays it shows
        // Internado. alta and alta_completa give the same label in both branches.
        String estado = internacion.getEstado();
        if (estado == null) {
            return "Desconocido";
        }
        
        // Mapear estados de emergencia a textos amigables
        if (internacion.isEmergencia()) {
            switch (estado.toLowerCase()) {
                case "en_atencion":
                    return "En Atención";
                case "estable":
                    return "Estable";
                case "critico":
                    return "Crítico";
                case "en_recuperacion":
                    return "En Recuperación";
                case "fallecido":
                    return "Fallecido";
                case "alta":
                case "alta_completa":
                    return "Alta Completa";
                default:
                    return estado;
            }
        } else {
            // Mapear estados de internación normal a textos amigables
            switch (estado.toLowerCase()) {
                case "sin_cirujano_asignado":
                    return "Sin Cirujano";
                case "internado":
                    return "Internado";
                case "asignado_cirujano":
                    return "Cirujano Asignado";
                case "en_cirugia":
                    return "En Cirugía";
                case "cirugia_terminada":
                    return "Cirugía Terminada";
                case "en_recuperacion":
                    return "En Recuperación";
                case "fallecido":
                    return "Fallecido";
                case "alta":
                case "alta_completa":
                    return "Alta Completa";
                default:
                    return "Internado";
            }
        }
    }
    
    /**
     * Obtiene el color para el tag del estado de una internación
     */
    private int obtenerColorTagEstadoInternacion(Internacion internacion) {
        // Uses the same branching as obtenerTextoEstadoInternacion, so each label gets its own
        // color. A null status gets the same color as an unknown emergency status, while an
        // unknown regular status gets the color used for internado.
        String estado = internacion.getEstado();
        if (estado == null) {
            return android.graphics.Color.parseColor("#6B7280"); // Gris para desconocido
        }
        
        if (internacion.isEmergencia()) {
            switch (estado.toLowerCase()) {
                case "en_atencion":
                    return android.graphics.Color.parseColor("#EF4444"); // Rojo - urgente
                case "estable":
                    return android.graphics.Color.parseColor("#3B82F6"); // Azul - estable
                case "critico":
                    return android.graphics.Color.parseColor("#DC2626"); // Rojo oscuro - crítico
                case "en_recuperacion":
                    return android.graphics.Color.parseColor("#F59E0B"); // Amarillo - recuperación
                case "fallecido":
                    return android.graphics.Color.parseColor("#6B7280"); // Gris - fallecido
                case "alta":
                case "alta_completa":
                    return android.graphics.Color.parseColor("#10B981"); // Verde - alta
                default:
                    return android.graphics.Color.parseColor("#6B7280"); // Gris por defecto
            }
        } else {
            switch (estado.toLowerCase()) {
                case "sin_cirujano_asignado":
                    return android.graphics.Color.parseColor("#F59E0B"); // Naranja - esperando
                case "internado":
                    return android.graphics.Color.parseColor("#3B82F6"); // Azul - internado
                case "asignado_cirujano":
                    return android.graphics.Color.parseColor("#8B5CF6"); // Morado - asignado
                case "en_cirugia":
                    return android.graphics.Color.parseColor("#EF4444"); // Rojo - en cirugía
                case "cirugia_terminada":
                    return android.graphics.Color.parseColor("#F97316"); // Naranja claro - terminada
                case "en_recuperacion":
                    return android.graphics.Color.parseColor("#3B82F6"); // Azul - internado/recuperación
                case "fallecido":
                    return android.graphics.Color.parseColor("#6B7280"); // Gris - fallecido
                case "alta":
                case "alta_completa":
                    return android.graphics.Color.parseColor("#10B981"); // Verde - alta
                default:
                    return android.graphics.Color.parseColor("#3B82F6"); // Azul por defecto
            }
        }
    }
    
    /**
     * Obtiene el color para el tag de gravedad
     */
    private int obtenerColorGravedad(String gravedad) {
        // Matching is case-insensitive, so Grave and grave hit the same case. Null, empty and
        // unknown severities share the default color.
        if (gravedad == null || gravedad.isEmpty()) {
            return android.graphics.Color.parseColor("#6B7280"); // Gris por defecto
        }
        
        switch (gravedad.toLowerCase()) {
            case "leve":
                return android.graphics.Color.parseColor("#10B981"); // Verde
            case "moderada":
                return android.graphics.Color.parseColor("#F59E0B"); // Amarillo
            case "grave":
                return android.graphics.Color.parseColor("#F97316"); // Naranja
            case "critica":
                return android.graphics.Color.parseColor("#DC2626"); // Rojo
            default:
                return android.graphics.Color.parseColor("#6B7280"); // Gris por defecto
        }
    }
    
    /**
     * Capitaliza la primera letra de un texto
     */
    private String capitalizarPrimeraLetra(String texto) {
        // Upper-cases the first character and lower-cases the rest: moderada and MODERADA both
        // become Moderada. Null and empty are returned as given.
        if (texto == null || texto.isEmpty()) {
            return texto;
        }
        return texto.substring(0, 1).toUpperCase() + texto.substring(1).toLowerCase();
    }
    
    /**
     * Formatea fecha y hora del servidor a formato legible
     */
    private String formatearFechaHoraInternacion(String fecha, String hora) {
        // Parses the date as yyyy-MM-dd and prints it as dd/MM/yyyy, appending - followed by the
        // time when one is given. SimpleDateFormat.parse reads only the leading date, so any
        // trailing time part in fecha is ignored. On a parse failure the raw fecha is returned
        // without the time.
        try {
            // Formato esperado de la fecha: yyyy-MM-dd
            java.text.SimpleDateFormat inputFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
            java.text.SimpleDateFormat outputFormat = new java.text.SimpleDateFormat("dd/MM/yyyy");
            
            java.util.Date date = inputFormat.parse(fecha);
            String fechaFormateada = outputFormat.format(date);
            
            // Si hay hora, la incluimos
            if (hora != null && !hora.isEmpty()) {
                return fechaFormateada + " - " + hora;
            }
            
            return fechaFormateada;
        } catch (Exception e) {
            return fecha; // Devolver fecha original si hay error
        }
    }
    
    /**
     * Formatea solo la fecha del servidor a formato legible
     */
    private String formatearFechaInternacion(String fecha) {
        // Same conversion without a time. Any text the parser cannot read from its start is
        // returned unchanged, so the card shows the server value as a fallback.
        try {
            // Formato esperado de la fecha: yyyy-MM-dd
            java.text.SimpleDateFormat inputFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");
            java.text.SimpleDateFormat outputFormat = new java.text.SimpleDateFormat("dd/MM/yyyy");
            
            java.util.Date date = inputFormat.parse(fecha);
            return outputFormat.format(date);
        } catch (Exception e) {
            return fecha; // Devolver fecha original si hay error
        }
    }
    
    // ===== NAVEGACIÓN INFERIOR =====
    
    private static class BottomNavigationHandler {
        /**
         * A static nested class, so it holds no implicit reference to the activity. The activity
         * passed in is stored explicitly and used for the view lookups and for starting screens.
         * The tab fields stay null when the layout lacks those views.
         */
        private LinearLayout navInicio, navServicios, navProductos, navPerfil;
        private final AppCompatActivity activity;
        
        public BottomNavigationHandler(AppCompatActivity activity) {
            this.activity = activity;
        }
        
        /**
         * Must run after setContentView, since it looks up the tab views in the current layout.
         * Each listener is attached only when its view exists.
         */
        public void initBottomNavigation() {
            navInicio = activity.findViewById(R.id.nav_inicio);
            navServicios = activity.findViewById(R.id.nav_servicios);
            navProductos = activity.findViewById(R.id.nav_productos);
            navPerfil = activity.findViewById(R.id.nav_perfil);
            
            if (navInicio != null) {
                // The home tab gets a listener that does nothing, so tapping it on this screen
                // starts no new activity.
                navInicio.setOnClickListener(v -> {
                    // Ya estamos en WelcomeActivity, no hacer nada
                });
            }
            
            if (navServicios != null) {
                navServicios.setOnClickListener(v -> {
                    // Each tab starts its target screen with a plain intent and no extras or
                    // flags, and this screen stays underneath.
                    Intent serviciosIntent = new Intent(activity, ServiciosActivity.class);
                    activity.startActivity(serviciosIntent);
                });
            }
            
            if (navProductos != null) {
                navProductos.setOnClickListener(v -> {
                    // Navegar a productos
                    Intent productosIntent = new Intent(activity, ProductoActivity.class);
                    activity.startActivity(productosIntent);
                });
            }
            
            if (navPerfil != null) {
                navPerfil.setOnClickListener(v -> {
                    // Navegar al perfil
                    Intent perfilIntent = new Intent(activity, PerfilActivity.class);
                    activity.startActivity(perfilIntent);
                });
            }
        }
    }
}
