/*
 * Wraps HttpURLConnection in a small blocking client that sends GET, POST, PUT, DELETE and
 * multipart POST requests and returns the status code and body together as one immutable result.
 * HttpConfig supplies the timeouts and Content-Type that each request reads while it is being
 * built. HttpClient opens a new connection per call, adds the shared headers, writes any body,
 * then reads either the success stream or the error stream line by line into a string. One static
 * CookieManager is installed as the process-wide default cookie handler when HttpClient is first
 * loaded, so cookies set by one response go out with later requests from any instance. Exceptions
 * raised during a request are caught and come back as status -1 with a message in the body instead
 * of reaching the caller.
 */
package com.example.myapplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own; it only groups the three nested static classes and the legacy helper
 * at the end.
 */
public class ConexionHTTP {

    /**
     * Cliente HTTP centralizado
     */
    public static class HttpClient {

        // Cookie Manager estático para mantener sesiones
        private static CookieManager cookieManager = new CookieManager();

        static {
            // Se ejecuta automáticamente cuando la clase es cargada
            CookieHandler.setDefault(cookieManager);
        }

        /**
         * Returns the same instance that the static block installed as the default handler, so
         * callers see the cookies stored for every HttpClient in the process.
         */
        public static CookieManager getCookieManager() {
            return cookieManager;
        }
        /**
         * Read again on every request, so changing a shared HttpConfig through its setters after
         * construction affects later calls.
         */
        private final HttpConfig config;

        /**
         * Uses the defaults of a fresh HttpConfig: 5000 ms to connect, 10000 ms to read, and
         * application/json as the Content-Type.
         */
        public HttpClient() {
            this.config = new HttpConfig();
        }

        /**
         * The config is not checked; with null, each request fails at its first config getter
         * inside the try and returns status -1.
         */
        public HttpClient(HttpConfig config) {
            this.config = config;
        }

        /**
         * Agregar headers comunes a TODAS las peticiones
         */
        private void addCustomHeaders(HttpURLConnection conexion) {
            // 1. Identificación de la app
            conexion.setRequestProperty("User-Agent", "VeterinariaApp-Android/1.0");

            // 2. Especificar qué tipo de respuesta esperamos
            conexion.setRequestProperty("Accept", "application/json");

            // 3. Pedir respuestas sin caché
            conexion.setRequestProperty("Cache-Control", "no-cache");
        }

        /**
         * Registrar las cookies recibidas en la respuesta
         */
        private void handleResponseCookies(HttpURLConnection conexion) {
            // Any failure while reading headers is only printed, so cookie logging can never
            // change the response returned to the caller.
            try {
                // Leer cookies del response header
                List<String> cookies = conexion.getHeaderFields().get("Set-Cookie");
                // The list is null when the response carried no Set-Cookie header.
                if (cookies != null) {
                    for (String cookie : cookies) {
                        // Storage is done by the default CookieHandler while the connection
                        // processes the response headers; this loop only prints what arrived.
                        System.out.println("Cookie recibida: " + cookie);
                        // Las cookies se guardan automáticamente en CookieManager
                    }
                }
            } catch (Exception e) {
                System.out.println("Error manejando cookies: " + e.getMessage());
            }
        }

        /**
         * getErrorStream returns null when the server sent no body; the body is then empty and the
         * real status code is kept.
         */
        private static InputStream cuerpoDeError(HttpURLConnection conexion) {
            InputStream error = conexion.getErrorStream();
            return error != null ? error : new ByteArrayInputStream(new byte[0]);
        }

        /**
         * POST con try-with-resources y manejo de errores
         */
        public HttpResponse post(String urlString, String data) {
            StringBuilder respuesta = new StringBuilder();
            int codigoRespuesta;

            // Every exception from URL parsing to reading the body ends in the outer catch, which
            // turns the call into status -1.
            try {
                URL direccion = new URL(urlString);
                HttpURLConnection conexion = (HttpURLConnection) direccion.openConnection();

                // Configuración
                conexion.setRequestMethod("POST");
                // Taken from the config, so the same client can send JSON or form data depending
                // on its HttpConfig.
                conexion.setRequestProperty("Content-Type", config.getContentType());
                conexion.setConnectTimeout(config.getTimeoutConnection());
                conexion.setReadTimeout(config.getTimeoutRead());
                // Required before getOutputStream; without it the connection refuses to open a
                // request body.
                conexion.setDoOutput(true);

                // Agregar headers que siempre queremos
                addCustomHeaders(conexion);

                // Escribir datos usando try-with-resources
                try (OutputStream os = conexion.getOutputStream()) {
                    // A null data string throws here and the request is reported as status -1
                    // without having been sent.
                    os.write(data.getBytes());
                    os.flush();
                }

                // Obtener código de respuesta
                codigoRespuesta = conexion.getResponseCode();

                // Leer respuesta
                if (codigoRespuesta >= 200 && codigoRespuesta < 300) {
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(conexion.getInputStream()))) {
                        String linea;
                        // readLine strips line terminators, so a body of "{" newline "}" is
                        // returned as "{}".
                        while ((linea = br.readLine()) != null) {
                            respuesta.append(linea);
                        }
                    }
                } else {
                    // getErrorStream returns null when the server sent no error body; the
                    // InputStreamReader constructor then throws, and the catch below sets the body
                    // to, for example, "Error HTTP: 404" while keeping the real code.
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(conexion.getErrorStream()))) {
                        String linea;
                        while ((linea = br.readLine()) != null) {
                            respuesta.append(linea);
                        }
                    } catch (Exception e) {
                        respuesta.append("Error HTTP: ").append(codigoRespuesta);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                respuesta.append("Error de conexión: ").append(e.getMessage());
                // -1 lies outside 200–299, so HttpResponse.isSuccess reports false for connection
                // failures.
                codigoRespuesta = -1;
            }

            return new HttpResponse(codigoRespuesta, respuesta.toString());
        }

        /**
         * POST Multipart con debugging
         */
        public HttpResponse postMultipart(String urlString, Map<String, String> fields,
                                          String fileFieldName, String filename,
                                          String mimeType, byte[] fileBytes) {

            // Writes every argument, including the full field map, to standard output before any
            // network work.
            System.out.println("📤 === POST MULTIPART DEBUG ===");
            System.out.println("🌐 URL: " + urlString);
            System.out.println("📝 Fields: " + (fields != null ? fields.toString() : "null"));
            System.out.println("📁 File field: " + fileFieldName);
            System.out.println("📄 Filename: " + filename);
            System.out.println("🎭 MIME: " + mimeType);
            System.out.println("📦 File bytes: " + (fileBytes != null ? fileBytes.length + " bytes" : "null"));

            // The boundary changes every millisecond; if currentTimeMillis returns 123, each part
            // opens with "------VetAppBoundary123" and the body ends with
            // "------VetAppBoundary123--".
            String boundary = "----VetAppBoundary" + System.currentTimeMillis();
            String lineEnd = "\r\n";
            String twoHyphens = "--";

            StringBuilder respuesta = new StringBuilder();
            int codigoRespuesta;

            try {
                System.out.println("🔗 Creando conexión...");
                URL url = new URL(urlString);
                HttpURLConnection conexion = (HttpURLConnection) url.openConnection();

                conexion.setRequestMethod("POST");
                conexion.setDoInput(true);
                conexion.setDoOutput(true);
                conexion.setUseCaches(false);
                conexion.setConnectTimeout(config.getTimeoutConnection());
                conexion.setReadTimeout(config.getTimeoutRead());

                // The boundary must appear in this header exactly as it is written between parts,
                // or the server cannot split the body.
                conexion.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                // IMPORTANTE: Agregar headers personalizados
                addCustomHeaders(conexion);

                System.out.println("📤 Enviando datos...");

                // DataOutputStream.writeBytes writes only the low eight bits of each char, so the
                // header lines go out one byte per character, while field values and file bytes
                // are written as raw byte arrays.
                try (DataOutputStream dos = new DataOutputStream(conexion.getOutputStream())) {
                    // Escribir campos de texto
                    if (fields != null) {
                        // Each entry becomes a separate text part in the map's iteration order; a
                        // null value throws and ends the call as status -1.
                        for (Map.Entry<String, String> entry : fields.entrySet()) {
                            dos.writeBytes(twoHyphens + boundary + lineEnd);
                            dos.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + lineEnd);
                            dos.writeBytes("Content-Type: text/plain; charset=UTF-8" + lineEnd);
                            dos.writeBytes(lineEnd);
                            dos.write(entry.getValue().getBytes("UTF-8"));
                            dos.writeBytes(lineEnd);
                        }
                    }

                    // Escribir archivo
                    if (fileBytes != null && fileBytes.length > 0) {
                        dos.writeBytes(twoHyphens + boundary + lineEnd);
                        dos.writeBytes("Content-Disposition: form-data; name=\"" + fileFieldName +
                                "\"; filename=\"" + filename + "\"" + lineEnd);
                        // Falls back to application/octet-stream when no MIME type is given.
                        dos.writeBytes("Content-Type: " + (mimeType != null ? mimeType : "application/octet-stream") + lineEnd);
                        dos.writeBytes(lineEnd);
                        dos.write(fileBytes);
                        dos.writeBytes(lineEnd);
                    }

                    // The closing delimiter has two hyphens after the boundary; without it the
                    // server treats the body as truncated.
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    dos.flush();
                }

                System.out.println("📥 Leyendo respuesta...");

                // Leer respuesta
                codigoRespuesta = conexion.getResponseCode();

                BufferedReader reader;
                // Any 2xx counts as success here, as in post and get.
                if (codigoRespuesta >= 200 && codigoRespuesta < 300) {
                    reader = new BufferedReader(new InputStreamReader(conexion.getInputStream()));
                } else {
                    // Unlike post and get, a missing error body here yields an empty string
                    // together with the real status code.
                    reader = new BufferedReader(new InputStreamReader(cuerpoDeError(conexion)));
                }

                String linea;
                while ((linea = reader.readLine()) != null) {
                    respuesta.append(linea);
                }
                reader.close();

                // Manejar cookies si las hay
                handleResponseCookies(conexion);

                System.out.println("✅ Multipart completado - Status: " + codigoRespuesta);

            } catch (Exception e) {
                System.out.println("❌ Error en multipart: " + e.getMessage());
                e.printStackTrace();
                respuesta.append("Error de conexión: ").append(e.getMessage());
                codigoRespuesta = -1;
            }

            System.out.println("📋 Respuesta final: " + respuesta.toString());
            System.out.println("===============================");

            return new HttpResponse(codigoRespuesta, respuesta.toString());
        }

        /**
         * GET
         */
        public HttpResponse get(String urlString) {
            StringBuilder respuesta = new StringBuilder();
            int codigoRespuesta;

            try {
                System.out.println("🔗 === HTTP GET REQUEST ===");
                System.out.println("📍 URL: " + urlString);
                // Only prints whether the URL has a query string or an id parameter; the request
                // is the same either way.
                System.out.println("🔍 ¿Contiene parámetros? " + urlString.contains("?"));
                System.out.println("🔍 ¿Contiene id? " + urlString.contains("id="));
                System.out.println("==========================");

                URL direccion = new URL(urlString);
                HttpURLConnection conexion = (HttpURLConnection) direccion.openConnection();
                conexion.setRequestMethod("GET");
                conexion.setConnectTimeout(config.getTimeoutConnection());
                conexion.setReadTimeout(config.getTimeoutRead());

                // GET writes no body, so neither Content-Type nor setDoOutput is set here.
                addCustomHeaders(conexion);

                codigoRespuesta = conexion.getResponseCode();

                System.out.println("📡 === HTTP RESPONSE ===");
                System.out.println("🔢 Status Code: " + codigoRespuesta);
                System.out.println("========================");

                if (codigoRespuesta >= 200 && codigoRespuesta < 300) {
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(conexion.getInputStream()))) {
                        String linea;
                        while ((linea = br.readLine()) != null) {
                            respuesta.append(linea);
                        }
                    }
                } else {
                    // Same null error-stream path as in post: the body becomes "Error HTTP: " plus
                    // the code.
                    try (BufferedReader br = new BufferedReader(
                            new InputStreamReader(conexion.getErrorStream()))) {
                        String linea;
                        while ((linea = br.readLine()) != null) {
                            respuesta.append(linea);
                        }
                    } catch (Exception e) {
                        respuesta.append("Error HTTP: ").append(codigoRespuesta);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                respuesta.append("Error de conexión: ").append(e.getMessage());
                codigoRespuesta = -1;
            }

            return new HttpResponse(codigoRespuesta, respuesta.toString());
        }

        /**
         * DELETE
         */
        public HttpResponse delete(String urlString, String data) {
            StringBuilder respuesta = new StringBuilder();
            int codigoRespuesta;

            try {
                URL direccion = new URL(urlString);
                HttpURLConnection conexion = (HttpURLConnection) direccion.openConnection();
                // The DELETE request also carries a body, so setDoOutput and a Content-Type are
                // set just as for POST.
                conexion.setRequestMethod("DELETE");
                conexion.setRequestProperty("Content-Type", config.getContentType());
                conexion.setConnectTimeout(config.getTimeoutConnection());
                conexion.setReadTimeout(config.getTimeoutRead());
                conexion.setDoOutput(true);

                addCustomHeaders(conexion);

                try (OutputStream os = conexion.getOutputStream()) {
                    os.write(data.getBytes());
                    os.flush();
                }

                codigoRespuesta = conexion.getResponseCode();

                BufferedReader reader;
                if (codigoRespuesta >= 200 && codigoRespuesta < 300) {
                    reader = new BufferedReader(new InputStreamReader(conexion.getInputStream()));
                } else {
                    // A missing error body gives an empty string with the real code, as in
                    // postMultipart.
                    reader = new BufferedReader(new InputStreamReader(cuerpoDeError(conexion)));
                }

                String linea;
                while ((linea = reader.readLine()) != null) {
                    respuesta.append(linea);
                }
                reader.close();

                // Cookies are printed only once the body has been consumed; a failure before this
                // line skips the printing.
                handleResponseCookies(conexion);

            } catch (Exception e) {
                e.printStackTrace();
                respuesta.append("Error de conexión: ").append(e.getMessage());
                codigoRespuesta = -1;
            }

            return new HttpResponse(codigoRespuesta, respuesta.toString());
        }

        /**
         * PUT para actualizar recursos
         */
        public HttpResponse put(String urlString, String data) {
            StringBuilder respuesta = new StringBuilder();
            int codigoRespuesta;

            try {
                URL direccion = new URL(urlString);
                HttpURLConnection conexion = (HttpURLConnection) direccion.openConnection();
                conexion.setRequestMethod("PUT");
                conexion.setRequestProperty("Content-Type", config.getContentType());
                conexion.setConnectTimeout(config.getTimeoutConnection());
                conexion.setReadTimeout(config.getTimeoutRead());
                conexion.setDoOutput(true);

                addCustomHeaders(conexion);

                try (OutputStream os = conexion.getOutputStream()) {
                    // Encodes the body explicitly as UTF-8 before writing it.
                    byte[] input = data.getBytes("utf-8");
                    os.write(input, 0, input.length);
                }

                codigoRespuesta = conexion.getResponseCode();

                BufferedReader reader;
                if (codigoRespuesta >= 200 && codigoRespuesta < 300) {
                    reader = new BufferedReader(new InputStreamReader(conexion.getInputStream()));
                } else {
                    reader = new BufferedReader(new InputStreamReader(cuerpoDeError(conexion)));
                }

                String linea;
                while ((linea = reader.readLine()) != null) {
                    respuesta.append(linea);
                }
                reader.close();

                handleResponseCookies(conexion);

            } catch (Exception e) {
                e.printStackTrace();
                respuesta.append("Error de conexión: ").append(e.getMessage());
                codigoRespuesta = -1;
            }

            return new HttpResponse(codigoRespuesta, respuesta.toString());
        }
    }

    /**
     * Configuración HTTP con setters encadenables
     */
    public static class HttpConfig {
        /**
         * Milliseconds, passed to setConnectTimeout; HttpURLConnection treats 0 as no timeout and
         * rejects negative values, and that rejection reaches the caller as status -1.
         */
        private int timeoutConnection = 5000;
        /**
         * Milliseconds of silence allowed while waiting for response data, passed to
         * setReadTimeout with the same 0 and negative rules.
         */
        private int timeoutRead = 10000;
        private String contentType = "application/json";

        /**
         * Each setter returns this, so settings chain, as in new
         * HttpConfig().setTimeoutRead(30000).setContentType("text/plain"); no value is validated.
         */
        public HttpConfig setTimeoutConnection(int timeout) {
            this.timeoutConnection = timeout;
            return this;
        }

        public HttpConfig setTimeoutRead(int timeout) {
            this.timeoutRead = timeout;
            return this;
        }

        public HttpConfig setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        // Getters
        public int getTimeoutConnection() { return timeoutConnection; }
        public int getTimeoutRead() { return timeoutRead; }
        public String getContentType() { return contentType; }
    }

    /**
     * Respuesta HTTP estructurada
     */
    public static class HttpResponse {
        private final int statusCode;
        private final String body;
        private final boolean isSuccess;

        public HttpResponse(int statusCode, String body) {
            this.statusCode = statusCode;
            this.body = body;
            // Computed once from the code: 201 gives true, while 302, 404 and the client's own -1
            // give false.
            this.isSuccess = statusCode >= 200 && statusCode < 300;
        }

        public int getStatusCode() { return statusCode; }
        public String getBody() { return body; }
        public boolean isSuccess() { return isSuccess; }
    }

    /**
     * Sends through a fresh default client and returns only the body, so the caller cannot tell a
     * server reply from an "Error de conexión: " message.
     */
    @Deprecated
    public static String enviarPost(String url, String parametros) {
        HttpClient client = new HttpClient();
        HttpResponse response = client.post(url, parametros);
        return response.getBody();
    }
}
