/*
 * Static checks on strings. They cover printable ASCII, digits only, letters or digits, a strict
 * date against a caller's mask, and the check digits of 14-digit CNPJ and 11-digit CPF numbers.
 * For an empty string, the three character-class checks return true.
 */
package br.gov.obletor.cns.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Validador {

	public static final int DIGIT_COUNT = 11;

	
    public static boolean validarString(String IStr){
		
		for(int i=0; i<IStr.length(); i++){		
			// Accepts only the range from space to tilde, which is printable 7-bit ASCII, so
			// accented letters and tabs fail.
			if(! ((IStr.charAt(i)>=' ')&&(IStr.charAt(i)<='~'))) {
				return false;
			}			
		}			
		return true;
	}
    
    public static boolean validarNumerico(String IStr){
		
		for(int i=0; i<IStr.length(); i++){		
			if(! (Character.isDigit(IStr.charAt(i)))) {
				return false;
			}			
		}			
		return true;
	}
	
	public static boolean isAlfanumerico(String IStr) 
	{
		for (int i=0; i<IStr.length(); i++)
		{
			if (! Character.isLetterOrDigit(IStr.charAt(i)))
			{
				return false;
			}
		}
		
		return true;
	}


	public static boolean validarCNPJ(String IStr) {

		if (IStr.length() != 14) {
			return false;
		}

		if (!validarNumerico(IStr)) {
			return false;
		}

		// A string of all zeros passes the digit checks, so it is rejected here explicitly.
		Long L = new Long(0);
		if (L.equals(new Long(IStr))) {
			return false;
		}

		int dig[] = { 0, 0 }, cdig[] = new int[2], temp, i, j, ind;
		String cont = "0123456789";
		for (ind = 0; ind < 2; ind++) {
			// j steps 2 to 9 and then wraps to 2, moving leftwards from position 11 (and from 12
			// on the second pass). The weights are therefore 2 to 9 followed by 2 to 5, and on the
			// second pass 2 to 6.
			for (i = 0, j = 1, temp = 11 + ind; temp >= 0; temp--) {
				if (cont.indexOf(IStr.charAt(temp)) == -1) {
					return false;
				}
				j = (j < 9) ? j + 1 : 2;
				i += getNumericValue(IStr.charAt(temp)) * j;
			}
			temp = i % 11;
			// A remainder of 0 or 1 gives digit 0. A remainder of 5 gives 11 - 5 = 6.
			cdig[ind] = (temp < 2) ? 0 : 11 - temp;
		}

		dig[0] = getNumericValue(IStr.charAt(IStr.length() - 2));
		dig[1] = getNumericValue(IStr.charAt(IStr.length() - 1));
		if ((cdig[0] == dig[0]) && (cdig[1] == dig[1])) {
			return true;
		}

		return false;
	}
	
	public static boolean validarData(String IStr, String IMask){
		
		if (IStr.length() != 8) {
			return false;
		}
		
		if (!validarNumerico(IStr)) {
			return false;
		} 
		
		SimpleDateFormat aSimpleDateFormat = new SimpleDateFormat(IMask);
		// Non-lenient parsing rejects out-of-range fields. With mask ddMMyyyy, "31022020" fails.
		aSimpleDateFormat.setLenient(false);
		
		try {
			
			aSimpleDateFormat.parse(IStr);
			
		} catch (ParseException experror) {
			
			return false; 
		}  
			
		return true;
		
	}

	private static int getNumericValue(char ch) {
		return Character.getNumericValue(ch);
	}

	public static boolean isValid(String cpf) {

		if (cpf == null) {
			return false;
		}

		// Punctuation is stripped first, so "123.456.789-09" is checked as 12345678909.
		cpf = cpf.replaceAll("[^0-9]*", "");

		if (cpf.length() != DIGIT_COUNT) {
			return false;
		}

		int rest;
		int i;
		int checkDigit;
		int factor;
		int digit;

		// Both check digits are checked, the tenth then the eleventh. The digits before each are
		// weighted 2, 3, 4 and so on, moving leftwards (2 to 10, then 2 to 11).
		for (int posicao = cpf.length() - 2; posicao < cpf.length(); posicao++) {
			digit = Integer.parseInt(String.valueOf(cpf.charAt(posicao)));
			factor = 2;
			for (i = posicao - 1, rest = 0; i >= 0; i--) {
				rest += Integer.parseInt(String.valueOf(cpf.charAt(i))) * factor;
				factor = factor + 1;
			}

			// For 123456789 the first sum is 210, and 210 % 11 = 1. That gives 11 - 1 = 10, which
			// the next step turns into 0.
			checkDigit = 11 - (rest % 11);

			if (checkDigit >= 10) {
				checkDigit = 0;
			}

			if (digit != checkDigit) {
				return false;
			}
		}

		return true;
	}
}
