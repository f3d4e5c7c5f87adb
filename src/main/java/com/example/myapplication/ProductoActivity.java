package com.example.myapplication;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.example.myapplication.adapters.ProductosPorSucursalAdapter;
import com.example.myapplication.models.CarritoCompras;
import com.example.myapplication.models.Producto;
import com.example.myapplication.utils.CarritoManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductoActivity extends AppCompatActivity {

    // Componentes de filtros
    private EditText etBuscar;
    /**
     * The selected labels of these spinners are read as plain strings in aplicarFiltros, so the
     * first entry of each one is also the "no filter" value that the code compares against.
     */
    private Spinner spinnerCategoria, spinnerSucursal, spinnerOrden;
    /**
     * Cart item counter in the header. It is hidden when the count is zero.
     */
    private TextView tvCantidadCarritoHeader;
    
    // Layouts
    private LinearLayout layoutCarritoHeader;
    /**
     * Header areas that act as buttons, opening the cart and purchases screens.
     */
    private LinearLayout layoutComprasHeader;
    /**
     * Holds every branch title and product card. mostrarProductosEnContenedor empties and rebuilds
     * it on each redraw.
     */
    private LinearLayout layoutProductosContainer;
    /**
     * Opens the phone dialer with the store number already filled in.
     */
    private Button btnLlamarAhora;
    
    /**
     * Only used behind null checks in the load callbacks. When it is null, those calls are
     * skipped.
     */
    private ProductosPorSucursalAdapter adapter;
    /**
     * Shared instance from CarritoManager.getInstance, used to load and save the cart.
     */
    private CarritoManager carritoManager;
    /**
     * Working copy of the cart. It is reloaded in onCreate and onResume and saved back after every
     * change made here.
     */
    private CarritoCompras carrito;
    
    // Variables para filtros
    private List<Producto> todosLosProductos = new ArrayList<>();
    private List<Producto> productosFiltrados = new ArrayList<>();
    /**
     * Maps a branch name to the products shown under it, in display order. It first holds the full
     * parse result, and after each filter run it holds the filtered, sorted groups, which are what
     * mostrarProductosEnContenedor draws.
     */
    private Map<String, List<Producto>> productosPorSucursal = new HashMap<>();
    /**
     * Kept as a field so that actualizarSpinnerSucursales can swap its items in place once the
     * data arrives.
     */
    private ArrayAdapter<String> sucursalAdapter;

    /**
     * The order matters: views and spinners first, then listeners, then the cart. actualizarUI
     * reads carrito and would fail if cargarCarrito had not run. The product request started
     * inside inicializarComponentes finishes later, on its own callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos);

        inicializarComponentes();
        configurarEventos();
        cargarCarrito();
        actualizarUI();
    }

    /**
     * Also runs right after onCreate, so on first start the cart is read twice. When the user
     * comes back from the cart or another screen, it picks up the counts saved there.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Asegurar que el carrito esté actualizado
        cargarCarrito();
        actualizarUI();
    }

    /**
     * Finds every view before any spinner or listener code touches it. A field left unassigned
     * here would be null when the first filter event or click arrives.
     */
    private void inicializarComponentes() {
        // Componentes de filtros
        etBuscar = findViewById(R.id.et_buscar);
        spinnerCategoria = findViewById(R.id.spinner_categoria);
        spinnerSucursal = findViewById(R.id.spinner_sucursal);
        spinnerOrden = findViewById(R.id.spinner_orden);
        
        // Componentes de UI
        tvCantidadCarritoHeader = findViewById(R.id.tv_cantidad_carrito_header);
        layoutCarritoHeader = findViewById(R.id.layout_carrito_header);
        layoutComprasHeader = findViewById(R.id.layout_compras_header);
        layoutProductosContainer = findViewById(R.id.layout_productos_container);
        btnLlamarAhora = findViewById(R.id.btnLlamarAhora);

        // Must be set before cargarCarrito in onCreate reads from it.
        carritoManager = CarritoManager.getInstance(this);
        
        // Inicializar productosPorSucursal vacío
        productosPorSucursal = new HashMap<>();
        
        // Configurar filtros
        configurarSpinners();
        configurarEventosFiltros();
        
        // Cargar productos desde la API
        cargarProductosDesdeAPI();
    }
    
    /**
     * Fills the three spinners with their starting entries. The branch list holds only the "all"
     * entry until the API response arrives, and actualizarSpinnerCategorias later replaces the
     * category list built here.
     */
    private void configurarSpinners() {
        // Spinner de categorías (fijo)
        String[] categorias = {"Todas las categorías", "Comida", "Accesorios", "Muebles", "Remedios", "Juguetes", "Higiene"};
        // The fixed names and their order must stay in step with actualizarSpinnerCategorias,
        // which rebuilds the same list.
        ArrayAdapter<String> categoriaAdapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, categorias);
        categoriaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategoria.setAdapter(categoriaAdapter);
        
        // Spinner de sucursales (dinámico)
        List<String> sucursalesIniciales = new ArrayList<>();
        // A modifiable ArrayList is needed because ArrayAdapter.clear and addAll are called on
        // this adapter later, and an array-backed list would throw on them.
        sucursalesIniciales.add("Todas las sucursales");
        sucursalAdapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, sucursalesIniciales);
        sucursalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSucursal.setAdapter(sucursalAdapter);
        
        // Spinner de ordenamiento
        String[] ordenamientos = {"Ordenar por", "Nombre A-Z", "Nombre Z-A", "Precio Menor", "Precio Mayor", "Stock"};
        // These labels must match the case labels in aplicarOrdenamiento character for character.
        // The first entry falls to its default branch and leaves the order unchanged.
        ArrayAdapter<String> ordenAdapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, ordenamientos);
        ordenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerOrden.setAdapter(ordenAdapter);
    }
    
    /**
     * Actualiza el spinner de sucursales con las sucursales disponibles en los datos
     */
    private void actualizarSpinnerSucursales() {
        // With no groups, the existing entries are kept instead of being wiped.
        if (productosPorSucursal.isEmpty()) {
            return;
        }
        
        // Obtener todas las sucursales disponibles
        List<String> sucursales = new ArrayList<>();
        sucursales.add("Todas las sucursales");
        
        // HashMap keys are already unique, so the contains check only stops a branch named exactly
        // like the "all" entry from appearing twice. Key iteration order is unspecified, so the
        // branch entries after position 0 come out in no set order.
        for (String sucursal : productosPorSucursal.keySet()) {
            if (!sucursales.contains(sucursal)) {
                sucursales.add(sucursal);
            }
        }
        
        // Actualizar el spinner
        sucursalAdapter.clear();
        // The items are replaced inside the same adapter, so the spinner keeps its adapter and
        // listener, and position 0 is still the "all" entry.
        sucursalAdapter.addAll(sucursales);
        sucursalAdapter.notifyDataSetChanged();
        
        System.out.println("DEBUG: Sucursales disponibles: " + sucursales);
    }
    
    /**
     * Actualiza el spinner de categorías con las categorías disponibles en los datos
     */
    private void actualizarSpinnerCategorias() {
        // Rebuilds the category list as the fixed names plus any other category found on the
        // loaded products. Categories come from detectarCategoria, so the only extra name it can
        // add is "General". Example: products "Pelota" (Juguetes) and "Caja" (General) give the
        // seven default entries followed by General.
        List<String> categorias = new ArrayList<>();
        categorias.add("Todas las categorías");
        
        // Categorías predefinidas que coinciden con nuestro sistema de filtros
        String[] categoriasPredefinidas = {"Comida", "Accesorios", "Muebles", "Remedios", "Juguetes", "Higiene"};
        
        // Agregar categorías predefinidas
        for (String categoria : categoriasPredefinidas) {
            if (!categorias.contains(categoria)) {
                categorias.add(categoria);
            }
        }
        
        // Si tenemos productos, agregar también las categorías encontradas en los datos
        if (!todosLosProductos.isEmpty()) {
            for (Producto producto : todosLosProductos) {
                String categoria = producto.getCategoria();
                // Null or blank categories are skipped, and names already present are not
                // repeated. The test is case-sensitive, so "comida" would be added next to
                // "Comida".
                if (categoria != null && !categoria.trim().isEmpty() && !categorias.contains(categoria)) {
                    categorias.add(categoria);
                }
            }
        }
        
        // Actualizar el spinner
        ArrayAdapter<String> categoriaAdapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, categorias);
        // A fresh adapter resets the selection to the first entry. Any category the user had
        // picked is dropped, and the spinner listener can fire again.
        categoriaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategoria.setAdapter(categoriaAdapter);
        
        System.out.println("DEBUG: Spinner categorías actualizado con: " + categorias);
    }
    
    /**
     * Every control calls the same aplicarFiltros, which reads all four controls each time.
     * Changing one control keeps the others' current choices in effect.
     */
    private void configurarEventosFiltros() {
        // Búsqueda por texto
        etBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println("DEBUG: Texto de búsqueda cambiado: '" + s.toString() + "'");
                // Runs on each keystroke, so the whole list is filtered and redrawn once per
                // character typed.
                aplicarFiltros();
            }
            
            @Override
            public void afterTextChanged(Editable s) {}
        });
        
        // Filtro por categoría
        spinnerCategoria.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("DEBUG: Categoría seleccionada: " + parent.getItemAtPosition(position));
                // This also fires when the adapter is replaced or the spinner first lays out, not
                // only when the user taps.
                aplicarFiltros();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        // Filtro por sucursal
        spinnerSucursal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("DEBUG: Sucursal seleccionada: " + parent.getItemAtPosition(position));
                aplicarFiltros();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        // Filtro por ordenamiento
        spinnerOrden.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("DEBUG: Ordenamiento seleccionado: " + parent.getItemAtPosition(position));
                aplicarFiltros();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }
    
    private void aplicarFiltros() {
        // Spinner callbacks reach this method before any data has arrived. Returning here leaves
        // the container as it is.
        if (todosLosProductos.isEmpty()) {
            System.out.println("DEBUG: No hay productos para filtrar");
            return;
        }
        
        // The text is trimmed, so a search of only spaces counts as no search.
        String busqueda = etBuscar.getText().toString().trim();
        // A spinner with no selection is read as its "all" or unsorted entry, so null never
        // reaches the comparisons below.
        String categoria = spinnerCategoria.getSelectedItem() != null ? 
            spinnerCategoria.getSelectedItem().toString() : "Todas las categorías";
        String sucursal = spinnerSucursal.getSelectedItem() != null ? 
            spinnerSucursal.getSelectedItem().toString() : "Todas las sucursales";
        String ordenamiento = spinnerOrden.getSelectedItem() != null ? 
            spinnerOrden.getSelectedItem().toString() : "Ordenar por";
        
        System.out.println("DEBUG: Aplicando filtros - Búsqueda: '" + busqueda + "', Categoría: '" + categoria + "', Sucursal: '" + sucursal + "', Orden: '" + ordenamiento + "'");
        System.out.println("DEBUG: Total productos antes del filtro: " + todosLosProductos.size());
        System.out.println("DEBUG: Spinner sucursal seleccionado: " + (spinnerSucursal.getSelectedItem() != null ? spinnerSucursal.getSelectedItem().toString() : "NULL"));
        
        // Filtrar productos
        productosFiltrados.clear();
        for (Producto producto : todosLosProductos) {
            boolean cumpleFiltros = true;
            
            // Filtro por búsqueda (solo si hay texto)
            if (!busqueda.isEmpty()) {
                // Buscar solo en el nombre del producto
                boolean cumpleBusqueda = producto.getNombre().toLowerCase().contains(busqueda.toLowerCase());
                // The test is a case-insensitive substring match on the name only. Description and
                // category are not searched.
                cumpleFiltros = cumpleFiltros && cumpleBusqueda;
                System.out.println("DEBUG: Producto '" + producto.getNombre() + "' cumple búsqueda '" + busqueda + "': " + cumpleBusqueda);
            }
            
            // Filtro por categoría (solo si no es "Todas las categorías")
            if (!categoria.equals("Todas las categorías")) {
                // A product without a category never passes a specific category filter.
                boolean cumpleCategoria = producto.getCategoria() != null && 
                    producto.getCategoria().equalsIgnoreCase(categoria);
                cumpleFiltros = cumpleFiltros && cumpleCategoria;
                System.out.println("DEBUG: Producto '" + producto.getNombre() + "' cumple categoría '" + categoria + "': " + cumpleCategoria + " (categoría del producto: '" + producto.getCategoria() + "')");
            }
            
            // Filtro por sucursal (solo si no es "Todas las sucursales")
            if (!sucursal.equals("Todas las sucursales")) {
                // Exact, case-sensitive comparison with the spinner label, which was built from
                // the parsed branch names.
                boolean cumpleSucursal = producto.getSucursal_nombre().equals(sucursal);
                cumpleFiltros = cumpleFiltros && cumpleSucursal;
                System.out.println("DEBUG: Producto '" + producto.getNombre() + "' cumple sucursal '" + sucursal + "': " + cumpleSucursal + " (sucursal del producto: '" + producto.getSucursal_nombre() + "')");
            }
            
            // The flag starts as true and each active test is ANDed into it, so an inactive filter
            // never excludes anything.
            if (cumpleFiltros) {
                productosFiltrados.add(producto);
                System.out.println("DEBUG: Producto '" + producto.getNombre() + "' agregado a filtrados");
            }
        }
        
        System.out.println("DEBUG: Productos después del filtro: " + productosFiltrados.size());
        
        // Determinar qué lista usar para el ordenamiento
        List<Producto> productosParaOrdenar;
        if (busqueda.isEmpty() && categoria.equals("Todas las categorías") && sucursal.equals("Todas las sucursales")) {
            // Si no hay filtros aplicados, usar todos los productos para el ordenamiento
            productosParaOrdenar = new ArrayList<>(todosLosProductos);
            System.out.println("DEBUG: Sin filtros aplicados, usando todos los productos para ordenamiento");
        } else {
            // Si hay filtros aplicados, usar la lista filtrada para el ordenamiento
            productosParaOrdenar = new ArrayList<>(productosFiltrados);
            System.out.println("DEBUG: Con filtros aplicados, usando productos filtrados para ordenamiento");
        }
        
        // Aplicar ordenamiento a la lista correspondiente
        aplicarOrdenamiento(ordenamiento, productosParaOrdenar);
        
        // Agrupar productos por sucursal
        productosPorSucursal.clear();
        // Walking the sorted list keeps each group's products in the chosen order. Groups are
        // keyed by each product's own branch name.
        for (Producto producto : productosParaOrdenar) {
            String sucursalNombre = producto.getSucursal_nombre();
            if (!productosPorSucursal.containsKey(sucursalNombre)) {
                productosPorSucursal.put(sucursalNombre, new ArrayList<>());
            }
            productosPorSucursal.get(sucursalNombre).add(producto);
        }
        
        // The grouped map is the only input to the redraw.
        mostrarProductosEnContenedor();
    }
    
    /**
     * Sorts the given list in place, and callers pass a copy. List.sort is stable, so products
     * with equal keys keep their earlier relative order. Example with prices 450, 650 and 280:
     * "Precio Menor" gives 280, 450, 650 and "Precio Mayor" gives 650, 450, 280.
     */
    private void aplicarOrdenamiento(String ordenamiento, List<Producto> productos) {
        // A null or empty list returns before any logging or sorting.
        if (productos == null || productos.isEmpty()) {
            return;
        }
        
        System.out.println("DEBUG: Aplicando ordenamiento '" + ordenamiento + "' a " + productos.size() + " productos");
        
        switch (ordenamiento) {
            case "Nombre A-Z":
                // Case is ignored, so "arnés" and "Arnés" compare as equal and keep their earlier
                // order.
                productos.sort((p1, p2) -> p1.getNombre().compareToIgnoreCase(p2.getNombre()));
                break;
            case "Nombre Z-A":
                productos.sort((p1, p2) -> p2.getNombre().compareToIgnoreCase(p1.getNombre()));
                break;
            case "Precio Menor":
                productos.sort((p1, p2) -> Double.compare(p1.getPrecio(), p2.getPrecio()));
                break;
            case "Precio Mayor":
                productos.sort((p1, p2) -> Double.compare(p2.getPrecio(), p1.getPrecio()));
                break;
            case "Stock":
                // The operands are swapped, so the highest stock comes first: stocks 5, 12 and 10
                // become 12, 10, 5.
                productos.sort((p1, p2) -> Integer.compare(p2.getStock(), p1.getStock()));
                break;
            // Covers the "Ordenar por" placeholder and any unknown label.
            default:
                System.out.println("DEBUG: Sin ordenamiento específico aplicado");
                break;
        }
        
        System.out.println("DEBUG: Ordenamiento aplicado correctamente");
    }

    /**
     * Clears the container and rebuilds it from productosPorSucursal. Each branch gets a bold
     * title followed by a vertical column of inflated product cards, each with image, price, stock
     * and two buttons. No views are reused, so every call inflates one card per product again.
     */
    private void mostrarProductosEnContenedor() {
        System.out.println("DEBUG: Mostrando productos en contenedor");
        
        // Limpiar contenedor
        layoutProductosContainer.removeAllViews();
        
        // The old views are removed first, so an empty result leaves a blank container rather than
        // stale cards.
        if (productosPorSucursal.isEmpty()) {
            System.out.println("DEBUG: No hay productos para mostrar");
            return;
        }
        
        // Crear lista de sucursales ordenadas (Sucursal Este primero)
        List<String> sucursalesOrdenadas = new ArrayList<>(productosPorSucursal.keySet());
        // A key of exactly "SUCURSAL ESTE" goes first, and the rest follow String.compareTo, which
        // is case-sensitive and puts uppercase before lowercase. Example: keys Norte, SUCURSAL
        // ESTE and Centro become SUCURSAL ESTE, Centro, Norte.
        sucursalesOrdenadas.sort((s1, s2) -> {
            if (s1.equals("SUCURSAL ESTE")) return -1;
            if (s2.equals("SUCURSAL ESTE")) return 1;
            return s1.compareTo(s2);
        });
        
        // Mostrar cada sucursal con un título y sus productos en vertical
        for (String sucursalNombre : sucursalesOrdenadas) {
            // This is never null here, because the names come from this map's own key set.
            List<Producto> productos = productosPorSucursal.get(sucursalNombre);
            System.out.println("DEBUG: Creando sección para '" + sucursalNombre + "' con " + productos.size() + " productos");
            
            // Crear título de la sucursal
            TextView tituloSucursal = new TextView(this);
            tituloSucursal.setText(sucursalNombre);
            // The single-argument setTextSize uses scaled pixels, while the padding values below
            // are raw pixels.
            tituloSucursal.setTextSize(18);
            tituloSucursal.setTextColor(getResources().getColor(android.R.color.black));
            tituloSucursal.setPadding(16, 16, 16, 8);
            tituloSucursal.setTypeface(null, android.graphics.Typeface.BOLD);
            layoutProductosContainer.addView(tituloSucursal);
            
            // Crear LinearLayout vertical para mostrar productos verticalmente
            LinearLayout contenedorVertical = new LinearLayout(this);
            contenedorVertical.setOrientation(LinearLayout.VERTICAL);
            contenedorVertical.setPadding(8, 0, 8, 16);
            
            // The enhanced for loop variable is effectively final on each pass, so each click
            // lambda below captures its own product.
            for (Producto producto : productos) {
                // Inflar layout de producto vertical
                View cardProducto = LayoutInflater.from(this).inflate(R.layout.item_producto_lista, null);
                
                // Configurar el LayoutParams para espaciado vertical
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                );
                // Inflating with a null parent drops the root layout params from the XML, so
                // width, height and margins are set here instead.
                params.setMargins(4, 4, 4, 8);
                cardProducto.setLayoutParams(params);
                
                // Obtener referencias a los componentes del item vertical
                TextView nombreProducto = cardProducto.findViewById(R.id.tv_nombre_producto);
                TextView precioProducto = cardProducto.findViewById(R.id.tv_precio_producto);
                TextView stockProducto = cardProducto.findViewById(R.id.tv_stock_producto);
                TextView botonAgregar = cardProducto.findViewById(R.id.btn_agregar_producto);
                ImageView imgProducto = cardProducto.findViewById(R.id.img_producto);
                TextView tvNoImagen = cardProducto.findViewById(R.id.tv_no_imagen);
                
                // Configurar textos
                nombreProducto.setText(producto.getNombre());
                // The price is shown exactly as the API gave it, or in the fallback format built
                // in parsearProducto.
                precioProducto.setText(producto.getPrecio_formateado());
                stockProducto.setText("Stock: " + producto.getStock());
                
                // Mostrar/ocultar imagen según si el producto tiene URL
                if (producto.tieneImagen()) {
                    imgProducto.setVisibility(View.VISIBLE);
                    tvNoImagen.setVisibility(View.GONE);
                    
                    // Construir URL completa si es necesario
                    String urlFoto = producto.getUrl_foto();
                    System.out.println("DEBUG: 🔍 ProductoActivity - Cargando imagen para: " + producto.getNombre());
                    System.out.println("DEBUG: 🔍 URL original: '" + urlFoto + "'");
                    // Relative paths get the API's base URL prepended. Example: "img/a.jpg"
                    // becomes the base followed by "img/a.jpg". The "http" prefix check also
                    // accepts "https" URLs unchanged.
                    if (!urlFoto.startsWith("http")) {
                        urlFoto = ApiClient.BASE_URL + urlFoto;
                    }
                    System.out.println("DEBUG: 🔍 URL completa: '" + urlFoto + "'");
                    
                    // Cargar imagen con Glide y logging para debug
                    final String finalUrl = urlFoto;
                    // Glide ties the request to this activity's lifecycle. The same drawable shows
                    // while loading and after a failure, the result is cropped to a circle, and
                    // both the source and the transformed image are cached on disk.
                    Glide.with(this)
                        .load(urlFoto)
                        .placeholder(R.drawable.ic_products)
                        .error(R.drawable.ic_products)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new CircleCrop())
                        .listener(new RequestListener<android.graphics.drawable.Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<android.graphics.drawable.Drawable> target, boolean isFirstResource) {
                                System.out.println("DEBUG: ❌ Error cargando imagen: " + (e != null ? e.getMessage() : null) + " para URL: " + finalUrl);
                                // Returning false lets Glide go on to show the error drawable in
                                // the view, so this listener only logs.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(android.graphics.drawable.Drawable resource, Object model, Target<android.graphics.drawable.Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                System.out.println("DEBUG: ✅ Imagen cargada exitosamente para: " + producto.getNombre());
                                // Returning false lets Glide put the loaded image into the view
                                // itself.
                                return false;
                            }
                        })
                        .into(imgProducto);
                } else {
                    System.out.println("DEBUG: ❌ ProductoActivity - No hay imagen para: " + producto.getNombre());
                    // The image view is hidden and the text placeholder shown, so the card
                    // reflects the missing photo.
                    imgProducto.setVisibility(View.GONE);
                    tvNoImagen.setVisibility(View.VISIBLE);
                }
                
                // Configurar botones
                TextView btnVerMas = cardProducto.findViewById(R.id.btn_ver_mas_producto);
                
                // Configurar evento de agregar al carrito
                botonAgregar.setOnClickListener(v -> mostrarDialogoCantidad(producto));
                
                // Configurar evento de ver más
                btnVerMas.setOnClickListener(v -> {
                    System.out.println("DEBUG: 🔍 Botón Ver más presionado para: " + producto.getNombre());
                    verDetalleProducto(producto);
                });
                
                // Agregar al contenedor vertical
                contenedorVertical.addView(cardProducto);
            }
            
            // Agregar el contenedor vertical al contenedor principal
            layoutProductosContainer.addView(contenedorVertical);
        }
        
        System.out.println("DEBUG: Productos mostrados en contenedor");
    }
    
    /**
     * Passes the whole Producto as an extra, which compiles only because Producto is Serializable
     * or Parcelable. The receiving screen has to read it under the same "producto" key.
     */
    private void verDetalleProducto(Producto producto) {
        System.out.println("DEBUG: 🚀 Navegando al detalle del producto: " + producto.getNombre());
        
        // Navegar a ProductoInfoActivity
        Intent intent = new Intent(this, ProductoInfoActivity.class);
        intent.putExtra("producto", producto);
        startActivity(intent);
    }

    /**
     * Wires the header shortcuts, the phone button, logout and the footer. It is called once from
     * onCreate, after the views are found.
     */
    private void configurarEventos() {
        // Evento para abrir carrito
        layoutCarritoHeader.setOnClickListener(v -> {
            Intent intent = new Intent(this, CarritoActivity.class);
            startActivity(intent);
        });

        // Evento para abrir compras
        layoutComprasHeader.setOnClickListener(v -> {
            Intent intent = new Intent(this, ComprasActivity.class);
            startActivity(intent);
        });

        // Evento para llamar
        btnLlamarAhora.setOnClickListener(v -> {
            // ACTION_DIAL only opens the dialer with the number filled in. The user still places
            // the call, so no call permission is involved.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(android.net.Uri.parse("tel:(000) 555-0100"));
            startActivity(intent);
        });

        // Evento para cerrar sesión
        Button btnCerrarSesion = findViewById(R.id.btnCerrarSesion);
        // The logout button is optional in the layout. Without it, no listener is set.
        if (btnCerrarSesion != null) {
            btnCerrarSesion.setOnClickListener(v -> {
                // Volver al login en una tarea nueva
                Intent intent = new Intent(this, LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK removes this screen and every earlier one from
                // the task, so pressing Back on the login screen cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                Toast.makeText(this, "Sesión cerrada", Toast.LENGTH_SHORT).show();
            });
        }
        
        // Configurar navegación del footer
        BottomNavigationHandler navigationHandler = new BottomNavigationHandler(this);
        // Footer listeners are attached last, after the header views are wired.
        navigationHandler.initBottomNavigation();
    }

    private void cargarProductosDesdeAPI() {
        // Usar ApiClient para obtener datos reales
        ApiClient.getProductos(null, null, 0, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The callback may arrive off the main thread, and every step below touches views,
                // so the work is posted with runOnUiThread.
                runOnUiThread(() -> {
                    try {
                        System.out.println("DEBUG: Procesando respuesta de la API...");
                        
                        // Parsear los productos desde la respuesta de la API
                        Map<String, List<Producto>> productosPorSucursal = parsearProductosPorSucursal(response);
                        
                        // The local map here has the same name as the field and hides it, so the
                        // field is reached through ProductoActivity.this further down.
                        if (productosPorSucursal.isEmpty()) {
                            System.out.println("WARNING: No se encontraron productos en la respuesta");
                            Toast.makeText(ProductoActivity.this, "No se encontraron productos disponibles", Toast.LENGTH_SHORT).show();
                            // Inicializar con datos de ejemplo
                            inicializarProductosPorSucursalFallback();
                            if (adapter != null) {
                                // Here the name refers to the local, empty map, not to the
                                // fallback data just loaded into the field.
                                adapter.actualizarDatos(productosPorSucursal);
                            }
                            return;
                        }
                        
                        // Cargar todos los productos para filtros
                        todosLosProductos.clear();
                        for (List<Producto> productos : productosPorSucursal.values()) {
                            todosLosProductos.addAll(productos);
                        }
                        
                        System.out.println("DEBUG: Total productos cargados: " + todosLosProductos.size());
                        
                        // Actualizar datos
                        ProductoActivity.this.productosPorSucursal.clear();
                        // The contents are copied into the existing field map instead of replacing
                        // the field, so every method keeps working on the same map object.
                        ProductoActivity.this.productosPorSucursal.putAll(productosPorSucursal);
                        
                        // Actualizar spinners
                        actualizarSpinnerSucursales();
                        // The branch entries come from the field map filled just above. The
                        // rebuilt category adapter resets that spinner to its first entry.
                        actualizarSpinnerCategorias();
                        
                        // Mostrar productos iniciales
                        mostrarProductosEnContenedor();
                        
                        System.out.println("DEBUG: Productos cargados exitosamente");
                    } catch (Exception e) {
                        System.out.println("ERROR en cargarProductosDesdeAPI: " + e.getMessage());
                        e.printStackTrace();
                        Toast.makeText(ProductoActivity.this, "Error al procesar productos: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        // Inicializar con datos de ejemplo en caso de error
                        inicializarProductosPorSucursalFallback();
                        if (adapter != null) {
                            adapter.actualizarDatos(ProductoActivity.this.productosPorSucursal);
                        }
                    }
                });
            }

            @Override
            public void onError(String error) {
                // Same move to the main thread as in onSuccess. The fallback also updates the
                // branch spinner and redraws the container.
                runOnUiThread(() -> {
                    Toast.makeText(ProductoActivity.this, "Error al cargar productos: " + error, Toast.LENGTH_LONG).show();
                    // Inicializar con datos de ejemplo en caso de error
                    inicializarProductosPorSucursalFallback();
                    // With no local map in this method, productosPorSucursal is the field, which
                    // now holds the fallback groups.
                    if (adapter != null) {
                        adapter.actualizarDatos(productosPorSucursal);
                    }
                });
            }
        });
    }

    /**
     * Expects an object whose "productos_por_sucursal" array holds entries, each with a "sucursal"
     * object carrying "nombre" and a "productos" array. Each product goes through parsearProducto
     * together with its branch entry. The result maps each branch name to its products, in the
     * order they appear in the arrays.
     */
    private Map<String, List<Producto>> parsearProductosPorSucursal(JSONObject response) {
        // This map is returned even when parsing fails, so callers always get a map, which may be
        // empty or partial.
        Map<String, List<Producto>> productosPorSucursal = new HashMap<>();
        
        // getJSONArray, getJSONObject and getString throw when a key is missing or has the wrong
        // type. The catch then returns the branches parsed up to that point.
        try {
            System.out.println("DEBUG: Respuesta de la API: " + response.toString());
            
            if (response == null) {
                System.out.println("ERROR: La respuesta de la API es null");
                return productosPorSucursal;
            }
            
            if (response.has("productos_por_sucursal")) {
                JSONArray sucursalesArray = response.getJSONArray("productos_por_sucursal");
                System.out.println("DEBUG: Número de sucursales encontradas: " + sucursalesArray.length());
                
                for (int i = 0; i < sucursalesArray.length(); i++) {
                    JSONObject sucursalObj = sucursalesArray.getJSONObject(i);
                    // A branch without "sucursal" or "nombre" throws here and stops parsing of the
                    // remaining branches.
                    String nombreSucursal = sucursalObj.getJSONObject("sucursal").getString("nombre");
                    
                    List<Producto> productos = new ArrayList<>();
                    JSONArray productosArray = sucursalObj.getJSONArray("productos");
                    
                    System.out.println("DEBUG: Sucursal: " + nombreSucursal + ", Productos: " + productosArray.length());
                    
                    for (int j = 0; j < productosArray.length(); j++) {
                        JSONObject productoObj = productosArray.getJSONObject(j);
                        Producto producto = parsearProducto(productoObj, sucursalObj);
                        productos.add(producto);
                    }
                    
                    // A repeated branch name replaces the earlier list, so only the last array
                    // with that name is kept.
                    productosPorSucursal.put(nombreSucursal, productos);
                }
            } else {
                System.out.println("ERROR: La respuesta no contiene 'productos_por_sucursal'");
                System.out.println("DEBUG: Claves disponibles: " + response.keys());
            }
            
        } catch (Exception e) {
            System.out.println("ERROR al parsear productos: " + e.getMessage());
            e.printStackTrace();
        }
        
        return productosPorSucursal;
    }

    /**
     * Detecta la categoría de un producto basándose en su nombre
     */
    private String detectarCategoria(String nombreProducto) {
        // The first matching group wins, so check order decides overlaps. "Arenero" matches
        // "arenero" in Muebles before Higiene's "arena". Shampoos and wipes ("toallitas") are kept
        // out of Comida, so "Shampoo Premium" and "Toallitas húmedas" reach Higiene.
        if (nombreProducto == null) return "General";
        
        // Lowercasing uses the default locale. Accented keywords only match accented names, so
        // "Arnes" without the accent misses "arnés" and ends up as General.
        String nombre = nombreProducto.toLowerCase();
        
        // Categoría Comida
        if (!nombre.contains("shampoo") && !nombre.contains("toallitas") && (nombre.contains("alimento") || nombre.contains("comida") || nombre.contains("puppy") || 
            nombre.contains("snacks") || nombre.contains("húmeda") || nombre.contains("premium"))) {
            // "premium" alone is enough, so "Cama Premium" becomes Comida, not Muebles.
            return "Comida";
        }
        
        // Categoría Remedios
        if (nombre.contains("antibiótico") || nombre.contains("desparasitante") || nombre.contains("pipeta") || 
            nombre.contains("vitaminas") || nombre.contains("suplemento") || nombre.contains("medicinal") || 
            nombre.contains("oftálmico") || nombre.contains("dermatológico") || nombre.contains("antibacteriales")) {
            // Example: "Pipeta antipulgas" returns Remedios before the later groups are tried.
            return "Remedios";
        }
        
        // Categoría Accesorios
        if (nombre.contains("collar") || nombre.contains("arnés") || nombre.contains("correa") || 
            nombre.contains("bozal") || nombre.contains("plato") || nombre.contains("transportadora") || 
            nombre.contains("jaula") || nombre.contains("cortaúñas") || nombre.contains("cepillo")) {
            // "Cepillo dentífrico" contains both "cepillo" and "dentífrico", and it returns
            // Accesorios because this group is checked before Higiene.
            return "Accesorios";
        }
        
        // Categoría Muebles
        if (nombre.contains("cama") || nombre.contains("cucha") || nombre.contains("arenero") || 
            nombre.contains("rascador") || nombre.contains("poste")) {
            // Like every keyword, "poste" matches as a substring, so any longer word that contains
            // it also lands here.
            return "Muebles";
        }
        
        // Categoría Juguetes
        if (nombre.contains("juguete") || nombre.contains("pelota") || nombre.contains("kong") || 
            nombre.contains("cuerda") || nombre.contains("ratón") || nombre.contains("dispensador")) {
            // Example: "Kong Classic" and "Pelota de goma" both return Juguetes.
            return "Juguetes";
        }
        
        // Categoría Higiene
        if (nombre.contains("shampoo") || nombre.contains("arena") || nombre.contains("dentífrico") || 
            nombre.contains("limpiador") || nombre.contains("toallitas") || nombre.contains("húmedas")) {
            // Names with "shampoo" or "toallitas" are kept out of Comida by the first group, and
            // they are caught here.
            return "Higiene";
        }
        
        // A name that matches no keyword, such as "Caja", gets "General", which also becomes a
        // category spinner entry.
        return "General";
    }

    /**
     * Builds one Producto from a product object and its branch entry, using a default for each
     * absent field, so a sparse object still gives a usable product. The name is set before the
     * category, because the category is derived from it.
     */
    private Producto parsearProducto(JSONObject productoObj, JSONObject sucursalObj) {
        // The product is created before the try, so an exception part-way still returns it with
        // the fields set so far.
        Producto producto = new Producto();
        
        try {
            if (productoObj == null) {
                System.out.println("ERROR: productoObj es null");
                return producto;
            }
            
            producto.setId(productoObj.optInt("id", 0));
            producto.setNombre(productoObj.optString("nombre", "Producto sin nombre"));
            producto.setDescripcion(productoObj.optString("descripcion", ""));
            // An absent or non-numeric price reads as 0.0, and an absent stock reads as 0.
            producto.setPrecio(productoObj.optDouble("precio", 0.0));
            producto.setStock(productoObj.optInt("stock", 0));
            
            // Manejo seguro del campo sucursal
            if (sucursalObj != null && sucursalObj.has("sucursal")) {
                JSONObject sucursalInfo = sucursalObj.getJSONObject("sucursal");
                // Branch id and name come from the enclosing branch entry, not from the product
                // object.
                producto.setId_sucursal(sucursalInfo.optInt("id", 0));
                producto.setSucursal_nombre(sucursalInfo.optString("nombre", "Sin sucursal"));
            } else {
                // Without branch data, the product is grouped under "Sin sucursal" once filters
                // are applied.
                producto.setId_sucursal(0);
                producto.setSucursal_nombre("Sin sucursal");
            }
            
            // Manejo de url_foto - la API podría no enviarlo
            String urlFoto = productoObj.optString("url_foto", "");
            // An absent photo is stored as an empty string rather than null.
            producto.setUrl_foto(urlFoto);
            System.out.println("DEBUG: Producto " + producto.getNombre() + " - URL foto: '" + urlFoto + "' - Tiene imagen: " + producto.tieneImagen());
            
            // Detectar categoría basándose en el nombre del producto
            String categoriaDetectada = detectarCategoria(producto.getNombre());
            producto.setCategoria(categoriaDetectada);
            
            // Campos adicionales con valores por defecto si no existen
            producto.setEstado_stock(productoObj.optString("estado_stock", "disponible"));
            producto.setEstado_stock_texto(productoObj.optString("estado_stock_texto", "Disponible"));
            // Without a formatted price, one is built with no decimals: 1250.0 gives "$1250" and
            // 449.6 gives "$450", with no thousands separator.
            producto.setPrecio_formateado(productoObj.optString("precio_formateado", String.format("$%.0f", producto.getPrecio())));
            
            System.out.println("DEBUG: Producto parseado: " + producto.getNombre() + " - Categoría: " + categoriaDetectada + " - Sucursal: " + producto.getSucursal_nombre());
            
        } catch (Exception e) {
            System.out.println("ERROR al parsear producto individual: " + e.getMessage());
            e.printStackTrace();
        }
        
        return producto;
    }

    private void inicializarProductosPorSucursalFallback() {
        // The field map is cleared first, so groups left over from an earlier parse or filter run
        // cannot mix with the samples.
        productosPorSucursal.clear();
        
        List<Producto> productosCentro = new ArrayList<>();
        Producto producto1 = new Producto();
        producto1.setId(1);
        producto1.setNombre("Comida Premium Adulto");
        producto1.setDescripcion("Nutrición completa para perros adultos.");
        producto1.setPrecio(450.0);
        producto1.setPrecio_formateado("$450");
        producto1.setStock(10);
        producto1.setId_sucursal(1);
        producto1.setSucursal_nombre("Centro");
        producto1.setEstado_stock("disponible");
        productosCentro.add(producto1);
        
        Producto producto2 = new Producto();
        producto2.setId(2);
        producto2.setNombre("Arnés Reflectante");
        producto2.setDescripcion("Arnés de seguridad para paseos nocturnos.");
        producto2.setPrecio(650.0);
        producto2.setPrecio_formateado("$650");
        producto2.setStock(5);
        producto2.setId_sucursal(1);
        producto2.setSucursal_nombre("Centro");
        producto2.setEstado_stock("disponible");
        productosCentro.add(producto2);
        
        productosPorSucursal.put("Sucursal Centro", productosCentro);
        
        List<Producto> productosNorte = new ArrayList<>();
        Producto producto3 = new Producto();
        producto3.setId(3);
        producto3.setNombre("Shampoo Antialérgico");
        producto3.setDescripcion("Shampoo especial para pieles sensibles.");
        producto3.setPrecio(280.0);
        producto3.setPrecio_formateado("$280");
        producto3.setStock(12);
        producto3.setId_sucursal(2);
        producto3.setSucursal_nombre("Norte");
        producto3.setEstado_stock("disponible");
        productosNorte.add(producto3);
        
        productosPorSucursal.put("Sucursal Norte", productosNorte);
        
        // Actualizar spinner de sucursales con datos de fallback
        actualizarSpinnerSucursales();
        // Refilled after the map, so the filters see exactly the sample products.
        todosLosProductos.clear();
        for (List<Producto> productos : productosPorSucursal.values()) {
            todosLosProductos.addAll(productos);
        }
        mostrarProductosEnContenedor();
    }

    /**
     * Replaces carrito with what CarritoManager returns. actualizarCantidadCarrito dereferences it
     * right after, so the manager has to return a cart.
     */
    private void cargarCarrito() {
        carrito = carritoManager.cargarCarrito();
    }

    private void actualizarUI() {
        actualizarCantidadCarrito();
    }

    private void actualizarCantidadCarrito() {
        // A count of zero hides the badge instead of showing "0".
        int cantidad = carrito.getCantidadTotalItems();
        tvCantidadCarritoHeader.setText(String.valueOf(cantidad));
        
        // Debug para verificar que el carrito se está actualizando
        System.out.println("DEBUG: Actualizando carrito - Cantidad: " + cantidad);
    
        // Mostrar/ocultar la cantidad del carrito según si hay productos
        if (cantidad > 0) {
            tvCantidadCarritoHeader.setVisibility(View.VISIBLE);
        } else {
            tvCantidadCarritoHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for a quantity and adds it only after two checks: the product must have stock, and when
     * the cart is not empty the product must belong to the cart's branch. A branch clash hands
     * over to mostrarDialogoConflictoSucursal, which can come back here after emptying the cart.
     */
    private void mostrarDialogoCantidad(Producto producto) {
        // This check also keeps the picker valid: with stock 0, its maximum would be below the
        // minimum of 1.
        if (!producto.tieneStock()) {
            Toast.makeText(this, "Este producto no está disponible", Toast.LENGTH_SHORT).show();
            return;
        }

        // Verificar si el carrito tiene productos de otra sucursal
        if (!carrito.estaVacio() && !producto.esDeSucursal(carrito.getIdSucursal())) {
            mostrarDialogoConflictoSucursal(producto);
            return;
        }

        // Crear diálogo para seleccionar cantidad
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_cantidad_producto, null);
        NumberPicker numberPicker = dialogView.findViewById(R.id.number_picker_cantidad);
        TextView tvStock = dialogView.findViewById(R.id.tv_stock_disponible);

        numberPicker.setMinValue(1);
        // The range runs from 1 to the current stock, so stock 5 allows 1 to 5 and the picker
        // offers no more units than are listed.
        numberPicker.setMaxValue(producto.getStock());
        numberPicker.setValue(1);
        tvStock.setText("Stock disponible: " + producto.getStock());

        new AlertDialog.Builder(this)
            .setTitle("Seleccionar cantidad")
            .setView(dialogView)
            .setPositiveButton("Agregar", (dialog, which) -> {
                // The value is read when the button is pressed, so it reflects where the user left
                // the picker.
                int cantidad = numberPicker.getValue();
                agregarAlCarrito(producto, cantidad);
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * Offers to empty the cart when the product comes from a different branch. Cancelling leaves
     * both the cart and the product untouched.
     */
    private void mostrarDialogoConflictoSucursal(Producto producto) {
        new AlertDialog.Builder(this)
            .setTitle("Conflicto de sucursal")
            .setMessage("Tu carrito contiene productos de la sucursal '" + carrito.getNombreSucursal() + 
                       "'. No puedes agregar productos de diferentes sucursales en el mismo pedido.\n\n" +
                       "¿Quieres vaciar el carrito y agregar este producto?")
            .setPositiveButton("Vaciar y agregar", (dialog, which) -> {
                // The emptied cart is saved and the header updated at once, so cancelling the
                // quantity dialog leaves it empty everywhere. After that, the dialog is shown
                // again for the same product, now with an empty cart.
                carrito.limpiar();
                carritoManager.guardarCarrito(carrito);
                actualizarUI();
                mostrarDialogoCantidad(producto);
            })
            .setNegativeButton("Cancelar", null)
            .show();
    }

    /**
     * Adds to the in-memory cart, saves it so that onResume and other screens read the same
     * contents, then refreshes the header count.
     */
    private void agregarAlCarrito(Producto producto, int cantidad) {
        System.out.println("DEBUG: Agregando al carrito - " + producto.getNombre() + " x" + cantidad);
        
        carrito.agregarProducto(producto, cantidad);
        // Saving before actualizarUI keeps the saved cart and the header count in step.
        carritoManager.guardarCarrito(carrito);
        actualizarUI();
        
        Toast.makeText(this, "Producto agregado al carrito", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Clase para manejar la navegación del footer en ProductoActivity
     */
    private class BottomNavigationHandler {
        /**
         * The activity whose views are searched and which starts and finishes on navigation. The
         * only instance is built in configurarEventos, with this ProductoActivity.
         */
        private final AppCompatActivity activity;
        private LinearLayout navInicio;
        private LinearLayout navPerfil;
        private LinearLayout navProductos;
        private LinearLayout navServicios;

        public BottomNavigationHandler(AppCompatActivity activity) {
            this.activity = activity;
        }

        /**
         * Each footer item is optional, and a missing view simply gets no listener. Leaving for
         * another tab finishes this screen, so tabs do not pile up on the back stack.
         */
        public void initBottomNavigation() {
            // Inicializar las vistas del bottom navigation
            navInicio = activity.findViewById(R.id.nav_inicio);
            navServicios = activity.findViewById(R.id.nav_servicios);
            navProductos = activity.findViewById(R.id.nav_productos);
            navPerfil = activity.findViewById(R.id.nav_perfil);

            // Configurar listeners si los elementos existen
            if (navInicio != null) {
                navInicio.setOnClickListener(v -> {
                    Intent intent = new Intent(ProductoActivity.this, WelcomeActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                });
            }

            if (navServicios != null) {
                navServicios.setOnClickListener(v -> {
                    Intent serviciosIntent = new Intent(ProductoActivity.this, ServiciosActivity.class);
                    activity.startActivity(serviciosIntent);
                    activity.finish();
                });
            }

            // Ya estamos en Productos, así que no se hace nada
            if (navProductos != null) {
                navProductos.setOnClickListener(v -> {});
            }

            if (navPerfil != null) {
                // Uses the outer activity's startActivity and finish directly. Since activity is
                // this same screen, the effect matches the other items.
                navPerfil.setOnClickListener(v -> {
                    Intent perfilIntent = new Intent(ProductoActivity.this, PerfilActivity.class);
                    startActivity(perfilIntent);
                    finish();
                });
            }
        }
    }
}
