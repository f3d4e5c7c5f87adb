/*
 * Keeps the pet list in LiveData, created on the first getMascotas call and returned by later
 * calls, so it outlives configuration changes along with the ViewModel.
 */
package com.example.myapplication;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.List;

public class MascotaViewModel extends ViewModel {
    private MutableLiveData<List<Mascota>> mascotas;

    public LiveData<List<Mascota>> getMascotas() {
        if (mascotas == null) {
            mascotas = new MutableLiveData<>();
            loadMascotas();
        }
        return mascotas;
    }

    private void loadMascotas() {
    }
}
