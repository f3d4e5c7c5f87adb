/*
 * Normalizes form input for the backend and builds request JSON from it: the create*JSON builders
 * pass free text through cleanTextForServer, dates through formatDateForServer and weight through
 * formatWeightForServer before storing each under the server's key. Every method is static and
 * there are no fields, so calls share no state and each call builds its own objects. The remaining
 * methods print request and response details to standard output, turn an HTTP 400 body into a
 * short Spanish hint, and assemble fixed sample payloads keyed by operation name.
 */
package com.example.myapplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class DataFormatHelper {
    
    /**
     * Formatea fechas para el servidor
     * Acepta múltiples formatos de entrada y los convierte al formato esperado
     */
    public static String formatDateForServer(String fechaInput) {
        // Blank input gives an empty string, while unparsable text is echoed back unchanged at the
        // end, so the two cases reach the server differently.
        if (fechaInput == null || fechaInput.trim().isEmpty()) {
            return "";
        }
        
        try {
            // Formatos de entrada posibles
            String[] inputFormats = {
                "dd/MM/yyyy",
                "yyyy-MM-dd", 
                "MM/dd/yyyy",
                "dd-MM-yyyy"
            };
            
            // Stays null until some pattern parses; null after the loop means every pattern threw.
            Date date = null;
            // The order decides how a date is read: the first pattern that parses wins, so a slash
            // date is always tried day-first. Parsing is strict, so out-of-range fields fail
            // instead of rolling over, and a later pattern is reached when an earlier one throws.
            for (String format : inputFormats) {
                try {
                    // A fresh formatter is created for each attempt, so no parser state carries
                    // over between patterns.
                    SimpleDateFormat inputFormat = new SimpleDateFormat(format, Locale.getDefault());
                    inputFormat.setLenient(false);
                    // A slash date whose second field is above 12 throws under dd/MM/yyyy, because
                    // the month is out of range in strict mode, and is then read month-first by
                    // MM/dd/yyyy; a slash date with both fields up to 12 is always read day-first.
                    date = inputFormat.parse(fechaInput);
                    break;
                } catch (Exception e) {
                    // Continuar con el siguiente formato
                }
            }
            
            if (date != null) {
                // Formato de salida esperado por el servidor
                SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                return outputFormat.format(date);
            }
            
        } catch (Exception e) {
            System.out.println("Error formateando fecha: " + fechaInput + " - " + e.getMessage());
        }
        
        // Reached when no pattern matched; the raw, untrimmed input is returned, so the server can
        // receive text that is not in year-month-day form.
        return fechaInput; // Si no se puede formatear, devolver el original
    }
    
    /**
     * Formatea el peso para el servidor
     * Asegura que sea un número válido con punto decimal
     */
    public static String formatWeightForServer(String pesoInput) {
        // Missing or blank weight becomes "0", the same string sent for out-of-range or unparsable
        // input, so the result alone does not tell these cases apart.
        if (pesoInput == null || pesoInput.trim().isEmpty()) {
            return "0";
        }
        
        // Example: "12,5 kg" is stripped to "12,5", the comma becomes a point, and 12.5 passes the
        // range check, giving "12.5". Input with both separators, such as "1.234,5", becomes
        // "1.234.5", which parseDouble rejects, so the catch returns "0"; text with no digits
        // leaves an empty string that also throws.
        try {
            // Limpiar el input de caracteres no numéricos excepto punto y coma
            String pesoLimpio = pesoInput.replaceAll("[^0-9.,]", "");
            
            // Reemplazar coma por punto para decimales
            pesoLimpio = pesoLimpio.replace(",", ".");
            
            // Convertir a double y validar
            double peso = Double.parseDouble(pesoLimpio);
            
            // Validar rango razonable
            if (peso < 0.1 || peso > 200.0) {
                // The accepted range is 0.1 to 200.0 inclusive; anything outside it is logged and
                // replaced by "0".
                System.out.println("Peso fuera de rango: " + peso);
                return "0";
            }
            
            // String.valueOf on a double always keeps a fractional part, so input "10" is sent as
            // "10.0".
            return String.valueOf(peso);
            
        } catch (Exception e) {
            System.out.println("Error formateando peso: " + pesoInput + " - " + e.getMessage());
            return "0";
        }
    }
    
    /**
     * Limpia y formatea texto para el servidor
     */
    public static String cleanTextForServer(String textoInput) {
        // Null becomes an empty string; the characters < > " ' & are deleted outright rather than
        // escaped.
        if (textoInput == null) {
            return "";
        }
        
        // Eliminar espacios extra y caracteres especiales problemáticos
        String textoLimpio = textoInput.trim()
                .replaceAll("\\s+", " ") // Múltiples espacios a uno solo
                .replaceAll("[\\r\\n]", " ") // Saltos de línea a espacios
                .replaceAll("[<>\"'&]", ""); // Caracteres HTML problemáticos
        
        return textoLimpio;
    }
    
    /**
     * Crea JSON para mascota con datos formateados
     */
    public static JSONObject createMascotaJSON(String action, int id, String nombre, 
                                             String especie, String raza, String fechaNacimiento,
                                             String peso, String sexo, String observaciones) {
        // action is stored as given, without cleaning; any exception from the puts yields an empty
        // JSONObject, so the caller gets either the full payload or {} and never a partial one.
        try {
            JSONObject json = new JSONObject();
            
            // Campos obligatorios
            json.put("action", action);
            // Only a positive id is written; 0 or a negative id leaves the key out of the payload.
            if (id > 0) {
                json.put("id", id);
            }
            
            json.put("nombre", cleanTextForServer(nombre));
            json.put("especie", cleanTextForServer(especie));
            json.put("raza", cleanTextForServer(raza));
            // The date ends up as "" for blank input, a year-month-day string, or the unchanged
            // input when no pattern matched; peso is always a string, "0" on any rejection.
            json.put("fecha_nacimiento", formatDateForServer(fechaNacimiento));
            json.put("peso", formatWeightForServer(peso));
            json.put("sexo", cleanTextForServer(sexo));
            
            // Campo opcional
            if (observaciones != null && !observaciones.trim().isEmpty()) {
                // observaciones is omitted entirely when null or blank instead of being sent as an
                // empty string.
                json.put("observaciones", cleanTextForServer(observaciones));
            }
            
            return json;
            
        } catch (Exception e) {
            System.out.println("Error creando JSON de mascota: " + e.getMessage());
            return new JSONObject();
        }
    }
    
    /**
     * Crea JSON para perfil de usuario
     */
    public static JSONObject createPerfilJSON(String action, String nombre, String apellido,
                                            String email, String telefono, String direccion) {
        // Every value goes through cleanTextForServer, so a null argument is stored as "" and all
        // five keys are present in a successful result.
        try {
            JSONObject json = new JSONObject();
            
            json.put("nombre", cleanTextForServer(nombre));
            json.put("apellido", cleanTextForServer(apellido));
            json.put("email", cleanTextForServer(email));
            json.put("telefono", cleanTextForServer(telefono));
            json.put("direccion", cleanTextForServer(direccion));
            
            return json;
            
        } catch (Exception e) {
            System.out.println("Error creando JSON de perfil: " + e.getMessage());
            return new JSONObject();
        }
    }
    
    /**
     * Crea JSON para vacuna con datos formateados
     */
    public static JSONObject createVacunaJSON(String action, int id, int mascotaId,
                                            String tipoVacuna, String fechaAplicacion,
                                            String proximaFecha, String observaciones) {
        // As in createMascotaJSON, action is stored uncleaned and any exception yields an empty
        // object.
        try {
            JSONObject json = new JSONObject();
            
            json.put("action", action);
            if (id > 0) {
                json.put("id", id);
            }
            
            // id and id_mascota are each written only when positive, independently of each other.
            if (mascotaId > 0) {
                json.put("id_mascota", mascotaId);
            }
            
            json.put("tipo_vacuna", cleanTextForServer(tipoVacuna));
            // The two dates are formatted separately, so a blank proximaFecha is sent as "" even
            // when fechaAplicacion is valid.
            json.put("fecha_aplicacion", formatDateForServer(fechaAplicacion));
            json.put("proxima_dosis", formatDateForServer(proximaFecha));
            
            if (observaciones != null && !observaciones.trim().isEmpty()) {
                json.put("observaciones", cleanTextForServer(observaciones));
            }
            
            return json;
            
        } catch (Exception e) {
            System.out.println("Error creando JSON de vacuna: " + e.getMessage());
            return new JSONObject();
        }
    }
    
    /**
     * Crea JSON para comentario con datos formateados
     */
    public static JSONObject createComentarioJSON(String mensaje, String tipo) {
        // Both keys are written, each cleaned, so null arguments are sent as empty strings.
        try {
            JSONObject json = new JSONObject();
            
            json.put("mensaje", cleanTextForServer(mensaje));
            json.put("tipo", cleanTextForServer(tipo));
            
            return json;
            
        } catch (Exception e) {
            System.out.println("Error creando JSON de comentario: " + e.getMessage());
            return new JSONObject();
        }
    }
    
    /**
     * Crea JSON para feedback con datos formateados
     */
    public static JSONObject createFeedbackJSON(String action, String mensaje, String tipo) {
        // Same payload as createComentarioJSON plus the action key, which is stored without
        // cleaning.
        try {
            JSONObject json = new JSONObject();
            json.put("action", action);
            
            json.put("mensaje", cleanTextForServer(mensaje));
            json.put("tipo", cleanTextForServer(tipo));
            
            return json;
            
        } catch (Exception e) {
            System.out.println("Error creando JSON de feedback: " + e.getMessage());
            return new JSONObject();
        }
    }
    
    /**
     * Valida que los campos requeridos no estén vacíos
     */
    public static boolean validateRequiredFields(String... campos) {
        // Stops at the first null or whitespace-only value and returns false; with no arguments
        // the loop never runs and the result is true.
        for (String campo : campos) {
            if (campo == null || campo.trim().isEmpty()) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Logs de depuración para peticiones
     */
    public static void logRequest(String operation, String url, JSONObject json) {
        // operation and json are dereferenced without checks, so both must be non-null; a null url
        // just prints as "null".
        System.out.println("=== " + operation.toUpperCase() + " REQUEST ===");
        System.out.println("URL: " + url);
        System.out.println("JSON: " + json.toString());
        System.out.println("=====================================");
    }
    
    /**
     * Logs de respuesta para debugging
     */
    public static void logResponse(String operation, int statusCode, String responseBody) {
        // Only operation must be non-null; a null responseBody prints as "null".
        System.out.println("=== " + operation.toUpperCase() + " RESPONSE ===");
        System.out.println("Status Code: " + statusCode);
        System.out.println("Response: " + responseBody);
        System.out.println("======================================");
    }
    
    /**
     * Log detallado para respuestas de error HTTP 400
     */
    public static void logDetailedResponse(String operation, int statusCode, String responseBody) {
        System.out.println("=== " + operation.toUpperCase() + " DETAILED RESPONSE ===");
        System.out.println("Status Code: " + statusCode);
        System.out.println("Response Body: " + responseBody);
        
        // The JSON analysis runs only for status 400; other codes get just the header, status and
        // body lines.
        if (statusCode == 400) {
            System.out.println("🔍 ANALIZANDO ERROR HTTP 400:");
            System.out.println("   - Respuesta completa: " + responseBody);
            
            // Intentar parsear JSON si es posible
            try {
                // The brace test only screens out obvious non-JSON; a body that contains a brace
                // but is not a JSON object still reaches the constructor, which throws and is
                // reported by the catch below.
                if (responseBody != null && responseBody.contains("{")) {
                    JSONObject errorJson = new JSONObject(responseBody);
                    System.out.println("   - JSON parseado exitosamente");
                    
                    if (errorJson.has("error")) {
                        String errorMsg = errorJson.getString("error");
                        System.out.println("   - Mensaje de error: " + errorMsg);
                        
                        if (errorMsg.contains("Faltan datos")) {
                            System.out.println("   - ❌ PROBLEMA: El servidor indica que faltan datos obligatorios");
                            System.out.println("   - 💡 SOLUCIÓN: Verificar que todos los campos requeridos estén presentes");
                        }
                    }
                    
                    // The error field is printed before ok is read, so a non-boolean ok makes
                    // getBoolean throw only after the error message has been logged.
                    if (errorJson.has("ok")) {
                        boolean ok = errorJson.getBoolean("ok");
                        System.out.println("   - Campo 'ok': " + ok);
                    }
                } else {
                    System.out.println("   - ❌ Respuesta no es JSON válido");
                }
            } catch (Exception e) {
                System.out.println("   - ❌ Error parseando respuesta: " + e.getMessage());
            }
        }
        
        System.out.println("===============================================");
    }
    
    /**
     * Analiza específicamente errores HTTP 400 y proporciona sugerencias
     */
    public static String analyzeHttp400Error(String responseBody) {
        // Null or blank bodies are answered before any parsing is tried.
        if (responseBody == null || responseBody.trim().isEmpty()) {
            return "Respuesta vacía del servidor";
        }
        
        try {
            JSONObject errorJson = new JSONObject(responseBody);
            // With the "" default, a missing error key falls through to the last branch and yields
            // "Error del servidor: " with nothing after it.
            String errorMsg = errorJson.optString("error", "");
            
            // The checks are case-sensitive substring tests tried in order, so a message
            // containing both "Faltan datos" and "formato" gets only the missing-data hint.
            if (errorMsg.contains("Faltan datos")) {
                return "El servidor indica que faltan datos obligatorios. Verificar campos requeridos.";
            } else if (errorMsg.contains("formato")) {
                return "Error de formato de datos. Verificar formato de fechas, números, etc.";
            } else if (errorMsg.contains("sesión") || errorMsg.contains("session")) {
                return "Error de sesión. El usuario necesita volver a iniciar sesión.";
            } else {
                return "Error del servidor: " + errorMsg;
            }
            
        } catch (Exception e) {
            // Bodies that are not a JSON object land here, with the parser's message appended to
            // the hint.
            return "Error parseando respuesta del servidor: " + e.getMessage();
        }
    }
    
    /**
     * Crea JSON de prueba para verificar formato del servidor
     */
    public static JSONObject createTestJSON(String operation) {
        // The object is created outside the try so that keys added before an exception are still
        // returned.
        JSONObject json = new JSONObject();
        
        try {
            json.put("action", operation);
            
            // Agregar campos de prueba según la operación
            if (operation.equals("create") || operation.equals("update")) {
                json.put("nombre", "Test");
                json.put("especie", "Perro");
                json.put("raza", "Test");
                json.put("fecha_nacimiento", "2020-01-01");
                json.put("peso", "10");
                json.put("sexo", "Macho");
            }
            
            if (operation.equals("update")) {
                json.put("nombre", "Test");
                json.put("apellido", "Test");
                json.put("email", "test@test.com");
                json.put("telefono", "123456789");
                json.put("dni", "12345678");
            }
            
            if (operation.equals("create")) {
                json.put("mascota_id", 1);
                json.put("tipo_vacuna", "Test");
                json.put("fecha_aplicacion", "2024-01-01");
                json.put("proxima_fecha", "2024-02-01");
                json.put("veterinario", "Test");
            }
            
            if (operation.equals("create")) {
                json.put("mensaje", "Test message");
                json.put("tipo", "contacto");
            }
            
        } catch (Exception e) {
            System.out.println("Error creando JSON de prueba: " + e.getMessage());
        }
        
        return json;
    }
    
    /**
     * Método para probar el backend con JSON mínimo
     */
    public static void testServerRequirements(String url, String operation) {
        // Nothing is sent to url; the method only builds the sample payload for operation and
        // prints it between banner lines.
        System.out.println("=== PROBANDO REQUERIMIENTOS DEL SERVIDOR ===");
        System.out.println("URL: " + url);
        System.out.println("Operación: " + operation);
        
        // Crear JSON de prueba
        try {
            JSONObject testJson = createTestJSON(operation);
            System.out.println("JSON de prueba: " + testJson.toString());
        } catch (Exception e) {
            System.out.println("Error en prueba: " + e.getMessage());
        }
        
        System.out.println("=============================================");
    }
}
