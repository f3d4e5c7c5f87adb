package com.example.myapplication;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity para el paso 5 del flujo de servicios.
 * Muestra datos anteriores y calendario personalizado con días disponibles.
 */
public class ServiciosPaso5Activity extends AppCompatActivity {

    private EditText etFecha;
    private ImageView ivCalendar;
    private LinearLayout containerCalendario;
    private Button btnVolver;
    private TextView tvInfoDias;

    // Datos recibidos del paso anterior
    private int mascotaId;
    private String nombreMascota;
    private int sucursalId;
    private String nombreSucursal;
    private int servicioId;
    private String nombreServicio;
    private int veterinarioId;
    private String nombreVeterinario;

    // Días disponibles cargados desde la API
    private List<String> diasDisponibles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicios_paso5);

        // Obtener datos del paso anterior
        obtenerDatosDelPasoAnterior();
        
        // Inicializar componentes
        initializeComponents();
        
        // Configurar listeners
        setupListeners();
        
        // Configurar navegación inferior
        setupBottomNavigation();

        // Cargar días disponibles del veterinario
        cargarDiasDisponibles();
    }

    /**
     * Obtiene los datos del paso anterior
     */
    private void obtenerDatosDelPasoAnterior() {
        Intent intent = getIntent();
        // A missing id extra reads as 0, and that 0 is still sent to the API and passed forward.
        mascotaId = intent.getIntExtra("mascota_id", 0);
        nombreMascota = intent.getStringExtra("nombre_mascota");
        sucursalId = intent.getIntExtra("sucursal_id", 0);
        nombreSucursal = intent.getStringExtra("nombre_sucursal");
        servicioId = intent.getIntExtra("servicio_id", 0);
        nombreServicio = intent.getStringExtra("nombre_servicio");
        veterinarioId = intent.getIntExtra("veterinario_id", 0);
        nombreVeterinario = intent.getStringExtra("nombre_veterinario");

        System.out.println("=== DATOS DEL PASO ANTERIOR ===");
        System.out.println("Mascota ID: " + mascotaId);
        System.out.println("Nombre Mascota: " + nombreMascota);
        System.out.println("Sucursal ID: " + sucursalId);
        System.out.println("Nombre Sucursal: " + nombreSucursal);
        System.out.println("Servicio ID: " + servicioId);
        System.out.println("Nombre Servicio: " + nombreServicio);
        System.out.println("Veterinario ID: " + veterinarioId);
        System.out.println("Nombre Veterinario: " + nombreVeterinario);
        System.out.println("==============================");
    }

    /**
     * Inicializa los componentes de la UI
     */
    private void initializeComponents() {
        etFecha = findViewById(R.id.et_fecha);
        ivCalendar = findViewById(R.id.iv_calendar);
        containerCalendario = findViewById(R.id.container_calendario);
        tvInfoDias = findViewById(R.id.tv_info_dias);
        
        btnVolver = findViewById(R.id.btn_volver);
        // The button is looked up by id and wired only when the layout contains it.
        if (btnVolver != null) {
            btnVolver.setOnClickListener(v -> {
                // Volver al paso 4 con los datos anteriores
                Intent intent = new Intent(this, ServiciosPaso4Activity.class);
                // Only the pet, branch and service extras are sent back. The veterinarian id and
                // name are not included.
                intent.putExtra("mascota_id", mascotaId);
                intent.putExtra("nombre_mascota", nombreMascota);
                intent.putExtra("sucursal_id", sucursalId);
                intent.putExtra("nombre_sucursal", nombreSucursal);
                intent.putExtra("servicio_id", servicioId);
                intent.putExtra("nombre_servicio", nombreServicio);
                startActivity(intent);
                finish();
            });
        }
    }

    /**
     * Configura los listeners de la UI
     */
    private void setupListeners() {
        // La selección de fecha se hace directamente en el calendario personalizado
    }

    /**
     * Configura la navegación inferior
     */
    private void setupBottomNavigation() {
        LinearLayout navInicio = findViewById(R.id.nav_inicio);
        LinearLayout navServicios = findViewById(R.id.nav_servicios);
        LinearLayout navProductos = findViewById(R.id.nav_productos);
        LinearLayout navPerfil = findViewById(R.id.nav_perfil);

        navInicio.setOnClickListener(v -> {
            Intent intent = new Intent(this, WelcomeActivity.class);
            // CLEAR_TOP removes any activities above an existing instance of the target in the
            // task. finish() also removes this step.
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

    /**
     * Carga los días disponibles del veterinario desde la API
     */
    private void cargarDiasDisponibles() {
        System.out.println("=== CARGANDO DÍAS DISPONIBLES ===");
        System.out.println("Veterinario ID: " + veterinarioId);
        System.out.println("Servicio ID: " + servicioId);
        System.out.println("================================");

        // The list is created before the request so that clear() and isEmpty() work in every
        // callback path. It stays empty until the response arrives.
        diasDisponibles = new ArrayList<>();

        ApiClient.getDiasDisponibles(veterinarioId, servicioId, sucursalId, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                System.out.println("=== DÍAS DISPONIBLES SUCCESS ===");
                System.out.println("Response: " + response.toString());
                System.out.println("================================");

                // The callback may arrive off the main thread, so every view change happens inside
                // runOnUiThread. Every failure path, including ok=false, an empty or missing
                // "dias", and an exception, ends with an empty list.
                runOnUiThread(() -> {
                    try {
                        if (response.optBoolean("ok", false)) {
                            JSONArray dias = response.optJSONArray("dias");
                            if (dias != null && dias.length() > 0) {
                                procesarDiasDisponibles(dias);
                            } else {
                                System.out.println("No se encontraron días disponibles");
                                limpiarDiasDisponibles();
                            }
                        } else {
                            System.out.println("Error en respuesta de días: " + response.optString("error", "Error desconocido"));
                            limpiarDiasDisponibles();
                        }
                    } catch (Exception e) {
                        System.out.println("Error procesando días: " + e.getMessage());
                        limpiarDiasDisponibles();
                    }
                });
            }

            @Override
            public void onError(String error) {
                System.out.println("=== DÍAS DISPONIBLES ERROR ===");
                System.out.println("Error: " + error);
                System.out.println("=============================");

                runOnUiThread(() -> {
                    limpiarDiasDisponibles();
                });
            }
        });
    }

    /**
     * Procesa los días disponibles del veterinario
     */
    private void procesarDiasDisponibles(JSONArray dias) {
        System.out.println("=== PROCESANDO DÍAS DISPONIBLES ===");
        System.out.println("Total días: " + dias.length());

        try {
            // Clearing before adding means that processing a second response replaces the dates
            // instead of appending to them.
            diasDisponibles.clear();

            for (int i = 0; i < dias.length(); i++) {
                // Null or empty entries are skipped. Non-string entries are converted to their
                // string form and then matched against weekday names.
                String diaSemana = dias.optString(i, "");
                if (!diaSemana.isEmpty()) {
                    // Convertir día de la semana a fechas específicas
                    agregarFechasParaDiaSemana(diaSemana);
                }
            }

            System.out.println("Días disponibles procesados: " + diasDisponibles.size());
            for (String dia : diasDisponibles) {
                System.out.println("- " + dia);
            }

            actualizarInfoDiasDisponibles();
        } catch (Exception e) {
            System.out.println("Error procesando días: " + e.getMessage());
            limpiarDiasDisponibles();
        }

        System.out.println("==================================");
    }

    /**
     * Agrega fechas específicas para un día de la semana
     */
    private void agregarFechasParaDiaSemana(String diaSemana) {
        Calendar calendar = Calendar.getInstance();
        // Counting starts tomorrow, so today's date is never offered even when it falls on a
        // listed weekday.
        calendar.add(Calendar.DATE, 1); // Empezar desde mañana

        // Stays 0 for any name the switch does not know, and DAY_OF_WEEK only returns 1 to 7, so
        // an unknown name adds no dates. The match is exact after lowercasing, so "miércoles" and
        // "sábado" need their accents.
        int diaSemanaNum = 0;
        switch (diaSemana.toLowerCase()) {
            case "lunes": diaSemanaNum = Calendar.MONDAY; break;
            case "martes": diaSemanaNum = Calendar.TUESDAY; break;
            case "miércoles": diaSemanaNum = Calendar.WEDNESDAY; break;
            case "jueves": diaSemanaNum = Calendar.THURSDAY; break;
            case "viernes": diaSemanaNum = Calendar.FRIDAY; break;
            case "sábado": diaSemanaNum = Calendar.SATURDAY; break;
            case "domingo": diaSemanaNum = Calendar.SUNDAY; break;
        }

        // Agregar las próximas 4 ocurrencias de este día dentro de los próximos 30 días
        int encontrados = 0;
        int diasRevisados = 0;
        // Starting from tomorrow, the first match falls within 7 days and the fourth within 28, so
        // a known weekday always yields exactly 4 dates before the 30-day limit. A weekday
        // repeated in the response adds its 4 dates again.
        while (encontrados < 4 && diasRevisados < 30) {
            if (calendar.get(Calendar.DAY_OF_WEEK) == diaSemanaNum) {
                // This dd/MM/yyyy text must stay identical to the format used when building the
                // grid, because availability is checked with List.contains (plain string
                // equality). For example, 5 March 2025 becomes "05/03/2025".
                String fecha = String.format("%02d/%02d/%04d",
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.YEAR));
                diasDisponibles.add(fecha);
                encontrados++;
            }
            calendar.add(Calendar.DATE, 1);
            diasRevisados++;
        }
    }

    /**
     * Deja la lista de días vacía cuando no hay datos de la API
     */
    private void limpiarDiasDisponibles() {
        System.out.println("=== NO HAY DATOS DE LA API ===");

        // NO usar datos por defecto - mostrar mensaje de error
        diasDisponibles.clear();

        System.out.println("No se pudieron obtener los días disponibles del veterinario");

        actualizarInfoDiasDisponibles();
        System.out.println("==============================");
    }

    /**
     * Actualiza la información de días disponibles en la UI
     */
    private void actualizarInfoDiasDisponibles() {
        if (tvInfoDias != null) {
            if (diasDisponibles.isEmpty()) {
                // Mostrar mensaje de error cuando no hay días disponibles
                tvInfoDias.setText("❌ No se pudieron cargar los días disponibles del veterinario.\n\nPor favor, verifica tu conexión a internet o contacta con la veterinaria.");
                tvInfoDias.setTextColor(Color.parseColor("#E74C3C"));
            } else {
                // The count shown is the number of dates, 4 per listed weekday, not the number of
                // distinct weekdays.
                String info = String.format("✅ El veterinario trabaja %d días disponibles. Los días verdes están disponibles, los grises no están disponibles.", diasDisponibles.size());
                tvInfoDias.setText(info);
                tvInfoDias.setTextColor(Color.parseColor("#27AE60"));
            }
        }

        // Mostrar el calendario personalizado
        mostrarCalendarioPersonalizado();
    }

    /**
     * Muestra un calendario personalizado con días disponibles/no disponibles
     */
    private void mostrarCalendarioPersonalizado() {
        System.out.println("=== MOSTRANDO CALENDARIO PERSONALIZADO ===");

        // Limpiar el contenedor
        containerCalendario.removeAllViews();

        if (diasDisponibles.isEmpty()) {
            // Si no hay días disponibles, mostrar mensaje
            mostrarSinDiasDisponibles();
            return; // No mostrar calendario si no hay días disponibles
        }

        // Obtener el mes actual
        Calendar calendar = Calendar.getInstance();
        int añoActual = calendar.get(Calendar.YEAR);
        int mesActual = calendar.get(Calendar.MONTH);

        // Crear el grid que contendrá los días
        GridLayout gridCalendario = new GridLayout(this);
        gridCalendario.setColumnCount(7);
        gridCalendario.setRowCount(6);
        gridCalendario.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));

        // Obtener días de la semana
        String[] diasSemana = {"Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom"};

        // Crear encabezados de días de la semana
        for (String dia : diasSemana) {
            TextView tvDiaSemana = new TextView(this);
            tvDiaSemana.setText(dia);
            tvDiaSemana.setTextColor(Color.parseColor("#2C3E50"));
            tvDiaSemana.setTextSize(14);
            tvDiaSemana.setTypeface(null, Typeface.BOLD);
            tvDiaSemana.setGravity(Gravity.CENTER);
            tvDiaSemana.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // A width of 0 with column weight 1 makes the seven columns share the row width
            // equally.
            params.width = 0;
            params.height = dpToPx(40);
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            tvDiaSemana.setLayoutParams(params);

            gridCalendario.addView(tvDiaSemana);
        }

        // Obtener el primer día del mes
        calendar.set(añoActual, mesActual, 1);
        // Calendar numbers Sunday as 1, so subtracting 1 gives 0 for Sunday through 6 for
        // Saturday.
        int primerDiaSemana = calendar.get(Calendar.DAY_OF_WEEK) - 1; // 0 = Domingo

        // Obtener el número de días en el mes
        int diasEnMes = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Ajustar para que empiece en lunes (0 = Lunes, 6 = Domingo)
        int offsetLunes;
        // Converts to Monday-first columns. For example, a month starting on Wednesday gives
        // DAY_OF_WEEK 4, then 3, then an offset of 2, so two leading cells come from the previous
        // month.
        if (primerDiaSemana == 0) {
            // Si es domingo (0), debe ir en la posición 6 (columna Dom)
            offsetLunes = 6;
        } else {
            // Si es lunes (1) o posterior, restar 1 para ajustar a posición 0=Lun
            offsetLunes = primerDiaSemana - 1;
        }

        // Obtener la cantidad de días del mes anterior
        Calendar mesAnterior = Calendar.getInstance();
        // In January this sets month -1. The lenient default Calendar rolls that to December of
        // the previous year.
        mesAnterior.set(añoActual, mesActual - 1, 1);
        int diasMesAnterior = mesAnterior.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Agregar días del mes anterior (desvanecidos)
        for (int i = offsetLunes - 1; i >= 0; i--) {
            int diaAnterior = diasMesAnterior - i;
            TextView tvDia = crearDiaCalendario(diaAnterior, false, "", true);
            gridCalendario.addView(tvDia);
        }

        // Agregar días del mes actual
        for (int dia = 1; dia <= diasEnMes; dia++) {
            // Same format as the dates stored in diasDisponibles. Stored dates that fall in the
            // next month get their cells after this month's.
            String fechaCompleta = String.format("%02d/%02d/%04d", dia, mesActual + 1, añoActual);
            boolean esDisponible = diasDisponibles.contains(fechaCompleta);

            System.out.println("Día " + dia + " - Fecha: " + fechaCompleta + " - Disponible: " + esDisponible);

            TextView tvDia = crearDiaCalendario(dia, esDisponible, fechaCompleta, false);
            gridCalendario.addView(tvDia);
        }

        // Agregar días del siguiente mes para completar el grid, hasta la semana de su último
        // día disponible si cae más allá
        int diasRestantes = 42 - (offsetLunes + diasEnMes); // 6 semanas * 7 días = 42
        calendar.add(Calendar.MONTH, 1);
        String mesSiguiente = String.format("/%02d/%04d", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.YEAR));
        for (String fecha : diasDisponibles) {
            if (fecha.endsWith(mesSiguiente)) {
                int dia = Integer.parseInt(fecha.substring(0, 2));
                diasRestantes = Math.max(diasRestantes, dia + 6 - (offsetLunes + diasEnMes + dia - 1) % 7);
            }
        }
        for (int dia = 1; dia <= diasRestantes; dia++) {
            String fechaCompleta = String.format("%02d/%s", dia, mesSiguiente.substring(1));
            boolean esDisponible = diasDisponibles.contains(fechaCompleta);
            TextView tvDia = crearDiaCalendario(dia, esDisponible, fechaCompleta, !esDisponible);
            gridCalendario.addView(tvDia);
        }

        // Agregar el grid al contenedor
        containerCalendario.addView(gridCalendario);

        System.out.println("==========================================");
    }

    /**
     * Crea un TextView para un día del calendario
     */
    private TextView crearDiaCalendario(int dia, boolean esDisponible, String fechaCompleta, boolean esOtroMes) {
        TextView tvDia = new TextView(this);
        tvDia.setText(String.valueOf(dia));
        tvDia.setTextSize(16);
        tvDia.setGravity(Gravity.CENTER);
        tvDia.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));

        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = 0;
        params.height = dpToPx(40);
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
        params.setMargins(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2));
        tvDia.setLayoutParams(params);

        // Cells from other months take precedence over availability and never get a click
        // listener.
        if (esOtroMes) {
            // Días de otros meses: desvanecidos y no clickeables
            tvDia.setTextColor(Color.parseColor("#95A5A6"));
            tvDia.setAlpha(0.7f);
            tvDia.setClickable(false);
            System.out.println("Día " + dia + " - Otro mes (desvanecido)");
        } else if (esDisponible) {
            // Días disponibles: verde destacado
            tvDia.setTextColor(Color.parseColor("#27AE60"));
            tvDia.setAlpha(1.0f);
            tvDia.setTypeface(null, Typeface.BOLD);
            // Each cell captures its own fechaCompleta, so a tap selects exactly the date shown in
            // that cell.
            tvDia.setOnClickListener(v -> seleccionarFechaCalendario(fechaCompleta));
            System.out.println("Día " + dia + " - DISPONIBLE (verde destacado)");
        } else {
            // Días no disponibles: gris medio
            tvDia.setTextColor(Color.parseColor("#7F8C8D"));
            tvDia.setAlpha(0.8f);
            tvDia.setClickable(false);
            System.out.println("Día " + dia + " - No disponible (gris medio)");
        }

        return tvDia;
    }

    /**
     * Selecciona una fecha del calendario personalizado
     */
    private void seleccionarFechaCalendario(String fecha) {
        System.out.println("=== FECHA SELECCIONADA DEL CALENDARIO ===");
        System.out.println("Fecha: " + fecha);
        System.out.println("========================================");

        if (etFecha != null) {
            etFecha.setText(fecha);
        }

        // Continuar al siguiente paso
        continuarAlSiguientePaso(fecha);
    }

    /**
     * Muestra mensaje cuando no hay días disponibles
     */
    private void mostrarSinDiasDisponibles() {
        TextView mensaje = new TextView(this);
        mensaje.setText("No hay días disponibles para este veterinario");
        mensaje.setTextColor(Color.parseColor("#7F8C8D"));
        mensaje.setTextSize(16);
        mensaje.setGravity(Gravity.CENTER);
        mensaje.setPadding(dpToPx(16), dpToPx(32), dpToPx(16), dpToPx(32));
        containerCalendario.addView(mensaje);
    }

    /**
     * Continúa al siguiente paso del flujo
     */
    private void continuarAlSiguientePaso(String fecha) {
        System.out.println("=== CONTINUANDO AL SIGUIENTE PASO ===");
        System.out.println("Fecha: " + fecha);
        System.out.println("====================================");

        // Crear Intent para ir al paso 6
        Intent intent = new Intent(this, ServiciosPaso6Activity.class);

        // Pasar todos los datos acumulados
        intent.putExtra("mascota_id", mascotaId);
        intent.putExtra("nombre_mascota", nombreMascota);
        intent.putExtra("sucursal_id", sucursalId);
        intent.putExtra("nombre_sucursal", nombreSucursal);
        intent.putExtra("servicio_id", servicioId);
        intent.putExtra("nombre_servicio", nombreServicio);
        intent.putExtra("veterinario_id", veterinarioId);
        intent.putExtra("nombre_veterinario", nombreVeterinario);
        intent.putExtra("fecha_seleccionada", fecha);

        // Ir al siguiente paso
        startActivity(intent);
    }

    /**
     * Convierte dp a px
     */
    private int dpToPx(int dp) {
        // applyDimension returns a float that is truncated here. For example, 8 dp at density
        // 2.625 gives 21 px, not 21.0 rounded up.
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
