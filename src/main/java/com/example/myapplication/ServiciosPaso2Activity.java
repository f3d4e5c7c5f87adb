/*
 * Shows step 2 of the service request: it reads the pet passed from the previous screen, asks
 * ApiClient for the branch list, and fills a scrollable container with one tappable card per
 * branch, or a single message when none can be shown. Each card may list the branch's services,
 * parsed from a delimited text field. Tapping a card opens step 3 and forwards the pet data
 * together with the chosen branch. A second, independent request to the same branch endpoint only
 * prints the raw response fields to standard output and never touches the screen.
 */
package com.example.myapplication;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Paso 2 de solicitud de servicios: muestra las sucursales disponibles.
 */
public class ServiciosPaso2Activity extends AppCompatActivity {

    // Vistas y datos usados en la pantalla
    private LinearLayout containerSucursales;
    /**
     * Optional back button; the layout may omit it, so it is null-checked before use.
     */
    private Button btnVolver;

    // Datos del paso anterior
    private int mascotaId;
    /**
     * Pet data received from the previous step and forwarded unchanged to step 3. The id falls
     * back to 0 when the extra is missing, and the name may be null.
     */
    private String nombreMascota;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because every later findViewById call searches this
        // content view.
        setContentView(R.layout.activity_servicios_paso2);

        // Obtener datos del paso anterior
        obtenerDatosDelPasoAnterior();

        // Must run before any card is built. Until containerSucursales is assigned, both card
        // creation and the empty message are skipped by their null checks, so nothing appears.
        initializeComponents();
        setupBottomNavigation();
        cargarSucursalesDisponibles();
        // Issues a second, separate request to the same branch endpoint purely for logging, so
        // each screen creation sends two branch requests whose results are handled independently.
        probarConectividadSucursales();
    }

    /**
     * Obtiene los datos del paso anterior
     */
    private void obtenerDatosDelPasoAnterior() {
        Intent intent = getIntent();
        // getIntExtra needs a default, so a missing "mascota_id" becomes 0 rather than failing;
        // that 0 is forwarded to step 3 as is.
        mascotaId = intent.getIntExtra("mascota_id", 0);
        nombreMascota = intent.getStringExtra("nombre_mascota");

        System.out.println("=== DATOS DEL PASO ANTERIOR ===");
        System.out.println("Mascota ID: " + mascotaId);
        System.out.println("Nombre Mascota: " + nombreMascota);
        System.out.println("==============================");
    }

    /**
     * Inicializa los componentes de la UI
     */
    private void initializeComponents() {
        // Inicializar contenedores
        containerSucursales = findViewById(R.id.container_sucursales);

        // Botón Volver
        btnVolver = findViewById(R.id.btn_volver);
        if (btnVolver != null) {
            // Returns to the service list by starting a fresh ServiciosActivity with no flags and
            // closing this screen, so step 2 is not kept on the back stack.
            btnVolver.setOnClickListener(v -> {
                Intent intent = new Intent(ServiciosPaso2Activity.this, ServiciosActivity.class);
                startActivity(intent);
                finish();
            });
        }
    }

    /**
     * Configura la navegación inferior
     */
    private void setupBottomNavigation() {
        // The listeners below are set without null checks, so the layout must contain all four
        // navigation ids or onCreate throws.
        LinearLayout navInicio = findViewById(R.id.nav_inicio);
        LinearLayout navServicios = findViewById(R.id.nav_servicios);
        LinearLayout navProductos = findViewById(R.id.nav_productos);
        LinearLayout navPerfil = findViewById(R.id.nav_perfil);

        navInicio.setOnClickListener(v -> {
            Intent intent = new Intent(ServiciosPaso2Activity.this, WelcomeActivity.class);
            // NEW_TASK with CLEAR_TOP reuses an existing instance of the target screen, if one is
            // on the stack, and removes the activities above it; finish() then also drops this
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        navServicios.setOnClickListener(v -> {
            Intent intent = new Intent(ServiciosPaso2Activity.this, ServiciosActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        navProductos.setOnClickListener(v -> {
            Intent intent = new Intent(ServiciosPaso2Activity.this, ProductoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });

        navPerfil.setOnClickListener(v -> {
            Intent intent = new Intent(ServiciosPaso2Activity.this, PerfilActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }

    /**
     * Carga las sucursales disponibles desde la API
     */
    private void cargarSucursalesDisponibles() {
        System.out.println("=== CARGANDO SUCURSALES DISPONIBLES ===");
        // The result arrives through the ApiCallback, either onSuccess with the parsed JSON object
        // or onError with a message; both paths end by updating the container on the main thread.
        ApiClient.getSucursales(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("=== SUCURSALES DISPONIBLES SUCCESS ===");
                System.out.println("Response: " + response.toString());
                System.out.println("=====================================");

                // Views may only be changed on the main thread, so all parsing and drawing is
                // posted there. Any exception inside falls back to the "no branches" message
                // instead of leaving the container in its old state.
                runOnUiThread(() -> {
                    try {
                        System.out.println("=== ANÁLISIS DE RESPUESTA DE SUCURSALES ===");
                        System.out.println("Respuesta completa: " + response.toString());
                        System.out.println("Tiene campo 'ok': " + response.has("ok"));
                        System.out.println("Valor de 'ok': " + response.optBoolean("ok", false));
                        System.out.println("Tiene campo 'sucursales': " + response.has("sucursales"));
                        System.out.println("Tiene campo 'exito': " + response.has("exito"));
                        System.out.println("Valor de 'exito': " + response.optBoolean("exito", false));
                        System.out.println("==========================================");

                        // Stays null, which leads to the empty message, when the response has no
                        // usable "sucursales" array.
                        JSONArray sucursales = null;

                        // Verificar si la respuesta es exitosa
                        if (response.optBoolean("ok", false)) {
                            // Every branch reads the same "sucursales" key; the flags only decide
                            // whether it is read at all. For example,
                            // {"ok":false,"sucursales":[{...}]} fails the first two tests but is
                            // non-empty, so the third branch still reads the array and the cards
                            // are shown.
                            sucursales = response.optJSONArray("sucursales");
                        } else if (response.optBoolean("exito", false)) {
                            // Formato alternativo con "exito"
                            sucursales = response.optJSONArray("sucursales");
                        } else if (response.length() > 0) {
                            // La respuesta podría traer el array de sucursales sin bandera
                            try {
                                // Only an empty object {} skips every branch. optJSONArray returns
                                // null instead of throwing when the key is missing or holds a
                                // non-array value, such as a string.
                                sucursales = response.optJSONArray("sucursales");
                            } catch (Exception e) {
                                System.out.println("No se pudo convertir response a JSONArray: " + e.getMessage());
                            }
                        }

                        // An empty array is treated the same as a missing one, so the user always
                        // sees either at least one card or the empty message.
                        if (sucursales != null && sucursales.length() > 0) {
                            System.out.println("Sucursales encontradas: " + sucursales.length());
                            mostrarSucursalesDisponibles(sucursales);
                        } else {
                            System.out.println("No se encontraron sucursales en la respuesta");
                            mostrarSinSucursales();
                        }
                    } catch (Exception e) {
                        System.out.println("Error procesando sucursales: " + e.getMessage());
                        mostrarSinSucursales();
                    }
                });
            }

            @Override
            public void onError(String error) {
                System.out.println("=== SUCURSALES DISPONIBLES ERROR ===");
                System.out.println("Error: " + error);
                System.out.println("===================================");

                // A request error clears any existing cards and shows the same message used for an
                // empty result.
                runOnUiThread(() -> {
                    mostrarSinSucursales();
                });
            }
        });
    }

    /**
     * Prueba la conectividad específica con el endpoint de sucursales
     */
    private void probarConectividadSucursales() {
        System.out.println("🧪 === PRUEBA ESPECÍFICA DE SUCURSALES ===");
        System.out.println("🔗 Endpoint: https://veterinaria.example/api/cliente/servicios/servicios-sucursales.php");
        System.out.println("⏰ Timestamp: " + System.currentTimeMillis());
        System.out.println("==========================================");

        // Diagnostic only: this callback touches no views, so it needs no runOnUiThread and has no
        // effect on what the user sees.
        ApiClient.getSucursales(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("✅ PRUEBA SUCURSALES EXITOSA");
                System.out.println("📋 Respuesta completa: " + response.toString());
                System.out.println("📊 Tamaño: " + response.length() + " campos");

                // Analizar cada campo de la respuesta
                try {
                    // Walks every top-level key and prints its value with its runtime type, for
                    // example a JSONArray for "sucursales" or a Boolean for "ok".
                    Iterator<String> keys = response.keys();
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
                System.out.println("❌ ERROR EN PRUEBA DE SUCURSALES");
                System.out.println("🚨 Error: " + error);
                System.out.println("🔍 Posibles causas:");
                System.out.println("   - Endpoint no existe: https://veterinaria.example/api/cliente/servicios/servicios-sucursales.php");
                System.out.println("   - Servidor no responde");
                System.out.println("   - Problema de autenticación");
                System.out.println("   - Estructura de respuesta incorrecta");
                System.out.println("==========================================");
            }
        });
    }

    /**
     * Muestra TODAS las sucursales disponibles
     */
    private void mostrarSucursalesDisponibles(JSONArray sucursales) {
        System.out.println("=== MOSTRANDO TODAS LAS SUCURSALES DISPONIBLES ===");
        System.out.println("Total sucursales: " + sucursales.length());

        try {
            // Limpiar contenedor
            if (containerSucursales != null) {
                // Clearing first keeps repeated loads, or an earlier empty message, from piling up
                // under the new cards.
                containerSucursales.removeAllViews();
            }

            // Mostrar TODAS las sucursales disponibles
            for (int i = 0; i < sucursales.length(); i++) {
                // getJSONObject throws if an element is not an object. That aborts the loop in the
                // catch below, so cards built for earlier elements stay on screen and later ones
                // are skipped.
                JSONObject sucursal = sucursales.getJSONObject(i);
                // Each card catches its own errors, so one malformed branch object does not stop
                // the rest from being drawn.
                crearTarjetaSucursal(sucursal);
            }
        } catch (Exception e) {
            System.out.println("Error mostrando sucursales: " + e.getMessage());
        }

        System.out.println("================================================");
    }

    /**
     * Crea una tarjeta de sucursal individual
     */
    private void crearTarjetaSucursal(JSONObject sucursal) {
        try {
            // Missing fields fall back to defaults: the name becomes "Sin nombre", the address,
            // phone and services become empty, and the id becomes 0.
            String nombreSucursal = sucursal.optString("nombre", "Sin nombre");
            String direccion = sucursal.optString("direccion", "");
            String telefono = sucursal.optString("telefono", "");
            String serviciosData = sucursal.optString("servicios_data", "");
            int sucursalId = sucursal.optInt("id", 0);

            System.out.println("=== CREANDO TARJETA SUCURSAL ===");
            System.out.println("ID: " + sucursalId);
            System.out.println("Nombre: " + nombreSucursal);
            System.out.println("Dirección: " + direccion);
            System.out.println("Teléfono: " + telefono);
            System.out.println("Servicios: " + serviciosData);
            System.out.println("===============================");

            // Crear tarjeta
            LinearLayout sucursalCard = new LinearLayout(this);
            sucursalCard.setOrientation(LinearLayout.VERTICAL);
            sucursalCard.setBackgroundResource(R.drawable.bg_card_white);
            sucursalCard.setPadding(20, 20, 20, 20);

            // Parámetros de la tarjeta
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.setMargins(0, 0, 0, 20);
            sucursalCard.setLayoutParams(cardParams);

            // Hacer la tarjeta clickeable
            sucursalCard.setClickable(true);
            // Clickable and focusable let the card react to taps and keyboard focus like a button;
            // the click itself is handled by the listener set further down.
            sucursalCard.setFocusable(true);

            // Nombre de la sucursal
            TextView tvNombre = new TextView(this);
            tvNombre.setText(nombreSucursal);
            tvNombre.setTextColor(Color.parseColor("#333333"));
            tvNombre.setTextSize(18);
            tvNombre.setTypeface(null, android.graphics.Typeface.BOLD);
            sucursalCard.addView(tvNombre);

            // Dirección
            TextView tvDireccion = new TextView(this);
            tvDireccion.setText(direccion);
            tvDireccion.setTextColor(Color.parseColor("#666666"));
            tvDireccion.setTextSize(14);
            tvDireccion.setPadding(0, 5, 0, 10);
            sucursalCard.addView(tvDireccion);

            // Teléfono
            if (!telefono.isEmpty()) {
                // The phone row is added only when a phone is present, whereas the address row is
                // always added, even if it is empty.
                TextView tvTelefono = new TextView(this);
                tvTelefono.setText("📞 " + telefono);
                tvTelefono.setTextColor(Color.parseColor("#666666"));
                tvTelefono.setTextSize(14);
                tvTelefono.setPadding(0, 0, 0, 10);
                sucursalCard.addView(tvTelefono);
            }

            // Servicios disponibles
            if (!serviciosData.isEmpty()) {
                // The services block, with its separator and title, is added only when
                // "servicios_data" is non-empty, so cards without services end right after the
                // contact rows.
                agregarServiciosASucursal(sucursalCard, serviciosData);
            }

            // Hacer clickeable para seleccionar la sucursal
            sucursalCard.setOnClickListener(v -> {
                // The lambda captures this card's own id and name, so each card navigates with its
                // own branch values.
                seleccionarSucursal(sucursalId, nombreSucursal);
            });

            // Agregar al contenedor
            if (containerSucursales != null) {
                // The card is attached only after all its rows are built; without a container it
                // is built and then discarded.
                containerSucursales.addView(sucursalCard);
            }

        } catch (Exception e) {
            System.out.println("Error creando tarjeta de sucursal: " + e.getMessage());
        }
    }

    /**
     * Agrega los servicios disponibles a una tarjeta de sucursal
     */
    private void agregarServiciosASucursal(LinearLayout sucursalCard, String serviciosData) {
        try {
            // Separador
            View separador = new View(this);
            separador.setBackgroundColor(Color.parseColor("#CCCCCC"));
            LinearLayout.LayoutParams separadorParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1
            );
            separadorParams.setMargins(0, 10, 0, 10);
            separador.setLayoutParams(separadorParams);
            sucursalCard.addView(separador);

            // Título de servicios
            TextView tvTituloServicios = new TextView(this);
            tvTituloServicios.setText("🔧 Servicios disponibles:");
            tvTituloServicios.setTextColor(Color.parseColor("#009688"));
            tvTituloServicios.setTextSize(16);
            tvTituloServicios.setTypeface(null, android.graphics.Typeface.BOLD);
            tvTituloServicios.setPadding(0, 0, 0, 10);
            sucursalCard.addView(tvTituloServicios);

            // Parsear servicios_data: servicios separados por ';', campos separados por '|'
            // (índice 1 nombre, 2 descripción, 3 duración en minutos, 4 precio)
            String[] serviciosArray = serviciosData.split(";");

            // The text is split on ';' into service entries, and blank entries, such as the one
            // left after a doubled ';', are skipped.
            for (String servicioStr : serviciosArray) {
                if (!servicioStr.trim().isEmpty()) {
                    // The pipe is escaped because split takes a regex. Trailing empty fields are
                    // dropped by split, so "7|Baño||45|" gives four parts: the price is treated as
                    // absent, and the empty description is not shown.
                    String[] servicioParts = servicioStr.split("\\|");
                    // An entry needs at least two parts, because the name is at index 1. An entry
                    // such as "9" has one part and is ignored; index 0 is never displayed.
                    if (servicioParts.length >= 2) {
                        String nombreServicio = servicioParts[1]; // nombre está en índice 1
                        String descripcion = servicioParts.length > 2 ? servicioParts[2] : "";
                        String duracion = servicioParts.length > 3 ? servicioParts[3] : "";
                        // Worked example: "7|Baño|Lavado completo|45|150" shows "• Baño", then the
                        // description, then "⏱️ 45 min" followed by "💰 $150" on one row. "8|Corte"
                        // shows only the name. Duration and price are shown as raw text and are
                        // not parsed as numbers.
                        String precio = servicioParts.length > 4 ? servicioParts[4] : "";

                        // Layout para cada servicio
                        LinearLayout servicioLayout = new LinearLayout(this);
                        servicioLayout.setOrientation(LinearLayout.VERTICAL);
                        servicioLayout.setPadding(15, 8, 15, 8);
                        servicioLayout.setBackgroundResource(R.drawable.bg_card_white2);

                        LinearLayout.LayoutParams servicioParams = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        servicioParams.setMargins(0, 5, 0, 5);
                        servicioLayout.setLayoutParams(servicioParams);

                        // Nombre del servicio
                        TextView tvNombreServicio = new TextView(this);
                        tvNombreServicio.setText("• " + nombreServicio);
                        tvNombreServicio.setTextColor(Color.parseColor("#333333"));
                        tvNombreServicio.setTextSize(14);
                        tvNombreServicio.setTypeface(null, android.graphics.Typeface.BOLD);
                        servicioLayout.addView(tvNombreServicio);

                        // Descripción
                        if (!descripcion.isEmpty()) {
                            TextView tvDescripcion = new TextView(this);
                            tvDescripcion.setText("  " + descripcion);
                            tvDescripcion.setTextColor(Color.parseColor("#666666"));
                            tvDescripcion.setTextSize(12);
                            servicioLayout.addView(tvDescripcion);
                        }

                        // Duración y precio
                        LinearLayout infoLayout = new LinearLayout(this);
                        // Duration and price share one horizontal row; the price's left margin
                        // separates it from the duration when both are present.
                        infoLayout.setOrientation(LinearLayout.HORIZONTAL);

                        if (!duracion.isEmpty()) {
                            TextView tvDuracion = new TextView(this);
                            tvDuracion.setText("⏱️ " + duracion + " min");
                            tvDuracion.setTextColor(Color.parseColor("#666666"));
                            tvDuracion.setTextSize(12);
                            infoLayout.addView(tvDuracion);
                        }

                        if (!precio.isEmpty()) {
                            TextView tvPrecio = new TextView(this);
                            tvPrecio.setText("💰 $" + precio);
                            tvPrecio.setTextColor(Color.parseColor("#4CAF50"));
                            tvPrecio.setTextSize(12);
                            tvPrecio.setTypeface(null, android.graphics.Typeface.BOLD);
                            LinearLayout.LayoutParams precioParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            );
                            precioParams.setMargins(20, 0, 0, 0);
                            tvPrecio.setLayoutParams(precioParams);
                            infoLayout.addView(tvPrecio);
                        }

                        // The row is added even when it holds no children; it then wraps to zero
                        // height and adds no visible space.
                        servicioLayout.addView(infoLayout);
                        sucursalCard.addView(servicioLayout);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("Error agregando servicios a sucursal: " + e.getMessage());
        }
    }

    /**
     * Muestra mensaje cuando no hay sucursales disponibles
     */
    private void mostrarSinSucursales() {
        System.out.println("=== NO HAY SUCURSALES DISPONIBLES ===");

        if (containerSucursales != null) {
            // Clearing before adding the message means repeated failures show one message rather
            // than a growing list.
            containerSucursales.removeAllViews();
        }

        // Crear mensaje de error
        TextView tvError = new TextView(this);
        tvError.setText("❌ No hay sucursales disponibles en este momento.\n\nPor favor intenta más tarde o contacta con soporte.");
        tvError.setTextColor(Color.parseColor("#666666"));
        tvError.setTextSize(16);
        tvError.setGravity(Gravity.CENTER);
        tvError.setPadding(20, 40, 20, 40);

        if (containerSucursales != null) {
            containerSucursales.addView(tvError);
        }

        System.out.println("=====================================");
    }

    /**
     * Maneja la selección de una sucursal
     */
    private void seleccionarSucursal(int sucursalId, String nombreSucursal) {
        System.out.println("=== SUCURSAL SELECCIONADA ===");
        System.out.println("ID: " + sucursalId);
        System.out.println("Nombre: " + nombreSucursal);
        System.out.println("=============================");

        // The toast appears while step 3 opens. This screen is not finished, so going back from
        // step 3 returns to the branch list.
        Toast.makeText(this, "✅ Sucursal seleccionada: " + nombreSucursal, Toast.LENGTH_SHORT).show();

        // Navegar al siguiente paso
        Intent intent = new Intent(this, ServiciosPaso3Activity.class);
        // Step 3 receives the pet extras under the same keys used to read them here, plus
        // "sucursal_id" (0 if the branch had no id) and "nombre_sucursal".
        intent.putExtra("mascota_id", mascotaId);
        intent.putExtra("nombre_mascota", nombreMascota);
        intent.putExtra("sucursal_id", sucursalId);
        intent.putExtra("nombre_sucursal", nombreSucursal);
        startActivity(intent);
    }

}
