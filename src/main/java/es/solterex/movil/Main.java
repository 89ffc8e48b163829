/*
 * Builds a one-activity Android client entirely in code: screen() draws a login form while token
 * is empty and a chat console once it is set, and every button sends its path name to runTask.
 * runTask checks input and builds the request body on the UI thread, then request() makes the HTTP
 * call to host+path on a background thread and updates the shared volatile token. The result
 * returns through runOnUiThread, which clears busy and then redraws a screen, renders history or
 * sets the output text. The box field is shared: label, field and action append to whichever
 * layout screen or history created last.
 */
package es.solterex.movil;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends Activity {
    int mint = 0xff70ead1, white = 0xfff0f5ff, muted = 0xffaebfd7, navy = 0xff0c1525;
    String host = "https://server.example/";
    EditText input; EditText user; EditText password; EditText activation;
    /**
     * Written on the background thread and read on the UI thread, hence volatile; an empty value
     * means signed out and picks the login form in screen.
     */
    volatile String token = "";
    /**
     * busy is only touched on the UI thread and rejects a second tap while a request runs; before
     * is the history paging cursor, where 0 asks for the newest page.
     */
    boolean busy; TextView output; LinearLayout box; long before = 0;

    /**
     * FLAG_SECURE blocks screenshots and screen capture of this window.
     */
    @Override public void onCreate(Bundle b) { super.onCreate(b); getWindow().setStatusBarColor(navy); getWindow().setNavigationBarColor(navy); getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); screen("Entra con tu cuenta."); }

    void screen(String message) {
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(navy);
        box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(22), dp(22), dp(22), dp(36)); scroll.addView(box);
        label("SOLTEREX   /   IA PRIVADA", 13, mint); label("Consola móvil", 30, white);
        label("Qwen3 0.6B   ·   Chat de pruebas registrado en el servidor", 14, muted);
        output = label(message, 17, white); output.setTextIsSelectable(true);
        output.setMinHeight(dp(88)); output.setBackground(bg(0xff17263d));
        output.setPadding(dp(16), dp(16), dp(16), dp(16));
        if (token.isEmpty()) {
            user = field("Usuario", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            password = field("Contraseña", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            activation = field("Código de alta · solo la primera vez", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            action("Entrar o crear cuenta", "login", true);
            label("Primer acceso", 20, white);
            label("Elige un usuario de 3 a 40 caracteres (letras sin acentos, números, punto, guion o guion bajo) y una contraseña de 15 a 128 caracteres o un PIN de prueba de 6 cifras válido durante 24 horas. Introduce el código del servidor. Después deja el código vacío. Para sustituir el PIN, usa el mismo usuario, una contraseña larga y el código de Cambio-a-clave.txt.", 15, muted);
        } else {
            // Resetting the cursor makes the next history request start again from the newest
            // entries.
            before = 0;
            input = new EditText(this); input.setHint("Escribe una pregunta breve"); input.setHintTextColor(muted);
            input.setTextColor(white); input.setSingleLine(true); input.setTextSize(16);
            input.setMinHeight(dp(64)); box.addView(input);
            action("Enviar pregunta", "chat", true); action("Historial de chat", "historial", false);
            action("Probar vector del texto", "vector", false); action("Comprobar servidor", "estado", false);
            action("Cerrar sesión", "logout", false);
        }
        setContentView(scroll);
    }

    /**
     * setSaveEnabled(false) keeps the framework from restoring the typed text after the activity
     * is recreated.
     */
    EditText field(String hint, int type) { EditText f=new EditText(this); f.setSingleLine(true); f.setInputType(type); f.setHint(hint); f.setHintTextColor(muted); f.setTextColor(white); f.setTextSize(16); f.setMinHeight(dp(58)); f.setSaveEnabled(false); box.addView(f); return f; }

    /**
     * path is the segment that runTask receives on click.
     */
    void action(String text, String path, boolean primary) { Button b=new Button(this); b.setText(text); b.setTextSize(15); b.setAllCaps(false); b.setBackground(bg(primary?mint:0xff21334c)); b.setTextColor(primary?navy:white); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(50)); lp.topMargin=dp(9); box.addView(b,lp); b.setOnClickListener(v -> runTask(path)); }

    void runTask(String path) {
        // Requests for estado and logout keep this empty body.
        if (busy) return; String body = "";
        // The history cursor is sent as decimal text, for example "0" for the first page.
        if (path.equals("historial")) body = Long.toString(before);
        if (path.equals("login")) try {
            JSONObject j=new JSONObject();
            j.put("user", user.getText().toString().trim());
            j.put("password", password.getText().toString());
            j.put("code", activation.getText().toString().trim());
            body=j.toString();
        } catch (Exception e) { return; }
        if (path.equals("chat") || path.equals("vector")) {
            body = input.getText().toString().trim();
            // The limit counts UTF-8 bytes rather than characters, so 130 copies of "ñ" (2 bytes
            // each) make 260 and pass, while 131 are rejected.
            if (body.isEmpty() || body.getBytes(StandardCharsets.UTF_8).length > 260) {
                output.setText("Escribe entre 1 y 260 bytes de texto."); return;
            }
        }
        busy = true; output.setText("Procesando…"); String send = body;
        new Thread(() -> {
            String text; try { text = request(path, send); } catch (Exception e) { text = "No se pudo conectar al servidor. Comprueba Internet."; }
            // Logout clears the token locally whatever the server answered.
            if (path.equals("logout")) { token = ""; text = "Sesión cerrada en este dispositivo."; }
            String shown = text;
            // Branch order matters. A login that set a token drops the credential fields, redraws
            // the chat screen, then fires estado, which works only because busy was cleared first.
            // Any other path that finds no token, for example after a 401, returns to the login
            // screen showing the message.
            runOnUiThread(() -> { busy=false; if(path.equals("login") && !token.isEmpty()) { password.setText(""); activation.setText(""); password=null; activation=null; user=null; screen("Sesión iniciada."); runTask("estado"); } else if(token.isEmpty() && !path.equals("login")) screen(shown); else if(path.equals("historial") && shown!=null && shown.startsWith("{")) history(shown); else output.setText(shown); });
        }).start();
    }

    String request(String path, String body) throws Exception {
        HttpURLConnection c=(HttpURLConnection)new URL(host+path).openConnection();
        // With redirects disabled, any 3xx response is turned into a message further down instead
        // of being followed.
        c.setConnectTimeout(8000); c.setReadTimeout(110000); c.setInstanceFollowRedirects(false);
        try {
        c.setRequestProperty("X-Solterex", "1"); if(!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer "+token);
        // Only estado is sent as a bodyless GET; every other path is a fixed-length text/plain
        // POST.
        if(!path.equals("estado")) {
            c.setDoOutput(true); c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            byte[] payload=body.getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(payload.length);
            try(OutputStream o=c.getOutputStream()){o.write(payload);}
        }
        // Clearing the token on 401 makes runTask's callback send the user back to the login form.
        int code=c.getResponseCode(); if(code==401) token=""; if(code>=300&&code<400) return "Dirección no disponible.";
        // An error status with no body has no error stream and reads as an empty body.
        InputStream in=code>=400?c.getErrorStream():c.getInputStream(); if(in==null) return null;
        try(BufferedReader r=new BufferedReader(new InputStreamReader(in,"UTF-8"))){
            // Only the first line of the response body is read and returned.
            String line=r.readLine();
            if(path.equals("login") && code==200) {
                // The token is accepted only if it is exactly 43 characters drawn from letters,
                // digits, underscore and hyphen.
                if(line==null || !line.matches("[A-Za-z0-9_-]{43}")) return "Respuesta no válida.";
                token=line; return "Sesión iniciada.";
            }
            return line;
        }
        } finally { c.disconnect(); }
    }

    void history(String response) {
        LinearLayout shown=box; TextView message=output; long cursor=before;
        try {
            // The response must hold a turnos array and an antes cursor; any missing key lands in
            // the catch.
            JSONObject o=new JSONObject(response); JSONArray turns=o.getJSONArray("turnos"); before=o.getLong("antes");
            ScrollView scroll=new ScrollView(this); scroll.setBackgroundColor(navy);
            box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(20),dp(22),dp(20),dp(40)); scroll.addView(box);
            label("SOLTEREX   /   REGISTRO DE PRUEBAS", 13, mint); label("Historial", 29, white);
            // Going back calls screen, which also resets before to 0.
            Button back=new Button(this); back.setText("Volver al chat"); back.setAllCaps(false); back.setOnClickListener(v->screen("Listo para conversar.")); box.addView(back);
            output=label(turns.length()==0?"Todavía no hay mensajes.":"Más recientes primero · Hora del servidor",14,muted);
            // Each turn is an array: index 1 is a timestamp cut to 16 characters with T replaced
            // by a space, 2 is the question, 3 the answer, 4 an HTTP status (200 adds no error
            // suffix), 5 milliseconds and 6 a trailing note.
            for(int i=0;i<turns.length();i++){JSONArray t=turns.getJSONArray(i); label(t.getString(1).substring(0,16).replace("T"," ") + "   ·   " + t.getLong(5) + " ms", 13, muted); label("Tú   ·   "+t.getString(2),17,mint).setTextIsSelectable(true); TextView a=label(t.getString(3),17,white); a.setTextIsSelectable(true); a.setPadding(dp(14),dp(14),dp(14),dp(14)); a.setBackground(bg(0xff17263d)); label(t.getString(6)+(t.getInt(4)==200?"":" · Error "+t.getInt(4)),12,muted);}
            // A positive cursor means older turns exist, and the button requests them through
            // runTask using the updated before.
            if(before>0) action("Ver anteriores", "historial", false);
            setContentView(scroll);
        // A response that fails part way keeps the layout, message and cursor that were shown.
        } catch(Exception e) { box=shown; output=message; before=cursor; output.setText("No se pudo leer el historial."); }
    }

    TextView label(String s, int size, int color) { TextView t=new TextView(this); t.setText(s); t.setTextColor(color); t.setTextSize(size); t.setPadding(0,dp(9),0,dp(8)); box.addView(t); return t; }
    GradientDrawable bg(int color) { GradientDrawable g=new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(14)); return g; }
    /**
     * Converts dp to pixels and rounds, for example 22 at density 2.75 gives 60.5, which becomes
     * 61.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
