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
        // Zero means no certificate list is held; SignMessage loads one on demand.
        iCertHandle = 0;
        try
        {
            UpdateDllFile();
        }
        catch(FileUndeletableException e)
        {
            // A file that cannot be deleted (still in use) is reported and loaded as it is.
            e.printStackTrace();
            System.load((new StringBuilder()).append(System.getProperty("user.home")).append("/").append("signver.dll").toString());
        }
    }

    // Extracts the bundled native library into the user's home directory and loads it.
    private void UpdateDllFile()
        throws IOException, UnsatisfiedLinkError
    {
        String USER_HOME = System.getProperty("user.home");
        File f2 = null;
        String DllFileName = new String();
        DllFileName = (new StringBuilder()).append(USER_HOME).append("/").append("signver.dll").toString();
        f2 = new File(DllFileName);
        boolean exists = f2.exists();
        if(exists)
        {
            boolean success = f2.delete();
            if(!success)
                throw new FileUndeletableException((new StringBuilder()).append("N\343o foi poss\355vel deletar o arquivo: ").append(DllFileName).toString());
        }
        // If the file cannot be created, nothing is copied or loaded and no error is raised.
        if(f2.createNewFile())
        {
            ClassLoader cl = SignVerify.class.getClassLoader();
            InputStream is = cl.getResourceAsStream("br/gov/obletor/icp/lib/signver.dll");
            byte buffer[] = new byte[10240];
            int bytes_read = 1;
            FileOutputStream os = new FileOutputStream(f2);
            // Copies in 10240-byte chunks until read reports end of stream.
            try
            {
                while((bytes_read = is.read(buffer)) > 0) 
                    os.write(buffer, 0, bytes_read);
            }
            finally
            {
                os.close();
                is.close();
            }
            is = null;
            cl = null;
            try
            {
                System.load(DllFileName);
            }
            catch(UnsatisfiedLinkError e)
            {
                throw e;
            }
        }
    }

    public String SignMessage(String UserName, String UserState, String pStrMessage)
    {
        if(0 == iCertHandle)
        {
            iCertHandle = NativeLoadCertificateList(UserName, "MY");
            if(0 == iCertHandle)
                return null;
        }
        int iCertCount = NativeGetCertificateCount(iCertHandle);
        if(iCertCount == 0)
        {
            NativeFreeCertificateHandle(iCertHandle);
            iCertHandle = 0;
            return null;
        }
        // A certificate matches when its signer info contains the user name and its issuer info
        // the state, ignoring case; the first match is used.
        String iCertUserName = UserName.toUpperCase();
        String iCertUserState = UserState.toUpperCase();
        int i = 0;
        String ParamAuth = null;
        for(i = 0; i < iCertCount; i++)
        {
            ParamAuth = NativeGetSignerInfo(iCertHandle, i);
            String ParamState = NativeGetIssuerInfo(iCertHandle, i);
            ParamAuth = ParamAuth.toUpperCase();
            ParamState = ParamState.toUpperCase();
            if(ParamAuth.indexOf(iCertUserName) >= 0 && ParamState.indexOf(iCertUserState) >= 0)
                break;
        }

        // With no match the handle is released too, so the next call loads the list for its user.
        if(i == iCertCount)
        {
            NativeFreeCertificateHandle(iCertHandle);
            iCertHandle = 0;
            return null;
        }
        String ret_value = NativeSignMessage(iCertHandle, i, false, pStrMessage);
        // After signing the handle is released, so the next call loads the list again.
        NativeFreeCertificateHandle(iCertHandle);
        iCertHandle = 0;
        return ret_value;
    }

    public boolean VerifyMessage(String pStrMessage)
        throws Exception
    {
        return NativeVerifyMessage("MY", pStrMessage);
    }

    private native int NativeLoadCertificateList(String s, String s1);

    private native int NativeGetCertificateCount(int i);

    private native String NativeGetSignerInfo(int i, int j);

    private native String NativeGetIssuerInfo(int i, int j);

    private native String NativeSignMessage(int i, int j, boolean flag, String s);

    private native boolean NativeVerifyDetachedMessage(String s, String s1, String s2);

    private native boolean NativeVerifyMessage(String s, String s1);

    private native void NativeFreeCertificateHandle(int i);

    public void setWinJS(JSObject pJS)
    {
        WinJSOb = pJS;
    }

    private int iCertHandle;
    private static final String _strCertificateStore = "MY";
    private JSObject WinJSOb;
}
