package br.gov.obletor.cns.exceptions;

import br.gov.obletor.cns.utils.Format;
import br.gov.obletor.cns.utils.publico.utils.StringUtils;

import java.awt.Button;

import javax.swing.JButton;
import javax.swing.JTextArea;

/**
 * Classe de Mensagem de Exceção da CNS
 * Captura a Exceção lançada para a Applet
 **/
public class CNSAppletException
	extends Exception{
	/**
	 * Mensagem a ser tratada
	 */
	private String message;

	/**
	 * Mensagem original
	 */
	private String messageError;
	/**
	 * Exibe Mensagem do Erro Não Tratado
	 */
	private boolean exibeLog=false;
	
	private String strCode;

    public CNSAppletException() {
    	super();
    }

    /**
     * Keeps the cause's message and stack trace as messageError and marks the error for display by
     * exibeVisualizar.
     */
    public CNSAppletException(String code, Throwable messageError) {
    	super();
		System.out.println("Exceção ocorrida:" + code);
    	this.strCode=code;
		System.out.println(messageError.getMessage());
		messageError.printStackTrace();
		ListAppletExceptions exceptions  = new ListAppletExceptions();
		if (exceptions.getDescription(code).equalsIgnoreCase("")){
			setMessage("Descrição do erro "+code+" não localizada.");
		}else{
			setMessage(exceptions.getDescription(code));
		}
		setMessageError(messageError,"");
		exibeLog=true;
    }

    public CNSAppletException(String code) {
    	super();
    	this.strCode=code;
		ListAppletExceptions exceptions  = new ListAppletExceptions();
		if (exceptions.getDescription(code).equalsIgnoreCase("")){
			setMessage("Descrição do erro "+code+" não localizada.");
		}else{
			System.out.println(exceptions.getDescription(code));
			setMessage(exceptions.getDescription(code));
		}
		// With no cause, this exception's own stack trace is used.
		setMessageError(this,"");
		exibeLog=true;
    }

    /**
     * Mensagem para evento de exceção do Applet
     * @param code
     * @param valor
     */
    public CNSAppletException(String code, String valor ) {
    	super();
    	this.strCode=code;
		// Fills the %s placeholders of the looked-up description with valor.
		setMessage(
			StringUtils.replaceAll(
				new ListAppletExceptions().getDescription(code)
										  .replaceAll("%s", valor),
				"%s", 
			    valor
			)
		);
		setMessageError(this,"");
		exibeLog=true;		
    }
    
    /**
     * Mensagem para evento de exceção do Applet
     * @param code , objButton, objTextarea, Mensagem do Applet
     */
    public CNSAppletException(String code,Throwable messageError,  Button objButton, JTextArea objTextarea,String dados ) {
    	super();
		System.out.println("Exceção ocorrida:" + code);
		System.out.println(messageError.getMessage());
		messageError.printStackTrace();
    	this.strCode=code;
		ListAppletExceptions exceptions  = new ListAppletExceptions();
		if (exceptions.getDescription(code).equalsIgnoreCase("")){
			setMessage("Descrição do erro "+code+" não localizada.");
		}else{
			setMessage(exceptions.getDescription(code));
		}
		objButton.setVisible(true);
		setMessageError(messageError,dados);
		objTextarea.setText(getMessageError());
		objTextarea.setEditable(true);
    }



	/**
	 * @return Returns the message.
	 */
	public String getMessage() {
		// Overrides Throwable.getMessage with the looked-up description, since super() gets no
		// message.
		return message;
	}
	/**
	 * @param message The message to set.
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * @return Returns the messageError.
	 */
	public String getMessageError() {
		return messageError;
	}
	/**
	 * @param messageError The messageError to set.
	 */




	public void setMessageError(Throwable messageError,String dados) {
		// Builds messageError as the cause's message followed by one stack frame per line. A
		// non-empty dados adds the system details from Format in front.
		StackTraceElement[] stack = messageError.getStackTrace();
		StringBuffer traceText = new StringBuffer();
		for(int i = 0; i < stack.length; i++){
			traceText.append(stack[i].toString());
			traceText.append("\n");
		}
		if(dados.length()==0){
			this.messageError = messageError.getMessage()+traceText.toString();
		}else{
			Format makeString = new Format();
			this.messageError = makeString.getDetalheSistema(dados)+messageError.getMessage()+traceText.toString();
		}
	}
	/**
	 * @return Returns the exibeErro.
	 */
	public boolean exibeErro() {
		return exibeLog;
	}
	/**
	 * @param exibeErro The exibeErro to set.
	 */
	public void setExibeErro(boolean exibeErro) {
		this.exibeLog = exibeErro;
	}
	
	
	/**
     * Mensagem para evento de exceção do Applet
     * @param code , objButton, objTextarea, Mensagem do Applet
     */
    public CNSAppletException(String code,Throwable messageError, JButton objButton, JTextArea objTextarea,String dados ) {
    	super();
		System.out.println("Exceção ocorrida:" + code);
    	this.strCode=code;
		System.out.println(messageError.getMessage());
		messageError.printStackTrace();
		ListAppletExceptions exceptions  = new ListAppletExceptions();
		if (exceptions.getDescription(code).equalsIgnoreCase("")){
			setMessage("Descrição do erro "+code+" não localizada.");
		}else{
			setMessage(exceptions.getDescription(code));
		}
		objButton.setVisible(true);
		setMessageError(messageError,dados);
		objTextarea.setText(getMessageError());
		objTextarea.setEditable(true);
    }
    
    public String getCode(){
    	return this.strCode;
    }
	
}
