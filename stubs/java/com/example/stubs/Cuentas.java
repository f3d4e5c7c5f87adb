// Stand-in for the veterinary clinic's API server, written for the app's tests and local runs:
// client accounts, the session, the profile and the client's pets.
package com.example.stubs;

import static com.example.stubs.ApiServer.i;
import static com.example.stubs.ApiServer.ok;
import static com.example.stubs.ApiServer.s;

import com.example.stubs.ApiServer.Fail;
import com.example.stubs.ApiServer.Req;
import com.google.gson.JsonObject;

import java.util.Locale;

/** Accounts, session, profile, pets and pet photos. */
final class Cuentas {
    private final ApiServer db;

    Cuentas(ApiServer db) {
        this.db = db;
        db.on("autenticacion.php", false, this::registrar);
        db.on("iniciar_sesion.php", false, this::iniciarSesion);
        db.on("cerrar_sesion.php", false, this::cerrarSesion);
    }

    // ---- accounts ----

    private static final String[] CAMPOS_REGISTRO = {"nombre", "apellido", "dni", "email", "contrasena", "telefono", "direccion"};

    /** POST ?action=register: 400 for missing or invalid data, 409 for an email or DNI already registered. */
    private JsonObject registrar(Req r) {
        if (!"register".equals(r.query.get("action"))) {
            throw new Fail(400, "Acción no válida");
        }
        JsonObject b = r.json();
        for (String campo : CAMPOS_REGISTRO) {
            if (s(b, campo).trim().isEmpty()) {
                throw new Fail(400, "Faltan datos obligatorios: " + campo);
            }
        }
        String email = s(b, "email").trim().toLowerCase(Locale.ROOT);
        String dni = s(b, "dni").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(400, "Formato de email inválido");
        }
        if (!dni.matches("\\d{7,8}")) {
            throw new Fail(400, "El DNI debe tener 7 u 8 números");
        }
        if (s(b, "contrasena").trim().length() < 6) {
            throw new Fail(400, "La contraseña debe tener al menos 6 caracteres");
        }
        for (JsonObject c : db.t("clientes")) {
            if (s(c, "email").equalsIgnoreCase(email) || s(c, "dni").equals(dni)) {
                throw new Fail(409, "El email o DNI ya están registrados");
            }
        }
        JsonObject c = new JsonObject();
        for (String campo : CAMPOS_REGISTRO) {
            c.addProperty(campo, s(b, campo).trim());
        }
        c.addProperty("email", email);
        c.addProperty("hash", ApiServer.hash(s(b, "contrasena").trim()));
        c.remove("contrasena");
        db.insert("clientes", c);
        JsonObject out = ok("Registro exitoso. ¡Bienvenido/a, " + s(c, "nombre") + "!");
        out.addProperty("id", i(c, "id"));
        return out;
    }

    /** POST {email, contrasena}: exito, mensaje, tipo_usuario and the session cookie. A GET is a probe. */
    private JsonObject iniciarSesion(Req r) {
        if ("GET".equals(r.method)) {
            return ok("API de la veterinaria disponible");
        }
        JsonObject b = r.json();
        String email = s(b, "email").trim();
        String contrasena = s(b, "contrasena");
        if (email.isEmpty() || contrasena.isEmpty()) {
            throw new Fail(200, "Complete todos los campos");
        }
        for (JsonObject c : db.t("clientes")) {
            if (s(c, "email").equalsIgnoreCase(email) && s(c, "hash").equals(ApiServer.hash(contrasena))) {
                r.setCookie = ApiServer.COOKIE + "=" + db.newSession(i(c, "id")) + "; Path=/; HttpOnly";
                JsonObject out = ok("¡Bienvenido/a, " + s(c, "nombre") + "!");
                out.addProperty("tipo_usuario", "cliente");
                out.addProperty("nombre", s(c, "nombre"));
                return out;
            }
        }
        throw new Fail(200, "Email o contraseña incorrectos");
    }

    /** Ends the session, if any, and drops the cookie. */
    private JsonObject cerrarSesion(Req r) {
        db.endSession(r.cookie());
        r.setCookie = ApiServer.COOKIE + "=; Path=/; Max-Age=0";
        return ok("Sesión cerrada");
    }
}
