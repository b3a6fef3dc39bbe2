package br.gov.obletor.cns.applets.utils;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classe responsável pela manipulação de RegEx e <i>string patterns</i>.
 * Um padrão como <code>%123456,0034,2178%</code> deve ser lido como o tipo
 * de registro 123456, do caractere 34 ao caractere 2178 do seu conteúdo. 
 */
public class RegEx {

	/**
	 * Busca pelos padrões de registros na mensagem, relacionando-os (os tipos) 
	 * com seus respectivos <code>Registro</code>, no qual estarão o conteúdo 
	 * deste registro no arquivo, o offset e o tipo do mesmo.
	 * @param mensagem mensagem completa, com strings-pattern
	 * @param size tamanho do tipo de registro
	 * @return tipo-de-registro (String) relacionado ao <code>Registro</code>
	 */
	public Hashtable parseTiposRegistro(StringBuffer mensagem, int size) {
		// Registros serão indexados por seus tipos, de forma que, quando
		// encontrar uma seqüencia %tiporegistro,offs,size%, na substituição
		// (replaceAll), seja fácil e rápido obter seu conteúdo
		Hashtable registros = new Hashtable();
		// Obtém todos os tipos do registro
		Pattern regex = Pattern.compile("%([a-zA-Z0-9]{"+ size +"}),[0-9]+,[0-9]+%");
		// Repeated patterns for the same type collapse into a single entry, because put replaces
		// the earlier one.
		Matcher matcher = regex.matcher(mensagem);
		// The type is exactly size letters or digits, so a pattern with a type of another length
		// is left out of the table.
		while (matcher.find())
			registros.put(matcher.group(1), new Registro(matcher.group(1)));
		
		return registros;
	}
	
	/**
	 * Busca pelos padrões de registros na mensagem, relacionando-os (os tipos) 
	 * com seus respectivos <code>Registro</code>, no qual estarão o conteúdo 
	 * deste registro no arquivo, o offset e o tipo do mesmo.
	 * @param mensagem mensagem completa, com strings-pattern
	 * @param size tamanho do tipo de registro
	 * @return tipo-de-registro (String) relacionado ao <code>Registro</code>
	 */
	public Hashtable parseTiposRegistroS(StringBuffer mensagem, int size) {
		// Registros serão indexados por seus tipos, de forma que, quando
		// encontrar uma seqüencia %tiporegistro,offs,size%, na substituição
		// (replaceAll), seja fácil e rápido obter seu conteúdo
		Hashtable registros = new Hashtable();
		// Obtém todos os tipos do registro
		Pattern regex = Pattern.compile("%([a-zA-Z0-9]{"+ size +"}),[0-9]+,[0-9]+%");
		// Matching here is the same as in parseTiposRegistro.
		Matcher matcher = regex.matcher(mensagem);
		while (matcher.find())
			registros.put(matcher.group(1), new Registro(matcher.group(1)));
		
		return registros;
	}
	
	/**
	 * Efetua a substituição dos registros no arquivo de mensagem, substituindo
	 * todos os padrões encontrados na mensagem pelo seu respectivo conteúdo (em 
	 * memória) extraído durante a leitura com o <code>parse()</code>.
	 * @param mensagem conteúdo completo da mensagem
	 * @param size tamanho do tipo de registro
	 * @param registros relação de registros do arquivo com seus respectivos 
	 * conteúdos
	 */
	
	public void replaceAll(StringBuffer mensagem, int size, Hashtable registros) {
		Pattern regex = Pattern.compile("%([a-zA-Z0-9]{" + size + "}),([0-9]+),([0-9]+)%");
		Matcher matcher = regex.matcher(mensagem);
		// Each search starts again after the last replacement, over the message as it is now.
		int inicio = 0;
		while (matcher.find(inicio)) {
			String tiporegistro = matcher.group(1);
			// Start is 1-based and end is inclusive. For example, %123456,0034,2178% takes
			// characters 34 to 2178, i.e. substring(33, 2178). Values too large for an int throw
			// NumberFormatException.
			int linhaInicial = Integer.parseInt(matcher.group(2));
			int linhaFinal = Integer.parseInt(matcher.group(3));
			Registro registro = (Registro) registros.get(tiporegistro);
			// The type must have been filled by a parse call; otherwise conteudo is null.
			String aux = registro.conteudo.substring(linhaInicial - 1, linhaFinal);
			mensagem.replace(matcher.start(), matcher.end(), aux);
			inicio = matcher.start() + aux.length();
		}
	}
}
