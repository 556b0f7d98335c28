package app.video.tls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.net.ssl.SSLContext;

import org.junit.Test;

public class TrustAllSslContextTest {

    @Test
    public void buildsOneTlsContextAndReturnsItAgain() {
        SSLContext context = TrustAllSslContext.getSslContext();

        assertNotNull(context);
        assertEquals("TLS", context.getProtocol());
        assertNotNull(context.getSocketFactory());
        // Built once; every later call returns the same instance.
        assertSame(context, TrustAllSslContext.getSslContext());
    }
}
