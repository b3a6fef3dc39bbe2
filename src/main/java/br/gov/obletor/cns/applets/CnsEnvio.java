/*
 * Lets the user pick files in a browser page, checks each one through a rule object named in the
 * page parameters, and packs it into a temporary zip while a digest of its bytes is accumulated.
 * The buttons built in init drive the flow: Incluir calls incluir, which calls addFiles and then
 * aceita; Salvar calls getMessage, which starts signing the digest; Excluir discards the message.
 * preparaMensagem is public and runs once signature content sits in assinaturaConteudo. It writes
 * the manifest and protocol entries, saves the zip where the user chooses and seals it. Page
 * JavaScript is reached through JSObject both for input and for the follow-up steps, and
 * ESTADO_MENSAGEM tracks the message from open to manifest written to closed.
 */
package br.gov.obletor.cns.applets;

import br.gov.obletor.cns.applets.utils.FileFiltroCNS;
import br.gov.obletor.cns.applets.utils.LacreDeEnvio;
import br.gov.obletor.cns.applets.utils.Signature;
import br.gov.obletor.cns.applets.xml.manifesto.Body;
import br.gov.obletor.cns.applets.xml.manifesto.Envelope;
import br.gov.obletor.cns.applets.xml.manifesto.Manifest;
import br.gov.obletor.cns.applets.xml.protocolo.Footer;
import br.gov.obletor.cns.applets.xml.protocolo.Protocol;
import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.regras.RegraFactory;
import br.gov.obletor.cns.regras.RegraInterface;
import br.gov.obletor.cns.utils.CnsZip;
import br.gov.obletor.cns.utils.Format;
import br.gov.obletor.cns.utils.hash.DigestFile;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

public class CnsEnvio extends Applet implements ActionListener, Runnable { 
	/**
	 * Handed to FileDialog.setFile in incluir as the dialog's initial file text; read from
	 * PARAM_EXTFILES.
	 */
	private  String extfile = null; //String para definir a extenção do arquivo
	private boolean appletStart = false;
	/**
	 * Built in init and again on every assinar call; preparaMensagem passes it to LacreDeEnvio and
	 * writes the failing error code into its codeErro.
	 */
	private Signature assinatura = null;
	
	private LacreDeEnvio lacre = null;
	/**
	 * Path of the file being handled in the current addFiles loop; the same value is stored under
	 * PARAM_FILE for the rule.
	 */
	private String pathArquivo;
	private String nomeClasseRegra;
	private String assuntoMensagem;
	private String nomeMensagem;
	private String nomeMsg;
	private String zipPath;
	private Hashtable filesHash;
	/**
	 * Accumulates the bytes of every file aceita adds; newRule replaces it, so clear restarts the
	 * digest that assinar signs.
	 */
	private DigestFile df;
	private String captionBtnIncluir;
	private String msgErro;
	/**
	 * Number of zip entries added by aceita, one per rule table entry, compared with the rule's
	 * MAXFILES; destroyMessage resets it to 0.
	 */
	int numArquivos;
	/**
	 * preparaMensagem refuses with 519 while this is blank and empties it at the end of every run,
	 * successful or not, so each save needs fresh signature content.
	 */
	public String assinaturaConteudo = "";
	private String strWho;
	/**
	 * When true, getParameter reads system properties instead of applet parameters.
	 */
	private boolean  isStandalone = false;
	
	private RegraInterface  regra		= null;
	private File            zipFile;
	private FileChannel     channel;
	private FileLock        lock;
	private CnsZip          czip;
	private Manifest        manifesto;
	private Protocol        protocolo;
	private Envelope        envelope;
	private Body            body;
	
	/**
	 * Set true only after the zip is saved and sealed; addFiles then rejects further files with
	 * 305 until createMessage runs again.
	 */
	private boolean         msgClosed;

	/**
	 * Receives parsed page parameters on every addFiles call without being emptied, so a name sent
	 * earlier keeps its value until a later call sends it again.
	 */
	private Hashtable parametros;
	private Hashtable tbErros;

	private Button btnIncluir;
	private Button btnExcluir;
	private Button btnSalvar;

	/**
	 * Pipe-separated "name=value" text set by the page through the public setter; incluir appends
	 * a PARAM_FILE entry to it before calling addFiles.
	 */
	private String jsArrayParam         = null;
	/**
	 * Text that run() shows in a browser alert; actionPerformed sets it just before starting that
	 * thread.
	 */
	private String msgErroJS            = "";

	private int porta;
	
	private String urlupload;

	private String contentID;

	JFileChooser fc;

	private String diretorioOrigem;
	
	/**
	 * 0 after createMessage, 1 once manifest and protocol entries are in the zip, 9 once the zip
	 * is closed; preparaMensagem only writes the entries in state 0, so a retry after a cancelled
	 * save dialog does not add them twice.
	 */
	private int		ESTADO_MENSAGEM;
	private static final int		ESTADO_ABERTA           = 0;
	private static final int		ESTADO_MANIFESTO_GERADO = 1;
	private static final int		ESTADO_FECHADA			= 9;
	
	String strNomeBrowser;
	String strNomeBrowser1;
	String strVersaoBrowser;
    
	private Button btnLogErro;

    /**
     * 40 rows by 55 columns; exibeVisualizar fills it with error details and visualizarErro shows
     * it.
     */
    JTextArea textArea = new JTextArea(40, 55);
	
	/**
	 * Reads a system property in standalone mode; otherwise reads the applet parameter and falls
	 * back to def only when the parameter is absent.
	 */
	private String getParameter(String key, String def) {
        return isStandalone ? 
        		System.getProperty(key, def) :
                        (getParameter(key) != null ? getParameter(key) : def);
    }
	
	private void setMsgClosed(boolean msgClosed) {
		this.msgClosed = msgClosed;
	}
	
	public String getNomeMsg() {
		return this.nomeMsg;
	}
	
	public void setNomeMsg(String nome) {
		this.nomeMsg = nome;
	}
	
	private void setAppletStart(boolean appletStart){
		this.appletStart = appletStart;
	}
	
	public boolean getAppletStart(){
		return this.appletStart;
	}
	
	public String getNameClassRule(){
		return this.nomeClasseRegra;
	}
	
	private void setNameClassRule(String name){
		this.nomeClasseRegra = name;
	}
	
	public String getSubjectMessage(){
		return this.assuntoMensagem;
	}
	
	private void setSubjectMessage(String subjectMsg){
		this.assuntoMensagem = subjectMsg;
	}
	public void setNameMessage(String nameMsg){
		this.nomeMensagem = nameMsg;
	}
	public String getNameMessage(){
		return this.nomeMensagem;
	}
	
	public int getCountFileMessage(){
		return this.numArquivos;
	}
	
	private void setNumArquivos(int num){
		this.numArquivos = num;
	}
	
	public String getWho(){
		return this.strWho;
	}
	private void setWho(String who){
		this.strWho = who;
	}
	
	public String getZipPath(){
		return this.zipPath;
	}
	
	private void setZipPath(String path){
		this.zipPath = path;
	}

	public String getAppletInfo() {
		return "Conectividade Social - Applet de envio de mensagem";
	}

	/**
	 * Removes the temporary zip, if one was created, when the browser unloads the applet.
	 */
	public void destroy() {
		if (zipFile != null){
        	zipFile.delete();
		}
	}

	private boolean isMsgClosed() {
		return msgClosed;
	}

	// Inicializacao - serah chamado sempre que o browser recarrega a pah web.
	public void init(){
		
		// Runs first so that every later HttpsURLConnection uses the TLS factory installed here.
		getContextSSL();
		
		setNumArquivos(0);
		
		parametros = new Hashtable();
		
		try {
			String cersubject = getParameter("param_cersubject", "");
			String cerissuer = getParameter("param_cerissuer", "");
			String classeAssinatura = getParameter("classeAssinatura", "");

			this.strNomeBrowser =getParameter("PARAM_NOME_BROWSER", "");
			this.strVersaoBrowser =getParameter("PARAM_VERSAO_BROWSER", "");
			this.extfile =getParameter("PARAM_EXTFILES", "");
			
			assinatura = new Signature(cersubject, cerissuer, classeAssinatura);

			urlupload = getParameter("param_urlupload", "");

			captionBtnIncluir = getParameter("captionBtnIncluir", "Incluir");
			
			Panel panelIncluir = new Panel();
			Panel panelSalvar = new Panel();
			Panel panelErro = new Panel();
			
			// One row of three cells: the include panel, the save and delete panel, and the error
			// panel, added in that order below.
			setLayout(new GridLayout(1,3));
			
			btnIncluir = new Button(this.captionBtnIncluir);
			
			panelIncluir.add(this.btnIncluir);

			btnIncluir.addActionListener(this);

			this.btnSalvar = new Button("Salvar");
			// Salvar and Excluir start disabled; incluir enables them only after a file is added
			// without error.
			this.btnSalvar.setEnabled(false);

			panelSalvar.add(this.btnSalvar);			
			btnSalvar.addActionListener(this);

			this.btnExcluir = new Button("Excluir");
			this.btnExcluir.setEnabled(false);
			
			panelSalvar.add(this.btnExcluir);			

			btnExcluir.addActionListener(this);
			
			//  Define prioridades de orientação e alinhamento no componente
			setBackground(Color.WHITE);
			setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

			btnLogErro = new Button("Visualizar Erro");
			// Stays hidden until dadosBrowser or exibeVisualizar reports an error.
			this.btnLogErro.setVisible(false);
			
			panelErro.add(this.btnLogErro);			
			
			this.add(panelIncluir);			
			this.add(panelSalvar);			
			this.add(panelErro);			

			btnLogErro.addActionListener(this);

			// Without param_rule no rule is loaded, and adding files then fails with 306. The rule
			// is loaded once the buttons exist, so a rule that cannot be loaded shows its error.
			String regraParam = getParameter("param_rule", "");
			if (regraParam != null && regraParam.trim() != ""){
				getRule(regraParam);
			}

		} catch (CNSAppletException e){
			// A failure here is only printed; the applet still shows its buttons.
			e.printStackTrace();
		}
	}

	//  Inicia o applet
	public void start(){
		setAppletStart(true);
	}
	//  Termina o applet
	public void stop(){
	
	}
	
	/**
	 * Throws away the current zip and reloads the rule class named earlier by getRule, so the
	 * manifest, protocol and digest all restart empty; other exceptions are wrapped as 300.
	 */
	public boolean clear() throws CNSAppletException{
		try {
			this.destroyMessage();
			this.newRule(getNameClassRule());
		}catch (CNSAppletException e){
			exibeVisualizar(e);
			throw e;
		}catch (Exception e){
			throw new CNSAppletException("300", e, this.btnLogErro, this.textArea, dadosBrowser());
		}
		return true;
	}
	
	/**
	 * Rebuilds the rule through RegraFactory from the class name together with a new manifest and
	 * protocol; a DigestFile that cannot be created becomes 317.
	 */
	private void newRule(String name) throws CNSAppletException {
		regra = new RegraFactory().getRegra(name); 
		manifesto = new Manifest();
		protocolo = new Protocol();
		try {
			df = new DigestFile();
		} catch (Exception ex) {
			throw new CNSAppletException("317", ex, this.btnLogErro, this.textArea, dadosBrowser());
		}
	}
	
	/**
	 * Cria a mensagem (abre o pacote da mensagem).
	 * 
	 * Cria o arquivo ZIP temporario vazio com prefixo CNSMSG, aguardando que a regra inclua arquivos via applet.
	 * 
	 */
	private boolean createMessage(String nome){
		String nomearquivo = "CNSMSG";
		boolean createOK = true;
		try{
			this.ESTADO_MENSAGEM = ESTADO_ABERTA;
			zipFile = File.createTempFile(nomearquivo, ".zip");
			setZipPath(zipFile.getPath());
			czip = new CnsZip(zipFile);
			setMsgClosed(false);
		}catch(IOException ex1){
			createOK = false;
			new CNSAppletException("300", ex1, this.btnLogErro, this.textArea, dadosBrowser());
			
		}catch(SecurityException ex2){
			createOK = false;
			new CNSAppletException("509", ex2, this.btnLogErro, this.textArea, dadosBrowser());
		}catch(Exception ex3){
			createOK = false;
			new CNSAppletException("300", ex3, this.btnLogErro, this.textArea, dadosBrowser());
		}
		return createOK;
	}
	
	/**
	 * Inicia a assinatura da mensagem.
	 */
	private boolean getMessage() throws CNSAppletException {
		try{
			if (regra.regraSugerirNomeMensagem() == true){
			//Verifica se o nome da mensagem esta vazio ou nulo irá exibir o componente para o usuario digitar o nome da mensagem
				Object mensagem = JSObject.getWindow(this).call("getParametroNomeMensagem", null);
				if (mensagem.toString().equals("")) {
					return false;
				}
			}
			
			habilitarBotaoSalvar(false);
		  	this.assinar();
	 	}catch(CNSAppletException ex){
			 exibeVisualizar(ex);
			 throw ex;
		 }catch(Exception e){
			throw new CNSAppletException("300", e, this.btnLogErro, this.textArea, dadosBrowser());
		}   
	  return true;
	}

	/**
	 * Lacra a mensagem.
	 * 
	 * Insere o manifesto e o protocolo no zip, solicita ao usuario o nome do arquivo zip,
	 * salva o zip no sistema de arquivo local e gera o lacre.
	 */
	public void preparaMensagem() throws CNSAppletException{
		try{
		  //Detecta se a assinatura foi validada e assinada.
		  if (assinaturaConteudo.trim().equalsIgnoreCase("")) {
			System.out.println("erro 519 ");
			  throw new CNSAppletException("519");
		  }
			
			if (this.ESTADO_MENSAGEM == ESTADO_ABERTA){
				//Monta os arquivos protocolo e manifesto
				this.doProtocolo();
				this.doEnvelope(assinaturaConteudo);
				// Both XML documents are stored in the zip as ISO-8859-1 bytes.
				byte[] m = this.manifesto.marshal().getBytes("ISO-8859-1");
				ByteArrayInputStream bam = new ByteArrayInputStream(m);
				this.czip.addStream(bam , "manifesto.xml");
				
				byte[] p = this.protocolo.marshal().getBytes("ISO-8859-1");
				ByteArrayInputStream bap = new ByteArrayInputStream(p);
				this.czip.addStream(bap , "protocolo.xml");
				// Moving to state 1 here is what stops a second call from adding manifesto.xml and
				// protocolo.xml again.
				this.ESTADO_MENSAGEM = ESTADO_MANIFESTO_GERADO;		
			}
			
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	        //Create a file chooser
	        fc = new JFileChooser();
	        FileFiltroCNS filtro = new FileFiltroCNS(FileFiltroCNS.TIPO_ZIP);
	        
	        fc.setFileFilter(filtro);

	        fc.setDialogType(JFileChooser.SAVE_DIALOG);

			// The suggested target is the folder of the last included file plus the message name;
			// folder "C:\dados\" and name "ABC" give "C:\dados\ABC.zip".
			File file = new File(this.diretorioOrigem + getNomeMsg()+".zip");
	        fc.setCurrentDirectory(file);
	        fc.setSelectedFile(file);
	        String pathDestino = null;
	        int returnVal = fc.showDialog(this, "Salvar");
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                pathDestino = fc.getSelectedFile().toString();
            }

	        // On a cancelled dialog the zip stays open in state 1 and Incluir is re-enabled, then
	        // 301 is raised.
	        if (pathDestino == null){
	        	this.btnExcluir.setEnabled(false);
	        	this.btnSalvar.setEnabled(false);
	        	this.btnIncluir.setEnabled(true);
	        	throw new CNSAppletException("301");
	        }
	        // Closing here moves to state 9, so any failure from this point on, such as 314 below,
	        // makes the catch block call limpar and discard the whole message.
	        this.czip.close();
	        this.ESTADO_MENSAGEM = ESTADO_FECHADA;
			
	        // ".zip" is appended only when the chosen name (not its folder) has no dot after its
	        // first character: "saida" becomes "saida.zip", "saida.txt" gives 314.
	        if (!pathDestino.endsWith(".zip")){
	        	if (new File(pathDestino).getName().indexOf(".") > 0){
	        		throw new CNSAppletException("314");
	        	}
	        	pathDestino +=".zip";
	        }
            this.czip.renameZipFile(pathDestino);
            this.setZipPath(czip.getCanonicalPath());
            
		  //Gera o lacre do arquivo zip
			new LacreDeEnvio(this.assinatura).criaLacre(new File(czip.getCanonicalPath()));
			
			this.setMsgClosed(true);

	        this.btnExcluir.setEnabled(false);
	        this.btnSalvar.setEnabled(false);
	        JSObject.getWindow(this).call("SeguirSalvar", null);			
	        
	 	}catch(CNSAppletException ex){
	 		// Copies the failing code into the signature object, reporting 358 as 522.
	 		if (this.assinatura !=null){System.out.println("tests 34");
				if (ex.getCode().equalsIgnoreCase("358")) { assinatura.codeErro = "522"; 
				}else {assinatura.codeErro = ex.getCode();
				}
	 		}
	 		
	 		exibeVisualizar(ex);
	 		
	 		this.assinaturaConteudo = "";
	 		
	 		// Before the zip is closed a failure keeps the message so the user can retry the save;
	 		// after closing it is cleared.
	 		if (this.ESTADO_MENSAGEM == ESTADO_FECHADA) {
	 			//Limpar applet
	 			this.limpar();
	 		}
	 		
			throw ex;
		}catch(Exception e){
			this.assinaturaConteudo = "";
	 		
	 		if (this.ESTADO_MENSAGEM == ESTADO_FECHADA) {
	 			//Limpar applet
	 			this.limpar();
	 		}

			throw new CNSAppletException("300", e, this.btnLogErro, this.textArea, dadosBrowser());
		}
	
		this.assinaturaConteudo = "";
		return;
	}

	
	/**
	 * Parses the pipe-separated rule parameter into a local table and needs PARAM_NOMECLASSE (else
	 * 303). The rule is instantiated only when none exists yet; later calls only replace the class
	 * name that clear reloads. PARAM_FILE entries are collected and not used here.
	 */
	private void getRule(String parametroRegra) throws CNSAppletException{

		String nomeClasse = "";

		
		if (parametros == null) {
			parametros = new Hashtable();
		}
		ArrayList files = new ArrayList();

		try {
			Hashtable paramRegra = new Hashtable();
			this.stringArrayToHashTable(parametroRegra, paramRegra, files);
			nomeClasse = (String) paramRegra.get("PARAM_NOMECLASSE");
			if (nomeClasse == null || nomeClasse.trim() == "") {
				throw new CNSAppletException("303");
			}
			setNameClassRule(nomeClasse);
			
			if (this.regra == null) {
				this.newRule(getNameClassRule());
			}
		}catch (CNSAppletException cnse){
			exibeVisualizar(cnse);
			throw cnse;
		}catch (Exception e){
			throw new CNSAppletException("317", e, this.btnLogErro, this.textArea, dadosBrowser());
		}
	}

	
	/**
	 * Splits one token on delims: the first piece becomes the name and the second the value, both
	 * trimmed. "A=B" gives A and B; "A" gives A and an empty value; "=B" gives name B, because
	 * empty pieces are skipped. A third piece raises 304, which is shown here, and both buffers
	 * stay empty.
	 */
	private void decodeParamValue(String str, StringBuffer name, StringBuffer value, String delims){
		String nomeTemp = name.toString();
		String valorTemp = value.toString();
		//Separa o nome e o valor do parametro
		try {
			StringTokenizer st = new StringTokenizer(str, delims);
			int i = 0;
			while (st.hasMoreTokens()){
				i++;
				if (i == 1){
					nomeTemp = st.nextToken().trim();
				}else if (i == 2){
					valorTemp = st.nextToken().trim();
				} else {
					throw new CNSAppletException("304");
				}
			}
			name.append(nomeTemp);
			value.append(valorTemp);
		} catch (Exception e) {
			exibeVisualizar(new CNSAppletException("300", e));
		}
	}

	
	/**
	 * Checks run in this order: closed message 305, no rule 306, MAXFILES, parameters, at least
	 * one file 307, limit reached 308, message name 309. The zip is then created if needed and
	 * each file goes through the rule. Returns 0 on success, and any failure is thrown instead.
	 */
	private int addFiles(String parametroRegra) throws CNSAppletException {
		int i = 0;
		
		try{
			//Detecta se o manifesto foi fechado.
			if (this.isMsgClosed() == true) {
				throw new CNSAppletException("305");
			}
			
			// Detecta se a regra foi carregada.
			if (this.regra == null) {
				throw new CNSAppletException("306");
			}
			
			
			//obtem o nro maximo de arquivos na regra
			String strMaxFiles = (String) regra.getParametro("MAXFILES");
			// MAXFILES must hold a number; a missing or non-numeric value ends up as 310 in the
			// outer catch.
			int maxFiles = Integer.parseInt(strMaxFiles.trim());

			ArrayList files = new ArrayList();
			filesHash = new Hashtable();
			//################ VALIDA PARAMETROS #############################################
			this.stringArrayToHashTable(parametroRegra, this.parametros, files);
			// validaParam also stores the message name that preparaMensagem uses for the suggested
			// file name.
			this.validaParam(parametros);
			
			// Verifiva se existem arquivos a serem agregados.
			if (files.size() == 0) {
				throw new CNSAppletException("307");
			}
			
			// Detecta se jah foi incluido o mesmo numero de arquivos que o determinado pela regra.
			if (getCountFileMessage() >= maxFiles){
				// The limit is checked only before the loop; aceita can add several entries per
				// file, so the count can pass MAXFILES, and Incluir is disabled once it does.
				throw new CNSAppletException("308", strMaxFiles);
			}
			
			String nomeMsgParam = (String) this.parametros.get("PARAM_NOMEMSG");
			if (!this.regra.regraSugerirNomeMensagem()){
				if (nomeMsgParam.equalsIgnoreCase("")){
					throw new CNSAppletException("309");
				}
			}else if(nomeMsgParam.equalsIgnoreCase("")){
				// When the rule proposes names, an empty PARAM_NOMEMSG is replaced by CNSPADRAO
				// instead of being rejected.
				nomeMsgParam = "CNSPADRAO";
			}
			
			//Detecta se eh a primeira vez que estah sendo incluido um arquivo na mensagem. Se sim, criara o pacote CNS
			if (!this.isMessageCreate()){
				if (!this.createMessage(nomeMsgParam)) {
					throw new CNSAppletException("306");
				}
			}
		
			StringBuffer nomeSemExtensao = new StringBuffer();
			
			for (i = 0; i < files.size(); i++) {
				try{
					this.pathArquivo = (files.get(i)).toString();
					this.parametros.put("PARAM_FILE",this.pathArquivo);
					this.validaFilePathName(this.pathArquivo);
					File textFile = new File(this.pathArquivo);
					
					nomeSemExtensao.setLength(0);
					nomeSemExtensao.append(textFile.getName());
					
						// The name is cut at its first dot and must then be plain ASCII letters
						// and digits: "folha01.txt" passes as "folha01", "folha-01.txt" fails with
						// 330, and ".txt" keeps its leading dot and fails with 330.
						this.retiraPonto(nomeSemExtensao);
						this.validaFileName(nomeSemExtensao.toString());
						//CHAMA A REGRA PARA VALIDACAO****************************************************
						this.porta = this.getDocumentBase().getPort();
						this.parametros.put("PARAM_PORTA", new Integer(this.porta));
						regra.aplicar(parametros);
						
					try {
						// CONTENT_ID is optional; when the rule lacks it the ID becomes empty, and
						// assinar later fills it with the digest.
						this.setContentID((String)regra.getParametro("CONTENT_ID"));
					}catch (CNSAppletException e){
						this.setContentID("");
					}
				
					//**************************************************************************************
					this.aceita(regra.getFiles(), czip);
				}catch(CNSAppletException e){
					e.printStackTrace();
					exibeVisualizar(e);
					throw e;
				}catch(Exception e){
					e.printStackTrace();
					throw new CNSAppletException("310", e, this.btnLogErro, this.textArea, dadosBrowser());
				}
			}
			
		if (this.numArquivos >= maxFiles) {
			this.btnIncluir.setEnabled(false);
		}
		this.setSubjectMessage(regra.getAssuntoMensagem());
		if (regra.regraSugerirNomeMensagem()){
			this.setNameMessage(regra.getSugestaoNomeMensagem());
		}
		}catch(CNSAppletException e){
			exibeVisualizar(e);
			throw e;
		}catch(Exception e){
			throw new CNSAppletException("310", e, this.btnLogErro, this.textArea, dadosBrowser());
		}
		
		return 0;
	}

	
	/**
	 * For each entry in the rule's file table, builds the zip name, stores the data, feeds the
	 * same bytes to the digest, adds a manifest File entry carrying PARAM_REPLY and counts it.
	 * Entries follow Hashtable enumeration order, which is unspecified. Values that are neither
	 * streams nor Files still get a manifest entry and count, without zip data.
	 */
	private void aceita(Hashtable hash, CnsZip czip) throws CNSAppletException{
		try{
			Hashtable tabela = regra.getFiles();
			Enumeration key = tabela.keys();
			
			// lê o nome dos arquivos a serem agregados.
			while (key.hasMoreElements()){
				String keyObj = (String) key.nextElement();
				Object objFile = tabela.get( keyObj );

				//Formata o nome do arquivo para ser inserido no zip
				String fileFormated = this.complementFileName(keyObj);
				
				//Registra o nome formatado nos parametros
				this.parametros.put("FILEFORMATED", fileFormated);
				String ext = "";
				// Names containing ".ini" after their first character are stored as they are;
				// others get ".cns", so "folha01.txt" is stored as "0000000000000folha01.cns".
				if (fileFormated.toLowerCase().indexOf(".ini") > 0) {
					ext = "";
				}else{
					ext = ".cns";
				}
				
				if (objFile instanceof ByteArrayInputStream){
					// The stream is reset after zipping so the digest reads it from its mark,
					// which for a ByteArrayInputStream defaults to the start.
					czip.addStream((InputStream)objFile, fileFormated + ext);
					((InputStream)objFile).reset();
				   df.digestAdd((InputStream)objFile);
				}else if (objFile instanceof File){
					czip.addFile((File)objFile, false, fileFormated + ext);
					InputStream entrada = new FileInputStream((File)objFile);
					df.digestAdd(entrada);
					entrada.close();
				}
				//Preencher o manifesto
				br.gov.obletor.cns.applets.xml.manifesto.File fi;
				fi = new br.gov.obletor.cns.applets.xml.manifesto.File();
				fi.setName(fileFormated);
				fi.setCNPJ((String) regra.getParametro("PARAM_REPLY"));

				this.manifesto.getBody().addFile(fi);
				this.addCountFile(1);
			}
		}catch(FileNotFoundException ex1){
			// Missing files, zip errors and other I/O errors are all reported as 352.
			throw new CNSAppletException("352", ex1, this.btnLogErro, this.textArea, dadosBrowser());
		}catch(ZipException ex2){
			throw new CNSAppletException("352", ex2, this.btnLogErro, this.textArea, dadosBrowser());
		}catch(IOException ex3){
			throw new CNSAppletException("352", ex3, this.btnLogErro, this.textArea, dadosBrowser());
		}catch(CNSAppletException ex){
			exibeVisualizar(ex);
			throw ex;
		}catch(Exception e){
			throw new CNSAppletException("352", e, this.btnLogErro, this.textArea, dadosBrowser());
		}
	}

	
	/**
	 * Truncates the buffer at its first dot unless that dot is the first character: "a.b.c"
	 * becomes "a".
	 */
	private void retiraPonto(StringBuffer name) throws CNSAppletException{
		try{
			//Interpretacao que tratará quando tiver pontos indevidos.
			int indP = name.indexOf(".");
			if (indP > 0) {
				name.setLength(indP);
				if (name.indexOf(".") > 0) {
					throw new CNSAppletException("314");
				}
			}
		}catch(CNSAppletException ex){
			exibeVisualizar(ex);
			throw ex;
		}catch(Exception e){
			throw new CNSAppletException("356", e, this.btnLogErro, this.textArea, dadosBrowser());
		}
	}

	/**
	 * Names ending in ".ini" are returned unchanged. Others are cut at the first dot, stripped of
	 * anything but letters and digits, then left-padded with zeros or cut to exactly 20
	 * characters. "Folha_Jun.txt" gives "FolhaJun", 8 chars, so 12 zeros are prefixed; a 25-char
	 * result keeps its first 20 chars; an empty one becomes 20 zeros.
	 */
	private String complementFileName(String str) throws CNSAppletException{
		String newFileName = "";
		StringBuffer oldFileName = new StringBuffer(str);
		
		if (! str.trim().toLowerCase().endsWith(".ini")){
			this.retiraPonto(oldFileName);

			StringBuffer nomeProcessado = new StringBuffer();
			for (int i = 0; i < oldFileName.length(); i++){
				if (Character.isLetterOrDigit(oldFileName.charAt(i))) { nomeProcessado.append(oldFileName.charAt(i));}
			}
			
			String oldFileNameF = nomeProcessado.toString();
			String limitedFileName = "00000000000000000000";

			//Completa com zeros a esquerda ate 20 posicoes
			int qtdZeros = 20 - oldFileNameF.length();
			// qtdZeros lies between 1 and 20 here, so the substring of the 20-zero pad never
			// overruns.
			if (qtdZeros > 0) {
				newFileName = limitedFileName.substring(0, qtdZeros) + oldFileNameF;
			}else if (qtdZeros < 0) {
				newFileName = oldFileNameF.substring(0, 20);
			}else {
				newFileName = oldFileNameF;
			}
		}else{
			newFileName = str;
		}

		return newFileName;
	}
	
	
	
	/**
	 * PARAM_NOMEMSG must be present and at most 20 chars (313), and only ASCII letters and digits
	 * (314). PARAM_REPLY must be present (312). Every exception, including those coded ones, is
	 * rewrapped as 357, so callers only see 357. An empty name passes here and is judged by
	 * addFiles.
	 */
	private void validaParam(Hashtable h) throws CNSAppletException{
		try{
			String nomeMsg = (String) h.get("PARAM_NOMEMSG");
			//Trata o tamanho máximo do nome do arquivo 20 posições
			if (nomeMsg.length() > 20) {
				throw new CNSAppletException("313");
			}
			setNomeMsg(nomeMsg);
			this.validarCaracteresArquivo(nomeMsg);
			
			String reply = (String) h.get("PARAM_REPLY");
			if (reply == null){
				throw new CNSAppletException("312");
			}
		}catch(Exception e){System.out.println(e.getStackTrace());
			throw new CNSAppletException("357", e, this.btnLogErro, this.textArea, dadosBrowser());
		}
		return;
	}
	
	
	/**
	 * Only rejects a blank path, with 314; the existence of the file is not checked here.
	 */
	private void validaFilePathName(String name) throws CNSAppletException{
		if (name.trim().equalsIgnoreCase("")) {
			throw new CNSAppletException("314");
		}
	}
	
	
	/**
	 * Accepts only ASCII A-Z, a-z and 0-9; "Folha 1" fails with 314 on the space, and an empty
	 * string passes.
	 */
	private void validarCaracteresArquivo(String str) throws CNSAppletException{
		for(int i = 0; i < str.length(); i++){
			char cz = str.charAt(i);
			//Aceita somente letras A-Z, a-z e digitos 0-9
			if ((cz < 'A' || cz > 'Z') && (cz < 'a' || cz > 'z') && (cz < '0' || cz > '9')) {
				throw new CNSAppletException("314");
			}
		}
	}
	
	
	/**
	 * Splits on "|" and decodes each piece as name=value.
	 * "PARAM_NOMEMSG=ABC|PARAM_REPLY=123|PARAM_FILE=c:\a\b.txt" puts two pairs in the table and
	 * one path in files. A repeated name overwrites the earlier value, and a blank PARAM_FILE
	 * raises 315.
	 */
	private void stringArrayToHashTable(String arrayOfStrings, Hashtable paramRegra, ArrayList files) throws CNSAppletException{
		StringTokenizer st = new StringTokenizer(arrayOfStrings, "|");
		while (st.hasMoreTokens()) {
			StringBuffer value = new StringBuffer();
			//nome do parametro
			StringBuffer temp = new StringBuffer();
			this.decodeParamValue(st.nextToken(), temp, value, "=");
			if (temp.toString().trim().equals("PARAM_FILE")) {
				if (value.toString().trim().equalsIgnoreCase("")) {
					throw new CNSAppletException("315");
				}
				// The list holds the StringBuffer itself; addFiles converts each one with
				// toString.
				files.add(value);
			}else{
				paramRegra.put(temp.toString(), value.toString());					
			}
		}

		return;
	}
	/**
	 * Preenche o protocolo com as informaçoes inferidas pela regra.
	 */
	private void doProtocolo() throws CNSAppletException {
		try{
			if (this.regra.regraSugerirNomeMensagem() == true){
				regra.setSugestaoNomeMensagem(this.getNameMessage());
			}
			
			Footer fProtocolo = protocolo.getFooter();
			fProtocolo.setContentId(this.getContentID());
			protocolo.setFooter(fProtocolo);
			
			protocolo.setHeader(regra.getHeaderProtocolo());
			protocolo.setBody(regra.getBodyProtocolo());
			
		}catch (CNSAppletException e){
			exibeVisualizar(e);
			throw e;
		}

		return;
	}
	/**
	 * lê o manifesto preenche com as informaçoes inferidas pela regra
	 */
	private void doEnvelope(String sign) throws CNSAppletException {

			Envelope env = manifesto.getEnvelope();
			manifesto.setSign(sign);
		
			env.setFrom((String) regra.getParametro("PARAM_CODSERVICO"));
						
			//se PARAM_MAN_VERSAO estiver vazio, usa a versao padrao da regra
			if (((String) regra.getParametro("PARAM_MAN_VERSAO")).trim().equals(""))
			{
				env.setVersion((String) regra.getParametro("VERSION"));
			
				env.setFormat("");
				env.setBlksize("");
				env.setLrecl("");
				env.setRecfm("");
			}else
			{
				env.setVersion((String) regra.getParametro("PARAM_MAN_VERSAO"));
							env.setFormat((String) regra.getParametro("PARAM_MAN_FORMAT"));
							env.setBlksize((String) regra.getParametro("PARAM_MAN_BLKSIZE"));
							env.setLrecl((String) regra.getParametro("PARAM_MAN_LRECL"));
							env.setRecfm((String) regra.getParametro("PARAM_MAN_RECFM"));
			}
			env.setTo((String) regra.getParametro("TO"));
			env.setReply((String) regra.getParametro("PARAM_REPLY"));
			env.setWho((String) regra.getParametro("PARAM_WHO"));
			env.setFilter((String) regra.getParametro("FILTER"));
			env.setDetails(regra.getAssuntoMensagem());
			
			if (regra.regraSugerirNomeMensagem() == true){
				env.setSubject(this.getNameMessage());
			}else{
				env.setSubject((String) regra.getParametro("PARAM_NOMEMSG"));
			}

	}
	/**
	 * Inicia a assinatura digital do digest dos arquivos incluidos.
	 * 
	 */
	
	private void assinar() throws CNSAppletException {
		
		StringBuffer mensagem = new StringBuffer();
		
		mensagem.append(this.df.getDigest());
		
		if (getContentID().trim() == ""){
			setContentID(mensagem.toString());
		}
        String cersubject = getParameter("param_cersubject", "");
        String cerissuer = getParameter("param_cerissuer", "");
        String classeAssinatura = getParameter("classeAssinatura", "");
		
        assinatura = new Signature(cersubject, cerissuer, classeAssinatura);
		
		assinatura.strParaAssinar = mensagem;
		
		assinatura.applet = this;
		
        assinatura.tipoServico = Signature.ASSINAR;
		
        // Preset to 519, the same code preparaMensagem raises while no signature content has
        // arrived.
        assinatura.codeErro = "519";
		
		assinatura.start();	
		return;
	 }

	private void addCountFile(int num){
		this.numArquivos = this.numArquivos + num;
	}

	/**
	 * A message exists exactly while czip is set; destroyMessage clears it.
	 */
	private boolean isMessageCreate() throws Exception{
		if (czip == null) {
	         return false;
		}
		
		return true;
	}
	
	/**
	 * An open zip is closed and its temporary file deleted. A zip that is already closed, as after
	 * a save, is only dropped, so the saved file is kept. The file count returns to 0 in every
	 * branch, and failures become 316.
	 */
	private void destroyMessage() throws CNSAppletException{
		try{
			if (czip == null) {
				this.setNumArquivos(0);
				return;
			}
	
			if (czip.isZipOpened() == true ){
				this.setNumArquivos(0); 
				czip.close();
				zipFile.delete();
				zipFile = null;
				czip = null;
			} else {
				zipFile = null;
				czip = null;
				this.setNumArquivos(0);
			}
		}catch (Exception e){
			throw new CNSAppletException("316", e);
		}
		return;
	}
	
	/**
	 * Faz a captura da ação, dependendo da acao executa um determinado método.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		
        JSObject win = JSObject.getWindow(this);
		try{
			if (o == this.btnIncluir) {
				// Chama metodo incluir para incluir arquivos
		        incluir();
		        //Exibe mensagem de sucesso caso nao tenha dado erros.
		        win.call("SeguirIncluir", null);
			} else if (o == this.btnSalvar) {
				//Chama aviso para salvar
				win.call("avisasalvar", null);
				//Verifica se o nome da mensagem esta vazio ou nulo irá exibir o componente para o usuario digitar o nome da mensagem
				if (this.regra.regraSugerirNomeMensagem() == false || !win.call("getParametroNomeMensagem", null).toString().equals("")){
					getMessage();
				}
			} else if (o == this.btnExcluir ) {
				excluir();
			} else if (o == this.btnLogErro) {
            	visualizarErro();
			}
		} catch (CNSAppletException e1) {
		      e1.printStackTrace();

		      this.msgErroJS = e1.getMessage();
		        (new Thread(this)).start();
		        
		        exibeVisualizar(e1);
		} catch (Exception e2) {
			  e2.printStackTrace();
			  exibeVisualizar(new CNSAppletException("310", e2));
			  
		      this.msgErroJS = e2.getMessage();
		        (new Thread(this)).start();
		}
	}

	public void habilitarBotaoSalvar(boolean habilita) {
		this.btnExcluir.setEnabled(habilita);
		this.btnSalvar.setEnabled(habilita);
	}
	
	/**
	 * Passing null managers makes SSLContext use the platform's default key and trust managers;
	 * the resulting factory becomes the default for all HttpsURLConnection objects, and any
	 * failure is ignored.
	 */
	private void getContextSSL(){
		try { 
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) { 
		}
	}
	
	private String getJsArrayParam() {
		return jsArrayParam;
	}
	
	/**
	 * coloca a a string no formato a ser convertida em Hastable arrayOftString
	 */
	public void setJsArrayParam(String jsArrayParam) {
		this.jsArrayParam = jsArrayParam;
	}
	
	/**
	 * Quietly returns when the page gives no parameters or the dialog is cancelled. Otherwise the
	 * rule checks the extra page information, then a file is chosen (".ini" refused with 314) and
	 * appended as PARAM_FILE for addFiles. Finally the buttons are enabled and the page is asked
	 * for subject and name.
	 */
	private void incluir() throws CNSAppletException{
	    int iret = -1;
		
		try{
			JSObject win = JSObject.getWindow(this);
			
			Object ob1 = win.call("getParametros", null);
			if (ob1.toString().equals("")) {
				return;
			}
			
			ArrayList files = new ArrayList();
			Hashtable hashtable = new Hashtable();
			// jsArrayParam must already have been set by the page through the public setter; the
			// PARAM_FILE entry appended below stays in it until the page replaces it.
			this.stringArrayToHashTable(this.getJsArrayParam(), hashtable, files);
			regra.validaInfoComplementares(hashtable);
			
			FileDialog app = new FileDialog(new Frame()," Informe o arquivo...", FileDialog.LOAD);
			app.setModal(true);
			app.setFile(this.extfile);
			
			app.show();
			if (app.getFile() == null){
				return;
			}
			
			//Nao aceita arquivo .ini
			if (app.getFile().toLowerCase().endsWith(".ini")){
				throw new CNSAppletException("314");
			}
			
			this.diretorioOrigem = app.getDirectory();
			// The file name is lowercased before the rule turns directory and name into the path
			// that addFiles receives.
			this.setJsArrayParam("PARAM_FILE", regra.validaFileName(app.getDirectory(), app.getFile().toLowerCase()));
			
			
			iret = this.addFiles(this.getJsArrayParam());
			if (iret != 0) {
				return;
			}
	        
		    this.btnExcluir.setEnabled(true);
		    this.btnSalvar.setEnabled(true);
		    
		    win.call("ObterAssunto", null);
		    if (regra.regraSugerirNomeMensagem()) {
		    	win.call("ObterNome", null);
		    }
	 	}catch(CNSAppletException ex){
	 		ex.printStackTrace();
	 		exibeVisualizar(ex);
	 		throw ex;
	 		
		}catch(Exception e){
			 e.printStackTrace();
			throw new CNSAppletException("301", e, this.btnLogErro, this.textArea, dadosBrowser());
		}		
	}
	
	/**
	 * Appends "|name=value": "A=1" plus PARAM_FILE and "c:\x\y.txt" gives
	 * "A=1|PARAM_FILE=c:\x\y.txt".
	 */
	private void setJsArrayParam(String par, String valor) {
		this.jsArrayParam = this.jsArrayParam + "|" + par +"="+ valor;
	}

	public String getMsgErro(){
		return msgErro;
	}
	public void setMsgErro(String msg){
		this.msgErro = msg;
	}
	
	private String getContentID(){
		return this.contentID; 
	}

	private void setContentID(String str){
		this.contentID = str; 
	}
	
	
	/**
	 * Checks the name without its extension: blank gives 314, and anything but ASCII letters and
	 * digits gives 330.
	 */
	private void validaFileName(String nomeArquivo) throws CNSAppletException{
		if (nomeArquivo.trim().equalsIgnoreCase("")) {
			throw new CNSAppletException("314");
		}
		
		Pattern p = Pattern.compile("[0-9a-zA-Z]*");
		if (! p.matcher(nomeArquivo).matches()) {
			// arquivo inválido
			throw new CNSAppletException("330");
		}
	}	

	//the paint method clears the screen from any textfield remnants
	 public void paint(Graphics g){
	  // Wipes the area being repainted so that no leftovers of earlier components remain visible.
	  Rectangle r = g.getClipBounds();
	  g.clearRect(r.x, r.y, r.width, r.height);
	 }

	@Override
	 public void run(){
	   JSObject.getWindow(this).call("alert", new String[]{msgErroJS});
	  }
	
	/**
	 * Drops the message and reloads the rule, leaves only Incluir active, then lets the page react
	 * through SeguirExcluir.
	 */
	private void excluir() throws CNSAppletException {
		JSObject ws = JSObject.getWindow(this);
		this.clear();		
		this.btnExcluir.setEnabled(false);
		this.btnSalvar.setEnabled(false);
		this.btnIncluir.setEnabled(true);
		ws.call("SeguirExcluir", null);			
		
	}
	/**
	 * Same reset as excluir but tells the page through Limpar; preparaMensagem calls it when a
	 * save fails after the zip was closed.
	 */
	private void limpar() throws CNSAppletException {
		JSObject ws = JSObject.getWindow(this);
		this.clear();
        ws.call("Limpar", null);			
		this.btnExcluir.setEnabled(false);
		this.btnSalvar.setEnabled(false);
		this.btnIncluir.setEnabled(true);
}
	
	/**
	 * Shows the collected error text in a scrollable dialog with no parent window.
	 */
	private void visualizarErro() {
		JOptionPane.showMessageDialog(null,				
		        new JScrollPane(textArea));
	}
	
	/**
	 * Apart from returning the two upper-cased browser lines, this makes the error button visible
	 * and repaints; it runs each time an exception is built with it.
	 */
	private String dadosBrowser(){
		this.btnLogErro.setVisible(true);
		this.paintAll(this.getGraphics());
		this.repaint();
		String str = "Nome Browser: " + this.strNomeBrowser.toUpperCase() + "\n";
		str += "Versão Browser: " + this.strVersaoBrowser.toUpperCase() + "\n";
		return str;
	}
	
	/**
	 * Acts only while the exception's display flag is set and then clears it, so outer catch
	 * blocks that pass the same exception on do not overwrite the text. The text holds system
	 * details, the message and the stack trace.
	 */
	private void exibeVisualizar(CNSAppletException ce) {
		if (ce.exibeErro() == true) {
			String browser  = "Nome Browser: " + this.strNomeBrowser.toUpperCase() + "\n";
			browser  += "Versão Browser: " + this.strVersaoBrowser.toUpperCase() + "\n";
			
			Format format = new Format();
			
			String temp = format.getDetalheSistema(browser);
			
			ce.setExibeErro(false);
			
			temp += ce.getMessage();
			String st = format.stackTraceElementToString(ce.getStackTrace());
			this.textArea.setText(temp + st);

			this.btnLogErro.setVisible(true);
			this.paintAll(this.getGraphics());
			this.repaint();
		}
		return; 
	}
}
