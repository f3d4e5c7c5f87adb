/*
 * Wraps the clinic's HTTP API for the app. It builds endpoint URLs from one base address, sends
 * each request through ConexionHTTP on an AsyncTask background thread, and reports the result to
 * an ApiCallback from onPostExecute on the main thread. Most public helpers build a query string
 * or a JSON body and pass it to get, post, put or delete, and all four of those feed the shared
 * ApiTask. ApiTask parses a JSON-object reply or builds an error text. Pet and vaccine deletes,
 * the raw-array sale and the internment queries use their own task classes, each with its own
 * success rule. subirImagen breaks the threading pattern: it sends on the calling thread and calls
 * the callback there.
 */
package com.example.myapplication;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static members and nested types live here. Between calls nothing is kept except the
 * constant URLs, and every request creates its own ConexionHTTP.HttpClient inside the code that
 * sends it.
 */
public class ApiClient {
    
    // Configuración base
    // Dirección de la API; la propiedad de sistema api.base.url la apunta a otro servidor
    public static final String BASE_URL = System.getProperty("api.base.url", "https://vetclinic.example/api/");
    
    // Endpoints principales
    public static final String ENDPOINT_LOGIN = BASE_URL + "iniciar_sesion.php";
    /**
     * The action is passed in the query string.
     */
    public static final String ENDPOINT_REGISTER = BASE_URL + "autenticacion.php?action=register";
    /**
     * Every endpoint string is concatenated once, when ApiClient is initialized. Setting
     * api.base.url after the class has loaded changes none of them. The base must end with a slash
     * because paths are appended directly: a base ending in "api" with no slash would yield
     * "apicerrar_sesion.php".
     */
    public static final String ENDPOINT_LOGOUT = BASE_URL + "cerrar_sesion.php";
    public static final String ENDPOINT_VERIFY_SESSION = BASE_URL + "verificar_sesion.php";
    
    // Endpoints del área de cliente
    private static final String CLIENTE_URL = BASE_URL + "cliente/";
    /**
     * Every URL built from CLIENTE_URL contains the "cliente/" segment. That segment is the first
     * thing isAuthenticatedEndpoint looks for, so all of these URLs count as authenticated there.
     */
    public static final String ENDPOINT_PERFIL = CLIENTE_URL + "auth/perfil.php";
    public static final String ENDPOINT_PERFIL_DATOS = CLIENTE_URL + "auth/perfil-datos.php";
    public static final String ENDPOINT_EDITAR_PERFIL = CLIENTE_URL + "auth/editar-perfil.php";
    // Cambio de contraseña (cliente autenticado)
    public static final String ENDPOINT_CAMBIAR_CONTRASENA = CLIENTE_URL + "auth/cambiar-contrasena.php";
    /**
     * This one URL serves several operations: listing (GET), creating (POST), updating (POST with
     * ?id=), and the delete variants below. The server can only tell those variants apart by the
     * method used, the ?action= query, or the action key in the body.
     */
    public static final String ENDPOINT_MASCOTAS = CLIENTE_URL + "mascotas/mascotas.php";
    public static final String ENDPOINT_SUBIR_IMAGEN = CLIENTE_URL + "mascotas/subir-imagen.php";
    /**
     * Besides the plain GET and POST, the helpers below reach this script with
     * ?action=veterinarios, ?action=vacunas_disponibles, ?id_mascota=, ?id= and ?action=delete.
     */
    public static final String ENDPOINT_VACUNAS = CLIENTE_URL + "historial/vacunas.php";
    // Endpoints para servicios
    public static final String ENDPOINT_SERVICIOS_SUCURSALES = CLIENTE_URL + "servicios/servicios-sucursales.php";
    public static final String ENDPOINT_SERVICIOS_VETERINARIOS = CLIENTE_URL + "servicios/servicios-veterinarios.php";
    public static final String ENDPOINT_SERVICIOS_DIAS_VETERINARIO = CLIENTE_URL + "servicios/servicios-dias-veterinario.php";
    public static final String ENDPOINT_SERVICIOS_HORARIOS = CLIENTE_URL + "servicios/servicios-horarios.php";
    /**
     * This path sits under turnos/ rather than servicios/, and it is the same string as
     * ENDPOINT_TURNOS_CREAR. createReserva, crearReserva and crearTurno therefore all post to one
     * script, each with its own set of keys.
     */
    public static final String ENDPOINT_SERVICIOS_RESERVA = CLIENTE_URL + "turnos/servicios-reserva.php";
    public static final String ENDPOINT_SERVICIOS_MASCOTAS = CLIENTE_URL + "servicios/servicios-mascotas.php";
    
    // Endpoints para turnos
    public static final String ENDPOINT_TURNOS_PENDIENTES = CLIENTE_URL + "turnos/turnos-pendientes.php";
    public static final String ENDPOINT_TURNOS_ATENDIDOS = CLIENTE_URL + "turnos/turnos-atendidos.php";
    public static final String ENDPOINT_TURNOS_CANCELAR = CLIENTE_URL + "turnos/turnos-cancelar.php";
    // Endpoint para crear la reserva
    public static final String ENDPOINT_TURNOS_CREAR = CLIENTE_URL + "turnos/servicios-reserva.php"; // POST
    public static final String ENDPOINT_ACTUALIZAR_ESTADOS_TURNOS = CLIENTE_URL + "turnos/actualizar-estados-turnos.php"; // GET
    
    // Endpoints para consultas y recetas
    public static final String ENDPOINT_CONSULTAS = CLIENTE_URL + "servicios/consultas.php";
    public static final String ENDPOINT_RECETAS = CLIENTE_URL + "historial/recetas.php";
    
    // Endpoints para feedback y calificación
    public static final String ENDPOINT_CALIFICACIONES = CLIENTE_URL + "feedback/feedback.php"; // POST (puede incluir no_calificar)
    /**
     * Same URL as ENDPOINT_CALIFICACIONES, so enviarFeedback, getFeedback, enviarCalificacion and
     * enviarNoCalificacion all reach feedback.php; only the method, query and body keys differ.
     */
    public static final String ENDPOINT_FEEDBACK = CLIENTE_URL + "feedback/feedback.php";
    public static final String ENDPOINT_COMENTARIOS = CLIENTE_URL + "feedback/comentarios.php";
    public static final String ENDPOINT_TESTIMONIOS = CLIENTE_URL + "feedback/testimonios.php";
    
    // Endpoints para utilidades
    public static final String ENDPOINT_ACTUALIZAR_RUTAS_IMAGENES = CLIENTE_URL + "utilidades/actualizar-rutas-imagenes.php";
    /**
     * The four utility endpoints are reached by parameterless GETs in the helpers near the end of
     * the class, and their replies go through ApiTask like any other GET.
     */
    public static final String ENDPOINT_CORREGIR_RUTAS = CLIENTE_URL + "utilidades/corregir-rutas.php";
    public static final String ENDPOINT_LIMPIAR_IMAGENES = CLIENTE_URL + "utilidades/limpiar-imagenes.php";
    public static final String ENDPOINT_VERIFICAR_RUTAS = CLIENTE_URL + "utilidades/verificar-rutas.php";
    
    // Endpoints para productos
    public static final String ENDPOINT_PRODUCTOS_LISTADO = CLIENTE_URL + "productos/listado-productos.php";
    public static final String ENDPOINT_PRODUCTO_DETALLE = CLIENTE_URL + "productos/producto.php";
    /**
     * The sale endpoint receives either a JSON object through ApiTask or a raw JSON array through
     * ProcesarVentaTask, depending on which procesarVenta overload the caller picks. The two paths
     * handle an empty reply differently.
     */
    public static final String ENDPOINT_PRODUCTOS_VENTA = CLIENTE_URL + "productos/venta.php";
    // Historial de compras
    public static final String ENDPOINT_PRODUCTOS_COMPRAS = CLIENTE_URL + "productos/compras.php"; // GET lista
    public static final String ENDPOINT_PRODUCTOS_COMPRA_DETALLES = CLIENTE_URL + "productos/compra_detalles.php"; // GET ?id=
    // Cancelar pedido
    public static final String ENDPOINT_PRODUCTOS_CANCELAR_PEDIDO = CLIENTE_URL + "productos/cancelar_pedido.php"; // POST
    
    /**
     * Realiza una petición GET síncrona y devuelve el cuerpo, o lanza una excepción si falla
     */
    public static String makeGetRequest(String url) {
        // This blocks the calling thread until the client returns, so callers in this file run it
        // only from doInBackground. A failed status or any exception is thrown on with the
        // status and body, or the exception's message, so callers can report it. A successful
        // empty body comes back as it is.
        try {
            System.out.println("🔧 === CREANDO CLIENTE HTTP PARA GET ===");
            System.out.println("📍 URL: " + url);
            
            // A fresh client per call means no connection or cookie state is held by ApiClient
            // itself; whatever ConexionHTTP keeps internally is outside this method.
            ConexionHTTP.HttpClient httpClient = new ConexionHTTP.HttpClient();
            ConexionHTTP.HttpResponse response = httpClient.get(url);
            
            System.out.println("📥 === RESPUESTA RECIBIDA ===");
            System.out.println("✅ Éxito: " + response.isSuccess());
            System.out.println("🔢 Status Code: " + response.getStatusCode());
            System.out.println("📄 Body: " + response.getBody());
            System.out.println("=============================");
            
            // The exception thrown here is caught by the catch below and wrapped again with the
            // same message. A 404 therefore surfaces as an IllegalStateException whose
            // getMessage() is "HTTP 404: " plus the body, with this first exception as its cause.
            if (!response.isSuccess()) {
                System.out.println("❌ === ERROR HTTP ===");
                System.out.println("🚨 Status: " + response.getStatusCode());
                System.out.println("📝 Mensaje: " + response.getBody());
                System.out.println("=====================");
                throw new IllegalStateException("HTTP " + response.getStatusCode() + ": " + response.getBody());
            }
            
            // A successful reply is returned unparsed. The internment tasks test it for null and
            // for empty before building a JSONObject, and parse it themselves.
            return response.getBody();
        } catch (Exception e) {
            System.out.println("❌ === ERROR EN makeGetRequest ===");
            System.out.println("🚨 Excepción: " + e.getMessage());
            System.out.println("📝 Stack trace: " + e.getStackTrace());
            System.out.println("===================================");
            // Every failure leaves as IllegalStateException, including HTTP errors and client
            // exceptions. If the caught exception had no message, the new one's message is null,
            // and the internment tasks then report "Error: null".
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
    
    /**
     * Verifica si el endpoint requiere autenticación
     */
    private static boolean isAuthenticatedEndpoint(String endpoint) {
        // Matching is by substring over the whole URL, host and query included. Any URL built from
        // CLIENTE_URL returns true at the first test, so the remaining tests decide only for other
        // URLs. With the default base, the login, logout, register and session URLs match none of
        // the words and give false.
        return endpoint.contains("cliente/") || 
               endpoint.contains("perfil") || 
               endpoint.contains("mascotas") || 
               endpoint.contains("vacunas") ||
               endpoint.contains("servicios") ||
               endpoint.contains("turnos") ||
               endpoint.contains("consultas") ||
               endpoint.contains("recetas") ||
               endpoint.contains("feedback") ||
               endpoint.contains("comentarios") ||
               endpoint.contains("testimonios") ||
               endpoint.contains("productos") ||
               endpoint.contains("internacion");
    }
    
    // Interfaz para callbacks
    public interface ApiCallback {
        /**
         * Receives either a parsed server reply or an object built locally, such as
         * {"ok":true,...}. In the AsyncTask paths exactly one of the two methods runs per request,
         * on the main thread from onPostExecute.
         */
        void onSuccess(JSONObject response);
        /**
         * Receives a readable text rather than an exception. Its prefix shows where the failure
         * arose: "Error HTTP", "Error: ", "ERROR: HTTP", "Exception: ", or one of the fixed
         * Spanish messages built in this class.
         */
        void onError(String error);
    }
    
    // Interfaz genérica para callbacks con datos
    public interface ApiCallbackWithData<T> {
        /**
         * Same success and error split as ApiCallback, but onSuccess carries a value of the type
         * the implementer chooses instead of a JSONObject.
         */
        void onSuccess(T data);
        void onError(String error);
    }
    
    // Clase para resultados internos
    private static class ApiResult {
        /**
         * Carries a task's outcome from doInBackground to onPostExecute. Every construction in
         * this class sets response only when success is true, and error only when success is
         * false, so onPostExecute reads just the field that matches.
         */
        final boolean success;
        final JSONObject response;
        final String error;
        
        ApiResult(boolean success, JSONObject response, String error) {
            this.success = success;
            this.response = response;
            this.error = error;
        }
    }
    
    // Método GET principal
    public static void get(String endpoint, ApiCallback callback) {
        System.out.println("🌐 === INICIANDO PETICIÓN GET ===");
        System.out.println("📍 Endpoint: " + endpoint);
        System.out.println("🔗 URL completa: " + endpoint);
        System.out.println("⏰ Timestamp: " + System.currentTimeMillis());
        System.out.println("🔍 ¿Contiene parámetros? " + endpoint.contains("?"));
        System.out.println("🔍 ¿Contiene id? " + endpoint.contains("id="));
        System.out.println("================================");
        // The URL is used as given, so any query value must already be encoded. The third
        // parameter, null, still reaches doInBackground as a third slot, and GET ignores it. This
        // method returns at once; the callback fires later, after the request finishes.
        new ApiTask(callback).execute("GET", endpoint, null);
    }
    
    // Método POST
    public static void post(String endpoint, JSONObject data, ApiCallback callback) {
        // data.toString() runs now, on the caller's thread, so later edits to data do not change
        // the body sent. A null data throws NullPointerException here, before any task starts and
        // without calling the callback.
        new ApiTask(callback).execute("POST", endpoint, data.toString());
    }
    
    // Método PUT
    public static void put(String endpoint, JSONObject data, ApiCallback callback) {
        // ApiTask sends PUT as POST, so only the URL and the body can tell the server that this is
        // an update.
        new ApiTask(callback).execute("PUT", endpoint, data.toString());
    }
    
    // Método DELETE
    public static void delete(String endpoint, ApiCallback callback) {
        // Without a payload, ApiTask still sends a POST, with the body "{}" in place of the
        // missing data.
        new ApiTask(callback).execute("DELETE", endpoint, null);
    }

    // Método DELETE con payload
    public static void delete(String endpoint, JSONObject data, ApiCallback callback) {
        // The payload goes in the POST body. Any delete intent must be expressed by the URL or by
        // keys in data, because the request method seen by the server is POST.
        new ApiTask(callback).execute("DELETE", endpoint, data.toString());
    }

    // AsyncTask interno
    private static class ApiTask extends AsyncTask<String, Void, ApiResult> {
        /**
         * Held until onPostExecute. A null callback is only noticed then, as a
         * NullPointerException on the main thread.
         */
        private final ApiCallback callback;
        
        public ApiTask(ApiCallback callback) {
            this.callback = callback;
        }
        
        @Override
        protected ApiResult doInBackground(String... params) {
            // get, post, put and delete always pass three parameters, so this guard only fires if
            // execute is called some other way. It returns an error result without creating a
            // client.
            if (params.length < 2) {
                return new ApiResult(false, null, "Parámetros insuficientes");
            }
            
            String method = params[0];
            String endpoint = params[1];
            // The third slot is null for GET and for DELETE without a payload. The POST-based
            // branches below replace null with "{}".
            String data = params.length > 2 ? params[2] : null;
            
            try {
                System.out.println("🔧 === CREANDO CLIENTE HTTP ===");
                ConexionHTTP.HttpClient httpClient = new ConexionHTTP.HttpClient();
                
                // Hacer la petición según el método
                ConexionHTTP.HttpResponse response;
                System.out.println("📡 ApiClient: Haciendo petición " + method + " a " + endpoint);
                System.out.println("📊 Datos a enviar: " + (data != null ? data.length() + " caracteres" : "null"));
                
                // Upper-casing lets "post" or "Get" match. Any other method returns an error
                // result before a request is made, and that message names the unsupported method.
                switch (method.toUpperCase()) {
                    case "GET":
                        response = httpClient.get(endpoint);
                        break;
                    case "POST":
                        // Substituting "{}" for a null body means every POST, PUT and DELETE sent
                        // from here carries some JSON object text.
                        response = httpClient.post(endpoint, data != null ? data : "{}");
                        break;
                    case "PUT":
                        // Simular PUT con POST
                        System.out.println("🔄 === SIMULANDO PUT CON POST ===");
                        System.out.println("📡 Endpoint: " + endpoint);
                        System.out.println("📊 Datos PUT: " + (data != null ? data : "{}"));
                        System.out.println("===============================");
                        
                        response = httpClient.post(endpoint, data != null ? data : "{}");
                        break;
                    case "DELETE":
                        // Simular DELETE con POST
                        response = httpClient.post(endpoint, data != null ? data : "{}");
                        break;
                    default:
                        return new ApiResult(false, null, "Método HTTP no soportado: " + method);
                }
                
                System.out.println("📥 === RESPUESTA RECIBIDA ===");
                System.out.println("✅ Éxito: " + response.isSuccess());
                System.out.println("🔢 Status Code: " + response.getStatusCode());
                System.out.println("📄 Body: " + response.getBody());
                System.out.println("=============================");
                
                // On a failure status the body is not parsed, even if it is JSON. A 500 reply with
                // body {"error":"x"} reaches onError as "Error HTTP 500: {"error":"x"}".
                if (!response.isSuccess()) {
                    System.out.println("❌ === ERROR HTTP ===");
                    System.out.println("🚨 Status: " + response.getStatusCode());
                    System.out.println("📝 Mensaje: " + response.getBody());
                    System.out.println("=====================");
                    return new ApiResult(false, null, "Error HTTP " + response.getStatusCode() + ": " + response.getBody());
                }
                
                // Verificar si la respuesta está vacía
                String responseBody = response.getBody();
                System.out.println("📋 === ANÁLISIS DE RESPUESTA ===");
                System.out.println("📏 Longitud: " + (responseBody != null ? responseBody.length() : "null"));
                System.out.println("🔍 Vacía: " + (responseBody == null || responseBody.trim().isEmpty()));
                System.out.println("===============================");
                
                // A body counts as blank when it is null or only whitespace. Only status exactly
                // 200 is then turned into a success. Any other status reaching this point, which
                // the client has already counted as success, becomes the "respuesta vacía" error.
                if (responseBody == null || responseBody.trim().isEmpty()) {
                    System.out.println("🔍 === MANEJANDO RESPUESTA VACÍA ===");
                    System.out.println("📊 Status Code: " + response.getStatusCode());
                    System.out.println("🎯 Es Status 200: " + (response.getStatusCode() == 200));
                    
                    // Para respuestas vacías con status 200, considerar como éxito
                    if (response.getStatusCode() == 200) {
                        System.out.println("✅ Respuesta vacía con Status 200 - Operación exitosa");
                        System.out.println("🔧 Creando respuesta de éxito...");
                        JSONObject emptyResponse = new JSONObject();
                        // The synthetic reply uses the key "message", while the delete tasks below
                        // use "mensaje". A caller that shows the text must read the key that
                        // matches the path it used.
                        emptyResponse.put("ok", true);
                        emptyResponse.put("message", "Operación completada exitosamente");
                        System.out.println("📤 Respuesta creada: " + emptyResponse.toString());
                        System.out.println("=====================================");
                        return new ApiResult(true, emptyResponse, null);
                    } else {
                        System.out.println("❌ Status Code no es 200, tratando como error");
                        System.out.println("=====================================");
                        return new ApiResult(false, null, "El servidor devolvió una respuesta vacía");
                    }
                }

                try {
                    // Only a top-level JSON object is accepted. A JSON array such as "[1,2]", or
                    // an HTML page, fails here and becomes an error that includes the whole
                    // received body.
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    return new ApiResult(true, jsonResponse, null);
                } catch (Exception jsonError) {
                    String errorMsg = "Error parseando respuesta del servidor: " + jsonError.getMessage();
                    errorMsg += ". Respuesta recibida: " + responseBody;
                    return new ApiResult(false, null, errorMsg);
                }
                
            } catch (Exception e) {
                System.out.println("💥 === ERROR EN PETICIÓN ===");
                System.out.println("🚨 Tipo de error: " + e.getClass().getSimpleName());
                System.out.println("📝 Mensaje: " + e.getMessage());
                System.out.println("📍 Endpoint: " + endpoint);
                System.out.println("🔧 Método: " + method);
                e.printStackTrace();
                System.out.println("============================");
                
                return new ApiResult(false, null, "Error: " + e.getMessage());
            }
        }
        
        @Override
        protected void onPostExecute(ApiResult result) {
            // AsyncTask runs onPostExecute on the main thread, so callbacks may update views
            // directly. This is the only place ApiTask touches the callback.
            if (result.success) {
                callback.onSuccess(result.response);
            } else {
                callback.onError(result.error);
            }
        }
    }
    
    // Métodos específicos para facilitar el uso
    
    /**
     * Verificar sesión actual
     */
    public static void verifySession(ApiCallback callback) {
        get(ENDPOINT_VERIFY_SESSION, callback);
    }
    
    /**
     * Cerrar sesión
     */
    public static void logout(ApiCallback callback) {
        // Logout sends an empty JSON object, so the server receives the body "{}". Whatever
        // identifies the session must travel outside the body, through whatever ConexionHTTP
        // attaches.
        post(ENDPOINT_LOGOUT, new JSONObject(), callback);
    }
    
    // MÉTODOS PARA PERFIL
    public static void getPerfil(ApiCallback callback) {
        get(ENDPOINT_PERFIL, callback);
    }
    
    public static void getPerfilDatos(ApiCallback callback) {
        get(ENDPOINT_PERFIL_DATOS, callback);
    }
    
    public static void updatePerfil(JSONObject perfilData, ApiCallback callback) {
        // Goes through put, so the server receives a POST to editar-perfil.php with perfilData as
        // the body.
        put(ENDPOINT_EDITAR_PERFIL, perfilData, callback);
    }
    
    // MÉTODOS PARA MASCOTAS
    public static void getMascotas(ApiCallback callback) {
        get(ENDPOINT_MASCOTAS, callback);
    }
    
    public static void createMascota(JSONObject mascotaData, ApiCallback callback) {
        // Posts to the same URL that getMascotas reads. The server can only tell a create from a
        // list by the method and the body.
        post(ENDPOINT_MASCOTAS, mascotaData, callback);
    }
    
    public static void updateMascota(int mascotaId, JSONObject mascotaData, ApiCallback callback) {
        // The id travels in the query and the fields in the body. ApiTask sends it as POST, so the
        // ?id= part is what separates an update from createMascota.
        put(ENDPOINT_MASCOTAS + "?id=" + mascotaId, mascotaData, callback);
    }
    
    // Elimina una mascota con DELETE real en segundo plano
    public static void deleteMascota(int mascotaId, ApiCallback callback) {
        // The try only covers building the JSON and starting the task. A network or HTTP failure
        // arrives later through the task's onPostExecute, never through the catch below.
        try {
            JSONObject data = new JSONObject();
            data.put("id", mascotaId);
            
            // URL base del endpoint
            String url = ENDPOINT_MASCOTAS;
            
            System.out.println("=== DELETE MASCOTA SEGÚN SERVIDOR ===");
            System.out.println("URL: " + url);
            System.out.println("Método: DELETE (real)");
            System.out.println("JSON enviado: " + data.toString());
            System.out.println("Mascota ID: " + mascotaId);
            System.out.println("====================================");
            
            // The task rebuilds the same {"id"} body itself and sends it with ConexionHTTP's
            // delete call, unlike the other pet deletes here, which post.
            new DeleteMascotaSegunServidorTask(mascotaId, callback).execute();
        } catch (Exception e) {
            callback.onError("Error creando datos: " + e.getMessage());
        }
    }
    
    // Método de prueba: elimina con action=delete en el cuerpo
    public static void deleteMascotaPrueba(int mascotaId, ApiCallback callback) {
        // Posts {"id":n,"action":"delete"} to the plain pets URL. Any 2xx status counts as success
        // and the reply body is ignored.
        new DeleteMascotaExactoTask(mascotaId, callback).execute();
    }
    
    // Eliminación directa con action=delete en la URL
    public static void deleteMascotaDirect(int mascotaId, ApiCallback callback) {
        // The JSON and URL here are only printed. DeleteMascotaDirectTask builds the same {"id"}
        // body and the same URL again on its own.
        try {
            JSONObject data = new JSONObject();
            data.put("id", mascotaId);
            
            String url = ENDPOINT_MASCOTAS + "?action=delete";
            
            System.out.println("=== DELETE MASCOTA DIRECT DEBUG ===");
            System.out.println("URL: " + url);
            System.out.println("JSON enviado: " + data.toString());
            System.out.println("===================================");
            
            // Success is decided by the status range 200–299 alone, so a 200 reply whose body
            // reports a refusal still reaches onSuccess.
            new DeleteMascotaDirectTask(mascotaId, callback).execute();
        } catch (Exception e) {
            callback.onError("Error creando datos directos: " + e.getMessage());
        }
    }
    
    // MÉTODOS PARA VACUNAS
    public static void getVacunas(ApiCallback callback) {
        get(ENDPOINT_VACUNAS, callback);
    }
    
    public static void getVeterinarios(ApiCallback callback) {
        // Usar parámetros query para indicar action=veterinarios
        get(ENDPOINT_VACUNAS + "?action=veterinarios", callback);
    }
    
    public static void createVacuna(JSONObject vacunaData, ApiCallback callback) {
        post(ENDPOINT_VACUNAS, vacunaData, callback);
    }
    
    public static void updateVacuna(int vacunaId, JSONObject vacunaData, ApiCallback callback) {
        // Like updateMascota, this is a POST carrying the id in the query and the vaccine fields
        // in the body.
        put(ENDPOINT_VACUNAS + "?id=" + vacunaId, vacunaData, callback);
    }
    
    /**
     * Elimina una vacuna mediante DELETE con los datos en el cuerpo
     */
    public static void deleteVacunaDirect(int vacunaId, int mascotaId, String fechaAplicacion, String veterinario, ApiCallback callback) {
        System.out.println("=== DELETE VACUNA DIRECT DEBUG ===");
        System.out.println("Vacuna ID: " + vacunaId);
        System.out.println("Mascota ID: " + mascotaId);
        System.out.println("Fecha aplicación: " + fechaAplicacion);
        System.out.println("Veterinario: " + veterinario);
        // Only the printing happens on the calling thread; the request and the callback happen in
        // DeleteVacunaDirectTask.
        new DeleteVacunaDirectTask(vacunaId, mascotaId, fechaAplicacion, veterinario, callback).execute();
    }
    
    public static void deleteVacuna(int vacunaId, int mascotaId, String fechaAplicacion, String veterinario, ApiCallback callback) {
        // Delegar en la eliminación directa
        deleteVacunaDirect(vacunaId, mascotaId, fechaAplicacion, veterinario, callback);
    }
    
    
    // MÉTODOS PARA SERVICIOS
    public static void getVeterinariosSucursal(int sucursalId, int servicioId, ApiCallback callback) {
        get(ENDPOINT_SERVICIOS_VETERINARIOS + "?sucursal=" + sucursalId + "&servicio=" + servicioId, callback);
    }
    
    public static void getHorarios(int veterinarioId, String fecha, int servicioId, ApiCallback callback) {
        get(ENDPOINT_SERVICIOS_HORARIOS + "?veterinario=" + veterinarioId + "&fecha=" + fecha + "&servicio=" + servicioId, callback);
    }
    
    public static void createReserva(JSONObject reservaData, ApiCallback callback) {
        // Sends the caller's object unchanged to the shared reservation script. crearReserva and
        // crearTurno build their own bodies for the same URL.
        post(ENDPOINT_SERVICIOS_RESERVA, reservaData, callback);
    }
    
    // MÉTODOS PARA TURNOS
    public static void getTurnosPendientes(ApiCallback callback) {
        System.out.println("=== GET TURNOS PENDIENTES ===");
        System.out.println("Endpoint: " + ENDPOINT_TURNOS_PENDIENTES);
        System.out.println("==============================");
        get(ENDPOINT_TURNOS_PENDIENTES, callback);
    }
    
    public static void getTurnosAtendidos(ApiCallback callback) {
        get(ENDPOINT_TURNOS_ATENDIDOS, callback);
    }
    
    public static void cancelarTurno(int turnoId, ApiCallback callback) {
        // If put fails, onError runs right away on the calling thread, before this method returns,
        // and no request is sent.
        JSONObject data = new JSONObject();
        try {
            data.put("id_turno", turnoId);
        } catch (Exception e) {
            callback.onError("Error preparando datos: " + e.getMessage());
            return;
        }
        post(ENDPOINT_TURNOS_CANCELAR, data, callback);
    }
    
    /**
     * Actualizar estados de turnos vencidos
     */
    public static void actualizarEstadosTurnos(ApiCallback callback) {
        System.out.println("=== ACTUALIZAR ESTADOS TURNOS ===");
        System.out.println("Endpoint: " + ENDPOINT_ACTUALIZAR_ESTADOS_TURNOS);
        System.out.println("================================");
        get(ENDPOINT_ACTUALIZAR_ESTADOS_TURNOS, callback);
    }
    
    /**
     * Crear un nuevo turno
     */
    public static void crearTurno(int mascotaId, String servicio, String fecha, String hora, 
                                  int sucursalId, int veterinarioId, String observaciones, ApiCallback callback) {
        // Builds the booking body with the service as text in "servicio". crearReserva, in
        // contrast, sends a numeric "id_servicio" to the same script.
        JSONObject data = new JSONObject();
        try {
            data.put("id_mascota", mascotaId);
            data.put("servicio", servicio);
            data.put("fecha", fecha);
            data.put("hora", hora);
            data.put("id_sucursal", sucursalId);
            data.put("id_veterinario", veterinarioId);
            // observaciones is left out when null or "", but a whitespace-only text is sent
            // unchanged.
            if (observaciones != null && !observaciones.isEmpty()) {
                data.put("observaciones", observaciones);
            }
            
            // Debug log
            System.out.println("=== CREAR TURNO DEBUG ===");
            System.out.println("Mascota ID: " + mascotaId);
            System.out.println("Servicio: " + servicio);
            System.out.println("Fecha: " + fecha);
            System.out.println("Hora: " + hora);
            System.out.println("Sucursal ID: " + sucursalId);
            System.out.println("Veterinario ID: " + veterinarioId);
            System.out.println("Observaciones: " + observaciones);
            System.out.println("JSON enviado: " + data.toString());
            System.out.println("Endpoint: " + ENDPOINT_TURNOS_CREAR);
            System.out.println("=========================");
        } catch (Exception e) {
            callback.onError("Error creando JSON: " + e.getMessage());
            return;
        }
        // Reached only when the JSON was built without error, so a failed put produces one onError
        // and no request.
        post(ENDPOINT_TURNOS_CREAR, data, callback);
    }
    
    // MÉTODOS PARA SERVICIOS DE RESERVA
    /**
     * Obtener lista de sucursales disponibles
     */
    public static void getSucursales(ApiCallback callback) {
        System.out.println("=== GET SUCURSALES ===");
        System.out.println("Endpoint: " + ENDPOINT_SERVICIOS_SUCURSALES);
        System.out.println("======================");
        get(ENDPOINT_SERVICIOS_SUCURSALES, callback);
    }
    
    /**
     * Obtener servicios disponibles por sucursal
     */
    public static void getServiciosPorSucursal(int sucursalId, ApiCallback callback) {
        System.out.println("=== GET SERVICIOS POR SUCURSAL ===");
        System.out.println("Sucursal ID: " + sucursalId);
        System.out.println("Endpoint: " + ENDPOINT_SERVICIOS_SUCURSALES);
        System.out.println("==================================");
        get(ENDPOINT_SERVICIOS_SUCURSALES, callback);
    }
    
    /**
     * Obtener veterinarios disponibles por sucursal y servicio
     */
    public static void getVeterinariosPorSucursalYServicio(int sucursalId, int servicioId, ApiCallback callback) {
        System.out.println("=== GET VETERINARIOS POR SUCURSAL Y SERVICIO ===");
        System.out.println("Sucursal ID: " + sucursalId);
        System.out.println("Servicio ID: " + servicioId);
        System.out.println("Endpoint: " + ENDPOINT_SERVICIOS_VETERINARIOS);
        System.out.println("================================================");
        get(ENDPOINT_SERVICIOS_VETERINARIOS + "?servicio=" + servicioId + "&sucursal=" + sucursalId, callback);
    }
    
    /**
     * Obtener días disponibles para un veterinario
     */
    public static void getDiasDisponibles(int veterinarioId, int servicioId, int sucursalId, ApiCallback callback) {
        System.out.println("=== GET DÍAS DISPONIBLES ===");
        System.out.println("Veterinario ID: " + veterinarioId);
        System.out.println("Servicio ID: " + servicioId);
        System.out.println("Sucursal ID: " + sucursalId);
        System.out.println("Endpoint: " + ENDPOINT_SERVICIOS_DIAS_VETERINARIO);
        System.out.println("============================");
        get(ENDPOINT_SERVICIOS_DIAS_VETERINARIO + "?veterinario=" + veterinarioId + "&servicio=" + servicioId + "&sucursal=" + sucursalId, callback);
    }
    
    /**
     * Obtener horas disponibles para un veterinario en una fecha
     */
    public static void getHorasDisponibles(int veterinarioId, String fecha, int servicioId, int sucursalId, ApiCallback callback) {
        System.out.println("=== GET HORAS DISPONIBLES ===");
        System.out.println("Veterinario ID: " + veterinarioId);
        System.out.println("Fecha: " + fecha);
        System.out.println("Servicio ID: " + servicioId);
        System.out.println("Sucursal ID: " + sucursalId);
        System.out.println("Endpoint: " + ENDPOINT_SERVICIOS_HORARIOS);
        System.out.println("=============================");
        get(ENDPOINT_SERVICIOS_HORARIOS + "?veterinario=" + veterinarioId + "&fecha=" + fecha + "&servicio=" + servicioId + "&sucursal=" + sucursalId, callback);
    }

    /**
     * Obtener servicios de mascotas
     */
    public static void getMascotasServicios(ApiCallback callback) {
        System.out.println("=== GET MASCOTAS SERVICIOS ===");
        System.out.println("Endpoint: " + ENDPOINT_SERVICIOS_MASCOTAS);
        System.out.println("==============================");
        get(ENDPOINT_SERVICIOS_MASCOTAS, callback);
    }
    
    /**
     * Crear una reserva
     */
    public static void crearReserva(int mascotaId, int sucursalId, int veterinarioId, 
                                   int servicioId, String fecha, String hora, ApiCallback callback) {
        System.out.println("=== CREAR RESERVA ===");
        System.out.println("Mascota ID: " + mascotaId);
        System.out.println("Sucursal ID: " + sucursalId);
        System.out.println("Veterinario ID: " + veterinarioId);
        System.out.println("Servicio ID: " + servicioId);
        System.out.println("Fecha: " + fecha);
        System.out.println("Hora: " + hora);
        System.out.println("Endpoint: " + ENDPOINT_SERVICIOS_RESERVA);
        System.out.println("=====================");
        
        try {
            // The body uses numeric ids for every field, including "id_servicio", and has no
            // observaciones. If any put throws, the catch reports it and post is never reached.
            JSONObject data = new JSONObject();
            data.put("id_mascota", mascotaId);
            data.put("id_sucursal", sucursalId);
            data.put("id_veterinario", veterinarioId);
            data.put("id_servicio", servicioId);
            data.put("fecha", fecha);
            data.put("hora", hora);
            
            post(ENDPOINT_SERVICIOS_RESERVA, data, callback);
        } catch (Exception e) {
            callback.onError("Error creando datos de reserva: " + e.getMessage());
        }
    }
    
    /**
     * Cambiar contraseña del cliente autenticado (POST JSON)
     */
    public static void cambiarContrasena(String contrasenaActual, String nuevaContrasena, String confirmarContrasena, ApiCallback callback) {
        System.out.println("=== CAMBIAR CONTRASEÑA ===");
        System.out.println("Endpoint: " + ENDPOINT_CAMBIAR_CONTRASENA);
        System.out.println("==========================");
        try {
            // All three values are sent exactly as given. Nothing here compares nueva_contrasena
            // with confirmar_contrasena or checks them for null or empty.
            JSONObject data = new JSONObject();
            data.put("contrasena_actual", contrasenaActual);
            data.put("nueva_contrasena", nuevaContrasena);
            data.put("confirmar_contrasena", confirmarContrasena);
            post(ENDPOINT_CAMBIAR_CONTRASENA, data, callback);
        } catch (Exception e) {
            callback.onError("Error creando datos de cambio de contraseña: " + e.getMessage());
        }
    }
    
    // MÉTODOS PARA CONSULTAS Y RECETAS
    public static void getConsultas(ApiCallback callback) {
        get(ENDPOINT_CONSULTAS, callback);
    }
    
    public static void getRecetas(ApiCallback callback) {
        get(ENDPOINT_RECETAS, callback);
    }
    
    public static void getRecetasPorTurno(int turnoId, ApiCallback callback) {
        System.out.println("=== GET RECETAS POR TURNO ===");
        System.out.println("Turno ID recibido: " + turnoId);
        System.out.println("¿Es turnoId válido? " + (turnoId > 0));
        System.out.println("Endpoint: " + ENDPOINT_RECETAS + "?id=" + turnoId);
        System.out.println("URL completa: " + ENDPOINT_RECETAS + "?id=" + turnoId);
        System.out.println("==============================");
        
        // Validación adicional
        if (turnoId <= 0) {
            System.out.println("❌ ERROR: TurnoId inválido: " + turnoId);
            callback.onError("ID de turno inválido: " + turnoId);
            return;
        }
        
        get(ENDPOINT_RECETAS + "?id=" + turnoId, callback);
    }
    
    /**
     * Unlike the other helpers, this uses no AsyncTask. Both possible requests run on the calling
     * thread, which blocks until they finish, and the callback is invoked on that same thread
     * before the method returns.
     */
    public static void subirImagen(JSONObject imagenData, ApiCallback callback) {
        System.out.println("🖼 === SUBIR IMAGEN DEBUG ===");
        System.out.println("📋 Datos recibidos: " + imagenData.toString());
        
        try {
            // La imagen puede venir como "imagen_base64" o "imagen"
            String base64 = imagenData.optString("imagen_base64", "");
            // imagen_base64 wins whenever it is non-empty. An empty imagen_base64 falls through to
            // "imagen", and when both are missing or empty the Base64 string stays "".
            if (base64.isEmpty()) {
                base64 = imagenData.optString("imagen", "");
            }
            System.out.println("📏 Base64 length: " + base64.length());
            
            byte[] fileBytes = null;
            try {
                if (!base64.isEmpty()) {
                    // A string that is not valid Base64 throws; the catch below reports it through
                    // onError and returns without sending anything. When the string is empty,
                    // fileBytes stays null and is still passed to postMultipart.
                    fileBytes = Base64.decode(base64, Base64.DEFAULT);
                    System.out.println("📦 File bytes length: " + fileBytes.length);
                }
            } catch (Exception e) {
                System.out.println("❌ Error decodificando Base64: " + e.getMessage());
                callback.onError("Error decodificando imagen: " + e.getMessage());
                return;
            }
            
            // Campos de texto del formulario (todo excepto la imagen)
            Map<String, String> fields = new HashMap<>();
            Iterator<String> keys = imagenData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every other key becomes a text field, mime_type included. String.valueOf turns a
                // number into "12", a nested object into its JSON text, and JSONObject.NULL into
                // "null".
                if (!key.equals("imagen_base64") && !key.equals("imagen")) {
                    fields.put(key, String.valueOf(imagenData.opt(key)));
                }
            }
            System.out.println("📝 Campos a enviar: " + fields.toString());
            System.out.println("🌐 Endpoint: " + ENDPOINT_SUBIR_IMAGEN);
            
            ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
            // The file part is always named "upload.jpg", whatever mime_type says. Without
            // mime_type the part is declared as image/jpeg.
            String filename = "upload.jpg";
            String mime = imagenData.optString("mime_type", "image/jpeg");
            
            System.out.println("📤 Intentando multipart...");
            ConexionHTTP.HttpResponse response = client.postMultipart(ENDPOINT_SUBIR_IMAGEN,
                    fields, "imagen", filename, mime, fileBytes);
            
            System.out.println("📥 Respuesta multipart:");
            System.out.println("   Status: " + response.getStatusCode());
            System.out.println("   Success: " + response.isSuccess());
            System.out.println("   Body: " + response.getBody());
            
            // Si el multipart no llegó a enviarse, reintentar como JSON
            if (!response.isSuccess() && response.getStatusCode() == -1) {
                System.out.println("🔄 Multipart falló, intentando JSON...");
                JSONObject jsonData = new JSONObject();
                // The JSON retry copies every key, including the full Base64 text, and posts it to
                // the same upload URL. It replaces the multipart response, so only the retry's
                // outcome is reported.
                keys = imagenData.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    jsonData.put(key, imagenData.opt(key));
                }
                System.out.println("📤 Enviando JSON...");
                ConexionHTTP.HttpResponse jsonResponse = client.post(ENDPOINT_SUBIR_IMAGEN, jsonData.toString());
                System.out.println("📥 Respuesta JSON:");
                System.out.println("   Status: " + jsonResponse.getStatusCode());
                System.out.println("   Success: " + jsonResponse.isSuccess());
                System.out.println("   Body: " + jsonResponse.getBody());
                response = jsonResponse;
            }
            
            // A successful reply that is not a JSON object, an empty body for instance, still
            // reaches onSuccess, but as the locally built {"ok":true,"mensaje":...} instead of the
            // server's text.
            if (response.isSuccess()) {
                try {
                    JSONObject json = new JSONObject(response.getBody());
                    System.out.println("📋 Respuesta parseada exitosamente: " + json.toString());
                    callback.onSuccess(json);
                } catch (Exception e) {
                    System.out.println("⚠️ Error parseando JSON, creando respuesta de éxito: " + e.getMessage());
                    JSONObject ok = new JSONObject(); ok.put("ok", true); ok.put("mensaje", "Imagen subida exitosamente");
                    callback.onSuccess(ok);
                }
            } else { 
                System.out.println("❌ Error en respuesta del servidor: " + response.getStatusCode() + " - " + response.getBody());
                callback.onError("Error HTTP " + response.getStatusCode() + ": " + response.getBody()); 
            }
        } catch (Exception e) {
            System.out.println("💥 Error en subirImagen: " + e.getMessage());
            e.printStackTrace();
            callback.onError("Error preparando envío: " + e.getMessage());
        }
        // Printed after every path except the Base64 failure, whose return leaves the method
        // early.
        System.out.println("=============================");
    }
    
    // MÉTODOS PARA FEEDBACK Y CALIFICACIÓN
    public static void enviarFeedback(JSONObject feedbackData, ApiCallback callback) {
        // Posts the caller's object unchanged to feedback.php. Whether it counts as a rating or as
        // a comment depends only on the keys inside.
        post(ENDPOINT_FEEDBACK, feedbackData, callback);
    }
    
    public static void getFeedback(int turnoId, ApiCallback callback) {
        get(ENDPOINT_FEEDBACK + "?id_turno=" + turnoId, callback);
    }
    
    public static void enviarComentario(JSONObject comentarioData, ApiCallback callback) {
        post(ENDPOINT_COMENTARIOS, comentarioData, callback);
    }
    
    public static void enviarCalificacion(int turnoId, int calificacion, String comentarios, ApiCallback callback) {
        System.out.println("=== ENVIANDO CALIFICACIÓN A LA BASE DE DATOS ===");
        System.out.println("Turno ID: " + turnoId);
        System.out.println("Calificación: " + calificacion + " estrellas");
        System.out.println("Comentarios: " + comentarios);
        
        try {
            JSONObject data = new JSONObject();
            data.put("id_turno", turnoId);
            // The star count goes under the key "rating" and the text under "comentarios", next to
            // id_turno.
            data.put("rating", calificacion);
            data.put("comentarios", comentarios);
            
            System.out.println("Datos JSON: " + data.toString());
            post(ENDPOINT_CALIFICACIONES, data, callback);
        } catch (Exception e) {
            System.out.println("Error creando JSON para calificación: " + e.getMessage());
            callback.onError("Error preparando datos de calificación");
        }
    }
    
    public static void enviarNoCalificacion(int turnoId, ApiCallback callback) {
        System.out.println("=== ENVIANDO NO CALIFICACIÓN A LA BASE DE DATOS ===");
        System.out.println("Turno ID: " + turnoId);
        System.out.println("No calificar: 1");
        
        try {
            JSONObject data = new JSONObject();
            data.put("id_turno", turnoId);
            // no_calificar set to 1 marks the appointment as deliberately not rated. The request
            // goes to the same URL as a normal rating.
            data.put("no_calificar", 1);
            data.put("rating", null);
            data.put("comentarios", null);
            
            System.out.println("Datos JSON: " + data.toString());
            post(ENDPOINT_CALIFICACIONES, data, callback);
        } catch (Exception e) {
            System.out.println("Error creando JSON para no calificación: " + e.getMessage());
            callback.onError("Error preparando datos de no calificación");
        }
    }
    
    public static void getTestimonios(ApiCallback callback) {
        get(ENDPOINT_TESTIMONIOS, callback);
    }
    
    // MÉTODOS PARA VACUNAS EXTENDIDOS
    public static void getVacunasDisponibles(ApiCallback callback) {
        get(ENDPOINT_VACUNAS + "?action=vacunas_disponibles", callback);
    }
    
    // MÉTODOS PARA CONSULTAS Y VACUNAS POR MASCOTA
    public static void getConsultasPorMascota(int mascotaId, ApiCallback callback) {
        get(ENDPOINT_CONSULTAS + "?id_mascota=" + mascotaId, callback);
    }
    
    /**
     * Filters by pet through the id_mascota query on the vaccines script, in the same form that
     * getConsultasPorMascota uses on the consultations script.
     */
    public static void getVacunasPorMascota(int mascotaId, ApiCallback callback) {
        get(ENDPOINT_VACUNAS + "?id_mascota=" + mascotaId, callback);
    }
    
    // MÉTODO DE PRUEBA PARA VERIFICAR CONECTIVIDAD
    public static void testConnectivity(ApiCallback callback) {
        // Issues a GET to the login script, so any JSON-object reply, or an empty 200, counts as
        // connectivity. A non-JSON reply arrives as an error even if the server answered.
        System.out.println("🧪 === PRUEBA DE CONECTIVIDAD ===");
        System.out.println("🌐 URL base: " + BASE_URL);
        System.out.println("🔗 Endpoint de prueba: " + ENDPOINT_LOGIN);
        System.out.println("================================");
        
        get(ENDPOINT_LOGIN, callback);
    }
    
    // MÉTODO PARA PROBAR TODOS LOS ENDPOINTS DISPONIBLES
    public static void testAllEndpoints(ApiCallback callback) {
        // Seven endpoints are printed, but only the profile endpoint is requested, and its single
        // result goes to the callback.
        System.out.println("🧪 === PRUEBA DE TODOS LOS ENDPOINTS ===");
        System.out.println("📋 Endpoints a probar:");
        System.out.println("   - Auth: " + ENDPOINT_PERFIL);
        System.out.println("   - Mascotas: " + ENDPOINT_MASCOTAS);
        System.out.println("   - Servicios: " + ENDPOINT_SERVICIOS_SUCURSALES);
        System.out.println("   - Turnos: " + ENDPOINT_TURNOS_PENDIENTES);
        System.out.println("   - Historial: " + ENDPOINT_RECETAS);
        System.out.println("   - Feedback: " + ENDPOINT_FEEDBACK);
        System.out.println("   - Utilidades: " + ENDPOINT_VERIFICAR_RUTAS);
        System.out.println("=========================================");
        
        // Probar el endpoint de perfil
        get(ENDPOINT_PERFIL, callback);
    }

    // MÉTODOS PARA PRODUCTOS
    /**
     * Obtener lista de productos disponibles
     */
    public static void getProductos(String busqueda, String rubro, int idSucursal, ApiCallback callback) {
        System.out.println("=== GET PRODUCTOS ===");
        System.out.println("Búsqueda: " + busqueda);
        System.out.println("Rubro: " + rubro);
        System.out.println("ID Sucursal: " + idSucursal);
        System.out.println("Endpoint: " + ENDPOINT_PRODUCTOS_LISTADO);
        System.out.println("=====================");
        
        // Construir URL con parámetros de filtrado
        StringBuilder url = new StringBuilder(ENDPOINT_PRODUCTOS_LISTADO);
        // hasParams picks "?" for the first parameter and "&" after that. Example: busqueda "gato
        // adulto", no rubro, and idSucursal 3 give
        // "...listado-productos.php?busqueda=gato+adulto&id_sucursal=3".
        boolean hasParams = false;
        
        // Null or blank search text is skipped entirely. Non-blank text is encoded untrimmed, so
        // surrounding spaces are sent as "+".
        if (busqueda != null && !busqueda.trim().isEmpty()) {
            url.append(hasParams ? "&" : "?").append("busqueda=").append(encodeQueryValue(busqueda));
            hasParams = true;
        }
        
        if (rubro != null && !rubro.trim().isEmpty()) {
            url.append(hasParams ? "&" : "?").append("rubro=").append(encodeQueryValue(rubro));
            hasParams = true;
        }
        
        // An idSucursal of zero or below adds no parameter. hasParams is not updated here because
        // nothing is appended after this.
        if (idSucursal > 0) {
            url.append(hasParams ? "&" : "?").append("id_sucursal=").append(idSucursal);
        }
        
        get(url.toString(), callback);
    }

    // Codifica un valor para usarlo en la query string
    private static String encodeQueryValue(String value) {
        try {
            // Form encoding turns a space into "+" and "&" into "%26", so a user's text cannot
            // split the query. Every Java platform must support UTF-8, so the raw-value fallback
            // below is not normally reached.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Obtener detalle de un producto específico
     */
    public static void getProductoDetalle(int productoId, ApiCallback callback) {
        System.out.println("=== GET PRODUCTO DETALLE ===");
        System.out.println("Producto ID: " + productoId);
        System.out.println("Endpoint: " + ENDPOINT_PRODUCTO_DETALLE);
        System.out.println("============================");
        
        get(ENDPOINT_PRODUCTO_DETALLE + "?id=" + productoId, callback);
    }

    /**
     * Procesar venta de productos con array directo
     */
    public static void procesarVenta(JSONArray carritoArray, ApiCallback callback) {
        System.out.println("=== PROCESAR VENTA (ARRAY) ===");
        System.out.println("Endpoint: " + ENDPOINT_PRODUCTOS_VENTA);
        System.out.println("Datos del carrito: " + carritoArray.toString());
        System.out.println("=============================");
        
        // Usar el array como JSON string directamente
        String carritoJsonString = carritoArray.toString();

        // Enviar como POST crudo en segundo plano
        new ProcesarVentaTask(carritoJsonString, callback).execute();
    }
    
    /**
     * Procesar venta de productos (con JSONObject)
     */
    public static void procesarVenta(JSONObject carritoData, ApiCallback callback) {
        System.out.println("=== PROCESAR VENTA ===");
        System.out.println("Endpoint: " + ENDPOINT_PRODUCTOS_VENTA);
        System.out.println("Datos del carrito: " + carritoData.toString());
        System.out.println("=====================");
        
        // This overload goes through ApiTask, so an empty 200 reply becomes {"ok":true,...}. With
        // the array overload, the same reply ends in onError.
        post(ENDPOINT_PRODUCTOS_VENTA, carritoData, callback);
    }

    // MÉTODOS PARA HISTORIAL DE COMPRAS
    /**
     * Obtener historial de compras del cliente autenticado
     */
    public static void getHistorialCompras(ApiCallback callback) {
        System.out.println("=== GET HISTORIAL COMPRAS ===");
        System.out.println("Endpoint: " + ENDPOINT_PRODUCTOS_COMPRAS);
        System.out.println("============================");
        get(ENDPOINT_PRODUCTOS_COMPRAS, callback);
    }

    /**
     * Obtener detalles de una compra específica
     */
    public static void getCompraDetalles(int compraId, ApiCallback callback) {
        // The purchase id is sent as ?id= to compra_detalles.php; the listing comes from
        // getHistorialCompras.
        System.out.println("=== GET COMPRA DETALLES ===");
        System.out.println("Compra ID: " + compraId);
        System.out.println("Endpoint: " + ENDPOINT_PRODUCTOS_COMPRA_DETALLES);
        System.out.println("===========================");
        get(ENDPOINT_PRODUCTOS_COMPRA_DETALLES + "?id=" + compraId, callback);
    }

    /**
     * Enviar solicitud para cancelar un pedido específico (POST)
     */
    public static void cancelarPedido(Object pedidoId, ApiCallback callback) {
        System.out.println("=== CANCELAR PEDIDO ===");
        System.out.println("Pedido ID: " + pedidoId);
        // A null pedidoId throws NullPointerException on this line, which is outside the try, so
        // the exception reaches the caller and no callback runs.
        System.out.println("Tipo: " + pedidoId.getClass().getSimpleName());
        System.out.println("Endpoint: " + ENDPOINT_PRODUCTOS_CANCELAR_PEDIDO);
        System.out.println("=======================");
        try {
            JSONObject data = new JSONObject();
            
            // Enviar el número de factura completo si viene como string
            if (pedidoId instanceof String) {
                String numeroFactura = (String) pedidoId;
                System.out.println("DEBUG: Procesando número de factura: " + numeroFactura);
                
                // Intentar extraer el ID numérico (última parte del número de factura)
                try {
                    // Example: "A-001-15" splits into three parts, and the last one gives id 15.
                    // split drops trailing empty parts, so "A-001-" yields two parts and takes the
                    // string-only branch.
                    String[] partes = numeroFactura.split("-");
                    if (partes.length >= 3) {
                        String idStr = partes[partes.length - 1];
                        int idNumerico = Integer.parseInt(idStr);
                        System.out.println("DEBUG: ID numérico extraído: " + idNumerico);
                        
                        // Enviar múltiples formatos para que el servidor encuentre algo
                        data.put("id", idNumerico);
                        data.put("pedido_id", idNumerico);            // Formato alternativo 1
                        data.put("venta_id", idNumerico);             // Formato alternativo 2
                        data.put("numero_factura", numeroFactura);    // Número completo
                        data.put("factura", numeroFactura);           // Formato alternativo 3
                        data.put("id_factura", numeroFactura);        // Formato alternativo 4
                        
                        System.out.println("DEBUG: Enviando ID numérico: " + idNumerico + " y número completo: " + numeroFactura);
                    } else {
                        // Si no se puede extraer, enviar solo el número de factura
                        data.put("numero_factura", numeroFactura);
                        data.put("factura", numeroFactura);
                        data.put("id_factura", numeroFactura);
                        data.put("venta_id", numeroFactura);
                        System.out.println("DEBUG: Enviando solo número de factura: " + numeroFactura);
                    }
                } catch (NumberFormatException e) {
                    // Reached when the last part is not an int, as in "A-B-x". The body matches
                    // the fewer-than-three-parts branch exactly.
                    data.put("numero_factura", numeroFactura);
                    data.put("factura", numeroFactura);
                    data.put("id_factura", numeroFactura);
                    data.put("venta_id", numeroFactura);
                    System.out.println("DEBUG: Error extrayendo ID, enviando como string: " + numeroFactura);
                }
            } else if (pedidoId instanceof Integer) {
                // Si viene como número, enviar el ID numérico
                data.put("id", pedidoId);
                data.put("pedido_id", pedidoId);
                data.put("venta_id", pedidoId);
                System.out.println("DEBUG: Enviando como ID numérico: " + pedidoId);
            }
            
            System.out.println("Datos enviados: " + data.toString());
            
            // Enviar también el ID en la URL
            String url = ENDPOINT_PRODUCTOS_CANCELAR_PEDIDO;
            // The id is parsed a second time for the URL. A String with fewer than three
            // dash-separated parts, or with a last part that is not an int, leaves the URL
            // without an id and posts the invoice-number body built above.
            if (pedidoId instanceof String) {
                String numeroFactura = (String) pedidoId;
                try {
                    // Extraer ID numérico para la URL
                    String[] partes = numeroFactura.split("-");
                    if (partes.length >= 3) {
                        String idStr = partes[partes.length - 1];
                        int idNumerico = Integer.parseInt(idStr);
                        url += "?id=" + idNumerico;
                        System.out.println("DEBUG: Enviando GET con ID: " + idNumerico);
                    } else {
                        System.out.println("DEBUG: No se pudo extraer ID de: " + numeroFactura);
                    }
                } catch (NumberFormatException e) {
                    System.out.println("DEBUG: Error extrayendo ID: " + e.getMessage());
                }
            } else if (pedidoId instanceof Integer) {
                // Example: Integer 42 gives "...cancelar_pedido.php?id=42", and post then sends
                // the body built above to that URL.
                url += "?id=" + pedidoId;
                System.out.println("DEBUG: Enviando GET con ID: " + pedidoId);
            }
            
            System.out.println("URL final: " + url);
            
            // Enviar por POST
            post(url, data, callback);
        } catch (Exception e) {
            callback.onError("Error preparando cancelación: " + e.getMessage());
        }
    }
    
    /**
     * Parameterless GET, as in the next three utility helpers. The work happens on the server, and
     * the reply is handled by ApiTask like any other GET.
     */
    public static void actualizarRutasImagenes(ApiCallback callback) {
        System.out.println("=== ACTUALIZAR RUTAS IMÁGENES ===");
        System.out.println("Endpoint: " + ENDPOINT_ACTUALIZAR_RUTAS_IMAGENES);
        System.out.println("==================================");
        get(ENDPOINT_ACTUALIZAR_RUTAS_IMAGENES, callback);
    }
    
    public static void corregirRutas(ApiCallback callback) {
        System.out.println("=== CORREGIR RUTAS ===");
        System.out.println("Endpoint: " + ENDPOINT_CORREGIR_RUTAS);
        System.out.println("=====================");
        get(ENDPOINT_CORREGIR_RUTAS, callback);
    }
    
    public static void limpiarImagenes(ApiCallback callback) {
        System.out.println("=== LIMPIAR IMÁGENES ===");
        System.out.println("Endpoint: " + ENDPOINT_LIMPIAR_IMAGENES);
        System.out.println("========================");
        get(ENDPOINT_LIMPIAR_IMAGENES, callback);
    }
    
    public static void verificarRutas(ApiCallback callback) {
        System.out.println("=== VERIFICAR RUTAS ===");
        System.out.println("Endpoint: " + ENDPOINT_VERIFICAR_RUTAS);
        System.out.println("=======================");
        get(ENDPOINT_VERIFICAR_RUTAS, callback);
    }

    // MÉTODOS PARA INTERNACIONES
    public static void getInternacionesActivas(ApiCallback callback) {
        // This uses makeGetRequest inside its own task rather than get(). A failed status or an
        // exception reaches onError as "Error: " and its message; an empty body as "Respuesta
        // vacía del servidor".
        new InternacionesActivasTask(callback).execute();
    }

    /**
     * A null idMascota sends the request without the id_mascota query; otherwise the int is
     * appended unencoded.
     */
    public static void getHistorialInternaciones(Integer idMascota, ApiCallback callback) {
        new HistorialInternacionesTask(idMascota, callback).execute();
    }

    /**
     * Builds the same URL as getHistorialInternaciones and handles the reply the same way; only
     * the task class differs.
     */
    public static void getMascotasHistorial(Integer idMascota, ApiCallback callback) {
        new MascotasHistorialTask(idMascota, callback).execute();
    }

    // ==========================================
    // ASYNCTASKS ESPECÍFICOS
    // ==========================================
    
    /**
     * AsyncTask para eliminar mascota con DELETE real
     */
    private static class DeleteMascotaSegunServidorTask extends AsyncTask<Void, Void, String> {
        /**
         * Copied from deleteMascota's argument. The task builds its body from this value rather
         * than from the object printed there.
         */
        private final int mascotaId;
        private final ApiCallback callback;
        
        DeleteMascotaSegunServidorTask(int mascotaId, ApiCallback callback) {
            this.mascotaId = mascotaId;
            this.callback = callback;
        }
        
        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("id", mascotaId);
                
                String url = ENDPOINT_MASCOTAS;
                
                // Usar ConexionHTTP en segundo plano
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                // The JSON body goes through ConexionHTTP's delete call rather than post. All the
                // other pet deletes here use post.
                ConexionHTTP.HttpResponse response = client.delete(url, data.toString());
                
                System.out.println("=== DELETE MASCOTA SEGÚN SERVIDOR DEBUG ===");
                System.out.println("URL: " + url);
                System.out.println("JSON enviado: " + data.toString());
                System.out.println("Status Code: " + response.getStatusCode());
                System.out.println("Response Body: " + response.getBody());
                System.out.println("==========================================");
                
                // Success is judged by the status range 200–299 instead of isSuccess, so the two
                // can disagree only if the client's notion of success differs from that range.
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    // Parsear respuesta JSON si es posible
                    try {
                        JSONObject responseJson = new JSONObject(response.getBody());
                        // The server's "mensaje" is used when the body is a JSON object that has
                        // it. Any other 2xx body, including an empty one, gets the default text.
                        String mensaje = responseJson.optString("mensaje", "Mascota eliminada correctamente");
                        return "SUCCESS:" + mensaje;
                    } catch (Exception e) {
                        return "SUCCESS: Mascota eliminada correctamente";
                    }
                } else {
                    return "ERROR: HTTP " + response.getStatusCode() + ": " + response.getBody();
                }
                
            } catch (Exception e) {
                // Every path returns a non-null string. That lets onPostExecute call startsWith
                // without a null check, and the error texts are passed to onError unchanged.
                return "Exception: " + e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            System.out.println("=== DELETE MASCOTA ONPOSTEXECUTE DEBUG ===");
            System.out.println("Result recibido: " + result);
            System.out.println("StartsWith SUCCESS: " + result.startsWith("SUCCESS:"));
            System.out.println("==========================================");
            
            if (result.startsWith("SUCCESS:")) {
                // "SUCCESS:" is eight characters long, so "SUCCESS:Eliminada" leaves "Eliminada".
                // This task adds no space after the prefix, so nothing extra remains.
                String mensaje = result.substring(8); // Remover "SUCCESS:" prefix
                try {
                    // Crear respuesta JSON válida
                    JSONObject responseJson = new JSONObject();
                    responseJson.put("ok", true);
                    responseJson.put("mensaje", mensaje);
                    System.out.println("JSON enviado al callback: " + responseJson.toString());
                    callback.onSuccess(responseJson);
                } catch (Exception e) {
                    System.out.println("Error creando JSON: " + e.getMessage());
                    // Reached only if put throws. The callback then still gets onSuccess, but with
                    // an object that has no "ok" and no "mensaje".
                    callback.onSuccess(new JSONObject()); // JSON vacío como fallback
                }
            } else {
                System.out.println("Llamando callback.onError con: " + result);
                callback.onError(result);
            }
        }
    }
    
    /**
     * AsyncTask para eliminar mascota con action=delete en el cuerpo
     */
    private static class DeleteMascotaExactoTask extends AsyncTask<Void, Void, String> {
        private final int mascotaId;
        private final ApiCallback callback;
        
        DeleteMascotaExactoTask(int mascotaId, ApiCallback callback) {
            this.mascotaId = mascotaId;
            this.callback = callback;
        }
        
        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject json = new JSONObject();
                json.put("id", mascotaId);
                json.put("action", "delete");
                
                String url = ENDPOINT_MASCOTAS;
                
                // Usar ConexionHTTP en segundo plano
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                // The delete is a POST whose body carries action "delete" next to the id, sent to
                // the plain pets URL without any query.
                ConexionHTTP.HttpResponse response = client.post(url, json.toString());
                
                System.out.println("=== DELETE MASCOTA EXACTO DEBUG ===");
                System.out.println("URL: " + url);
                System.out.println("JSON enviado: " + json.toString());
                System.out.println("Status Code: " + response.getStatusCode());
                System.out.println("Response Body: " + response.getBody());
                System.out.println("===================================");
                
                // The reply body is ignored on success. Because the fixed text has a space after
                // "SUCCESS:", substring(8) below yields " Mascota eliminada exitosamente", with a
                // leading space.
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    return "SUCCESS: Mascota eliminada exitosamente";
                } else {
                    return "ERROR: HTTP " + response.getStatusCode() + ": " + response.getBody();
                }
                
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            if (result.startsWith("SUCCESS:")) {
                try {
                    JSONObject responseJson = new JSONObject();
                    responseJson.put("ok", true);
                    responseJson.put("mensaje", result.substring(8));
                    callback.onSuccess(responseJson);
                } catch (Exception e) {
                    callback.onError("Error creando respuesta: " + e.getMessage());
                }
            } else {
                callback.onError(result);
            }
        }
    }
    
    /**
     * AsyncTask para eliminar mascota con action=delete en la URL (POST)
     */
    private static class DeleteMascotaDirectTask extends AsyncTask<Void, Void, String> {
        private final int mascotaId;
        private final ApiCallback callback;
        
        DeleteMascotaDirectTask(int mascotaId, ApiCallback callback) {
            this.mascotaId = mascotaId;
            this.callback = callback;
        }
        
        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("id", mascotaId);
                
                // Here action=delete travels only in the query string, and the POST body holds
                // just the id.
                String url = ENDPOINT_MASCOTAS + "?action=delete";
                
                // Usar ConexionHTTP en segundo plano
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                ConexionHTTP.HttpResponse response = client.post(url, data.toString());
                
                System.out.println("=== DELETE MASCOTA DIRECT TASK ===");
                System.out.println("URL: " + url);
                System.out.println("JSON enviado: " + data.toString());
                System.out.println("Status Code: " + response.getStatusCode());
                System.out.println("Response Body: " + response.getBody());
                System.out.println("==================================");
                
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    return "SUCCESS: Mascota eliminada exitosamente";
                } else {
                    return "ERROR: HTTP " + response.getStatusCode() + ": " + response.getBody();
                }
                
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            if (result.startsWith("SUCCESS:")) {
                try {
                    JSONObject response = new JSONObject();
                    response.put("ok", true);
                    response.put("mensaje", result.substring(8));
                    callback.onSuccess(response);
                } catch (Exception e) {
                    callback.onError("Error creando respuesta: " + e.getMessage());
                }
            } else {
                callback.onError(result);
            }
        }
    }
    
    /**
     * AsyncTask para eliminar vacuna con método DELETE directo
     */
    private static class DeleteVacunaDirectTask extends AsyncTask<Void, Void, String> {
        private final int vacunaId;
        private final int mascotaId;
        private final String fechaAplicacion;
        private final String veterinario;
        private final ApiCallback callback;
        
        DeleteVacunaDirectTask(int vacunaId, int mascotaId, String fechaAplicacion, String veterinario, ApiCallback callback) {
            this.vacunaId = vacunaId;
            this.mascotaId = mascotaId;
            this.fechaAplicacion = fechaAplicacion;
            this.veterinario = veterinario;
            this.callback = callback;
        }
        
        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("id", vacunaId);
                data.put("id_mascota", mascotaId);
                data.put("fecha_aplicacion", fechaAplicacion);
                // A null veterinario is sent as "", so the key is always present in the body.
                data.put("veterinario", veterinario != null ? veterinario : "");
                data.put("action", "delete");
                
                // action=delete appears in both the query and the body, and the request goes
                // through the client's delete call.
                String url = ENDPOINT_VACUNAS + "?action=delete";
                
                // Usar ConexionHTTP en segundo plano
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                ConexionHTTP.HttpResponse response = client.delete(url, data.toString());
                
                System.out.println("=== DELETE VACUNA DIRECT TASK ===");
                System.out.println("URL: " + url);
                System.out.println("JSON enviado: " + data.toString());
                System.out.println("Status Code: " + response.getStatusCode());
                System.out.println("Response Body: " + response.getBody());
                System.out.println("=================================");
                
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    return "SUCCESS: Vacuna eliminada exitosamente";
                } else {
                    return "ERROR: HTTP " + response.getStatusCode() + ": " + response.getBody();
                }
                
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            if (result.startsWith("SUCCESS:")) {
                try {
                    JSONObject response = new JSONObject();
                    response.put("ok", true);
                    response.put("mensaje", result.substring(8));
                    callback.onSuccess(response);
                } catch (Exception e) {
                    callback.onError("Error creando respuesta: " + e.getMessage());
                }
            } else {
                callback.onError(result);
            }
        }
    }
    
    /**
     * AsyncTask para procesar venta de productos
     */
    private static class ProcesarVentaTask extends AsyncTask<Void, Void, String> {
        private final String carritoJsonString;
        private final ApiCallback callback;
        
        ProcesarVentaTask(String carritoJsonString, ApiCallback callback) {
            this.carritoJsonString = carritoJsonString;
            this.callback = callback;
        }
        
        @Override
        protected String doInBackground(Void... params) {
            try {
                // Usar ConexionHTTP en segundo plano
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                // The cart text is posted exactly as received, so the server gets a bare JSON
                // array as the body.
                ConexionHTTP.HttpResponse response = client.post(
                    ApiClient.ENDPOINT_PRODUCTOS_VENTA, 
                    carritoJsonString
                );
                
                System.out.println("=== PROCESAR VENTA RESPONSE ===");
                System.out.println("Status Code: " + response.getStatusCode());
                System.out.println("Response Body: " + response.getBody());
                System.out.println("===============================");
                
                // Unlike the delete tasks, this relies on the client's isSuccess instead of
                // checking the 200–299 range itself.
                if (response.isSuccess()) {
                    return "SUCCESS:" + response.getBody();
                } else {
                    return "ERROR: HTTP " + response.getStatusCode() + ": " + response.getBody();
                }
                
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            if (result.startsWith("SUCCESS:")) {
                try {
                    String responseBody = result.substring(8); // Remover "SUCCESS:" prefix
                    // Removing the eight-character prefix leaves the raw reply. An empty or
                    // non-object body throws here, so a successful sale can still end in onError
                    // with "Error parseando respuesta".
                    JSONObject response = new JSONObject(responseBody);
                    callback.onSuccess(response);
                } catch (Exception e) {
                    callback.onError("Error parseando respuesta: " + e.getMessage());
                }
            } else {
                callback.onError(result);
            }
        }
    }
    
    /**
     * AsyncTask para obtener internaciones activas
     */
    private static class InternacionesActivasTask extends AsyncTask<Void, Void, ApiResult> {
        private final ApiCallback callback;
        
        InternacionesActivasTask(ApiCallback callback) {
            this.callback = callback;
        }
        
        @Override
        protected ApiResult doInBackground(Void... voids) {
            try {
                // Fixed URL with no query. makeGetRequest blocks, which is acceptable here because
                // doInBackground runs off the main thread.
                String url = CLIENTE_URL + "internacion/internaciones.php";
                // Petición síncrona; aquí ya se ejecuta en segundo plano
                String response = makeGetRequest(url);
                
                if (response != null && !response.isEmpty()) {
                    // A body that is not a JSON object throws, and the catch below turns it into
                    // an error result.
                    JSONObject jsonResponse = new JSONObject(response);
                    return new ApiResult(true, jsonResponse, null);
                } else {
                    return new ApiResult(false, null, "Respuesta vacía del servidor");
                }
            } catch (Exception e) {
                // Because makeGetRequest puts status and body in its message, a failed request
                // reads "Error: HTTP 500: " followed by the body.
                return new ApiResult(false, null, "Error: " + e.getMessage());
            }
        }
        
        @Override
        protected void onPostExecute(ApiResult result) {
            if (result.success) {
                callback.onSuccess(result.response);
            } else {
                callback.onError(result.error);
            }
        }
    }
    
    /**
     * AsyncTask para obtener historial de internaciones
     */
    private static class HistorialInternacionesTask extends AsyncTask<Void, Void, ApiResult> {
        private final Integer idMascota;
        private final ApiCallback callback;
        
        HistorialInternacionesTask(Integer idMascota, ApiCallback callback) {
            this.idMascota = idMascota;
            this.callback = callback;
        }
        
        @Override
        protected ApiResult doInBackground(Void... voids) {
            try {
                String url = CLIENTE_URL + "internacion/internaciones-historial.php";
                // Without an id the base URL is requested unchanged; with one, "?id_mascota=7" is
                // appended for id 7.
                if (idMascota != null) {
                    url += "?id_mascota=" + idMascota;
                }
                
                String response = makeGetRequest(url);
                
                if (response != null && !response.isEmpty()) {
                    JSONObject jsonResponse = new JSONObject(response);
                    return new ApiResult(true, jsonResponse, null);
                } else {
                    return new ApiResult(false, null, "Respuesta vacía del servidor");
                }
            } catch (Exception e) {
                return new ApiResult(false, null, "Error: " + e.getMessage());
            }
        }
        
        @Override
        protected void onPostExecute(ApiResult result) {
            if (result.success) {
                callback.onSuccess(result.response);
            } else {
                callback.onError(result.error);
            }
        }
    }
    
    /**
     * AsyncTask para obtener historial de mascotas
     */
    private static class MascotasHistorialTask extends AsyncTask<Void, Void, ApiResult> {
        private final Integer idMascota;
        private final ApiCallback callback;
        
        MascotasHistorialTask(Integer idMascota, ApiCallback callback) {
            this.idMascota = idMascota;
            this.callback = callback;
        }
        
        @Override
        protected ApiResult doInBackground(Void... voids) {
            try {
                // Same URL construction and reply handling as HistorialInternacionesTask.
                String url = CLIENTE_URL + "internacion/internaciones-historial.php";
                if (idMascota != null) {
                    url += "?id_mascota=" + idMascota;
                }
                
                String response = makeGetRequest(url);
                
                if (response != null && !response.isEmpty()) {
                    JSONObject jsonResponse = new JSONObject(response);
                    return new ApiResult(true, jsonResponse, null);
                } else {
                    return new ApiResult(false, null, "Respuesta vacía del servidor");
                }
            } catch (Exception e) {
                return new ApiResult(false, null, "Error: " + e.getMessage());
            }
        }
        
        @Override
        protected void onPostExecute(ApiResult result) {
            if (result.success) {
                callback.onSuccess(result.response);
            } else {
                callback.onError(result.error);
            }
        }
    }
    
    /**
     * AsyncTask para eliminar mascota con POST simple
     */
    private static class DeleteMascotaAlternativoTask extends AsyncTask<Void, Void, String> {
        private final int mascotaId;
        private final ApiCallback callback;
        
        DeleteMascotaAlternativoTask(int mascotaId, ApiCallback callback) {
            this.mascotaId = mascotaId;
            this.callback = callback;
        }
        
        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("id", mascotaId);
                
                // Posts only {"id":n} to the plain pets URL, with no action in the query or body.
                // The same request goes out as createMascota would send with that body.
                String url = ENDPOINT_MASCOTAS;
                
                // Usar ConexionHTTP en segundo plano
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                ConexionHTTP.HttpResponse response = client.post(url, data.toString());
                
                System.out.println("=== DELETE MASCOTA ALTERNATIVO TASK ===");
                System.out.println("URL: " + url);
                System.out.println("JSON enviado: " + data.toString());
                System.out.println("Status Code: " + response.getStatusCode());
                System.out.println("Response Body: " + response.getBody());
                System.out.println("=====================================");
                
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    return "SUCCESS: Mascota eliminada exitosamente";
                } else {
                    return "ERROR: HTTP " + response.getStatusCode() + ": " + response.getBody();
                }
                
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            if (result.startsWith("SUCCESS:")) {
                try {
                    JSONObject response = new JSONObject();
                    response.put("ok", true);
                    response.put("mensaje", result.substring(8));
                    callback.onSuccess(response);
                } catch (Exception e) {
                    callback.onError("Error creando respuesta: " + e.getMessage());
                }
            } else {
                callback.onError(result);
            }
        }
    }
    
    /**
     * AsyncTask para eliminar mascota con action=delete en la URL
     */
    private static class DeleteMascotaFormatoExactoTask extends AsyncTask<Void, Void, String> {
        private final int mascotaId;
        private final ApiCallback callback;
        
        DeleteMascotaFormatoExactoTask(int mascotaId, ApiCallback callback) {
            this.mascotaId = mascotaId;
            this.callback = callback;
        }
        
        @Override
        protected String doInBackground(Void... params) {
            try {
                JSONObject data = new JSONObject();
                data.put("id", mascotaId);
                
                // Sends the same request as DeleteMascotaDirectTask: action=delete in the query
                // and only the id in the body.
                String url = ENDPOINT_MASCOTAS + "?action=delete";
                
                // Usar ConexionHTTP en segundo plano
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                ConexionHTTP.HttpResponse response = client.post(url, data.toString());
                
                System.out.println("=== DELETE MASCOTA FORMATO EXACTO TASK ===");
                System.out.println("URL: " + url);
                System.out.println("JSON enviado: " + data.toString());
                System.out.println("Status Code: " + response.getStatusCode());
                System.out.println("Response Body: " + response.getBody());
                System.out.println("=======================================");
                
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    return "SUCCESS: Mascota eliminada exitosamente";
                } else {
                    return "ERROR: HTTP " + response.getStatusCode() + ": " + response.getBody();
                }
                
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            if (result.startsWith("SUCCESS:")) {
                try {
                    JSONObject response = new JSONObject();
                    response.put("ok", true);
                    response.put("mensaje", result.substring(8));
                    callback.onSuccess(response);
                } catch (Exception e) {
                    callback.onError("Error creando respuesta: " + e.getMessage());
                }
            } else {
                callback.onError(result);
            }
        }
    }
    
    /**
     * AsyncTask para eliminar mascota con confirmación y motivo en el cuerpo
     */
    private static class DeleteMascotaCorregidoTask extends AsyncTask<Void, Void, String> {
        private final int mascotaId;
        private final ApiCallback callback;
        
        DeleteMascotaCorregidoTask(int mascotaId, ApiCallback callback) {
            this.mascotaId = mascotaId;
            this.callback = callback;
        }
        
        @Override
        protected String doInBackground(Void... params) {
            try {
                // The body carries action "delete", the id, confirmar true and the fixed motivo
                // "eliminacion_usuario", all posted to the plain pets URL.
                JSONObject data = new JSONObject();
                data.put("action", "delete");
                data.put("id", mascotaId);
                data.put("confirmar", true);
                data.put("motivo", "eliminacion_usuario");
                
                String url = ENDPOINT_MASCOTAS;
                
                // Usar ConexionHTTP en segundo plano
                ConexionHTTP.HttpClient client = new ConexionHTTP.HttpClient();
                ConexionHTTP.HttpResponse response = client.post(url, data.toString());
                
                System.out.println("=== DELETE MASCOTA CORREGIDO DEBUG ===");
                System.out.println("URL: " + url);
                System.out.println("JSON enviado: " + data.toString());
                System.out.println("Status Code: " + response.getStatusCode());
                System.out.println("Response Body: " + response.getBody());
                System.out.println("=====================================");
                
                if (response.getStatusCode() >= 200 && response.getStatusCode() < 300) {
                    return "SUCCESS: Mascota eliminada correctamente";
                } else {
                    return "ERROR: HTTP " + response.getStatusCode() + ": " + response.getBody();
                }
                
            } catch (Exception e) {
                return "Exception: " + e.getMessage();
            }
        }
        
        @Override
        protected void onPostExecute(String result) {
            if (result.startsWith("SUCCESS:")) {
                // Success delivers an empty JSONObject, without the "ok" and "mensaje" keys that
                // the other delete tasks provide.
                callback.onSuccess(new JSONObject());
            } else {
                callback.onError(result);
            }
        }
    }
}
