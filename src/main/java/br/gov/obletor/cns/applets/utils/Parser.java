package br.gov.obletor.cns.applets.utils;

import br.gov.obletor.cns.exceptions.CNSAppletException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

public class Parser {
    
    /**
     * @param str
     * @param tipfile
     * @param size
     * @throws NumberFormatException
     * @throws CNSAppletException
     */
    public void parseRegistros(StringBuffer str, File tipfile,  int size) throws NumberFormatException, CNSAppletException{

		// This table will hold each register found in the message, by type
		RegEx regEx = new RegEx();
		// Keys are the record types found in %type,start,end% patterns. Each is paired with an
		// empty Registro that parse fills in.
		Hashtable registros = regEx.parseTiposRegistro(str, size);
		
		// The records must be filled before replaceAll, which reads each record's conteudo.
		this.parse(registros, size, tipfile);
		
		// Agora substitui %xxxx,offs,size% na mensagem
		regEx.replaceAll(str, size, registros);
	}
    
    /**
     * @param str
     * @param tipfile
     * @param size
     * @throws NumberFormatException
     * @throws CNSAppletException
     */
    public void parseRegistros(StringBuffer str, String tipfile,  int size) throws NumberFormatException, CNSAppletException{

		// This table will hold each register found in the message, by type
		RegEx regEx = new RegEx();
		Hashtable registros = regEx.parseTiposRegistro(str, size);
		
		this.parse(registros, size, tipfile);
		
		// Agora substitui %xxxx,offs,size% na mensagem
		regEx.replaceAll(str, size, registros);
	}
	
	/**
	 * Processa o arquivo lendo o registro e armazenando o conteúdo em memória
	 * para uma substituição posterior.
	 * Todas as saídas de linha são reconhecidas (\r\n para Windows, \r para 
	 * Macintosh, \n para Unix).
	 * @param registros
	 * @param size
	 * @param tipfile
	 * @throws CNSAppletException
	 */
	private void parse(Hashtable registros, int size, File tipfile) throws CNSAppletException{
		
		try{
		    
		    // Open the file
		    FileReader tiporeader = new FileReader(tipfile);
		    BufferedReader tipobuff = new BufferedReader(tiporeader);
		
		    int offset;
		    
		    String tipbuffer = null;
		    
		    // Loop through the file
		    try{
		        tipbuffer = tipobuff.readLine();
		    }catch (IOException ex1) {
		        tipbuffer = null;
		    } 
		    
		    // Every line starting with a collected type overwrites that record, so the last such
		    // line in the file wins. Lines of any other type are ignored.
		    while (tipbuffer != null) {
		    	
				// Obtém o tipo do registro. Se não houver conteúdo ao menos 
		    	// até a posição do tipo, então estoura exceção para sair do 
		    	// while
				String tiporegistro = null;
		   
		        try{
		        	// A line shorter than size stops reading the rest of the file, because the
		        	// loop breaks on it.
		        	tiporegistro = tipbuffer.substring(0, size);
		        	// Every record that gets matched is given this same offset of 2.
		        	offset = 2;
				}	catch (StringIndexOutOfBoundsException ex0){
					break;
				} 
		        
				Registro registro = (Registro)registros.get(tiporegistro);
				if (registro != null) {
					registro.tipo = tiporegistro;
					registro.conteudo = tipbuffer;
					registro.offset = offset;
				}
		        
		        // Busca a próxima linha do arquivo, se existir
		        try{
		            tipbuffer = tipobuff.readLine();
		        }   catch (IOException ex1) {
		            tipbuffer = null;
		        } 
		    }
			tipobuff.close();	
		}	catch (FileNotFoundException e) {
			// Both a missing file and a failed close surface as code "362".
			throw new CNSAppletException("362",e);
		}	catch (IOException e) {
			throw new CNSAppletException("362",e);
		}
	} 
	
	/**
	 * Processa uma única linha de registro, armazenando o conteúdo em memória
	 * para uma substituição posterior.
	 * @param registros
	 * @param size
	 * @param tipfile
	 * @throws CNSAppletException
	 */
	private void parse(Hashtable registros, int size, String tipfile) throws CNSAppletException{
		
		try{
		    int offset;		    
		    // The single string is treated as one record line.
		    String tipbuffer = tipfile;
		    
			String tiporegistro = null;
		   
		    try{
		    	tiporegistro = tipbuffer.substring(0, size);
		    	offset = 2;
			}	catch (NumberFormatException ex0){
				throw new CNSAppletException("362",ex0);
			} 
		    
			Registro registro = (Registro)registros.get(tiporegistro);
			if (registro != null) {
				registro.tipo = tiporegistro;
				registro.conteudo = tipbuffer;
				registro.offset = offset;
			}
		}	catch (Exception e) {
			// Any failure, including a string shorter than size, is rethrown as code "362".
			throw new CNSAppletException("362",e);
		}
	} 	
}
