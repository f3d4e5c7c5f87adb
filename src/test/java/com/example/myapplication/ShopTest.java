/*
 * Exercises the shop under Robolectric against the server behind ApiClient. It covers browsing and
 * filtering the catalogue in ProductoActivity, the product detail, adding to the cart, editing and
 * emptying it in CarritoActivity, checking out, and listing and cancelling purchases. Each test
 * starts with an empty stored cart and a fresh demo login. Views are found by names, card, row and
 * purchase, and dialogs are handled through dialog, message and press. Outcomes are checked again
 * on the server through compras and stock. buyElsewhere places orders straight through venta.php,
 * either to create pending purchases or to lower stock before a screen opens.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.myapplication.models.CarritoCompras;
import com.example.myapplication.utils.CarritoManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class ShopTest extends ApiTestBase {
    /**
     * Branch and product names exactly as the server lists them; every finder compares text with
     * them exactly.
     */
    private static final String CENTRO = "Sucursal Centro";
    private static final String NORTE = "Sucursal Norte";
    private static final String PELOTA = "Pelota de goma resistente";
    private static final String CAMA = "Cama acolchada mediana";

    @Before
    public void loginWithEmptyCart() throws Exception {
        // CarritoManager is a process-wide singleton: a cart left by an earlier test would stay.
        CarritoManager.getInstance(RuntimeEnvironment.getApplication()).limpiarCarrito();
        login(DEMO_EMAIL, DEMO_PASSWORD);
    }

    private ProductoActivity openShop() {
        // The catalogue loads asynchronously; waiting until any entry is listed keeps later
        // lookups from reading an empty container.
        ProductoActivity shop = Robolectric.buildActivity(ProductoActivity.class).setup().get();
        waitUntil("the catalogue", () -> !names(shop).isEmpty());
        return shop;
    }

    /** Branch titles and product names as the catalogue lists them, in order. */
    private static List<String> names(Activity shop) {
        // The container alternates a branch title TextView with a group of product cards. Titles
        // get a leading "# " so that branch headings and products stay apart in the expected
        // lists.
        List<String> out = new ArrayList<>();
        ViewGroup container = shop.findViewById(R.id.layout_productos_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView) {
                out.add("# " + ((TextView) child).getText());
            } else {
                ViewGroup cards = (ViewGroup) child;
                for (int j = 0; j < cards.getChildCount(); j++) {
                    out.add(((TextView) cards.getChildAt(j).findViewById(R.id.tv_nombre_producto)).getText().toString());
                }
            }
        }
        return out;
    }

    /** The card of a product in a branch's section. */
    private static View card(Activity shop, String sucursal, String producto) {
        ViewGroup container = shop.findViewById(R.id.layout_productos_container);
        // Stops one child short of the end, because a matching title must have its card group at i
        // + 1. If no card matches, it fails and names both the product and the branch.
        for (int i = 0; i + 1 < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(sucursal)) {
                ViewGroup cards = (ViewGroup) container.getChildAt(i + 1);
                for (int j = 0; j < cards.getChildCount(); j++) {
                    View card = cards.getChildAt(j);
                    if (((TextView) card.findViewById(R.id.tv_nombre_producto)).getText().toString().equals(producto)) {
                        return card;
                    }
                }
            }
        }
        throw new AssertionError(producto + " is not listed under " + sucursal);
    }

    /**
     * Picks the item by its visible label and fails when no item has it. Idling the main looper
     * lets the selection listener filter the list again before the caller reads it.
     */
    private static void select(Activity activity, int spinnerId, String label) {
        Spinner spinner = activity.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail(label + " is not offered");
    }

    /**
     * Returns the latest dialog, and fails unless it is still showing, so a dialog dismissed
     * earlier is not taken for the next one. The cast requires an AppCompat dialog.
     */
    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("no dialog showing", dialog.isShowing());
        return (AlertDialog) dialog;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling after the click runs whatever the button posted, such as a follow-up dialog or toast,
     * before the test looks for it.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a product from the catalogue through the quantity dialog. */
    private static void addFromList(ProductoActivity shop, String sucursal, String producto, int cantidad) {
        // The add button opens the quantity dialog, which dialog() can find only after the looper
        // idles. The picker value set here is the quantity the positive button adds.
        card(shop, sucursal, producto).findViewById(R.id.btn_agregar_producto).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = dialog();
        ((NumberPicker) dialog.findViewById(R.id.number_picker_cantidad)).setValue(cantidad);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Reads the cart back through CarritoManager, where the screens keep it, rather than through
     * any screen.
     */
    private static CarritoCompras storedCart() {
        return CarritoManager.getInstance(RuntimeEnvironment.getApplication()).cargarCarrito();
    }

    /** The client's purchases as compras.php lists them. */
    private static JSONArray compras() throws Exception {
        return get(ApiClient.ENDPOINT_PRODUCTOS_COMPRAS).getJSONArray("compras");
    }

    /** A product's stock at a branch, as listado-productos.php lists it. */
    private static int stock(String sucursal, String producto) throws Exception {
        // Walks productos_por_sucursal to the named branch and then the named product, and returns
        // its current stock on the server. It fails if either name is absent.
        JSONArray grupos = get(ApiClient.ENDPOINT_PRODUCTOS_LISTADO).getJSONArray("productos_por_sucursal");
        for (int i = 0; i < grupos.length(); i++) {
            JSONObject grupo = grupos.getJSONObject(i);
            if (grupo.getJSONObject("sucursal").getString("nombre").equals(sucursal)) {
                JSONArray productos = grupo.getJSONArray("productos");
                for (int j = 0; j < productos.length(); j++) {
                    if (productos.getJSONObject(j).getString("nombre").equals(producto)) {
                        return productos.getJSONObject(j).getInt("stock");
                    }
                }
            }
        }
        throw new AssertionError(producto + " is not sold at " + sucursal);
    }

    private CarritoActivity openCart() {
        // Built without extras; the screen shows whatever the earlier steps left in the stored
        // cart.
        return Robolectric.buildActivity(CarritoActivity.class).setup().get();
    }

    /** The cart's row of a product. */
    private static View row(CarritoActivity cart, String producto) {
        // Each child of container_items_carrito is one product row, matched by the exact product
        // name.
        ViewGroup items = cart.findViewById(R.id.container_items_carrito);
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_nombre_producto_carrito)).getText().toString().equals(producto)) {
                return row;
            }
        }
        throw new AssertionError(producto + " is not in the cart");
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void browseTheCatalogueByBranchWithSearchCategoryAndOrder() {
        ProductoActivity shop = openShop();
        // With no filters, all three branches have a section.
        assertTrue(names(shop).containsAll(List.of("# " + CENTRO, "# " + NORTE, "# Sucursal Oeste")));

        // Choosing Norte alone lists only that branch's section, in catalogue order.
        select(shop, R.id.spinner_sucursal, NORTE);
        assertEquals(List.of("# " + NORTE, "Alimento premium perro adulto 15 kg", "Alimento gato castrado 7,5 kg",
                "Pipeta antipulgas perro 10-20 kg", "Collar ajustable de nylon", PELOTA,
                "Rascador con poste de sisal"), names(shop));

        // The search ignores surrounding spaces and letter case, so the padded, upper-case term
        // still matches both food products. Precio Menor then orders them, cat food first.
        type(shop, R.id.et_buscar, "  ALIMENTO ");
        select(shop, R.id.spinner_orden, "Precio Menor");
        assertEquals(List.of("# " + NORTE, "Alimento gato castrado 7,5 kg", "Alimento premium perro adulto 15 kg"),
                names(shop));

        // The search is cleared, but the branch stays Norte, and the Muebles category leaves only
        // the Rascador.
        type(shop, R.id.et_buscar, "");
        select(shop, R.id.spinner_categoria, "Muebles");
        assertEquals(List.of("# " + NORTE, "Rascador con poste de sisal"), names(shop));

        // The filters combine. With Muebles still chosen, all branches show their furniture, and
        // Stock orders the items within each section. CAMA is sold in two branches, so card must
        // be given the branch.
        select(shop, R.id.spinner_sucursal, "Todas las sucursales");
        select(shop, R.id.spinner_orden, "Stock");
        assertEquals(List.of("# " + CENTRO, CAMA, "# " + NORTE, "Rascador con poste de sisal", "# Sucursal Oeste", CAMA),
                names(shop));
        // Prices use a dot as thousands separator and no decimals: 28000 shows as $28.000.
        assertEquals("Stock: 3", rowText(card(shop, CENTRO, CAMA), R.id.tv_stock_producto));
        assertEquals("$28.000", rowText(card(shop, CENTRO, CAMA), R.id.tv_precio_producto));
    }

    @Test
    public void aProductsDetailShowsItsDataAndPhoto() {
        ProductoActivity shop = openShop();
        View card = card(shop, NORTE, "Alimento premium perro adulto 15 kg");
        // The detail screen reads the product from the started intent, so it is built from that
        // intent.
        clickIn(card, R.id.btn_ver_mas_producto);
        Intent next = nextStarted(shop);
        assertEquals(ProductoInfoActivity.class.getName(), next.getComponent().getClassName());

        ProductoInfoActivity info = Robolectric.buildActivity(ProductoInfoActivity.class, next).setup().get();
        assertEquals("Alimento premium perro adulto 15 kg", text(info, R.id.tv_nombre_producto));
        assertEquals("$52.000", text(info, R.id.tv_precio_producto));
        // A stock of 6 shows Disponible; a stock of 0 shows Agotado, as
        // aSoldOutProductAndAnEmptyCartSendNothing checks.
        assertEquals("Disponible", text(info, R.id.tv_estado_disponible));
        assertEquals("Rubro: Comida", text(info, R.id.tv_categoria_producto));
        assertEquals("Sucursal: " + NORTE, text(info, R.id.tv_sucursal_producto));
        assertEquals("Stock disponible: 6 unidades", text(info, R.id.tv_stock_producto));
        assertEquals("Alimento balanceado para perros adultos de raza mediana y grande.",
                text(info, R.id.tv_descripcion_producto));

        // The photo's relative path is fetched from the server under ApiClient.BASE_URL.
        ImageView foto = info.findViewById(R.id.img_producto_detalle);
        // The image view starts visible, with the ic_products placeholder. The wait ends when a
        // drawable not created from that resource replaces it, and the last check confirms a
        // bitmap was loaded.
        assertEquals(View.VISIBLE, foto.getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.tv_no_imagen_detalle).getVisibility());
        waitUntil("the photo in place of the placeholder", () -> foto.getDrawable() != null
                && shadowOf(foto.getDrawable()).getCreatedFromResId() != R.drawable.ic_products);
        assertTrue(foto.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void aCatalogueWithoutProductsShowsTheSampleProducts() {
        // Removing the cookies drops the login's session, so the listing finds no products. The
        // activity then shows a toast and falls back to built-in sample products.
        ConexionHTTP.HttpClient.getCookieManager().getCookieStore().removeAll();
        ProductoActivity shop = Robolectric.buildActivity(ProductoActivity.class).setup().get();
        waitForToast("No se encontraron productos disponibles");
        assertTrue(names(shop).toString(), names(shop).containsAll(List.of("Comida Premium Adulto", "Shampoo Antialérgico")));
    }

    @Test
    public void addToTheCartFromTheListAndFromTheDetail() {
        ProductoActivity shop = openShop();
        // Adding the same product twice adds up: 3 and then 2 more show 5 in the header.
        addFromList(shop, CENTRO, PELOTA, 3);
        assertEquals("Producto agregado al carrito", ShadowToast.getTextOfLatestToast());
        assertEquals("3", text(shop, R.id.tv_cantidad_carrito_header));
        addFromList(shop, CENTRO, PELOTA, 2);
        assertEquals("5", text(shop, R.id.tv_cantidad_carrito_header));

        clickIn(card(shop, NORTE, "Collar ajustable de nylon"), R.id.btn_ver_mas_producto);
        ProductoInfoActivity info = Robolectric.buildActivity(ProductoInfoActivity.class, nextStarted(shop)).setup().get();
        // The detail screen reads the same stored cart, so its header also shows 5.
        assertEquals("5", text(info, R.id.tv_cantidad_carrito_header));
        // Two presses on plus take the quantity from 1 to 3.
        click(info, R.id.btn_mas_cantidad);
        click(info, R.id.btn_mas_cantidad);
        // The cart holds Centro products and this one is from Norte, so the app asks before
        // switching branches. Accepting replaces the cart with the new item, leaving 3 in the
        // header and one stored item.
        click(info, R.id.btn_agregar_carrito_detalle);
        AlertDialog conflicto = dialog();
        assertTrue(message(conflicto), message(conflicto).startsWith("Tu carrito contiene productos de la sucursal '" + CENTRO + "'."));
        press(conflicto, DialogInterface.BUTTON_POSITIVE);

        AlertDialog agregado = dialog();
        assertEquals("¿Quieres ver tu carrito?", message(agregado));
        assertEquals("3", text(info, R.id.tv_cantidad_carrito_header));
        // Accepting this second dialog starts the cart screen, which now names Norte as its
        // branch.
        press(agregado, DialogInterface.BUTTON_POSITIVE);
        CarritoActivity cart = Robolectric.buildActivity(CarritoActivity.class, nextStarted(info)).setup().get();
        assertEquals(NORTE, text(cart, R.id.tv_sucursal_nombre));
        assertEquals("3", rowText(row(cart, "Collar ajustable de nylon"), R.id.tv_cantidad_carrito));
        assertEquals(1, storedCart().getItems().size());
    }

    @Test
    public void theCartChangesAQuantityRemovesAProductAndEmpties() {
        ProductoActivity shop = openShop();
        addFromList(shop, CENTRO, PELOTA, 2);
        addFromList(shop, CENTRO, CAMA, 2);
        click(shop, R.id.layout_carrito_header);
        CarritoActivity cart = Robolectric.buildActivity(CarritoActivity.class, nextStarted(shop)).setup().get();
        // Two balls at 3200 and two beds at 28000 make 4 items and a total of 6400 + 56000 =
        // 62400, shown as $62.400.
        assertEquals("4 items", text(cart, R.id.tv_cantidad_items));
        assertEquals(CENTRO, text(cart, R.id.tv_sucursal_nombre));
        assertEquals("$62.400", text(cart, R.id.tv_total_carrito));

        // A third bed gives 3 × 28000 = 84000. A fourth is refused, because Centro has only 3 in
        // stock, and the toast quotes that stock.
        clickIn(row(cart, CAMA), R.id.btn_mas_carrito);
        assertEquals("3", rowText(row(cart, CAMA), R.id.tv_cantidad_carrito));
        assertEquals("$84.000", rowText(row(cart, CAMA), R.id.tv_subtotal_carrito));
        clickIn(row(cart, CAMA), R.id.btn_mas_carrito);
        assertEquals("No hay suficiente stock disponible (Stock: 3)", ShadowToast.getTextOfLatestToast());
        // Two presses on minus take the balls from 2 to 1, so the total becomes 84000 + 3200 =
        // 87200.
        clickIn(row(cart, PELOTA), R.id.btn_menos_carrito);
        clickIn(row(cart, PELOTA), R.id.btn_menos_carrito);
        assertEquals("1", rowText(row(cart, PELOTA), R.id.tv_cantidad_carrito));
        assertEquals("$87.200", text(cart, R.id.tv_total_carrito));

        // Removing a row asks for confirmation first. Once it is accepted, only the three beds
        // remain, both on screen and in the stored cart.
        clickIn(row(cart, PELOTA), R.id.btn_eliminar_carrito);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Producto eliminado del carrito", ShadowToast.getTextOfLatestToast());
        assertEquals("3 items", text(cart, R.id.tv_cantidad_items));
        assertEquals("$84.000", text(cart, R.id.tv_total_carrito));
        assertEquals(3, storedCart().getCantidadTotalItems());

        // tv_cambio_sucursal asks whether to empty the cart. Confirming clears it, shows the empty
        // layout and a $0 total, and disables the buy button.
        click(cart, R.id.tv_cambio_sucursal);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Carrito vaciado", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.layout_carrito_vacio).getVisibility());
        assertEquals("$0", text(cart, R.id.tv_total_carrito));
        assertFalse(cart.findViewById(R.id.btn_comprar).isEnabled());
        assertTrue(storedCart().estaVacio());
    }

    @Test
    public void checkOutAndSeeTheConfirmation() throws Exception {
        // Two balls at 3200 make the $6.400 total that the confirmation message ends with.
        addFromList(openShop(), CENTRO, PELOTA, 2);
        CarritoActivity cart = openCart();
        click(cart, R.id.btn_comprar);
        AlertDialog confirmar = dialog();
        assertTrue(message(confirmar), message(confirmar).endsWith("Total: $6.400"));
        press(confirmar, DialogInterface.BUTTON_POSITIVE);

        // The purchase completes asynchronously; a latest dialog other than the confirmation marks
        // the server's answer.
        waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != confirmar);
        AlertDialog hecho = dialog();
        // The demo client already has purchase F0001-00000001, so this one takes the next invoice
        // number. The stored cart is emptied on success.
        assertEquals("Tu compra se ha procesado exitosamente.\n\nNúmero de factura: F0001-00000002\nTotal: $6.400",
                message(hecho));
        assertTrue(storedCart().estaVacio());
        // Closing the success dialog opens the purchases list and finishes the cart screen.
        press(hecho, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ComprasActivity.class.getName(), nextStarted(cart).getComponent().getClassName());
        assertTrue(cart.isFinishing());

        // compras.php lists the newest purchase first: pending, at Centro, with the 2 units
        // bought. The ball stock at Centro drops from 25 to 23.
        JSONObject compra = compras().getJSONObject(0);
        assertEquals("F0001-00000002", compra.getString("numero_factura"));
        assertEquals("pendiente", compra.getString("estado"));
        assertEquals(CENTRO, compra.getString("sucursal_nombre"));
        assertEquals(2, compra.getJSONArray("productos").getJSONObject(0).getInt("cantidad"));
        assertEquals(23, stock(CENTRO, PELOTA));
    }

    private ComprasActivity openPurchases(int cards) {
        // Purchases load asynchronously. The caller gives the expected count, and the wait ends
        // only when exactly that many cards exist.
        ComprasActivity compras = Robolectric.buildActivity(ComprasActivity.class).setup().get();
        ViewGroup list = compras.findViewById(R.id.container_compras);
        waitUntil(cards + " purchases", () -> list.getChildCount() == cards);
        return compras;
    }

    private static View purchase(ComprasActivity compras, int index) {
        // Index 0 is the newest purchase, as the cancel tests show.
        return ((ViewGroup) compras.findViewById(R.id.container_compras)).getChildAt(index);
    }

    @Test
    public void myPurchasesAndOnePurchasesDetail() {
        ComprasActivity compras = openPurchases(1);
        View card = purchase(compras, 0);
        assertEquals("F0001-00000001", rowText(card, R.id.tv_numero_factura));
        assertEquals("entregado", rowText(card, R.id.tv_estado_compra));
        assertEquals(CENTRO, rowText(card, R.id.tv_sucursal_compra));
        // The list card shows the total without a thousands separator, $6400, while the detail
        // screen shows $6.400.
        assertEquals("$6400", rowText(card, R.id.tv_total_compra));
        // The existing purchase is dated twenty days before today at 17:45, so the expected text
        // is built the same way, in dd/MM/yyyy form.
        String fecha = LocalDate.now().minusDays(20).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " 17:45";
        assertEquals(fecha, rowText(card, R.id.tv_fecha_compra));
        // A delivered purchase offers no cancel button.
        assertEquals(View.GONE, card.findViewById(R.id.btn_cancelar_compra).getVisibility());

        // Clicking the card itself opens the detail, whose intent carries the purchase used to
        // build DetalleCompraActivity.
        card.performClick();
        Intent next = nextStarted(compras);
        assertEquals(DetalleCompraActivity.class.getName(), next.getComponent().getClassName());
        DetalleCompraActivity detalle = Robolectric.buildActivity(DetalleCompraActivity.class, next).setup().get();
        assertEquals("F0001-00000001", text(detalle, R.id.tv_numero_factura_detalle));
        assertEquals(fecha, text(detalle, R.id.tv_fecha_compra_detalle));
        assertEquals("$6.400", text(detalle, R.id.tv_total_compra_detalle));
        assertEquals("entregado", text(detalle, R.id.tv_estado_compra_detalle));
        assertEquals(CENTRO, text(detalle, R.id.tv_sucursal_compra_detalle));
        ViewGroup productos = detalle.findViewById(R.id.container_productos_compra);
        assertEquals(1, productos.getChildCount());
        View producto = productos.getChildAt(0);
        assertEquals(PELOTA, rowText(producto, R.id.tv_nombre_producto_detalle_compra));
        assertEquals("Cantidad: 2", rowText(producto, R.id.tv_cantidad_producto_detalle_compra));
        // One line for the 2 balls: unit price 3200, subtotal 2 × 3200 = 6400.
        assertEquals("$3.200", rowText(producto, R.id.tv_precio_unitario_detalle_compra));
        assertEquals("Subtotal: $6.400", rowText(producto, R.id.tv_subtotal_producto_detalle_compra));
    }

    @Test
    public void aPurchaseWithNullFieldsStillOpensItsDetail() {
        // The purchase arrives as JSON in the compra_data extra, with estado, sucursal_nombre and
        // fecha_venta set to JSON null and no product list. The screen must still open and show
        // the fields that are present.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetalleCompraActivity.class).putExtra("compra_data",
                "{\"numero_factura\":\"F0001-00000001\",\"total\":6400,\"estado\":null,\"sucursal_nombre\":null,\"fecha_venta\":null}");
        DetalleCompraActivity detalle = Robolectric.buildActivity(DetalleCompraActivity.class, intent).setup().get();
        assertEquals("F0001-00000001", text(detalle, R.id.tv_numero_factura_detalle));
        assertEquals("$6.400", text(detalle, R.id.tv_total_compra_detalle));
    }

    /** Buys through venta.php as another device of the same client would. */
    private static void buyElsewhere(int idProducto, int cantidad, int idSucursal) throws Exception {
        // venta.php takes an array of items, each with a product id, a quantity and a branch id.
        // The call must answer 200, and it uses the session from the test's login.
        JSONArray items = new JSONArray().put(new JSONObject().put("id", idProducto).put("cantidad", cantidad).put("id_sucursal", idSucursal));
        assertEquals(200, new ConexionHTTP.HttpClient().post(ApiClient.ENDPOINT_PRODUCTOS_VENTA, items.toString()).getStatusCode());
    }

    @Test
    public void cancelAPendingPurchase() throws Exception {
        // Two units of product 6 at branch 1 create a second, pending purchase, which the list
        // shows first, with a cancel button.
        buyElsewhere(6, 2, 1);
        ComprasActivity compras = openPurchases(2);
        View card = purchase(compras, 0);
        assertEquals("F0001-00000002", rowText(card, R.id.tv_numero_factura));
        assertEquals("pendiente", rowText(card, R.id.tv_estado_compra));
        clickIn(card, R.id.btn_cancelar_compra);
        AlertDialog confirmar = dialog();
        assertTrue(message(confirmar), message(confirmar).startsWith("¿Estás seguro de que quieres cancelar el pedido #F0001-00000002?"));
        press(confirmar, DialogInterface.BUTTON_POSITIVE);

        // The wait needs both the success toast and the list shrinking to the one delivered
        // purchase.
        waitUntil("the list without it", () -> "✅ Pedido cancelado exitosamente".equals(ShadowToast.getTextOfLatestToast())
                && ((ViewGroup) compras.findViewById(R.id.container_compras)).getChildCount() == 1);
        assertEquals("F0001-00000001", rowText(purchase(compras, 0), R.id.tv_numero_factura));
        // The cancelled purchase stays on the server with estado cancelado, and its 2 units go
        // back to Centro, where CAMA is at 3 again.
        assertEquals("cancelado", compras().getJSONObject(0).getString("estado"));
        assertEquals(3, stock(CENTRO, CAMA));
    }

    @Test
    public void buyingMoreThanTheStockIsRefusedAndTheCartStays() throws Exception {
        // All 3 beds go into the cart. Then one is sold through venta.php, leaving 2, so the
        // checkout must fail.
        addFromList(openShop(), CENTRO, CAMA, 3);
        buyElsewhere(6, 1, 1);
        CarritoActivity cart = openCart();
        click(cart, R.id.btn_comprar);
        AlertDialog confirmar = dialog();
        press(confirmar, DialogInterface.BUTTON_POSITIVE);

        waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() != confirmar);
        String error = message(dialog());
        // The server answers HTTP 409 and gives the remaining count, and the app shows both in a
        // dialog.
        assertTrue(error, error.startsWith("No se pudo procesar la compra: ERROR: HTTP 409"));
        assertTrue(error, error.contains("Stock insuficiente para Cama acolchada mediana: quedan 2 unidades"));
        // After the refusal, the cart keeps its 3 beds and the buy button is back to its label and
        // enabled. The server has no new purchase, and the stock is unchanged at 2.
        assertEquals("3", rowText(row(cart, CAMA), R.id.tv_cantidad_carrito));
        assertEquals("Proceder a Comprar", text(cart, R.id.btn_comprar));
        assertTrue(cart.findViewById(R.id.btn_comprar).isEnabled());
        assertEquals(3, storedCart().getCantidadTotalItems());
        assertEquals(2, compras().length());
        assertEquals(2, stock(CENTRO, CAMA));
    }

    @Test
    public void aRefusedCancelIsShownAndTheListStays() throws Exception {
        // A second pending purchase is placed so that the list shows two cards.
        buyElsewhere(7, 1, 1);
        ComprasActivity compras = openPurchases(2);
        // Cancelled from another device while this card still shows it pending.
        new ConexionHTTP.HttpClient().post(ApiClient.ENDPOINT_PRODUCTOS_CANCELAR_PEDIDO + "?id=2", "{\"id\":2}");
        // The card still offers a cancel, but the server refuses, because the purchase is already
        // cancelled, and names its state.
        clickIn(purchase(compras, 0), R.id.btn_cancelar_compra);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // The refusal arrives as a toast starting with ❌, and both cards stay listed.
        waitUntil("the refusal", () -> ShadowToast.getTextOfLatestToast().startsWith("❌"));
        assertEquals("❌ Error: El pedido no se puede cancelar: su estado es cancelado", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((ViewGroup) compras.findViewById(R.id.container_compras)).getChildCount());
        // Centro's ball stock is still 25: the 23 that checkOutAndSeeTheConfirmation finds after
        // selling 2.
        assertEquals(25, stock(CENTRO, PELOTA));
    }

    @Test
    public void aSoldOutProductAndAnEmptyCartSendNothing() throws Exception {
        // Buying 4 of product 8 at branch 2 sells out the Rascador at Norte, whose card then shows
        // Stock: 0.
        buyElsewhere(8, 4, 2);
        ProductoActivity shop = openShop();
        View rascador = card(shop, NORTE, "Rascador con poste de sisal");
        assertEquals("Stock: 0", rowText(rascador, R.id.tv_stock_producto));
        // A sold-out product is refused with a toast, and no quantity dialog opens.
        clickIn(rascador, R.id.btn_agregar_producto);
        assertEquals("Este producto no está disponible", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        clickIn(rascador, R.id.btn_ver_mas_producto);
        ProductoInfoActivity info = Robolectric.buildActivity(ProductoInfoActivity.class, nextStarted(shop)).setup().get();
        assertEquals("Agotado", text(info, R.id.tv_estado_disponible));
        // Resetting the toasts first means the message checked next comes from the detail screen's
        // button, not from the earlier click in the list.
        ShadowToast.reset();
        click(info, R.id.btn_agregar_carrito_detalle);
        assertEquals("Este producto no está disponible", ShadowToast.getTextOfLatestToast());
        assertTrue(storedCart().estaVacio());

        CarritoActivity cart = openCart();
        assertEquals(View.VISIBLE, cart.findViewById(R.id.layout_carrito_vacio).getVisibility());
        assertFalse(cart.findViewById(R.id.btn_comprar).isEnabled());
        // With the cart already empty, emptying it only shows a toast and no confirmation.
        click(cart, R.id.tv_cambio_sucursal);
        assertEquals("El carrito está vacío", ShadowToast.getTextOfLatestToast());
        // The server still lists just two purchases: the existing one and the one from
        // buyElsewhere.
        assertEquals(2, compras().length());
    }
}
