/*
 * Stand-in for an RFC 3161 time-stamping server, for tests and local tries only, since no real TSA
 * can be reached here. It listens on 127.0.0.1 and answers each request with a real token made by
 * BouncyCastle over the request's hash and nonce, signed with an RSA key and a self-signed
 * certificate (critical extended key usage timeStamping), both made when it starts.
 *
 * Start: java -cp target/Security-1.0.jar stubs/tsa/TsaStub.java PORT [USERNAME PASSWORD]
 * With USERNAME and PASSWORD, other Basic credentials are answered with 401.
 */
package tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TsaStub
{
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * Starts the server on 127.0.0.1; port 0 takes a free one. A null username accepts anyone.
     */
    public static HttpServer start(int port, String username, String password) throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();

        Date now = new Date();
        X500Name name = new X500Name("CN=TSA stand-in");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()),
            new Date(now.getTime() - DAY), new Date(now.getTime() + 365 * DAY), name, keyPair.getPublic());
        builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
        X509CertificateHolder cert = builder.build(signer);

        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
            new JcaSignerInfoGeneratorBuilder(digests).build(signer, cert),
            digests.get(new AlgorithmIdentifier(TSPAlgorithms.SHA256)),
            new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
        tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
        TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);

        String expected = username == null ? null :
            "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        AtomicLong serial = new AtomicLong();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try
            {
                if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization")))
                {
                    // The 401 here has no WWW-Authenticate header, which HTTP requires on a 401,
                    // so a client that waits for a challenge before it sends credentials never
                    // retries.
                    answer(exchange, 401, new byte[0]);
                    return;
                }
                TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
                byte[] response = responses.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
                exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
                answer(exchange, 200, response);
            }
            catch (Exception e)
            {
                // A body that does not parse as a request gets a bare 400 with no body. RFC 3161
                // has the server report this in a TimeStampResp with badDataFormat. An unaccepted
                // hash algorithm still gets a rejection reply with 200, because the BouncyCastle
                // generator returns that reply instead of throwing.
                answer(exchange, 400, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream output = exchange.getResponseBody())
        {
            output.write(body);
        }
    }

    public static void main(String[] args) throws Exception
    {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null, args.length > 2 ? args[2] : null);
        System.out.println("TSA stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
