package br.gov.obletor.cns.utils.hash;

import java.security.MessageDigest;

/**
 * Classe com métodos para computar o Digest de um arquivo ou mensagem.
 * <H2>Utiliza por padrão o algoritmo Sha1</H2>
 */
public class Digest {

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
  private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6',
      '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  /**
   * Construtor da classe entre com o algoritmo do digest para calculo do hash.
   * 
   * @param digestAlgorithm , String - Aceita os valores SHA-1 e MD5
   * @throws Exception
   */
  public Digest(String digestAlgorithm) throws java.lang.Exception {
    // The provider is fixed to "SUN", so an algorithm that provider lacks fails here even if
    // another installed provider offers it.
    digestAgent = MessageDigest.getInstance(digestAlgorithm, "SUN");
  } // Digest

  /**
   * Construtor da classe. Instanciamos o agente de digest SHA-1 do provedor
   * SUN.
   * 
   * @throws Exception
   */
  public Digest() throws java.lang.Exception {
    digestAgent = MessageDigest.getInstance("SHA-1", "SUN");
  } // Digest

  /**
   * Calcula o resumo do dado. Retorna os bytes do digest do InputStream dado,
   * que é fechado ao final da leitura.
   * 
   * @param myStream
   *          InputStream a ser lido e reduzido em um hash
   * @return Bytes do hash do digest.
   * @exception Exception
   *              Problema com o InputStream.
   */
  private synchronized byte[] digestAsByteArray(java.io.InputStream myStream)
      throws java.lang.Exception {
    int i = 0;
    // Clears any partial state so the result covers only this stream.
    digestAgent.reset();
    // read returns -1 only at end of stream; a zero-length read just adds nothing.
    try {
      while ((i = myStream.read(buffer)) >= 0)
        digestAgent.update(buffer, 0, i);
    } finally {
      // The stream is closed here, so callers hand over ownership and must not reuse it.
      myStream.close();
    }
    // digest() also resets the agent, ready for the next call.
    return digestAgent.digest();
  } // digestAsByteArray

  /**
   * Calcula o resumo do arquivo dado. Retorna os bytes do digest do conteúdo
   * do arquivo.
   * 
   * @param file
   *          Arquivo a ser lido e reduzido em um hash
   * @return Hash do digest em bytes
   * @exception Exception
   *              Problema com o arquivo
   */
  public synchronized byte[] digestAsByteArray(java.io.File file)
      throws java.lang.Exception {
    return digestAsByteArray(new java.io.BufferedInputStream(
        new java.io.FileInputStream(file)));
  } // digestAsByteArray

  /**
   * Calcula o resumo do arquivo dado e retorna a String com o digest em hex.
   * 
   * @param file
   *          Arquivo a ser lido e reduzido em um hash
   * @return Digest em hex do arquivo
   * @exception Exception
   *              Problema com o arquivo.
   */
  public synchronized String digestAsHex(java.io.File file)
      throws java.lang.Exception {
    return encodeBytesAsHex(digestAsByteArray(file));
  } // digestAsHex

  /**
   * Calcula o resumo da string dada.
   * 
   * @param s
   *          String a ser lida e reduzida em um hash
   * @return Hash do digest da string em bytes
   * @exception Exception
   *              Problema na leitura da string.
   */
  public synchronized byte[] digestAsByteArray(String s) throws Exception {
    // getBytes() uses the platform default charset, so the same text can hash differently where
    // that default differs.
    java.io.InputStream is = new java.io.BufferedInputStream(
        new java.io.ByteArrayInputStream(s.getBytes()));
    return digestAsByteArray(is);
  } // digestAsByteArray

  /**
   * Calcula o resumo da string dada.
   * 
   * @param s
   *          String a ser lida e reduzida em um hash
   * @return Digest em hex da string
   * @exception Exception
   *              Problema na leitura da string.
   */
  public synchronized String digestAsHex(String s) throws Exception {
    return encodeBytesAsHex(digestAsByteArray(s));
  } // digestAsHex

  /**
   * Converte a matriz de bytes dada em uma representação hex. Cada byte é então
   * tratado como dois digitos hex.
   * 
   * @param b
   *          Array de bytes a ser codificado.
   * @return uma string contendo a representação hexadecimal do conteúdo do array
   * @exception None.
   */
  private static String encodeBytesAsHex(byte[] b) {
    // Two hex characters per byte, so a 20-byte SHA-1 gives 40 characters. An empty array gives an
    // empty string.
    char[] hash = new char[b.length * 2];
    for (int i = 0, j = 0; i < hash.length;) {
      // The mask turns the signed byte into 0..255; byte -1 becomes 255, giving "ff" rather than a
      // negative index.
      int snippet = b[j++] & 0xff;
      // High nibble, e.g. 0x3c = 60, and 60 / 16 = 3 gives '3'; the next line's 60 & 15 = 12 gives
      // 'c'.
      hash[i++] = HEX_CHARS[snippet / 0x10];
      hash[i++] = HEX_CHARS[snippet & 0x0f];
    } // for
    return new String(hash);
  } // encodeBytesAsHex

} // class Digest
