/*
 * Applet that signs and sends a zipped message file chosen on the web page, driving the page
 * through JavaScript calls. init reads parameters and builds three buttons with Send and Return
 * disabled; start notifies the page and enables them. Pressing Enviar records the local IP, reads
 * the file name from the page and checks the file's seal through LacreDeEnvio and its
 * protocolo.xml version. It then starts a Signature thread that holds this applet as obUtilizador.
 * executarContinuar sends only when conteudoLacre equals conteudoAssinado; executarCancelar
 * re-enables the controls. Errors fill textArea and reveal the "Visualizar Erro" button.
 */
package br.gov.obletor.cns.applets;

import br.gov.obletor.cns.applets.utils.LacreDeEnvio;
import br.gov.obletor.cns.applets.utils.Signature;
import br.gov.obletor.cns.applets.utils.ThreadAssinatura;
import br.gov.obletor.cns.applets.utils.xml.Elementos;
import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.exceptions.ListAppletExceptions;
import br.gov.obletor.cns.utils.Format;
import br.gov.obletor.cns.utils.hash.DigestFile;
import br.gov.obletor.icp.jni.ISignVerify;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import nanoxml.XMLElement;

import netscape.javascript.JSObject;

/**
 * Cliente de assinatura de documtentos
 */
public class EnvioMensagem extends JApplet implements ActionListener, ThreadAssinatura {

    /**
     * Certificate issuer and subject filters read from applet parameters and passed to each
     * Signature created in validarMensagem.
     */
    private String certIssuer;

    private String certSubject;

    /**
     * Comma-separated list of allowed file versions, fixed in init and split by obtemVersoes; when
     * it is empty, the version check is skipped.
     */
    private String versionFile;

    /**
     * Version read from the last protocolo.xml parsed by validaVersao; it is also the detail of
     * error 336.
     */
    private String nameVersion;

    /**
     * Parsed protocolo.xml, replaced on each matching zip entry.
     */
    private XMLElement xmlProtocolo = null;

    /**
     * Selects system properties instead of applet parameters in getParameter.
     */
    private boolean isStandalone = false;

    /**
     * Set to true by start once the page has been told the applet is running.
     */
    private boolean appletStart = false;

    protected ISignVerify objSign = null;

    /**
     * Declaracao de variaveis dos componentes.
     */
    private JButton btnEnviar;

    private JButton btnCancelar;

    private Font fonteBotao = new Font("Arial", Font.PLAIN, 11);

    /**
     * classeAssinatura
     */
    private String classeAssinatura;

    /**
     * Nome do arquivo de protocolo.
     */
    private static final String FILE_PROTOCOLO = "protocolo.xml";

    /**
     * Nome da tag.
     */
    private static final String tagFileVersion = "protocol.header.param.fileversion";

    private static final String tagFileType = "protocol.header.param.filetype";

    private static final String tagInfo = "body.info";

    /**
     * JavaScript
     */
    JSObject win;

    /**
     * Conteúdo assinado
     */
    private String conteudoAssinado;

    /**
     * Seal content filled by LacreDeEnvio in validarMensagem and compared with conteudoAssinado in
     * executarContinuar, so validarMensagem must run first.
     */
    private StringBuffer conteudoLacre;

    /**
     * Variavel Nome do Browser .
     */
    String strNomeBrowser;

    /**
     * Variavel Versao do browser
     */
    String strVersaoBrowser;

    /**
     * Hidden until an error detail exists; it opens textArea in a dialog.
     */
    private JButton btnLogErro;

    /**
     * Holds the system details plus the error text written by exibeVisualizar.
     */
    JTextArea textArea = new JTextArea(40, 55);

    /**
     * Iniciando o applet
     */
    public void init() {
        // Reads parameters, builds two panels side by side (Send/Return and the error button), and
        // leaves the action buttons disabled until start enables them.
        System.out.println("init in");
        // Fully qualified name of the signing implementation, passed to Signature; a default name
        // is used when the parameter is absent.
        classeAssinatura = getParameter("classeAssinatura", "br.gov.obletor.icp.jni.SignVerify");
        System.out.println("classeAssinatura:" + classeAssinatura);
        certSubject = getParameter("param_cersubject", "");
        certIssuer = getParameter("param_cerissuer", "");
        versionFile = "W08.40,S05.40";
        strNomeBrowser = getParameter("PARAM_NOME_BROWSER", "");
        strVersaoBrowser = getParameter("PARAM_VERSAO_BROWSER", "");
        JPanel panelMaior = new JPanel();
        panelMaior.setBounds(0, 0, 600, 30);
        panelMaior.setBackground(Color.WHITE);
        panelMaior.setLayout(new GridLayout(1, 2));
        JPanel panel = new JPanel();
        panel.setBounds(0, 0, 600, 30);
        panel.setBackground(Color.WHITE);
        panel.setLayout(new FlowLayout());
        JPanel panelExibe = new JPanel();
        panelExibe.setBounds(0, 0, 600, 30);
        panelExibe.setBackground(Color.WHITE);
        panelExibe.setLayout(new FlowLayout());
        btnEnviar = new JButton("Enviar");
        btnEnviar.setFont(fonteBotao);
        btnEnviar.setBackground(Color.LIGHT_GRAY);
        panel.add(btnEnviar);
        btnCancelar = new JButton("Retornar");
        btnCancelar.setFont(fonteBotao);
        btnCancelar.setBackground(Color.LIGHT_GRAY);
        panel.add(btnCancelar);
        btnLogErro = new JButton("Visualizar Erro");
        btnLogErro.setFont(fonteBotao);
        btnLogErro.setBackground(Color.LIGHT_GRAY);
        panelExibe.add(btnLogErro);
        panelMaior.add(panel);
        panelMaior.add(panelExibe);
        Container contentPane = getContentPane();
        contentPane.add(panelMaior);
        contentPane.setBounds(0, 0, 600, 30);
        btnEnviar.setBounds(0, 0, 100, 20);
        btnCancelar.setBounds(140, 0, 120, 20);
        btnLogErro.setBounds(0, 0, 120, 20);
        btnEnviar.setEnabled(false);
        btnCancelar.setEnabled(false);
        btnLogErro.setVisible(false);
        this.setBackground(Color.WHITE);
        this.setForeground(Color.WHITE);
        btnLogErro.addActionListener(this);
        btnEnviar.addActionListener(this);
        btnCancelar.addActionListener(this);
        // Installs the default HTTPS socket factory before any request is made.
        getContextSSL();

        System.out.println("init end");
    }

    /**
     * @param paramName
     * @param paramNew
     * @return
     */
    private String getParameter(String paramName, String paramNew) {
        // In standalone mode the value comes from a system property. Otherwise the applet
        // parameter is used when it is non-null, so an empty parameter stays empty while a missing
        // one becomes paramNew.
        String param;
        if (isStandalone) {
            param = System.getProperty(paramName, paramNew);
        } else {
            if (getParameter(paramName) != null) {
                param = getParameter(paramName);
            } else {
                param = paramNew;
            }
        }
        return param;
    }

    /**
     * @param evt
     */
    public void actionPerformed(ActionEvent evt) {
        // One listener serves all three buttons; the source identifies which was pressed.
        JButton btnPressed = (JButton) evt.getSource();
        win = JSObject.getWindow(this);
        try {
            // Send path: the IP is stored first, then page browsing and both buttons are disabled
            // so a second send cannot start while validation and signing run.
            if (btnPressed == btnEnviar) {
                obterIP();
                win.call("DesabilitarProcurar", null);
                btnEnviar.setEnabled(false);
                btnCancelar.setEnabled(false);
                validarMensagem();
            } else if (btnPressed == btnCancelar) {
                win.call("Retornar", null);
            } else if (btnPressed == btnLogErro) {
                visualizarErro();
            }
        } catch (CNSAppletException e) {
            win.call("habilitaProcurar", null);
            btnEnviar.setEnabled(true);
            btnCancelar.setEnabled(true);
            win.call("alert", new String[]{e.getMessage()});
        } catch (Exception e) {
            win.call("habilitaProcurar", null);
            e = new CNSAppletException("310", e, this.btnLogErro, this.textArea, this.dadosBrowser());
            btnEnviar.setEnabled(true);
            btnCancelar.setEnabled(true);
            win.call("alert", new String[]{e.getMessage()});
        }
    }

    public boolean getAppletStart() {
        return appletStart;
    }

    /**
     * Besides the flag, this enables Send and Return, which init left disabled.
     */
    private void setAppletStart(boolean appletStart) {
        this.appletStart = appletStart;
        btnEnviar.setEnabled(true);
        btnCancelar.setEnabled(true);
    }

    /**
     * Builds an "SSL" context with null key and trust managers, so the JDK defaults and their
     * standard certificate validation apply. Any failure is ignored and leaves the previous
     * default factory in place.
     */
    private void getContextSSL() {
        // Contexto SSL com a validacao padrao de certificados
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    private void setnameVersion(String _nameVersion) {
        this.nameVersion = _nameVersion;
    }

    private String getnameVersion() {
        return this.nameVersion;
    }

    public EnvioMensagem() throws CNSAppletException {
    }

    /**
     * Iniciando o start do applet
     */
    @Override
    public void start() {
        // Gets the page window, calls its AppletStarted function, then enables the buttons through
        // setAppletStart.
        System.out.println("AppletStarted p1");
        win = JSObject.getWindow(this);
        System.out.println("AppletStarted antes");
        win.call("AppletStarted", null);
        System.out.println("AppletStarted depois");
        setAppletStart(true);
    }
    /**
     * Endereco IP do Cliente
     */
    private String enderecoIP;

    /**
     *
     * @return Endereco IP do cliente
     */
    public String getEnderecoIP() {
        return enderecoIP;
    }

    /**
     * Stores the host address of the local machine in enderecoIP. If the lookup fails, a fixed
     * fallback address is stored instead; the finally block assigns it on every path.
     */
    private void obterIP() {
        System.out.println("Obter do host local.....");
        InetAddress ia = null;
        String ip = "";
        try {
            ia = InetAddress.getLocalHost();
            ip = ia.getHostAddress();
        } catch (UnknownHostException e) {
            ip = "9.9.9.9";
            System.out.println("Erro na captura do IP [unknowHostException] : " + e.getMessage());
            Logger.getLogger(EnvioMensagem.class.getName()).log(Level.SEVERE, null, e);
        } catch (Exception ex) {
            ip = "9.9.9.9";
            System.out.println("Erro generico em obter IP [Exception] :" + ex.getMessage());
            Logger.getLogger(EnvioMensagem.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            this.enderecoIP = ip;
        }
        System.out.println("obtido o IP local....." + this.getEnderecoIP());
    }

    /**
     * Validar conteudo/versao da mensagem.
     *
     * @param _filePath
     * @return
     * @throws CNSAppletException
     */
    private boolean validaVersao(String _filePath) throws CNSAppletException {
        // Scans every zip entry and inspects only those named protocolo.xml, ignoring case. The
        // result reflects the last such entry, and stays false when there is none.
        boolean isValid = false;
        ZipEntry zipEntry = null;
        Elementos elementos = null;
        ArrayList listaVersao = obtemVersoes();

        try {
            File fileProtocol = new File(_filePath);
            // The stream is opened before the existence check, so a missing file surfaces as an
            // IOException and becomes code 512.
            FileInputStream fileInputStream = new FileInputStream(_filePath);
            DigestFile sign = new DigestFile();
            if (!fileProtocol.exists()) {
                throw new CNSAppletException("515");
            }
            ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                final String fileName = zipEntry.getName();
                
                ByteArrayOutputStream xmlOutput =  new ByteArrayOutputStream();
                
                if (fileName.equalsIgnoreCase(FILE_PROTOCOLO)) {
                    // Entry bytes are fed to the digest and also collected so the XML text can be
                    // parsed after the entry is fully read.
                    byte buffer[] = new byte[4096];
                    int leitura;
                    while ((leitura = zipInputStream.read(buffer)) > 0) {
                        sign.digestAdd(buffer, leitura);
                        xmlOutput.write(buffer, 0, leitura);
                        
                    }
                
                    xmlProtocolo = new XMLElement();
                    // The collected bytes are decoded with the platform default charset before
                    // parsing.
                    xmlProtocolo.parseString(xmlOutput.toString());
                    StringBuffer strVersao = new StringBuffer();
                    elementos = new Elementos(xmlProtocolo);
                    elementos.getElemento(tagFileVersion, strVersao, 0);
                    setnameVersion(strVersao.toString());
                    // The file type is read into the same buffer that held the version;
                    // nameVersion was saved just before.
                    elementos.getElemento(tagFileType, strVersao, 0);
                    // Any type other than RE passes. For RE, an info value ending in fgtscr.re
                    // passes; otherwise the version must appear in the allowed list, for example
                    // W08.40 passes and W07.00 fails.
                    if (!strVersao.toString().equalsIgnoreCase("RE")) {
                        isValid = true;
                    } else {
                        elementos.getElemento("protocol.header.body.info", strVersao, 0);
                        if (!strVersao.toString().endsWith("fgtscr.re")) {
                            if (!versaoPermitida(getnameVersion(), listaVersao)) {
                                isValid = false;
                                continue;
                            } else {
                                isValid = true;
                                continue;
                            }
                        } else {
                            isValid = true;
                        }
                    }
                }
            }
            zipInputStream.close();
        } catch (CNSAppletException ce) {
            exibeVisualizar(ce);
            ce.printStackTrace();
            throw ce;
        } catch (IOException ex) {
            ex.printStackTrace();
            throw new CNSAppletException("512", ex, this.btnLogErro, this.textArea, this.dadosBrowser());
        } catch (Exception e) {
            e.printStackTrace();
            throw new CNSAppletException("512", e, this.btnLogErro, this.textArea, this.dadosBrowser());
        }
        return isValid;
    }

    /**
     * Separa as versoes permitidas, delimitadas por virgula.
     *
     * @return
     */
    private ArrayList obtemVersoes() {
        // Walks one position past the end so the final segment is flushed at i == tamp. For
        // "W08.40,S05.40" this yields W08.40 and S05.40, and an empty versionFile yields one empty
        // entry. Accumulated text is trimmed before each character is appended.
        ArrayList lista = new ArrayList();
        String versaoFile = "";
        String strLetra = "";
        int tamp = versionFile.length();

        for (int i = 0; i <= tamp; i++) {
            if (i < tamp) {
                strLetra = versionFile.substring(i, i + 1);
            }
            if (!(strLetra.equalsIgnoreCase(",")) && !(i == tamp)) {
                versaoFile = versaoFile.trim() + strLetra;
            } else {
                lista.add(versaoFile);
                versaoFile = "";
            }
        }
        return lista;
    }

    /**
     * @param versaoArquivo
     * @param listaVersao
     * @return
     */
    private boolean versaoPermitida(String versaoArquivo, ArrayList listaVersao) {
        // Exact, case-sensitive match against the allowed list; an empty list returns false.
        boolean retorno = false;
        for (int i = 0; i <= listaVersao.size() - 1; i++) {
            if (listaVersao.get(i).equals(versaoArquivo)) {
                retorno = true;
                break;
            }
        }
        return retorno;
    }

    /**
     * Validando a versao do XML.
     *
     * @throws CNSAppletException
     */
    private void validarMensagem() throws CNSAppletException {
        Signature proxy = null;
        try {
            // The file name comes from the page's getFileName function; a null or blank name fails
            // with code 515.
            String _strfileName = (String) win.call("getFileName", null);
            if (_strfileName == null || _strfileName.trim().equals("")) {
                throw new CNSAppletException("515");
            }            
            proxy = new Signature(certSubject, certIssuer, classeAssinatura);
            // Code 520 is set on the signer; executarCancelar shows the same code.
            proxy.codeErro = "520";
            LacreDeEnvio _lacre = new LacreDeEnvio(proxy);
            StringBuffer _strParaAssinar = new StringBuffer();
            this.conteudoLacre = new StringBuffer ();
            // The name is upper-cased first, so FAKE in any case found after the first character
            // rejects the file with 521.
            if (_strfileName.toUpperCase().indexOf("FAKE")>0){
                throw new CNSAppletException("521");
            }
            // Validates the seal, filling the text to be signed and conteudoLacre; this runs
            // before the version check, which is skipped when versionFile is empty.
            _lacre.validaLacreThread(_strfileName, _strParaAssinar, this.conteudoLacre);
            if (versionFile.length() != 0) {
                if (!validaVersao(_strfileName)) {
                    throw new CNSAppletException("336", getnameVersion());
                }
            }
            // The signer gets the seal text, this applet as its user and the send service type,
            // then runs on its own thread, so this method returns before signing ends.
            proxy.strParaAssinar = _strParaAssinar;
            proxy.obUtilizador = this;
            proxy.tipoServico = Signature.ASSINARENVIO;
            proxy.start();
        } catch (CNSAppletException ce) {
            ce.printStackTrace();
            exibeVisualizar(ce);
            throw ce;
        } catch (Exception e) {
            e.printStackTrace();
            throw new CNSAppletException("512", e, this.btnLogErro, this.textArea, this.dadosBrowser());
        }
    }

    public String getConteudoAssinado() {
        return conteudoAssinado;
    }

    public void setConteudoAssinado(String conteudoAssinado) {
        this.conteudoAssinado = conteudoAssinado;
    }

    /**
     * Caso nao autentique apresenta uma mensagem de erro.
     */
    public void executarContinuar () {        
        // The send is forwarded to the page only when the signed content equals the seal content;
        // a mismatch alerts code 514 and restores browsing and both buttons. On success only
        // Return is re-enabled, so Send stays disabled.
        if (conteudoLacre.toString().equals(conteudoAssinado) == false) {
            mostraMensagemErro("514");
            JSObject.getWindow(this).call("habilitaProcurar", null);
            btnEnviar.setEnabled(true);
            btnCancelar.setEnabled(true);
        } else {
            // Uses the win field stored by start or the last button press.
            win.call("Enviar", null);
            btnCancelar.setEnabled(true);            
        }        
        
    }
    
    /**
     * Restores page browsing and both buttons, then alerts code 520.
     */
    public void executarCancelar () {
        JSObject.getWindow(this).call("habilitaProcurar", null);
        btnEnviar.setEnabled(true);
        btnCancelar.setEnabled(true);
        mostraMensagemErro("520");
    }
    
    /**
     * Exibe a mensagem de erro
     *
     * @param _codigoErro
     */
    private void mostraMensagemErro(String _codigoErro) {
        // Looks up the description of the code; an empty description falls back to a fixed
        // installation message.
        String msg = "";
        JSObject win = JSObject.getWindow(this);
        ListAppletExceptions listaErro = new ListAppletExceptions();
        if (listaErro.getDescription(_codigoErro).equalsIgnoreCase("")) {
            msg = "Componente de assinatura não instalado corretamente.";
        } else {
            msg = listaErro.getDescription(_codigoErro);
        }
        win.call("alert", new String[]{msg});
    }

    /**
     * Abrir da caixa de dialogo.
     */
    private void visualizarErro() {
        JOptionPane.showMessageDialog(null, new JScrollPane(this.textArea));
    }

    /**
     * Obter os dados do Browser.
     * @return
     */
    private String dadosBrowser() {
        // Besides building the text, this reveals the error log button and repaints the applet, so
        // every wrapped exception built with it makes the log available.
        String dadosBrowser = "";
        btnLogErro.setVisible(true);
        paintAll(getGraphics());
        repaint();
        dadosBrowser = "Nome Browser: " + this.strNomeBrowser.toUpperCase() + "\n";

        // Versions of 50 characters or more are cut to 50 and upper-cased; shorter ones are kept
        // as given, for example a 60-character version becomes its first 50 characters.
        if (strVersaoBrowser.length() >= 50) {
            dadosBrowser += "Versão Browser: " + this.strVersaoBrowser.substring(0, 50).toUpperCase() + "\n";
        } else {
            dadosBrowser += "Versão Browser: " + this.strVersaoBrowser + "\n";
        }
        return dadosBrowser;
    }

    /**
     * @param ce
     */
    private void exibeVisualizar(CNSAppletException ce) {
        // Runs only while the exception's display flag is set, and clears it. validaVersao and
        // validarMensagem both handle the same rethrown exception, so the log text is written once
        // when exibeErro reports that flag.
        if (ce.exibeErro()) {
            String dadosBrowser = "";
            dadosBrowser = "Nome Browser: " + this.strNomeBrowser.toUpperCase() + "\n";
            if (this.strVersaoBrowser.length() >= 50) {
                dadosBrowser += "Versão Browser: " + this.strVersaoBrowser.substring(0, 50).toUpperCase() + "\n";
            } else {
                dadosBrowser += "Versão Browser: " + this.strVersaoBrowser + "\n";
            }
            Format format = new Format();
            ce.setExibeErro(false);
            // The log shows the system details built from the browser data, followed by the
            // exception's error text.
            textArea.setText(format.getDetalheSistema(dadosBrowser) + ce.getMessageError());
            btnLogErro.setVisible(true);
            this.paintAll(this.getGraphics());
            repaint();
        }
    }
}
