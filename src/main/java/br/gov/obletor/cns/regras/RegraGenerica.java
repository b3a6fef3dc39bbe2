/*
 * Checks one selected upload file against record-type rules held in parameters, then builds its
 * destination name, message subject and protocol header from parameters and file contents. The
 * constructor stores default parameters and creates empty protocol objects. aplicar stores the
 * external parameters, rejects directories, runs validaDadosArquivo and registers the file only if
 * validation passes. Validation reads every line, checks each line's leading record-type code
 * against a valid list and strikes mandatory types as they appear. It then expands "**"-separated
 * templates through the Parser and stores the results as parameters before montaProtocolo fills
 * the header; the subject accumulates in the inherited assuntoMensagem field.
 */
package br.gov.obletor.cns.regras;

import br.gov.obletor.cns.applets.utils.Parser;
import br.gov.obletor.cns.applets.xml.protocolo.Body;
import br.gov.obletor.cns.applets.xml.protocolo.Column;
import br.gov.obletor.cns.applets.xml.protocolo.Header;
import br.gov.obletor.cns.applets.xml.protocolo.Row;
import br.gov.obletor.cns.applets.xml.protocolo.Table;
import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.utils.CZip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class RegraGenerica extends RegraMain implements RegraInterface
{
	// Versão do manifesto
	private String CTE_VERSAO_MANIFESTO = "01";
	
	// Filtro de arquivos
	private String CTE_FILTER = "CNS";
	
	// Máximo de arquivos permitidos para seleção e envio.
	private String CTE_MAX_FILE = "1";
	
	// Identificação
	static final String ct_prot_who = "who";
	static final String ct_prot_nome = "who_name";
	
	// Informações do arquivo
	static final String ct_prot_filetype = "filetype";
	static final String ct_prot_filename = "filename";
	
	// Dados do enviador
	static final String ct_prot_insc_enviador = "who_inscricao";
	
	/**
	 * Defaults are in place from construction: MAXFILES is "1", FILTER is "CNS" and VERSION is
	 * "01".
	 */
	public RegraGenerica() 
	{
		iniParametros();
		iniProtocolo();
	}
	
	/**
	 * Creates the protocol objects in inherited fields, so getBodyProtocolo, getHeaderProtocolo
	 * and montaProtocolo find them non-null.
	 */
	private void iniProtocolo(){
		bodyProtocolo = new Body();
		rowProtocolo = new Row();
		tableProtocolo = new Table();
		colProtocolo = new Column();
		headerProtocolo = new Header();
	}
	 
	//Inicia os parâmetros padrão
	private void iniParametros() 
	{
		//Máximo de arquivos permitidos
		addParametros("MAXFILES",CTE_MAX_FILE); 	
		//Extensões permitidas para os arquivos na seleção
		addParametros("FILTER",CTE_FILTER);
		//Versão do Manifesto
		addParametros("VERSION",CTE_VERSAO_MANIFESTO);
	}
	
	/**
	 * StringIndexOutOfBoundsException from the substring calls in validation, for example a short
	 * PARAM_DATA or PARAM_REPLY, is an IndexOutOfBoundsException and is reported as code 300.
	 */
	public void aplicar(Hashtable param) throws CNSAppletException
	{
		
		try
		{
			setParamExternos(param);
			
			String nomeArquivo = (String)param.get("PARAM_FILE");
			
			File arquivo = new File(nomeArquivo);
			
			// A directory is rejected with code 315 before anything is read.
			if (arquivo.isDirectory())
			{
				throw new CNSAppletException("315");
			}
			else
			{
				validaDadosArquivo(nomeArquivo);
				// The file is registered under its base name, without the path.
				addFile(arquivo.getName(),arquivo);
			} //if (arquivo.isDirectory())	
		} //try	
		catch (IndexOutOfBoundsException e) 
		{
			throw new CNSAppletException("300",e);
		}
		catch (CNSAppletException e) 
		{
			throw e;
		}
	}
	
	private void validaDadosArquivo(String nomeArquivo) throws CNSAppletException
	{
		String cad = (String)getParametro("PARAM_REGVALIDOS");
		// An empty list leaves its table empty: no record is valid, or none is mandatory.
		Hashtable regsvalidos = new Hashtable();
		Hashtable regsobrigatorios = new Hashtable();
		if (!cad.trim().equals(""))
		{
			regsvalidos = listHash(cad);
		}

		cad = (String)getParametro("PARAM_REGOBRIGATORIO");
		
		String val_id = (String)getParametro("PARAM_VAL_ID");
		String reply = (String)getParametro("PARAM_REPLY");
		boolean semWildCard;
		
		// semWildCard is true only for a non-empty PARAM_VAL_ID that is not the text "null" and
		// ends with "%". For example, "AB%" gives true and "AB" gives false.
		if ( val_id == null || val_id.equalsIgnoreCase("null") || val_id.equals(""))
		{
			semWildCard = false;
		}
		else
		{
			if (val_id.endsWith("%"))
			{
				semWildCard = true;
			}
			else
			{
				semWildCard = false;

			}
		}

		if (!cad.trim().equals(""))
		{
			regsobrigatorios = listHash(cad);
		}

		cad = (String)getParametro("PARAM_TAMANHO_TP_REGISTRO");
		
		// This is the length of the record-type prefix on each line. Zero or a negative value
		// skips both the valid-type and mandatory-type checks. Non-numeric text throws
		// NumberFormatException, which no catch here handles.
		Integer TAG_REG = new Integer(cad);

		cad = (String)getParametro("PARAM_DSNAME");
		String NOME_ARQUIVO = cad;
		cad = (String)getParametro("PARAM_ASSUNTO");
		String ASSUNTO = cad;
		
		Parser prsRegistros = new Parser();
		
		File arquivo = new File(nomeArquivo);
		
		StringBuffer reg;
		int cx = -1;
		
		try
		{
			String tipoArq = getExtFile();
			
			// The zip check runs when "zip" appears in the extension parameter.
			if (tipoArq.toLowerCase().indexOf("zip")>=0)
			{
				if (!CZip.isZip(arquivo))
				{
					throw new CNSAppletException("365");
				}
			}
			
			// Abre arquivo de registros para validar se os registros estão presentes
			FileReader regsent = new FileReader(nomeArquivo);
			BufferedReader regstream = new BufferedReader(regsent);
			
			String regstr = "";
			
			try
			{
				// With TAG_REG 2, the line "10XYZ" has type "10".
				if (TAG_REG.intValue() > 0)
				{
					while((regstr = regstream.readLine()) != null)
					{
						++cx;
						// Pega tipo de registro
						String tpreg = retornaTipoReg(regstr,TAG_REG);
						
						// contains searches values, which matches because listHash stores each
						// type as both key and value. With an empty valid list, the first line
						// fails with 360.
						if (!regsvalidos.contains(tpreg))
						{
							throw new CNSAppletException("360",tpreg);
						}
						else
						{
							// Se o registro é obrigatório, remove da lista
							if (regsobrigatorios.contains(tpreg))
							{
								// Removal is by key, so the entries left after the loop are the
								// mandatory types never seen.
								regsobrigatorios.remove(tpreg);
							}
						}
					}
				}
			}
			finally
			{
				// The reader is closed even when a 360 or 362 error leaves the loop.
				regstream.close();
			}
			
			if (TAG_REG.intValue() > 0)
			{
				System.out.println("obrigatorios: "+regsobrigatorios);
				// Missing mandatory types come back comma-joined, and any such type raises 361.
				String res = retornaRegistrosAusentes(regsobrigatorios);
				
				if ( res.trim().length() != 0 )
				{
					throw new CNSAppletException("361",res);
				}
			}
						
			// Substitui os marcadores de data e hora
			
			cad = (String)getParametro("PARAM_DATA");
			cad = replaceDTHora(NOME_ARQUIVO,cad);
			
			reg = new StringBuffer(cad);
			String nmJuncao = "";
			Hashtable htElementos = new Hashtable();
			
			cad = reg.toString();
			
			int ff = -1;
			int seq = 0;
			int qtdElementos = 0;
			
			// Separa os elementos delimitados por ** em uma hashtable
			while(cad.indexOf("**") > 0)
			{
				seq = 0;
				ff = cad.indexOf("**");
				htElementos.put("El"+qtdElementos,cad.substring(seq,ff));
				cad = cad.substring(ff+2,cad.length());

				++qtdElementos;

			}
			seq = qtdElementos;
			htElementos.put("El"+seq,cad.substring(0,cad.length()));
			
			for (int ix=0; ix <= qtdElementos; ix++)
			{
				reg = new StringBuffer((String)htElementos.get("El"+ix));
				// Verifica se localiza campos específicos
				if (reg.indexOf("CNPJ") >= 0)
					prsRegistros.parseRegistros(reg,"CNPJ"+(String)getParametro("PARAM_REPLY"),4);
				else
					prsRegistros.parseRegistros(reg,arquivo,TAG_REG.intValue());
					
				nmJuncao = nmJuncao + reg.toString();
			}
			
			reg = new StringBuffer(ASSUNTO);
			Hashtable htAssunto = new Hashtable();
			
			cad = reg.toString();
			
			int seqAss = 0;
			qtdElementos = 0;
			
			// Separa os elementos delimitados por ** em uma hashtable
			while(cad.indexOf("**") > 0)
			{
				seqAss = 0;
				ff = cad.indexOf("**");
				htAssunto.put("El"+qtdElementos,cad.substring(seqAss,ff));
				cad = cad.substring(ff+2,cad.length());

				++qtdElementos;

			}
			seqAss = qtdElementos;
			htAssunto.put("El"+seqAss,cad.substring(0,cad.length()));			
			
			for (int ix=0; ix<=qtdElementos; ix++)
			{
				reg = new StringBuffer((String)htAssunto.get("El"+ix));
				prsRegistros.parseRegistros(reg,arquivo,TAG_REG.intValue());
				// Pieces are joined with "|" and appended to any text assuntoMensagem already
				// holds.
				if (assuntoMensagem.length()>0)
				{
					assuntoMensagem += "|";
				}				
				assuntoMensagem += reg.toString();
			} 
			
			if (semWildCard)
			{
				reg = new StringBuffer(val_id);
				// Parsing repeats while a "%" remains after the first character.
				while(reg.toString().indexOf("%")>0)
				{
					prsRegistros.parseRegistros(reg,arquivo,TAG_REG.intValue());
				} 
				
				// Characters 1 to 14 of PARAM_REPLY must equal the expanded value, otherwise 606
				// is thrown. A reply shorter than 15 characters throws
				// StringIndexOutOfBoundsException instead.
				if (!reply.substring(1,15).equals(reg.toString()))
				{
					throw new CNSAppletException("606", reg.toString());
				}
			}
			
			// The joined destination name and the subject are published as the TO and details
			// parameters.
			addParametros("TO",nmJuncao);
			addParametros("VERSION",CTE_VERSAO_MANIFESTO);
			addParametros("details",this.getAssuntoMensagem());
			
			montaProtocolo();
		}
		catch(FileNotFoundException e)
		{
			throw new CNSAppletException("366",e);
		}
		catch (IOException e) 
		{
			throw new CNSAppletException("300",e);
		}
		catch (CNSAppletException e) 
		{
			throw e;
		}
	}
	
	/**
	 * cad must use fixed positions: day at 0-1, month at 3-4, the two-digit year at 8-9, and
	 * hours, minutes and seconds at 11-12, 14-15 and 17-18. Those values replace %DD%, %MM%, %YY%
	 * and %HHMMSS%.
	 */
	private String replaceDTHora(String nmFile, String cad)
	{
		String tmp;
		
		tmp = cad.substring(8,10);
		nmFile = nmFile.replaceAll("%YY%",tmp);
		tmp = cad.substring(3,5);
		nmFile = nmFile.replaceAll("%MM%",tmp);
		tmp = cad.substring(0,2);
		nmFile = nmFile.replaceAll("%DD%",tmp);
		tmp = cad.substring(11,13) + cad.substring(14,16) + cad.substring(17,19);
		nmFile = nmFile.replaceAll("%HHMMSS%",tmp);
		
		return nmFile;
	}
	
	/**
	 * Enumeration order follows the Hashtable, not the file, and an empty table yields "".
	 */
	private String retornaRegistrosAusentes (Hashtable in_hashtable)
	{
		StringBuffer res = new StringBuffer("");
		
		Enumeration conteudo = in_hashtable.keys();
		
		while(conteudo.hasMoreElements())
		{
			String recuperado = (String)conteudo.nextElement();
			
			if (res.length()>0)
			{
				res.append(",");
			}
			
			res.append(recuperado);		
			
		}
		return res.toString();
	}
	
	/**
	 * The length test uses the trimmed line but the slice uses the original. With tam 2, the line
	 * "A " trims to "A" and fails with 362.
	 */
	private String retornaTipoReg(String regstr,Integer tam) throws CNSAppletException
	{
		if (regstr.trim().length() < tam.intValue())
		{
			throw new CNSAppletException("362");
		}
		
		return regstr.substring(0, tam.intValue());
	}
	
	/**
	 * Splits at commas, storing each type as both key and value, so "01,02,03" gives three
	 * entries. A leading comma stops the split, and the rest becomes one entry.
	 */
	private static Hashtable listHash(String in_cad)
	{
		Hashtable htt = new Hashtable();
		int fe;
		
		while (in_cad.indexOf(",") > 0)
		{
			fe = in_cad.indexOf(",");
			String lvCad = in_cad.substring(0,fe);
			htt.put(lvCad,lvCad);
			in_cad = in_cad.substring(fe+1,in_cad.length());
		}
		// The last type, when the list does not end with a comma.
		if (in_cad.length() > 0)
		{
			htt.put(in_cad,in_cad);
		}
		
		return htt;
	}

	/**
	 * Unlike getExtFile, a missing PARAM_EXTFILES propagates here as CNSAppletException.
	 */
	public String getFiltroArquivo() throws CNSAppletException
	{
		String res = (String)getParametro("PARAM_EXTFILES");
		return res;
	}
	
	public String getAssuntoMensagem() 
	{
		return assuntoMensagem;
	}
	
	public String getVersao()
	{
		return CTE_VERSAO_MANIFESTO;
	}
	
	public Body getBodyProtocolo()
	{
		return bodyProtocolo;
	}
		
	public Header getHeaderProtocolo() 
	{
		return headerProtocolo;
	}
	
	public String getExtFile()
	{
		String res;
		
		try {
			res = (String)getParametro("PARAM_EXTFILES");
			return res;
		} catch (CNSAppletException e) {
			// No extension parameter: no extension is required.
			return "";
		}
	}
	
	public String validaFileName(String path, String name)
			throws CNSAppletException 
	{
		// The separator is added only when the path lacks one.
		if (!path.endsWith(File.separator))
		{
			path += File.separator;
		}
		
		return path+name;
	}	
	
	/**
	 * Copies sender registration, sender, sender name, service code and message name into the
	 * header. The service code is also set on the body.
	 */
	private void montaProtocolo() throws CNSAppletException
	{
		addHeaderProtocolo(ct_prot_insc_enviador,(String)getParametro("PARAM_REPLY"));
		addHeaderProtocolo(ct_prot_who,(String)getParametro("PARAM_WHO"));
		addHeaderProtocolo(ct_prot_nome,(String)getParametro("PARAM_NAMEWHO"));
		addHeaderProtocolo(ct_prot_filetype,(String)getParametro("PARAM_CODSERVICO"));
		addHeaderProtocolo(ct_prot_filename,(String)getParametro("PARAM_NOMEMSG"));
		bodyProtocolo.setService((String)getParametro("PARAM_CODSERVICO"));
	}	
}
