/*
 * Creates a rule from a class name given at run time, loaded through this class's loader and
 * required to implement RegraInterface. Loading, access and instantiation failures map to code
 * 355. Anything else, including a class of the wrong type or a constructor that throws, maps to
 * 300.
 */
package br.gov.obletor.cns.regras;

import br.gov.obletor.cns.exceptions.CNSAppletException;

public class RegraFactory {

    private String msgErro;

    public RegraInterface getRegra(String classe) throws CNSAppletException {

        try {
            // The type is checked before the class is initialized or constructed.
            return Class.forName(classe, false, RegraFactory.class.getClassLoader()).asSubclass(RegraInterface.class).newInstance();

        } catch (java.lang.InstantiationException ex) {
            throw new CNSAppletException("355", ex);
        } catch (IllegalAccessException ex) {
            throw new CNSAppletException("355", ex);
        } catch (ClassNotFoundException ex) {
            throw new CNSAppletException("355", ex);
        } catch (Exception ex) {
            throw new CNSAppletException("300", ex);

        }
    }

    public String getMsgErro() {
        return this.msgErro;
    }

    private void setMsgErro(String msg) {
        this.msgErro = msg;
    }
}
