package br.gov.obletor.cns.applets.utils;

/**
 * Registro representado no arquivo e armazenado tanto pelo seu id quanto conteúdo
 *
 */
public class Registro{
    
    /**
     * Public fields written directly by Parser. conteudo stays null until a line of this type is
     * read.
     */
    public String tipo;
    public String conteudo;
    public int offset;
    
    public Registro(String tipo) {
        this.tipo = tipo;
    }
}
