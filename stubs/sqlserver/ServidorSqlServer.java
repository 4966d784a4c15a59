/*
 * Sustituto de SQL Server, solo para las pruebas y el arranque: un pequeño servidor TDS 7.1 en un puerto de
 * loopback con el que habla el driver jTDS 1.3.1 real. Pasa el SQL a H2 en memoria, donde la tabla se crea con
 * el esquema que va con la app (src/main/sql/EventosFeriaAndroid.sql). Responde lo que la app pide: el login,
 * el primer lote de jTDS (SELECT @@MAX_PRECISION ...) y las sentencias enviadas por sp_executesql.
 */
package sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_16LE;

public class ServidorSqlServer {
    private static final byte[] COLACION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};
    private final String urlH2 = "jdbc:h2:mem:feria" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
    private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    public final Connection bd = new org.h2.Driver().connect(urlH2, new Properties());

    public ServidorSqlServer() throws Exception {
        bd.createStatement().execute(Files.readString(Paths.get("src/main/sql/EventosFeriaAndroid.sql")));
        Thread aceptar = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket cliente = socket.accept();
                        Thread atender = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                atender(cliente);
                            }
                        });
                        atender.setDaemon(true);
                        atender.start();
                    }
                } catch (IOException cerrado) {
                    // el servidor se cerró
                }
            }
        });
        aceptar.setDaemon(true);
        aceptar.start();
    }

    /** Host y puerto, tal como van en la URL de jTDS. */
    public String direccion() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    public void cerrar() throws IOException {
        socket.close();
    }

    /**
     * Any failure, including an unsupported request, silently closes the connection without an
     * ERROR token, whereas SQL Server reports the error to the client and keeps the session open.
     */
    private void atender(Socket cliente) {
        try (Socket s = cliente; Connection h2 = new org.h2.Driver().connect(urlH2, new Properties())) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                ByteArrayOutputStream mensaje = new ByteArrayOutputStream();
                byte[] cabecera = new byte[8];
                do {
                    in.readFully(cabecera);
                    byte[] datos = new byte[((cabecera[2] & 0xFF) << 8 | (cabecera[3] & 0xFF)) - 8];
                    in.readFully(datos);
                    mensaje.write(datos);
                } while ((cabecera[1] & 0x01) == 0);
                ByteBuffer b = ByteBuffer.wrap(mensaje.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
                Respuesta r = new Respuesta();
                responder(cabecera[0], b, h2, r);
                byte[] tokens = r.toByteArray();
                out.write(new byte[]{4, 1, (byte) ((tokens.length + 8) >> 8), (byte) (tokens.length + 8), 0, 0, 1, 0});
                out.write(tokens);
                out.flush();
            }
        } catch (Exception fin) {
            // el cliente cerró la conexión, o pidió lo que no se responde: se cierra
        }
    }

    private void responder(int tipo, ByteBuffer b, Connection h2, Respuesta r) throws SQLException {
        if (tipo == 0x10) {
            // LOGIN7: la base que pide el cliente, su colación, LOGINACK y DONE
            String base = texto(b.position(b.getShort(68)), b.getShort(70));
            // The user name and password in LOGIN7 are never read, so any login is acknowledged,
            // unlike SQL Server, which authenticates them.
            r.write(0xE3);
            r.corto(3 + base.length() * 2);
            r.write(1);
            r.bVarchar(base);
            r.write(0);
            r.write(0xE3);
            r.corto(8);
            r.write(7);
            r.write(5);
            r.write(COLACION, 0, 5);
            r.write(0);
            String producto = "SQL Server";
            r.write(0xAD);
            r.corto(10 + producto.length() * 2);
            r.write(1);
            r.write(new byte[]{0x71, 0, 0, 1}, 0, 4);
            r.bVarchar(producto);
            r.write(new byte[]{8, 0, 0, 0}, 0, 4);
            r.done(0, 0);
        } else if (tipo == 0x01) {
            String sql = texto(b, b.remaining() / 2);
            // Only the batch starting with SELECT @@MAX_PRECISION is answered, always with 38; SQL
            // Server runs any batch.
            if (!sql.startsWith("SELECT @@MAX_PRECISION")) {
                throw new SQLException("Lote no soportado: " + sql);
            }
            // una columna INT sin nombre, una fila con la precisión máxima de decimal
            r.write(0x81);
            r.corto(1);
            r.corto(0);
            r.corto(0);
            r.write(0x38);
            r.write(0);
            r.write(0xD1);
            r.entero(38);
            r.done(0x10, 1);
        } else if (tipo == 0x03 && b.getShort() == -1) {
            int procedimiento = b.getShort();
            b.getShort();
            if (procedimiento == 11) {
                // sp_prepare: sin handle, jTDS pasa a sp_executesql
                r.done(0, 0);
                return;
            }
            if (procedimiento != 10) {
                throw new SQLException("Procedimiento no soportado: " + procedimiento);
            }
            List<Object> valores = new ArrayList<>();
            while (b.hasRemaining()) {
                int nombre = b.get() & 0xFF;
                b.position(b.position() + nombre * 2 + 1);
                int tipoDato = b.get() & 0xFF;
                if (tipoDato == 0xE7) {
                    b.position(b.position() + 2 + 5);
                    int largo = b.getShort() & 0xFFFF;
                    valores.add(largo == 0xFFFF ? null : texto(b, largo / 2));
                } else if (tipoDato == 0x26) {
                    b.get();
                    int largo = b.get();
                    valores.add(largo == 0 ? null : largo == 4 ? (Object) b.getInt() : b.getLong());
                } else {
                    throw new SQLException("Tipo de dato no soportado: " + tipoDato);
                }
            }
            try (PreparedStatement ps = h2.prepareStatement(((String) valores.get(0)).replaceAll("@P\\d+", "?"))) {
                for (int i = 2; i < valores.size(); i++) {
                    ps.setObject(i - 1, valores.get(i));
                }
                // Every sp_executesql call runs as an update and gets only a DONE with its row
                // count, so a SELECT sent this way returns no rows, unlike SQL Server.
                r.done(0x10, ps.executeUpdate());
            }
        } else {
            throw new SQLException("Paquete no soportado: " + tipo);
        }
    }

    private static String texto(ByteBuffer b, int caracteres) {
        byte[] bytes = new byte[caracteres * 2];
        b.get(bytes);
        return new String(bytes, UTF_16LE);
    }

    /** Los tokens de una respuesta TDS, en little-endian. */
    private static class Respuesta extends ByteArrayOutputStream {
        void corto(int valor) {
            write(valor);
            write(valor >> 8);
        }

        void entero(int valor) {
            corto(valor);
            corto(valor >> 16);
        }

        void bVarchar(String valor) {
            write(valor.length());
            write(valor.getBytes(UTF_16LE), 0, valor.length() * 2);
        }

        void done(int estado, int filas) {
            write(0xFD);
            corto(estado);
            corto(0);
            entero(filas);
        }
    }
}
