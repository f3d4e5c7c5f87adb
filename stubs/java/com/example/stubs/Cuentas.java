// Stand-in for the veterinary clinic's API server, written for the app's tests and local runs:
// client accounts, the session, the profile and the client's pets.
package com.example.stubs;

import static com.example.stubs.ApiServer.i;
import static com.example.stubs.ApiServer.ok;
import static com.example.stubs.ApiServer.s;

import com.example.stubs.ApiServer.Fail;
import com.example.stubs.ApiServer.Req;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Accounts, session, profile, pets and pet photos. */
final class Cuentas {
    private final ApiServer db;

    Cuentas(ApiServer db) {
        this.db = db;
        db.on("autenticacion.php", false, this::registrar);
        db.on("iniciar_sesion.php", false, this::iniciarSesion);
        db.on("cerrar_sesion.php", false, this::cerrarSesion);
        db.on("cliente/auth/perfil-datos.php", true, this::perfilDatos);
        db.on("cliente/auth/editar-perfil.php", true, this::editarPerfil);
        db.on("cliente/auth/cambiar-contrasena.php", true, this::cambiarContrasena);
        db.on("cliente/mascotas/mascotas.php", true, this::mascotas);
        db.on("cliente/mascotas/subir-imagen.php", true, this::subirImagen);
    }

    // ---- accounts ----

    private static final String[] CAMPOS_REGISTRO = {"nombre", "apellido", "dni", "email", "contrasena", "telefono", "direccion"};

    /** POST ?action=register: 201 with the new id, 400 for missing or invalid data, 409 for an email or DNI already registered. */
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
        r.status = 201;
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

    // ---- profile ----

    private static JsonObject perfil(JsonObject c) {
        JsonObject p = new JsonObject();
        for (String campo : new String[] {"id", "nombre", "apellido", "dni", "email", "telefono", "direccion"}) {
            p.add(campo, c.get(campo));
        }
        return p;
    }

    /** GET: the client's data under "cliente". */
    private JsonObject perfilDatos(Req r) {
        JsonObject out = ok(null);
        out.add("cliente", perfil(db.byId("clientes", r.cliente)));
        return out;
    }

    /** POST {nombre, apellido, email, telefono, direccion}; the DNI does not change. */
    private JsonObject editarPerfil(Req r) {
        JsonObject b = r.json();
        JsonObject c = db.byId("clientes", r.cliente);
        String email = s(b, "email").trim().toLowerCase(Locale.ROOT);
        if (s(b, "nombre").trim().isEmpty() || s(b, "apellido").trim().isEmpty() || email.isEmpty()) {
            throw new Fail(200, "Nombre, apellido y email son obligatorios");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(200, "Formato de email inválido");
        }
        for (JsonObject otro : db.t("clientes")) {
            if (otro != c && s(otro, "email").equalsIgnoreCase(email)) {
                throw new Fail(200, "El email ya está registrado por otro cliente");
            }
        }
        for (String campo : new String[] {"nombre", "apellido", "telefono", "direccion"}) {
            if (b.has(campo)) {
                c.addProperty(campo, s(b, campo).trim());
            }
        }
        c.addProperty("email", email);
        JsonObject out = ok("Perfil actualizado correctamente");
        out.add("cliente", perfil(c));
        return out;
    }

    /** POST {contrasena_actual, nueva_contrasena, confirmar_contrasena}. */
    private JsonObject cambiarContrasena(Req r) {
        JsonObject b = r.json();
        JsonObject c = db.byId("clientes", r.cliente);
        String nueva = s(b, "nueva_contrasena");
        if (!s(c, "hash").equals(ApiServer.hash(s(b, "contrasena_actual")))) {
            throw new Fail(200, "La contraseña actual es incorrecta");
        }
        if (nueva.trim().length() < 6) {
            throw new Fail(200, "La nueva contraseña debe tener al menos 6 caracteres");
        }
        if (!nueva.equals(s(b, "confirmar_contrasena"))) {
            throw new Fail(200, "Las contraseñas no coinciden");
        }
        c.addProperty("hash", ApiServer.hash(nueva));
        return ok("Contraseña cambiada exitosamente");
    }

    // ---- pets ----

    /** A pet as the screens read it, with its age in words. */
    static JsonObject mascota(JsonObject m) {
        JsonObject o = new JsonObject();
        for (String campo : new String[] {"id", "nombre", "especie", "raza", "sexo", "peso", "fecha_nacimiento", "observaciones", "url_foto"}) {
            o.addProperty(campo, s(m, campo));
        }
        o.add("id", m.get("id"));
        o.add("peso", m.get("peso"));
        LocalDate nacimiento = ApiServer.fecha(s(m, "fecha_nacimiento"));
        String edad = "";
        if (nacimiento != null) {
            Period p = Period.between(nacimiento, LocalDate.now());
            edad = p.getYears() > 0 ? p.getYears() + (p.getYears() == 1 ? " año" : " años")
                    : p.getMonths() + (p.getMonths() == 1 ? " mes" : " meses");
        }
        o.addProperty("edad", edad);
        return o;
    }

    /**
     * GET lists the client's pets; POST {"action":"create",...} adds one; POST ?id=N (or action
     * "update") edits one; DELETE {"id"} (or action "delete") removes one. Writes answer an error
     * status on failure: the app judges them by the status alone.
     */
    private JsonObject mascotas(Req r) {
        if ("GET".equals(r.method)) {
            List<JsonObject> lista = new ArrayList<>();
            for (JsonObject m : db.mascotasDe(r.cliente)) {
                lista.add(mascota(m));
            }
            JsonObject out = ok(null);
            out.add("mascotas", ApiServer.array(lista));
            return out;
        }
        JsonObject b = r.json();
        String action = r.query.getOrDefault("action", s(b, "action"));
        int id = r.q("id") > 0 ? r.q("id") : i(b, "id");
        if ("DELETE".equals(r.method) || "delete".equals(action)) {
            JsonObject m = propia(r, id);
            db.t("mascotas").remove(m);
            return ok("Mascota " + s(m, "nombre") + " eliminada correctamente");
        }
        if (id > 0 || "update".equals(action)) {
            JsonObject m = propia(r, id);
            aplicarDatos(m, b, false);
            JsonObject out = ok("Mascota actualizada correctamente");
            out.add("mascota", mascota(m));
            return out;
        }
        JsonObject m = new JsonObject();
        m.addProperty("id_cliente", r.cliente);
        m.addProperty("url_foto", "");
        aplicarDatos(m, b, true);
        db.insert("mascotas", m);
        JsonObject out = ok("Mascota registrada exitosamente");
        out.addProperty("id", i(m, "id"));
        out.add("mascota", mascota(m));
        return out;
    }

    private JsonObject propia(Req r, int id) {
        JsonObject m = db.mascotaDe(r.cliente, id);
        if (m == null) {
            throw new Fail(404, "Mascota no encontrada");
        }
        return m;
    }

    /** Copies the pet's fields from the request, once all are valid; a weight of "0" on an edit keeps the old one. */
    private static void aplicarDatos(JsonObject m, JsonObject b, boolean nueva) {
        JsonObject n = m.deepCopy();
        for (String campo : new String[] {"nombre", "especie", "raza", "sexo", "observaciones"}) {
            if (b.has(campo)) {
                n.addProperty(campo, s(b, campo).trim());
            }
        }
        if (s(n, "nombre").isEmpty()) {
            throw new Fail(400, "El nombre es obligatorio");
        }
        if (s(n, "especie").isEmpty()) {
            throw new Fail(400, "La especie es obligatoria");
        }
        String fecha = s(b, "fecha_nacimiento").trim();
        if (!fecha.isEmpty()) {
            LocalDate d = ApiServer.fecha(fecha);
            if (d == null || d.isAfter(LocalDate.now())) {
                throw new Fail(400, "Fecha de nacimiento inválida");
            }
            n.addProperty("fecha_nacimiento", d.toString());
        }
        String peso = s(b, "peso").trim().replace(',', '.');
        if (!peso.isEmpty()) {
            double v;
            try {
                v = Double.parseDouble(peso);
            } catch (NumberFormatException e) {
                throw new Fail(400, "El peso debe ser un número");
            }
            if (v > 0 && v <= 1000) {
                n.addProperty("peso", v);
            } else if (nueva || v != 0) {
                throw new Fail(400, "El peso debe estar entre 0.1 y 1000 kg");
            }
        }
        n.entrySet().forEach(e -> m.add(e.getKey(), e.getValue()));
    }

    /**
     * POST multipart: the file in part "imagen", the pet's id in a text part "id_mascota" (or
     * "mascota_id" or "id"). The photo is then served at /api/imagenes/..., and that absolute URL
     * becomes the pet's url_foto.
     */
    private JsonObject subirImagen(Req r) {
        Map<String, ApiServer.Part> parts = ApiServer.multipart(r);
        ApiServer.Part imagen = parts.get("imagen");
        if (imagen == null || imagen.data.length == 0) {
            throw new Fail(400, "No se recibió ninguna imagen");
        }
        if (!imagen.type.startsWith("image/")) {
            throw new Fail(400, "El archivo no es una imagen");
        }
        int id = 0;
        for (String campo : new String[] {"id_mascota", "mascota_id", "id"}) {
            if (id <= 0 && parts.containsKey(campo)) {
                try {
                    id = Integer.parseInt(parts.get(campo).text().trim());
                } catch (NumberFormatException ignored) {
                    // not an id
                }
            }
        }
        JsonObject m = propia(r, id);
        String url = "http://" + r.host() + "/api/imagenes/" + db.putImage("mascota-" + id, imagen.type, imagen.data);
        m.addProperty("url_foto", url);
        JsonObject out = ok("Imagen subida exitosamente");
        out.addProperty("url_foto", url);
        out.add("mascota", mascota(m));
        return out;
    }
}
