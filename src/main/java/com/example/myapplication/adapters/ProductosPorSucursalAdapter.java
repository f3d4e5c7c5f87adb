/*
 * Shows products grouped by branch as a vertical list of sections, each holding its own horizontal
 * list of product cards. The outer adapter reads a map from branch name to products and sorts its
 * keys on every bind, so a position always maps to the same branch. Each section gets a fresh
 * inner adapter for that branch's list. The inner adapter fills each card with name, price, stock
 * and a circular photo loaded with Glide. The add-to-cart and see-more taps go to the
 * OnProductoClickListener set on the outer adapter, and data is replaced as a whole through
 * actualizarDatos.
 */
package com.example.myapplication.adapters;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.example.myapplication.ApiClient;
import com.example.myapplication.R;
import com.example.myapplication.models.Producto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductosPorSucursalAdapter extends RecyclerView.Adapter<ProductosPorSucursalAdapter.SucursalViewHolder> {

    /**
     * Key is the branch name shown as the section title; value is the list of products shown in
     * that section.
     */
    private Map<String, List<Producto>> productosPorSucursal;
    private OnProductoClickListener listener;

    /**
     * Receives the product behind a card: onProductoClick comes from the see-more button,
     * onAgregarCarritoClick from the add button.
     */
    public interface OnProductoClickListener {
        void onProductoClick(Producto producto);
        void onAgregarCarritoClick(Producto producto);
    }

    public ProductosPorSucursalAdapter(Map<String, List<Producto>> productosPorSucursal) {
        this.productosPorSucursal = productosPorSucursal;
    }

    public void setOnProductoClickListener(OnProductoClickListener listener) {
        this.listener = listener;
    }

    /**
     * Swaps in a new map and redraws every section. The map and each of its lists must be
     * non-null, since both are read for their size before notifyDataSetChanged runs.
     */
    public void actualizarDatos(Map<String, List<Producto>> nuevosDatos) {
        this.productosPorSucursal = nuevosDatos;
        System.out.println("DEBUG Adapter: Actualizando datos con " + nuevosDatos.size() + " sucursales");
        for (String sucursal : nuevosDatos.keySet()) {
            System.out.println("DEBUG Adapter: Sucursal '" + sucursal + "' tiene " + nuevosDatos.get(sucursal).size() + " productos");
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SucursalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sucursal_seccion, parent, false);
        return new SucursalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SucursalViewHolder holder, int position) {
        System.out.println("DEBUG Adapter: onBindViewHolder llamado para posición " + position);
        System.out.println("DEBUG Adapter: Total sucursales disponibles: " + productosPorSucursal.size());
        
        // Convertir el mapa a lista ordenada para acceso por posición
        List<String> sucursalesOrdenadas = new ArrayList<>(productosPorSucursal.keySet());
        
        // A map's key order does not give positions, so the keys are sorted the same way on every
        // call; getItemCount returns the map size, so positions 0 to size-1 each land on one key.
        // Example: keys Norte, SUCURSAL ESTE, Centro sort to SUCURSAL ESTE, Centro, Norte, and
        // position 1 binds Centro.
        sucursalesOrdenadas.sort((s1, s2) -> {
            // SUCURSAL ESTE queda primera, el resto en orden alfabético
            if (s1.equals("SUCURSAL ESTE")) return -1;
            if (s2.equals("SUCURSAL ESTE")) return 1;
            return s1.compareTo(s2);
        });
        
        String nombreSucursal = sucursalesOrdenadas.get(position);
        // The list is read for its size right away, so a branch mapped to null would throw here.
        List<Producto> productos = productosPorSucursal.get(nombreSucursal);
        
        System.out.println("DEBUG Adapter: Renderizando posición " + position + " - Sucursal: '" + nombreSucursal + "' con " + productos.size() + " productos");
        
        holder.bind(nombreSucursal, productos);
        System.out.println("DEBUG Adapter: bind() completado para " + nombreSucursal);
    }

    @Override
    public int getItemCount() {
        int count = productosPorSucursal.size();
        System.out.println("DEBUG Adapter: getItemCount() devuelve " + count);
        return count;
    }

    /**
     * Non-static so that bind can read the outer adapter's listener field as it stands at bind
     * time.
     */
    class SucursalViewHolder extends RecyclerView.ViewHolder {
        private TextView tvNombreSucursal;
        private RecyclerView recyclerViewProductos;
        private ProductoAdapter productoAdapter;

        public SucursalViewHolder(@NonNull View itemView) {
            super(itemView);
            tvNombreSucursal = itemView.findViewById(R.id.tv_nombre_sucursal);
            // The layout manager is set once per holder because holders are reused across branches
            // while only the inner adapter changes on each bind.
            recyclerViewProductos = itemView.findViewById(R.id.recycler_view_productos_sucursal);
            
            // Configurar RecyclerView horizontal
            recyclerViewProductos.setLayoutManager(new LinearLayoutManager(itemView.getContext(), 
                LinearLayoutManager.HORIZONTAL, false));
        }

        public void bind(String nombreSucursal, List<Producto> productos) {
            System.out.println("DEBUG SucursalViewHolder: bind() llamado para '" + nombreSucursal + "' con " + productos.size() + " productos");
            
            tvNombreSucursal.setText(nombreSucursal);
            System.out.println("DEBUG SucursalViewHolder: TextView nombre establecido");
            
            // Configurar adaptador de productos
            productoAdapter = new ProductoAdapter(productos, listener);
            // A new inner adapter is built on every bind, so a reused section shows only the new
            // branch's products. It takes the listener as it is now: a listener set later reaches
            // this section only after the section is bound again.
            recyclerViewProductos.setAdapter(productoAdapter);
            System.out.println("DEBUG SucursalViewHolder: Adaptador de productos establecido");
        }
    }

    // Adaptador interno para productos
    private static class ProductoAdapter extends RecyclerView.Adapter<ProductoAdapter.ProductoViewHolder> {
        private List<Producto> productos;
        private OnProductoClickListener listener;

        /**
         * Static, so it keeps its own reference to the listener passed in rather than reading the
         * outer field.
         */
        public ProductoAdapter(List<Producto> productos, OnProductoClickListener listener) {
            this.productos = productos;
            this.listener = listener;
        }

        @NonNull
        @Override
        public ProductoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_producto_lista, parent, false);
            return new ProductoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ProductoViewHolder holder, int position) {
            // Position comes from this branch's list only, and getItemCount returns that list's
            // size, so every position is in range.
            Producto producto = productos.get(position);
            holder.bind(producto);
        }

        @Override
        public int getItemCount() {
            return productos.size();
        }

        class ProductoViewHolder extends RecyclerView.ViewHolder {
            private ImageView imgProducto;
            private TextView tvNoImagen;
            private TextView tvNombre;
            private TextView tvPrecio;
            private TextView tvStock;
            private TextView btnAgregar;

            public ProductoViewHolder(@NonNull View itemView) {
                super(itemView);
                imgProducto = itemView.findViewById(R.id.img_producto);
                tvNoImagen = itemView.findViewById(R.id.tv_no_imagen);
                tvNombre = itemView.findViewById(R.id.tv_nombre_producto);
                tvPrecio = itemView.findViewById(R.id.tv_precio_producto);
                tvStock = itemView.findViewById(R.id.tv_stock_producto);
                btnAgregar = itemView.findViewById(R.id.btn_agregar_producto);
            }

            public void bind(Producto producto) {
                tvNombre.setText(producto.getNombre());
                // Uses the server's preformatted price when present; otherwise formats the number
                // with no decimals, so 1250.6 shows as $1251.
                tvPrecio.setText(producto.getPrecio_formateado() != null ? 
                    producto.getPrecio_formateado() : String.format("$%.0f", producto.getPrecio()));
                
                // Mostrar estado del stock en lugar de cantidad específica
                if (producto.getEstado_stock_texto() != null) {
                    tvStock.setText(producto.getEstado_stock_texto());
                } else {
                    // Fallback when no stock state text is sent, for example Stock: 5.
                    tvStock.setText("Stock: " + producto.getStock());
                }

                Log.d("ProductoAdapter", "Producto: " + producto.getNombre() + 
                      ", URL: " + producto.getUrl_foto() + ", Tiene imagen: " + producto.tieneImagen());
                
                // Cargar imagen usando Glide si existe
                if (producto.tieneImagen()) {
                    // Shows the image and hides the no-image text; the else branch does the
                    // reverse, so each card shows exactly one of the two.
                    imgProducto.setVisibility(View.VISIBLE);
                    tvNoImagen.setVisibility(View.GONE);
                    
                    String urlFoto = producto.getUrl_foto();
                    System.out.println("DEBUG: 🔍 ProductoAdapter - Cargando imagen para: " + producto.getNombre());
                    System.out.println("DEBUG: 🔍 URL original: '" + urlFoto + "'");
                    
                    // Verificar si ya es una URL completa
                    String urlCompleta;
                    // Any value starting with "http", which includes "https", is used unchanged.
                    // Anything else, such as fotos/1.jpg, is appended to the API base
                    // address.
                    if (urlFoto.startsWith("http")) {
                        urlCompleta = urlFoto;
                    } else {
                        urlCompleta = ApiClient.BASE_URL + urlFoto;
                    }
                    System.out.println("DEBUG: 🔍 URL completa: '" + urlCompleta + "'");
                    
                    // Shows ic_pet_default while loading and on failure, crops to a circle, and
                    // keeps both the source and the transformed image in the disk cache. Loading
                    // into imgProducto replaces any earlier request on this recycled view.
                    Glide.with(itemView.getContext())
                            .load(urlCompleta)
                            .placeholder(R.drawable.ic_pet_default)
                            .error(R.drawable.ic_pet_default)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .transform(new CircleCrop())
                            .listener(new RequestListener<Drawable>() {
                                // Both callbacks return false, so Glide still sets the error or
                                // loaded drawable itself; these callbacks only log.
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, 
                                                           Object model, 
                                                           Target<Drawable> target, 
                                                           boolean isFirstResource) {
                                    System.out.println("DEBUG: ❌ Error cargando imagen: " + (e != null ? e.getMessage() : null) + " para URL: " + urlCompleta);
                                    return false; // Permite que Glide muestre la imagen de error
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, 
                                                             Object model, 
                                                             Target<Drawable> target, 
                                                             DataSource dataSource, 
                                                             boolean isFirstResource) {
                                    System.out.println("DEBUG: ✅ Imagen cargada exitosamente para: " + producto.getNombre());
                                    return false; // Permite que muestre la imagen cargada
                                }
                            })
                            .into(imgProducto);
                } else {
                    System.out.println("DEBUG: ❌ ProductoAdapter - No hay imagen para: " + producto.getNombre());
                    imgProducto.setVisibility(View.GONE);
                    tvNoImagen.setVisibility(View.VISIBLE);
                }

                // Botón Ver Más
                TextView btnVerMas = itemView.findViewById(R.id.btn_ver_mas_producto);
                
                // Click del botón Agregar - Añade el producto al carrito
                btnAgregar.setOnClickListener(v -> {
                    // Click listeners are set again on every bind so the captured producto matches
                    // this recycled card's current item. While no listener is set, taps do
                    // nothing.
                    if (listener != null) {
                        listener.onAgregarCarritoClick(producto);
                    }
                });

                // Click del botón Ver Más - Abre ficha del producto
                btnVerMas.setOnClickListener(v -> {
                    // Same pattern as the add button, routed to onProductoClick.
                    if (listener != null) {
                        listener.onProductoClick(producto);
                    }
                });
            }
        }
    }
}
