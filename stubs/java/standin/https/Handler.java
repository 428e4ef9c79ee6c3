/*
 * TEST SETTING, not app code: the https URL handler the JVM takes when started with
 * -Djava.protocol.handler.pkgs=standin (surefire's argLine). A request to https://<host>/<path>
 * for which the system property standin.https.<host> holds a base URL (e.g. http://localhost:8765)
 * goes to <base>/<path> instead, over plain HTTP: that is how the Dropbox SDK reaches
 * standin.dropbox.DropboxStandIn with no change to the app's code (the SDK pins certificates only
 * on an HttpsURLConnection). Any other https URL is opened by the JDK's own handler (needs
 * --add-exports java.base/sun.net.www.protocol.https=ALL-UNNAMED), else it fails with an IOException.
 */
package standin.https;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return openConnection(u, null);
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
        String base = System.getProperty("standin.https." + u.getHost());
        // Only the path and query of the https URL are appended to the mapped base URL; its port
        // is dropped, where the JDK handler would connect to it.
        URL target = base != null ? new URL(base + u.getFile()) : new URL(null, u.toExternalForm(), jdkHandler(u));
        return proxy == null ? target.openConnection() : target.openConnection(proxy);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }

    private static URLStreamHandler jdkHandler(URL u) throws IOException {
        try {
            return (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                    .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("no https stand-in mapped for " + u.getHost() + " and no JDK https handler: " + e);
        }
    }
}
