package es.solterex.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.okhttp.HttpHandler;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each test drives Main as a user would, against the server stand-in from stubs/ on a free port. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    static final String PASSWORD = "una clave larga de prueba";
    ServidorSolterex server; Main main;

    static boolean androidHttp;

    @Before public void start() throws Exception {
        // Main's calls go through Android's own HTTP stack, as on a phone: the JVM's drops the line of a 401 to a POST.
        if (!androidHttp) { androidHttp = true; URL.setURLStreamHandlerFactory(p -> p.equals("http") ? new HttpHandler() : null); }
        server = ServidorSolterex.start(0);
        main = Robolectric.buildActivity(Main.class).setup().get(); main.host = "http://127.0.0.1:" + server.port() + "/";
    }

    @After public void stop() { server.stop(); }

    List<TextView> views(View v, List<TextView> found) {
        if (v instanceof TextView) found.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), found);
        return found;
    }

    /** Every text on screen, one per line, in the order shown. */
    String screen() { StringBuilder s = new StringBuilder(); for (TextView t : views(main.getWindow().getDecorView(), new ArrayList<>())) if (!(t instanceof EditText)) s.append(t.getText()).append('\n'); return s.toString(); }

    TextView find(String text) { for (TextView t : views(main.getWindow().getDecorView(), new ArrayList<>())) if (text.contentEquals(t instanceof EditText ? t.getHint() : t.getText())) return t; return null; }

    void type(String hint, String text) { ((EditText) find(hint)).setText(text); }

    void click(String text) throws Exception {
        find(text).performClick();
        long end = System.currentTimeMillis() + 20000;
        do { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle(); } while (main.busy && System.currentTimeMillis() < end);
    }

    void signIn(String user, String password, String code) throws Exception {
        type("Usuario", user); type("Contraseña", password); type("Código de alta · solo la primera vez", code); click("Entrar o crear cuenta");
    }

    void ask(String question) throws Exception { type("Escribe una pregunta breve", question); click("Enviar pregunta"); }

    @Test public void createsAccountWithAltaCodeAndShowsConsoleWithEstado() throws Exception {
        signIn("ana.prueba", PASSWORD, server.alta);
        assertNotNull(find("Enviar pregunta"));
        assertTrue(screen(), screen().contains("Servidor activo · modelo Qwen3 0.6B (sustituto de prueba) · 1 cuentas · 0 turnos"));
    }

    @Test public void asksAndShowsTheAnswerToThatQuestion() throws Exception {
        signIn("ana", "123456", server.alta); ask("¿Qué es un vector?");
        assertTrue(main.output.getText().toString().startsWith("Respuesta de prueba a «¿Qué es un vector?»: 4 palabras"));
    }

    @Test public void historyShowsNewestFirstPagesOlderAndGoesBack() throws Exception {
        signIn("ana", PASSWORD, server.alta); for (int i = 1; i <= 6; i++) ask("pregunta " + i);
        click("Historial de chat"); String page = screen();
        assertTrue(page.indexOf("Tú   ·   pregunta 6") < page.indexOf("Tú   ·   pregunta 2")); assertFalse(page.contains("pregunta 1\n"));
        click("Ver anteriores"); page = screen();
        assertTrue(page.contains("Tú   ·   pregunta 1")); assertFalse(page.contains("pregunta 2\n")); assertNotNull(find("Volver al chat")); assertEquals(null, find("Ver anteriores"));
        click("Volver al chat");
        assertEquals("Listo para conversar.", main.output.getText().toString()); assertNotNull(find("Enviar pregunta"));
        // A turn with a short time fails after the new layout is begun: the console, its message and the cursor stay.
        main.history("{\"turnos\":[[7,\"2026-12-25\",\"p\",\"r\",200,5,\"n\"]],\"antes\":3}");
        assertTrue(screen().contains("No se pudo leer el historial.")); click("Historial de chat"); assertTrue(screen().contains("Tú   ·   pregunta 6"));
    }

    @Test public void showsTheVectorOfTheText() throws Exception {
        signIn("ana", PASSWORD, server.alta); type("Escribe una pregunta breve", "hola mundo"); click("Probar vector del texto");
        assertTrue(main.output.getText().toString().startsWith("Vector de prueba · 64 dimensiones · primeros valores: "));
    }

    @Test public void checksTheServer() throws Exception {
        signIn("ana", PASSWORD, server.alta); ask("hola"); click("Comprobar servidor");
        assertEquals("Servidor activo · modelo Qwen3 0.6B (sustituto de prueba) · 1 cuentas · 1 turnos", main.output.getText().toString());
    }

    @Test public void signsOutThenInAgainWithoutCode() throws Exception {
        signIn("ana", PASSWORD, server.alta); click("Cerrar sesión");
        assertEquals("Sesión cerrada en este dispositivo.", main.output.getText().toString()); assertNotNull(find("Usuario"));
        signIn("ana", PASSWORD, "");
        assertNotNull(find("Enviar pregunta")); assertTrue(screen().contains("1 cuentas"));
    }

    @Test public void rejectsEmptyAndOverlongTextWithoutSending() throws Exception {
        signIn("ana", PASSWORD, server.alta);
        for (String text : new String[] {"   ", "ñ".repeat(131)}) {
            ask(text); assertEquals("Escribe entre 1 y 260 bytes de texto.", main.output.getText().toString());
        }
        click("Comprobar servidor"); assertTrue(main.output.getText().toString().endsWith("0 turnos"));
    }

    @Test public void showsServerErrorsAndLostSessionsOnTheLoginForm() throws Exception {
        signIn("ana", PASSWORD, server.alta); click("Cerrar sesión");
        signIn("ana", "otra clave larga de prueba", "");
        assertEquals("Usuario o contraseña incorrectos.", main.output.getText().toString()); assertNotNull(find("Usuario"));
        signIn("ana", PASSWORD, ""); main.token = "A".repeat(43); click("Comprobar servidor");
        assertEquals("Sesión caducada. Entra de nuevo.", main.output.getText().toString()); assertNotNull(find("Usuario"));
    }

    @Test public void reportsAnUnreachableServer() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) { main.host = "http://127.0.0.1:" + free.getLocalPort() + "/"; }
        signIn("ana", PASSWORD, server.alta);
        assertEquals("No se pudo conectar al servidor. Comprueba Internet.", main.output.getText().toString());
    }

    @Test public void saysWhenThereIsNoHistoryYet() throws Exception {
        signIn("ana", PASSWORD, server.alta); click("Historial de chat");
        assertTrue(screen().contains("Todavía no hay mensajes.")); assertEquals(null, find("Ver anteriores"));
    }
}
