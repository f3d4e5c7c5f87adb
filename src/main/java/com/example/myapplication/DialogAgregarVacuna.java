/*
 * Shows a full-width dialog for recording an applied vaccine: the user picks a pet and a vaccine
 * type from spinners, fills dates through date pickers, and saves. mostrarDialogo builds the
 * window, wires the buttons and starts two background loads that fill the spinners from the API,
 * falling back to built-in sample lists and a toast when a load fails. On save, the form handler
 * copies the widgets into a VacunaData, the validator checks required fields and date shapes, and
 * the data manager posts the record as JSON in a background task. That task reports the outcome by
 * toast, re-enables the save button, and on success closes the dialog and, when the context is a
 * PerfilVacunasActivity, asks it to refresh half a second later. The context must be an Activity,
 * because the four spinner-load callbacks cast it to one.
 */
package com.example.myapplication;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Clase DialogAgregarVacuna
 * 
 * Maneja el diálogo para registrar una vacuna aplicada
 */
public class DialogAgregarVacuna {
    
    /**
     * Used to build the dialog, adapters, toasts and date pickers, and cast to an Activity in the
     * load callbacks, so it must be an Activity.
     */
    private Context context;
    /**
     * Replaced on each mostrarDialogo call; all view lookups and the save task read the dialog
     * held here.
     */
    private Dialog dialog;
    /**
     * The three helpers are stateless, except that the validator keeps the message of its most
     * recent failure.
     */
    private VacunaFormHandler formHandler;
    private VacunaValidator validator;
    private VacunaDataManager dataManager;
    
    /**
     * Builds the helpers only; no view or window work happens until mostrarDialogo.
     */
    public DialogAgregarVacuna(Context context) {
        this.context = context;
        this.formHandler = new VacunaFormHandler();
        this.validator = new VacunaValidator();
        this.dataManager = new VacunaDataManager();
    }
    
    /**
     * The steps run in order: the layout must be set before the listeners and loaders look up
     * views, and show comes last so the dialog opens with its buttons wired and the spinner loads
     * already started.
     */
    public void mostrarDialogo() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_agregar_vacuna);
        dialog.setCancelable(true);
        
        // Configurar el tamaño del diálogo
        if (dialog.getWindow() != null) {
            // Width MATCH_PARENT makes the dialog span the screen, while WRAP_CONTENT height lets
            // it grow only as tall as the form.
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
        }
        
        // Listeners are attached before the data loads start, so the buttons work even while the
        // spinners are still empty.
        initializeViews();
        setupEventListeners();
        loadData();
        
        // The spinners may still be empty when the dialog appears; they fill in when the
        // background loads call back.
        dialog.show();
    }
    
    private void initializeViews() {
        // Las vistas se inicializarán cuando se necesiten
    }
    
    /**
     * Each view is looked up on the dialog and null-checked, so a layout without one of these ids
     * simply leaves that action unwired.
     */
    private void setupEventListeners() {
        // Botón de cerrar
        ImageView btnCerrar = dialog.findViewById(R.id.btn_cerrar_dialogo);
        if (btnCerrar != null) {
            // Closing and cancelling only dismiss the dialog; nothing typed is kept, and a running
            // load or save task still completes.
            btnCerrar.setOnClickListener(v -> dialog.dismiss());
        }
        
        // Botón Cancelar
        Button btnCancelar = dialog.findViewById(R.id.btn_cancelar_vacuna);
        if (btnCancelar != null) {
            btnCancelar.setOnClickListener(v -> dialog.dismiss());
        }
        
        // Botón Guardar
        Button btnGuardar = dialog.findViewById(R.id.btn_guardar_vacuna);
        if (btnGuardar != null) {
            // Saving goes through handleGuardarVacuna, which validates first and only then starts
            // the network task.
            btnGuardar.setOnClickListener(v -> handleGuardarVacuna());
        }
        
        // Configurar selección de fechas
        setupDatePickers();
    }
    
    /**
     * Both date fields open a picker on click and receive its result as text; the fields
     * themselves are not restricted to picker input.
     */
    private void setupDatePickers() {
        // Fecha de aplicación
        EditText etFechaAplicacion = dialog.findViewById(R.id.et_fecha_aplicacion);
        if (etFechaAplicacion != null) {
            // The lambda captures the local EditText, so the picker writes back into the same
            // field that was tapped.
            etFechaAplicacion.setOnClickListener(v -> showDatePicker(etFechaAplicacion, "Fecha de Aplicación"));
        }
        
        // Próxima dosis
        EditText etProximaDosis = dialog.findViewById(R.id.et_proxima_dosis);
        if (etProximaDosis != null) {
            etProximaDosis.setOnClickListener(v -> showDatePicker(etProximaDosis, "Próxima Dosis"));
        }
    }
    
    /**
     * Opens a picker preset to today and writes the chosen date into editText as dd/MM/yyyy, one
     * of the two shapes isValidDate accepts.
     */
    private void showDatePicker(EditText editText, String title) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        
        // The picker is a separate dialog stacked over this one; its callback fires only when the
        // user confirms a date.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                (view, selectedYear, selectedMonth, selectedDay) -> {
                    // The picker reports months from 0, hence the +1; day 5 with month index 2
                    // becomes "05/03/" followed by the four-digit year.
                    String selectedDate = String.format(Locale.getDefault(), "%02d/%02d/%04d",
                            selectedDay, selectedMonth + 1, selectedYear);
                    editText.setText(selectedDate);
                }, year, month, day);
        
        // The title distinguishes the two fields, since both pickers start on today's date.
        datePickerDialog.setTitle(title);
        datePickerDialog.show();
    }
    
    /**
     * Both loads run in the background at the same time; either may finish first and each fills
     * only its own spinner.
     */
    private void loadData() {
        // Cargar datos reales desde la API
        loadMascotas();
        loadTiposVacuna();
    }
    
    /**
     * On success the spinner gets the API list, whose entries carry an "id:" prefix; on failure it
     * gets the sample list from getMascotas and a short error toast.
     */
    private void loadMascotas() {
        Spinner spinnerMascota = dialog.findViewById(R.id.spinner_mascota);
        if (spinnerMascota != null) {
            // Intentar cargar datos reales desde la API
            dataManager.loadMascotasReales(context, new VacunaDataManager.OnMascotasLoadedListener() {
                @Override
                public void onMascotasLoaded(List<String> mascotas) {
                    ((android.app.Activity) context).runOnUiThread(() -> {
                        // The list starts with the "Seleccionar mascota" placeholder added by the
                        // task, so that item is selected by default.
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, 
                            android.R.layout.simple_spinner_item, mascotas);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerMascota.setAdapter(adapter);
                    });
                }
                
                @Override
                public void onError(String error) {
                    // Si falla la carga real, usar datos de ejemplo
                    ((android.app.Activity) context).runOnUiThread(() -> {
                        // Sample entries have no id prefix, so a save from this list depends on
                        // the name mapping in getMascotaIdFromName.
                        List<String> mascotasEjemplo = dataManager.getMascotas();
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, 
                            android.R.layout.simple_spinner_item, mascotasEjemplo);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerMascota.setAdapter(adapter);
                        
                        // The toast shows the raw error string, such as "ERROR: HTTP 500" or
                        // "Error parsing response: ...".
                        Toast.makeText(context, "⚠️ Error cargando mascotas: " + error, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }
    }
    
    /**
     * Mirrors loadMascotas for the vaccine type spinner, with getTiposVacuna as the fallback list.
     */
    private void loadTiposVacuna() {
        Spinner spinnerTipoVacuna = dialog.findViewById(R.id.spinner_tipo_vacuna);
        if (spinnerTipoVacuna != null) {
            // Intentar cargar datos reales desde la API
            dataManager.loadTiposVacunaReales(context, new VacunaDataManager.OnTiposVacunaLoadedListener() {
                @Override
                public void onTiposVacunaLoaded(List<String> tipos) {
                    ((android.app.Activity) context).runOnUiThread(() -> {
                        // Type entries are plain names, and the selected name is sent as is when
                        // saving.
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, 
                            android.R.layout.simple_spinner_item, tipos);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerTipoVacuna.setAdapter(adapter);
                    });
                }
                
                @Override
                public void onError(String error) {
                    // Si falla la carga real, usar datos de ejemplo
                    ((android.app.Activity) context).runOnUiThread(() -> {
                        // The fallback list also begins with a placeholder item, so the spinner is
                        // never empty after a failure.
                        List<String> tiposEjemplo = dataManager.getTiposVacuna();
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, 
                            android.R.layout.simple_spinner_item, tiposEjemplo);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerTipoVacuna.setAdapter(adapter);
                        
                        Toast.makeText(context, "⚠️ Error cargando tipos de vacunas: " + error, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        }
    }
    
    /**
     * Collects the form, validates it and either starts the save task or shows the validator's
     * message in a long toast.
     */
    private void handleGuardarVacuna() {
        // Reads the widgets at tap time, so the spinner values are whatever is selected at that
        // moment, or empty if no list has loaded yet.
        VacunaData vacunaData = formHandler.collectFormData(dialog);
        
        // Debug: Mostrar datos antes de validar
        System.out.println("=== VALIDACIÓN DE VACUNA ===");
        System.out.println("Mascota: '" + vacunaData.getMascota() + "'");
        System.out.println("Tipo: '" + vacunaData.getTipoVacuna() + "'");
        System.out.println("Fecha: '" + vacunaData.getFechaAplicacion() + "'");
        System.out.println("Próxima dosis: '" + vacunaData.getProximaDosis() + "'");
        System.out.println("Observaciones: '" + vacunaData.getObservaciones() + "'");
        System.out.println("==========================");
        
        // The pet placeholder text is non-empty and passes this check; it is stopped later in
        // GuardarVacunaTask, where its id comes out as 0.
        if (validator.validateVacunaData(vacunaData)) {
            System.out.println("✅ Validación exitosa, enviando datos...");
            // Disabled until GuardarVacunaTask ends, so a second tap cannot save the vaccine twice.
            dialog.findViewById(R.id.btn_guardar_vacuna).setEnabled(false);
            // The task receives the dialog so it can re-enable the button, close the dialog and
            // show results once the request ends.
            dataManager.guardarVacuna(vacunaData, context, dialog);
        } else {
            // getValidationError is read only after a false result, when it holds the message just
            // set.
            System.out.println("❌ Error de validación: " + validator.getValidationError());
            Toast.makeText(context, "❌ " + validator.getValidationError(), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Clase interna para manejar el formulario
     */
    private static class VacunaFormHandler {
        /**
         * A missing view, or a spinner whose list has not loaded yet, yields an empty string. For
         * the three required fields, that empty string then fails hasRequiredFields.
         */
        public VacunaData collectFormData(Dialog dialog) {
            Spinner spinnerMascota = dialog.findViewById(R.id.spinner_mascota);
            Spinner spinnerTipoVacuna = dialog.findViewById(R.id.spinner_tipo_vacuna);
            EditText etFechaAplicacion = dialog.findViewById(R.id.et_fecha_aplicacion);
            EditText etProximaDosis = dialog.findViewById(R.id.et_proxima_dosis);
            EditText etObservaciones = dialog.findViewById(R.id.et_observaciones);
            
            String mascota = spinnerMascota != null && spinnerMascota.getSelectedItem() != null ? spinnerMascota.getSelectedItem().toString() : "";
            String tipoVacuna = spinnerTipoVacuna != null && spinnerTipoVacuna.getSelectedItem() != null ? spinnerTipoVacuna.getSelectedItem().toString() : "";
            String fechaAplicacion = etFechaAplicacion != null ? etFechaAplicacion.getText().toString() : "";
            String proximaDosis = etProximaDosis != null ? etProximaDosis.getText().toString() : "";
            String observaciones = etObservaciones != null ? etObservaciones.getText().toString() : "";
            
            return new VacunaData(mascota, tipoVacuna, fechaAplicacion, proximaDosis, observaciones);
        }
    }
    
    /**
     * Clase interna para validar datos
     */
    private static class VacunaValidator {
        /**
         * Overwritten on every failure and left unchanged on success, so it is meaningful only
         * right after validateVacunaData returns false.
         */
        private String lastError = "";
        
        /**
         * Checks in order: required fields, then the application date, then the next-dose date
         * only when one was entered; the first failure sets lastError and stops.
         */
        public boolean validateVacunaData(VacunaData data) {
            // Requires non-empty pet, type and application date; next dose and notes may be empty.
            if (!data.hasRequiredFields()) {
                lastError = "Complete todos los campos obligatorios (*)";
                return false;
            }
            
            // Validar formato de fechas
            if (!isValidDate(data.getFechaAplicacion())) {
                lastError = "Formato de fecha inválido. Use dd/mm/aaaa o aaaa-mm-dd. Fecha recibida: " + data.getFechaAplicacion();
                return false;
            }
            
            // An empty next-dose date is allowed; a non-empty one must pass the same shape check
            // as the application date.
            if (!data.getProximaDosis().isEmpty() && !isValidDate(data.getProximaDosis())) {
                lastError = "Formato de próxima dosis inválido. Use dd/mm/aaaa o aaaa-mm-dd. Fecha recibida: " + data.getProximaDosis();
                return false;
            }
            
            return true;
        }
        
        /**
         * Accepts a date by its digit pattern only, with no range check on day or month.
         */
        private boolean isValidDate(String date) {
            if (date == null || date.isEmpty()) return false;
            
            // Formato dd/mm/aaaa
            if (date.matches("\\d{2}/\\d{2}/\\d{4}")) {
                // Any two digits, two digits and four digits separated by slashes match, so
                // "31/02/2024" and "00/00/0000" both return true here.
                return true;
            }
            
            // Formato aaaa-mm-dd
            if (date.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return true;
            }
            
            // Verificar si es una fecha válida (no 00/00/0000 o similar)
            if (date.contains("-00-") || date.contains("/00/")) {
                return false;
            }
            
            return false;
        }
        
        public String getValidationError() {
            return lastError;
        }
    }
    
    /**
     * Clase interna para manejar datos
     */
    private static class VacunaDataManager {
        /**
         * Sample pets used when the API load fails; the first item is the placeholder, and the
         * rest carry no "id:" prefix.
         */
        public List<String> getMascotas() {
            List<String> mascotas = new ArrayList<>();
            mascotas.add("Seleccionar mascota");
            mascotas.add("Nick 2 - Perro");
            mascotas.add("Luna - Gato");
            mascotas.add("Max - Perro");
            return mascotas;
        }
        
        /**
         * Returns at once; the listener is called later from the task's onPostExecute.
         */
        public void loadMascotasReales(Context context, OnMascotasLoadedListener listener) {
            new LoadMascotasTask(context, listener).execute();
        }
        
        /**
         * Exactly one of the two methods is called per load: the list on success, a message string
         * on any failure.
         */
        public interface OnMascotasLoadedListener {
            void onMascotasLoaded(List<String> mascotas);
            void onError(String error);
        }
        
        /**
         * Sample vaccine types used when the API load fails, led by a placeholder item.
         */
        public List<String> getTiposVacuna() {
            List<String> tipos = new ArrayList<>();
            tipos.add("Seleccionar tipo de vacuna");
            tipos.add("Vacuna Antirrábica");
            tipos.add("Vacuna Quíntuple Canina");
            tipos.add("Vacuna Triple Felina");
            tipos.add("Vacuna Hexavalente");
            tipos.add("Vacuna Contra Parvovirus");
            tipos.add("Vacuna Contra Moquillo");
            return tipos;
        }
        
        /**
         * Starts the type load in the background and returns at once; the listener gets exactly
         * one callback.
         */
        public void loadTiposVacunaReales(Context context, OnTiposVacunaLoadedListener listener) {
            new LoadTiposVacunaTask(context, listener).execute();
        }
        
        /**
         * As with the pet listener, exactly one of the two methods is called per load.
         */
        public interface OnTiposVacunaLoadedListener {
            void onTiposVacunaLoaded(List<String> tipos);
            void onError(String error);
        }
        
        /**
         * Starts the save request; results come back through GuardarVacunaTask.onPostExecute on
         * the UI thread.
         */
        public void guardarVacuna(VacunaData vacunaData, Context context, Dialog dialog) {
            new GuardarVacunaTask(vacunaData, context, dialog).execute();
        }
        
        /**
         * Loads the owner's pets for the spinner. Results reach the dialog through
         * onMascotasLoaded, and failures through onError.
         */
        private static class LoadMascotasTask extends AsyncTask<Void, Void, String> {
            /**
             * Kept from the constructor; only the listener is used in the code shown.
             */
            private final Context context;
            private final OnMascotasLoadedListener listener;
            
            LoadMascotasTask(Context context, OnMascotasLoadedListener listener) {
                this.context = context;
                this.listener = listener;
            }
            
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // A plain GET with no query string; the response must be JSON with "ok" and a
                    // "mascotas" array.
                    String url = ApiClient.ENDPOINT_MASCOTAS;
                    ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                    ConexionHTTP.HttpResponse response = client.get(url);
                    
                    // Debug: Mostrar detalles de la respuesta
                    System.out.println("=== CARGAR MASCOTAS PARA VACUNAS ===");
                    System.out.println("URL: " + url);
                    System.out.println("Status Code: " + response.getStatusCode());
                    System.out.println("Response Body: " + response.getBody());
                    System.out.println("===================================");
                    
                    // A non-2xx status or a thrown request error comes back as an "ERROR:" or
                    // "Exception:" string, which onPostExecute reports through onError.
                    if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                        return response.getBody();
                    } else {
                        return "ERROR: HTTP " + response.getStatusCode();
                    }
                    
                } catch (Exception e) {
                    return "Exception: " + e.getMessage();
                }
            }
            
            @Override
            protected void onPostExecute(String response) {
                // Every failure, including a JSON answer without a true ok, reaches onError, as in
                // LoadTiposVacunaTask.
                if (response.startsWith("ERROR:") || response.startsWith("Exception:")) {
                    listener.onError(response);
                } else {
                    try {
                        // A body that is not a JSON object throws here and is reported as "Error
                        // parsing response".
                        JSONObject jsonResponse = new JSONObject(response);
                        // A missing or non-boolean "ok" counts as false, sending the answer to
                        // onError with its "mensaje".
                        boolean success = jsonResponse.optBoolean("ok", false);
                        
                        if (success) {
                            // A missing "mascotas" array is not an error: the listener then
                            // receives a list holding only the placeholder.
                            org.json.JSONArray mascotasArray = jsonResponse.optJSONArray("mascotas");
                            List<String> mascotas = new ArrayList<>();
                            mascotas.add("Seleccionar mascota");
                            
                            if (mascotasArray != null) {
                                // An element that is not a JSON object makes getJSONObject throw,
                                // which aborts the whole list and reports a parse error.
                                for (int i = 0; i < mascotasArray.length(); i++) {
                                    JSONObject mascota = mascotasArray.getJSONObject(i);
                                    int id = mascota.optInt("id", 0);
                                    String nombre = mascota.optString("nombre", "");
                                    String especie = mascota.optString("especie", "");
                                    
                                    // Entries without a name or with an id of 0 or less are
                                    // skipped, so every added entry carries a positive id.
                                    if (!nombre.isEmpty() && id > 0) {
                                        // Builds "id:nombre - especie", for example id 7, "Toby"
                                        // and "Perro" give "7:Toby - Perro"; getMascotaIdFromName
                                        // later reads the id back from before the colon.
                                        mascotas.add(id + ":" + nombre + " - " + especie);
                                    }
                                }
                            }
                            
                            // The placeholder stays first, so the spinner opens with it selected.
                            listener.onMascotasLoaded(mascotas);
                        } else {
                            // Server-side refusals reach the same fallback path as network
                            // failures, with "mensaje" or "Error desconocido" as text.
                            listener.onError("Error: " + jsonResponse.optString("mensaje", "Error desconocido"));
                        }
                    } catch (Exception e) {
                        // Covers both invalid JSON and malformed array elements.
                        listener.onError("Error parsing response: " + e.getMessage());
                    }
                }
            }
        }
        
        /**
         * Loads vaccine type names. As with the pet loader, a failure that produces no usable JSON
         * reaches onError, and the dialog then falls back to getTiposVacuna.
         */
        private static class LoadTiposVacunaTask extends AsyncTask<Void, Void, String> {
            private final Context context;
            private final OnTiposVacunaLoadedListener listener;
            
            LoadTiposVacunaTask(Context context, OnTiposVacunaLoadedListener listener) {
                this.context = context;
                this.listener = listener;
            }
            
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // Asks the vaccine endpoint for available types through the action query
                    // parameter.
                    String url = ApiClient.ENDPOINT_VACUNAS + "?action=vacunas_disponibles";
                    ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                    ConexionHTTP.HttpResponse response = client.get(url);
                    
                    // Debug: Mostrar detalles de la respuesta
                    System.out.println("=== LOAD TIPOS VACUNA REAL DEBUG ===");
                    System.out.println("URL: " + url);
                    System.out.println("Status Code: " + response.getStatusCode());
                    System.out.println("Response Body: " + response.getBody());
                    System.out.println("===================================");
                    
                    // A 2xx response with an empty or blank body is treated like a failed request.
                    if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                        String responseBody = response.getBody();
                        if (responseBody != null && !responseBody.trim().isEmpty()) {
                            return responseBody;
                        }
                    }
                    
                    return "ERROR: HTTP " + response.getStatusCode();
                    
                } catch (Exception e) {
                    return "Exception: " + e.getMessage();
                }
            }
            
            @Override
            protected void onPostExecute(String response) {
                // A failed request comes back from doInBackground as an "ERROR:" or "Exception:"
                // string.
                if (response.startsWith("ERROR:") || response.startsWith("Exception:")) {
                    listener.onError(response);
                } else {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // Either the "ok" or the "exito" flag being true counts as success.
                        boolean success = jsonResponse.optBoolean("ok", false) || jsonResponse.optBoolean("exito", false);
                        
                        if (success) {
                            // The list is read from "vacunas_disponibles" first and from
                            // "tipos_vacunas" only when the first key is missing or not an array.
                            org.json.JSONArray tiposArray = jsonResponse.optJSONArray("vacunas_disponibles");
                            // With neither key present, success still yields a list holding only
                            // the placeholder.
                            if (tiposArray == null) {
                                tiposArray = jsonResponse.optJSONArray("tipos_vacunas");
                            }
                            
                            List<String> tipos = new ArrayList<>();
                            tipos.add("Seleccionar tipo de vacuna");
                            
                            if (tiposArray != null) {
                                // Only the "nombre" string of each element is kept; elements
                                // without a name are skipped.
                                for (int i = 0; i < tiposArray.length(); i++) {
                                    JSONObject tipo = tiposArray.getJSONObject(i);
                                    String nombre = tipo.optString("nombre", "");
                                    if (!nombre.isEmpty()) {
                                        tipos.add(nombre);
                                    }
                                }
                            }
                            
                            // The placeholder is first, followed by the names in server order.
                            listener.onTiposVacunaLoaded(tipos);
                        } else {
                            String errorMsg = jsonResponse.optString("mensaje", "Error desconocido");
                            listener.onError("Error: " + errorMsg);
                        }
                    } catch (Exception e) {
                        listener.onError("Error parsing response: " + e.getMessage());
                    }
                }
            }
        }
        
        /**
         * Validates the pet id, posts the vaccine as JSON, and turns the response into a
         * "SUCCESS:", "ERROR:" or "Exception:" string that onPostExecute shows to the user.
         */
        private static class GuardarVacunaTask extends AsyncTask<Void, Void, String> {
            /**
             * Captured at tap time, so edits made while the request runs are not sent.
             */
            private final VacunaData vacunaData;
            private final Context context;
            private final Dialog dialog;
            
            GuardarVacunaTask(VacunaData vacunaData, Context context, Dialog dialog) {
                this.vacunaData = vacunaData;
                this.context = context;
                this.dialog = dialog;
            }
            
            @Override
            protected String doInBackground(Void... voids) {
                // Any exception during id extraction, JSON building or the request becomes an
                // "Exception:" result instead of crashing the task.
                try {
                    // Obtener ID de mascota
                    int mascotaId = getMascotaIdFromName(vacunaData.getMascota());
                    
                    // Debug: Mostrar datos antes de enviar
                    System.out.println("=== DEBUG CREAR VACUNA ===");
                    System.out.println("Mascota seleccionada: " + vacunaData.getMascota());
                    System.out.println("ID extraído: " + mascotaId);
                    System.out.println("Tipo vacuna: " + vacunaData.getTipoVacuna());
                    System.out.println("Fecha aplicación: " + vacunaData.getFechaAplicacion());
                    System.out.println("Próxima dosis: " + vacunaData.getProximaDosis());
                    System.out.println("Observaciones: " + vacunaData.getObservaciones());
                    System.out.println("=========================");
                    
                    // Validar datos antes de enviar
                    if (!DataFormatHelper.validateRequiredFields(vacunaData.getTipoVacuna(), vacunaData.getFechaAplicacion()) || mascotaId <= 0) {
                        // Returned before any network call, for example when the placeholder pet
                        // is selected and its id comes out as 0.
                        return "ERROR: Faltan datos obligatorios";
                    }
                    
                    // Action "create" with vacuna id 0 marks a new record; the pet is sent as its
                    // numeric id and the type as its selected display name.
                    JSONObject json = DataFormatHelper.createVacunaJSON(
                        "create", // action
                        0, // vacuna_id (0 para nueva)
                        mascotaId,
                        vacunaData.getTipoVacuna(),
                        vacunaData.getFechaAplicacion(),
                        vacunaData.getProximaDosis(),
                        vacunaData.getObservaciones()
                    );
                    
                    String url = ApiClient.ENDPOINT_VACUNAS;
                    ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                    // The request body is the JSON text; logging below runs after the call, so a
                    // thrown request skips it.
                    ConexionHTTP.HttpResponse response = client.post(url, json.toString());
                    
                    // Debug: Mostrar detalles de la respuesta
                    DataFormatHelper.logRequest("CREAR VACUNA", url, json);
                    DataFormatHelper.logDetailedResponse("CREAR VACUNA", response.getStatusCode(), response.getBody());
                    
                    // For a 2xx answer, a JSON "ok" decides the result, a non-JSON body counts as
                    // success, and an empty body counts as success too.
                    if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                        String responseBody = response.getBody();
                        if (responseBody != null && !responseBody.trim().isEmpty()) {
                            try {
                                JSONObject jsonResponse = new JSONObject(responseBody);
                                // A 2xx JSON answer whose "ok" is missing or false is still
                                // reported as an error with its "mensaje".
                                boolean success = jsonResponse.optBoolean("ok", false);
                                String mensaje = jsonResponse.optString("mensaje", "");
                                
                                if (success) {
                                    return "SUCCESS: " + mensaje;
                                } else {
                                    return "ERROR: " + mensaje;
                                }
                            } catch (Exception e) {
                                // Si no es JSON válido, considerar como éxito si el código es 2xx
                                return "SUCCESS: Vacuna registrada exitosamente (respuesta no JSON)";
                            }
                        } else {
                            // An empty 2xx body is treated as a successful save with a fixed
                            // message.
                            return "SUCCESS: Vacuna registrada exitosamente";
                        }
                    } else {
                        // Manejar diferentes tipos de errores HTTP
                        String errorBody = response.getBody();
                        if (errorBody != null && !errorBody.trim().isEmpty()) {
                            try {
                                // For non-2xx answers, a JSON "mensaje" replaces the status code
                                // in the result, so onPostExecute cannot match it to a status
                                // branch.
                                JSONObject errorJson = new JSONObject(errorBody);
                                String mensaje = errorJson.optString("mensaje", "Error desconocido");
                                return "ERROR: " + mensaje;
                            } catch (Exception jsonError) {
                                // A non-JSON error body keeps the status, for example "ERROR: HTTP
                                // 400: bad input", which onPostExecute then shows as invalid data.
                                return "ERROR: HTTP " + response.getStatusCode() + ": " + errorBody;
                            }
                        } else {
                            // With an empty error body only the status code remains, such as
                            // "ERROR: HTTP 401 (sin respuesta)".
                            return "ERROR: HTTP " + response.getStatusCode() + " (sin respuesta)";
                        }
                    }
                    
                } catch (Exception e) {
                    // Network and other runtime failures end up here; onPostExecute shows them as
                    // connection errors.
                    return "Exception: " + e.getMessage();
                }
            }
            
            @Override
            protected void onPostExecute(String result) {
                // Re-enabled first in every outcome, so after an error the user can correct the
                // form and save again.
                dialog.findViewById(R.id.btn_guardar_vacuna).setEnabled(true);
                if (result.startsWith("SUCCESS:")) {
                    // "SUCCESS:" is 8 characters, so "SUCCESS: Guardado" leaves " Guardado", with
                    // its leading space kept in the toast.
                    String mensaje = result.substring(8); // Remover "SUCCESS:"
                    Toast.makeText(context, "✅ " + mensaje, Toast.LENGTH_LONG).show();
                    // The dialog closes only on success; on error it stays open with the entered
                    // data.
                    dialog.dismiss();
                    
                    // Llamar refreshData si es PerfilVacunasActivity
                    if (context instanceof PerfilVacunasActivity) {
                        // The refresh is posted to the main looper 500 ms later, after the dialog
                        // has closed and while the success toast is showing.
                        System.out.println("=== PROGRAMANDO REFRESH DE VACUNAS ===");
                        // Dar tiempo al usuario para ver el mensaje antes de refrescar
                        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                            System.out.println("=== EJECUTANDO REFRESH DE VACUNAS ===");
                            ((PerfilVacunasActivity) context).refreshData();
                        }, 500); // Esperar 500ms (0.5 segundo) después del toast
                    }
                } else {
                    // Extraer mensaje de error
                    String errorMessage = result;
                    // Only "ERROR:" is stripped; an "Exception:" result keeps its prefix in the
                    // message.
                    if (result.startsWith("ERROR:")) {
                        // "ERROR:" is 6 characters, so "ERROR: HTTP 400: x" leaves " HTTP 400: x".
                        errorMessage = result.substring(6); // Remover "ERROR:"
                    }
                    
                    // Mostrar mensaje de error específico según el tipo
                    if (result.contains("Exception:")) {
                        // The branches are checked in order against the full result; "ERROR: HTTP
                        // 403" shows as an authentication error, while a JSON "mensaje" result
                        // with no status text falls to the generic error toast.
                        Toast.makeText(context, "❌ Error de conexión: " + errorMessage, Toast.LENGTH_LONG).show();
                    } else if (result.contains("HTTP 400")) {
                        Toast.makeText(context, "❌ Datos inválidos: " + errorMessage, Toast.LENGTH_LONG).show();
                    } else if (result.contains("HTTP 401") || result.contains("HTTP 403")) {
                        Toast.makeText(context, "❌ Error de autenticación: " + errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "❌ Error: " + errorMessage, Toast.LENGTH_LONG).show();
                    }
                    
                    // Log del error completo para debugging
                    System.out.println("=== ERROR GUARDAR VACUNA ===");
                    System.out.println("Error completo: " + result);
                    System.out.println("==========================");
                }
            }
            
            /**
             * Returns the pet id to send, or 0 when none can be derived; the caller rejects any id
             * of 0 or less.
             */
            private int getMascotaIdFromName(String mascotaName) {
                // The placeholder item and a null selection both give 0 without further parsing.
                if (mascotaName == null || mascotaName.equals("Seleccionar mascota")) {
                    return 0;
                }
                
                // Entries without an id prefix, as built by getMascotas, are mapped by substring
                // in the order Nick 2, Luna, Max. A name containing both "Luna" and "Max" maps to
                // 2, and any other name gives 0.
                try {
                    // Si tiene formato "id:nombre - especie", extraer el ID
                    if (mascotaName.contains(":")) {
                        // Only the text before the first colon is parsed, so "12:Luna - Gato"
                        // gives 12 even if the name itself holds a colon.
                        String[] parts = mascotaName.split(":");
                        if (parts.length >= 2) {
                            // A non-numeric prefix such as "abc:x" throws NumberFormatException,
                            // which is caught below and yields 0.
                            return Integer.parseInt(parts[0].trim());
                        }
                    }
                    
                    // Mapeo de mascotas por nombre (fallback)
                    if (mascotaName.contains("Nick 2")) return 1;
                    if (mascotaName.contains("Luna")) return 2;
                    if (mascotaName.contains("Max")) return 3;
                    
                } catch (Exception e) {
                    System.out.println("Error extrayendo ID de mascota: " + e.getMessage());
                }
                
                return 0;
            }
        }
    }
    
    /**
     * Clase interna para datos de vacuna
     */
    public static class VacunaData {
        /**
         * All five values are plain strings taken from the form; a missing view yields an empty
         * string, never null.
         */
        private String mascota;
        private String tipoVacuna;
        private String fechaAplicacion;
        private String proximaDosis;
        private String observaciones;
        
        /**
         * Holds the form values with no setters, so a collected instance keeps what was on screen
         * at save time.
         */
        public VacunaData(String mascota, String tipoVacuna, String fechaAplicacion, 
                         String proximaDosis, String observaciones) {
            this.mascota = mascota;
            this.tipoVacuna = tipoVacuna;
            this.fechaAplicacion = fechaAplicacion;
            this.proximaDosis = proximaDosis;
            this.observaciones = observaciones;
        }
        
        public String getMascota() { return mascota; }
        public String getTipoVacuna() { return tipoVacuna; }
        public String getFechaAplicacion() { return fechaAplicacion; }
        public String getProximaDosis() { return proximaDosis; }
        public String getObservaciones() { return observaciones; }
        
        /**
         * Only pet, type and application date are required; next dose and notes may be empty.
         */
        public boolean hasRequiredFields() {
            return mascota != null && !mascota.isEmpty() &&
                   tipoVacuna != null && !tipoVacuna.isEmpty() &&
                   fechaAplicacion != null && !fechaAplicacion.isEmpty();
        }
    }
}
