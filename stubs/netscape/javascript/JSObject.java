/*
 * Stand-in for the browser plug-in's netscape.javascript.JSObject, which this machine lacks
 * (JDK 17's own has no getWindow). The page that hosts the applet is its AppletContext: the
 * page stand-in (plugin.Pagina) is both, so getWindow hands it back.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

    public static JSObject getWindow(Applet applet) {
        return (JSObject) applet.getAppletContext();
    }

    /** Calls the page's JavaScript function name with args and returns its answer. */
    public abstract Object call(String name, Object[] args);
}
