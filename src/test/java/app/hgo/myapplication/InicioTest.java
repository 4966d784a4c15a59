/*
 * Checks the start flow. The launcher activity must be Splash, which after four seconds of
 * main-looper time finishes and opens MainActivity when no telefono is stored in the "main"
 * preferences, or FormActividades once one is. MainActivity's send button stores the typed number,
 * shows "BIENVENIDO" and closes itself for the form.
 */
package app.hgo.myapplication;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void splashAbreRegistroSinTelefonoYFormularioConTelefono() {
        assertEquals(MainActivity.class.getName(), siguienteDelSplash());
        app.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putString("telefono", "7711234567").commit();
        assertEquals(FormActividades.class.getName(), siguienteDelSplash());
    }

    /**
     * Relaunches Splash from the package's launch intent each time, so the second call in the
     * first test sees the telefono written between the two calls.
     */
    private String siguienteDelSplash() {
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Splash.class.getName(), lanzador.getComponent().getClassName());
        Splash splash = Robolectric.buildActivity(Splash.class, lanzador).setup().get();
        // Advancing the main looper by four seconds runs the Splash's delayed step, after which it
        // must be finishing and have started the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void registroGuardaTelefonoYAbreFormulario() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.txtNumeroTelefonico)).setText("7711234567");
        main.findViewById(R.id.btnEnviarTelefono).performClick();
        assertEquals("7711234567", app.getSharedPreferences("main", Context.MODE_PRIVATE).getString("telefono", null));
        assertEquals("BIENVENIDO", ShadowToast.getTextOfLatestToast());
        assertEquals(FormActividades.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
