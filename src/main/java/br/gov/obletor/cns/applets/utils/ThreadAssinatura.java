/*
 * Callback for the signing thread: it receives the signature, then continues or cancels.
 */
package br.gov.obletor.cns.applets.utils;

public interface ThreadAssinatura {
	public String getConteudoAssinado() ;
	public void setConteudoAssinado( String conteudoAssinado) ;
	public void executarContinuar();
	public void executarCancelar();
}
