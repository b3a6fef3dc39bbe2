/*
 * Stand-in for the work of the native signing library signver.dll (see signver.c beside it): the
 * Windows certificate store "MY" is the PKCS#12 file named by the system property signver.store
 * (password: signver.password). It signs for real, as PKCS#7 SignedData made with Bouncy Castle
 * without signed attributes, so that the same text signed twice gives the same result, and
 * returns the hex of its DER; it verifies such a text against the certificate inside it.
 */
package signver;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class SignVer {

    private static final Map<Integer, List<KeyStore.PrivateKeyEntry>> listas =
            Collections.synchronizedMap(new HashMap<Integer, List<KeyStore.PrivateKeyEntry>>());
    private static int proximaLista = 1;

    /** The store's certificates whose subject contains the filter, ignoring case; 0 when none. */
    public static synchronized int loadCertificateList(String filtro, String loja) throws Exception {
        char[] senha = System.getProperty("signver.password", "").toCharArray();
        KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
        FileInputStream entrada = new FileInputStream(System.getProperty("signver.store"));
        pkcs12.load(entrada, senha);
        entrada.close();
        List<KeyStore.PrivateKeyEntry> lista = new ArrayList<KeyStore.PrivateKeyEntry>();
        for (String alias : Collections.list(pkcs12.aliases())) {
            if (pkcs12.isKeyEntry(alias)) {
                KeyStore.PrivateKeyEntry chave = (KeyStore.PrivateKeyEntry) pkcs12.getEntry(alias,
                        new KeyStore.PasswordProtection(senha));
                if (certificado(chave).getSubjectX500Principal().getName().toUpperCase()
                        .contains(filtro.toUpperCase())) {
                    lista.add(chave);
                }
            }
        }
        if (lista.isEmpty()) {
            return 0;
        }
        listas.put(proximaLista, lista);
        return proximaLista++;
    }

    public static int getCertificateCount(int lista) {
        return listas.get(lista).size();
    }

    public static String getSignerInfo(int lista, int indice) {
        return certificado(listas.get(lista).get(indice)).getSubjectX500Principal().getName();
    }

    public static String getIssuerInfo(int lista, int indice) {
        return certificado(listas.get(lista).get(indice)).getIssuerX500Principal().getName();
    }

    public static String signMessage(int lista, int indice, boolean destacada, String mensagem) throws Exception {
        KeyStore.PrivateKeyEntry chave = listas.get(lista).get(indice);
        PrivateKey privada = chave.getPrivateKey();
        CMSSignedDataGenerator gerador = new CMSSignedDataGenerator();
        gerador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .setDirectSignature(true)
                .build(new JcaContentSignerBuilder("SHA256with" + privada.getAlgorithm()).build(privada), certificado(chave)));
        gerador.addCertificate(new JcaX509CertificateHolder(certificado(chave)));
        CMSSignedData assinada = gerador.generate(
                new CMSProcessableByteArray(mensagem.getBytes(StandardCharsets.UTF_8)), !destacada);
        return HexFormat.of().formatHex(assinada.getEncoded("DER"));
    }

    /** Whether every signature of the hex PKCS#7 text holds against the certificate inside it. */
    public static boolean verifyMessage(String loja, String mensagem) {
        try {
            CMSSignedData assinada = new CMSSignedData(HexFormat.of().parseHex(mensagem.trim()));
            for (SignerInformation assinante : assinada.getSignerInfos().getSigners()) {
                X509CertificateHolder certificado = (X509CertificateHolder)
                        assinada.getCertificates().getMatches(assinante.getSID()).iterator().next();
                if (!assinante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado))) {
                    return false;
                }
            }
            return !assinada.getSignerInfos().getSigners().isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    public static void freeCertificateHandle(int lista) {
        listas.remove(lista);
    }

    private static X509Certificate certificado(KeyStore.PrivateKeyEntry chave) {
        return (X509Certificate) chave.getCertificate();
    }
}
