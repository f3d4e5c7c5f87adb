/*
 * Collects a user's sign-up details, checks them on the main thread, then posts them as JSON to
 * the registration endpoint from an AsyncTask. handleRegistration controls the flow: empty fields
 * or mismatched passwords stop it with a toast, and otherwise RegistrationTask copies the fields
 * and sends them. A successful RegistrationResponse leads to performAutoLogin, which starts
 * AutoLoginTask with the same email and password. That task's string result decides between
 * opening PerfilActivity and falling back to LoginActivity. Both tasks hold the activity only
 * through a WeakReference and do nothing in onPostExecute once it has been collected.
 */
package com.example.myapplication;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {

    // Referencias a los componentes de la interfaz
    private EditText editTextNombre, editTextApellido, editTextDni, editTextEmail;
    /**
     * All eight fields are bound once in initializeComponents, and the validation, the task
     * constructor and performAutoLogin read them afterwards, so they must be set before any button
     * listener can run.
     */
    private EditText editTextContrasena, editTextConfirmarContrasena, editTextTelefono, editTextDireccion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated first, because initializeComponents looks up every field by
        // id inside it.
        setContentView(R.layout.activity_register);

        // Inicializar los componentes
        initializeComponents();

        // Configurar listeners
        setupEventListeners();
    }

    private void initializeComponents() {
        // Inicializar todos los EditText
        editTextNombre = findViewById(R.id.etNombre);
        editTextApellido = findViewById(R.id.etApellido);
        editTextDni = findViewById(R.id.etDNI);
        editTextEmail = findViewById(R.id.etEmail);
        editTextContrasena = findViewById(R.id.etPassword);
        editTextConfirmarContrasena = findViewById(R.id.etConfirmPassword);
        editTextTelefono = findViewById(R.id.etTelefono);
        editTextDireccion = findViewById(R.id.etDireccion);
    }

    /**
     * Each button is wired only if the layout contains it, so a missing id leaves that action
     * absent instead of throwing on setOnClickListener.
     */
    private void setupEventListeners() {
        // Botón de registro
        Button btnRegistrar = findViewById(R.id.btnRegistrar);
        if (btnRegistrar != null) {
            btnRegistrar.setOnClickListener(v -> {
                handleRegistration();
            });
        }

        // Botón para volver al inicio
        Button btnVolverInicio = findViewById(R.id.btnVolverInicioRegister);
        if (btnVolverInicio != null) {
            btnVolverInicio.setOnClickListener(v -> {
                // Opens MainActivity and finishes this screen, so the half-filled form is removed
                // from the back stack.
                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            });
        }
    }

    /**
     * Runs the two checks in order and starts the network task only when both pass; each failure
     * shows its own toast and returns before any request is made.
     */
    private void handleRegistration() {
        // ✅ VALIDAR CAMPOS
        if (isFormEmpty()) {
            Toast.makeText(this, "❌ Todos los campos son obligatorios", Toast.LENGTH_LONG).show();
            return;
        }

        // ✅ VALIDAR CONTRASEÑAS
        if (!editTextContrasena.getText().toString().trim().equals(
                editTextConfirmarContrasena.getText().toString().trim())) {
            Toast.makeText(this, "❌ Las contraseñas no coinciden", Toast.LENGTH_LONG).show();
            return;
        }

        // ✅ EJECUTAR REGISTRO EN SEGUNDO PLANO
        new RegistrationTask(this).execute();
    }

    // ✅ MÉTODOS AUXILIARES
    private boolean isFormEmpty() {
        // Each value is trimmed before checking, so a field holding only spaces counts as empty,
        // and one empty field is enough to make the whole form count as empty.
        return editTextNombre.getText().toString().trim().isEmpty() ||
                editTextApellido.getText().toString().trim().isEmpty() ||
                editTextDni.getText().toString().trim().isEmpty() ||
                editTextEmail.getText().toString().trim().isEmpty() ||
                editTextContrasena.getText().toString().trim().isEmpty() ||
                editTextConfirmarContrasena.getText().toString().trim().isEmpty() ||
                editTextTelefono.getText().toString().trim().isEmpty() ||
                editTextDireccion.getText().toString().trim().isEmpty();
    }

    private void clearForm() {
        editTextNombre.setText("");
        editTextApellido.setText("");
        editTextDni.setText("");
        editTextEmail.setText("");
        editTextContrasena.setText("");
        editTextConfirmarContrasena.setText("");
        editTextTelefono.setText("");
        editTextDireccion.setText("");
    }

    /**
     * Reads email and password again from the fields rather than from the finished task, so it
     * relies on them still holding what was sent; if either is empty the user goes to
     * LoginActivity instead of an automatic login.
     */
    private void performAutoLogin() {
        String email = editTextEmail.getText().toString().trim();
        String password = editTextContrasena.getText().toString().trim();

        if (!email.isEmpty() && !password.isEmpty()) {
            Toast.makeText(this, "🔄 Iniciando sesión automáticamente...", Toast.LENGTH_SHORT).show();
            new AutoLoginTask(this, email, password).execute();
        } else {
            Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    // ✅ AsyncTask para registro
    private static class RegistrationTask extends AsyncTask<Void, Void, RegistrationResponse> {
        /**
         * Held weakly so a task still running does not keep a destroyed activity in memory; both
         * callbacks check for null before using it.
         */
        private final WeakReference<RegisterActivity> activityRef;
        private final String nombre, apellido, dni, email, password, telefono, direccion;

        /**
         * Must be built on the main thread because it reads the EditText views, after which
         * doInBackground only uses these copied strings; the confirmation field is not copied
         * since handleRegistration already compared it with the password.
         */
        RegistrationTask(RegisterActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            // ✅ OBTENER VALORES DE LOS CAMPOS AL CREAR EL TASK, en el hilo principal
            nombre = activity.editTextNombre.getText().toString().trim();
            apellido = activity.editTextApellido.getText().toString().trim();
            dni = activity.editTextDni.getText().toString().trim();
            email = activity.editTextEmail.getText().toString().trim();
            password = activity.editTextContrasena.getText().toString().trim();
            telefono = activity.editTextTelefono.getText().toString().trim();
            direccion = activity.editTextDireccion.getText().toString().trim();
        }

        @Override
        protected RegistrationResponse doInBackground(Void... params) {
            // If the activity is already gone the request is skipped and a failure response is
            // returned, which onPostExecute will drop as well.
            RegisterActivity activity = activityRef.get();
            if (activity == null) {
                return new RegistrationResponse(false, "Error: Activity no disponible");
            }

            try {
                // These keys form the request body; the password goes under "contrasena".
                JSONObject json = new JSONObject();
                json.put("nombre", nombre);
                json.put("apellido", apellido);
                json.put("dni", dni);
                json.put("email", email);
                json.put("contrasena", password);
                json.put("telefono", telefono);
                json.put("direccion", direccion);

                String url = ApiClient.ENDPOINT_REGISTER;
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                ConexionHTTP.HttpResponse response = client.post(url, json.toString());

                // ✅ DEBUG: Log de la respuesta del servidor (sin la contraseña)
                JSONObject jsonLog = new JSONObject(json.toString());
                // The log copy is parsed from the serialized request, so masking the password here
                // leaves the body that was posted unchanged.
                jsonLog.put("contrasena", "***");
                System.out.println("=== REGISTRO DEBUG ===");
                System.out.println("URL: " + url);
                System.out.println("JSON enviado: " + jsonLog.toString());
                System.out.println("Status Code: " + response.getStatusCode());
                System.out.println("Response Body: " + response.getBody());
                System.out.println("Response Body Length: " + (response.getBody() != null ? response.getBody().length() : "null"));
                System.out.println("Response Body Type: " + (response.getBody() != null ? response.getBody().getClass().getSimpleName() : "null"));
                System.out.println("=====================");

                // ✅ MOSTRAR MENSAJE DE ERROR COMPLETO SI HAY UNO
                if (!response.isSuccess()) {
                    // Bodies of failed requests are only printed here; what the task returns is
                    // decided by the status check further down.
                    String errorBody = response.getBody();
                    if (errorBody != null && !errorBody.trim().isEmpty()) {
                        try {
                            JSONObject errorJson = new JSONObject(errorBody);
                            // Uses the "mensaje" field when the body is a JSON object and falls
                            // back to the whole body when that key is absent.
                            String mensajeCompleto = errorJson.optString("mensaje", errorBody);
                            System.out.println("MENSAJE COMPLETO DEL ERROR: " + mensajeCompleto);
                        } catch (Exception e) {
                            // Si no es JSON, mostrar la respuesta completa
                            System.out.println("ERROR COMPLETO (sin parsear): " + errorBody);
                        }
                    }
                }

                // ✅ MANEJAR CASOS EXITOSOS Y ERRORES
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    // Any status from 200 to 299 counts, so 201 is handled the same way as 200.
                    String responseBody = response.getBody();

                    // Si el servidor devuelve 2xx pero no hay cuerpo JSON, asumimos éxito
                    try {
                        // Intentar parsear JSON si existe
                        JSONObject respuesta = new JSONObject(responseBody);
                        // A JSON body without "exito" is treated as success, but an explicit false
                        // makes the registration fail even with a 2xx status.
                        boolean exito = respuesta.optBoolean("exito", true); // Por defecto true
                        String mensaje = respuesta.optString("mensaje", "Registro exitoso");
                        return new RegistrationResponse(exito, mensaje);
                    } catch (Exception jsonError) {
                        // No es JSON válido, pero status es 2xx, así que asumimos éxito
                        System.out.println("INFO: Respuesta no es JSON válido pero status es exitoso: " + responseBody);
                        // Reached when the body cannot be parsed as a JSON object, for example an
                        // empty or plain-text body; the 2xx status alone then means success.
                        return new RegistrationResponse(true, "Registro exitoso");
                    }
                } else {
                    // Error del servidor
                    return new RegistrationResponse(false, "Error HTTP " + response.getStatusCode() + ": " + response.getBody());
                }

            } catch (Exception e) {
                // Network and JSON errors both end here, and the exception message becomes the
                // failure text shown to the user.
                return new RegistrationResponse(false, "Exception: " + e.getMessage());
            }
        }
        @Override
        protected void onPostExecute(RegistrationResponse response) {
            RegisterActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Success shows the server's message and goes straight on to the automatic login;
            // failure stays on this screen with the form intact.
            if (response.isExito()) {
                Toast.makeText(activity, "✅ " + response.getMensaje(), Toast.LENGTH_LONG).show();
                activity.performAutoLogin();
            } else {
                // ✅ MENSAJES DE ERROR MÁS ESPECÍFICOS
                String errorMessage = response.getMensaje();

                // Si es un error 409, mostrar mensaje específico
                if (errorMessage.contains("409")) {
                    // The checks run in order and only the first match rewrites the text; for
                    // example "Error HTTP 409: ..." from doInBackground becomes this duplicate
                    // email or DNI message, and the server body is no longer shown.
                    errorMessage = "⚠️ El email o DNI ya están registrados.\n\n💡 Usa datos diferentes o verifica si ya tienes cuenta.";
                } else if (errorMessage.contains("400")) {
                    // Here the original message is kept and wrapped with a hint.
                    errorMessage = "❌ Datos inválidos:\n" + errorMessage + "\n\n💡 Verifica que todos los campos estén correctos.";
                } else if (errorMessage.contains("dni") || errorMessage.contains("DNI")) {
                    // Reached only when neither status code appears in the text but it mentions
                    // the DNI in lower or upper case.
                    errorMessage = "❌ Error en el DNI:\n" + errorMessage + "\n\n💡 Asegúrate de que el DNI tenga solo números.";
                }

                Toast.makeText(activity, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    // ✅ Clases auxiliares
    private static class RegistrationResponse {
        /**
         * Carries the outcome from the background thread to onPostExecute, where exito picks the
         * branch and mensaje is the text shown.
         */
        private final boolean exito;
        private final String mensaje;

        public RegistrationResponse(boolean exito, String mensaje) {
            this.exito = exito;
            this.mensaje = mensaje;
        }

        public boolean isExito() { return exito; }
        public String getMensaje() { return mensaje; }
    }

    // ✅ AsyncTask para login automático
    private static class AutoLoginTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<RegisterActivity> activityRef;
        private final String email;
        private final String password;

        /**
         * Takes the credentials as plain strings so doInBackground never touches the views.
         */
        AutoLoginTask(RegisterActivity activity, String email, String password) {
            this.activityRef = new WeakReference<>(activity);
            this.email = email;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Only email and password are sent, under the same "contrasena" key used at
                // registration.
                JSONObject json = new JSONObject();
                json.put("email", email);
                json.put("contrasena", password);

                String url = ApiClient.ENDPOINT_LOGIN;
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                ConexionHTTP.HttpResponse response = client.post(url, json.toString());

                // ✅ DEBUG: Log de la respuesta del login
                String responseBody = response.getBody();
                System.out.println("=== AUTO LOGIN DEBUG ===");
                System.out.println("Status Code: " + response.getStatusCode());
                System.out.println("Response Body: " + responseBody);
                System.out.println("========================");

                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    // ✅ VERIFICAR SI LA RESPUESTA SON ERRORES HTML
                    if (responseBody != null && (responseBody.contains("<br") || responseBody.contains("<html") || responseBody.contains("<!DOCTYPE"))) {
                        // Checked before parsing, so a server error page gives a readable message
                        // instead of a JSONException.
                        return "ERROR: El servidor devolvió HTML en lugar de JSON. Posible error del servidor.";
                    }
                    // Otherwise the JSON body decides, as in LoginActivity: a missing "exito" is a failure.
                    JSONObject respuesta = new JSONObject(responseBody);
                    // For example, a body of {"exito":false,"mensaje":"x"} yields "ERROR: x"; a
                    // body that is not JSON throws during parsing and ends in the catch below.
                    if (!respuesta.optBoolean("exito", false)) {
                        return "ERROR: " + respuesta.optString("mensaje", responseBody);
                    }
                    return "SUCCESS: Login automático exitoso";
                } else {
                    // A non-2xx status returns the raw body, which reads as "ERROR: null" when the
                    // body is null.
                    return "ERROR: " + responseBody;
                }
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // A collected activity leaves nothing to navigate from, so the result is dropped.
            RegisterActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (result.startsWith("SUCCESS:")) {
                // "SUCCESS:" is 8 characters, so "SUCCESS: Login automático exitoso" becomes "
                // Login automático exitoso", keeping its leading space.
                String mensaje = result.substring(8);
                Toast.makeText(activity, "✅ " + mensaje, Toast.LENGTH_SHORT).show();

                // Redirigir directamente al perfil
                Intent intent = new Intent(activity, PerfilActivity.class);
                // Finishing after the start takes the registration screen off the back stack once
                // the user is logged in.
                activity.startActivity(intent);
                activity.finish();
            } else {
                // Every other result, including the "ERROR:" and "Exception:" strings, ends up
                // here and shows the whole result before falling back to manual login.
                Toast.makeText(activity, "⚠️ Login automático falló: " + result, Toast.LENGTH_LONG).show();
                // Si falla el login automático, ir al login normal
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        }
    }
}
