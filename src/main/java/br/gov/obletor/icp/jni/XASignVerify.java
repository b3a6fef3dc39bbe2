/*
 * Signs a message by calling JavaScript functions on the browser page through a JSObject, so
 * setWinJS must be called before SignMessage. It checks the page's status, starts signText, polls
 * the status until the page reports success, an error or the timeout, and turns the returned
 * signature text into lowercase hex. Status codes map to CNSAppletException codes; subject and
 * issuer are not used, and verification is unsupported.
 */
package br.gov.obletor.icp.jni;

import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.utils.publico.utils.StringUtils;

import java.io.IOException;

import netscape.javascript.JSObject;

import sun.misc.BASE64Decoder;

public class XASignVerify implements ISignVerify{

/**
 * Page window object; null until setWinJS, and SignMessage dereferences it without a check.
 */
private JSObject  WinJSOb;
   
    public boolean VerifyMessage(String message) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String SignMessage(String a_strSubject, String a_strIssuer,
            String a_strMessage) throws CNSAppletException {

        System.out.println("XA11111");
        String pk7sign = "";
        String pk7statusDES = "";

        int flag = 0;
        long tempoAtual = System.currentTimeMillis();
        long demora = 0;

        try {

            String pk7status = (String) WinJSOb.call("getpk7SignRet", null);
            System.out.println("XA22222");
            pk7statusDES = (String) WinJSOb.call("getpk7SignRetDesc", null);
            System.out.println("XA22223");
            System.out.println("XA1" + pk7status);
            System.out.println("XA2" + pk7statusDES);

            // Before signing starts, a status of 100, 101 or 104 aborts with 010, 011 (carrying
            // the page's description) or 014.
            if (pk7status.equalsIgnoreCase("100")) {
                throw new CNSAppletException("010");
            }

            if (pk7status.equalsIgnoreCase("101")) {
                throw new CNSAppletException("011", pk7statusDES);
            }

            if (pk7status.equalsIgnoreCase("104")) {
                throw new CNSAppletException("014");
            }

            System.out.println("sd" + WinJSOb);

            WinJSOb.call("signText", new String[] { a_strMessage });

            String assinaturaDecodificada = "";
            BASE64Decoder decoder = new BASE64Decoder();

            // poll the page until the signing finishes, fails or times out
            while (true) {
                flag++;

                pk7status = (String) WinJSOb.call("getpk7SignRet", null);
                pk7statusDES = (String) WinJSOb.call("getpk7SignRetDesc", null);

                // Status "0" is success; "1" and "2" fail with 015, "102" and "103" with 012 and
                // 013; "3" or any other non-empty status leaves the loop with no signature, so the
                // method returns an empty string.
                if (pk7status.equalsIgnoreCase("0")) {

                    pk7sign = (String) WinJSOb.call("getpk7Sign", null);

                     break;
                }
                else if (pk7status.equalsIgnoreCase("1")) {
                    assinaturaDecodificada = "";
                    throw new CNSAppletException("015", pk7statusDES);

                }
                else if (pk7status.equalsIgnoreCase("2")) {
                    assinaturaDecodificada = "";
                    throw new CNSAppletException("015", pk7statusDES);
                }
                else if (pk7status.equalsIgnoreCase("3")) {
                    assinaturaDecodificada = "";
                    break;
                }
                else if (pk7status.equalsIgnoreCase("102")) {
                    assinaturaDecodificada = "";
                    throw new CNSAppletException("012", pk7statusDES);
                }
                else if (pk7status.equalsIgnoreCase("103")) {
                    assinaturaDecodificada = "";
                    throw new CNSAppletException("013", pk7statusDES);
                }
                else if (pk7status.length() > 0) {
                    assinaturaDecodificada = "";
                    break;
                } else {
                    // An empty status means still pending; elapsed milliseconds divided by 100000
                    // must reach 6 to exceed 5, so the 691 timeout fires once at least 600000 ms
                    // have passed.
                    demora = (System.currentTimeMillis() - tempoAtual) / 100000;

                    if (demora > 5) {
                        throw new CNSAppletException("691");
                    }

                }
            }

            // A signature of 1 to 41 characters is rejected with 015; a longer one loses its first
            // 21 and last 20 characters before Base64 decoding, e.g. 100 characters leave the 59
            // at indices 21 to 79.
            if (pk7sign.length() > 0 && pk7sign.length() <= 41) {
                assinaturaDecodificada = "";
                throw new CNSAppletException("015");
            } else if (pk7sign.length() >= 41) {
                byte[] bs = decoder.decodeBuffer(pk7sign.substring(21,
                        pk7sign.length() - 20));
                assinaturaDecodificada = StringUtils.asHex(bs);
            } else {
                assinaturaDecodificada = "";
            }

            return assinaturaDecodificada;

        } catch (IOException e) {
            // A decoding failure is reported with the same 691 code as the timeout.
            throw new CNSAppletException("691");
        } catch (CNSAppletException e) {
            throw e;
        }

    }

    public void setWinJS(JSObject WinJSOb) {
        this.WinJSOb = WinJSOb;
    }
    
}
