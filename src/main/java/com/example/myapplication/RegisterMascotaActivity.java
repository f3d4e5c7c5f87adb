/*
 * Lets a user enter a pet's name, birth date, breed, species, weight and sex, checks the form and
 * posts it as a "create" action to the pets endpoint. The birth date comes from a DatePickerDialog
 * that writes dd/MM/yyyy text, and validateForm also accepts yyyy-MM-dd typed by hand.
 * registerMascota disables the submit button and starts RegisterMascotaTask. That task copies the
 * fields on the main thread, converts a dd/MM/yyyy date to yyyy-MM-dd and sends the JSON. On
 * success the screen closes; on failure the button is re-enabled and the error is shown.
 */
package com.example.myapplication;

import android.app.DatePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class RegisterMascotaActivity extends AppCompatActivity {

    // Referencias a los componentes de la interfaz
    private EditText etNombreMascota, etFechaNacimiento, etRaza, etEspecie, etPeso;
    /**
     * Its entries come from the sexo_array resource, and the selected item's text is what gets
     * sent.
     */
    private Spinner spinnerSexo;
    /**
     * The register button is a field rather than a local because the task must re-enable it after
     * a failed request.
     */
    private Button btnRegistrarMascota, btnVolverPerfil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_mascota);

        // Inicializar los componentes
        etNombreMascota = findViewById(R.id.etNombreMascota);
        etFechaNacimiento = findViewById(R.id.etFechaNacimiento);
        etRaza = findViewById(R.id.etRaza);
        etEspecie = findViewById(R.id.etEspecie);
        etPeso = findViewById(R.id.etPeso);
        spinnerSexo = findViewById(R.id.spinnerSexo);
        btnRegistrarMascota = findViewById(R.id.btnRegistrarMascota);
        btnVolverPerfil = findViewById(R.id.btnVolverPerfil);

        // Configurar el Spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.sexo_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSexo.setAdapter(adapter);

        // Configurar el calendario para fecha de nacimiento
        etFechaNacimiento.setOnClickListener(v -> showDatePickerDialog());

        // Configurar botón de registrar
        btnRegistrarMascota.setOnClickListener(v -> {
            // The request starts only when every check in validateForm passes; otherwise that
            // method has already shown the reason.
            if (validateForm()) {
                registerMascota();
            }
        });

        // Configurar botón de volver
        btnVolverPerfil.setOnClickListener(v -> finish());
    }

    /**
     * The dialog opens on today's date, and the chosen date replaces whatever the birth date field
     * holds.
     */
    private void showDatePickerDialog() {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar selectedDate = Calendar.getInstance();
                        // The picker's month is zero-based like Calendar's, so it is passed
                        // straight through; picking 5 March 2021 gives month 2 and the text
                        // "05/03/2021".
                        selectedDate.set(year, month, dayOfMonth);

                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        String formattedDate = dateFormat.format(selectedDate.getTime());
                        etFechaNacimiento.setText(formattedDate);
                    }
                }, year, month, day);

        // Límites de fecha: hasta hoy y máximo 30 años atrás
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        // The minimum is the same moment thirty years back, so older dates cannot be picked, while
        // the maximum set above is the current time.
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.YEAR, -30);
        datePickerDialog.getDatePicker().setMinDate(minDate.getTimeInMillis());

        datePickerDialog.show();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one toast appears per
     * tap; all values are trimmed before checking.
     */
    private boolean validateForm() {
        String nombre = etNombreMascota.getText().toString().trim();
        String fechaNacimiento = etFechaNacimiento.getText().toString().trim();
        String raza = etRaza.getText().toString().trim();
        String especie = etEspecie.getText().toString().trim();
        String peso = etPeso.getText().toString().trim();

        if (nombre.isEmpty()) {
            Toast.makeText(this, "❌ El nombre es obligatorio", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (fechaNacimiento.isEmpty()) {
            Toast.makeText(this, "❌ La fecha de nacimiento es obligatoria", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (raza.isEmpty()) {
            Toast.makeText(this, "❌ La raza es obligatoria", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (especie.isEmpty()) {
            Toast.makeText(this, "❌ La especie es obligatoria", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (peso.isEmpty()) {
            Toast.makeText(this, "❌ El peso es obligatorio", Toast.LENGTH_SHORT).show();
            return false;
        }

        // ✅ VALIDAR FORMATO DE FECHA (dd/mm/yyyy o yyyy-mm-dd)
        if (!fechaNacimiento.matches("\\d{2}/\\d{2}/\\d{4}") &&
                !fechaNacimiento.matches("\\d{4}-\\d{2}-\\d{2}")) {
            // Only the digit layout is checked, two-two-four digits with slashes or four-two-two
            // with dashes, so "5/3/2020" fails because single digits are not accepted.
            Toast.makeText(this, "❌ Formato de fecha inválido (dd/mm/aaaa o aaaa-mm-dd)", Toast.LENGTH_SHORT).show();
            return false;
        }

        // ✅ VALIDAR PESO
        try {
            // Text that Double cannot parse, such as "abc" or "5kg", ends in the catch below.
            // Accepted values are above 0 and at most 1000, so "0" fails and "1000" passes.
            double pesoNum = Double.parseDouble(peso);
            if (pesoNum <= 0 || pesoNum > 1000) {
                Toast.makeText(this, "❌ El peso debe ser entre 0.1 y 1000 kg", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, "❌ El peso debe ser un número válido", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    private void registerMascota() {
        // Disabled until the answer, so a second tap cannot register the pet twice.
        btnRegistrarMascota.setEnabled(false);
        new RegisterMascotaTask(this).execute();
    }

    /**
     * Resets the spinner to its first entry as well as the text fields.
     */
    private void clearForm() {
        etNombreMascota.setText("");
        etFechaNacimiento.setText("");
        etRaza.setText("");
        etEspecie.setText("");
        etPeso.setText("");
        spinnerSexo.setSelection(0);
    }

    /**
     * The result is a string whose "SUCCESS:" prefix is what onPostExecute tests; every other
     * value is treated as an error.
     */
    private static class RegisterMascotaTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<RegisterMascotaActivity> activityRef;
        /**
         * Weight is kept as text and goes into the JSON as a string, not as a number.
         */
        private final String nombre, fechaNacimiento, raza, especie, peso, sexo;

        RegisterMascotaTask(RegisterMascotaActivity activity) {
            this.activityRef = new WeakReference<>(activity);
            // The form is read here, on the main thread, with the values that validateForm checked.
            nombre = activity.etNombreMascota.getText().toString().trim();
            fechaNacimiento = activity.etFechaNacimiento.getText().toString().trim();
            raza = activity.etRaza.getText().toString().trim();
            especie = activity.etEspecie.getText().toString().trim();
            peso = activity.etPeso.getText().toString().trim();
            // Reads the spinner's current item as text, so the resource array must supply at least
            // one entry for a selection to exist.
            sexo = activity.spinnerSexo.getSelectedItem().toString();
        }

        @Override
        protected String doInBackground(Void... params) {
            // When the activity is gone the request is skipped and an error string is returned.
            RegisterMascotaActivity activity = activityRef.get();
            if (activity == null) {
                return "Error: Activity no disponible";
            }

            try {
                // ✅ FORMATEAR FECHA PARA LA API (si viene en dd/mm/yyyy)
                String fechaFormateada = fechaNacimiento;
                // Only the dd/MM/yyyy form is converted, so "05/03/2021" becomes "2021-03-05",
                // while a yyyy-MM-dd value is sent as entered.
                if (fechaNacimiento.matches("\\d{2}/\\d{2}/\\d{4}")) {
                    try {
                        // A parse failure keeps the original text, so the request still goes out
                        // with the date unchanged.
                        SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy");
                        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date date = inputFormat.parse(fechaNacimiento);
                        fechaFormateada = outputFormat.format(date);
                    } catch (Exception e) {
                        // Mantener el formato original si falla la conversión
                        fechaFormateada = fechaNacimiento;
                    }
                }

                JSONObject json = new JSONObject();
                // Each request from this screen carries action "create" alongside the pet fields.
                json.put("action", "create");
                json.put("nombre", nombre);
                json.put("fecha_nacimiento", fechaFormateada);
                json.put("raza", raza);
                json.put("especie", especie);
                json.put("peso", peso);
                json.put("sexo", sexo);

                String url = ApiClient.ENDPOINT_MASCOTAS;
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                ConexionHTTP.HttpResponse response = client.post(url, json.toString());

                // ✅ DEBUG: Log de la respuesta del servidor
                System.out.println("=== REGISTRO MASCOTA DEBUG ===");
                System.out.println("URL: " + url);
                System.out.println("Datos del formulario:");
                System.out.println("  - Nombre: '" + nombre + "'");
                System.out.println("  - Fecha Nacimiento: '" + fechaNacimiento + "'");
                System.out.println("  - Raza: '" + raza + "'");
                System.out.println("  - Especie: '" + especie + "'");
                System.out.println("  - Peso: '" + peso + "'");
                System.out.println("  - Sexo: '" + sexo + "'");
                System.out.println("JSON enviado: " + json.toString());
                System.out.println("Status Code: " + response.getStatusCode());
                System.out.println("Response Body: " + response.getBody());
                System.out.println("=============================");

                // Only the status decides the outcome; any 2xx counts as registered regardless of
                // the body.
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    return "SUCCESS: Mascota registrada exitosamente";
                } else {
                    return "ERROR: HTTP " + response.getStatusCode() + ": " + response.getBody();
                }
            } catch (Exception e) {
                // Network or JSON failures return an "Exception:" string, which onPostExecute
                // shows as an error.
                return "Exception: " + e.getMessage();
            }
        }
        @Override
        protected void onPostExecute(String result) {
            RegisterMascotaActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            if (result.startsWith("SUCCESS:")) {
                // Strips the 8-character "SUCCESS:" prefix, leaving " Mascota registrada
                // exitosamente".
                String mensaje = result.substring(8);
                Toast.makeText(activity, "✅ " + mensaje, Toast.LENGTH_LONG).show();
                // The form is cleared and the screen finished, so the button is never re-enabled
                // on this path.
                activity.clearForm();
                activity.finish(); // Volver a la pantalla anterior
            } else {
                // Re-enabled only here, so the user can correct the form and try again after a
                // failed request.
                activity.btnRegistrarMascota.setEnabled(true);
                Toast.makeText(activity, "❌ Error al registrar mascota: " + result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
