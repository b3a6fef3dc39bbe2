/*
 * Signing and verification contract, implemented by SignVerify through native calls and by
 * XASignVerify through page JavaScript reached via the JSObject that setWinJS supplies.
 */
package br.gov.obletor.icp.jni;

import br.gov.obletor.cns.exceptions.CNSAppletException;

import netscape.javascript.JSObject;

public interface ISignVerify {

    public boolean VerifyMessage(String a_strMessage) throws Exception;

    public String SignMessage(String a_strSubject, String a_strIssuer,
            String a_strMessage) throws CNSAppletException;
    
    public void setWinJS(JSObject WinJSOb);    
}
