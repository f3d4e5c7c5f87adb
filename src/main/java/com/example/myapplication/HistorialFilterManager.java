package com.example.myapplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HistorialFilterManager {

    public List<Internacion> aplicarFiltros(List<Internacion> internaciones, String estadoFiltro, String fechaFiltro) {
        List<Internacion> filtradas = new ArrayList<>();

        for (Internacion internacion : internaciones) {
            boolean cumpleEstado = cumpleFiltroEstado(internacion, estadoFiltro);
            boolean cumpleFecha = cumpleFiltroFecha(internacion, fechaFiltro);

            if (cumpleEstado && cumpleFecha) {
                filtradas.add(internacion);
            }
        }

        return filtradas;
    }

    private boolean cumpleFiltroEstado(Internacion internacion, String filtroEstado) {
        if ("Todos".equals(filtroEstado)) {
            return true;
        }

        // The state is lowercased before comparing, so a stored "INTERNADO" still matches the
        // "Internado" label.
        String estadoInternacion = internacion.getEstado().toLowerCase();

        switch (filtroEstado) {
            case "Sin Cirujano":
                return estadoInternacion.equals("sin_cirujano_asignado");
            case "Internado":
                return estadoInternacion.equals("internado");
            case "Cirujano Asignado":
                return estadoInternacion.equals("asignado_cirujano");
            case "En Cirugía":
                return estadoInternacion.equals("en_cirugia");
            case "Cirugía Terminada":
                return estadoInternacion.equals("cirugia_terminada");
            case "Fallecido":
                return estadoInternacion.equals("fallecido");
            case "Alta Completa":
                return estadoInternacion.equals("alta");
            // A label not listed here filters nothing, so every record passes.
            default:
                return true;
        }
    }

    private boolean cumpleFiltroFecha(Internacion internacion, String filtroFecha) {
        if ("Todos".equals(filtroFecha)) {
            return true;
        }

        // If the date is missing or not in yyyy-MM-dd form, the exception lands in the catch below
        // and the record is kept, not dropped.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date fechaInternacion = sdf.parse(internacion.getFecha());
            Calendar calInternacion = Calendar.getInstance();
            calInternacion.setTime(fechaInternacion);

            // "Today" is read again for every record, so the current moment is compared with the
            // parsed date, which falls at midnight.
            Calendar hoy = Calendar.getInstance();

            switch (filtroFecha) {
                case "Hoy":
                    return esMismoDia(calInternacion, hoy);
                case "Esta semana":
                    return esMismaSemana(calInternacion, hoy);
                case "Este mes":
                    return esMismoMes(calInternacion, hoy);
                case "Este año":
                    return esMismoAño(calInternacion, hoy);
                default:
                    return true;
            }
        } catch (Exception e) {
            return true; // Si hay error en el parsing, incluir la internación
        }
    }

    /**
     * Comparing YEAR together with DAY_OF_YEAR keeps day 64 of last year from matching day 64 of
     * this year.
     */
    private boolean esMismoDia(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Moves a copy of today back to Monday 00:00:00.000 of the current week. Monday is set as the
     * first day before DAY_OF_WEEK is chosen so that a Sunday counts as part of the week that
     * started the Monday before. Only this lower bound is checked, so any date from that Monday
     * onward passes.
     */
    private boolean esMismaSemana(Calendar cal1, Calendar cal2) {
        Calendar inicioSemana = (Calendar) cal2.clone();
        inicioSemana.setFirstDayOfWeek(Calendar.MONDAY);
        inicioSemana.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        inicioSemana.set(Calendar.HOUR_OF_DAY, 0);
        inicioSemana.set(Calendar.MINUTE, 0);
        inicioSemana.set(Calendar.SECOND, 0);
        inicioSemana.set(Calendar.MILLISECOND, 0);

        return cal1.getTimeInMillis() >= inicioSemana.getTimeInMillis();
    }

    /**
     * The month check needs the year as well. Otherwise the same month of an earlier year would
     * pass.
     */
    private boolean esMismoMes(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
    }

    private boolean esMismoAño(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    public String[] getOpcionesEstado() {
        return new String[]{
                "Todos", "Sin Cirujano", "Internado", "Cirujano Asignado",
                "En Cirugía", "Cirugía Terminada", "Fallecido", "Alta Completa"
        };
    }

    public String[] getOpcionesFecha() {
        return new String[]{
                "Todos", "Hoy", "Esta semana", "Este mes", "Este año"
        };
    }

    // Métodos adicionales para análisis estadísticos

    public List<Internacion> filtrarPorEstado(List<Internacion> internaciones, String estado) {
        return aplicarFiltros(internaciones, estado, "Todos");
    }

    public List<Internacion> filtrarPorFecha(List<Internacion> internaciones, String periodo) {
        return aplicarFiltros(internaciones, "Todos", periodo);
    }

    public EstadisticasInternaciones obtenerEstadisticas(List<Internacion> internaciones) {
        EstadisticasInternaciones stats = new EstadisticasInternaciones();

        // The total counts every record, including records whose state matches no case below.
        // Those records raise no per-state counter.
        stats.totalInternaciones = internaciones.size();

        for (Internacion internacion : internaciones) {
            switch (internacion.getEstado().toLowerCase()) {
                case "sin_cirujano_asignado":
                    stats.sinCirujano++;
                    break;
                case "internado":
                    stats.internado++;
                    break;
                case "asignado_cirujano":
                    stats.cirujanoAsignado++;
                    break;
                case "en_cirugia":
                    stats.enCirugia++;
                    break;
                case "cirugia_terminada":
                    stats.cirugiaTerminada++;
                    break;
                case "fallecido":
                    stats.fallecido++;
                    break;
                case "alta":
                    stats.altaCompleta++;
                    break;
            }

            // Only positive costs are added. Zero or negative costs still count in
            // totalInternaciones.
            if (internacion.getCosto() > 0) {
                stats.costoTotal += internacion.getCosto();
            }
        }

        return stats;
    }

    // Clase interna para estadísticas
    public static class EstadisticasInternaciones {
        public int totalInternaciones = 0;
        public int sinCirujano = 0;
        public int internado = 0;
        public int cirujanoAsignado = 0;
        public int enCirugia = 0;
        public int cirugiaTerminada = 0;
        public int fallecido = 0;
        public int altaCompleta = 0;
        public double costoTotal = 0.0;

        /**
         * The average divides by all records, not only those with a cost. For costs 100, 0 and 200
         * it gives 300 / 3 = 100. With no records it returns 0.0 instead of dividing by zero.
         */
        public double getCostoPromedio() {
            return totalInternaciones > 0 ? costoTotal / totalInternaciones : 0.0;
        }

        /**
         * Active plus completed can be less than totalInternaciones, because unmatched states are
         * counted in the total only.
         */
        public int getInternacionesActivas() {
            return sinCirujano + internado + cirujanoAsignado + enCirugia + cirugiaTerminada;
        }

        public int getInternacionesCompletadas() {
            return altaCompleta + fallecido;
        }
    }
}
