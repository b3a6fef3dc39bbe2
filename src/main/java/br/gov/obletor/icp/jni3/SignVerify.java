/*
 * Copies a native library from the classpath into the user's home directory and loads it, then
 * signs messages with a certificate picked from the Windows "MY" store and verifies signed
 * messages, all through native calls. The constructor must finish the load before any native
 * method runs. SignMessage opens a certificate list into iCertHandle, scans it, and frees it on
 * each of its return paths, so every call starts from a zero handle.
 */
package br.gov.obletor.icp.jni3;

import br.gov.obletor.icp.jni.FileUndeletableException;
import br.gov.obletor.icp.jni.ISignVerify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import netscape.javascript.JSObject;

public class SignVerify implements ISignVerify {

	/**
	 * Native handle to the open certificate list; zero means no list is open, and it is set back
	 * to zero right after each free.
	 */
	private int iCertHandle;
	private final static String _strCertificateStore = "MY"; /*
															 * nome do keystore
															 * do Windows
															 */
	private JSObject WinJSOb;

	public SignVerify() throws UnsatisfiedLinkError, IOException {
		try {
			// If the old library cannot be deleted (still in use), the error is printed and that
			// copy is loaded as it is.
			this.UpdateDllFile();
		} catch (FileUndeletableException e) {
			e.printStackTrace();
			System.load(System.getProperty("user.home") + "/" + "signver_3.dll");
		}
	}

	private void UpdateDllFile() throws IOException, UnsatisfiedLinkError {
		String strDestDir = System.getProperty("user.home");
		String strDllPath = strDestDir + "/" + "signver_3.dll";
		File destDll = new File(strDllPath);
		// Removing the old copy forces a fresh write from the jar; a failed delete is taken to
		// mean the library is still in use.
		if (destDll.exists() && !destDll.delete()) {
			throw new FileUndeletableException(
					"Não foi possível deletar o arquivo: " + strDllPath);
		}

		if (!destDll.createNewFile()) {
			return;
		}

		ClassLoader loader = SignVerify.class.getClassLoader();
		InputStream dllInput = loader
				.getResourceAsStream("br/gov/obletor/icp/lib/signver_3.dll");
		byte[] bBytes = new byte[10240];
		int iQuant;
		boolean bFound = true;

		FileOutputStream dllOutput = new FileOutputStream(destDll);

		// copiando o conteudo do arquivo jar para o arquivo destDll
		try {
			// The loop copies up to 10240 bytes per read and stops when read returns 0 or -1.
			while ((iQuant = dllInput.read(bBytes)) > 0) {
				dllOutput.write(bBytes, 0, iQuant);
			}
		} finally {
			// The output stream must be closed before System.load so the whole library is on disk
			// when it is loaded.
			dllOutput.close();
			dllInput.close();
		}
		dllInput = null;
		dllOutput = null;
		System.load(strDllPath);
	}

	public String SignMessage(String strLookUpAnchor, String strEntity,
			String strMessage) {

		// Zero means no certificate list is open, so one is loaded for this anchor.
		if (0 == iCertHandle) {
			iCertHandle = NativeLoadCertificateList(strLookUpAnchor,
					_strCertificateStore);
			if (0 == iCertHandle)
				return null;
		}

		int iQuantCerts = NativeGetCertificateCount(iCertHandle);
		if (iQuantCerts == 0) {
			NativeFreeCertificateHandle(iCertHandle);
			iCertHandle = 0;
			return null;
		}

		// Upper-casing the search strings and each certificate name makes the substring match
		// case-insensitive, e.g. anchor "teste" matches signer "CN=TESTE:123".
		strLookUpAnchor = strLookUpAnchor.toUpperCase();
		strEntity = strEntity.toUpperCase();
		int iCertWanted = 0;
		String strSignerName = null;
		String strIssuerName = null;

		// The first certificate whose signer contains the anchor and whose issuer contains the
		// entity wins; if none matches, the index ends equal to iQuantCerts.
		for (; iCertWanted < iQuantCerts; iCertWanted++) {
			strSignerName = NativeGetSignerInfo(iCertHandle, iCertWanted)
					.toUpperCase();
			strIssuerName = NativeGetIssuerInfo(iCertHandle, iCertWanted)
					.toUpperCase();
			if (strSignerName.indexOf(strLookUpAnchor) >= 0
					&& strIssuerName.indexOf(strEntity) >= 0) {
				break;
			}
		}

		if (iCertWanted == iQuantCerts) {
			// With no match the handle is freed too, so the next call loads the list for its anchor.
			NativeFreeCertificateHandle(iCertHandle);
			iCertHandle = 0;
			return null;
		}

		// Passes false as the detached flag.
		String strSignedMsg = NativeSignMessage(iCertHandle, iCertWanted,
				false, strMessage);
		NativeFreeCertificateHandle(iCertHandle);
		iCertHandle = 0;
		return strSignedMsg;
	}

	public boolean VerifyMessage(String strSignedMessage) throws Exception {

		// Verification uses only the store name and does not touch iCertHandle.
		return NativeVerifyMessage(_strCertificateStore, strSignedMessage);
	}

	private native int NativeLoadCertificateList(
			String strCertificateAnchorName, String storeName);

	private native int NativeGetCertificateCount(int hCertHandle);

	private native String NativeGetSignerInfo(int hCertHandle, int iCertIdx);

	private native String NativeGetIssuerInfo(int hCertHandle, int iCertIdx);

	private native String NativeSignMessage(int hCertHandle, int iCertIdx,
			boolean bDetached, String strMessage);

	private native boolean NativeVerifyDetachedMessage(String strMessage,
			String strDetachedSignature, String strStore);

	private native boolean NativeVerifyMessage(String strStoreName,
			String SignedMessage);

	private native void NativeFreeCertificateHandle(int hCertHandle);

	public void setWinJS(JSObject JS) {
		WinJSOb = JS;
	}
}
