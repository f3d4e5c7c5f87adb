/*
 * Shows a modal dialog where the user types the current password, a new one and its confirmation,
 * checks them locally, and sends them to ApiClient.cambiarContrasena. mostrarDialogo must be
 * called first: it builds the Dialog, then initializeComponents looks up every view field from
 * that dialog's layout before setupListeners wires the two buttons. A tap on the change button
 * trims the three inputs and runs the empty-field checks, then the length and match checks. Only
 * if both pass does it disable the button and start the request. The callbacks reach the UI thread
 * by casting the context to Activity, and the error and success labels are toggled so that at most
 * one of them is visible.
 */
package com.example.myapplication;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

public class DialogCambiarContrasena {
    
    /**
     * Used to build the dialog and, cast to Activity, to post callback work onto the UI thread.
     */
    private Context context;
    /**
     * Null until mostrarDialogo runs; each call replaces it with a new dialog.
     */
    private Dialog dialog;
    private EditText etContrasenaActual, etNuevaContrasena, etConfirmarContrasena;
    private Button btnCambiar, btnCancelar;
    private TextView tvError, tvExito;
    
    public DialogCambiarContrasena(Context context) {
        this.context = context;
    }
    
    /**
     * Each call builds a new Dialog and rebinds the view fields to it; setCancelable(true) lets
     * back or an outside tap dismiss it without the cancel button.
     */
    public void mostrarDialogo() {
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_cambiar_contrasena);
        dialog.setCancelable(true);
        
        initializeComponents();
        setupListeners();
        
        dialog.show();
    }
    
    /**
     * These lookups depend on setContentView having already run in mostrarDialogo, since the ids
     * are resolved inside the dialog's own layout.
     */
    private void initializeComponents() {
        etContrasenaActual = dialog.findViewById(R.id.et_contrasena_actual);
        etNuevaContrasena = dialog.findViewById(R.id.et_nueva_contrasena);
        etConfirmarContrasena = dialog.findViewById(R.id.et_confirmar_contrasena);
        btnCambiar = dialog.findViewById(R.id.btn_cambiar_contrasena);
        btnCancelar = dialog.findViewById(R.id.btn_cancelar_contrasena);
        tvError = dialog.findViewById(R.id.tv_error_contrasena);
        tvExito = dialog.findViewById(R.id.tv_exito_contrasena);
        
        // Configurar estilos para los campos de texto
        setupFieldStyles();
    }
    
    private void setupFieldStyles() {
    }
    
    private void setupListeners() {
        btnCambiar.setOnClickListener(v -> cambiarContrasena());
        btnCancelar.setOnClickListener(v -> cerrarDialogo());
    }
    
    /**
     * Inputs are trimmed before validation and before sending, so " abc123 " counts as the 6
     * characters "abc123".
     */
    private void cambiarContrasena() {
        String contrasenaActual = etContrasenaActual.getText().toString().trim();
        String nuevaContrasena = etNuevaContrasena.getText().toString().trim();
        String confirmarContrasena = etConfirmarContrasena.getText().toString().trim();
        
        // Validaciones
        if (!validarCampos(contrasenaActual, nuevaContrasena, confirmarContrasena)) {
            return;
        }
        
        // Validar longitud y que las contraseñas coincidan
        if (!validarContrasenas(nuevaContrasena, confirmarContrasena)) {
            return;
        }
        
        // Old messages are cleared and the button is disabled before the request, so a second tap
        // cannot send another request while this one is pending.
        ocultarMensajes();
        btnCambiar.setEnabled(false);
        btnCambiar.setText("Cambiando...");
        
        // Enviar al servicio web
        ApiClient.cambiarContrasena(contrasenaActual, nuevaContrasena, confirmarContrasena, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                ((Activity) context).runOnUiThread(() -> {
                    // A response without an "ok" key counts as a failure, the same as false.
                    if (response.optBoolean("ok", false)) {
                        mostrarExito("Contraseña cambiada exitosamente");
                        
                        // Cerrar el diálogo después de 2 segundos
                        new Handler().postDelayed(() -> {
                            cerrarDialogo();
                        }, 2000);
                        
                    } else {
                        // Shows the server's "error" text when present, otherwise a generic
                        // message.
                        String error = response.optString("error", "Error al cambiar la contraseña");
                        mostrarError(error);
                    }
                    
                    // Runs after both outcomes. The button is enabled again only after a refusal:
                    // after a change the current password is no longer the one typed.
                    btnCambiar.setEnabled(!response.optBoolean("ok", false));
                    btnCambiar.setText("Cambiar Contraseña");
                });
            }
            
            @Override
            public void onError(String error) {
                ((Activity) context).runOnUiThread(() -> {
                    mostrarError("Error de conexión: " + error);
                    btnCambiar.setEnabled(true);
                    btnCambiar.setText("Cambiar Contraseña");
                });
            }
        });
    }
    
    /**
     * Checks the current, new and confirm fields in that order and stops at the first empty one,
     * showing its message and focusing it; with all three empty only the current-password message
     * appears.
     */
    private boolean validarCampos(String contrasenaActual, String nuevaContrasena, String confirmarContrasena) {
        if (contrasenaActual.isEmpty()) {
            mostrarError("Por favor ingresa tu contraseña actual");
            etContrasenaActual.requestFocus();
            return false;
        }
        if (nuevaContrasena.isEmpty()) {
            mostrarError("Por favor ingresa una nueva contraseña");
            etNuevaContrasena.requestFocus();
            return false;
        }
        if (confirmarContrasena.isEmpty()) {
            mostrarError("Por favor confirma tu nueva contraseña");
            etConfirmarContrasena.requestFocus();
            return false;
        }
        return true;
    }
    
    /**
     * Runs only after validarCampos passes. The length rule comes first, so "abc" against "abd"
     * reports the length error, not the mismatch.
     */
    private boolean validarContrasenas(String nuevaContrasena, String confirmarContrasena) {
        if (nuevaContrasena.length() < 6) {
            mostrarError("La nueva contraseña debe tener al menos 6 caracteres");
            etNuevaContrasena.requestFocus();
            return false;
        }
        if (!nuevaContrasena.equals(confirmarContrasena)) {
            mostrarError("Las contraseñas no coinciden");
            etConfirmarContrasena.requestFocus();
            return false;
        }
        return true;
    }
    
    /**
     * mostrarError and mostrarExito each hide the other label, which keeps at most one message on
     * screen.
     */
    private void mostrarError(String mensaje) {
        tvError.setText(mensaje);
        tvError.setVisibility(View.VISIBLE);
        tvExito.setVisibility(View.GONE);
    }
    
    private void mostrarExito(String mensaje) {
        tvExito.setText(mensaje);
        tvExito.setVisibility(View.VISIBLE);
        tvError.setVisibility(View.GONE);
    }
    
    private void ocultarMensajes() {
        tvError.setVisibility(View.GONE);
        tvExito.setVisibility(View.GONE);
    }
    
    /**
     * The guard makes a call harmless when the dialog was never created or is already dismissed,
     * such as the delayed close after a cancel tap.
     */
    private void cerrarDialogo() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
