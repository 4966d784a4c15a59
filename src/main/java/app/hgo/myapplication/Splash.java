/*
 * Shows a splash layout for four seconds, then opens MainActivity if no phone number is stored or
 * FormActividades if one is. cargar must run before the delayed task, because that task reads the
 * value it loads.
 */
package app.hgo.myapplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

public class Splash extends AppCompatActivity {
    SharedPreferences shared;
    String cargarInfo;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        cargar();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getString defaults to an empty string, so cargarInfo is never null here and an
                // empty value means the number was never entered.
                if (cargarInfo.isEmpty()) {
                    Intent intent = new Intent(Splash.this, MainActivity.class);
                    startActivity(intent);
                    Splash.this.finish();
                } else {
                    Intent intent = new Intent(Splash.this, FormActividades.class);
                    startActivity(intent);
                    Splash.this.finish();

                }
            }
        }, 4000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping pending callbacks keeps the delayed navigation from firing after this activity
        // is destroyed, for example when the user leaves during the four seconds.
        handler.removeCallbacksAndMessages(null);
    }
    private void cargar() {
        shared=getSharedPreferences("main",Context.MODE_PRIVATE);
        cargarInfo=shared.getString("telefono","");
    }
}
