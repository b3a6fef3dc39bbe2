package br.gov.obletor.cns.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Classe Arquivo para copiar, mover, Excluir arquivos
 *
 */
public class Arquivo {

	private final int SIZEBUFFER = 1024;
	private String strCaminho;
	private String strNomeArquivo;
	private int bufferSize;
	private String msgErro;

	
	/**
	 * Copia arquivo
	 * 
	 * @param source
	 *            com o path
	 * @param target
	 *            com o path
	 * @param overWrite
	 *            sobrescreve o destino caso ja exista
	 * @return true se nao houve erro
	 */
	public boolean copiar(String source, String target, boolean overWrite) throws Exception {
		
		// A missing source, or an existing target when overWrite is false, returns false and sets
		// msgErro. I/O errors are rethrown carrying only their message.
		int tamanhoBuffer = 0;
		try {
			File fileSource = new File(source);
			File fileTarget = new File(target);

			if (!fileSource.exists()) {
				this.setMsgErro("Arquivo de origem não encontrado.");
				return false;
			}

			if (fileTarget.exists() && !overWrite) {
				this.setMsgErro("Já existe um arquivo de destino.");
				return false;
			}

			FileInputStream fis = new FileInputStream(fileSource);
			// Opening the output stream truncates an existing target.
			FileOutputStream fos = new FileOutputStream(target);
			byte[] buffer = new byte[SIZEBUFFER];
			// Copies in SIZEBUFFER (1024-byte) chunks. read returns -1 only at end of file.
			try {
				while ((tamanhoBuffer = fis.read(buffer)) != -1) {
					fos.write(buffer, 0, tamanhoBuffer);
				}
			} finally {
				fis.close();
				fos.close();
			}
			return true;
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Remove a arquivo
	 * 
	 * @param targetName,
	 *            nome do path
	 * @return true caso remocao com sucesso
	 */
	public boolean excluir(String targetName) throws Exception {
		// Failures return false and set msgErro instead of throwing. The checks run in this order:
		// exists, writable, regular file, then delete, so directories are refused.
		File file = null;
		boolean removido = false;
		try {
			file = new File(targetName);

			if (!file.exists()) {
				this.setMsgErro("Arquivo não existe.");
				return false;
			}

			if (!file.canWrite()) {
				this.setMsgErro("Arquivo não existe.");
				return false;
			}

			if (!file.isFile()) {
				this.setMsgErro("Não é possível remover diretório");
				return false;
			}

			if (!file.delete()) {
				this.setMsgErro("Não foi possível excluir o arquivo.");
				return false;
			}

			removido = true;
		} catch (Exception e) {
			this.setMsgErro(e.getMessage());
		}
		return removido;
	}

	/**
	 * Move arquivo por renomear
	 * 
	 * @param origem,
	 *            paths
	 * @param destino,
	 *            paths
	 * @return true caso renomeado com sucesso
	 * @throws Exception
	 *             caso ocorra erro ao renomear
	 */
	public boolean renomear(String origem, String destino) throws Exception {
		// An existing destination is refused. renameTo can fail, for example across file systems,
		// and then returns false without setting msgErro.
		try {
			File fileOrigem = new File(origem);
			File fileDestino = new File(destino);

			if (!fileOrigem.exists()) {
				this.setMsgErro("Arquivo de origem não encontrado.");
				return false;
			}

			if (fileDestino.exists()) {
				this.setMsgErro("Já existe um arquivo de destino com o mesmo nome.");
				return false;
			}
			return fileOrigem.renameTo(fileDestino);

		} catch (Exception e) {
			throw new Exception(e.getMessage());
		}
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	/**
	 * Holds the last message set; a later successful call does not clear it.
	 */
	public String getMsgErro() {
		return msgErro;
	}

	protected void setMsgErro(String msgErro) {
		this.msgErro = msgErro;
	}

	public String getStrCaminho() {
		return strCaminho;
	}

	public String getStrNomeArquivo() {
		return strNomeArquivo;
	}

	public void setStrCaminho(String strCaminho) {
		this.strCaminho = strCaminho	;
	}

	public void setStrNomeArquivo(String strNomeArquivo) {
		this.strNomeArquivo = strNomeArquivo;
	}
}
