/*
 * Signs and verifies messages through a native library that the constructor first copies from the
 * class path into the user's home directory and loads. SignMessage loads a certificate list
 * filtered by the subject from the fixed store, picks the first certificate whose signer and
 * issuer both contain the requested texts, and signs with it; each return leaves iCertHandle at
 * zero. VerifyMessage hands the store name and message straight to native code.
 */
package br.gov.obletor.icp.jni1;

import br.gov.obletor.icp.jni.FileUndeletableException;
import br.gov.obletor.icp.jni.ISignVerify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import netscape.javascript.JSObject;

public class SignVerify implements ISignVerify {

    private JSObject WinJSOb;
    private int iCertHandle;
    /**
     * Store name passed both to the certificate-list loader and to the verifier.
     */
    private final static String _strCertificateStore = "MY";

    /**
     * A leftover copy that cannot be deleted (still in use) is logged and loaded as it is.
     */
    public SignVerify() throws UnsatisfiedLinkError, IOException {
        try {
            UpdateDllFile();
        } catch (FileUndeletableException ex) {
            ex.printStackTrace();
            System.load(System.getProperty("user.home") + "/" + "signver1.dll");
        }
    }

    /**
     * Deletes any previous copy so the bundled library replaces it, failing with
     * FileUndeletableException when deletion is refused; the copy is written in 10240-byte chunks
     * and loaded only when createNewFile actually creates the file.
     */
    private void UpdateDllFile() throws IOException, UnsatisfiedLinkError {

        String sPath = System.getProperty("user.home");

        String sDllFile = sPath + "/" + "signver1.dll";

        File f = new File(sDllFile);

        if (f.exists()) {
            if (!f.delete()) {
                throw new FileUndeletableException("N\u00e3o foi poss\u00edvel deletar o arquivo: " + sDllFile);
            }
        }

        // copy the bundled native library to the user's home and load it
        if (f.createNewFile())
        {

            InputStream is = SignVerify.class.getClassLoader().getResourceAsStream("br/gov/obletor/icp/lib/signver1.dll");

            int read = 0;

            byte[] bytes = new byte[10240];

            FileOutputStream os = new FileOutputStream(f);

            try {
                while ((read = is.read(bytes)) > 0) {
                    os.write(bytes, 0, read);
                }
            } finally {
                // Both streams are closed even if reading or writing fails, the output stream
                // first.
                os.close();
                is.close();
            }

            System.load(sDllFile);
        }
    }

    /**
     * Matching is case-insensitive substring containment on both fields, e.g. subject "abc"
     * matches signer text "CN=ABC DEF"; the list loader receives the subject before it is
     * upper-cased. Returns null when no list loads, the list is empty or nothing matches.
     */
    public String SignMessage(String a_strSubject, String a_strIssuer, String a_strMessage) {
        int count, i;

        // A zero handle means no certificate list is held, so one is loaded for this subject.
        if (0 == iCertHandle) {
            iCertHandle = NativeLoadCertificateList(a_strSubject, _strCertificateStore);

            if (0 == iCertHandle) {
                return null;
            }
        }

        count = NativeGetCertificateCount(iCertHandle);

        if (0 == count)
        {
            NativeFreeCertificateHandle(iCertHandle);
            iCertHandle = 0;

            return null;
        }

        a_strSubject = a_strSubject.toUpperCase();
        a_strIssuer = a_strIssuer.toUpperCase();

        String strSubject = null;
        String strIssuer = null;

        // The loop stops at the first match, so i equals count only when none matched.
        for (i = 0; i < count; ++i) {
            strSubject = NativeGetSignerInfo(iCertHandle, i).toUpperCase();
            strIssuer = NativeGetIssuerInfo(iCertHandle, i).toUpperCase();

            if (strSubject.indexOf(a_strSubject) >= 0 && strIssuer.indexOf(a_strIssuer) >= 0) {
                break;
            }
        }

        // With no match the handle is freed too, so a later call loads the list for its subject.
        if (i == count)
        {
            NativeFreeCertificateHandle(iCertHandle);
            iCertHandle = 0;
            return null;
        }

        // Signs with the matched certificate index and false for bUseCAPI, then frees the handle
        // whatever text comes back.
        String strRet = NativeSignMessage(iCertHandle, i, false, a_strMessage);

        NativeFreeCertificateHandle(iCertHandle);
        iCertHandle = 0;

        return strRet;
    }

    public boolean VerifyMessage(String a_strMessage) throws Exception {

        return NativeVerifyMessage(_strCertificateStore, a_strMessage);
    }

    private native int NativeLoadCertificateList(String strFilter, String strStore);

    private native int NativeGetCertificateCount(int iCertHandle);

    private native String NativeGetSignerInfo(int iCertHandle, int iIndex);

    private native String NativeGetIssuerInfo(int iCertHandle, int iIndex);

    private native String NativeSignMessage(int iCertHandle, int iSigner, boolean bUseCAPI, String strMessage);

    private native boolean NativeVerifyDetachedMessage(String strMessage, String strSignature, String strBinaryContent);

    private native boolean NativeVerifyMessage(String strStore, String strMessage);

    private native void NativeFreeCertificateHandle(int iCertHandle);

    public void setWinJS(JSObject WinJSOb) {
        this.WinJSOb = WinJSOb;
    }
}
