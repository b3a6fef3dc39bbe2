package br.gov.obletor.cns.applets.utils.xml;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import nanoxml.XMLElement;

/**
 * Indexes leaf contents of a nanoxml tree by dotted path. Each key maps to a list of contents in
 * document order.
 */
public class Elementos {
	private Hashtable smElementos = null;

	/**
	 * Cria Objeto
	 * 
	 * @param elemento
	 *            elemento raiz do XML a ser indexado
	 */
	public Elementos(XMLElement elemento) {
		smElementos = new Hashtable();
		// The root itself is never stored, and a root without children leaves the index empty.
		listaCadaElemento(elemento, elemento.getName());
	}

	/**
	 * Lista os elementos do XML, guardando o conteudo de cada um pelo caminho
	 * 
	 * @param oldElemento
	 *            tipo XMLElement para ser listar todo elemento
	 * @param path
	 *            caminho do elemento informado
	 */
	private void listaCadaElemento(XMLElement oldElemento, String path) {
		String tgElemento;
		String newPath = path;

		Enumeration enumeration = oldElemento.enumerateChildren();

		while (enumeration.hasMoreElements()) {
			XMLElement elemento = (XMLElement) enumeration.nextElement();

			if (elemento.countChildren() > 0) {
				// Caso o elemento possuir outros elementos, sera chamado o
				// metodo recursivamente ate listar todos elemento
				newPath = path + "." + elemento.getName();
				listaCadaElemento(elemento, newPath);
			} else {
				// Elemento sem filhos: guarda o conteudo pelo caminho
				String conteudo = elemento.getContent();
				String tipoConteudo = elemento.getStringAttribute("NAME");

				// A NAME attribute is appended to the key, so leaves with the same tag get
				// separate lists. For example, <CAMPO NAME="X"> under ROOT is stored as
				// "ROOT.CAMPO.X".
				if (tipoConteudo != null) {
					tgElemento = path + "." + elemento.getName() + "."
							+ tipoConteudo;

				} else {
					tgElemento = path + "." + elemento.getName();
				}

				// Repeated paths accumulate, so index i is the i-th occurrence.
				if (smElementos.containsKey(tgElemento)) {
					ArrayList lstElementos = (ArrayList) smElementos
							.get(tgElemento);
					lstElementos.add(conteudo);
					smElementos.put(tgElemento, lstElementos);
				} else {
					ArrayList lstElementos = new ArrayList();
					lstElementos.add(conteudo);
					smElementos.put(tgElemento, lstElementos);
				}
			}
		}
	}

	/**
	 * Obtem o conteudo por caminho
	 * 
	 * @param caminho
	 *            informar o nome do elemento, por exemplo:
	 *            CNS_APPLETS.APPLETS.APPLET.CODE
	 * @param conteudo
	 *            recebe o conteudo encontrado
	 * @param indiceConteudo
	 *            indice do conteudo desejado
	 * @return quantidade de conteudos no caminho, ou 0 caso nao encontrado
	 */
	public int getElemento(String caminho,
			StringBuffer conteudo, int indiceConteudo) {
		int tamConteudo = 0;
		// The buffer is cleared first, so an unknown path leaves it empty and returns 0. An index
		// outside the list size throws IndexOutOfBoundsException.
		conteudo.setLength(0);

		if (smElementos.containsKey(caminho)) {
			ArrayList arrayElementos = (ArrayList) smElementos.get(caminho);
			conteudo.append((String) arrayElementos.get(indiceConteudo));
			tamConteudo = arrayElementos.size();
		}

		return tamConteudo;
	}
}
