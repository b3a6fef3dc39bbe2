/*
 * Defines the shared keys and fixed values used when sending a message: parameter names (mostly
 * prefixed PARAM_), manifest tag names, fixed file names and extension, separators and one numeric
 * limit. As an interface, every field is implicitly public, static and final, so classes can
 * implement it or refer to the constants directly. Being compile-time constants, their values are
 * copied into the classes that use them, so those classes must be rebuilt after a value changes.
 */
package br.gov.obletor.cns.applets.constantes;

public interface EnvioConstantes {
	
	//Constantes para envio
	public final static String CTE_CODIGO_SERVICO = "PARAM_CODSERVICO";
	/**
	 * Carries the leading dot, while FileFiltroCNS compares the extension without it, lower-cased.
	 */
	public final static String CTE_FILE_TYPE = ".cns";
	public final static int CTE_FILE_NAME_MAX_SIZE = 20;
	public final static String CTE_FILE_NAME_FORMAT = "FILEFORMATED";
	public final static String CTE_NOMECLASSE = "PARAM_NOMECLASSE";
	/**
	 * Same value as CTE_NOME_ARQUIVO, so the two name one key and find the same entry.
	 */
	public final static String CTE_FILE = "PARAM_FILE";
	public final static String CTE_SEP_ARRAY = "|";
	public final static String CTE_VALOR_PARAM = "=";
	public final static String CTE_SUBJECT_PARAM = " : ";
	public final static String CTE_PACOTE_REGRA = "";
	/**
	 * Same value as CTE_MAN_WHO; either constant addresses the same parameter.
	 */
	public final static String CTE_WHO = "PARAM_WHO";
	public final static String CTE_MAX_ARQUIVO = "MAXFILES";
	public final static String CTE_MAN_WHO = "PARAM_WHO";
	public final static String CTE_MAN_NAMEWHO = "PARAM_NAMEWHO";
	public final static String CTE_NOME_ARQUIVO = "PARAM_FILE";
	public final static String CTE_DATA_CORRENTE = "PARAM_DATA";
	public final static String CTE_NOME_MSG = "PARAM_NOMEMSG";
	public final static String CTE_PORTA = "PARAM_PORTA";
	public final static String CTE_PROT_CONTENT_ID = "CONTENT_ID";
	/**
	 * Same value as PARAM_VAL_MAN_BLKSIZE, so both read the same entry.
	 */
	public final static String MAN_BLKSIZE = "PARAM_MAN_BLKSIZE";
	public final static String MAN_FORMAT = "PARAM_MAN_FORMAT";
	public final static String MAN_RECFM = "PARAM_MAN_RECFM";
	public final static String MAN_LRECL = "PARAM_MAN_LRECL";
	public final static String MAN_VERSAO = "PARAM_MAN_VERSAO";
	public final static String PARAM_VAL_MAN_BLKSIZE = "PARAM_MAN_BLKSIZE";
	public final static String CTE_REGISTRO_OBRIGATORIO = "PARAM_REGOBRIGATORIO";
	public final static String CTE_REGISTRO_VALIDOS = "PARAM_REGVALIDOS";
	/**
	 * Equal to PARAM_EXTFILES below; the two are interchangeable as keys.
	 */
	public final static String CTE_EXTENSAO_ARQUIVOS = "PARAM_EXTFILES";
	public final static String CTE_TAGS_DO_ASSUNTO = "PARAM_ASSUNTO";
	public final static String CTE_TAMANHO_TP_REGISTRO = "PARAM_TAMANHO_TP_REGISTRO";
	public final static String CTE_POS_ID = "PARAM_VAL_ID";
	/**
	 * Distinct from MAN_VERSAO, which is PARAM_MAN_VERSAO, so these two version keys are not
	 * interchangeable.
	 */
	public final static String CTE_MAN_VERSAO = "VERSION";
	public final static String CTE_MAN_VERSAO_NOME = "NAME_VERSION";
	public final static String CTE_MAN_FROM = "FROM";
	public final static String CTE_MAN_TO = "TO";
	public final static String CTE_MAN_REPLY = "PARAM_REPLY";
	public final static String CTE_MAN_FILTER = "FILTER";
	public final static String CTE_MAN_BODY_NAME = "NAME";
	public final static String CTE_MAN_BODY_CNPJ = "CNPJ";
	public final static String CTE_NOME_MANIFESTO = "manifesto.xml";
	public final static String CTE_NOME_PROTOCOLO = "protocolo.xml";
	
	public static final String CTE_PARAM_DSNAME = "PARAM_DSNAME";
	public static final String CTE_SUBJECT = "details";
	
	public static final String PARAM_EXTFILES = "PARAM_EXTFILES";
	public static final String CTE_PARAM_INSC_TRANSMISSOR = "PARAM_INSC_TRANSMISSOR";
}
