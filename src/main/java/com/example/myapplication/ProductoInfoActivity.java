/*
 * Shows one product's detail screen and lets the user add a chosen quantity of it to a persisted
 * shopping cart. onCreate binds the views, wires the listeners, and fills them from a Producto
 * passed in the intent, or builds one from separate extras. It then loads the cart through
 * CarritoManager, and onResume loads it again to refresh the header counter. The chosen quantity
 * lives only in tvCantidadSeleccionada's text. Adding checks stock and branch (sucursal)
 * compatibility and can offer to empty the cart first. It then saves the cart and updates the
 * header count.
 */
package com.example.myapplication;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.example.myapplication.models.CarritoCompras;
import com.example.myapplication.models.Producto;
import com.example.myapplication.utils.CarritoManager;

public class ProductoInfoActivity extends AppCompatActivity {
    
    private ImageView imgProducto;
    private TextView tvNoImagenDetalle;
    private TextView tvNombre, tvPrecio, tvDescripcion, tvEstadoDisponible, tvCantidadSeleccionada;
    private Button btnAgregarCarrito, btnMenosCantidad, btnMasCantidad, btnVolver;
    private TextView tvCategoriaProducto, tvSucursalProducto, tvStockProducto;
    
    // Header del carrito
    private TextView tvCantidadCarritoHeader;
    private LinearLayout layoutCarritoHeader;
    
    /**
     * Set once in cargarDatos and read later by the click listeners and the add flow.
     */
    private Producto producto;
    /**
     * This is the in-memory copy of the stored cart. Each cargarCarrito call replaces it, and
     * every change is written back with guardarCarrito.
     */
    private CarritoCompras carrito;
    private CarritoManager carritoManager;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos_info);
        
        // This must run first: the listeners and loaders below use the views and carritoManager
        // assigned there.
        inicializarComponentes();
        configurarEventos();
        cargarDatos();
        // onResume runs right after onCreate, so on first start the cart is loaded twice.
        cargarCarrito();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        cargarCarrito(); // Recargar carrito por si se modificó
    }
    
    private void inicializarComponentes() {
        // Imagen del producto
        imgProducto = findViewById(R.id.img_producto_detalle);
        tvNoImagenDetalle = findViewById(R.id.tv_no_imagen_detalle);
        
        // Información del producto
        tvNombre = findViewById(R.id.tv_nombre_producto);
        tvPrecio = findViewById(R.id.tv_precio_producto);
        tvDescripcion = findViewById(R.id.tv_descripcion_producto);
        tvEstadoDisponible = findViewById(R.id.tv_estado_disponible);
        tvCantidadSeleccionada = findViewById(R.id.tv_cantidad_seleccionada);
        
        // Botones
        btnAgregarCarrito = findViewById(R.id.btn_agregar_carrito_detalle);
        btnMenosCantidad = findViewById(R.id.btn_menos_cantidad);
        btnMasCantidad = findViewById(R.id.btn_mas_cantidad);
        btnVolver = findViewById(R.id.btn_volver);
        
        // Rubro, sucursal y stock del producto
        tvCategoriaProducto = findViewById(R.id.tv_categoria_producto);
        tvSucursalProducto = findViewById(R.id.tv_sucursal_producto);
        tvStockProducto = findViewById(R.id.tv_stock_producto);
        
        // Header del carrito
        tvCantidadCarritoHeader = findViewById(R.id.tv_cantidad_carrito_header);
        layoutCarritoHeader = findViewById(R.id.layout_carrito_header);
        
        // cargarCarrito and the add flow depend on carritoManager being set here.
        carritoManager = CarritoManager.getInstance(this);
    }
    
    private void configurarEventos() {
        layoutCarritoHeader.setOnClickListener(v -> {
            Intent intent = new Intent(ProductoInfoActivity.this, CarritoActivity.class);
            startActivity(intent);
        });
        
        btnAgregarCarrito.setOnClickListener(v -> agregarCantidadSeleccionada());
        
        btnMenosCantidad.setOnClickListener(v -> {
            // The text is only ever set by this class to whole numbers, so parseInt sees valid
            // input. The minus button stops at 1: at "1" nothing changes.
            int cantidad = Integer.parseInt(tvCantidadSeleccionada.getText().toString());
            if (cantidad > 1) {
                tvCantidadSeleccionada.setText(String.valueOf(cantidad - 1));
            }
        });
        
        btnMasCantidad.setOnClickListener(v -> {
            int cantidad = Integer.parseInt(tvCantidadSeleccionada.getText().toString());
            // The plus button stops at the stock. With a stock of 5, a quantity of 5 stays 5. With
            // a stock of 0 or less, it stays at 1.
            if (cantidad < producto.getStock()) {
                tvCantidadSeleccionada.setText(String.valueOf(cantidad + 1));
            }
        });
        
        btnVolver.setOnClickListener(v -> finish());
    }
    
    private void cargarDatos() {
        Intent intent = getIntent();
        
        // Cargar datos del producto
        producto = (Producto) intent.getSerializableExtra("producto");
        if (producto == null) {
            // Si no hay producto como objeto, crear uno desde los campos
            producto = new Producto();
            producto.setNombre(intent.getStringExtra("nombre_producto") != null ? intent.getStringExtra("nombre_producto") : "Producto");
            producto.setPrecio_formateado(intent.getStringExtra("precio") != null ? intent.getStringExtra("precio") : "$0");
            producto.setDescripcion(intent.getStringExtra("descripcion") != null ? intent.getStringExtra("descripcion") : "Descripción no disponible");
            producto.setCategoria(intent.getStringExtra("categoria") != null ? intent.getStringExtra("categoria") : "Sin categoría");
            producto.setSucursal_nombre(intent.getStringExtra("sucursal") != null ? intent.getStringExtra("sucursal") : "Centro");
            producto.setStock(intent.getIntExtra("stock", 10));
            // The branch id is fixed here no matter what the "sucursal" extra says. The name only
            // affects what is displayed.
            producto.setId_sucursal(1); // Valor por defecto
            producto.setEstado_stock("disponible"); // Valor por defecto
        }
        
        // Mostrar información del producto
        tvNombre.setText(producto.getNombre());
        tvPrecio.setText(producto.getPrecio_formateado());
        tvDescripcion.setText(producto.getDescripcion());
        
        // Mostrar información del producto
        tvCategoriaProducto.setText("Rubro: " + (producto.getCategoria() != null ? producto.getCategoria() : "Sin categoría"));
        tvSucursalProducto.setText("Sucursal: " + (producto.getSucursal_nombre() != null ? producto.getSucursal_nombre() : "Sin sucursal"));
        tvStockProducto.setText("Stock disponible: " + producto.getStock() + " unidades");
        
        // Mostrar estado del producto
        if (producto.tieneStock()) {
            tvEstadoDisponible.setText("Disponible");
            tvEstadoDisponible.setBackgroundResource(R.drawable.bg_circle_green);
        } else {
            tvEstadoDisponible.setText("Agotado");
            tvEstadoDisponible.setBackgroundResource(R.drawable.bg_circle_red);
        }
        
        // Cargar imagen del producto
        Log.d("ProductoInfo", "Producto: " + producto.getNombre() + ", URL: " + producto.getUrl_foto() + ", Tiene imagen: " + producto.tieneImagen());
        if (producto.tieneImagen()) {
            imgProducto.setVisibility(View.VISIBLE);
            tvNoImagenDetalle.setVisibility(View.GONE);
            
            // A URL not starting with "http" is treated as a path on the API host. For example,
            // "img/a.jpg" becomes the host base followed by "img/a.jpg".
            String urlOriginal = producto.getUrl_foto();
            System.out.println("DEBUG: 🔍 ProductoInfo - Cargando imagen para: " + producto.getNombre());
            System.out.println("DEBUG: 🔍 URL original: '" + urlOriginal + "'");
            
            // Construir URL completa si es relativa
            String urlCompleta = urlOriginal.startsWith("http") ? urlOriginal : 
                    ApiClient.BASE_URL + urlOriginal;
            System.out.println("DEBUG: 🔍 URL completa: '" + urlCompleta + "'");
            
            // The placeholder and the error image are the same icon, so a failed load looks like
            // one still loading. Both listener callbacks return false, so Glide still applies the
            // image or the error drawable itself. DiskCacheStrategy.ALL caches both the original
            // and the circle-cropped result.
            Glide.with(this)
                    .load(urlCompleta)
                    .placeholder(R.drawable.ic_products)
                    .error(R.drawable.ic_products)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new CircleCrop())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            System.out.println("DEBUG: ❌ Error cargando imagen: " + (e != null ? e.getMessage() : null) + " para URL: " + urlCompleta);
                            return false;
                        }
                        
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            System.out.println("DEBUG: ✅ Imagen cargada exitosamente para: " + producto.getNombre());
                            return false;
                        }
                    })
                    .into(imgProducto);
        } else {
            System.out.println("DEBUG: ❌ ProductoInfo - No hay imagen para: " + producto.getNombre());
            imgProducto.setVisibility(View.GONE);
            tvNoImagenDetalle.setVisibility(View.VISIBLE);
        }
        
        // Inicializar cantidad seleccionada
        tvCantidadSeleccionada.setText("1");
    }
    
    private void cargarCarrito() {
        carrito = carritoManager.cargarCarrito();
        actualizarContadorCarrito();
    }
    
    private void actualizarContadorCarrito() {
        // The header badge shows the cart's total and is hidden when that total is 0.
        int cantidadTotal = carrito.getCantidadTotalItems();
        tvCantidadCarritoHeader.setText(String.valueOf(cantidadTotal));
        
        if (cantidadTotal > 0) {
            tvCantidadCarritoHeader.setVisibility(View.VISIBLE);
        } else {
            tvCantidadCarritoHeader.setVisibility(View.GONE);
        }
    }
    
    private void agregarCantidadSeleccionada() {
        // The checks run in order: stock, then branch, then quantity. Only a non-empty cart is
        // compared against this product's branch, because an empty cart accepts any branch.
        if (!producto.tieneStock()) {
            Toast.makeText(this, "Este producto no está disponible", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Verificar si hay conflicto de sucursal
        if (!carrito.estaVacio() && !producto.esDeSucursal(carrito.getIdSucursal())) {
            mostrarDialogoConflictoSucursal();
            return;
        }
        
        // The quantity is read from the view at click time, so it reflects the latest plus and
        // minus presses.
        int cantidad = Integer.parseInt(tvCantidadSeleccionada.getText().toString());
        agregarAlCarrito(cantidad);
    }
    
    private void mostrarDialogoConflictoSucursal() {
        // The message names the branch already in the cart, taken from carrito at the moment the
        // dialog is built.
        new AlertDialog.Builder(this)
                .setTitle("Conflicto de sucursal")
                .setMessage("Tu carrito contiene productos de la sucursal '" + carrito.getNombreSucursal() + 
                           "'. No puedes agregar productos de diferentes sucursales en el mismo pedido.\n\n" +
                           "¿Quieres vaciar el carrito y agregar este producto?")
                .setPositiveButton("Vaciar y agregar", (dialog, which) -> {
                    // The emptied cart is saved and the header count updated at once. The second
                    // pass finds the cart empty, so it cannot come back to this dialog.
                    carrito.limpiar();
                    carritoManager.guardarCarrito(carrito);
                    actualizarContadorCarrito();
                    agregarCantidadSeleccionada();
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
    
    private void agregarAlCarrito(int cantidad) {
        // The cart is saved right after the change, so CarritoActivity and later cargarCarrito
        // calls see the new item.
        carrito.agregarProducto(producto, cantidad);
        carritoManager.guardarCarrito(carrito);
        
        actualizarContadorCarrito();
        
        Toast.makeText(this, "Producto agregado al carrito", Toast.LENGTH_SHORT).show();
        
        // Mostrar opciones después de agregar
        new AlertDialog.Builder(this)
                .setTitle("Producto agregado")
                .setMessage("¿Quieres ver tu carrito?")
                .setPositiveButton("Ver carrito", (dialog, which) -> {
                    Intent intent = new Intent(ProductoInfoActivity.this, CarritoActivity.class);
                    startActivity(intent);
                })
                .setNegativeButton("Continuar", null)
                .show();
    }
}
