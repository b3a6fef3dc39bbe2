package br.gov.obletor.cns.applets.utils;

import br.gov.obletor.cns.applets.CnsEnvio;
import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.exceptions.ListAppletExceptions;
import br.gov.obletor.icp.jni.ISignVerify;

import netscape.javascript.JSObject;

/**
 * run() dispatches on tipoServico. Set applet, strParaAssinar and obUtilizador, as the chosen path
 * needs, before start().
 */
public class Signature extends Thread {

	// Atributos do objeto abaixo
	private String certSubject;

	private String certIssuer;

	private String classSign;

	// Conteudo a ser assinado
	public StringBuffer strParaAssinar;

	/** Numero de Serviço definindo o serviço a ser tomado */
	public final static int ASSINAR = 1;
    public final static int VALIDAR = 2;
    public final static int ASSINARENVIO = 3;

    public int tipoServico = ASSINAR;
    
	public CnsEnvio applet;
	public String codeErro = "359";
	
	public ThreadAssinatura obUtilizador;

	public Signature(String certSubject, String certIssuer, String classSign) {
		this.certSubject = certSubject;
		this.certIssuer = certIssuer;
		this.classSign = classSign;
	}
	
	/**
	 * Assina a mensagem
	 * 
	 * @param strMsg
	 *            para assinar
	 * @throws CNSAppletException 
	 * @return mensagem assinada
	 */
	public String assinar(StringBuffer strMsg) throws CNSAppletException  {

		try {
			// The ISignVerify class named by classSign is loaded on first use and cached in
			// objSign for later calls; its type is checked before it is constructed. A load
			// failure is reported as 359.
			if (objSign == null) {
				objSign = Class.forName(classSign, false, Signature.class.getClassLoader()).asSubclass(ISignVerify.class).newInstance();
			}
			
			// applet must be set here, because the window is needed before signing.
			JSObject janela = JSObject.getWindow(applet);
			
			if (objSign == null) {
				throw new CNSAppletException("359");
			}
			objSign.setWinJS(janela);
			return objSign.SignMessage(certSubject, certIssuer, strMsg.toString());
			
		} catch (CNSAppletException e) {
			e.printStackTrace();
			// Keeps the failing code so later error dialogs from the thread paths show it instead
			// of 359.
			this.codeErro = e.getCode();
			System.out.println("testes 23");
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CNSAppletException("359");
		}
	}

	/**
	 * ASSINARENVIO path. Signed content is cleared first, so a failed attempt leaves it empty. A
	 * null signature calls executarCancelar instead of executarContinuar.
	 */
	private void assinarEnvio() {
		try {
			System.out.println("[signature] assinarEnvio");
			
			obUtilizador.setConteudoAssinado("");
			
			if (objSign == null) {
				objSign = Class.forName(classSign, false, Signature.class.getClassLoader()).asSubclass(ISignVerify.class).newInstance();
			}
			
			if (objSign != null) {
				msgSigner = objSign.SignMessage(certSubject, certIssuer, strParaAssinar.toString());
				if (msgSigner != null) {
					
					obUtilizador.setConteudoAssinado(msgSigner);
					obUtilizador.executarContinuar();
				} else {
					obUtilizador.executarCancelar();
				}
			} else {
				obUtilizador.executarCancelar();
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("codeErro:" + codeErro);
			mostraMensagemErro(codeErro);
		}
	}

	/**
	 * ASSINAR path. Results go to applet.assinaturaConteudo, and a null signature re-enables
	 * saving and shows codeErro.
	 */
	private void assinar() {
		try {
			System.out.println("[signature] assinar");
			
			applet.assinaturaConteudo = "";
			
			if (objSign == null) {
				objSign = Class.forName(classSign, false, Signature.class.getClassLoader()).asSubclass(ISignVerify.class).newInstance();
			}
			
			if (objSign != null) {
				msgSigner = objSign.SignMessage(certSubject, certIssuer, strParaAssinar.toString());
				if (msgSigner != null) {
					applet.assinaturaConteudo = msgSigner;
					applet.preparaMensagem();
				} else {
					applet.habilitarBotaoSalvar(true);
					mostraMensagemErro(codeErro);
				}
			} else {
				mostraMensagemErro(codeErro);
			}
			
		} catch (CNSAppletException e) {
			e.printStackTrace();
			mostraMensagemErro(e.getCode());
		} catch (Exception e) {
			e.printStackTrace();
			mostraMensagemErro(codeErro);
		}
	}
	
	/**
	 * Always re-enables the save button. An empty description for the code falls back to a fixed
	 * message.
	 */
	private void mostraMensagemErro(String code) {
		applet.habilitarBotaoSalvar(true);
		
		String msg = "";
		
		JSObject janela = JSObject.getWindow(applet);

		ListAppletExceptions listaErro = new ListAppletExceptions();
		
		if (listaErro.getDescription(code).equalsIgnoreCase(""))
			msg = "Componente de assinatura não instalado corretamente.";
		else 
			msg = listaErro.getDescription(code);
		
		janela.call("alert", new String[] { msg });
		
	}

	/**
	 * Verifica se uma mensagem esta assinada
	 * 
	 * @param strMsg para verificar
	 * @return true se a assinatura for verificada, false caso houver erro
	 * 
	 */
	public boolean validar(String strMsg) {
		// If nothing has been signed yet, objSign is null and this returns false.
		try {
			return objSign.VerifyMessage(strMsg);
		} catch (Exception e) {
			CNSAppletException ce = new CNSAppletException(codeErro, e);
			return false;
		}
	}

	public void run() {
		// VALIDAR does nothing when run as a thread.
		if( tipoServico == ASSINARENVIO )
			assinarEnvio();
		else if ( tipoServico == ASSINAR )
			assinar ();
		else if ( tipoServico == VALIDAR ) {
		}
	}
	
	protected ISignVerify objSign = null;
	public String msgSigner;

	
}
