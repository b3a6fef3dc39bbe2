/*
 * Applet that shows accept and decline buttons for a term, signs text supplied by the page's
 * JavaScript and passes the result back to page functions. init reads parameters, builds the
 * buttons, sets the default HTTPS socket factory and starts a clock. actionPerformed then routes
 * each click, and signing goes through getAssinatura, which loads an ISignVerify implementation by
 * class name once and keeps it in objSign for later getVerify calls. Failures become
 * CNSAppletException codes whose text goes to the page's cnsAlert, while their details fill
 * textArea and make the error button visible. Both buttons are refused with code 691 once 600,000
 * ms have passed since init.
 */
package br.gov.obletor.cns.applets;

import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.utils.Format;
import br.gov.obletor.icp.jni.ISignVerify;

import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import netscape.javascript.JSObject;

@SuppressWarnings("serial")
public class Assinatura extends JApplet implements ActionListener {
  /**
   * When true, parameters come from system properties instead of the applet tag; this class never
   * sets it to true.
   */
  private boolean isStandalone = false;
  private boolean appletStart = false;

  /**
   * Created lazily by getAssinatura and reused afterwards; getVerify needs it to exist already.
   */
  protected ISignVerify objSign = null;

  private JButton btnAssinar;
  private JButton btnCancelar;
  private JButton btnLogErro;
  /**
   * Holds the details shown by the error dialog; exibeVisualizar or the CNSAppletException
   * constructor that receives it fills it.
   */
  JTextArea textArea = new JTextArea(40,55);


  private String  nomeBotaoAssinar = null;
  private String  nomeBotaoCancelar= null;
  private String  classeAssinatura = null;
  private Font    fonteBotao       = new Font("Arial", Font.PLAIN, 11);
  /**
   * Time in milliseconds when init finished; both buttons measure elapsed time against it.
   */
  private long    hrentrada        = 0;
  String strNomeBrowser    = "";
  String strVersaoBrowser  = "";

  //inicializar Butoes
  public void init() {

    // Each value falls back to its default when the tag omits it; the class name chooses which
    // ISignVerify getAssinatura loads.
    this.nomeBotaoAssinar  = getParameter("nomebotaoAssinar","Aceitar Termo");
    this.nomeBotaoCancelar = getParameter("nomebotaoCancelar","Não Aceitar Termo");
    this.classeAssinatura  = getParameter("classeAssinatura","br.gov.obletor.icp.jni.SignVerify");
    this.strNomeBrowser  = getParameter("PARAM_NOME_BROWSER","");
    this.strVersaoBrowser  = getParameter("PARAM_VERSAO_BROWSER","");

    System.out.println("strNomeBrowser:" + this.strNomeBrowser);
    System.out.println("strNomeBrowser:" + this.strNomeBrowser);

    //definir Paineis da tela
    JPanel panelBtnHorizontal = new JPanel();
    panelBtnHorizontal.setBounds(0, 0, 600, 30);
    panelBtnHorizontal.setBackground(Color.WHITE);
    // One row of three equal cells, filled left to right as error, accept and decline by the adds
    // below.
    panelBtnHorizontal.setLayout(new GridLayout(1, 3));


    JPanel panelBtnAssinar = new JPanel();
    panelBtnAssinar.setBounds(0, 0, 200, 30);
    panelBtnAssinar.setBackground(Color.WHITE);
    panelBtnAssinar.setLayout(new FlowLayout());

    JPanel painelBtnCancelar =  new JPanel();
    painelBtnCancelar.setBounds(0, 0, 200, 30);
    painelBtnCancelar.setBackground(Color.WHITE);
    painelBtnCancelar.setLayout(new FlowLayout());

    JPanel painelBtnLogErro =  new JPanel();
    painelBtnLogErro.setBounds(0, 0, 200, 30);
    painelBtnLogErro.setBackground(Color.WHITE);
    painelBtnLogErro.setLayout(new FlowLayout());

    btnAssinar = new JButton(nomeBotaoAssinar);
    btnAssinar.setFont(fonteBotao);
    btnAssinar.setBackground(Color.LIGHT_GRAY);


    btnCancelar = new JButton(nomeBotaoCancelar);
    btnCancelar.setFont(fonteBotao);
    btnCancelar.setBackground(Color.LIGHT_GRAY);

    btnLogErro = new JButton("Visualizar Erro");
    // Hidden until an error occurs; dadosBrowser and exibeVisualizar reveal it.
    btnLogErro.setVisible(false);
    btnLogErro.setFont(fonteBotao);
    btnLogErro.setBackground(Color.LIGHT_GRAY);


    panelBtnAssinar.add(btnAssinar);
    painelBtnCancelar.add(btnCancelar);
    painelBtnLogErro.add(btnLogErro);

    panelBtnHorizontal.add(painelBtnLogErro);
    panelBtnHorizontal.add(panelBtnAssinar);
    panelBtnHorizontal.add(painelBtnCancelar);

    Container cont=getContentPane();
    cont.add(panelBtnHorizontal);

    cont.setBounds(0, 0, 600, 20);
    btnAssinar.setBounds(0  , 0, 100, 20);
    btnCancelar.setBounds(140, 0, 120, 20);
    btnLogErro.setBounds(140, 0, 120, 20);

    setBackground(Color.WHITE);
    setForeground(Color.WHITE);


    btnAssinar.addActionListener(this);
    btnCancelar.addActionListener(this);

    // Runs before any click, so HTTPS connections opened while signing see the new default
    // factory.
    getContextSSL();
    // Starts the 600,000 ms window checked in actionPerformed.
    hrentrada=System.currentTimeMillis();
    btnLogErro.addActionListener(this);
  }


  private void setAppletStart(boolean state){
 	  this.appletStart=state;
 }

 public boolean getAppletStart(){
 	   return appletStart;
 }


  public void start(){
 	   // The page is notified first, so if the JavaScript call throws, the flag returned by
 	   // getAppletStart stays false.
 	   JSObject.getWindow(this).call("appletstarted", null);
 	   this.setAppletStart(true);
 }

  //Get Parameter
  private String getParameter(String key, String def) {
    // Uses def only when the lookup gives null; in applet mode getParameter(key) is called twice.
    return isStandalone ? System.getProperty(key, def) :
      (getParameter(key) != null ? getParameter(key) : def);
  }

  public Assinatura() throws CNSAppletException{
  }

  /**
   * Returns the signed text, null when no signer exists, or an empty string after an alerted
   * failure; actionPerformed re-enables the buttons only for null.
   */
  public String getAssinatura(String subject, String comuns, String strAssinatura) {
    try {
      /** Verificar se usada na Assinatura */
      // The class is checked to be an ISignVerify before it is initialized or constructed.
      if(this.objSign == null)
          objSign = Class.forName(this.classeAssinatura, false, getClass().getClassLoader()).asSubclass(ISignVerify.class).newInstance();

      /** Acesso Objetos Javascript */
      JSObject windows = JSObject.getWindow(this);

      if(this.objSign == null) {
          return null;
      } else {
          // The signer gets the page window before each signing call, so it can reach the page's
          // JavaScript.
          this.objSign.setWinJS(windows);
          return this.objSign.SignMessage(subject, comuns, strAssinatura);
      }
     } catch(CNSAppletException e) {
     	  e.printStackTrace();
     	  exibeVisualizar(e);
     JSObject.getWindow(this).call("cnsAlert", new String[]{e.getMessage()});
  	  return "";

    }catch(Exception e) {
    	JSObject window = JSObject.getWindow(this);
 	    // This constructor writes the cause and browser data into textArea and makes the error
 	    // button visible.
 	    CNSAppletException app =  new CNSAppletException("401", e,this.btnLogErro,this.textArea,this.dadosBrowser());
 	    window.call("cnsAlert", new String[]{app.getMessage()});
 	    return "";
    }
  }

  public boolean getVerify(String signature, String mensagem) {
      try {
          // Relies on objSign from an earlier getAssinatura call; without it the call fails into
          // the catch and returns false.
          return objSign.VerifyMessage(mensagem);
      } catch (Exception e) {
    	      JSObject window = JSObject.getWindow(this);
      	      CNSAppletException app =  new CNSAppletException("401", e,this.btnLogErro,this.textArea,this.dadosBrowser());
      	      window.call("cnsAlert", new String[]{app.getMessage()});
              return false;
      }
  }

  /***********************************************************************************
   *  Define o Contexto SSL padrão das conexões HTTPS                                *
   ***********************************************************************************
   */
  private void getContextSSL(){
    try {
        final String ALGORITHM="SSL";
        SSLContext sc = SSLContext.getInstance(ALGORITHM);
        // Usa os gerenciadores de confiança padrão da plataforma
        sc.init(null, null, new SecureRandom());
        // Sets the default factory for every HttpsURLConnection created afterwards in this JVM.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch (Exception e){
    	// A failure leaves the previous default factory in place and is not reported.
    	return ;
    }
  }



  /*********************************************************************************************
   * Trata os cliques nos botões Assinar, Cancelar e Visualizar Erro
   *********************************************************************************************/
  public void actionPerformed(ActionEvent e) {
      JButton pbtn_source = (JButton)e.getSource();
   	      // Looked up outside the try, so a failure here is not turned into a 401 alert.
   	      JSObject window   = JSObject.getWindow(this);
   try {
  	if ( pbtn_source == btnAssinar ) {
  	     // Integer division gives 6 from 600,000 ms on: 599,999 ms gives 5 and signing proceeds,
  	     // while 600,000 ms gives 6 and code 691 is shown.
  	     boolean condicao=(System.currentTimeMillis()-hrentrada)/100000 > 5;
  	     if (condicao){
  	    	 CNSAppletException app=new CNSAppletException("691");
  	    	 exibeVisualizar(app);
  	    	 window.call("cnsAlert", new String[]{app.getMessage()});
  	    	 return;
  	      }
  	    // Disabled while page data is fetched and signed, so a second click cannot start another
  	    // signing.
  	    btnAssinar.setEnabled(false);
  	    btnCancelar.setEnabled(false);
  	    String subject      = (String)window.call("jsGetSubject", null);
  		String comuns       = (String)window.call("jsGetCnIssuer", null);
  		String strAssinar = (String)window.call("jsGetAssinarString", null);
  		String cmsAssinado = getAssinatura(subject, comuns, strAssinar);
  	    // Only null reopens the buttons; an empty string from a handled failure still goes to
  	    // AceitarContrato with the buttons disabled.
  	    if( cmsAssinado==null ){
  			btnAssinar.setEnabled(true);
  			btnCancelar.setEnabled(true);
  			cmsAssinado = "";
  		}
		window.call("AceitarContrato", new String[]{cmsAssinado});
		
	
	
	}else if ( pbtn_source == btnCancelar ){
  	
  		// Same 600,000 ms limit as signing, written as its negation.
  		boolean condicao=(System.currentTimeMillis()-hrentrada)/100000 <= 5;
	    if (condicao){
	    	window.call("naoaceitarcontrato", null);
     }else{
  	    	 CNSAppletException app=new CNSAppletException("691");
  	    	 exibeVisualizar(app);
  	    	 window.call("cnsAlert", new String[]{app.getMessage()});
  	    	 return;
     } 
  	 }else if(pbtn_source == btnLogErro){
  		visualizarErro();  		
  	 }
     
  }catch(Exception  g  ) {
	  // Any failure from page calls or signing ends here, and the buttons are re-enabled so the
	  // user can retry.
	  CNSAppletException app =  new CNSAppletException("401", g,this.btnLogErro,this.textArea,this.dadosBrowser());
	    app.printStackTrace();
	    btnAssinar.setEnabled(true);
	    btnCancelar.setEnabled(true);
	    window.call("cnsAlert", new String[]{app.getMessage()});
  	 }
  }

  private void visualizarErro(){
  	   // Shows whatever exibeVisualizar or the 401 constructor last wrote into textArea.
  	   JOptionPane.showMessageDialog(null, new JScrollPane(textArea));
  }
  /**
   * Builds the browser header for CNSAppletException and, as a side effect, reveals the error
   * button.
   */
  private String dadosBrowser(){
  	btnLogErro.setVisible(true);
	paintAll(getGraphics());
	repaint();
	String dados;
	 String	   nomeBrowser="Nome Browser: "+this.strNomeBrowser.toUpperCase()+"\n"; 
	  
	  // A version of 50 or more characters is cut to 50, uppercased and given a newline; for
	  // example, a 60-character string keeps its first 50. Shorter versions stay as given, with no
	  // trailing newline.
	  if(this.strVersaoBrowser.length()>=50)
	  	  dados=nomeBrowser+"Versão Browser: "+this.strVersaoBrowser.substring(0,50).toUpperCase()+"\n";
	  else
	  	  dados=nomeBrowser+"Versão Browser: "+this.strVersaoBrowser;
	  
  	  return dados;
  }
  private void exibeVisualizar(CNSAppletException e){
  	  // The flag is cleared after textArea is filled, so one exception never rewrites the details
  	  // twice; exceptions built from a code alone arrive with the flag set.
  	  if(e.exibeErro()){
  		  String	   nomeBrowser="Nome Browser: "+this.strNomeBrowser.toUpperCase()+"\n";
  		  String	  dados=null;
  		  if(this.strVersaoBrowser.length()>=50)
  	  	  	 dados=nomeBrowser+"Versão Browser: "+this.strVersaoBrowser.substring(0,50).toUpperCase()+"\n";
  	      else
  	  	  	   dados=nomeBrowser+"Versão Browser: "+this.strVersaoBrowser;
  	  		Format makeString = new Format();
  	  		e.setExibeErro(false);
  	  		textArea.setText(makeString.getDetalheSistema(dados)+e.getMessage()+makeString.stackTraceElementToString( e.getStackTrace() ));
  	  		btnLogErro.setVisible(true);
  	  		// Repaints at once, so the newly visible button appears before control returns to the
  	  		// page.
  	  		paintAll(getGraphics());
  	  		repaint(); 
  	  }
  }



  

}
