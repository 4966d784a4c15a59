/*
 * Tracks the device's position and, when the user taps one of fourteen section buttons, records a
 * row with the stored phone number, the section name, a status, the date and the time in a SQL
 * Server table, but only if the latest fix lies inside a fixed latitude/longitude box. Location
 * updates flow from the inner Localizacion listener into the varLat/varLong fields and the two
 * TextViews, and insertSecciones reads those fields at tap time. The database write runs on a new
 * thread through conexionBd, and aviso carries its messages back to the UI thread. Updates start
 * only once location permission is held, either at creation or after the permission dialog
 * returns.
 */
package app.hgo.myapplication;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FormActividades extends AppCompatActivity {

    /**
     * Each button sets the section name in variable and then calls insertSecciones, so the name is
     * the only thing that differs between them.
     */
    ImageButton btnAccesoP, btnSalonV, btnCircos, btnTeatroPueblo, btnJuegos, btnZonH, btnRestaurant, btnRestBar, btnLienzoCha,
            btnPalenq, btnPabA, btnPabB, btnArtesanias, btnEstacionamientos;
    TextView coordenadasLat, ubicacion,eje, alertSOS;
    /**
     * variable holds the name of the last tapped section; numeroTelUser is the phone number saved
     * by MainActivity, or an empty string if none was saved.
     */
    String variable, numeroTelUser;
    /**
     * Latest coordinates from the listener; both stay 0.0 until the first fix arrives, which puts
     * them outside the box and makes every tap show the out-of-fair message.
     */
    double varLat, varLong;
    /**
     * Inserted as the Status column of every row; nothing in this class changes it.
     */
    Integer status = 1;
    /**
     * Bounds of the accepted box: latitude must be above variableLat2 and at most variableLat1,
     * and the negated longitude must be above variableLong1 and at most variableLong2.
     */
    double variableLat1 = 20.064460;
    double variableLat2 = 20.060122;
    double variableLong1 = 98.780368;
    double variableLong2 = 98.782362;
    SharedPreferences shared;
    /**
     * Kept in a field so onDestroy can unregister the same listener instance from the
     * LocationManager.
     */
    Localizacion Local;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_actividades);
        // Same preferences file and key that MainActivity writes and Splash reads.
        shared=getSharedPreferences("main",MODE_PRIVATE);
        numeroTelUser=shared.getString("telefono","");
        btnAccesoP = findViewById(R.id.btnAccesoPrincipal);
        btnSalonV = findViewById(R.id.btnSalonVistoria);
        btnCircos = findViewById(R.id.btnCirco);
        btnTeatroPueblo = findViewById(R.id.btnTeatroDelPueblo);
        btnJuegos = findViewById(R.id.btnJuegosMecanicos);
        btnZonH = findViewById(R.id.btnZonaH);
        btnRestaurant = findViewById(R.id.btnRestaurantes);
        btnRestBar = findViewById(R.id.btnRestauranteBar);
        btnLienzoCha = findViewById(R.id.btnLienzoCharro);
        btnPalenq = findViewById(R.id.btnPalenque);
        btnPabA = findViewById(R.id.btnPabellonA);
        btnPabB = findViewById(R.id.btnPabellonB);
        btnArtesanias = findViewById(R.id.btnPabellonArtesanal);
        btnEstacionamientos = findViewById(R.id.btnEstacionamiento);


        coordenadasLat = findViewById(R.id.txtCoordenadasLat);
        ubicacion = findViewById(R.id.txtUbicacion);

        //Validar Permisos
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Only fine location is requested; request code 1000 is matched in
            // onRequestPermissionsResult, which starts updates once the user grants it.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
        } else {
            // Permission is already held, so updates can start at once.
            locationStart();
        }

        btnAccesoP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Acceso Principal";
                // This toast appears before insertSecciones runs, so it shows up whether or not
                // the range check and the insert later succeed.
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
        btnSalonV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Salón Victoria";
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
        btnCircos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Circo Atayde";
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
        btnTeatroPueblo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Teatro del Pueblo";
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
        btnJuegos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Juegos Mecánicos";
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
        btnZonH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Zona H";
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
        btnRestaurant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Restaurantes";
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
        btnRestBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Restaurante Bar";
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
        btnLienzoCha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Lienzo Charro";
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
        btnPalenq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Palenque";
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
        btnPabA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Pabellón A";
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
        btnPabB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Pabellón B";
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
        btnArtesanias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Pabellón Artesanal";
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
        btnEstacionamientos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                variable = "Estacionamiento";
                Toast.makeText(getApplicationContext(), "NOTIFICACÓN ENVIADA CORRECTAMENTE", Toast.LENGTH_SHORT).show();
                insertSecciones();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only grantResults[0] is checked because a single permission was requested; on denial no
        // listener is registered, the coordinates stay 0.0 and every tap is rejected by the range
        // check.
        if (requestCode == 1000 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            locationStart();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Local is null when updates were never started (permission not granted), so there is
        // nothing to unregister; otherwise removing it stops callbacks from touching this
        // destroyed activity's views.
        if (Local != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(Local);
        }
    }

    /**
     * Returns an open connection or null; on any failure the exception message is toasted through
     * aviso and null comes back, so callers must check for null.
     */
    public Connection conexionBd() {
        Connection connection = null;
        try {
            // permitAll lifts the network-on-main-thread restriction for the calling thread; here
            // the method is reached from the worker thread in insertSecciones.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Loads the jTDS driver by reflection so it registers with DriverManager before
            // getConnection builds the jdbc:jtds URL.
            Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
            //INFORMACION SERVIDOR BD
            connection = DriverManager.getConnection("jdbc:jtds:sqlserver://" + shared.getString("servidor", "203.0.113.10") + ";" + "databaseName=FERIA2019;user=YOUR_DB_USER;" + "password=YOUR_DB_PASSWORD");
        } catch (Exception ex) {
            aviso(ex.getMessage());
        }

        return connection;
    }

    /**
     * Wraps Toast in runOnUiThread because it is called from the worker thread started by
     * insertSecciones, where a Toast cannot be shown directly.
     */
    private void aviso(final String mensaje) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void insertSecciones() {
        // Date and time are captured on the UI thread at tap time, as strings such as "05-10-2019"
        // and "18:42:07", not when the worker thread runs.
        final String date = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        final String strTime = sdf.format(c.getTime());
        try {
            // Longitudes west of Greenwich are negative, so negating compares against positive
            // bounds; a fix at 20.062, -98.781 gives 98.781, which is above 98.780368 and at most
            // 98.782362, and 20.062 lies between the latitude bounds, so it is accepted.
            Double varLonNegativo = (varLong * -1);

            if (varLat > variableLat2 && varLat <= variableLat1 && (varLonNegativo) > variableLong1 && (varLonNegativo) <= variableLong2) {
                // Copied into a final local so that a later tap changing variable cannot alter the
                // section this pending insert writes.
                final String seccion = variable;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // try-with-resources closes the connection after the insert or on failure;
                        // a null connection has already been reported by conexionBd, so the thread
                        // just returns.
                        try (Connection conexion = conexionBd()) {
                            if (conexion == null) {
                                return;
                            }
                            PreparedStatement ps = conexion.prepareStatement("insert into EventosFeriaAndroid (Telefono,Seccion,Status,Fecha,Hora) values(?,?,?,?,?) ");
                            ps.setString(1, numeroTelUser);
                            ps.setString(2, seccion);
                            ps.setInt(3, status);
                            ps.setString(4, date);
                            ps.setString(5, strTime);
                            ps.executeUpdate();
                            aviso("NOTIFICACÓN ENVIADA CORRECTAMENTE");
                        } catch (Exception ex) {
                            aviso(ex.getMessage());
                        }
                    }
                }).start();
            } else {
                // Reached for any fix outside the box, including before the first fix when both
                // coordinates are 0.0.
                Toast.makeText(getApplicationContext(), "LO SENTIMOS, USTED YA NO SE ENCUENTRA EN LA FERIA", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the listener and links it back to this activity before registering it, because
     * onLocationChanged calls setLocation through that link.
     */
    private void locationStart() {
        LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Local = new Localizacion();
        Local.setFormActividades(this);
        final boolean gpsEnabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // When GPS is off, the settings screen is opened but the method continues, so the network
        // provider can still deliver fixes.
        if (!gpsEnabled) {
            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(settingsIntent);
        }
        // Permission is checked again because requestLocationUpdates requires it; if it is missing
        // the dialog is shown and updates start later from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
            return;
        }
        // Both providers use 0 ms and 0 m minimums and the same listener, so every fix from either
        // one overwrites varLat/varLong and the latest wins.
        mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, Local);
        mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, Local);
        coordenadasLat.setText("Localizacion agregada");
        ubicacion.setText("");
    }
    /**
     * Turns a fix into a street address for the ubicacion TextView; a fix with a 0.0 latitude or
     * longitude is skipped.
     */
    public void setLocation(Location loc) {
        //Obtener la direccion de la calle a partir de la latitud y la longitud
        if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0) {
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                // At most one result is requested; an empty or null list leaves the previous
                // address text unchanged.
                List<Address> list = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                if (list != null && !list.isEmpty()) {
                    Address DirCalle = list.get(0);
                    ubicacion.setText(DirCalle.getAddressLine(0));
                }

            } catch (IOException e) {
                // An IOException, for example when the geocoding service cannot be reached, is
                // only printed, and the coordinate text set by the listener still stands.
                e.printStackTrace();
            }
        }
    }

    /**
     * An inner class, so it writes the outer activity's coordinate fields and views directly and
     * uses formActividades only to call setLocation.
     */
    public class Localizacion implements LocationListener {
        /**
         * Must be set before updates are registered, as locationStart does, since
         * onLocationChanged dereferences it.
         */
        FormActividades formActividades;

        public FormActividades getFormActividades() {
            return formActividades;
        }

        public void setFormActividades(FormActividades formActividades) {
            this.formActividades = formActividades;
        }

        @Override
        public void onLocationChanged(Location loc) {
            // These two fields are what insertSecciones checks against the box on the next tap.
            varLat = loc.getLatitude();
            varLong = loc.getLongitude();

            String Text = "Lat = "+ loc.getLatitude()+"\n" + " Long = "+ loc.getLongitude();
            coordenadasLat.setText(Text);
            this.formActividades.setLocation(loc);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Provider changes only update the address TextView; registration stays as it is.
            ubicacion.setText("GPS Desactivado");
        }

        @Override
        public void onProviderEnabled(String provider) {
            ubicacion.setText("GPS Activado");
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status changes are only logged and do not affect the stored coordinates.
            switch (status) {
                case LocationProvider.AVAILABLE:
                    Log.d("debug", "LocationProvider.AVAILABLE");
                    break;
                case LocationProvider.OUT_OF_SERVICE:
                    Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
                    break;
            }
        }
    }
}
