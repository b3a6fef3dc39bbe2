/*
 * Seals a file and checks that seal: the hex digest of the file's bytes is signed through the
 * given Signature and stored as a LAC property in a hidden sibling file named from the file's
 * stem. validaLacre signs the current digest again and compares it with the stored text.
 * validaLacreThread only hands back the digest and the stored seal through the caller's buffers.
 * criaLacre and validaLacre need a signer from the one-argument constructor, and all failures
 * surface as CNSAppletException codes.
 */
package br.gov.obletor.cns.applets.utils;

import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.utils.hash.Digest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LacreDeEnvio {
	private byte[] buffer;
	private String de;
	private String conteudoAssinado = "";
	/**
	 * Key that the writer and both readers share, so the seal file holds one line of the form
	 * LAC=<signature>.
	 */
	public static String LACRE_PROPERTY_NAME = "LAC";

	private Signature signer = null;
	
	public LacreDeEnvio() {}

	public LacreDeEnvio(Signature signer) {
		super();
		this.signer = signer;
	}
	
	public File criaLacre(File arquivo) throws CNSAppletException{
		BufferedWriter writer = null;
		
		try{
			Digest digest = new Digest();
			String hex = digest.digestAsHex(arquivo);
			// The signed content is the hex digest text, not the file. A null or blank result
			// becomes code 517.
			String lacre = this.signer.assinar(new StringBuffer(hex));
			
			if (lacre == null || lacre.trim().equalsIgnoreCase("")) 
				throw new CNSAppletException ("517");

			String caminhoArquivo = arquivo.getAbsolutePath();
			
			String nomeArquivo = arquivo.getName();
			String nome = getFilename(nomeArquivo);

			// The path as given ends with the name, which is replaced there, so the seal goes beside
			// the file as given (as validaLacre looks for it) and never over the file itself.
			String caminho = caminhoArquivo.substring(0, caminhoArquivo.length() - nomeArquivo.length()) + nome;
			
			File fileLacre = new File(caminho);
			
			writer = new BufferedWriter(new FileWriter(fileLacre));
			
			// Written as key=value so that Properties.load can read it back under the same key.
			writer.write(LACRE_PROPERTY_NAME + "=" + lacre);
			writer.newLine();
			// Closing here flushes the seal before the File is returned. The close in finally then
			// does nothing.
			writer.close();
			
			return fileLacre;
			
		} catch (IOException e) {
			throw new CNSAppletException ("513",e);
		} catch (CNSAppletException e) {
			// Rethrown as is so that 517 keeps its code instead of being wrapped as 513 by the
			// catch below.
			throw e;
		} catch (Exception e) {
			throw new CNSAppletException("513",e);
		} finally {
			if ( writer != null )
				try {
					writer.close();
				} catch (IOException e) {
					throw new CNSAppletException("513",e);
				}
		}
	}

	/**
	 * Uses the stem before the first dot, so "envio.tar.gz" becomes ".envio~.l". A name with no
	 * dot makes substring throw, which callers report as 513 or 512.
	 */
	private String getFilename(String filename) {
		String pre = filename.substring(0, filename.indexOf('.'));
		return "." + pre + "~" + ".l";
	}
	
	public boolean validaLacre(String nomeDoArquivo) throws CNSAppletException {
		InputStream input = null;
		Properties property = null;
		
		try{
			Digest digest = new Digest();
			File file = new File(nomeDoArquivo);
			
			if (!file.exists()) 
				throw new CNSAppletException("511", nomeDoArquivo);
			
			String hex = digest.digestAsHex(file);
			String lacre = this.signer.assinar(new StringBuffer(hex));
			
			if (lacre == null || lacre.trim().equalsIgnoreCase("")) 
				throw new CNSAppletException ("517");
			
			String nomesDoArquivo = file.getName();
			String nomeLacre = getFilename(nomesDoArquivo);
			
			// Gives "/dados/envio.xml" -> "/dados/.envio~.l". The quoting makes dots in the name
			// match literally and keeps "$" or "\" in the new name literal.
			String nomeDoArquivoLacre = nomeDoArquivo.replaceFirst(Pattern.quote(nomesDoArquivo), Matcher.quoteReplacement(nomeLacre));
			File fileLacre = new File(nomeDoArquivoLacre);
			
			if (!fileLacre.exists()) 
				throw new CNSAppletException("516",nomeDoArquivoLacre);

			property = new Properties();
			
			input = new FileInputStream(fileLacre);
			property.load(input);
			
			// With no LAC key this is null, and the equals below throws, which is reported as 512.
			String lacrePropriedade = (String) property.get(LacreDeEnvio.LACRE_PROPERTY_NAME);
			
			if ( lacrePropriedade.equals(lacre) ) return true;
			else return false;
			
		} catch (CNSAppletException e) {
			e.printStackTrace();
			throw e;
		} catch  (IOException e) {
			e.printStackTrace();
			throw new CNSAppletException("512",e);
		} catch  (Exception e) {
			e.printStackTrace();
			throw new CNSAppletException("512",e);
		} finally {
			if ( input != null ) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new CNSAppletException("512",e);
				}
			}
		}
	}
	
	/**
	 * Obtem o hex do arquivo e o lacre gravado, para validacao posterior
	 * @param arquivo nome do arquivo a ser validado
	 * @param hex recebe o hex do arquivo
	 * @param lacre recebe o lacre gravado no arquivo de lacre
	 * @throws CNSAppletException para erro
	 */
	public void validaLacreThread(String arquivo, StringBuffer hex, StringBuffer lacre)
														throws CNSAppletException {
		InputStream input = null;
		Properties property = null;
		
		try{
			Digest digest = new Digest();
			File file = new File(arquivo);
			
			if (!file.exists()) 
				throw new CNSAppletException("511", arquivo);
			
			// Appends rather than replaces, so the caller should pass empty buffers. The digest is
			// already in hex when the seal file turns out missing (516).
			hex.append( digest.digestAsHex(file));
			
			String nomesDoArquivo = file.getName();
			String nomeLacre = getFilename(nomesDoArquivo);
			
			String nomeDoArquivoLacre = arquivo.replaceFirst(Pattern.quote(nomesDoArquivo), Matcher.quoteReplacement(nomeLacre));
			File fileLacre = new File(nomeDoArquivoLacre);
			
			if (!fileLacre.exists()) 
				throw new CNSAppletException("516",nomeDoArquivoLacre);

			property = new Properties();
			
			input = new FileInputStream(fileLacre);
			property.load(input);
			
			String lacrePropriedade = (String) property.get(LacreDeEnvio.LACRE_PROPERTY_NAME);
			
			// A missing LAC key appends the text "null" here instead of failing.
			lacre.append(lacrePropriedade);
			
		} catch (CNSAppletException e) {
			e.printStackTrace();
			throw e;
		} catch  (IOException e) {
			e.printStackTrace();
			throw new CNSAppletException("512",e);
		} catch  (Exception e) {
			e.printStackTrace();
			throw new CNSAppletException("512",e);
		} finally {
			if ( input != null ) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw new CNSAppletException("512",e);
				}
			}
		}
	}
}
