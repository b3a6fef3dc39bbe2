/*
 * Loads a bundled native library and uses it to sign and verify messages with certificates from
 * the "MY" store. The constructor copies the library into the user's home directory and loads it.
 * SignMessage opens a certificate list filtered by subject and picks the first certificate whose
 * signer and issuer texts contain the requested subject and issuer. It then signs with that
 * certificate and frees the list. iCertHandle holds the native list between these steps and is set
 * back to 0 after each free.
 */
package br.gov.obletor.icp.jni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import netscape.javascript.JSObject;

public class SignVerify
    implements ISignVerify
{

    public SignVerify()
        throws UnsatisfiedLinkError, IOException
    {
        // 0 means no certificate list is open; SignMessage loads a list only while this is 0.
        iCertHandle = 0;
        try
        {
            UpdateDllFile();
        }
        catch(FileUndeletableException e)
        {
            // A file that cannot be deleted (still in use) is reported and loaded as it is.
            e.printStackTrace();
            System.load(System.getProperty("user.home") + "/" + "signver.dll");
        }
    }

    // Extracts the bundled native library into the user's home directory and loads it.
    private void UpdateDllFile()
        throws IOException, UnsatisfiedLinkError
    {
        String USER_HOME = System.getProperty("user.home");
        String DllFileName = USER_HOME + "/" + "signver.dll";
        File f2 = new File(DllFileName);
        // An existing copy is deleted first so the bundled one replaces it; if deletion fails,
        // FileUndeletableException is thrown and the constructor loads the old copy instead.
        if(f2.exists())
        {
            if(!f2.delete())
                throw new FileUndeletableException("N\u00e3o foi poss\u00edvel deletar o arquivo: " + DllFileName);
        }
        // When createNewFile returns false, nothing is written and the library is not loaded here.
        if(f2.createNewFile())
        {
            InputStream is = SignVerify.class.getClassLoader().getResourceAsStream("br/gov/obletor/icp/lib/signver.dll");
            byte buffer[] = new byte[10240];
            int bytes_read;
            FileOutputStream os = new FileOutputStream(f2);
            try
            {
                while((bytes_read = is.read(buffer)) > 0) 
                    os.write(buffer, 0, bytes_read);
            }
            finally
            {
                // The finally block closes both streams even when a read or write throws.
                os.close();
                is.close();
            }
            System.load(DllFileName);
        }
    }

    public String SignMessage(String strSubject, String strIssuer, String pStrMessage)
    {
        if(0 == iCertHandle)
        {
            // The subject text doubles as the native filter when the list is loaded.
            iCertHandle = NativeLoadCertificateList(strSubject, _strCertificateStore);
            if(0 == iCertHandle)
                return null;
        }
        int iCertCount = NativeGetCertificateCount(iCertHandle);
        // An empty list is freed at once so no handle is left open when null is returned.
        if(iCertCount == 0)
        {
            NativeFreeCertificateHandle(iCertHandle);
            iCertHandle = 0;
            return null;
        }
        // A certificate matches when its signer info contains the subject and its issuer info
        // the issuer, ignoring case; the first match is used.
        String strSubjectUpper = strSubject.toUpperCase();
        String strIssuerUpper = strIssuer.toUpperCase();
        int i;
        for(i = 0; i < iCertCount; i++)
        {
            String strSigner = NativeGetSignerInfo(iCertHandle, i).toUpperCase();
            String strCertIssuer = NativeGetIssuerInfo(iCertHandle, i).toUpperCase();
            if(strSigner.indexOf(strSubjectUpper) >= 0 && strCertIssuer.indexOf(strIssuerUpper) >= 0)
                break;
        }

        // With no match the handle is released too, so the next call loads the list for its subject.
        if(i == iCertCount)
        {
            NativeFreeCertificateHandle(iCertHandle);
            iCertHandle = 0;
            return null;
        }
        // The loop index of the matched certificate selects the signer, and the list is freed
        // right after signing.
        String ret_value = NativeSignMessage(iCertHandle, i, false, pStrMessage);
        NativeFreeCertificateHandle(iCertHandle);
        iCertHandle = 0;
        return ret_value;
    }

    public boolean VerifyMessage(String pStrMessage)
        throws Exception
    {
        // Verification goes straight to native code against the same store and needs no open
        // certificate handle.
        return NativeVerifyMessage(_strCertificateStore, pStrMessage);
    }

    private native int NativeLoadCertificateList(String strFilter, String strStore);

    private native int NativeGetCertificateCount(int iCertHandle);

    private native String NativeGetSignerInfo(int iCertHandle, int iIndex);

    private native String NativeGetIssuerInfo(int iCertHandle, int iIndex);

    private native String NativeSignMessage(int iCertHandle, int iSigner, boolean bUseCAPI, String strMessage);

    private native boolean NativeVerifyDetachedMessage(String strMessage, String strSignature, String strBinaryContent);

    private native boolean NativeVerifyMessage(String strStore, String strMessage);

    private native void NativeFreeCertificateHandle(int iCertHandle);

    public void setWinJS(JSObject pJS)
    {
        WinJSOb = pJS;
    }

    private int iCertHandle;
    private static final String _strCertificateStore = "MY";
    private JSObject WinJSOb;
}
