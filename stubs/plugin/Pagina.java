/*
 * Stand-in for the web page and the Java Plug-in that hosted the applets (a browser with the
 * plug-in cannot be had here). It reads a page file (a properties file: "applet" names the applet
 * class, "param.NAME" its parameters, "js.NAME" the answer of the page's JavaScript function
 * NAME), creates the applet with this page as its AppletStub and AppletContext, shows it in a
 * window and calls init() and start(). Every JavaScript call the applet makes is printed and
 * answered from the page file; for getParametros the answer also goes to the applet's
 * setJsArrayParam, as the page's script did.
 *
 * java --limit-modules java.se -cp <classes and dependencies> plugin.Pagina <page file>
 */
package plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import netscape.javascript.JSObject;

public class Pagina extends JSObject implements AppletStub, AppletContext {

    private final Properties pagina;
    private final URL endereco;
    private Applet applet;
    /** The JavaScript calls made so far: the function's name, then its arguments. */
    public final List<String[]> chamadas = Collections.synchronizedList(new ArrayList<String[]>());

    public Pagina(Properties pagina, URL endereco) {
        this.pagina = pagina;
        this.endereco = endereco;
    }

    public static void main(String[] args) throws Exception {
        Properties pagina = new Properties();
        InputStream entrada = new FileInputStream(args[0]);
        pagina.load(new InputStreamReader(entrada, "UTF-8"));
        entrada.close();
        new Pagina(pagina, new File(args[0]).toURI().toURL()).abre();
    }

    /** Creates the applet, puts it in a window, calls init() and start() and shows the window. */
    public Applet abre() throws Exception {
        applet = (Applet) Class.forName(pagina.getProperty("applet")).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        final Frame janela = new Frame(pagina.getProperty("applet"));
        janela.add(applet);
        janela.setSize(640, 120);
        janela.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                janela.dispose();
                System.exit(0);
            }
        });
        applet.init();
        applet.start();
        janela.setVisible(true);
        return applet;
    }

    public Object call(String nome, Object[] args) {
        List<String> chamada = new ArrayList<String>();
        chamada.add(nome);
        for (int i = 0; args != null && i < args.length; i++) {
            chamada.add(String.valueOf(args[i]));
        }
        System.out.println("JavaScript: " + nome + (args == null ? "()" : Arrays.asList(args).toString()));
        chamadas.add(chamada.toArray(new String[0]));
        String resposta = pagina.getProperty("js." + nome, "");
        if (nome.equals("getParametros")) {
            try {
                applet.getClass().getMethod("setJsArrayParam", String.class).invoke(applet, resposta);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return resposta;
    }

    // AppletStub
    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return endereco;
    }

    public URL getCodeBase() {
        return endereco;
    }

    public String getParameter(String nome) {
        return pagina.getProperty("param." + nome);
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public void appletResize(int largura, int altura) {
    }

    // AppletContext: the page holds only this applet and shows nothing else.
    public AudioClip getAudioClip(URL url) {
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String nome) {
        return applet;
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url) {
    }

    public void showDocument(URL url, String alvo) {
    }

    public void showStatus(String status) {
    }

    public void setStream(String chave, InputStream stream) {
    }

    public InputStream getStream(String chave) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyList().iterator();
    }
}
