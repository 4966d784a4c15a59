/*
 * Robolectric tests for FormActividades, each against the shared LocationManager and the "main"
 * preferences of the test application. The first test checks the location flow: the permission
 * request, the text shown after granting it, and coordinates and an address after a simulated fix.
 * It also checks the GPS-off message, listener removal on destroy, and the jump to location
 * settings when GPS is off. The second test opens the form with a loopback ServidorSqlServer
 * address and clicks section buttons. It then checks the toasts and the rows that land in the
 * server's H2 table, both inside and away from the fair and after the server is closed.
 */
package app.hgo.myapplication;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sqlserver.ServidorSqlServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registering GeocoderFeria makes every Geocoder lookup in this class go to the fixed address
 * below, so txtUbicacion can be asserted without a real geocoding backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FormActividadesTest.GeocoderFeria.class)
public class FormActividadesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One LocationManager for the whole test: its shadow delivers simulated fixes and keeps the
     * provider state, so a provider disabled early in a test stays disabled for forms opened later
     * in it.
     */
    private final LocationManager ubicaciones = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    /** El backend del Geocoder: una dirección para cualquier ubicación. */
    @Implements(Geocoder.class)
    public static class GeocoderFeria {
        /**
         * Latitude, longitude and the maximum are ignored, and the result is always the same
         * single address, so coordinates away from the fair still produce "Recinto Ferial,
         * Pachuca".
         */
        @Implementation
        protected List<Address> getFromLocation(double latitud, double longitud, int maximo) {
            Address direccion = new Address(Locale.getDefault());
            direccion.setAddressLine(0, "Recinto Ferial, Pachuca");
            return Collections.singletonList(direccion);
        }
    }

    /**
     * The permission and the two preferences are set before setup(), because the test expects the
     * form to create its location listener without asking and to store this telefono in its rows;
     * a null servidor is fine when no button is clicked.
     */
    private FormActividades abrir(String servidor) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences("main", Context.MODE_PRIVATE).edit()
                .putString("telefono", "7711234567").putString("servidor", servidor).commit();
        return Robolectric.buildActivity(FormActividades.class).setup().get();
    }

    private void ubicar(double latitud, double longitud) {
        Location ubicacion = new Location(LocationManager.GPS_PROVIDER);
        ubicacion.setLatitude(latitud);
        ubicacion.setLongitude(longitud);
        shadowOf(ubicaciones).simulateLocation(ubicacion);
        // Idling the main looper runs the callbacks queued by the simulated fix, so the TextViews
        // are already updated when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls because part of the toasts arrive only after work done off the main thread; the count
     * is cumulative within the test, and the loop never ends if the expected count is never
     * reached.
     */
    private void esperarAvisos(int avisos) throws InterruptedException {
        while (ShadowToast.shownToastCount() < avisos) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String texto(FormActividades form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    @Test
    public void sinPermisoLoPideYConPermisoSigueLaUbicacion() {
        // Built without abrir, so no permission has been granted and the form has to request it
        // during setup.
        ActivityController<FormActividades> control = Robolectric.buildActivity(FormActividades.class).setup();
        FormActividades form = control.get();
        String[] permiso = shadowOf(form).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, permiso[0]);
        shadowOf(app).grantPermissions(permiso);
        // The result callback is called by hand with PERMISSION_GRANTED after the shadow grant, so
        // the form sees both the callback and a granted permission.
        form.onRequestPermissionsResult(1000, permiso, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Localizacion agregada", texto(form, R.id.txtCoordenadasLat));
        ubicar(20.0621, -98.7812);
        assertEquals("Lat = 20.0621\n Long = -98.7812", texto(form, R.id.txtCoordenadasLat));
        assertEquals("Recinto Ferial, Pachuca", texto(form, R.id.txtUbicacion));
        // Disabling the GPS provider and idling delivers the provider-disabled callback that the
        // form turns into "GPS Desactivado".
        shadowOf(ubicaciones).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GPS Desactivado", texto(form, R.id.txtUbicacion));
        control.destroy();
        assertTrue(shadowOf(ubicaciones).getLocationUpdateListeners().isEmpty());

        // Opened while GPS is still disabled from above, so the form sends the user to the
        // location source settings instead of waiting for fixes.
        FormActividades sinGps = abrir(null);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(sinGps).getNextStartedActivity().getAction());
    }

    @Test
    public void seccionGuardaAvisoSoloDentroDeLaFeria() throws Exception {
        ServidorSqlServer servidor = new ServidorSqlServer();
        FormActividades form = abrir(servidor.direccion());
        ubicar(20.0621, -98.7812);
        // Exactly one toast right after the click; the second one, counted by esperarAvisos(2),
        // only appears after the insert.
        form.findViewById(R.id.btnPalenque).performClick();
        assertEquals(1, ShadowToast.shownToastCount());
        esperarAvisos(2);
        form.findViewById(R.id.btnCirco).performClick();
        esperarAvisos(4);
        assertEquals("NOTIFICACÓN ENVIADA CORRECTAMENTE", ShadowToast.getTextOfLatestToast());
        String hoy = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
        // Rows come back in insertion order: Palenque first, then the btnCirco row stored as
        // "Circo Atayde", both with Status 1, today's dd-MM-yyyy date and an HH:mm:ss time.
        ResultSet filas = servidor.bd.createStatement().executeQuery("SELECT Telefono, Seccion, Status, Fecha, Hora FROM EventosFeriaAndroid");
        for (String seccion : new String[]{"Palenque", "Circo Atayde"}) {
            assertTrue(filas.next());
            assertEquals("7711234567", filas.getString(1));
            assertEquals(seccion, filas.getString(2));
            assertEquals(1, filas.getInt(3));
            assertEquals(hoy, filas.getString(4));
            assertTrue(filas.getString(5).matches("\\d\\d:\\d\\d:\\d\\d"));
        }
        assertFalse(filas.next());

        // A fix away from the fair makes the button refuse synchronously, and the row count
        // staying at 2 proves nothing was sent.
        ubicar(19.4326, -99.1332);
        form.findViewById(R.id.btnZonaH).performClick();
        assertEquals("LO SENTIMOS, USTED YA NO SE ENCUENTRA EN LA FERIA", ShadowToast.getTextOfLatestToast());
        ResultSet cuenta = servidor.bd.createStatement().executeQuery("SELECT COUNT(*) FROM EventosFeriaAndroid");
        cuenta.next();
        assertEquals(2, cuenta.getInt(1));

        // Closing the server socket makes every later connection attempt fail, and the next click
        // ends with the toast count reaching 8.
        servidor.cerrar();
        ubicar(20.0621, -98.7812);
        form.findViewById(R.id.btnPalenque).performClick();
        esperarAvisos(8);
        String error = null;
        try {
            // The same jTDS connection is repeated here only to obtain the exact failure message,
            // which the form must have shown as one of its toasts.
            DriverManager.getConnection("jdbc:jtds:sqlserver://" + servidor.direccion());
        } catch (SQLException e) {
            error = e.getMessage();
        }
        assertTrue(error, ShadowToast.showedToast(error));
    }
}
