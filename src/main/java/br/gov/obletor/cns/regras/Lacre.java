/*
 * Checks file seals in two ways. calcula builds a number from a file's last-modified date and
 * time. lerLacreArquivo reads a stored number from a slice of another file's first line, and
 * lacreValido compares the two. At SECURITY_NIVEL1, validaLacre streams a zip through a salted
 * digest and compares it with the "hash" property from its hash.txt entry; it also keeps selo.xml
 * as parsed XML for getSelo and passes the other entries to the caller's table. calculaDigitoMod11
 * is a separate modulo-11 check-digit helper.
 */
package br.gov.obletor.cns.regras;

import br.gov.obletor.cns.exceptions.CNSAppletException;
import br.gov.obletor.cns.utils.hash.DigestFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*
 * Description: Aplica a regra de lacre de arquivos
 *
 */
public class Lacre {
	/**
	 * Assigned by vSecurity1 when the zip holds a selo.xml entry; it stays null until then.
	 */
	private nanoxml.XMLElement xmlSelo = null;

	private static String FILE_HASH = "hash.txt";
	private static String FILE_SELO = "selo.xml";

	public static int SECURITY_NIVEL0 = 0;
	public static int SECURITY_NIVEL1 = 1;

	/**
	 * lerLacreArquivo sets this to the whole first line once the length checks pass, even if
	 * parsing the slice fails afterwards.
	 */
	private String linhaLacre;

	public nanoxml.XMLElement getSelo(){
		return xmlSelo;
	}

	public String getLinhaLacre(){
		return linhaLacre;
	}

	public void setLinhaLacre(String linha){
		linhaLacre = linha;
	}
	//-----------------------------------------------------------------------------
	//
	// calcula() -> Calcula o valor para o lacre com base na data de última
	// alteração do arquivo em questão
	//
	//-----------------------------------------------------------------------------
	public double calcula( String filePath )  throws br.gov.obletor.cns.exceptions.CNSAppletException {
		double dblTotal = 0;
		Date dtLastModified = null;
		String strFormatDate = "";
		String strFormatTime = "";

		try {
			java.io.File arquivo = new java.io.File( filePath );

			if ( !arquivo.exists() ) {
				throw new CNSAppletException( "326", filePath );
			}

			dtLastModified = new Date( arquivo.lastModified() );

			// getSystemOS joins name, version and patch level, so this branch runs only when that
			// joined text equals the literal, ignoring case. In that case the timestamp is moved
			// forward one hour before formatting.
			if( getSystemOS().toLowerCase().equalsIgnoreCase("windows xp5.1Service Pack 2"))  {
				Calendar c = Calendar.getInstance();
			    c.setTime( dtLastModified ); //define c com a data do lastmodified
			    c.add( Calendar.HOUR, 1 );
			    dtLastModified = new Date( c.getTimeInMillis() );
			}

			// Both formatters use the default time zone, so the same file can give different
			// totals on machines set to different zones.
			strFormatDate = ( new java.text.SimpleDateFormat("ddMMyy") ).format( dtLastModified );
			strFormatTime = ( new java.text.SimpleDateFormat("HHmm") ).format( dtLastModified );

			// With ddMMyy digits d0..d5 and HHmm digits t0..t3, the total is d0*d2*d3 +
			// d1^2*d4^3*d5^5 + t3 + t2^2*t1^3*t2^5; t0 is not used. For time text 1234 the last
			// part is 4 + 9*8*243 = 17500. A zero digit makes its whole product zero.
			dblTotal = (Double.parseDouble(strFormatDate.substring( 0, 1) )  *
					   Double.parseDouble(strFormatDate.substring(2,3) )      *
			           Double.parseDouble(strFormatDate.substring(3,4) )) +

			          (java.lang.Math.pow( Double.parseDouble(strFormatDate.substring(1, 2) ) , 2 ) *
			           java.lang.Math.pow( Double.parseDouble(strFormatDate.substring(4, 5) ) , 3 ) *
			           java.lang.Math.pow( Double.parseDouble(strFormatDate.substring(5, 6) ) , 5 )) +

			          (Double.parseDouble(strFormatTime.substring(3, 4)) +
			           java.lang.Math.pow( Double.parseDouble(strFormatTime.substring(2, 3) ) , 2 ) *
			           java.lang.Math.pow( Double.parseDouble(strFormatTime.substring(1, 2) ) , 3 ) *
			           java.lang.Math.pow( Double.parseDouble(strFormatTime.substring(2, 3) ) , 5 ));

		}catch(NumberFormatException e) {
			throw new CNSAppletException ("341", e);
		}catch(CNSAppletException e) {
			throw e;
		}catch(Exception e) {
			throw new CNSAppletException ("341", e);
		}

		return dblTotal;
	}

	//-----------------------------------------------------------------------------
	//
	// lacreValido() -> Indica (true) se o calculo e o lacre são iguais
	// ou (false) se são diferentes
	//
	//-----------------------------------------------------------------------------
	public boolean lacreValido( String nameLacreFile, String nomeArquivo, int posInicial,
							int posFinal ) throws CNSAppletException {

		double lacreArquivo = lerLacreArquivo( nameLacreFile, posInicial, posFinal );
		// The comparison is exact, so the stored slice must parse to the same total as the
		// calculation; exceptions from either step propagate unchanged.
		double lacreCalculado = calcula( nomeArquivo );

		if ( lacreArquivo != lacreCalculado ) {
			return false;
		}

		return true;
	}

	//-----------------------------------------------------------------------------
	//
	// lerLacreArquivo() -> Lê a linha que contem o lacre dentro do arquivo
	// e devolve o valor para que possa ser feita a validacao do lacre
	// com base no codigo digitado.
	//
	//-----------------------------------------------------------------------------
	public double lerLacreArquivo(String nameFile, int start, int end) throws CNSAppletException {
		double dblLacre = 0;
		java.io.FileReader fr = null;
		java.io.BufferedReader br = null;
		String linha = "";

		try {
			if ( !( new java.io.File( nameFile ) ).exists() ) {
				throw new CNSAppletException( "326", nameFile );
			}

			fr = new java.io.FileReader( nameFile );
			br = new java.io.BufferedReader( fr );

			// Only the first line is read. For an empty file, readLine returns null, and the
			// exception that follows reaches the generic handler as code 341.
			linha = br.readLine();
			br.close();

			if ( linha.length() <= 0 ) {
				throw new CNSAppletException( "342" );
			}

			// end must not be larger than the line length. If start is greater than end, substring
			// throws and the result is also code 341.
			if ( linha.length() < end ) {
				throw new CNSAppletException( "343" );
			}
			
			//guarda a linha do lacre do arquivo
			setLinhaLacre( linha );
			
			System.out.println("--> line: "+ linha );

			// For the line ABC12345 with start 3 and end 8, the slice 12345 parses to 12345.0.
			dblLacre = Double.parseDouble( linha.substring( start, end ) );
			
			System.out.println("--> dblLacre: "+ dblLacre );

		}catch( java.io.FileNotFoundException e ) {
			throw new CNSAppletException ("326");
		}catch( NumberFormatException e ) {
			throw new CNSAppletException( "342", e );
		}catch( java.io.IOException e ) {
			throw new CNSAppletException( "344", e );
		}catch( CNSAppletException e ) {
			// Rethrown as it is, so codes 326, 342 and 343 raised above are not rewrapped as 341.
			throw e;
		}catch( Exception e ) {
			throw new CNSAppletException ( "341", e );
		}

		return dblLacre;
	}

	//-----------------------------------------------------------------------------
	//
	// calculaDigitoMod11() -> Calcula o digito verificador Modulo 11
	//
	//-----------------------------------------------------------------------------
	public static String calculaDigitoMod11(int maxMltp, int maxDig, String sCod) {
		int total = 0;
		int netoceil = 0;
		int cifra = 0;
		int digito = 0;

		//Fórmula para gerar o dígito verificador
		for (int i = 1, j = maxMltp; i <= maxDig; i++, j--) {
			// Digits from the first maxDig characters are weighted left to right, starting at
			// maxMltp and counting down. Example with maxMltp 4, maxDig 3 and sCod 123: 1*4 + 2*3
			// + 3*2 = 16, remainder 5, digit 6. A shorter sCod or a non-digit character throws.
			cifra = Integer.parseInt(sCod.substring(i - 1, i));

			// Soma o valor acumulado (total) com o produto da cifra do código
			// pelo multiplicador decrescente
			total = total + (cifra * j);
		}

		// Ajusta o resto do total da divisão por 11
		netoceil = (total) - ((total / 11) * 11);

		// Calcula o dígito
		if ((netoceil == 0) || (netoceil == 1)) {
			digito = 0;
		} else {
			digito = 11 - netoceil ;
		}
		return String.valueOf(digito);
	}

	//-----------------------------------------------------------------------------
	//
	// validaLacre() -> para verificar o nivel de segurança
	//
	//-----------------------------------------------------------------------------
	public void validaLacre(File file, int securityLevel, Hashtable hashEntries) throws CNSAppletException {
		// Any other level, including SECURITY_NIVEL0, returns without checking and leaves
		// hashEntries and the seal XML untouched.
		if (securityLevel == SECURITY_NIVEL1) {
			vSecurity1(file, hashEntries);
		}
	}

	//-----------------------------------------------------------------------------
	//
	// vSecurity1() -> para verificar o nivel de segurança com SECURITY_NIVEL1
	//
	//-----------------------------------------------------------------------------
	private void vSecurity1(File file, Hashtable hashTable) throws CNSAppletException {
		DigestFile digFeedback = null;
		Properties props = null;

		try {
			String salt1 = new String("SALT1_PLACEHOLDER");
			String salt2 = new String("SALT2_PLACEHOLDER");

			digFeedback = new DigestFile();
			props = new Properties();

			// The digest takes salt1, then the bytes of each non-hash.txt entry in zip order, then
			// salt2. Changing this order, or what goes in, changes the expected hash.
			digFeedback.digestAdd(salt1.getBytes(), salt1.length());

			ZipInputStream zipIn = new ZipInputStream(new FileInputStream(file));

			ZipEntry zipEntry = null;
			try {
				while((zipEntry = zipIn.getNextEntry()) != null) {
					String entryName = zipEntry.getName();
					// hash.txt feeds only the Properties and is left out of the digest; entry
					// names are compared ignoring case.
					if (entryName.equalsIgnoreCase(this.FILE_HASH)) {
						props.load( zipIn );
					} else {
						ByteArrayOutputStream entryOut = new ByteArrayOutputStream();

						byte buffer[] = new byte[4096];
						int len = 0;
						// Each chunk goes both to the digest and to a buffer, so selo.xml and
						// every other entry are hashed and also kept.
						while((len = zipIn.read(buffer)) > 0) {
							digFeedback.digestAdd(buffer, len);
							entryOut.write(buffer, 0, len);
						}

						if (entryName.equalsIgnoreCase(this.FILE_SELO)) {
							xmlSelo = new nanoxml.XMLElement();
							// The buffered bytes are turned into text with the platform default
							// charset before parsing.
							xmlSelo.parseString( entryOut.toString() );
						} else {
							// Entries go into the caller's table as they are read, before the hash
							// check, so a failed check can leave them already stored; a repeated
							// name replaces the earlier entry.
							hashTable.put( entryName, new ByteArrayInputStream( entryOut.toByteArray() ) );
						}
					}
				}
			} finally {
				zipIn.close();
			}

			digFeedback.digestAdd(salt2.getBytes(), salt2.length());

			// If hash.txt is missing or has no hash key, strHash is null, the equals test fails
			// and the result is code 512.
			String strHash = (String) props.get("hash");
			if ( !digFeedback.getDigest().trim().equals( strHash ) ) {
				throw new CNSAppletException( "512" );
			}

		} catch (OutOfMemoryError error) {
			// Running out of memory while buffering entries is reported as code 523. Every other
			// failure, including the 512 thrown above, becomes 512 with the cause attached.
			error.printStackTrace();
			throw new CNSAppletException( "523", error.getMessage() );
		} catch (Exception e) {
			e.printStackTrace();
			throw new CNSAppletException( "512", e );
		}
	}

	/**
	 * For example, os.name Windows XP, os.version 5.1 and patch level Service Pack 2 join into the
	 * text that calcula compares against.
	 */
	private String getSystemOS() {
		// pega SO do usuário
		return System.getProperty("os.name")+System.getProperty("os.version")+System.getProperty("sun.os.patch.level");
	}

}//class
