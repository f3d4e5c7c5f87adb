// Stand-in for the veterinary clinic's API server, written for the app's tests and local runs:
// the pets' vaccines, hospitalisations and prescriptions.
package com.example.stubs;

import static com.example.stubs.ApiServer.i;
import static com.example.stubs.ApiServer.ok;
import static com.example.stubs.ApiServer.s;

import com.example.stubs.ApiServer.Fail;
import com.example.stubs.ApiServer.Req;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Vaccines, hospitalisations and emergencies, prescriptions: the records of the client's pets. */
final class Historial {
    private final ApiServer db;

    Historial(ApiServer db) {
        this.db = db;
        db.on("cliente/historial/vacunas.php", true, this::vacunas);
        db.on("cliente/internacion/internaciones.php", true, this::internacionesActivas);
        db.on("cliente/internacion/internaciones-historial.php", true, this::historialInternaciones);
        db.on("cliente/historial/recetas.php", true, this::recetas);
    }

    // ---- vaccines ----

    /**
     * GET lists the client's vaccines (?action=vacunas_disponibles: the vaccine types); POST
     * {"action":"create",...} adds one; PUT (or POST ?id=N) edits one; DELETE (or
     * ?action=delete) removes one, and answers an error status on failure since the app judges
     * that by the status alone.
     */
    private JsonObject vacunas(Req r) {
        if ("GET".equals(r.method)) {
            return "vacunas_disponibles".equals(r.query.get("action")) ? tipos() : listaVacunas(r);
        }
        JsonObject b = r.json();
        String action = r.query.getOrDefault("action", s(b, "action"));
        if ("DELETE".equals(r.method) || "delete".equals(action)) {
            JsonObject v = vacunaPropia(r, b, 404);
            db.t("vacunas").remove(v);
            return ok("Vacuna eliminada correctamente");
        }
        if ("PUT".equals(r.method) || r.q("id") > 0 || "update".equals(action)) {
            return editarVacuna(r, b);
        }
        return crearVacuna(r, b);
    }

    private JsonObject tipos() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : db.t("tipos_vacuna")) {
            JsonObject o = new JsonObject();
            o.add("id", t.get("id"));
            o.addProperty("nombre", s(t, "nombre"));
            out.add(o);
        }
        JsonObject res = ok(null);
        res.add("vacunas_disponibles", ApiServer.array(out));
        return res;
    }

    /** "vencida" once the next dose's date has passed, else "por_vencer" (also with no next dose). */
    private static String estado(JsonObject v) {
        LocalDate proxima = ApiServer.fecha(s(v, "proxima_dosis"));
        return proxima != null && proxima.isBefore(LocalDate.now()) ? "vencida" : "por_vencer";
    }

    private JsonObject listaVacunas(Req r) {
        List<JsonObject> propias = new ArrayList<>();
        for (JsonObject v : db.t("vacunas")) {
            if (db.mascotaDe(r.cliente, i(v, "id_mascota")) != null) {
                propias.add(v);
            }
        }
        propias.sort(Comparator.comparing((JsonObject v) -> s(v, "fecha_aplicacion")).reversed());
        List<JsonObject> out = new ArrayList<>();
        int pendientes = 0;
        int vencidas = 0;
        for (JsonObject v : propias) {
            String estado = estado(v);
            String proxima = s(v, "proxima_dosis");
            JsonObject o = new JsonObject();
            o.add("id", v.get("id"));
            o.add("mascota_id", v.get("id_mascota"));
            o.addProperty("nombre_mascota", s(db.byId("mascotas", i(v, "id_mascota")), "nombre"));
            o.addProperty("tipo_vacuna", s(db.byId("tipos_vacuna", i(v, "id_tipo")), "nombre"));
            o.addProperty("tipo_vacuna_nombre", s(db.byId("tipos_vacuna", i(v, "id_tipo")), "nombre"));
            o.addProperty("fecha_aplicacion", s(v, "fecha_aplicacion"));
            o.addProperty("fecha_aplicacion_formateada", ApiServer.dmy(s(v, "fecha_aplicacion")));
            o.addProperty("proxima_dosis", proxima);
            o.addProperty("proxima_dosis_formateada", ApiServer.dmy(proxima));
            o.addProperty("veterinario", s(v, "veterinario"));
            o.addProperty("observaciones", s(v, "observaciones"));
            o.addProperty("estado", estado);
            o.addProperty("estado_texto", estado.equals("vencida") ? "Vencida" : proxima.isEmpty() ? "Sin próxima dosis" : "Próxima dosis pendiente");
            out.add(o);
            if (estado.equals("vencida")) {
                vencidas++;
            } else {
                pendientes++;
            }
        }
        JsonObject estadisticas = new JsonObject();
        estadisticas.addProperty("total_vacunas", out.size());
        estadisticas.addProperty("vacunas_pendientes", pendientes);
        estadisticas.addProperty("vacunas_vencidas", vencidas);
        estadisticas.addProperty("total_mascotas", db.mascotasDe(r.cliente).size());
        JsonObject res = ok(null);
        res.add("vacunas", ApiServer.array(out));
        res.add("estadisticas", estadisticas);
        return res;
    }

    private JsonObject vacunaPropia(Req r, JsonObject b, int status) {
        JsonObject v = db.byId("vacunas", i(b, "id") > 0 ? i(b, "id") : r.q("id"));
        if (v == null || db.mascotaDe(r.cliente, i(v, "id_mascota")) == null) {
            throw new Fail(status, "Vacuna no encontrada");
        }
        return v;
    }

    /** Checks the dates: applied not after today, next dose after the application. */
    private static void fechas(JsonObject v, LocalDate aplicacion, String proxima) {
        if (aplicacion == null || aplicacion.isAfter(LocalDate.now())) {
            throw new Fail(200, "Fecha de aplicación inválida");
        }
        v.addProperty("fecha_aplicacion", aplicacion.toString());
        if (!proxima.trim().isEmpty()) {
            LocalDate p = ApiServer.fecha(proxima);
            if (p == null || !p.isAfter(aplicacion)) {
                throw new Fail(200, "La próxima dosis debe ser posterior a la fecha de aplicación");
            }
            v.addProperty("proxima_dosis", p.toString());
        }
    }

    /** POST {id_mascota, tipo_vacuna (the type's name), fecha_aplicacion, proxima_dosis, observaciones}. */
    private JsonObject crearVacuna(Req r, JsonObject b) {
        if (db.mascotaDe(r.cliente, i(b, "id_mascota")) == null) {
            throw new Fail(200, "Mascota no encontrada");
        }
        JsonObject tipo = null;
        for (JsonObject t : db.t("tipos_vacuna")) {
            if (s(t, "nombre").equalsIgnoreCase(s(b, "tipo_vacuna").trim())) {
                tipo = t;
            }
        }
        if (tipo == null) {
            throw new Fail(200, "Tipo de vacuna no válido");
        }
        JsonObject v = new JsonObject();
        v.add("id_mascota", b.get("id_mascota"));
        v.add("id_tipo", tipo.get("id"));
        v.addProperty("proxima_dosis", "");
        fechas(v, ApiServer.fecha(s(b, "fecha_aplicacion")), s(b, "proxima_dosis"));
        v.addProperty("veterinario", "");
        v.addProperty("observaciones", s(b, "observaciones").trim());
        db.insert("vacunas", v);
        JsonObject res = ok("Vacuna registrada exitosamente");
        res.addProperty("id", i(v, "id"));
        return res;
    }

    /** PUT {id, fecha_aplicada?, proxima_dosis?, id_mascota?, id_vacuna? (the type's id), observaciones?}. */
    private JsonObject editarVacuna(Req r, JsonObject b) {
        JsonObject v = vacunaPropia(r, b, 200);
        JsonObject n = v.deepCopy();
        if (b.has("id_mascota")) {
            if (db.mascotaDe(r.cliente, i(b, "id_mascota")) == null) {
                throw new Fail(200, "Mascota no encontrada");
            }
            n.add("id_mascota", b.get("id_mascota"));
        }
        if (b.has("id_vacuna")) {
            if (db.byId("tipos_vacuna", i(b, "id_vacuna")) == null) {
                throw new Fail(200, "Tipo de vacuna no válido");
            }
            n.add("id_tipo", b.get("id_vacuna"));
        }
        String aplicada = b.has("fecha_aplicada") ? s(b, "fecha_aplicada") : s(n, "fecha_aplicacion");
        fechas(n, ApiServer.fecha(aplicada), b.has("proxima_dosis") ? s(b, "proxima_dosis") : s(n, "proxima_dosis"));
        if (b.has("observaciones")) {
            n.addProperty("observaciones", s(b, "observaciones").trim());
        }
        n.entrySet().forEach(e -> v.add(e.getKey(), e.getValue()));
        return ok("Vacuna actualizada correctamente");
    }

    // ---- hospitalisations and emergencies ----

    /** A record as InternacionAPI reads it: the seed's fields plus the names of pet, vet and surgeon. */
    private JsonObject internacion(JsonObject x) {
        JsonObject o = x.deepCopy();
        o.addProperty("nombre_mascota", s(db.byId("mascotas", i(x, "id_mascota")), "nombre"));
        o.addProperty("fecha_alta", s(x, "fecha_alta"));
        JsonObject vet = db.byId("veterinarios", i(x, "id_veterinario"));
        JsonObject cirujano = db.byId("veterinarios", i(x, "id_cirujano"));
        if (vet != null) {
            o.addProperty("nombre_veterinario", s(vet, "nombre"));
            o.addProperty("apellido_veterinario", s(vet, "apellido"));
        }
        if (cirujano != null) {
            o.addProperty("nombre_cirujano", s(cirujano, "nombre"));
            o.addProperty("apellido_cirujano", s(cirujano, "apellido"));
        }
        return o;
    }

    /** The records of these pets, latest first; only those still open (no fecha_alta) when activas. */
    private List<JsonObject> internacionesDe(List<JsonObject> mascotas, boolean activas) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject x : db.t("internaciones")) {
            boolean propia = mascotas.stream().anyMatch(m -> i(m, "id") == i(x, "id_mascota"));
            if (propia && (!activas || s(x, "fecha_alta").isEmpty())) {
                out.add(internacion(x));
            }
        }
        out.sort(Comparator.comparing((JsonObject x) -> s(x, "fecha") + " " + s(x, "hora")).reversed());
        return out;
    }

    /** GET: the hospitalisations and emergencies of the client's pets that are still open. */
    private JsonObject internacionesActivas(Req r) {
        JsonObject res = ok(null);
        res.add("internaciones", ApiServer.array(internacionesDe(db.mascotasDe(r.cliente), true)));
        return res;
    }

    /** GET [?id_mascota=N]: every record, open or ended, and the pets with their counts. */
    private JsonObject historialInternaciones(Req r) {
        List<JsonObject> mascotas = db.mascotasDe(r.cliente);
        if (r.query.containsKey("id_mascota")) {
            JsonObject m = db.mascotaDe(r.cliente, r.q("id_mascota"));
            if (m == null) {
                throw new Fail(200, "Mascota no encontrada");
            }
            mascotas = List.of(m);
        }
        List<JsonObject> internaciones = internacionesDe(mascotas, false);
        List<JsonObject> pets = new ArrayList<>();
        for (JsonObject m : mascotas) {
            JsonObject o = Cuentas.mascota(m);
            List<JsonObject> suyas = internacionesDe(List.of(m), false);
            o.addProperty("total_internaciones", suyas.size());
            o.addProperty("ultima_internacion", suyas.isEmpty() ? "" : s(suyas.get(0), "fecha"));
            pets.add(o);
        }
        JsonObject res = ok(null);
        res.add("internaciones", ApiServer.array(internaciones));
        res.add("mascotas", ApiServer.array(pets));
        return res;
    }

    // ---- prescriptions ----

    /** GET: one row per medication prescribed at the client's attended appointments; ?id=N: that appointment's consultation. */
    private JsonObject recetas(Req r) {
        if (r.q("id") > 0) {
            return consulta(r, r.q("id"));
        }
        List<JsonObject> turnos = new ArrayList<>();
        for (JsonObject t : db.t("turnos")) {
            if (s(t, "estado").equals("atendido") && t.has("consulta") && db.mascotaDe(r.cliente, i(t, "id_mascota")) != null) {
                turnos.add(t);
            }
        }
        turnos.sort(Comparator.comparing((JsonObject t) -> s(t, "fecha") + " " + s(t, "hora")).reversed());
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : turnos) {
            JsonObject consulta = t.getAsJsonObject("consulta");
            for (JsonElement e : consulta.getAsJsonArray("medicamentos")) {
                JsonObject med = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("id", out.size() + 1);
                o.add("id_turno", t.get("id"));
                o.add("id_mascota", t.get("id_mascota"));
                o.addProperty("nombre_mascota", s(db.byId("mascotas", i(t, "id_mascota")), "nombre"));
                o.addProperty("medicamento", s(med, "nombre"));
                o.addProperty("dosis", s(med, "dosis"));
                o.addProperty("frecuencia", s(med, "frecuencia"));
                o.addProperty("duracion", s(med, "duracion"));
                o.addProperty("fecha", ApiServer.dmy(s(t, "fecha")));
                o.addProperty("veterinario", ApiServer.nombreCompleto(db.byId("veterinarios", i(t, "id_veterinario"))));
                o.addProperty("observaciones", s(consulta, "observaciones"));
                o.addProperty("estado", "atendido");
                out.add(o);
            }
        }
        JsonObject res = ok(null);
        res.add("recetas", ApiServer.array(out));
        return res;
    }

    private JsonObject consulta(Req r, int idTurno) {
        JsonObject t = db.byId("turnos", idTurno);
        if (t == null || db.mascotaDe(r.cliente, i(t, "id_mascota")) == null) {
            throw new Fail(200, "Turno no encontrado");
        }
        if (!t.has("consulta")) {
            throw new Fail(200, "El turno no tiene una consulta registrada");
        }
        JsonObject c = t.getAsJsonObject("consulta");
        JsonObject vet = db.byId("veterinarios", i(t, "id_veterinario"));
        JsonObject veterinario = new JsonObject();
        veterinario.addProperty("nombre", s(vet, "nombre"));
        veterinario.addProperty("apellido", s(vet, "apellido"));
        List<String> lineas = new ArrayList<>();
        for (JsonElement e : c.getAsJsonArray("medicamentos")) {
            JsonObject med = e.getAsJsonObject();
            lineas.add(s(med, "nombre") + ": " + s(med, "dosis") + ", " + s(med, "frecuencia").toLowerCase(Locale.ROOT)
                    + ", " + s(med, "duracion"));
        }
        JsonObject o = new JsonObject();
        o.add("id", t.get("id"));
        o.add("id_mascota", t.get("id_mascota"));
        o.addProperty("nombre_mascota", s(db.byId("mascotas", i(t, "id_mascota")), "nombre"));
        o.addProperty("fecha_hora", ApiServer.dmy(s(t, "fecha")) + " " + s(t, "hora"));
        o.addProperty("servicio", s(db.byId("servicios", i(t, "id_servicio")), "nombre"));
        o.add("veterinario", veterinario);
        o.addProperty("observaciones", s(c, "observaciones"));
        o.add("medicamentos", c.getAsJsonArray("medicamentos").deepCopy());
        o.addProperty("receta_texto", String.join("\n", lineas));
        JsonObject res = ok(null);
        res.add("consulta", o);
        return res;
    }
}
