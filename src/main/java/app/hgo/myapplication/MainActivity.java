/*
 * Asks for the user's phone number once, stores it in the "main" preferences under "telefono" and
 * then replaces itself with FormActividades, which reads that value as the phone for every
 * inserted row.
 */
package app.hgo.myapplication;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    Button btnSendTelephone;
    TextView txtPhone, mensaje;
    Switch sAviso;

    SharedPreferences share;
    SharedPreferences.Editor editor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        btnSendTelephone = findViewById(R.id.btnEnviarTelefono); //Declaracion de objeto para boton
        txtPhone = findViewById(R.id.txtNumeroTelefonico); //Declaracion del objeto para elemento TextView
        sAviso = findViewById(R.id.switchAviso);
        btnSendTelephone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The number is saved before FormActividades starts so that its onCreate reads the
                // new value; an empty field is stored as an empty string, which makes Splash send
                // the user back here on the next launch.
                guardar();
                Toast.makeText(getApplicationContext(), "BIENVENIDO", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(MainActivity.this, FormActividades.class);
                startActivity(intent);
                // Finishing removes this screen from the back stack, so Back from FormActividades
                // does not return to it.
                MainActivity.this.finish();
            }
        });
    }

    private void guardar() {
        share = getSharedPreferences("main", Context.MODE_PRIVATE);
        editor = share.edit();
        editor.putString("telefono", txtPhone.getText().toString());
        // commit writes synchronously, so the value is on disk before the next activity reads it.
        editor.commit();
    }
}
