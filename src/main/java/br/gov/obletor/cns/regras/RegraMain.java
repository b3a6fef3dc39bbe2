package br.gov.obletor.cns.regras;

import br.gov.obletor.cns.applets.xml.protocolo.Body;
import br.gov.obletor.cns.applets.xml.protocolo.Column;
import br.gov.obletor.cns.applets.xml.protocolo.Header;
import br.gov.obletor.cns.applets.xml.protocolo.Param;
import br.gov.obletor.cns.applets.xml.protocolo.Row;
import br.gov.obletor.cns.applets.xml.protocolo.Table;
import br.gov.obletor.cns.exceptions.CNSAppletException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * Base for the upload rules. A parameter is looked up in three tables: the rule's own, the
 * external ones handed in by the caller, and the manifesto body.
 */
public abstract class RegraMain {

	/*
	 * Define Constantes
	 */
	public static final String PARAM_MUN_VALIDO = "PARAM_MUN_VALIDO";
	/**
	 * Codigo TOM do Municipio
	 */
	public static final String CTE_SEFIP_MUNICIPIO = "PARAM_MUNICIPIO";
	/**
	 * Nome base para arquivo de transmissao.
	 */
	public static final String CTE_SEFIP_BASE = "PARAM_BASE";

	public static final String NOME_TRANSMISSOR = "PARAM_NO_TRANSMISSOR";
	
	public static final String INSCRICAO_TRANSMISSOR = "PARAM_INSC_TRANSMISSOR";

	/*
	 * Armazena Parametros externos à aplicação
	 */
	private Hashtable hshParamExternos;
	/*
	 * Armazena os Parametros utilizados para montagem do envio
	 */
	private Hashtable hshParametros;

	private Hashtable hshbodyManifesto;

    public static final String CTE_DATAFORMATO = "dd/MM/yyyy";

	protected Body bodyProtocolo;
	protected Row rowProtocolo;
	protected Table tableProtocolo;
	protected Column colProtocolo;
	protected Header headerProtocolo;

	private Param paramProtocolo;

    public static final int CT_CNPJ = 1;
    public static final int CT_CEI  = 2;
    public static final int CT_CPF  = 3;
	
	protected  Hashtable filesd;

	/**
	 * Creates filesd before iniciarParametros, so an override of iniciarParametros may already use
	 * it. This runs before the subclass's field initialisers and constructor body.
	 */
	RegraMain() {
		/*
		 * Mantem versao atualizada na saida
		 */
		System.out.println("[AppletCNS] version 1.2");
		filesd = new Hashtable();
		iniciarParametros();
	}
    
    /**
     * Iniciar os parametros
     */
    protected void iniciarParametros() {
    	/*
    	 * Instancia os objetos de Uso comum das regras
    	 */
    	hshParametros = new Hashtable();
    	hshbodyManifesto = new Hashtable();
    }

	/**
	 * Converte String em Data
	 * 
	 * @param sData
	 *            data a converter
	 * @param sFormato
	 *            formato da data
	 * @return Data convertida
	 * @throws CNSAppletException
	 */
	public Date stringToDate(String sData,String sFormato) throws CNSAppletException {
		Date dtDate;

		try {
            // A new formatter is built on each call. SimpleDateFormat is lenient by default and
            // stops at the first character it cannot use, so ParseException, mapped to "300", is
            // thrown only when the start of the text does not match.
            SimpleDateFormat formato = new SimpleDateFormat(sFormato);
			dtDate = formato.parse(sData);
		} catch (ParseException ex) {
			throw new CNSAppletException("300",ex);
		}

		return dtDate;
	}

	/**
	 * Each call appends a new Param to headerProtocolo. The subclass must create headerProtocolo
	 * before the first call. Params added in earlier calls stay until headerProtocolo is replaced.
	 */
	protected void addHeaderProtocolo(String chave, String valor) {
		paramProtocolo = new Param();
		paramProtocolo.setName(chave);
		paramProtocolo.setContent(valor);
		headerProtocolo.addParam(paramProtocolo);
	}

  /** 
   * Formata a inscricao do arquivo.
   */
  public String formataInscEmpresa(int vtipo, String vinscricao)
          throws CNSAppletException {
    // The input must be bare digits of at least the listed length, or substring throws. Extra
    // characters are dropped. For example, CNPJ "12345678000195" becomes "12.345.678/0001-95", CEI
    // "1234567890" becomes "12.345.6789.0", and CPF "12345678901" becomes "123.456.789-01".
    String stransformado = null;
    switch (vtipo) {
        case CT_CNPJ:

          stransformado = vinscricao.substring(0, 2) + "." +
            vinscricao.substring(2, 5) + "." +
            vinscricao.substring(5, 8)+ "/" +
            vinscricao.substring(8, 12)+ "-" +
            vinscricao.substring(12, 14);        		
            break;
        case CT_CEI:
            stransformado = vinscricao.substring(0, 2) + "." +
                    vinscricao.substring(2, 5) + "." +
                    vinscricao.substring(5, 9) + "." +
                    vinscricao.substring(9, 10);
            break;

        case CT_CPF:
            stransformado = vinscricao.substring(0, 3) + "." +
                    vinscricao.substring(3, 6) + "." +
                    vinscricao.substring(6, 9) + "-" +
                    vinscricao.substring(9, 11);
            break;
        default:
            // Any type other than CT_CNPJ, CT_CEI or CT_CPF ends with "321", which carries the
            // type number.
            throw new CNSAppletException("321", Integer.toString(vtipo));
    }
    return stransformado;
}

	protected String assuntoMensagem = new String();

	/**
	 * Writes this class's field, so a subclass that declares its own assuntoMensagem does not
	 * return these items. The separator goes in only from the second item on, giving "A : 1|B :
	 * 2".
	 */
	protected void adicionaItemAssunto(String chave, String valor) {
		if (assuntoMensagem.trim().length() > 0)
			assuntoMensagem += "|";
		assuntoMensagem += chave + " : " + valor;
	}

	protected void setParamExternos(Hashtable vParamExternos) {
		hshParamExternos = vParamExternos;
	}
    
    /**
     * Adquire o valor do parametro definido no arquivo de configuracao, ou passado pela <anotacao/>
     *
     * @param chave
     */
    public Object getParametro(String chave) throws CNSAppletException {
        // The first table holding the key wins, so a rule parameter hides an external one of the
        // same name. hshParamExternos must already be set through setParamExternos unless the key
        // is found in hshParametros. A key found nowhere raises "319".
        if (hshParametros.containsKey(chave)) {
            return hshParametros.get(chave);
        } else if (hshParamExternos.containsKey(chave)) {
            return hshParamExternos.get(chave);
        } else if (hshbodyManifesto.containsKey(chave)) {
        	return hshbodyManifesto.get(chave);
        }else {
            throw new CNSAppletException("319",chave);
        }
    }

    /**
     * Keys here are Objects, but getParametro and removeParametro look them up only by String.
     */
    protected void addItemBodyManifesto(Object chave, String valor) {
    	hshbodyManifesto.put(chave,valor);
    }

    protected void clearItemBodyManifesto() {
    	hshbodyManifesto.clear();
    }

    protected void addParametros(String chave, String valor) {
        if (hshParametros == null)
            hshParametros = new Hashtable();
        hshParametros.put(chave, valor);
    }

    public Hashtable getFiles() throws CNSAppletException {
    	return filesd;
    }
    
    public void addFile(String chave, File file) {
    	filesd.put(chave, file);
    }

    
    /**
     * Valida o nome da mensagem, acrescentando a extensao quando ela
     * for informada e ainda nao estiver presente. Devolve o prefixo
     * seguido do nome gerado.
     */
    protected String validaFileName (String prefixo, String vNameMsg,String vExt)
        throws CNSAppletException {
        String vNomeGerado = vNameMsg;

        // Both the null check and the dotted-name check raise "314". vExt must not be null.
        if (vNameMsg == null)
            throw new CNSAppletException("314");

        if (vExt.trim().length()>0) {
        	
            // A name already ending in vExt is kept. A name with no dot, or a dot only at position
            // 0, gets vExt appended. Any other dotted name is rejected. For example, ("P", "msg",
            // ".txt") gives "Pmsg.txt", and "msg.dat" raises "314". An empty vExt leaves the name
            // unchanged.
            if (!(vNameMsg.endsWith(vExt))) {
                if (vNameMsg.indexOf(".")>0) {
                    throw new CNSAppletException("314");
                } else {
                    vNomeGerado = vNomeGerado + vExt;
                }
            }
        }
   		return prefixo + vNomeGerado;
    }


    
    /**
     * Informa se é necessario a presença de uma tela para a regra validar a formatação do
     * nome do arquivo.
     */
   public boolean regraSugerirNomeMensagem() throws CNSAppletException {
      return false;
   }


    /**
     * Parte da interface que obriga a existencia do metodo mas nao
     * tem nenhum conteudo.
     *
     * @param nomeMsg
     */
   public void setSugestaoNomeMensagem(String nomeMsg) throws CNSAppletException {
   }


    /**
        * Parte da interface que obriga a existencia do metodo mas nao
        * tem nenhum conteudo.
        */
   public String getSugestaoNomeMensagem() throws CNSAppletException {
      return null;
   }


    /**
     * Permite inscrever informações complementares para a regra de negócios
     * necessárias para a aplicação da regra, esta informação deve
     * informar um hashTable com os parâmetros adicionais em campo-valor.
     *
     * @param valuesGeral
     */
   public void validaInfoComplementares(Hashtable valuesGeral) throws CNSAppletException {
   }

    /**
     * The set is rebuilt on every call. The match is exact and case-sensitive, so "sp" is
     * rejected.
     */
    protected boolean baseValida(String base) {
        Hashtable hshBases = new Hashtable();
        hshBases.put("AL","AL");
        hshBases.put("AM","AM");
        hshBases.put("BA","BA");
        hshBases.put("BH","BH");
        hshBases.put("BR","BR");
        hshBases.put("BU","BU");
        hshBases.put("CE","CE");
        hshBases.put("CP","CP");
        hshBases.put("ES","ES");
        hshBases.put("GO","GO");
        hshBases.put("JF","JF");
        hshBases.put("MA","MA");
        hshBases.put("MS","MS");
        hshBases.put("MT","MT");
        hshBases.put("PA","PA");
        hshBases.put("PB","PB");
        hshBases.put("PE","PE");
        hshBases.put("PI","PI");
        hshBases.put("PR","PR");
        hshBases.put("RJ","RJ");
        hshBases.put("RN","RN");
        hshBases.put("RS","RS");
        hshBases.put("SC","SC");
        hshBases.put("SE","SE");
        hshBases.put("SP","SP");
        hshBases.put("UB","UB");

        if (hshBases.containsKey(base)) {
            return true;
        } else {
            return false;
        }


    }

    /**
     * Removes the key from the first table that holds it, in the same order as getParametro. A key
     * of the same name in a later table stays.
     */
    public void removeParametro(String chave) throws CNSAppletException {
        if (hshParametros.containsKey(chave)) {
        	hshParametros.remove(chave);
        } else if (hshParamExternos.containsKey(chave)) {
        	hshParamExternos.remove(chave);
        } else if (hshbodyManifesto.containsKey(chave)) {
        	hshbodyManifesto.remove(chave);
        } else {
            throw new CNSAppletException("319",chave);
        }
	}
}
