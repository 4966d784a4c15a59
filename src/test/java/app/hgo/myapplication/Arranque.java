package app.hgo.myapplication;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import sqlserver.ServidorSqlServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * El arranque, no una prueba: levanta el sustituto de SQL Server (stubs/), apunta a él el ajuste "servidor",
 * lanza bajo Robolectric la actividad de inicio que nombra el manifiesto e imprime cada pantalla durante los
 * 4 segundos del Splash y lo que abre. Se corre con la orden de arranque del README.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test
    public void arrancar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServidorSqlServer servidor = new ServidorSqlServer();
        app.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putString("servidor", servidor.direccion()).commit();
        System.out.println("Servidor SQL en " + servidor.direccion());
        Activity splash = mostrar(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        mostrar(shadowOf(splash).getNextStartedActivity());
    }

    private Activity mostrar(Intent intent) throws Exception {
        Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity pantalla = Robolectric.buildActivity(clase, intent).setup().get();
        System.out.println("En pantalla: " + clase.getSimpleName() + " \"" + pantalla.getTitle() + "\"");
        mostrar(pantalla.findViewById(android.R.id.content));
        return pantalla;
    }

    private void mostrar(View vista) {
        if (vista.getId() >>> 24 == 0x7f) {
            String texto = vista instanceof TextView ? ": \"" + ((TextView) vista).getText() + "\"" : "";
            System.out.println("  " + vista.getResources().getResourceEntryName(vista.getId()) + texto);
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                mostrar(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
