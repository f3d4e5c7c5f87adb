/*
 * Persists the shopping cart as one JSON string in a private SharedPreferences file, through a
 * single shared instance. guardarCarrito writes the whole cart, cargarCarrito reads it back or
 * yields a new empty cart, and limpiarCarrito deletes it. tieneCarritoGuardado reports whether the
 * key is stored.
 */
package com.example.myapplication.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.myapplication.models.CarritoCompras;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class CarritoManager {
    
    private static final String PREF_NAME = "carrito_prefs";
    private static final String KEY_CARRITO = "carrito_data";
    
    private SharedPreferences preferences;
    private Gson gson;
    private static CarritoManager instance;
    
    private CarritoManager(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        gson = new GsonBuilder().setPrettyPrinting().create();
    }
    
    /**
     * Synchronized so concurrent first calls create only one instance. The application context is
     * stored, so the singleton does not hold the caller's context.
     */
    public static synchronized CarritoManager getInstance(Context context) {
        if (instance == null) {
            instance = new CarritoManager(context.getApplicationContext());
        }
        return instance;
    }
    
    // Método para guardar el carrito completo
    public void guardarCarrito(CarritoCompras carrito) {
        try {
            String carritoJson = gson.toJson(carrito);
            // The whole cart overwrites the single key, and apply writes it in the background. On
            // an exception the error is printed and the earlier stored value stays.
            preferences.edit().putString(KEY_CARRITO, carritoJson).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    // Método para cargar el carrito guardado
    public CarritoCompras cargarCarrito() {
        // A missing key and JSON that fails to parse both fall through to a new empty
        // CarritoCompras.
        try {
            String carritoJson = preferences.getString(KEY_CARRITO, null);
            if (carritoJson != null) {
                return gson.fromJson(carritoJson, CarritoCompras.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Si hay error o no existe, retornar carrito vacío
        return new CarritoCompras();
    }
    
    // Método para limpiar el carrito guardado
    public void limpiarCarrito() {
        preferences.edit().remove(KEY_CARRITO).apply();
    }
    
    // Método para verificar si hay un carrito guardado
    public boolean tieneCarritoGuardado() {
        // True whenever the key exists, even if its JSON would fail to load.
        return preferences.contains(KEY_CARRITO);
    }
}
