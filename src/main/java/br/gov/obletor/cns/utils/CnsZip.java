/*
 * Builds one zip archive step by step. The first add call opens the output stream and takes a file
 * lock, and both stay held across calls until close. Entries can come from an arbitrary stream,
 * from a single file, or from every file under a directory. renameZipFile moves the finished
 * archive and records where it now lives. Failures are reported as CNSAppletException carrying a
 * code string.
 */
package br.gov.obletor.cns.utils;

import br.gov.obletor.cns.exceptions.CNSAppletException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class CnsZip {
	static final int BUFFER = 2048;
	static final int EOF = -1;

	FileOutputStream fileOutput;
	ZipOutputStream zipOutput;
	BufferedOutputStream bufOutput;
	FileChannel fileChannel;
	FileLock fileLock;
	private boolean isOpened;
	String parentName;
	File directory;
	int sizeBuffer = BUFFER;
	private File zipFile;
	String canonicalPath;

	public CnsZip(File file) {
		setSizeBuffer(BUFFER);
		setZipFile(file);
	}

	public CnsZip(File file, int tamBuffer) {
		setSizeBuffer(tamBuffer);
		setZipFile(file);
	}

	/**
	 * The caller owns iStream, and it is not closed here. The entry is left open, and
	 * ZipOutputStream ends it when the next putNextEntry or close happens.
	 */
	public void addStream(InputStream iStream, String iName)
			throws FileNotFoundException, ZipException, IOException,
			CNSAppletException {

		if (!isOpened) {
			this.open();
		}

		BufferedInputStream origem = new BufferedInputStream(iStream, BUFFER);
		ZipEntry entrada = new ZipEntry(iName);
		zipOutput.putNextEntry(entrada);
		int contaLinha;
		byte data[] = new byte[sizeBuffer];

		while ((contaLinha = origem.read(data, 0, sizeBuffer)) != EOF) {
			zipOutput.write(data, 0, contaLinha);
		}

		zipOutput.flush();
	}

	public boolean isZipOpened() {
		return this.isOpened;
	}

	/**
	 * A blank iName takes the file's path or its bare name. A given iName with fullPath goes under
	 * the file's parent: /tmp/a.txt with "b.txt" becomes "/tmp/b.txt".
	 */
	public void addFile(File iFile, boolean fullPath, String iName)
			throws CNSAppletException {

		try {
			FileInputStream origem = null;
			if (iName == null || iName.trim().equalsIgnoreCase("")) {
				if (fullPath) {
					iName = iFile.getPath();
				} else {
					iName = iFile.getName();
				}
			} else {
				if (fullPath) {
					iName = iFile.getParent() + "/" + iName;
				}
			}
			// The archive is opened, and so truncated, before the source file is checked, so a
			// missing file still leaves the archive opened.
			if (!isOpened) {
				this.open();
			}

			if (!iFile.exists())
				throw new CNSAppletException("353");

			if (!iFile.isFile()) {
				throw new CNSAppletException("354");
			}

			origem = new FileInputStream(iFile.getAbsoluteFile());
			BufferedInputStream bInput = new BufferedInputStream(origem, BUFFER);
			try {
				ZipEntry entrada = new ZipEntry(iName);
				zipOutput.putNextEntry(entrada);
				int contaLinha;
				byte data[] = new byte[sizeBuffer];

				while ((contaLinha = bInput.read(data, 0, sizeBuffer)) != EOF) {
					zipOutput.write(data, 0, contaLinha);
				}
			} finally {
				bInput.close();
			}

			zipOutput.flush();
		} catch (IOException e) {
			throw new CNSAppletException("300", e);

		}
	}

	/**
	 * Stores the directory and prefix on this instance so pathNames can walk them. Every file is
	 * then added with fullPath and an empty name, so its entry name is the path built from iName.
	 */
	public void addDirectory (String iName, File iDir) throws FileNotFoundException,
			ZipException, IOException, CNSAppletException {

		
		parentName = iName;
		this.directory = iDir;
		Enumeration arqNomePath = pathNames().elements();

		while (arqNomePath.hasMoreElements()) {
			this.addFile(new File((String) arqNomePath.nextElement()), true, "");
		}
	}

	private void open() throws ZipException, FileNotFoundException, IOException,
			CNSAppletException {
		// Checks only the ending, ignoring case, so "backup.ZIP" passes. The file must already
		// exist, and FileOutputStream then truncates it to empty.
		if (!zipFile.getName().toLowerCase().endsWith("zip")) {
			throw new CNSAppletException("351");
		}
		if (!zipFile.exists())
			throw new CNSAppletException("352");

		fileOutput = new FileOutputStream(zipFile);
		bufOutput = new BufferedOutputStream(fileOutput);
		zipOutput = new ZipOutputStream(bufOutput);
		fileChannel = fileOutput.getChannel();
		// lock blocks until an exclusive lock on the whole file is granted. The following tryLock
		// on the same channel throws OverlappingFileLockException, which is ignored, so fileLock
		// keeps the lock taken by lock.
		fileLock = fileChannel.lock();

		try {
			fileLock = fileChannel.tryLock();
		} catch (OverlappingFileLockException e) {
		}
		this.isOpened = true;
	}

	/**
	 * Must follow an open, because the fields it uses are null otherwise. Closing zipOutput also
	 * closes fileOutput and its channel, which releases the lock, so the release branch is
	 * normally skipped. A later add reopens the file and truncates it.
	 */
	public void close() throws IOException {

		zipOutput.close();
		
		if (fileChannel.isOpen()) {
			fileLock.release();
		}
		
		fileChannel.close();

		fileOutput= null;
		zipOutput = null;
		fileChannel = null;
		fileLock = null;
		this.isOpened = false;

	}

	private Vector pathNames() throws FileNotFoundException, IOException,
			CNSAppletException {
		try {
			String arqNome[] = directory.list();
			File arquivos[] = new File[arqNome.length];
			Vector vetorNomes = new Vector();

			for (int i = 0; i < arqNome.length; i++) {
				String caminho = parentName + File.separator + arqNome[i];
				arquivos[i] = new File(caminho);
				if (arquivos[i].isFile()) {
					vetorNomes.addElement(arquivos[i].getPath());
				}
			}

			for (int i = 0; i < arqNome.length; i++) {
				if (arquivos[i].isDirectory()) {
					String caminho = parentName + File.separator + arqNome[i];
					// Recurse into the subdirectory with its own path prefix
					CnsZip subDir = new CnsZip(zipFile, getSizeBuffer());
					subDir.parentName = caminho;
					subDir.directory = arquivos[i];
					Enumeration arqNomePath = subDir.pathNames()
							.elements();

					while (arqNomePath.hasMoreElements()) {
						vetorNomes.addElement(arqNomePath.nextElement());
					}
				}
			}
			return vetorNomes;
		} catch (FileNotFoundException e) {
			// Both failures are wrapped under the same code "346".
			throw new CNSAppletException("346", e);
		} catch (IOException e) {
			throw new CNSAppletException("346", e);
		}
	}

	public int getSizeBuffer() {
		return sizeBuffer;
	}

	public File getZipFile() {
		return this.zipFile;
	}

	public void setSizeBuffer(int sizeBuffer) {
		this.sizeBuffer = sizeBuffer;
	}

	public void setZipFile(File iFile) {
		this.zipFile = iFile;
	}

	/**
	 * The codes are: same path "347", existing target not writable "358", existing target could
	 * not be deleted "348", rename refused "350", and any other failure "349". zipFile still names
	 * the old path afterwards, and only getCanonicalPath reflects the new one.
	 */
	public void renameZipFile(String strPath) throws CNSAppletException {
		try {
			File dest = new File(strPath);
			if (this.zipFile.getPath().equals(dest.getPath())) {
				throw new CNSAppletException("347");
			}
			if (dest.exists()) {
				if (!dest.canWrite()) {
					throw new CNSAppletException("358", dest.getName());
				} else if (!dest.delete()) {
					throw new CNSAppletException("348");
				}
			}
			if (this.zipFile.renameTo(dest) == false) {
				throw new CNSAppletException("350", dest.getName());
			} else {
				canonicalPath = dest.getCanonicalPath();
			}
		} catch (SecurityException e) {
			throw new CNSAppletException("349", e);
		} catch (CNSAppletException e) {
			throw e;
		} catch (Exception e) {
			throw new CNSAppletException("349", e);
		}
	}

	public String getCanonicalPath() {
		return canonicalPath;
	}
}
