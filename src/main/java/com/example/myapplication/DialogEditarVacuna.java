/*
 * Shows a dialog for editing one vaccination record given as JSON and sends the changes to the
 * server with a PUT. onCreate fills the text fields and remembers the pet and vaccine names from
 * that JSON. It then starts two background loads, whose results fill the spinners and reselect
 * those remembered names. On save, the form is checked and the chosen spinner names become numeric
 * ids through the name-to-id maps that the loads built. The background step returns a string
 * starting with SUCCESS:, ERROR: or Exception:, which the main-thread step turns into a toast;
 * after a success the dialog closes and the caller's callback runs half a second later.
 */
package com.example.myapplication;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the record being edited plus the option lists and name-to-id maps, which the load tasks
 * rebuild on the main thread and the save task reads when it builds the request body.
 */
public class DialogEditarVacuna extends Dialog {
    
    private Context context;
    /**
     * Record to edit; loadData reads the form values from it, and the save task reads its id,
     * which must parse as an integer above zero.
     */
    private JSONObject vacunaData;
    /**
     * Callback run after a successful save; it may be null, in which case nothing is run.
     */
    private Runnable onVacunaUpdated;
    
    // Variables para almacenar datos del servidor
    private ArrayList<String> mascotas = new ArrayList<>();
    /**
     * Spinner entries; both load paths put a placeholder prompt at index 0, which is why
     * validation rejects position 0.
     */
    private ArrayList<String> tiposVacuna = new ArrayList<>();
    /**
     * Display name to server id; a repeated name keeps only the last id put, so two pets sharing a
     * name both resolve to that one id.
     */
    private Map<String, String> mascotaIds = new HashMap<>();
    /**
     * Same mapping for vaccine names, filled only from a vaccine-type response whose flag is true.
     */
    private Map<String, String> vacunaIds = new HashMap<>();
    
    // Variables para almacenar selecciones guardadas
    private String mascotaSeleccionada = "";
    /**
     * Names taken from the record in loadData and matched against the loaded lists by exact,
     * case-sensitive text; an empty string means there is nothing to reselect.
     */
    private String tipoVacunaSeleccionado = "";
    
    // Componentes del formulario
    private Spinner spinnerMascotas;
    private Spinner spinnerTiposVacuna;
    private EditText etFechaAplicacion, etProximaDosis, etObservaciones;
    private Button btnCancelar, btnGuardar;
    private ImageView btnCerrar;
    
    /**
     * Only stores its arguments; the views are looked up later in onCreate, so none of them can be
     * used before the dialog is created.
     */
    public DialogEditarVacuna(Context context, JSONObject vacunaData, Runnable onVacunaUpdated) {
        super(context);
        this.context = context;
        this.vacunaData = vacunaData;
        this.onVacunaUpdated = onVacunaUpdated;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_editar_vacuna);
        
        // Widens the dialog to the screen width and lets its height follow the content; this is
        // skipped if the dialog has no window.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }
        
        // Order matters: views are found first, then loadData writes into them and starts the
        // loads, and only after that are click handlers attached.
        initializeComponents();
        loadData();
        setupEventListeners();
    }
    
    private void initializeComponents() {
        spinnerMascotas = findViewById(R.id.spinner_mascotas);
        spinnerTiposVacuna = findViewById(R.id.spinner_tipos_vacuna);
        etFechaAplicacion = findViewById(R.id.et_fecha_aplicacion);
        etProximaDosis = findViewById(R.id.et_proxima_dosis);
        etObservaciones = findViewById(R.id.et_observaciones);
        btnCancelar = findViewById(R.id.btn_cancelar);
        btnGuardar = findViewById(R.id.btn_guardar);
        btnCerrar = findViewById(R.id.btn_cerrar);
    }
    
    /**
     * Copies the record into the form, keeps the pet and vaccine names for later reselection, and
     * then starts both option loads. For each field the first key is used, and the second is only
     * the fallback when the first is absent; for example, a record with only fecha_aplicacion
     * fills the date from that key. The spinners can't be set here because their lists arrive
     * asynchronously.
     */
    private void loadData() {
        // Cargar datos desde vacunaData
        try {
            // Obtener campos de mascota
            String mascotaNombre = vacunaData.optString("nombre_mascota", vacunaData.optString("mascota_nombre", ""));
            
            // Obtener campos de vacuna
            String tipoVacuna = vacunaData.optString("tipo_vacuna_nombre", vacunaData.optString("tipo_vacuna", ""));
            
            // Obtener otros campos
            String fechaAplicacion = vacunaData.optString("fecha_aplicacion_formateada", vacunaData.optString("fecha_aplicacion", ""));
            // proxima_dosis_formateada wins over proxima_fecha; with neither key, the field stays
            // empty and the next-dose key is later left out of the PUT.
            String proximaDosis = vacunaData.optString("proxima_dosis_formateada", vacunaData.optString("proxima_fecha", ""));
            String observaciones = vacunaData.optString("observaciones", "");
            
            // Llenar campos de texto
            etFechaAplicacion.setText(fechaAplicacion);
            etProximaDosis.setText(proximaDosis);
            etObservaciones.setText(observaciones);
            
            // Guardar selecciones para restaurar después de cargar opciones
            mascotaSeleccionada = mascotaNombre;
            tipoVacunaSeleccionado = tipoVacuna;
            
            System.out.println("=== DATOS DE VACUNA CARGADOS ===");
            System.out.println("Mascota: " + mascotaNombre);
            System.out.println("Tipo: " + tipoVacuna);
            System.out.println("Fecha: " + fechaAplicacion);
            System.out.println("Próxima: " + proximaDosis);
            System.out.println("Observaciones: " + observaciones);
            System.out.println("===============================");
            
        } catch (Exception e) {
            // A failure anywhere above only logs, and the option loads below still start.
            System.out.println("Error cargando datos de vacuna: " + e.getMessage());
        }
        
        // Cargar opciones desde el servidor
        loadMascotas();
        // Both tasks go to the default AsyncTask executor, which runs them one after the other;
        // their order doesn't matter because each fills only its own spinner and map.
        loadTiposVacuna();
    }
    
    private void loadMascotas() {
        new LoadMascotasTask().execute();
    }
    
    private void loadTiposVacuna() {
        new LoadTiposVacunaTask().execute();
    }
    
    private void setupEventListeners() {
        btnCancelar.setOnClickListener(v -> dismiss());
        btnCerrar.setOnClickListener(v -> dismiss());
        // Saving only starts when validateForm passes; on failure the dialog stays open so the
        // user can correct the form.
        btnGuardar.setOnClickListener(v -> {
            if (validateForm()) {
                saveVacuna();
            }
        });
        
        // DatePickers
        etFechaAplicacion.setOnClickListener(v -> showDatePicker(etFechaAplicacion));
        etProximaDosis.setOnClickListener(v -> showDatePicker(etProximaDosis));
    }
    
    /**
     * Opens a picker preset to today rather than to the date already in the field, and writes the
     * chosen day back as day/month/year text.
     */
    private void showDatePicker(EditText editText) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        
        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
            (view, selectedYear, selectedMonth, selectedDay) -> {
                // The picker's month is zero-based, hence the plus one: day 5 and month 2 become
                // 05/03/ followed by the four-digit year.
                String selectedDate = String.format(Locale.getDefault(), 
                    "%02d/%02d/%04d", selectedDay, selectedMonth + 1, selectedYear);
                editText.setText(selectedDate);
            }, year, month, day);
        
        datePickerDialog.show();
    }
    
    /**
     * Checks the pet spinner, the vaccine spinner and the application date in that order and stops
     * at the first problem with a toast; the next-dose date and the notes are optional.
     */
    private boolean validateForm() {
        // Position 0 is the placeholder added by both load paths. A spinner with no adapter yet
        // reports -1, which passes this check, and the save then leaves that id out of the body.
        if (spinnerMascotas.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Selecciona una mascota", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (spinnerTiposVacuna.getSelectedItemPosition() == 0) {
            Toast.makeText(context, "Selecciona un tipo de vacuna", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Trimming makes a field that holds only spaces count as empty.
        if (etFechaAplicacion.getText().toString().trim().isEmpty()) {
            Toast.makeText(context, "Ingresa la fecha de aplicación", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
    
    private void saveVacuna() {
        new SaveVacunaTask().execute();
    }
    
    /**
     * Builds and sends the PUT on a background thread and returns a string whose SUCCESS: prefix
     * tells onPostExecute to close the dialog. Any exception, including a failed id lookup or
     * number parse, becomes an Exception: text, which is shown as an error.
     */
    private class SaveVacunaTask extends AsyncTask<Void, Void, String> {
        
        @Override
        protected String doInBackground(Void... params) {
            try {
                String url = ApiClient.ENDPOINT_VACUNAS;
                
                // Obtener ID de la vacuna a editar
                String idString = vacunaData.optString("id", "0");
                // The default of "0" means a record without an id is rejected by the check below
                // instead of being sent.
                int vacunaId;
                try {
                    vacunaId = Integer.parseInt(idString);
                } catch (NumberFormatException e) {
                    return "ERROR: ID de vacuna inválido: " + idString;
                }
                
                // Catches zero and negative ids, such as the default 0 above.
                if (vacunaId <= 0) {
                    return "ERROR: ID de vacuna debe ser mayor que 0";
                }
                
                // Only the id is always sent; each other key is added only when it has a value, so
                // an empty field leaves that key out of the body.
                JSONObject json = new JSONObject();
                json.put("id", vacunaId);
                
                String fechaAplicacion = etFechaAplicacion.getText().toString();
                String proximaDosis = etProximaDosis.getText().toString();
                
                // Debug: mostrar campos del formulario
                System.out.println("=== CAMPOS DEL FORMULARIO ===");
                System.out.println("Fecha aplicación original: " + fechaAplicacion);
                System.out.println("Próxima dosis original: " + proximaDosis);
                System.out.println("Mascota seleccionada: " + (spinnerMascotas.getSelectedItemPosition() > 0 ? spinnerMascotas.getSelectedItem().toString() : "Ninguna"));
                System.out.println("Vacuna seleccionada: " + (spinnerTiposVacuna.getSelectedItemPosition() > 0 ? spinnerTiposVacuna.getSelectedItem().toString() : "Ninguna"));
                System.out.println("=============================");
                
                // Formatear fechas al formato requerido por el servidor
                if (!fechaAplicacion.isEmpty()) {
                    // The field holds the picker's day/month/year text and is converted by the
                    // helper before sending; the key sent here differs from the keys read in
                    // loadData.
                    String fechaFormateada = DataFormatHelper.formatDateForServer(fechaAplicacion);
                    json.put("fecha_aplicada", fechaFormateada);
                    System.out.println("✅ Fecha aplicación formateada: " + fechaFormateada);
                }
                if (!proximaDosis.isEmpty()) {
                    String proximaFormateada = DataFormatHelper.formatDateForServer(proximaDosis);
                    json.put("proxima_dosis", proximaFormateada);
                    System.out.println("✅ Próxima dosis formateada: " + proximaFormateada);
                }
                
                // Obtener IDs de mascota y vacuna seleccionadas
                if (spinnerMascotas.getSelectedItemPosition() > 0) {
                    String nombreMascota = spinnerMascotas.getSelectedItem().toString();
                    String mascotaId = getMascotaIdFromName(nombreMascota);
                    
                    // Convertir a número
                    int mascotaIdInt = Integer.parseInt(mascotaId);
                    json.put("id_mascota", mascotaIdInt);
                    System.out.println("✅ ID mascota enviado: " + mascotaId + " (" + nombreMascota + ")");
                }
                
                if (spinnerTiposVacuna.getSelectedItemPosition() > 0) {
                    String tipoVacuna = spinnerTiposVacuna.getSelectedItem().toString();
                    String vacunaIdFromName = getVacunaIdFromName(tipoVacuna);
                    // Same lookup and numeric conversion as for the pet, using the vaccine map.
                    json.put("id_vacuna", Integer.parseInt(vacunaIdFromName));
                    System.out.println("✅ ID vacuna enviado: " + vacunaIdFromName + " (" + tipoVacuna + ")");
                }
                
                String observaciones = etObservaciones.getText().toString();
                // Empty notes are left out rather than sent as an empty string.
                if (!observaciones.isEmpty()) {
                    json.put("observaciones", observaciones);
                    System.out.println("✅ Observaciones enviadas: " + observaciones);
                }
                
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                
                System.out.println("=== ENVIANDO PETICIÓN ===");
                System.out.println("URL: " + url);
                System.out.println("Método: PUT");
                System.out.println("JSON enviado: " + json.toString());
                System.out.println("ID de vacuna: " + vacunaId);
                System.out.println("========================");
                
                // The PUT goes to the same endpoint that the vaccine-type load queries with an
                // action parameter; the record is identified by the id inside the body.
                ConexionHTTP.HttpResponse response = client.put(url, json.toString());
                
                System.out.println("=== RESPUESTA RECIBIDA ===");
                System.out.println("Status Code: " + response.getStatusCode());
                System.out.println("Response Body: " + response.getBody());
                System.out.println("=========================");
                
                // A 2xx status is not enough on its own: when the body is JSON, the ok flag
                // decides, so {"ok":false,"mensaje":"x"} yields ERROR: x.
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    String responseBody = response.getBody();
                    if (responseBody != null && !responseBody.trim().isEmpty()) {
                        try {
                            JSONObject responseJson = new JSONObject(responseBody);
                            boolean exito = responseJson.optBoolean("ok", false);
                            String mensaje = responseJson.optString("mensaje", "");
                            
                            if (exito) {
                                return "SUCCESS: " + mensaje;
                            } else {
                                return "ERROR: " + mensaje;
                            }
                        } catch (Exception e) {
                            System.out.println("Error parsing JSON: " + e.getMessage());
                            // A 2xx body that isn't JSON is still reported as a success, and so is
                            // an empty body below.
                            return "SUCCESS: Vacuna actualizada correctamente (respuesta no JSON)";
                        }
                    } else {
                        return "SUCCESS: Vacuna actualizada correctamente";
                    }
                } else {
                    // For other statuses the server text is chosen in this order: mensaje, then
                    // error, then the raw body; an empty body gives only the status code.
                    String errorBody = response.getBody();
                    System.out.println("=== ERROR DEL SERVIDOR ===");
                    System.out.println("Status Code: " + response.getStatusCode());
                    System.out.println("Error Body: " + errorBody);
                    System.out.println("=========================");
                    
                    if (errorBody != null && !errorBody.trim().isEmpty()) {
                        try {
                            JSONObject errorJson = new JSONObject(errorBody);
                            String mensaje = errorJson.optString("mensaje", "");
                            String error = errorJson.optString("error", "");
                            
                            if (!mensaje.isEmpty()) {
                                return "ERROR: " + mensaje;
                            } else if (!error.isEmpty()) {
                                return "ERROR: " + error;
                            } else {
                                return "ERROR: HTTP " + response.getStatusCode() + " - " + errorBody;
                            }
                        } catch (Exception e) {
                            return "ERROR: HTTP " + response.getStatusCode() + ": " + errorBody;
                        }
                    } else {
                        return "ERROR: HTTP " + response.getStatusCode() + " (sin respuesta)";
                    }
                }
            } catch (Exception e) {
                // This prefix is neither SUCCESS: nor ERROR:, so onPostExecute shows it through
                // its error branch.
                return "Exception: " + e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            // Eight is the length of SUCCESS:, so for SUCCESS: Guardado the toast shows the text
            // after the prefix, leading space included.
            if (result.startsWith("SUCCESS:")) {
                Toast.makeText(context, "✅ " + result.substring(8), Toast.LENGTH_LONG).show();
                dismiss();
                
                // Usar Handler para asegurar que el callback se ejecute en el hilo principal
                if (onVacunaUpdated != null) {
                    // onPostExecute already runs on the main thread; posting to the main looper
                    // adds a 500 ms delay after dismiss before the caller refreshes.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        System.out.println("=== EJECUTANDO REFRESH DESPUÉS DE EDITAR ===");
                        onVacunaUpdated.run();
                    }, 500);
                }
            } else {
                // The whole result, prefix included, follows the word Error in the toast, and the
                // dialog stays open for another try.
                Toast.makeText(context, "❌ Error: " + result, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    /**
     * Fetches the vaccine types, rebuilds the list and the id map, and reselects the record's
     * type; onPostExecute runs on the main thread, so setting the adapter there is allowed.
     */
    private class LoadTiposVacunaTask extends AsyncTask<Void, Void, String> {
        
        @Override
        protected String doInBackground(Void... params) {
            try {
                // Same endpoint as the save, with an action parameter selecting the list of
                // available vaccines.
                String url = ApiClient.ENDPOINT_VACUNAS + "?action=vacunas_disponibles";
                
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                ConexionHTTP.HttpResponse response = client.get(url);
                
                // A successful body is returned unchanged to be parsed on the main thread; any
                // other status becomes an Error: text that will fail to parse.
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    return response.getBody();
                } else {
                    return "Error: " + response.getStatusCode();
                }
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            try {
                // The "Error:" and "Exception:" strings from doInBackground are not JSON. They end
                // up in the catch below, which tells the user, and the spinner keeps whatever
                // adapter it had. The fallback list is used only when the server returns JSON
                // without a true flag.
                JSONObject responseJson = new JSONObject(result);
                
                boolean exito = false;
                // Either an ok or an exito flag set to true counts as success.
                if (responseJson.optBoolean("ok", false) || responseJson.optBoolean("exito", false)) {
                    exito = true;
                }
                
                if (exito) {
                    JSONArray tiposArray = responseJson.optJSONArray("vacunas_disponibles");
                    // The list and the map are cleared and rebuilt together so list entries and
                    // map keys stay in step, with the placeholder first at index 0.
                    tiposVacuna.clear();
                    vacunaIds.clear();
                    tiposVacuna.add("Seleccionar tipo de vacuna");
                    
                    if (tiposArray != null) {
                        for (int i = 0; i < tiposArray.length(); i++) {
                            JSONObject tipo = tiposArray.getJSONObject(i);
                            String nombre = tipo.optString("nombre", "");
                            String id = tipo.optString("id", "");
                            
                            // Entries missing a name or an id are skipped, so they neither show in
                            // the spinner nor get a map entry; a missing vacunas_disponibles array
                            // leaves only the placeholder.
                            if (!nombre.isEmpty() && !id.isEmpty()) {
                                tiposVacuna.add(nombre);
                                vacunaIds.put(nombre, id);
                                System.out.println("Vacuna cargada: " + nombre + " (ID: " + id + ")");
                            }
                        }
                    }
                    
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, 
                        android.R.layout.simple_spinner_item, tiposVacuna);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // The adapter is set before reselecting, since setSelection works on the new
                    // adapter's positions.
                    spinnerTiposVacuna.setAdapter(adapter);
                    
                    // Restaurar selección después de cargar opciones
                    selectTipoVacuna();
                    
                } else {
                    // Datos de ejemplo si el servidor no responde con éxito
                    tiposVacuna.clear();
                    // Only the list is replaced here, and vacunaIds keeps whatever it held before
                    // this response.
                    tiposVacuna.add("Seleccionar tipo de vacuna");
                    tiposVacuna.add("Vacuna Antirrábica - BioVet Labs");
                    tiposVacuna.add("Pentavalente - VetCorp");
                    tiposVacuna.add("Desparasitación - PetHealth");
                    
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, 
                        android.R.layout.simple_spinner_item, tiposVacuna);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerTiposVacuna.setAdapter(adapter);
                    
                    // Restaurar selección después de cargar opciones
                    selectTipoVacuna();
                }
                
            } catch (Exception e) {
                System.out.println("Error cargando tipos de vacuna: " + e.getMessage());
                // The raw result, such as Error: 500, is shown so the user sees why the list
                // didn't load.
                Toast.makeText(context, "⚠️ Error cargando tipos de vacunas: " + result, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Same flow as the vaccine-type load, but against the pets endpoint and reading the mascotas
     * array.
     */
    private class LoadMascotasTask extends AsyncTask<Void, Void, String> {
        
        @Override
        protected String doInBackground(Void... params) {
            try {
                String url = ApiClient.ENDPOINT_MASCOTAS;
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                ConexionHTTP.HttpResponse response = client.get(url);
                
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    return response.getBody();
                } else {
                    return "Error: " + response.getStatusCode();
                }
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            try {
                // A non-JSON result lands in the catch, which tells the user and leaves the
                // spinner unchanged, as with the vaccine types.
                JSONObject responseJson = new JSONObject(result);
                
                boolean exito = false;
                // An ok or exito flag set to true counts as success, as for vaccine types.
                if (responseJson.optBoolean("ok", false) || responseJson.optBoolean("exito", false)) {
                    exito = true;
                }
                
                if (exito) {
                    JSONArray mascotasArray = responseJson.optJSONArray("mascotas");
                    // The list and the map are cleared together and refilled with the placeholder
                    // first, which keeps spinner positions and map keys aligned.
                    mascotas.clear();
                    mascotaIds.clear();
                    mascotas.add("Seleccionar mascota");
                    
                    if (mascotasArray != null) {
                        for (int i = 0; i < mascotasArray.length(); i++) {
                            JSONObject mascota = mascotasArray.getJSONObject(i);
                            String nombre = mascota.optString("nombre", "");
                            String id = mascota.optString("id", "");
                            
                            // Entries without both a name and an id are left out of both the
                            // spinner and the map.
                            if (!nombre.isEmpty() && !id.isEmpty()) {
                                mascotas.add(nombre);
                                mascotaIds.put(nombre, id);
                                System.out.println("Mascota cargada: " + nombre + " (ID: " + id + ")");
                            }
                        }
                    }
                    
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, 
                        android.R.layout.simple_spinner_item, mascotas);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerMascotas.setAdapter(adapter);
                    
                    // Restaurar selección después de cargar opciones
                    selectMascota();
                    
                } else {
                    // Fixed names used for a response without a true flag; only the list is
                    // replaced, and mascotaIds keeps its previous contents.
                    mascotas.clear();
                    mascotas.add("Seleccionar mascota");
                    mascotas.add("Max");
                    mascotas.add("Luna");
                    mascotas.add("Alan");
                    
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, 
                        android.R.layout.simple_spinner_item, mascotas);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerMascotas.setAdapter(adapter);
                    
                    // Restaurar selección después de cargar opciones
                    selectMascota();
                }
                
            } catch (Exception e) {
                System.out.println("Error cargando mascotas: " + e.getMessage());
                Toast.makeText(context, "⚠️ Error cargando mascotas: " + result, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * Moves the pet spinner to the first entry equal to the saved name. With no match or an empty
     * saved name, the spinner keeps its current position, which is normally the placeholder.
     */
    private void selectMascota() {
        if (mascotaSeleccionada.isEmpty() || spinnerMascotas == null) {
            return;
        }
        
        // The scan follows list order, which matches adapter positions because the adapter was
        // just built from this list.
        for (int i = 0; i < mascotas.size(); i++) {
            if (mascotas.get(i).equals(mascotaSeleccionada)) {
                spinnerMascotas.setSelection(i);
                System.out.println("Mascota seleccionada: " + mascotaSeleccionada + " en posición " + i);
                break;
            }
        }
    }
    
    /**
     * Works like selectMascota for the vaccine spinner; for example, a saved name found at index 2
     * selects position 2.
     */
    private void selectTipoVacuna() {
        if (tipoVacunaSeleccionado.isEmpty() || spinnerTiposVacuna == null) {
            return;
        }
        
        for (int i = 0; i < tiposVacuna.size(); i++) {
            if (tiposVacuna.get(i).equals(tipoVacunaSeleccionado)) {
                spinnerTiposVacuna.setSelection(i);
                System.out.println("Tipo de vacuna seleccionado: " + tipoVacunaSeleccionado + " en posición " + i);
                break;
            }
        }
    }
    
    /**
     * Looks up the id by the displayed name, so the name shown in the spinner must be exactly the
     * map key. A name without an id throws, so the save fails instead of sending another pet's id.
     */
    private String getMascotaIdFromName(String nombreMascota) {
        String id = mascotaIds.get(nombreMascota);
        if (id != null) {
            System.out.println("ID encontrado para mascota '" + nombreMascota + "': " + id);
            return id;
        } else {
            System.out.println("⚠️ ADVERTENCIA: No se encontró ID para mascota '" + nombreMascota + "'");
            System.out.println("Mascotas disponibles: " + mascotaIds.keySet());
            throw new IllegalArgumentException("No se encontró la mascota '" + nombreMascota + "'");
        }
    }
    
    /**
     * Looks up the id by the displayed vaccine name, which must match the key stored by
     * LoadTiposVacunaTask. As with pets, a name without an id throws and the save fails.
     */
    private String getVacunaIdFromName(String nombreVacuna) {
        String id = vacunaIds.get(nombreVacuna);
        if (id != null) {
            System.out.println("ID encontrado para vacuna '" + nombreVacuna + "': " + id);
            return id;
        } else {
            System.out.println("⚠️ ADVERTENCIA: No se encontró ID para vacuna '" + nombreVacuna + "'");
            System.out.println("Vacunas disponibles: " + vacunaIds.keySet());
            throw new IllegalArgumentException("No se encontró el tipo de vacuna '" + nombreVacuna + "'");
        }
    }
}
