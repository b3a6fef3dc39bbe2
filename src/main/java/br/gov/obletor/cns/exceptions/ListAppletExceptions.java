package br.gov.obletor.cns.exceptions;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Lista de descrição das exceções mantida no arquivo properties
*/
public class ListAppletExceptions{

	/*************************************************************************************************
	 * Campos estáticos
	 *************************************************************************************************/

	private static Hashtable tbErros;
	/**
	 * Resolved relative to this class's package by getResourceAsStream.
	 */
	private static String    ERRO_FILE="CNSAppletExceptions.props";
	
	
	
	/**
	 * Returns the stored text plus a suffix, e.g. " (CNS-A0691)" for code "691". An unknown code
	 * gives "", so that callers show their own fallback text. If the file cannot be read, a fixed
	 * message with no code is returned instead.
	 */
	public String getDescription(String msgErro) {		
		String lsDescricao = "";
		String lsDescricaoPadrao = "";
		// Tratamento de Exceptions
		try {
			loadProps(ERRO_FILE);
			if(tbErros.containsKey(msgErro))
				lsDescricao = (String)tbErros.get(msgErro);
			else
				return lsDescricao;
			lsDescricaoPadrao = msgErro;
			// Codes shorter than four characters get "A0" prepended until long enough: "7" becomes
			// "A07", then "A0A07".
			while (lsDescricaoPadrao.length()<4){
				lsDescricaoPadrao = "A0"+lsDescricaoPadrao;
			}
			lsDescricao +=	" (CNS-" 
						+   lsDescricaoPadrao
						+   ")";	
		} catch (java.io.FileNotFoundException e) {
			lsDescricao  = "Ocorreu um erro na Applet.\n\r"
						 + "Erro não pode ser identificado, pois o arquivo com a lista de erros não foi localizado.";
		} catch (java.io.IOException e) {
			lsDescricao  = "Ocorreu um erro na Applet.\n\r"
						 + "Erro não pode ser identificado, pois não foi possível ter acesso ao arquivo com a lista de erros.";
		}
		return lsDescricao;		
	}

	/*************************************************************************************************/
	private void loadProps(String lsFile) throws java.io.FileNotFoundException, java.io.IOException {
		// Loaded once for the whole class. The table is kept only once the whole file is read, so
		// a missing or unreadable file is tried again by the next call.
		if (tbErros == null) {
			String asAux;
			String key;
			String text;
			int	   start;
			Hashtable tabela = new Hashtable();
			InputStream entrada = this.getClass().getResourceAsStream(lsFile);
			if (entrada == null) {
				throw new FileNotFoundException(lsFile);
			}
			BufferedReader bw = new BufferedReader(new InputStreamReader(entrada));
			try {
				asAux = bw.readLine();
				while (asAux != null) {
					// Every line must contain "=". Without one, indexOf gives -1 and substring throws.
					// Text after the first "=" is kept whole.
					start = asAux.indexOf("=");
					key = asAux.substring(0, start);
					text = asAux.substring(start + 1, asAux.length());
					tabela.put(key, text);
					asAux = bw.readLine();
				}
			} finally {
				bw.close();
			}
			tbErros = tabela;
		}
	}


}
