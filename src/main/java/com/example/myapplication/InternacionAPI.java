/*
 * Wraps callback-based ApiClient requests in CompletableFutures that resolve to lists of
 * Internacion or Mascota objects parsed from JSON, and adds helpers that count or filter those
 * lists in memory. Each fetch method creates a future, hands ApiClient an anonymous callback and
 * returns the future before any response arrives. The callback reads one named array, parses each
 * element with a tolerant parser that tries alternate key names and falls back to defaults, then
 * completes the future. A JSON error or an onError call instead completes it exceptionally with an
 * Exception whose message carries a Spanish prefix plus the cause's message. The count helpers
 * chain onto a fresh fetch, while the filters work only on lists the caller already holds.
 */
package com.example.myapplication;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless utility class: every member is static and the only field is the log tag.
 */
public class InternacionAPI {
    private static final String TAG = "InternacionAPI";

    /**
     * Obtiene todas las internaciones activas
     */
    public static java.util.concurrent.CompletableFuture<List<Internacion>> obtenerInternacionesActivas() {
        // Returned right away and completed later from inside the callback, so callers must chain
        // on it rather than read a result here.
        java.util.concurrent.CompletableFuture<List<Internacion>> future = new java.util.concurrent.CompletableFuture<>();
        
        // Whichever callback runs first decides the outcome, because a CompletableFuture accepts
        // only its first completion.
        ApiClient.getInternacionesActivas(new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Log.d(TAG, "Respuesta de internaciones activas: " + response.toString());
                    
                    // DEBUG: Verificar estructura JSON
                    if (response.has("internaciones") && !response.isNull("internaciones")) {
                        Log.d(TAG, "=== DEBUG ESTRUCTURA JSON ===");
                        Log.d(TAG, "Tiene internaciones: true");
                        Log.d(TAG, "Internaciones array: " + response.getJSONArray("internaciones").toString());
                        Log.d(TAG, "===========================");
                    }
                    
                    List<Internacion> internaciones = new ArrayList<>();
                    
                    // A missing or null "internaciones" key yields an empty list, not an error.
                    if (response.has("internaciones") && !response.isNull("internaciones")) {
                        JSONArray internacionesArray = response.getJSONArray("internaciones");
                        
                        for (int i = 0; i < internacionesArray.length(); i++) {
                            // A non-object element makes getJSONObject throw, which fails the
                            // whole list; a bad object that parses only yields a blank
                            // Internacion, because the parser catches its own errors.
                            JSONObject internacionJson = internacionesArray.getJSONObject(i);
                            Internacion internacion = parseInternacionFromJson(internacionJson);
                            internaciones.add(internacion);
                        }
                    }
                    
                    Log.d(TAG, "Internaciones activas obtenidas: " + internaciones.size());
                    future.complete(internaciones);
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error procesando internaciones activas", e);
                    // Only the message text of the original exception is kept; it is not attached
                    // as the cause.
                    future.completeExceptionally(new Exception("Error al procesar internaciones activas: " + e.getMessage()));
                }
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "Error obteniendo internaciones activas: " + error);
                future.completeExceptionally(new Exception("Error al obtener internaciones activas: " + error));
            }
        });
        
        return future;
    }

    /**
     * Obtiene el historial de internaciones para una mascota
     */
    public static java.util.concurrent.CompletableFuture<List<Internacion>> obtenerHistorialInternaciones(Integer idMascota) {
        java.util.concurrent.CompletableFuture<List<Internacion>> future = new java.util.concurrent.CompletableFuture<>();
        
        // idMascota is passed to ApiClient unchanged; the parsing that follows matches
        // obtenerInternacionesActivas.
        ApiClient.getHistorialInternaciones(idMascota, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Log.d(TAG, "Respuesta del historial: " + response.toString());
                    
                    List<Internacion> internaciones = new ArrayList<>();
                    
                    if (response.has("internaciones") && !response.isNull("internaciones")) {
                        JSONArray internacionesArray = response.getJSONArray("internaciones");
                        
                        for (int i = 0; i < internacionesArray.length(); i++) {
                            JSONObject internacionJson = internacionesArray.getJSONObject(i);
                            Internacion internacion = parseInternacionFromJson(internacionJson);
                            internaciones.add(internacion);
                        }
                    }
                    
                    Log.d(TAG, "Historial de internaciones obtenido: " + internaciones.size());
                    future.complete(internaciones);
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error procesando historial de internaciones", e);
                    future.completeExceptionally(new Exception("Error al procesar historial de internaciones: " + e.getMessage()));
                }
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "Error obteniendo historial de internaciones: " + error);
                future.completeExceptionally(new Exception("Error al obtener historial de internaciones: " + error));
            }
        });
        
        return future;
    }

    /**
     * Obtiene las mascotas con historial de internaciones
     */
    public static java.util.concurrent.CompletableFuture<List<Mascota>> obtenerMascotasHistorial(Integer idMascota) {
        java.util.concurrent.CompletableFuture<List<Mascota>> future = new java.util.concurrent.CompletableFuture<>();
        
        ApiClient.getMascotasHistorial(idMascota, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Log.d(TAG, "Respuesta de mascotas: " + response.toString());
                    
                    List<Mascota> mascotas = new ArrayList<>();
                    
                    // This endpoint returns its list under "mascotas", and each entry goes through
                    // parseMascotaFromJson.
                    if (response.has("mascotas") && !response.isNull("mascotas")) {
                        JSONArray mascotasArray = response.getJSONArray("mascotas");
                        
                        for (int i = 0; i < mascotasArray.length(); i++) {
                            JSONObject mascotaJson = mascotasArray.getJSONObject(i);
                            Mascota mascota = parseMascotaFromJson(mascotaJson);
                            mascotas.add(mascota);
                        }
                    }
                    
                    Log.d(TAG, "Mascotas obtenidas: " + mascotas.size());
                    future.complete(mascotas);
                    
                } catch (Exception e) {
                    Log.e(TAG, "Error procesando mascotas del historial", e);
                    future.completeExceptionally(new Exception("Error al procesar mascotas del historial: " + e.getMessage()));
                }
            }
            
            @Override
            public void onError(String error) {
                Log.e(TAG, "Error obteniendo mascotas del historial: " + error);
                future.completeExceptionally(new Exception("Error al obtener mascotas del historial: " + error));
            }
        });
        
        return future;
    }

    /**
     * Convierte JSON a objeto Internacion
     */
    private static Internacion parseInternacionFromJson(JSONObject json) {
        // The opt* getters return their default when a key is missing or has the wrong type, so a
        // partial object still produces an Internacion.
        try {
            Internacion internacion = new Internacion();
            
            // Campos básicos
            internacion.setId(json.optInt("id", 0));
            // Missing ids become 0, so 0 here means "not sent" and cannot be told apart from a
            // real id of 0.
            internacion.setIdMascota(json.optInt("id_mascota", 0));
            internacion.setIdVeterinario(json.optInt("id_veterinario", 0));
            internacion.setIdCirujano(json.optInt("id_cirujano", 0));
            
            // Normalizar estado
            String estado = json.optString("estado", "");
            // "Alta Completa" in any letter case becomes "alta_completa"; every other value,
            // including an empty one, is kept as sent, so filtrarPorEstado must use the normalized
            // form.
            if (estado.equalsIgnoreCase("Alta Completa") || estado.equalsIgnoreCase("alta completa")) {
                estado = "alta_completa";
            }
            internacion.setEstado(estado);
            
            // Fecha
            String fecha = json.optString("fecha_cirugia", "");
            // fecha_cirugia wins over fecha; the second key is read only when the first is missing
            // or empty.
            if (fecha.isEmpty()) {
                fecha = json.optString("fecha", "");
            }
            internacion.setFecha(fecha);
            
            // Hora - extraer de la fecha o usar campo directo
            String hora = json.optString("hora", "");
            // Runs only when no explicit hora was sent; e.g. a fecha whose time part is 14:35:20
            // gives "14:35".
            if (hora.isEmpty() && !fecha.isEmpty()) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // parse needs only a leading match, so trailing text is ignored; a date-only
                    // fecha has no time part, fails, and leaves hora empty through the catch
                    // below.
                    java.util.Date date = sdf.parse(fecha);
                    SimpleDateFormat horaFormat = new SimpleDateFormat("HH:mm");
                    hora = horaFormat.format(date);
                } catch (Exception e) {
                    // Si no se puede parsear, usar campo vacío
                    hora = json.optString("hora", "");
                }
            }
            internacion.setHora(hora);
            
            // Campos adicionales
            internacion.setFechaAlta(json.optString("fecha_alta", ""));
            
            // Motivo - buscar en diferentes campos
            String motivo = json.optString("motivo_consulta", "");
            // motivo_consulta is preferred; motivo is the fallback key.
            if (motivo.isEmpty()) {
                motivo = json.optString("motivo", "");
            }
            internacion.setMotivo(motivo);
            
            internacion.setSintomasObservados(json.optString("sintomas_observados", ""));
            internacion.setDiagnostico(json.optString("diagnostico", ""));
            
            // Tratamiento - buscar en diferentes campos
            String tratamiento = json.optString("tratamiento_realizado", "");
            // tratamiento_realizado is preferred; tratamiento is the fallback key.
            if (tratamiento.isEmpty()) {
                tratamiento = json.optString("tratamiento", "");
            }
            internacion.setTratamiento(tratamiento);
            
            internacion.setMedicamentosAplicados(json.optString("medicamentos_aplicados", ""));
            internacion.setObservaciones(json.optString("observaciones", ""));
            
            // Observaciones del cirujano/veterinario
            String observacionesCirujano = json.optString("observaciones_veterinario", "");
            // observaciones_veterinario is tried first, so when both keys are sent the cirujano
            // value is ignored.
            if (observacionesCirujano.isEmpty()) {
                observacionesCirujano = json.optString("observaciones_cirujano", "");
            }
            internacion.setObservacionesCirujano(observacionesCirujano);
            
            internacion.setRecomendaciones(json.optString("recomendaciones", ""));
            
            // Costo - buscar en diferentes campos
            double costo = json.optDouble("costo", 0.0);
            // 0.0 counts as "absent", so keys are tried in order costo, costo_atencion,
            // costo_total; e.g. {"costo":0,"costo_total":150} yields 150, and a cost of 0 in all
            // three stays 0.
            if (costo == 0.0) {
                costo = json.optDouble("costo_atencion", 0.0);
            }
            if (costo == 0.0) {
                costo = json.optDouble("costo_total", 0.0);
            }
            internacion.setCosto(costo);
            
            internacion.setNombreMascota(json.optString("nombre_mascota", ""));
            
            // Nombres de veterinario y cirujano
            String nombreVet = json.optString("nombre_veterinario", "");
            // Each name part accepts two key spellings, and the first non-empty one wins.
            if (nombreVet.isEmpty()) {
                nombreVet = json.optString("veterinario_nombre", "");
            }
            internacion.setNombreVeterinario(nombreVet);
            
            String apellidoVet = json.optString("apellido_veterinario", "");
            if (apellidoVet.isEmpty()) {
                apellidoVet = json.optString("veterinario_apellido", "");
            }
            internacion.setApellidoVeterinario(apellidoVet);
            
            String nombreCir = json.optString("nombre_cirujano", "");
            if (nombreCir.isEmpty()) {
                nombreCir = json.optString("cirujano_nombre", "");
            }
            internacion.setNombreCirujano(nombreCir);
            
            String apellidoCir = json.optString("apellido_cirujano", "");
            if (apellidoCir.isEmpty()) {
                apellidoCir = json.optString("cirujano_apellido", "");
            }
            internacion.setApellidoCirujano(apellidoCir);
            
            // Campos para el historial
            internacion.setTipoDetalle(json.optString("tipo_detalle", ""));
            internacion.setEstadoColor(json.optString("estado_color", ""));
            internacion.setMascota(json.optString("mascota", ""));
            
            // Establecer tipo de registro (por defecto internación)
            String tipoRegistro = json.optString("tipo_registro", "");
            if (tipoRegistro.isEmpty()) {
                // When tipo_registro is missing or empty, the record is treated as an
                // "internacion".
                tipoRegistro = "internacion"; // Por defecto, si no viene especificado
            }
            internacion.setTipoRegistro(tipoRegistro);
            
            // Campo gravedad
            internacion.setGravedad(json.optString("gravedad", ""));
            
            return internacion;
            
        } catch (Exception e) {
            Log.e(TAG, "Error parseando internación", e);
            // Any exception returns a default-constructed Internacion, so one bad entry adds a
            // blank item instead of failing the whole list.
            return new Internacion();
        }
    }

    /**
     * Convierte JSON a objeto Mascota
     */
    private static Mascota parseMascotaFromJson(JSONObject json) {
        try {
            Mascota mascota = new Mascota();
            
            // Same tolerant approach as parseInternacionFromJson: missing keys become 0, 0.0 or
            // "", and no alternate key names are tried.
            mascota.setId(json.optInt("id", 0));
            mascota.setNombre(json.optString("nombre", ""));
            mascota.setEspecie(json.optString("especie", ""));
            mascota.setRaza(json.optString("raza", ""));
            mascota.setFechaNacimiento(json.optString("fecha_nacimiento", ""));
            mascota.setSexo(json.optString("sexo", ""));
            mascota.setPeso(json.optDouble("peso", 0.0));
            mascota.setUrlFoto(json.optString("url_foto", ""));
            
            // Campos para el historial
            mascota.setTotalInternaciones(json.optInt("total_internaciones", 0));
            mascota.setUltimaInternacion(json.optString("ultima_internacion", ""));
            
            return mascota;
            
        } catch (Exception e) {
            Log.e(TAG, "Error parseando mascota", e);
            // A failure returns a blank Mascota, which keeps its place in the list.
            return new Mascota();
        }
    }

    /**
     * Utilidades para verificar internaciones
     */
    public static java.util.concurrent.CompletableFuture<Boolean> tieneInternacionesActivas() {
        // Each call makes a new network request, and a failed request fails this future too
        // instead of yielding false.
        return obtenerInternacionesActivas().thenApply(internaciones -> !internaciones.isEmpty());
    }

    public static java.util.concurrent.CompletableFuture<Integer> contarInternacionesActivas() {
        // Also starts its own request, so counting and loading the list separately hits the server
        // twice.
        return obtenerInternacionesActivas().thenApply(List::size);
    }

    public static java.util.concurrent.CompletableFuture<Integer> contarHistorialInternaciones(Integer idMascota) {
        return obtenerHistorialInternaciones(idMascota).thenApply(List::size);
    }

    /**
     * Filtros para el historial
     */
    public static List<Internacion> filtrarPorEstado(List<Internacion> internaciones, String estado) {
        // Always returns a new list, even when every element matches.
        List<Internacion> filtradas = new ArrayList<>();
        for (Internacion internacion : internaciones) {
            if ("todos".equals(estado) || internacion.getEstado().equalsIgnoreCase(estado)) {
                filtradas.add(internacion);
            }
        }
        return filtradas;
    }

    public static List<Internacion> filtrarPorFecha(List<Internacion> internaciones, String filtroFecha) {
        if ("todos".equals(filtroFecha)) {
            // Returns the caller's own list instance rather than a copy, unlike every other path,
            // which builds a new list.
            return internaciones;
        }
        
        List<Internacion> filtradas = new ArrayList<>();
        // Taken once, so every element is compared against the same moment.
        Calendar hoy = Calendar.getInstance();
        
        for (Internacion internacion : internaciones) {
            try {
                // Only the leading yyyy-MM-dd is read, so a full timestamp also parses, at
                // midnight; an empty or unparseable fecha throws, and the catch leaves that
                // element out.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                java.util.Date fechaInternacion = sdf.parse(internacion.getFecha());
                Calendar calInternacion = Calendar.getInstance();
                calInternacion.setTime(fechaInternacion);
                
                boolean incluir = false;
                // An unrecognized filter value matches no case, leaves incluir false, and yields
                // an empty result.
                switch (filtroFecha) {
                    case "hoy":
                        incluir = esMismoDia(calInternacion, hoy);
                        break;
                    case "semana":
                        incluir = esMismaSemana(calInternacion, hoy);
                        break;
                    case "mes":
                        incluir = esMismoMes(calInternacion, hoy);
                        break;
                    case "año":
                        incluir = esMismoAño(calInternacion, hoy);
                        break;
                }
                
                if (incluir) {
                    filtradas.add(internacion);
                }
                
            } catch (Exception e) {
                Log.e(TAG, "Error filtrando por fecha", e);
            }
        }
        
        return filtradas;
    }

    private static boolean esMismoDia(Calendar cal1, Calendar cal2) {
        // The year must also match, because the same day-of-year recurs every year.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Start of hoy's week on Monday at 00:00:00.000, with the week taken as starting on Monday
     * whatever the default locale says. There is only a lower bound, so any later date also passes.
     */
    private static boolean esMismaSemana(Calendar cal1, Calendar cal2) {
        // Cloned so that moving it to the start of the week does not change the caller's "hoy"
        // calendar.
        Calendar inicioSemana = (Calendar) cal2.clone();
        inicioSemana.setFirstDayOfWeek(Calendar.MONDAY);
        inicioSemana.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        inicioSemana.set(Calendar.HOUR_OF_DAY, 0);
        inicioSemana.set(Calendar.MINUTE, 0);
        inicioSemana.set(Calendar.SECOND, 0);
        inicioSemana.set(Calendar.MILLISECOND, 0);
        
        return cal1.getTimeInMillis() >= inicioSemana.getTimeInMillis();
    }

    private static boolean esMismoMes(Calendar cal1, Calendar cal2) {
        // Comparing the month alone would also match the same month in other years.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    private static boolean esMismoAño(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }
}
