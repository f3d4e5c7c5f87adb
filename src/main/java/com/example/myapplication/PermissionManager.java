/*
 * Checks and requests the runtime permissions for reading images and using the camera, then drives
 * picking or capturing an image. The image permission depends on the version: READ_MEDIA_IMAGES on
 * API 33 and up, READ_EXTERNAL_STORAGE below. showImageSelectionDialog is the usual entry point.
 * It either asks for permission or shows a gallery/camera chooser, and the chooser launches a
 * picker with startActivityForResult. The calling activity must route its callbacks back here:
 * onRequestPermissionsResult through handlePermissionResult, and onActivityResult through
 * handleImageSelectionResult, which turns the picked or captured image into a Uri for an
 * ImageSelectionCallback. Every member is static, and the only state is constant request codes and
 * permission arrays.
 */
package com.example.myapplication;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Clase para manejar los permisos de la aplicación
 */
public class PermissionManager {
    
    // Códigos de solicitud de permisos
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 1001;
    public static final int REQUEST_CODE_READ_MEDIA_IMAGES = 1002;
    public static final int REQUEST_CODE_CAMERA = 1003;
    /**
     * The next two codes tag startActivityForResult launches, not permission requests.
     * handleImageSelectionResult uses them to tell a gallery pick from a camera capture, so they
     * must differ from each other.
     */
    public static final int REQUEST_CODE_PICK_IMAGE = 2001;
    public static final int REQUEST_CODE_CAPTURE_IMAGE = 2002;
    
    // Permisos necesarios según la versión de Android
    private static final String[] PERMISSIONS_STORAGE = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    
    /**
     * Only requestImagePermissions uses this array, and only on API 33 and up.
     */
    private static final String[] PERMISSIONS_MEDIA_IMAGES = {
        Manifest.permission.READ_MEDIA_IMAGES
    };
    
    private static final String[] PERMISSIONS_CAMERA = {
        Manifest.permission.CAMERA
    };
    
    /**
     * Verifica si tiene permisos completos de imágenes
     */
    public static boolean hasImagePermissions(Context context) {
        boolean hasPermissions = false;
        // Each branch checks a single permission. On API 32 and below only the read permission
        // counts, even though the matching request also asks for write access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ (API 33+)
            int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
            hasPermissions = permission == PackageManager.PERMISSION_GRANTED;
            // checkSelfPermission returns PackageManager.PERMISSION_GRANTED (0) or
            // PERMISSION_DENIED (-1), which is what the printed legend spells out.
            System.out.println("🔐 Permiso READ_MEDIA_IMAGES: " + permission + " (0=GRANTED, -1=DENIED)");
        } else {
            // Android 12 y anteriores (API 32-)
            int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
            hasPermissions = permission == PackageManager.PERMISSION_GRANTED;
            System.out.println("🔐 Permiso READ_EXTERNAL_STORAGE: " + permission + " (0=GRANTED, -1=DENIED)");
        }
        return hasPermissions;
    }
    
    /**
     * Verifica si tiene permisos limitados de imágenes (Android 13+)
     */
    public static boolean hasLimitedImagePermissions(Context context) {
        // On API 33 and up the result is just the negation of hasImagePermissions. Any state
        // without READ_MEDIA_IMAGES, including never having been asked, counts as limited. Below
        // API 33 this always returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // En Android 13+, si no tiene permisos completos, probablemente tiene limitados
            return !hasImagePermissions(context);
        }
        return false;
    }
    
    /**
     * Verifica si tiene permisos de cámara
     */
    public static boolean hasCameraPermissions(Context context) {
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        return permission == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Solicita permisos de imágenes según la versión de Android
     */
    public static void requestImagePermissions(Activity activity) {
        System.out.println("🔐 === SOLICITANDO PERMISOS DE IMAGEN ===");
        System.out.println("Android Version: " + Build.VERSION.SDK_INT);
        
        // A request goes out only when the permission for the running version is missing. Each
        // branch uses its own request code, and handlePermissionResult accepts both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ (API 33+)
            if (!hasImagePermissions(activity)) {
                System.out.println("🔐 Solicitando READ_MEDIA_IMAGES para Android 13+");
                // requestPermissions returns at once. The user's answer arrives later in the
                // activity's onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(activity, PERMISSIONS_MEDIA_IMAGES, REQUEST_CODE_READ_MEDIA_IMAGES);
            } else {
                System.out.println("✅ Ya tiene permisos completos de imágenes");
            }
        } else {
            // Android 12 y anteriores (API 32-)
            if (!hasImagePermissions(activity)) {
                System.out.println("🔐 Solicitando READ_EXTERNAL_STORAGE para Android 12-");
                // On API 32 and below, read and write storage are requested together under one
                // code. The user may be asked about both.
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_CODE_READ_EXTERNAL_STORAGE);
            } else {
                System.out.println("✅ Ya tiene permisos completos de imágenes");
            }
        }
        System.out.println("=========================================");
    }
    
    /**
     * Solicita permisos de cámara
     */
    public static void requestCameraPermissions(Activity activity) {
        // If the camera is already granted this does nothing, so callers can use it
        // unconditionally.
        if (!hasCameraPermissions(activity)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS_CAMERA, REQUEST_CODE_CAMERA);
        }
    }
    
    /**
     * Maneja el resultado de la solicitud de permisos
     */
    public static boolean handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only grantResults[0] decides the outcome. For the storage request the read permission
        // comes first in the array, so a granted read with a refused write still returns true. An
        // empty array, which the platform delivers when the request is cancelled, returns false.
        // Any unlisted request code also returns false.
        switch (requestCode) {
            case REQUEST_CODE_READ_EXTERNAL_STORAGE:
            case REQUEST_CODE_READ_MEDIA_IMAGES:
                return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            
            case REQUEST_CODE_CAMERA:
                return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            
            default:
                return false;
        }
    }
    
    /**
     * Muestra un diálogo explicativo sobre permisos limitados
     */
    public static void showLimitedPermissionsDialog(Activity activity) {
        // The dialog has three buttons. The positive one opens this app's settings page, the
        // negative one only closes the dialog, and the neutral one launches the gallery picker
        // straight away.
        System.out.println("⚠️ === MOSTRANDO DIÁLOGO DE PERMISOS LIMITADOS ===");
        
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle("⚠️ Permisos Limitados")
                .setMessage("Tienes permisos limitados para acceder a las imágenes.\n\n" +
                           "Para subir imágenes correctamente, necesitas:\n\n" +
                           "1. Ir a Configuración de la app\n" +
                           "2. Seleccionar 'Permisos'\n" +
                           "3. Cambiar a 'Permitir todo'\n\n" +
                           "¿Quieres ir a la configuración ahora?")
                .setPositiveButton("Ir a Configuración", (dialog, which) -> {
                    System.out.println("🔧 Abriendo configuración de la app");
                    // Leaving the app for settings produces no result here. The caller has to
                    // re-check permissions when it resumes.
                    openAppSettings(activity);
                })
                .setNegativeButton("Cancelar", null)
                .setNeutralButton("Intentar de todos modos", (dialog, which) -> {
                    System.out.println("🔄 Intentando con permisos limitados");
                    // Intentar abrir la galería con permisos limitados
                    try {
                        // The permission check and resolveActivity are skipped here. Any exception
                        // from launching is caught and shown as a long toast. A successful pick
                        // comes back under REQUEST_CODE_PICK_IMAGE, so handleImageSelectionResult
                        // treats it like an ordinary gallery pick.
                        Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        activity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                    } catch (Exception e) {
                        android.widget.Toast.makeText(activity, "Error: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }
    
    /**
     * Abre la configuración de la app
     */
    private static void openAppSettings(Activity activity) {
        try {
            // The "package:" Uri points the system settings screen at this app's details page. Any
            // exception, such as no activity handling the action, is logged and shown as a short
            // toast instead of propagating.
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(android.net.Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (Exception e) {
            System.out.println("❌ Error abriendo configuración: " + e.getMessage());
            android.widget.Toast.makeText(activity, "Error abriendo configuración", android.widget.Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Muestra diálogo para seleccionar imagen de galería o cámara
     */
    public static void showImageSelectionDialog(Activity activity, ImageSelectionCallback callback) {
        System.out.println("🔐 === VERIFICANDO PERMISOS PARA SELECCIÓN ===");
        System.out.println("Tiene permisos completos: " + hasImagePermissions(activity));
        System.out.println("Tiene permisos limitados: " + hasLimitedImagePermissions(activity));
        
        // Without full permission the chooser is never shown. The permission is requested, and
        // the activity's onRequestPermissionsResult shows the chooser once it is granted. On API
        // 33+ a permission the user has already refused gets the limited-permission dialog.
        if (!hasImagePermissions(activity)) {
            System.out.println("🔐 No tiene permisos completos");
            
            // The refusal check only runs on API 33 and up. Below that, a missing permission is
            // always requested again directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && shouldShowPermissionRationale(activity)) {
                // En Android 13+, si ya se negó el permiso, mostrar diálogo de permisos limitados
                System.out.println("📱 Android 13+, mostrando diálogo de permisos limitados");
                showLimitedPermissionsDialog(activity);
            } else {
                // Solicitar permisos normalmente
                System.out.println("📱 Solicitando permisos");
                requestImagePermissions(activity);
            }
            return;
        }
        
        System.out.println("✅ Tiene permisos completos, mostrando diálogo de selección");
        
        // The switch below maps list positions to actions: index 0 is the gallery and index 1 the
        // camera. Reordering this array means updating the switch cases.
        String[] options = {"Galería", "Cámara"};
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle("Seleccionar imagen")
                .setItems(options, (dialog, which) -> {
                    switch (which) {
                        case 0: // Galería
                            selectImageFromGallery(activity, callback);
                            break;
                        case 1: // Cámara
                            selectImageFromCamera(activity, callback);
                            break;
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
    
    /**
     * Selecciona imagen de la galería
     */
    public static void selectImageFromGallery(Activity activity, ImageSelectionCallback callback) {
        System.out.println("🖼️ === ABRIENDO GALERÍA ===");
        
        // This re-check matters because the method is public and can be reached without going
        // through showImageSelectionDialog. Both long toasts are queued and appear one after the
        // other while the permission request starts.
        if (!hasImagePermissions(activity)) {
            System.out.println("❌ No tiene permisos para galería");
            android.widget.Toast.makeText(activity, "❌ Se necesitan permisos para acceder a la galería", android.widget.Toast.LENGTH_LONG).show();
            android.widget.Toast.makeText(activity, "💡 Ve a Configuración > Permisos y selecciona 'Permitir todo'", android.widget.Toast.LENGTH_LONG).show();
            requestImagePermissions(activity);
            return;
        }
        
        System.out.println("✅ Tiene permisos, abriendo galería");
        
        try {
            // No image comes back from this method. The pick arrives through onActivityResult and
            // must be passed to handleImageSelectionResult with the caller's callback.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            // resolveActivity returns null when no installed app handles the intent. That case
            // gets a toast instead of an ActivityNotFoundException from startActivityForResult.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
                System.out.println("✅ Galería abierta correctamente");
            } else {
                System.out.println("❌ No hay aplicación de galería disponible");
                android.widget.Toast.makeText(activity, "No hay aplicación de galería disponible", android.widget.Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            System.out.println("❌ Error abriendo galería: " + e.getMessage());
            android.widget.Toast.makeText(activity, "Error abriendo galería: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Selecciona imagen de la cámara
     */
    public static void selectImageFromCamera(Activity activity, ImageSelectionCallback callback) {
        // After the camera permission is requested, this returns without launching.
        // handlePermissionResult only reports the grant, so the capture starts only on a later
        // call.
        if (!hasCameraPermissions(activity)) {
            android.widget.Toast.makeText(activity, "Se necesitan permisos para acceder a la cámara", android.widget.Toast.LENGTH_SHORT).show();
            requestCameraPermissions(activity);
            return;
        }
        
        try {
            // No output Uri is passed. The camera app therefore returns a small thumbnail Bitmap
            // in the "data" extra, which handleImageSelectionResult reads.
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, REQUEST_CODE_CAPTURE_IMAGE);
            } else {
                android.widget.Toast.makeText(activity, "No hay aplicación de cámara disponible", android.widget.Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            android.widget.Toast.makeText(activity, "Error abriendo cámara: " + e.getMessage(), android.widget.Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Maneja el resultado de la selección de imagen
     */
    public static void handleImageSelectionResult(Activity activity, int requestCode, int resultCode, Intent data, ImageSelectionCallback callback) {
        // A cancelled or failed activity, for example the user backing out with RESULT_CANCELED,
        // ends here and the callback is never called.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        
        Uri imageUri = null;
        
        // An unknown request code, missing data, or a failed save all leave imageUri null. The
        // callback therefore only ever receives a non-null Uri.
        switch (requestCode) {
            case REQUEST_CODE_PICK_IMAGE:
                if (data != null && data.getData() != null) {
                    imageUri = data.getData();
                }
                break;
            
            case REQUEST_CODE_CAPTURE_IMAGE:
                if (data != null && data.getExtras() != null) {
                    // The thumbnail is written to a cache file so the callback gets a Uri in both
                    // cases, gallery and camera alike.
                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                    if (bitmap != null) {
                        // Guardar bitmap temporalmente y obtener URI
                        imageUri = saveBitmapToTempFile(activity, bitmap);
                    }
                }
                break;
        }
        
        if (imageUri != null && callback != null) {
            callback.onImageSelected(imageUri);
        }
    }
    
    /**
     * Guarda un bitmap en un archivo temporal y devuelve la URI
     */
    private static Uri saveBitmapToTempFile(Context context, Bitmap bitmap) {
        try {
            // createTempFile inserts generated characters between prefix and suffix, giving each
            // capture its own file in the cache directory. JPEG quality 90 is on the 0 to 100
            // scale.
            File tempFile = File.createTempFile("temp_image", ".jpg", context.getCacheDir());
            FileOutputStream fos = new FileOutputStream(tempFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.close();
            
            // getUriForFile needs a FileProvider declared with the authority "<package
            // name>.fileprovider" whose paths include the cache directory. It returns a content
            // Uri for the file. An IOException while writing yields null, which the caller treats
            // as no image.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", tempFile);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Interfaz para callback de selección de imagen
     */
    public interface ImageSelectionCallback {
        /**
         * This receives either the Uri the gallery picker returned or a content Uri for the saved
         * camera thumbnail, at most once per handleImageSelectionResult call.
         */
        void onImageSelected(Uri imageUri);
    }
    
    /**
     * Verifica si se deben mostrar explicaciones de permisos
     */
    public static boolean shouldShowPermissionRationale(Activity activity) {
        // This checks the same permission that hasImagePermissions uses for the running version,
        // so the two methods agree. The platform returns true after an earlier denial, unless the
        // user has asked not to be asked again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            return ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }
    
    /**
     * Muestra un diálogo explicativo sobre por qué se necesitan permisos
     */
    public static void showPermissionRationale(Activity activity) {
        // The positive button goes through requestImagePermissions, which asks only if the
        // permission is still missing. Cancel just closes the dialog.
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle("Permisos necesarios")
                .setMessage("Esta aplicación necesita acceso a tus imágenes para poder subir fotos de perfil y mascotas.")
                .setPositiveButton("Entendido", (dialog, which) -> {
                    requestImagePermissions(activity);
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
}
