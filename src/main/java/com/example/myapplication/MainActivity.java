/*
 * Entry screen with three buttons: login, registration and an emergency call. Clicks go to two
 * nested helpers built in onCreate. NavigationManager starts activities, and EmergencyHandler
 * sends phone intents, each holding the activity it acts on.
 */
package com.example.myapplication;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Actividad principal
 */
public class MainActivity extends AppCompatActivity {

    private NavigationManager navigationManager;
    private EmergencyHandler emergencyHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        navigationManager = new NavigationManager(this);
        emergencyHandler = new EmergencyHandler(this);

        initializeButtons();
    }

    private void initializeButtons() {
        Button btnIniciarSesion = findViewById(R.id.btnIniciarSesion);
        Button btnRegistrarse = findViewById(R.id.btnRegistrarse);
        Button btnEmergencia = findViewById(R.id.btnEmergencia);

        // Login and register open on top of this screen, so Back returns here.
        btnIniciarSesion.setOnClickListener(v -> navigationManager.navigateToLogin());
        btnRegistrarse.setOnClickListener(v -> navigationManager.navigateToRegister());
        btnEmergencia.setOnClickListener(v -> emergencyHandler.makeEmergencyCall());
    }

    /**
     * Gestor de navegación
     */
    private static class NavigationManager {
        private final AppCompatActivity activity;

        public NavigationManager(AppCompatActivity activity) {
            this.activity = activity;
        }

        public void navigateToLogin() {
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
        }

        public void navigateToRegister() {
            Intent intent = new Intent(activity, RegisterActivity.class);
            activity.startActivity(intent);
        }

        public void navigateToWelcome(String userName) {
            Intent intent = new Intent(activity, WelcomeActivity.class);
            intent.putExtra("USER_NAME", userName);
            activity.startActivity(intent);
            // Finishing drops the current screen from the back stack once the welcome screen
            // opens.
            activity.finish();
        }

        /**
         * Navegar al MainActivity con limpieza de stack
         */
        public void backToMain() {
            Intent mainIntent = new Intent(activity, MainActivity.class);
            // As in LoginActivity, an existing MainActivity is brought forward and the screens
            // above it are closed.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(mainIntent);
            activity.finish();
        }
    }

    /**
     * Manejador de emergencia
     */
    private static class EmergencyHandler {
        private final AppCompatActivity activity;
        private final String emergencyNumber;

        public EmergencyHandler(AppCompatActivity activity) {
            this.activity = activity;
            // Default number used by the one-argument constructor, which is the one onCreate
            // calls.
            this.emergencyNumber = "+541100000000";
        }

        // Constructor alternativo para permitir cambio de número
        public EmergencyHandler(AppCompatActivity activity, String emergencyNumber) {
            this.activity = activity;
            this.emergencyNumber = emergencyNumber;
        }

        public void makeEmergencyCall() {
            try {
                // ACTION_DIAL only opens the dialer with the number filled in, and the user still
                // presses call, so no call permission is needed. Any failure, such as no app able
                // to handle it, becomes a Toast.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + emergencyNumber));
                activity.startActivity(callIntent);
            } catch (Exception e) {
                showError("No se pudo realizar la llamada de emergencia");
            }
        }

        // Método alternativo para llamada directa (requiere permisos)
        public void makeDirectCall() {
            try {
                // ACTION_CALL dials at once and throws SecurityException unless the app holds the
                // call permission. That case gets its own message.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + emergencyNumber));
                activity.startActivity(callIntent);
            } catch (SecurityException e) {
                showError("Sin permisos para realizar llamadas directas");
            } catch (Exception e) {
                showError("No se pudo realizar la llamada de emergencia");
            }
        }

        private void showError(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }

        public String getEmergencyNumber() {
            return emergencyNumber;
        }
    }
}
