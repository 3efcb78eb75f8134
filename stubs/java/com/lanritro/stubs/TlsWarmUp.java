package com.lanritro.stubs;

import java.nio.ByteBuffer;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Part of reaching the stub server: loads the JDK's own TLS classes with a client hello before
 * Robolectric puts Conscrypt first, since they fail for the rest of the JVM when loaded after it.
 */
public class TlsWarmUp extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        SSLEngine engine = SSLContext.getDefault().createSSLEngine("localhost", 443);
        engine.setUseClientMode(true);
        engine.wrap(ByteBuffer.allocate(0), ByteBuffer.allocate(engine.getSession().getPacketBufferSize()));
    }
}
