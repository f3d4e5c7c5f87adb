/*
 * Sits between ServiciosPaso2Activity and ServiciosPaso4Activity. It reads the pet and branch ids
 * and names from the launching Intent, asks ApiClient for the branch's services, and renders one
 * tappable card per service inside containerServicios. The response's "sucursales" array is
 * searched for the entry whose id equals sucursalId, and that entry's "servicios_data" string is
 * split into records, each of which becomes a card. A failed call, missing data or a parsing error
 * instead replaces the list with a single message. Tapping a card forwards all six values to the
 * next step, and a second request to the same ApiClient method only logs the raw response.
 */
package com.example.myapplication;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiciosPaso3Activity extends AppCompatActivity {

    /**
     * Holds either the service cards or the no-services message; every render path clears it
     * first, so repeated responses never stack content.
     */
    private LinearLayout containerServicios;
    private Button btnVolver;

    // Datos del paso anterior
    private int mascotaId;
    /**
     * Can be null when the launching Intent lacks the extra, since getStringExtra has no default;
     * the value is passed on unchanged.
     */
    private String nombreMascota;
    /**
     * Defaults to 0 when the extra is absent, and both requests and the id match in the response
     * use this value.
     */
    private int sucursalId;
    /**
     * Only read here to be forwarded to the next step; nothing on this screen displays it.
     */
    private String nombreSucursal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: the Intent values must be read before the request uses
        // sucursalId, and the container must be looked up before any callback tries to render into
        // it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicios_paso3);

        obtenerDatosDelPasoAnterior();
        initializeComponents();
        setupBottomNavigation();
        cargarServiciosDisponibles();
        
        // Issues an independent second request for the same branch, used only for console logging;
        // its result never touches the views.
        probarConectividadServicios();
    }

    private void obtenerDatosDelPasoAnterior() {
        Intent intent = getIntent();
        // Extras use the same keys that seleccionarServicio writes for the next step, so both ends
        // of the flow must agree on them.
        mascotaId = intent.getIntExtra("mascota_id", 0);
        nombreMascota = intent.getStringExtra("nombre_mascota");
        sucursalId = intent.getIntExtra("sucursal_id", 0);
        nombreSucursal = intent.getStringExtra("nombre_sucursal");
        
        System.out.println("=== DATOS DEL PASO ANTERIOR ===");
        System.out.println("Mascota ID: " + mascotaId);
        System.out.println("Nombre Mascota: " + nombreMascota);
        System.out.println("Sucursal ID: " + sucursalId);
        System.out.println("Nombre Sucursal: " + nombreSucursal);
        System.out.println("==============================");
    }

    private void initializeComponents() {
        containerServicios = findViewById(R.id.container_servicios);
        btnVolver = findViewById(R.id.btn_volver);
        
        if (btnVolver != null) {
            // Going back rebuilds step 2 with only the pet extras; the branch choice is dropped,
            // and finish() removes this screen so it is not left underneath.
            btnVolver.setOnClickListener(v -> {
                // Volver al paso 2
                Intent intent = new Intent(this, ServiciosPaso2Activity.class);
                intent.putExtra("mascota_id", mascotaId);
                intent.putExtra("nombre_mascota", nombreMascota);
                startActivity(intent);
                finish();
            });
        }
    }

    private void setupBottomNavigation() {
        LinearLayout navInicio = findViewById(R.id.nav_inicio);
        LinearLayout navServicios = findViewById(R.id.nav_servicios);
        LinearLayout navProductos = findViewById(R.id.nav_productos);
        LinearLayout navPerfil = findViewById(R.id.nav_perfil);

        // Each bottom-bar tab starts its activity with CLEAR_TOP, so an existing instance in the
        // task has the activities above it removed. finish() then closes this step even if it was
        // not cleared that way.
        navInicio.setOnClickListener(v -> {
            Intent intent = new Intent(this, WelcomeActivity.class);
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

    private void cargarServiciosDisponibles() {
        System.out.println("=== CARGANDO SERVICIOS DISPONIBLES ===");
        System.out.println("Sucursal ID: " + sucursalId);
        
        // The response is parsed and rendered inside this callback; the only result of the request
        // is what ends up in containerServicios.
        ApiClient.getServiciosPorSucursal(sucursalId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("=== SERVICIOS DISPONIBLES SUCCESS ===");
                System.out.println("Response: " + response.toString());
                System.out.println("====================================");
                
                // All view changes are posted to the main thread, whichever thread ApiClient
                // delivers the callback on.
                runOnUiThread(() -> {
                    try {
                        // ANÁLISIS DETALLADO DE LA RESPUESTA
                        System.out.println("=== ANÁLISIS DE RESPUESTA DE SERVICIOS ===");
                        System.out.println("Respuesta completa: " + response.toString());
                        System.out.println("Tiene campo 'ok': " + response.has("ok"));
                        System.out.println("Valor de 'ok': " + response.optBoolean("ok", false));
                        System.out.println("Tiene campo 'sucursales': " + response.has("sucursales"));
                        System.out.println("=========================================");
                        
                        // Procesar respuesta del API
                        if (response.optBoolean("ok", false)) {
                            JSONArray sucursales = response.optJSONArray("sucursales");
                            if (sucursales != null) {
                                // Buscar la sucursal específica
                                for (int i = 0; i < sucursales.length(); i++) {
                                    JSONObject sucursal = sucursales.getJSONObject(i);
                                    // optInt returns 0 when "id" is missing or not numeric, so
                                    // with the default sucursalId of 0 an entry without an id
                                    // would match.
                                    if (sucursal.optInt("id") == sucursalId) {
                                        String serviciosData = sucursal.optString("servicios_data", "");
                                        if (!serviciosData.isEmpty()) {
                                            mostrarServiciosDesdeSucursal(serviciosData);
                                            // Returns from the posted Runnable, skipping the
                                            // no-services message below; every other path reaches
                                            // it.
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        
                        // Si no se encontraron servicios, mostrar mensaje
                        System.out.println("No se encontraron servicios para la sucursal " + sucursalId);
                        // Limpiar el contenedor y mostrar mensaje
                        mostrarSinServicios();
                        
                    } catch (Exception e) {
                        // getJSONObject throws if an array element is not an object, and that case
                        // lands here and shows the same message as an empty result.
                        System.out.println("Error procesando servicios: " + e.getMessage());
                        // En caso de error, limpiar y mostrar mensaje
                        mostrarSinServicios();
                    }
                });
            }

            @Override
            public void onError(String error) {
                System.out.println("=== SERVICIOS DISPONIBLES ERROR ===");
                System.out.println("Error: " + error);
                System.out.println("==================================");
                
                // An API error renders the same message as a branch with no services, so the user
                // cannot tell the two apart.
                runOnUiThread(() -> {
                    // En caso de error de API, limpiar y mostrar mensaje
                    mostrarSinServicios();
                });
            }
        });
    }
    
    // Prueba de conectividad del endpoint de servicios (solo registra en consola)
    private void probarConectividadServicios() {
        System.out.println("🧪 === PRUEBA ESPECÍFICA DE SERVICIOS ===");
        System.out.println("🔗 Endpoint: https://veterinaria.example/api/cliente/turnos/servicios-reserva.php");
        System.out.println("🏢 Sucursal ID: " + sucursalId);
        System.out.println("⏰ Timestamp: " + System.currentTimeMillis());
        System.out.println("==========================================");
        
        // Logs every top-level key of the response with its runtime type; the response is never
        // rendered.
        ApiClient.getServiciosPorSucursal(sucursalId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("✅ PRUEBA SERVICIOS EXITOSA");
                System.out.println("📋 Respuesta completa: " + response.toString());
                System.out.println("📊 Tamaño: " + response.length() + " campos");
                
                // Mostrar todas las claves
                try {
                    Iterator<String> keys = response.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object value = response.opt(key);
                        // opt returns the raw stored value, so the simple class name shows how the
                        // JSON was typed, for example Boolean for "ok" or JSONArray for
                        // "sucursales".
                        System.out.println("🔑 Campo '" + key + "': " + value + " (tipo: " + value.getClass().getSimpleName() + ")");
                    }
                } catch (Exception e) {
                    System.out.println("❌ Error analizando campos: " + e.getMessage());
                }
                System.out.println("==========================================");
            }

            @Override
            public void onError(String error) {
                System.out.println("❌ ERROR EN PRUEBA DE SERVICIOS");
                System.out.println("🚨 Error: " + error);
                System.out.println("🔍 Posibles causas:");
                System.out.println("   - Endpoint no existe: https://veterinaria.example/api/cliente/turnos/servicios-reserva.php");
                System.out.println("   - Sucursal ID inválido: " + sucursalId);
                System.out.println("   - Servidor no responde");
                System.out.println("   - Problema de autenticación");
                System.out.println("==========================================");
            }
        });
    }

    /**
     * Expects records separated by ";" and fields separated by "|", in the order id, name,
     * description, duration, price. For example "3|Bath|Wash and dry|30|1500" gives id 3, name
     * "Bath", duration "30" shown as "30 min" and price shown as "$1500".
     */
    private void mostrarServiciosDesdeSucursal(String serviciosData) {
        System.out.println("=== PROCESANDO TODOS LOS SERVICIOS DESDE SUCURSAL ===");
        System.out.println("Servicios data: " + serviciosData);
        
        try {
            // Limpiar el contenedor antes de agregar nuevos servicios
            if (containerServicios != null) {
                // Cleared before parsing so a later response replaces, rather than appends to,
                // earlier cards or the no-services message.
                containerServicios.removeAllViews();
            }
            
            // Procesar TODOS los servicios desde servicios_data
            String[] serviciosArray = serviciosData.split(";");
            System.out.println("Servicios encontrados: " + serviciosArray.length);
            
            // Mostrar TODOS los servicios encontrados
            for (int i = 0; i < serviciosArray.length; i++) {
                // The pipe is escaped because split takes a regular expression; an unescaped "|"
                // would split between every character.
                String[] servicioParts = serviciosArray[i].split("\\|");
                // Records with fewer than two fields, such as an empty segment from ";;", are
                // skipped silently. Fields beyond the fifth are ignored.
                if (servicioParts.length >= 2) {
                    // A non-numeric id throws NumberFormatException, caught below; processing
                    // stops there, and cards already added stay on screen.
                    int servicioId = Integer.parseInt(servicioParts[0]);
                    String nombreServicio = servicioParts[1];
                    String descripcion = servicioParts.length > 2 ? servicioParts[2] : "";
                    String duracion = servicioParts.length > 3 ? servicioParts[3] : "";
                    String precio = servicioParts.length > 4 ? servicioParts[4] : "";
                    
                    System.out.println("=== CREANDO SERVICIO " + (i+1) + " ===");
                    System.out.println("ID: " + servicioId);
                    System.out.println("Nombre: " + nombreServicio);
                    System.out.println("Descripción: " + descripcion);
                    System.out.println("Duración: " + duracion);
                    System.out.println("Precio: " + precio);
                    System.out.println("===============================");
                    
                    // Crear y agregar el servicio a la lista
                    crearTarjetaServicio(servicioId, nombreServicio, descripcion, duracion, precio);
                }
            }
            
        } catch (Exception e) {
            System.out.println("Error procesando servicios: " + e.getMessage());
        }
        
        System.out.println("=========================================");
    }
    
    /**
     * Builds the card entirely in code: a coloured square, the bold name, and an optional block
     * with description, duration and price. Each of these is added only when its string is
     * non-empty.
     */
    private void crearTarjetaServicio(int servicioId, String nombreServicio, String descripcion, String duracion, String precio) {
        try {
            System.out.println("=== CREANDO TARJETA SERVICIO ===");
            System.out.println("ID: " + servicioId);
            System.out.println("Nombre: " + nombreServicio);
            System.out.println("Descripción: " + descripcion);
            System.out.println("Duración: " + duracion);
            System.out.println("Precio: " + precio);
            System.out.println("===============================");
            
            // Crear el contenedor del servicio con más información
            LinearLayout servicioCard = new LinearLayout(this);
            servicioCard.setOrientation(LinearLayout.VERTICAL);
            servicioCard.setBackgroundResource(R.drawable.bg_card_white);
            // setPadding, the 48x48 icon size and the margins are in raw pixels, so their physical
            // size varies with screen density. setTextSize values are in sp.
            servicioCard.setPadding(16, 16, 16, 16);
            
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // A 15-pixel bottom margin separates consecutive cards in the vertical container.
            cardParams.setMargins(0, 0, 0, 15);
            servicioCard.setLayoutParams(cardParams);
            servicioCard.setClickable(true);
            servicioCard.setFocusable(true);
            
            // Icono (un cuadrado de color)
            View icono = new View(this);
            LinearLayout.LayoutParams iconoParams = new LinearLayout.LayoutParams(48, 48);
            iconoParams.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            iconoParams.setMargins(0, 0, 0, 8);
            icono.setLayoutParams(iconoParams);
            icono.setBackgroundColor(Color.parseColor("#009688"));
            servicioCard.addView(icono);
            
            // Nombre del servicio
            TextView tvNombre = new TextView(this);
            tvNombre.setText(nombreServicio);
            tvNombre.setTextColor(Color.parseColor("#009688"));
            tvNombre.setTextSize(16);
            tvNombre.setTypeface(null, android.graphics.Typeface.BOLD);
            tvNombre.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
            servicioCard.addView(tvNombre);
            
            // Información adicional (descripción, duración, precio)
            if (!descripcion.isEmpty() || !duracion.isEmpty() || !precio.isEmpty()) {
                LinearLayout infoLayout = new LinearLayout(this);
                infoLayout.setOrientation(LinearLayout.VERTICAL);
                infoLayout.setPadding(0, 8, 0, 0);
                
                if (!descripcion.isEmpty()) {
                    TextView tvDescripcion = new TextView(this);
                    tvDescripcion.setText(descripcion);
                    tvDescripcion.setTextColor(Color.parseColor("#666666"));
                    tvDescripcion.setTextSize(12);
                    tvDescripcion.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                    infoLayout.addView(tvDescripcion);
                }
                
                if (!duracion.isEmpty() || !precio.isEmpty()) {
                    LinearLayout detallesLayout = new LinearLayout(this);
                    detallesLayout.setOrientation(LinearLayout.HORIZONTAL);
                    detallesLayout.setGravity(android.view.Gravity.CENTER_HORIZONTAL);
                    
                    if (!duracion.isEmpty()) {
                        TextView tvDuracion = new TextView(this);
                        // Duration is shown as given with " min" appended; the text is not checked
                        // to be a number.
                        tvDuracion.setText("⏱️ " + duracion + " min");
                        tvDuracion.setTextColor(Color.parseColor("#666666"));
                        tvDuracion.setTextSize(12);
                        detallesLayout.addView(tvDuracion);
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
                        // The left margin spaces the price from the duration when both share the
                        // horizontal row; with only a price it just shifts the price right.
                        precioParams.setMargins(20, 0, 0, 0);
                        tvPrecio.setLayoutParams(precioParams);
                        detallesLayout.addView(tvPrecio);
                    }
                    
                    infoLayout.addView(detallesLayout);
                }
                
                servicioCard.addView(infoLayout);
            }
            
            // Hacer clickable
            servicioCard.setOnClickListener(v -> seleccionarServicio(servicioId, nombreServicio));
            
            // Agregar al contenedor
            if (containerServicios != null) {
                // Without a container the card is built but never shown; a null container is not
                // reported.
                containerServicios.addView(servicioCard);
            }
            
        } catch (Exception e) {
            System.out.println("Error creando tarjeta de servicio: " + e.getMessage());
        }
    }

    /**
     * Replaces whatever is in the container with a single centred explanatory message. It is used
     * for empty results, a missing branch, parsing errors and API errors alike.
     */
    private void mostrarSinServicios() {
        System.out.println("=== NO HAY SERVICIOS DISPONIBLES ===");
        
        try {
            // Limpiar el contenedor antes de agregar el mensaje
            if (containerServicios != null) {
                containerServicios.removeAllViews();
            }
            
            // Crear un mensaje informativo cuando no hay servicios disponibles
            TextView mensajeNoServicios = new TextView(this);
            mensajeNoServicios.setText("❌ No hay servicios disponibles para esta sucursal\n\nPor favor, intenta con otra sucursal o contacta con la veterinaria para más información.");
            mensajeNoServicios.setTextSize(16);
            mensajeNoServicios.setTextColor(getResources().getColor(R.color.text_secondary));
            mensajeNoServicios.setGravity(android.view.Gravity.CENTER);
            mensajeNoServicios.setPadding(40, 60, 40, 60);
            // Adds 8 pixels and scales line height by 1.2 so the two paragraphs of the message
            // read apart.
            mensajeNoServicios.setLineSpacing(8, 1.2f);
            
            // Any exception from this block, including a missing container, is only logged, which
            // leaves the container empty.
            containerServicios.addView(mensajeNoServicios);
            
        } catch (Exception e) {
            System.out.println("Error creando mensaje de no servicios: " + e.getMessage());
        }
        
        System.out.println("======================================");
    }

    private void seleccionarServicio(int servicioId, String nombreServicio) {
        System.out.println("=== SERVICIO SELECCIONADO ===");
        System.out.println("ID: " + servicioId);
        System.out.println("Nombre: " + nombreServicio);
        System.out.println("============================");
        
        // The Toast is shown before navigating and stays visible over the next screen for its
        // short duration.
        Toast.makeText(this, "✅ Servicio seleccionado: " + nombreServicio, Toast.LENGTH_SHORT).show();
        
        // Continuar al Paso 4 con todos los datos
        Intent intent = new Intent(this, ServiciosPaso4Activity.class);
        intent.putExtra("mascota_id", mascotaId);
        intent.putExtra("nombre_mascota", nombreMascota);
        intent.putExtra("sucursal_id", sucursalId);
        intent.putExtra("nombre_sucursal", nombreSucursal);
        intent.putExtra("servicio_id", servicioId);
        intent.putExtra("nombre_servicio", nombreServicio);
        startActivity(intent);
    }
}
