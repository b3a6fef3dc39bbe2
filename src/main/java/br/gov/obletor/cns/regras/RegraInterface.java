/*
 * Contract between a file-validation rule and its caller: aplicar checks the chosen file, then the
 * getters return the subject, version, protocol body and header, parameters and collected files,
 * along with hooks for building file names, suggesting a message name and checking extra
 * information.
 */
package br.gov.obletor.cns.regras;

import br.gov.obletor.cns.applets.xml.protocolo.Body;
import br.gov.obletor.cns.applets.xml.protocolo.Header;
import br.gov.obletor.cns.exceptions.CNSAppletException;

import java.util.Hashtable;

public interface RegraInterface {

	/**
	 * RegraGfip resets its state on every call, so the values from the getters reflect the most
	 * recent file.
	 */
	public abstract void aplicar(Hashtable hashParam)
			throws CNSAppletException;

	public abstract String getFiltroArquivo() throws CNSAppletException;

	public abstract String getAssuntoMensagem();

	public abstract String getVersao();

	public abstract Body getBodyProtocolo();

	public abstract Header getHeaderProtocolo();

	public abstract Object getParametro(String str)
			throws CNSAppletException;

	public abstract String getExtFile();

	public abstract java.util.Hashtable getFiles()
			throws CNSAppletException;

	public abstract String validaFileName(String strDirName,
			String strNomeArqEntrada) throws CNSAppletException;

	public abstract boolean regraSugerirNomeMensagem() throws CNSAppletException;

	public abstract void setSugestaoNomeMensagem(String str)
			throws CNSAppletException;

	public abstract String getSugestaoNomeMensagem() throws CNSAppletException;

	public abstract void validaInfoComplementares(Hashtable h) throws CNSAppletException;	
}
