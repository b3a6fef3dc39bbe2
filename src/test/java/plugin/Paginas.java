package plugin;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.swing.AbstractButton;

/** Ajuda dos testes: abre um applet pela pagina, com uma loja de certificados feita pelo teste. */
public class Paginas {

    public static final File LOJA = new File(System.getProperty("java.io.tmpdir"), "cns-teste-loja.p12");

    /** A pagina de exemplo de stubs/plugin. */
    public static Properties pagina(String nome) throws Exception {
        Properties pagina = new Properties();
        InputStreamReader entrada = new InputStreamReader(new FileInputStream("stubs/plugin/" + nome), "UTF-8");
        pagina.load(entrada);
        entrada.close();
        return pagina;
    }

    public static Pagina abre(Properties pagina) throws Exception {
        if (!LOJA.exists()) {
            for (String titular : new String[] {"CN=Fulano de Tal, O=Empresa Teste, C=BR", "CN=Ciclano, O=Outra Empresa, C=BR"}) {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-storetype", "PKCS12", "-keystore", LOJA.getPath(), "-storepass", "segredo", "-alias", titular,
                        "-keyalg", "RSA", "-dname", titular).inheritIO().start();
                keytool.waitFor();
            }
        }
        System.setProperty("signver.store", LOJA.getPath());
        System.setProperty("signver.password", "segredo");
        Pagina p = new Pagina(pagina, new File("stubs/plugin/").toURI().toURL());
        p.abre();
        return p;
    }

    /** Espera a chamada JavaScript de nome dado (a n-esima, de 1 em diante) e a devolve. */
    public static String[] espera(Pagina pagina, String nome, int n) throws Exception {
        for (int tentativa = 0; tentativa < 600; tentativa++) {
            int vistas = 0;
            synchronized (pagina.chamadas) {
                for (String[] chamada : pagina.chamadas) {
                    if (chamada[0].equals(nome) && ++vistas == n) {
                        return chamada;
                    }
                }
            }
            Thread.sleep(50);
        }
        fail("a pagina nao recebeu " + nome + ": " + pagina.chamadas.size() + " chamadas");
        return null;
    }

    public static String[] espera(Pagina pagina, String nome) throws Exception {
        return espera(pagina, nome, 1);
    }

    /** O botao do applet com o texto dado. */
    public static Component botao(Container c, String texto) {
        for (Component filho : c.getComponents()) {
            if ((filho instanceof Button && texto.equals(((Button) filho).getLabel()))
                    || (filho instanceof AbstractButton && texto.equals(((AbstractButton) filho).getText()))) {
                return filho;
            }
            if (filho instanceof Container) {
                Component achado = botao((Container) filho, texto);
                if (achado != null) {
                    return achado;
                }
            }
        }
        return null;
    }

    /** Aperta o botao na fila de eventos, sem esperar pelo que ele abre. */
    public static void aperta(Container c, String texto) {
        final Component b = botao(c, texto);
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (b instanceof AbstractButton) {
                    ((AbstractButton) b).doClick();
                } else {
                    b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, texto));
                }
            }
        });
    }

    /**
     * Responde ao dialogo de arquivos do AWT com a pasta e o nome dados (nome null cancela): no
     * dialogo do X escreve o caminho no campo do nome e aperta o primeiro botao (abrir ou salvar)
     * ou o ultimo (cancelar); o do GTK, sem componentes AWT, recebe pasta e nome e se fecha.
     */
    public static void responde(FileDialog dialogo, String pasta, String nome) throws Exception {
        Thread.sleep(300);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                if (dialogo.getComponentCount() == 0) {
                    dialogo.setDirectory(pasta);
                    dialogo.setFile(nome);
                    dialogo.setVisible(false);
                    return;
                }
                TextField campoNome = null;
                Container botoes = null;
                for (Component c : dialogo.getComponents()) {
                    campoNome = c instanceof TextField ? (TextField) c : campoNome;
                    botoes = c instanceof Container ? (Container) c : botoes;
                }
                campoNome.setText(pasta + nome);
                Button b = (Button) botoes.getComponent(nome == null ? botoes.getComponentCount() - 1 : 0);
                b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
            }
        });
    }

    /** Espera a janela visivel do tipo dado. */
    public static <T extends Window> T janela(Class<T> tipo) throws Exception {
        for (int tentativa = 0; tentativa < 600; tentativa++) {
            for (Window w : Window.getWindows()) {
                if (tipo.isInstance(w) && w.isShowing()) {
                    return tipo.cast(w);
                }
            }
            Thread.sleep(50);
        }
        fail("nenhuma janela " + tipo.getSimpleName());
        return null;
    }
}
