/*
 * Shows the signed-in client's profile and pets, and sends every action on them to ApiClient.
 * onCreate binds views, wires buttons and navigation, then asks for the client data once; onResume
 * asks for the pet list on every return, including the first start, so cards rebuilt from the
 * server replace the old ones. Each ApiClient callback here wraps its view work in runOnUiThread.
 * Both edit dialogs share alGuardar, which re-enables the save button, closes the dialog on an
 * "ok" reply and runs a reload. A photo change spans several calls: the pet id waits in
 * mascotaIdFoto until PermissionManager hands callbackImagen an image Uri, and subirFotoMascota
 * uploads it from a worker thread.
 */
package com.example.myapplication;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pantalla de perfil del cliente: sus datos (perfil-datos.php), sus mascotas (mascotas.php) con
 * sus acciones, el cambio de contraseña y el cierre de sesión.
 */
public class PerfilActivity extends AppCompatActivity {

    /**
     * These four are the only views checked for null before use (in setupBottomNavigation); the
     * other view fields are used directly, so their ids must exist in activity_perfil.
     */
    private LinearLayout navInicio, navServicios, navProductos, navPerfil;
    private TextView tvNombreUsuario, tvEmailUsuario, tvDniUsuario, tvTelefonoUsuario, tvDireccionUsuario;
    private Button btnEditarPerfil, btnCambiarContrasena, btnAgregarMascota, btnCerrarSesion;
    /**
     * Holds only pet cards or the empty-list message; mostrarMascotas clears it on every load
     * before adding views.
     */
    private LinearLayout containerMascotas;

    /**
     * Últimos datos recibidos de perfil-datos.php, para completar el diálogo de edición.
     */
    private JSONObject datosPerfil = new JSONObject();

    /**
     * Mascota cuya foto se está cambiando. La imagen elegida llega después por onActivityResult,
     * así que el id se guarda aquí hasta entonces.
     */
    private int mascotaIdFoto = 0;

    // La imagen elegida (galería o cámara) se sube para la mascota guardada en mascotaIdFoto
    private final PermissionManager.ImageSelectionCallback callbackImagen = imageUri -> subirFotoMascota(imageUri);

    // Especies que ofrece el diálogo de edición; la especie actual de la mascota se agrega si falta
    private static final String[] ESPECIES = {"Perro", "Gato", "Ave", "Conejo", "Otro"};

    /**
     * Order matters: setContentView must come before the findViewById calls in initializeHandlers,
     * and those fields must be set before listeners are attached, or the first setOnClickListener
     * throws a NullPointerException.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        initializeHandlers();
        setupEventListeners();
        setupBottomNavigation();

        // Las mascotas se cargan en onResume, que también corre al volver de RegisterMascotaActivity
        cargarDatosPerfil();
    }

    /**
     * Runs after onCreate on the first start and again whenever the screen comes back to the
     * front, such as after RegisterMascotaActivity, PerfilRecetasActivity or the image picker, so
     * the pet list is fetched each time and is never loaded in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        cargarMascotas();
    }

    /**
     * Referencias a las vistas
     */
    private void initializeHandlers() {
        // Navegación inferior
        navInicio = findViewById(R.id.nav_inicio);
        navServicios = findViewById(R.id.nav_servicios);
        navProductos = findViewById(R.id.nav_productos);
        navPerfil = findViewById(R.id.nav_perfil);

        // Datos del cliente
        tvNombreUsuario = findViewById(R.id.tv_nombre_usuario);
        tvEmailUsuario = findViewById(R.id.tv_email_usuario);
        tvDniUsuario = findViewById(R.id.tv_dni_usuario);
        tvTelefonoUsuario = findViewById(R.id.tv_telefono_usuario);
        tvDireccionUsuario = findViewById(R.id.tv_direccion_usuario);

        // Botones principales
        btnEditarPerfil = findViewById(R.id.btn_editar_perfil);
        btnCambiarContrasena = findViewById(R.id.btn_cambiar_contrasena);
        btnAgregarMascota = findViewById(R.id.btn_agregar_mascota);
        btnCerrarSesion = findViewById(R.id.btnCerrarSesion);

        // Contenedor de tarjetas de mascotas
        containerMascotas = findViewById(R.id.container_mascotas);
    }

    /**
     * Listeners de los botones principales
     */
    private void setupEventListeners() {
        // The dialog reads datosPerfil at the moment of the click, so before the first successful
        // load it opens with empty fields, because datosPerfil starts as an empty JSONObject.
        btnEditarPerfil.setOnClickListener(v -> mostrarDialogoEditarPerfil());

        btnCambiarContrasena.setOnClickListener(v -> new DialogCambiarContrasena(this).mostrarDialogo());

        btnAgregarMascota.setOnClickListener(v -> {
            // Al volver, onResume recarga la lista con la mascota nueva
            Intent intent = new Intent(this, RegisterMascotaActivity.class);
            startActivity(intent);
        });

        btnCerrarSesion.setOnClickListener(v -> cerrarSesion());
    }

    /**
     * Navegación inferior, como en las otras pantallas
     */
    private void setupBottomNavigation() {
        // Each item gets a listener only if it exists in the layout; a missing item is left
        // without one instead of throwing.
        if (navInicio != null) {
            navInicio.setOnClickListener(v -> {
                Intent intent = new Intent(this, WelcomeActivity.class);
                startActivity(intent);
                // finish() removes this screen, so switching tabs replaces it rather than stacking
                // profile screens under the next one.
                finish();
            });
        }

        if (navServicios != null) {
            navServicios.setOnClickListener(v -> {
                Intent intent = new Intent(this, ServiciosActivity.class);
                startActivity(intent);
                finish();
            });
        }

        if (navProductos != null) {
            navProductos.setOnClickListener(v -> {
                Intent intent = new Intent(this, ProductoActivity.class);
                startActivity(intent);
                finish();
            });
        }

        if (navPerfil != null) {
            // Tapping the current tab is consumed with no navigation, so it never restarts this
            // screen.
            navPerfil.setOnClickListener(v -> {
                // Ya estamos en perfil
            });
        }
    }

    // ==========================================
    // DATOS DEL CLIENTE
    // ==========================================

    /**
     * Carga los datos del cliente de perfil-datos.php. Se leen del objeto "cliente" de la
     * respuesta, o de la respuesta misma si no lo trae.
     */
    private void cargarDatosPerfil() {
        // Both branches post to the UI thread before touching views; on any failure the previous
        // datosPerfil and the texts on screen stay as they were.
        ApiClient.getPerfilDatos(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    if (!response.optBoolean("ok", false)) {
                        Toast.makeText(PerfilActivity.this, "Error cargando perfil: " + response.optString("error", "Error desconocido"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    JSONObject cliente = response.optJSONObject("cliente");
                    // Example: {"ok":true,"cliente":{"nombre":"Ana"}} stores only the inner
                    // object, while {"ok":true,"nombre":"Ana"} stores the whole reply, extra keys
                    // like ok included; only the keys read by mostrarDatosPerfil and the edit
                    // dialog matter.
                    datosPerfil = cliente != null ? cliente : response;
                    mostrarDatosPerfil();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> Toast.makeText(PerfilActivity.this, "Error cargando perfil: " + error, Toast.LENGTH_LONG).show());
            }
        });
    }

    private void mostrarDatosPerfil() {
        // trim drops the joining space when a part is missing: nombre "Ana" with no apellido gives
        // "Ana " and then "Ana"; with both keys missing the text is empty.
        String nombreCompleto = (datosPerfil.optString("nombre", "") + " " + datosPerfil.optString("apellido", "")).trim();
        tvNombreUsuario.setText(nombreCompleto);
        tvEmailUsuario.setText(datosPerfil.optString("email", ""));
        tvDniUsuario.setText(datosPerfil.optString("dni", ""));
        tvTelefonoUsuario.setText(datosPerfil.optString("telefono", ""));
        tvDireccionUsuario.setText(datosPerfil.optString("direccion", ""));
    }

    /**
     * Diálogo de edición de los datos del cliente, completado con los datos actuales
     */
    private void mostrarDialogoEditarPerfil() {
        // A new Dialog is built on each click, so its fields start from the current datosPerfil
        // and not from text typed in an earlier, dismissed dialog.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_editar_perfil);
        dialog.setCancelable(true);

        EditText etNombre = dialog.findViewById(R.id.et_nombre_perfil);
        EditText etApellido = dialog.findViewById(R.id.et_apellido_perfil);
        EditText etEmail = dialog.findViewById(R.id.et_email_perfil);
        EditText etTelefono = dialog.findViewById(R.id.et_telefono_perfil);
        EditText etDireccion = dialog.findViewById(R.id.et_direccion_perfil);
        ImageView btnCerrar = dialog.findViewById(R.id.btn_cerrar_dialogo_perfil);
        Button btnGuardar = dialog.findViewById(R.id.btn_guardar);

        etNombre.setText(datosPerfil.optString("nombre", ""));
        etApellido.setText(datosPerfil.optString("apellido", ""));
        etEmail.setText(datosPerfil.optString("email", ""));
        etTelefono.setText(datosPerfil.optString("telefono", ""));
        etDireccion.setText(datosPerfil.optString("direccion", ""));

        btnCerrar.setOnClickListener(v -> dialog.dismiss());

        btnGuardar.setOnClickListener(v -> {
            String nombre = etNombre.getText().toString().trim();
            String apellido = etApellido.getText().toString().trim();
            String email = etEmail.getText().toString().trim();
            String telefono = etTelefono.getText().toString().trim();
            String direccion = etDireccion.getText().toString().trim();

            // Only nombre, apellido and email are passed to the required-field check; telefono and
            // direccion go to the server even when empty.
            if (!DataFormatHelper.validateRequiredFields(nombre, apellido, email)) {
                Toast.makeText(this, "❌ Nombre, apellido y email son obligatorios", Toast.LENGTH_SHORT).show();
                return;
            }

            JSONObject perfilData = DataFormatHelper.createPerfilJSON("update", nombre, apellido, email, telefono, direccion);
            // Disabling blocks a second submission while the request is pending; alGuardar enables
            // the button again on every outcome.
            btnGuardar.setEnabled(false);

            // On an ok reply the dialog closes and cargarDatosPerfil fetches the profile again, so
            // the screen and datosPerfil show what the server stored rather than the typed values.
            ApiClient.updatePerfil(perfilData, alGuardar(dialog, btnGuardar, "Perfil actualizado",
                    "Error al actualizar el perfil", this::cargarDatosPerfil));
        });

        dialog.show();
    }

    // ==========================================
    // MASCOTAS
    // ==========================================

    /**
     * Carga las mascotas del cliente y arma una tarjeta por cada una
     */
    private void cargarMascotas() {
        // Called from onResume and after each successful edit or photo upload and each delete
        // reply; every call rebuilds the whole list from the reply.
        ApiClient.getMascotas(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    // On a failed reply the cards already on screen are left untouched.
                    if (!response.optBoolean("ok", false)) {
                        Toast.makeText(PerfilActivity.this, "Error cargando mascotas: " + response.optString("error", "Error desconocido"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    JSONArray mascotas = response.optJSONArray("mascotas");
                    // A reply with no mascotas array is treated as an empty list, so the no-pets
                    // message replaces any old cards.
                    mostrarMascotas(mascotas != null ? mascotas : new JSONArray());
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> Toast.makeText(PerfilActivity.this, "Error cargando mascotas: " + error, Toast.LENGTH_LONG).show());
            }
        });
    }

    private void mostrarMascotas(JSONArray mascotas) {
        // Cada carga reemplaza las tarjetas anteriores
        containerMascotas.removeAllViews();

        // An empty array leaves only one plain TextView in the container and no card.
        if (mascotas.length() == 0) {
            TextView tvSinMascotas = new TextView(this);
            tvSinMascotas.setText("Todavía no registraste mascotas");
            containerMascotas.addView(tvSinMascotas);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < mascotas.length(); i++) {
            // optJSONObject gives null for entries that are not objects, and those are skipped:
            // for [{...}, 5] only one card is built.
            JSONObject mascota = mascotas.optJSONObject(i);
            if (mascota != null) {
                // Inflating with the container as parent but attachToRoot false gives the card the
                // container's layout params; addView below attaches it once it is configured.
                View card = inflater.inflate(R.layout.item_mascota_card, containerMascotas, false);
                configurarTarjetaMascota(card, mascota);
                containerMascotas.addView(card);
            }
        }
    }

    private void configurarTarjetaMascota(View card, JSONObject mascota) {
        // A pet without an id gets 0, and that 0 is what the card's buttons pass to other screens
        // and to the delete call.
        int mascotaId = mascota.optInt("id", 0);
        String nombre = mascota.optString("nombre", "");

        ((TextView) card.findViewById(R.id.tv_nombre_mascota)).setText(nombre);
        ((TextView) card.findViewById(R.id.tv_especie_mascota)).setText(mascota.optString("especie", ""));
        ((TextView) card.findViewById(R.id.tv_raza_mascota)).setText(mascota.optString("raza", ""));
        ((TextView) card.findViewById(R.id.tv_sexo_mascota)).setText(mascota.optString("sexo", ""));
        // optString turns a numeric peso into text, so 12.5 shows as "12.5 kg"; a missing peso
        // shows nothing instead of " kg".
        String peso = mascota.optString("peso", "");
        ((TextView) card.findViewById(R.id.tv_peso_mascota)).setText(peso.isEmpty() ? "" : peso + " kg");
        ((TextView) card.findViewById(R.id.tv_fecha_nacimiento_mascota)).setText(mascota.optString("fecha_nacimiento", ""));

        ImageView ivFoto = card.findViewById(R.id.iv_foto_mascota);
        // An empty url_foto makes ImageUtils set ic_pet_default directly without starting a Glide
        // request.
        ImageUtils.loadCircleImageFromUrl(mascota.optString("url_foto", ""), ivFoto, R.drawable.ic_pet_default);

        // Opened with no extras; no pet id or name is passed to this screen.
        card.findViewById(R.id.btn_vacunas_digitalizadas).setOnClickListener(v -> {
            Intent intent = new Intent(this, PerfilVacunasActivity.class);
            startActivity(intent);
        });

        card.findViewById(R.id.btn_recetas_mascota).setOnClickListener(v -> {
            // PerfilRecetasActivity lee mascota_id como String
            Intent intent = new Intent(this, PerfilRecetasActivity.class);
            // For id 7 the extra is the String "7", sent together with the pet's name.
            intent.putExtra("mascota_id", String.valueOf(mascotaId));
            intent.putExtra("mascota_nombre", nombre);
            startActivity(intent);
        });

        card.findViewById(R.id.btn_ver_internaciones).setOnClickListener(v -> {
            // InternacionesHistorialActivity lee mascota_id como int
            Intent intent = new Intent(this, InternacionesHistorialActivity.class);
            intent.putExtra("mascota_id", mascotaId);
            startActivity(intent);
        });

        // The dialog is filled from this card's JSONObject, that is, from the last list load and
        // not from a fresh request.
        card.findViewById(R.id.btn_editar_mascota).setOnClickListener(v -> mostrarDialogoEditarMascota(mascota));

        // Nothing is deleted until the user confirms in the AlertDialog.
        card.findViewById(R.id.btn_eliminar_mascota).setOnClickListener(v -> confirmarEliminarMascota(mascotaId, nombre));
    }

    /**
     * Diálogo de edición de una mascota, completado con sus datos actuales
     */
    private void mostrarDialogoEditarMascota(JSONObject mascota) {
        int mascotaId = mascota.optInt("id", 0);

        // As with the profile dialog, a new Dialog is built on each tap and prefilled from the
        // given pet.
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_editar_mascota);
        dialog.setCancelable(true);

        EditText etNombre = dialog.findViewById(R.id.et_nombre_mascota);
        EditText etRaza = dialog.findViewById(R.id.et_raza_mascota);
        EditText etPeso = dialog.findViewById(R.id.et_peso_mascota);
        EditText etFechaNacimiento = dialog.findViewById(R.id.et_fecha_nacimiento_mascota);
        EditText etObservaciones = dialog.findViewById(R.id.et_observaciones_mascota);
        Spinner spinnerEspecie = dialog.findViewById(R.id.spinner_especie_mascota);
        Spinner spinnerSexo = dialog.findViewById(R.id.spinner_sexo_mascota);
        Button btnCambiarFoto = dialog.findViewById(R.id.btn_cambiar_foto_mascota);
        ImageView btnCerrar = dialog.findViewById(R.id.btn_cerrar_dialogo_mascota);
        Button btnGuardar = dialog.findViewById(R.id.btn_guardar);

        etNombre.setText(mascota.optString("nombre", ""));
        etRaza.setText(mascota.optString("raza", ""));
        etPeso.setText(mascota.optString("peso", ""));
        etFechaNacimiento.setText(mascota.optString("fecha_nacimiento", ""));
        etObservaciones.setText(mascota.optString("observaciones", ""));

        // Especie: la lista fija más la especie actual si no está en ella
        List<String> especies = new ArrayList<>(Arrays.asList(ESPECIES));
        String especieActual = mascota.optString("especie", "");
        // Example: especie "Hurón" is not in ESPECIES, so the list becomes Hurón, Perro, Gato,
        // Ave, Conejo, Otro with Hurón at index 0, while "Gato" is already there and stays at
        // index 1. This keeps the current species selectable, so a save that leaves the spinner
        // alone keeps it.
        if (!especieActual.isEmpty() && !especies.contains(especieActual)) {
            especies.add(0, especieActual);
        }
        ArrayAdapter<String> adapterEspecie = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, especies);
        adapterEspecie.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerEspecie.setAdapter(adapterEspecie);
        // indexOf cannot give -1 here because any non-empty species was added above; with no
        // species the spinner keeps its first item, Perro.
        if (!especieActual.isEmpty()) {
            spinnerEspecie.setSelection(especies.indexOf(especieActual));
        }

        // Sexo: las opciones de R.array.sexo_array, como en RegisterMascotaActivity
        ArrayAdapter<CharSequence> adapterSexo = ArrayAdapter.createFromResource(this,
                R.array.sexo_array, android.R.layout.simple_spinner_item);
        adapterSexo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSexo.setAdapter(adapterSexo);
        // getPosition gives -1 for a sexo not in sexo_array, or an empty one; then the spinner
        // stays on its first option, which a save that leaves it alone would send.
        int posicionSexo = adapterSexo.getPosition(mascota.optString("sexo", ""));
        if (posicionSexo >= 0) {
            spinnerSexo.setSelection(posicionSexo);
        }

        btnCerrar.setOnClickListener(v -> dialog.dismiss());

        btnCambiarFoto.setOnClickListener(v -> {
            // The id must be stored before the picker opens, because the image reaches
            // subirFotoMascota later through callbackImagen and carries no pet id of its own.
            mascotaIdFoto = mascotaId;
            PermissionManager.showImageSelectionDialog(this, callbackImagen);
        });

        btnGuardar.setOnClickListener(v -> {
            String nombre = etNombre.getText().toString().trim();
            // Only the name is required; the other text fields are sent as typed, without
            // trimming, and may be empty.
            if (nombre.isEmpty()) {
                Toast.makeText(this, "❌ El nombre es obligatorio", Toast.LENGTH_SHORT).show();
                return;
            }

            JSONObject mascotaData = DataFormatHelper.createMascotaJSON("update", mascotaId, nombre,
                    spinnerEspecie.getSelectedItem().toString(),
                    etRaza.getText().toString(),
                    etFechaNacimiento.getText().toString(),
                    etPeso.getText().toString(),
                    spinnerSexo.getSelectedItem().toString(),
                    etObservaciones.getText().toString());
            btnGuardar.setEnabled(false);

            // On an ok reply the pet list is reloaded, so the edited card shows the stored values.
            ApiClient.updateMascota(mascotaId, mascotaData, alGuardar(dialog, btnGuardar, "Mascota actualizada",
                    "Error al actualizar la mascota", this::cargarMascotas));
        });

        dialog.show();
    }

    /**
     * Pide confirmación y elimina la mascota
     */
    /**
     * Respuesta al guardar un diálogo de edición: el botón vuelve a habilitarse, y si el servidor
     * acepta el diálogo se cierra y los datos se recargan.
     */
    private ApiClient.ApiCallback alGuardar(Dialog dialog, Button btnGuardar, String hecho, String fallo, Runnable recargar) {
        // The returned callback captures the dialog, button and messages of one save, so the
        // profile and pet dialogs share this flow with different texts and reload actions.
        return new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    // Re-enabled before ok is checked, so after a rejected save the user can
                    // correct the fields and retry in the same open dialog.
                    btnGuardar.setEnabled(true);
                    if (response.optBoolean("ok", false)) {
                        Toast.makeText(PerfilActivity.this, "✅ " + hecho, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        recargar.run();
                    } else {
                        // The server's error text is preferred; fallo is shown only when the reply
                        // has no error key.
                        Toast.makeText(PerfilActivity.this, "❌ " + response.optString("error", fallo), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    btnGuardar.setEnabled(true);
                    // A transport failure shows fallo followed by the text ApiClient passed, e.g.
                    // "❌ Error al actualizar el perfil: " plus that text.
                    Toast.makeText(PerfilActivity.this, "❌ " + fallo + ": " + error, Toast.LENGTH_LONG).show();
                });
            }
        };
    }

    private void confirmarEliminarMascota(int mascotaId, String nombre) {
        new AlertDialog.Builder(this)
                .setTitle("Eliminar mascota")
                .setMessage("¿Seguro que querés eliminar a " + nombre + "?")
                .setPositiveButton("Eliminar", (d, which) -> {
                    // The confirmed id is sent as is; the list is reloaded whenever onSuccess is
                    // called.
                    ApiClient.deleteMascota(mascotaId, new ApiClient.ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            runOnUiThread(() -> {
                                // Shows the server's mensaje trimmed, or "Mascota eliminada" when
                                // the key is absent.
                                Toast.makeText(PerfilActivity.this, "✅ " + response.optString("mensaje", "Mascota eliminada").trim(), Toast.LENGTH_SHORT).show();
                                cargarMascotas();
                            });
                        }

                        @Override
                        public void onError(String error) {
                            runOnUiThread(() -> Toast.makeText(PerfilActivity.this, "❌ Error al eliminar la mascota: " + error, Toast.LENGTH_LONG).show());
                        }
                    });
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    // ==========================================
    // FOTO DE MASCOTA
    // ==========================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result, whatever its request code, goes to PermissionManager with
        // callbackImagen, which is how a chosen image reaches subirFotoMascota.
        super.onActivityResult(requestCode, resultCode, data);
        PermissionManager.handleImageSelectionResult(this, requestCode, resultCode, data, callbackImagen);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code is routed here; a false result only shows a toast and leaves
        // mascotaIdFoto set for a later attempt.
        if (PermissionManager.handlePermissionResult(requestCode, permissions, grantResults)) {
            // Con el permiso concedido se vuelve a ofrecer la selección de imagen
            PermissionManager.showImageSelectionDialog(this, callbackImagen);
        } else {
            Toast.makeText(this, "❌ Permiso denegado", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lee la imagen elegida y la sube para la mascota de mascotaIdFoto. subirImagen bloquea el
     * hilo que la llama, así que todo corre en un hilo aparte y el resultado vuelve al hilo
     * principal.
     */
    private void subirFotoMascota(Uri imageUri) {
        // Copied to a final local so the worker thread keeps the id of the pet chosen at call time
        // even if mascotaIdFoto changes meanwhile. The field starts at 0 and a pet without an id
        // also gives 0, so 0 or less means no upload and no message.
        final int mascotaId = mascotaIdFoto;
        if (mascotaId <= 0) {
            return;
        }
        Toast.makeText(this, "Subiendo foto...", Toast.LENGTH_SHORT).show();

        // Reading the stream and calling subirImagen both run on this thread, keeping the UI
        // responsive; every view update inside goes back through runOnUiThread.
        new Thread(() -> {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // try-with-resources closes the input stream after copying, even when a read
                // fails.
                try (InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
                    // The whole image is copied into memory in chunks of up to 8192 bytes; read
                    // gives -1 only at the end, so a 20000-byte image can take reads of 8192, 8192
                    // and 3616 bytes.
                    byte[] bloque = new byte[8192];
                    int leidos;
                    while ((leidos = inputStream.read(bloque)) != -1) {
                        buffer.write(bloque, 0, leidos);
                    }
                }

                JSONObject imagenData = new JSONObject();
                // NO_WRAP keeps the Base64 text on one line, where DEFAULT would insert a line
                // break every 76 characters. Every 3 bytes become 4 characters, so a 3000-byte
                // image is sent as 4000 characters.
                imagenData.put("imagen_base64", Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP));
                imagenData.put("id_mascota", mascotaId);

                ApiClient.subirImagen(imagenData, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        runOnUiThread(() -> {
                            // Any reply without ok keeps the old photo and shows the server's
                            // error, or the fallback text.
                            if (response.optBoolean("ok", false)) {
                                Toast.makeText(PerfilActivity.this, "✅ Foto actualizada", Toast.LENGTH_SHORT).show();
                                // La lista recargada trae la url_foto nueva
                                cargarMascotas();
                            } else {
                                Toast.makeText(PerfilActivity.this, "❌ " + response.optString("error", "Error al subir la foto"), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onError(String error) {
                        runOnUiThread(() -> Toast.makeText(PerfilActivity.this, "❌ Error al subir la foto: " + error, Toast.LENGTH_LONG).show());
                    }
                });
            } catch (Exception e) {
                // Any exception from opening or reading the Uri or from building the JSON ends
                // here, and nothing is sent to the server.
                runOnUiThread(() -> Toast.makeText(PerfilActivity.this, "❌ Error leyendo la imagen: " + e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    // ==========================================
    // SESIÓN
    // ==========================================

    /**
     * Cierra la sesión en el servidor y vuelve al login
     */
    private void cerrarSesion() {
        // Disabled so repeated taps cannot start more logout requests; it is enabled again only
        // when the request fails.
        btnCerrarSesion.setEnabled(false);
        ApiClient.logout(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    // The login screen opens once the server call returns through onSuccess; the
                    // reply's content is not read.
                    Intent intent = new Intent(PerfilActivity.this, LoginActivity.class);
                    // Se vacía la pila para que Atrás no vuelva a pantallas de la sesión cerrada
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                    Toast.makeText(PerfilActivity.this, "Sesión cerrada", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    // On failure the user stays on this screen and can tap the button again.
                    btnCerrarSesion.setEnabled(true);
                    Toast.makeText(PerfilActivity.this, "❌ Error al cerrar sesión: " + error, Toast.LENGTH_LONG).show();
                });
            }
        });
    }
}
