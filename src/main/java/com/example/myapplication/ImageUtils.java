package com.example.myapplication;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Carga de imágenes de la app
 */
public class ImageUtils {

    /**
     * Carga la foto de la URL recortada en círculo; sin URL, mientras carga o si falla, muestra el placeholder
     */
    public static void loadCircleImageFromUrl(String url, ImageView imageView, int placeholder) {
        if (url == null || url.trim().isEmpty()) {
            imageView.setImageResource(placeholder);
            return;
        }
        Glide.with(imageView.getContext())
            .load(url)
            .placeholder(placeholder)
            .error(placeholder)
            .transform(new CircleCrop())
            .into(imageView);
    }
}
