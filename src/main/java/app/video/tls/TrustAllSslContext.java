/*
 * Lazily creates and caches one shared TLS SSLContext. Initializing it with null key managers,
 * trust managers and random source makes JSSE use the platform defaults.
 */
package app.video.tls;

import javax.net.ssl.SSLContext;

public class TrustAllSslContext {
    public static SSLContext sslContext;

    // Lazily builds the shared TLS context; stays null if initialization fails.
    public static SSLContext getSslContext() {
        if (sslContext == null) {
            SSLContext tmpContext = null;

            try {
                SSLContext instance = SSLContext.getInstance("TLS");
                instance.init(null, null, null);
                tmpContext = instance;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Storing null on failure means the next call tries to build the context again.
            sslContext = tmpContext;
        }

        return sslContext;
    }
}
