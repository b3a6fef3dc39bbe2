package br.gov.obletor.cns.utils.hash;

import java.security.MessageDigest;

/**
 * Classe com métodos para computar o Digest de um arquivo.
 * <H2>Utiliza por padrão o algoritmo Sha1</H2>
 */
public class DigestFile {

	/*
	 * Variável interna que contém e gerencia a aplicação do algoritmo de digest.
	 */
	private MessageDigest digestAgent;

	/*
	 * Buffer de dados para a leitura dos streams (4KB).
	 */
	private byte[] buffer = new byte[4096];

	/*
	 * Cataloga a representação hex utilizada na codificação do digest.
	 */
	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Construtor da classe entre com o algoritmo do digest para calculo do
	 * hash.
	 * 
	 * @param digestAlgorithm,
	 *            String - Aceita os valores SHA-1 e MD5
	 * @throws Exception
	 */
	public DigestFile(String digestAlgorithm) throws java.lang.Exception {
		// Throws if the "SUN" provider or the named algorithm is unavailable.
		digestAgent = MessageDigest.getInstance(digestAlgorithm, "SUN");
		digestAgent.reset();
	} // DigestFile

	/**
	 * Construtor da classe. Instanciamos o agente de digest SHA-1 do provedor
	 * SUN.
	 * 
	 * @throws Exception
	 */
	public DigestFile() throws java.lang.Exception {
		digestAgent = MessageDigest.getInstance("SHA-1", "SUN");
		digestAgent.reset();
	} // DigestFile

	/**
	 * Calcula o resumo do arquivo dado. Retorna os bytes do digest do
	 * conteúdo do arquivo.
	 *
	 * @param file
	 *            Arquivo a ser lido e reduzido em um hash
	 * @return Hash do digest em bytes
	 * @exception Exception
	 *                Problema com o arquivo
	 */
	public synchronized byte[] digestAsByteArray(java.io.File file)
			throws java.lang.Exception {
		int i = 0;
		// This reset discards anything accumulated through digestAdd, so the two ways of use must
		// not be interleaved.
		digestAgent.reset();
		java.io.InputStream myStream = new java.io.BufferedInputStream(
				new java.io.FileInputStream(file));
		try {
			while ((i = myStream.read(buffer)) >= 0)
				digestAgent.update(buffer, 0, i);
		} finally {
			// The stream is opened and closed here, so the caller only supplies the File.
			myStream.close();
		}
		return digestAgent.digest();
	}

	/**
	 * Calcula o resumo do arquivo dado e retorna a String com o digest em hex.
	 *
	 * @param file
	 *            Arquivo a ser lido e reduzido em um hash
	 * @return Digest em hex do arquivo
	 * @exception Exception
	 *                Problema com o arquivo.
	 */
	public synchronized String digestAsHex(java.io.File file)
			throws java.lang.Exception {
		return encodeBytesAsHex(digestAsByteArray(file));
	}

	/**
	 * Converte a matriz de bytes dada em uma representação hex. Cada byte é então tratado como dois
	 * digitos hex.
	 * 
	 * @param b Array de bytes a ser codificado.
	 * @return uma string contendo a representação hexadecimal do conteúdo do array
	 * @exception None.
	 */
	private static String encodeBytesAsHex(byte[] b) {
		char[] hash = new char[b.length * 2];
		for (int i = 0, j = 0; i < hash.length;) {
			// Mask to 0..255 so bytes above 0x7f index the table correctly, e.g. -1 gives "ff".
			int snippet = b[j++] & 0xff;
			hash[i++] = HEX_CHARS[snippet / 0x10];
			hash[i++] = HEX_CHARS[snippet & 0x0f];
		}
		return new String(hash);
	}

	/**
	 * Adiciona bytes ao calculo do digest.
	 * 
	 * @param buffer
	 *            Conteudo dos bytes a ser adicionado ao digest
	 * @param numbytes
	 *            Quantidade de bytes no buffer a serem adicionados ao digest.
	 * @exception None.
	 */
	public synchronized void digestAdd(byte[] buffer, int numbytes) {
		// Always reads from index 0; numbytes must not exceed buffer.length.
		digestAgent.update(buffer, 0, numbytes);
	}

	/**
	 * Adiciona os bytes do InputStream ao conteudo do digest.
	 * 
	 * @param myStream
	 *            InputStream contendo os bytes que serão adicionados ao digest.
	 * @exception Exception
	 *                Problema com o InputStream
	 */
	public synchronized void digestAdd(java.io.InputStream myStream)
			throws java.lang.Exception {
		int i = 0;
		while ((i = myStream.read(buffer)) >= 0)
			digestAgent.update(buffer, 0, i);
	}

	/**
	 * Retorna o conteúdo do digest em uma string hex.
	 * 
	 * @return uma string contendo a representação hexadecimal do conteúdo do digest
	 * @exception None.
	 */
	public synchronized String getDigest() {
		// digest() finalises and resets the agent, so a second call without new input gives the
		// hash of empty input.
		return encodeBytesAsHex(digestAgent.digest());
	} //getDigest

} // class DigestFile
