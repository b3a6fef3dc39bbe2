/*
 * Independent static helpers left-pad a string from a pattern, turn day/month/year text into
 * java.sql.Date values, render byte arrays as fixed-width hex and print doubles with two decimals.
 * Two instance methods build error-report text: one wraps user and platform properties around
 * caller-supplied browser data, the other flattens stack frames. No state is shared, so the
 * methods can be called in any order.
 */
package br.gov.obletor.cns.utils;

import java.sql.Date;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class Format {

    /**
     * Left-pads value with the leading characters of pattern up to the pattern's length, e.g. "42"
     * with "00000" gives "000" + "42" = "00042"; a value at least as long as the pattern comes
     * back unchanged.
     */
    public static String format(String value, String pattern) {

        if (value.length() < pattern.length()) {
            return pattern.substring(0, pattern.length() - value.length())
                    + value;
        }

        return value;
    }

    public static Date stringToDate(String data) throws Exception {
        java.util.Date datetmp = null;
        try {
            datetmp = new SimpleDateFormat("dd/mm/yyyy").parse(data, new ParsePosition(
                    0));
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-mm-dd");

            return Date.valueOf(formatter.format(datetmp));
        } catch (Exception e) {
            throw e;
        }
    }

    public static String dateToString(java.util.Date data, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);

        return sdf.format(data);
    }

    /**
     * Right-aligns at most the last 20 bytes as 40 uppercase hex digits: for {0x1A, 0xFF}, i
     * starts at 0 and j at (20 - 2) * 2 = 36, giving 36 zeros then "1AFF"; for 32 bytes, i starts
     * at 12 and the first 12 bytes are dropped.
     */
    public static String hex40(byte[] theHash) {
        char[] hexDigits = "0123456789ABCDEF".toCharArray();
        char[] tmp = new char[40];
        Arrays.fill(tmp, '0');

        int i, j;
        if (theHash.length <= 20) {
            i = 0;
            j = (20 - theHash.length) * 2;
        } else {
            i = theHash.length - 20;
            j = 0;
        }

        while (i < theHash.length) {
            tmp[j] = hexDigits[(theHash[i] & 0xF0) >> 4];
            tmp[j + 1] = hexDigits[theHash[i] & 0x0F];

            i++;
            j += 2;
        }

        return String.valueOf(tmp);
    }

    /**
     * Always prints exactly two fraction digits with the default locale's symbols and grouping, so
     * 1234.5 becomes "1,234.50" under an English locale.
     */
    public static String formatDoubleToDecimal(double fValor) {
        DecimalFormat dcmFormat = new DecimalFormat();

        dcmFormat.setMaximumFractionDigits(2);
        dcmFormat.setMinimumFractionDigits(2);

        return dcmFormat.format(fValor);
    }

    /**
     * Parses dd/MM/yyyy text and lets Calendar add the days, so month and year boundaries roll
     * over (3 days after the 30th of a 31-day month is the 2nd of the next) and a negative count
     * goes back; unparseable text returns null.
     */
    public static Date addDay(String dt, int days) {
        Date dtNew = null;

        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            java.util.Date tempDate = sdf.parse(dt);

            calendar.setTime(new Date(tempDate.getTime()));
            calendar.add(Calendar.DAY_OF_MONTH, days);

            long time = calendar.getTime().getTime();

            dtNew = new Date(time);
        } catch (ParseException lex) {
            return null;
        }

        return dtNew;
    }

    /**
     * Builds the report header: copy instructions, then user name, home directory, OS name and
     * version in upper case, dadosBrowser verbatim, the JRE version, and a closing "LOG de erro:"
     * line for the error text to follow.
     */
    public String getDetalheSistema(String dadosBrowser) {
        System.out.println("dadosBrowser:" + dadosBrowser);

        String msgSistema = "";

        msgSistema += "Para copiar, basta selecionar todo conteudo com o mouse. \n";
        msgSistema += "Selecione as teclas CRTL+C, colando o conteudo no bloco de notas.\n\n ";

        msgSistema += "--------------------------------------------------------------------------\n";
        msgSistema += "Usuario: " + System.getProperty("user.name").toUpperCase();
        msgSistema += "\n";
        msgSistema += "Diret\u00f3rio UsuArio: "
                + System.getProperty("user.home").toUpperCase();
        msgSistema += "\n";
        msgSistema += "Sistema Operacional: "
                + System.getProperty("os.name").toUpperCase();
        msgSistema += "\n";
        msgSistema += "Vers\u00e3o do SO: "
                + System.getProperty("os.version").toUpperCase();
        msgSistema += "\n";

        msgSistema += dadosBrowser;

        msgSistema += "\n";
        msgSistema += "Vers\u00e3o da JRE: "
                + System.getProperty("java.version").toUpperCase();
        msgSistema += "\n";

        msgSistema += "--------------------------------------------------------------------------\n";
        msgSistema += "LOG de erro:\n";

        return msgSistema;
    }

    /**
     * Each frame's toString goes on its own newline-terminated line; an empty array yields an
     * empty string.
     */
    public String stackTraceElementToString(StackTraceElement[] stackTraceElement) {
        StringBuffer sbMensagem = new StringBuffer();

        for (int j = 0; j < stackTraceElement.length; j++) {
            sbMensagem.append(stackTraceElement[j].toString());
            sbMensagem.append("\n");
        }

        return sbMensagem.toString();
    }
}
