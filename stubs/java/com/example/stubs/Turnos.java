// Stand-in for the veterinary clinic's API server, written for the app's tests and local runs:
// appointments, ratings, reviews and contact messages.
package com.example.stubs;

import static com.example.stubs.ApiServer.i;
import static com.example.stubs.ApiServer.ok;
import static com.example.stubs.ApiServer.s;

import com.example.stubs.ApiServer.Fail;
import com.example.stubs.ApiServer.Req;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The home screen's appointments, ratings, reviews and contact form. */
final class Turnos {
    private final ApiServer db;

    Turnos(ApiServer db) {
        this.db = db;
        db.on("cliente/turnos/turnos-pendientes.php", true, r -> lista(r, true));
        db.on("cliente/turnos/turnos-atendidos.php", true, r -> lista(r, false));
        db.on("cliente/turnos/turnos-cancelar.php", true, this::cancelar);
        db.on("cliente/feedback/feedback.php", true, this::feedback);
        db.on("cliente/feedback/testimonios.php", true, this::testimonios);
        db.on("cliente/feedback/comentarios.php", true, this::comentario);
    }

    /** The client's appointments in that state, of pets still registered. */
    private List<JsonObject> turnosDe(int cliente, String estado) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : db.t("turnos")) {
            if (s(t, "estado").equals(estado) && db.mascotaDe(cliente, i(t, "id_mascota")) != null) {
                out.add(t);
            }
        }
        out.sort(Comparator.comparing(t -> s(t, "fecha") + " " + s(t, "hora")));
        return out;
    }

    private boolean calificado(JsonObject turno) {
        for (JsonObject c : db.t("calificaciones")) {
            if (i(c, "id_turno") == i(turno, "id")) {
                return true;
            }
        }
        return false;
    }

    /** GET: pending appointments, soonest first; or attended ones not declined for rating, latest first. */
    private JsonObject lista(Req r, boolean pendientes) {
        List<JsonObject> turnos = new ArrayList<>();
        for (JsonObject t : turnosDe(r.cliente, pendientes ? "pendiente" : "atendido")) {
            if (!pendientes && ApiServer.b(t, "no_calificar")) {
                continue;
            }
            JsonObject m = db.byId("mascotas", i(t, "id_mascota"));
            JsonObject servicio = db.byId("servicios", i(t, "id_servicio"));
            JsonObject o = new JsonObject();
            o.add("id", t.get("id"));
            o.add("id_mascota", t.get("id_mascota"));
            o.addProperty("nombre_mascota", s(m, "nombre"));
            o.addProperty("especie", s(m, "especie"));
            o.addProperty("raza", s(m, "raza"));
            o.addProperty("url_foto", s(m, "url_foto"));
            o.addProperty(pendientes ? "fecha" : "fecha_turno", ApiServer.dmy(s(t, "fecha")));
            o.addProperty(pendientes ? "hora" : "hora_turno", s(t, "hora"));
            o.addProperty("servicio", servicio == null ? "" : s(servicio, "nombre"));
            o.addProperty("veterinario", ApiServer.nombreCompleto(db.byId("veterinarios", i(t, "id_veterinario"))));
            o.addProperty("sucursal", s(db.byId("sucursales", i(t, "id_sucursal")), "nombre"));
            o.addProperty("precio", servicio == null ? "" : ApiServer.dinero(ApiServer.d(servicio, "precio")));
            if (!pendientes) {
                o.addProperty("ya_calificado", calificado(t));
            }
            turnos.add(o);
        }
        if (!pendientes) {
            java.util.Collections.reverse(turnos);
        }
        JsonObject out = ok(null);
        out.add("turnos", ApiServer.array(turnos));
        return out;
    }

    /** The client's appointment by the id in field or parameter "id_turno", else a failure with that status. */
    private JsonObject turnoPropio(Req r, JsonObject b, int status) {
        int id = i(b, "id_turno") > 0 ? i(b, "id_turno") : r.q("id_turno");
        JsonObject t = db.byId("turnos", id);
        if (t == null || db.mascotaDe(r.cliente, i(t, "id_mascota")) == null) {
            throw new Fail(status, "Turno no encontrado");
        }
        return t;
    }

    /** POST {id_turno}: a pending appointment becomes cancelled. */
    private JsonObject cancelar(Req r) {
        JsonObject t = turnoPropio(r, r.json(), 200);
        if (!s(t, "estado").equals("pendiente")) {
            throw new Fail(200, "Solo se pueden cancelar turnos pendientes");
        }
        t.addProperty("estado", "cancelado");
        return ok("Turno cancelado exitosamente");
    }

    /**
     * POST {id_turno, rating 1..5, comentarios} rates an attended appointment; {id_turno,
     * no_calificar:1} declines to. The screen takes any 200 as done, so failures answer 4xx.
     */
    private JsonObject feedback(Req r) {
        JsonObject b = r.json();
        JsonObject t = turnoPropio(r, b, 404);
        if (!s(t, "estado").equals("atendido")) {
            throw new Fail(409, "Solo se pueden calificar turnos atendidos");
        }
        if (calificado(t)) {
            throw new Fail(409, "El turno ya fue calificado");
        }
        if (ApiServer.b(b, "no_calificar")) {
            t.addProperty("no_calificar", true);
            return ok("Gracias por tu respuesta");
        }
        int rating = i(b, "rating");
        if (rating < 1 || rating > 5) {
            throw new Fail(400, "La calificación debe ser de 1 a 5 estrellas");
        }
        JsonObject c = new JsonObject();
        c.addProperty("id_cliente", r.cliente);
        c.add("id_turno", t.get("id"));
        c.addProperty("rating", rating);
        c.addProperty("comentario", s(b, "comentarios").trim());
        c.addProperty("fecha", ApiServer.ahora());
        db.insert("calificaciones", c);
        return ok("¡Gracias por tu calificación!");
    }

    /** GET: the latest six ratings that carry a comment, from every client. */
    private JsonObject testimonios(Req r) {
        List<JsonObject> con = new ArrayList<>();
        for (JsonObject c : db.t("calificaciones")) {
            if (!s(c, "comentario").isEmpty()) {
                con.add(c);
            }
        }
        con.sort(Comparator.comparing((JsonObject c) -> s(c, "fecha")).thenComparing(c -> i(c, "id")).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : con.subList(0, Math.min(6, con.size()))) {
            JsonObject autor = db.byId("clientes", i(c, "id_cliente"));
            String apellido = s(autor, "apellido");
            JsonObject o = new JsonObject();
            o.addProperty("nombre", (s(autor, "nombre") + (apellido.isEmpty() ? "" : " " + apellido.charAt(0) + ".")).trim());
            o.addProperty("comentario", s(c, "comentario"));
            o.addProperty("rating", i(c, "rating"));
            o.addProperty("fecha", ApiServer.dmy(s(c, "fecha")));
            out.add(o);
        }
        JsonObject res = ok(null);
        res.add("comentarios", ApiServer.array(out));
        return res;
    }

    /** POST {mensaje, tipo}: a contact message, kept; the screen judges by the status alone. */
    private JsonObject comentario(Req r) {
        JsonObject b = r.json();
        String mensaje = s(b, "mensaje").trim();
        if (mensaje.length() < 10 || mensaje.length() > 1000) {
            throw new Fail(400, "El mensaje debe tener entre 10 y 1000 caracteres");
        }
        JsonObject c = new JsonObject();
        c.addProperty("id_cliente", r.cliente);
        c.addProperty("tipo", s(b, "tipo").isEmpty() ? "contacto" : s(b, "tipo"));
        c.addProperty("mensaje", mensaje);
        c.addProperty("fecha", ApiServer.ahora());
        db.insert("comentarios", c);
        return ok("Mensaje enviado. ¡Gracias por contactarnos!");
    }
}
