/*
 * Signs a user in from an email and password form. A click on the login button wraps the fields in
 * LoginCredentials and checks them locally with LoginValidator. Only if they pass does it hand
 * them to LoginService, which starts a LoginTask that posts JSON to the login endpoint off the
 * main thread. The task turns the reply into a LoginResponse, and onPostExecute lets only users
 * whose tipo_usuario is "cliente" through to WelcomeActivity, showing a Toast otherwise.
 * UIManager, LoginService and LoginTask reach the activity through WeakReference, and every
 * UIManager action does nothing once the activity is gone or finishing.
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

/**
 * Actividad de inicio de sesión
 */
public class LoginActivity extends AppCompatActivity {

    // Views
    private EditText etEmailLogin;
    private EditText etPasswordLogin;

    // Dependencias
    private LoginValidator validator;
    private LoginService loginService;
    private UIManager uiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The click listeners set first call validator, loginService and uiManager, which the next
        // call creates before any click can arrive.
        initializeComponents();
        initializeHandlers();
    }

    private void initializeComponents() {
        etEmailLogin = findViewById(R.id.etEmailLogin);
        etPasswordLogin = findViewById(R.id.etPasswordLogin);

        Button btnLogin = findViewById(R.id.btnLogin);
        Button btnVolverInicio = findViewById(R.id.btnVolverInicioLogin);

        btnLogin.setOnClickListener(v -> handleLogin());
        btnVolverInicio.setOnClickListener(v -> handleBackToMain());
    }

    private void initializeHandlers() {
        validator = new LoginValidator();
        loginService = new LoginService(this);
        uiManager = new UIManager(this);
    }

    private void handleLogin() {
        String email = etEmailLogin.getText().toString();
        String password = etPasswordLogin.getText().toString();

        LoginCredentials credentials = new LoginCredentials(email, password);

        // Invalid input never reaches the network. The message shown comes from a second
        // validation run, e.g. an empty password yields the fill-all-fields message.
        if (validator.validateCredentials(credentials)) {
            loginService.performLogin(credentials);
        } else {
            uiManager.showError(validator.getValidationError(credentials));
        }
    }

    private void handleBackToMain() {
        uiManager.navigateToMain();
    }

    /**
     * Gestor de UI - Maneja toda la lógica de interfaz de usuario
     */
    private static class UIManager {
        /**
         * A WeakReference lets the activity be collected even while a helper still refers to it,
         * hence the null checks in each method.
         */
        private final WeakReference<LoginActivity> activityRef;

        public UIManager(LoginActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void showError(String message) {
            LoginActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        }

        public void showSuccess(String message) {
            LoginActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        }

        public void navigateToWelcome(String userEmail) {
            LoginActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                Intent intent = new Intent(activity, WelcomeActivity.class);
                // The email typed in is passed under the USER_NAME extra key.
                intent.putExtra("USER_NAME", userEmail);
                activity.startActivity(intent);
                // Finishing removes the login screen, so Back from the welcome screen does not
                // return to it.
                activity.finish();
            }
        }

        /**
         * Navegar al MainActivity con limpieza de stack
         */
        public void navigateToMain() {
            LoginActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                Intent mainIntent = new Intent(activity, MainActivity.class);
                // With CLEAR_TOP, if a MainActivity already exists in the task, the activities
                // above it are closed and it is brought forward rather than stacked twice.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(mainIntent);
                activity.finish();
            }
        }
    }

    /**
     * Clase que encapsula las credenciales de login
     */
    public static class LoginCredentials {
        private final String email;
        private final String password;

        public LoginCredentials(String email, String password) {
            this.email = email != null ? email.trim() : "";
            this.password = password != null ? password : "";
        }

        public String getEmail() { return email; }
        public String getPassword() { return password; }
        /**
         * True when either field is empty; validation checks this first.
         */
        public boolean isEmpty() { return email.isEmpty() || password.isEmpty(); }
    }

    /**
     * Respuesta del login - Inmutable
     */
    public static class LoginResponse {
        private final boolean exito;
        private final String mensaje;
        private final String tipoUsuario;

        public LoginResponse(boolean exito, String mensaje, String tipoUsuario) {
            this.exito = exito;
            // Null text becomes empty, so callers can use isEmpty and equals without null checks.
            this.mensaje = mensaje != null ? mensaje : "";
            this.tipoUsuario = tipoUsuario != null ? tipoUsuario : "";
        }

        public boolean isExito() { return exito; }
        public String getMensaje() { return mensaje; }
        public String getTipoUsuario() { return tipoUsuario; }
        /**
         * This is an exact, case-sensitive match, so "Cliente" does not count as a client.
         */
        public boolean isCliente() { return "cliente".equals(tipoUsuario); }
    }

    private static class LoginValidator {
        /**
         * Holds the message of the latest failed check. It is not reset on success, so it is
         * meaningful only after validateCredentials returned false.
         */
        private String lastError = "";

        public boolean validateCredentials(LoginActivity.LoginCredentials credentials) {
            if (credentials.isEmpty()) {
                lastError = "Complete todos los campos";
                return false;
            }

            if (!isValidEmail(credentials.getEmail())) {
                lastError = "Formato de email inválido";
                return false;
            }

            // Counts chars, so "12345" is rejected and "123456" passes.
            if (credentials.getPassword().length() < 6) {
                lastError = "La contraseña debe tener al menos 6 caracteres";
                return false;
            }

            return true;
        }

        private boolean isValidEmail(String email) {
            // Only looks for '@' and '.' anywhere in the text, so "a.b@c" passes and "user@host"
            // fails.
            return email.contains("@") && email.contains(".");
        }

        public String getValidationError(LoginActivity.LoginCredentials credentials) {
            // Re-runs the checks so lastError matches these credentials and not an earlier call.
            validateCredentials(credentials);
            return lastError;
        }
    }

    private static class LoginService {
        private final WeakReference<LoginActivity> activityRef;

        public LoginService(LoginActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void performLogin(LoginActivity.LoginCredentials credentials) {
            // Each call starts a new task, which takes the email and password in that order as
            // params[0] and params[1].
            new LoginTask(activityRef).execute(credentials.getEmail(), credentials.getPassword());
        }
    }

    /**
     * Tarea asíncrona para realizar el login - No bloquea el hilo principal
     * Usando WeakReference para evitar memory leaks
     */
    private static class LoginTask extends AsyncTask<String, Void, LoginActivity.LoginResponse> {
        private final WeakReference<LoginActivity> activityReference;

        LoginTask(WeakReference<LoginActivity> activityReference) {
            this.activityReference = activityReference;
        }

        @Override
        protected LoginActivity.LoginResponse doInBackground(String... params) {
            // Every failure, including network and JSON errors, becomes an unsuccessful
            // LoginResponse instead of an exception.
            try {
                // Crear JSON con email y contraseña
                JSONObject json = new JSONObject();
                json.put("email", params[0]);
                json.put("contrasena", params[1]);

                String url = ApiClient.ENDPOINT_LOGIN;
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                ConexionHTTP.HttpResponse response = client.post(url, json.toString());

                // When isSuccess is false, the body is neither read nor logged.
                if (!response.isSuccess()) {
                    return new LoginActivity.LoginResponse(false, "Error de conexión", "");
                }

                String responseBody = response.getBody();

                // Log de la respuesta completa
                System.out.println("=== LOGIN DEBUG ===");
                System.out.println("Status Code: " + response.getStatusCode());
                System.out.println("Response Body: " + responseBody);
                System.out.println("==================");

                // Verificar si la respuesta está vacía
                if (responseBody == null || responseBody.trim().isEmpty()) {
                    return new LoginActivity.LoginResponse(false, "Error: Respuesta vacía del servidor", "");
                }

                // Verificar si la respuesta es HTML (indica error del servidor)
                if (responseBody.contains("<br") || responseBody.contains("<html") || responseBody.contains("<!DOCTYPE")) {
                    // A substring match on these markers flags an HTML page. It is reported as a
                    // server error before the JSON parser sees it.
                    return new LoginActivity.LoginResponse(false, "Error: El servidor devolvió HTML en lugar de JSON. Posible error del servidor.", "");
                }

                // Crear objeto JSON para procesar la respuesta
                JSONObject respuesta = new JSONObject(responseBody);
                // Missing keys fall back to defaults, so a reply without exito counts as a
                // failure.
                boolean exito = respuesta.optBoolean("exito", false);
                String mensaje = respuesta.optString("mensaje", "");
                String tipoUsuario = respuesta.optString("tipo_usuario", "");

                return new LoginActivity.LoginResponse(exito, mensaje, tipoUsuario);

            } catch (Exception e) {
                return new LoginActivity.LoginResponse(false, "Error: " + e.getMessage(), "");
            }
        }

        @Override
        protected void onPostExecute(LoginActivity.LoginResponse loginResponse) {
            // onPostExecute runs on the main thread. The activity may have been closed while the
            // request ran.
            LoginActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing()) {
                return; // Actividad ya no válida
            }

            LoginActivity.UIManager uiManager = activity.uiManager;

            // Three outcomes are possible. Success as cliente moves on, success as any other type
            // is refused with that type named, and failure shows the server's message or a default
            // text when it is empty.
            if (loginResponse.isExito() && loginResponse.isCliente()) {
                // Login exitoso y es cliente
                uiManager.showSuccess(loginResponse.getMensaje());

                // Navegar al WelcomeActivity con el email del usuario
                String userEmail = activity.etEmailLogin.getText().toString();
                uiManager.navigateToWelcome(userEmail);

            } else if (loginResponse.isExito()) {
                // Login exitoso pero no es cliente
                String userType = loginResponse.getTipoUsuario();
                uiManager.showError("Acceso denegado. Solo los clientes pueden usar la app móvil. Usted es: " + userType);
            } else {
                // Login fallido
                String mensaje = loginResponse.getMensaje();
                if (mensaje.isEmpty()) {
                    mensaje = "Error: No se pudo iniciar sesión. Verifique sus datos.";
                }
                uiManager.showError(mensaje);
            }
        }
    }
}
