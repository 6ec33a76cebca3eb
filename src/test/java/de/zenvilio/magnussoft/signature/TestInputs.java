/*
 * Shared builders for the signature tests: blank and certified PDFs, RSA keys, X.509 certificates
 * and PKCS#12 keystores under one PIN. They also start a local TSA server from TsaStub with fixed
 * credentials. Two checks of signed files are offered: one through the project's verifier with its
 * output captured, one through pdfsig. Certificate serials come from a counter seeded with the
 * clock, so every certificate made in one run has a distinct serial.
 */
package de.zenvilio.magnussoft.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import de.zenvilio.magnussoft.MaPDFSignResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Assumptions;

import tsa.TsaStub;

/**
 * What the tests make: PDFs, PKCS#12 keystores, the TSA stand-in, and checks of signed PDFs.
 */
final class TestInputs
{
    static final String PIN = "pin123";
    static final String TSA_USER = "alice";
    static final String TSA_PASSWORD = "wonder";

    /**
     * Milliseconds per day as a long, so fromDays * DAY is computed in long; 365 days is about
     * 3.15e10 ms, beyond the int range.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Incremented atomically, so serials stay unique even when tests run in parallel.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    private TestInputs()
    {
    }

    static File pdf(File file) throws IOException
    {
        try (PDDocument doc = new PDDocument())
        {
            // One empty page is enough for a PDF that can be signed.
            doc.addPage(new PDPage());
            doc.save(file);
        }
        return file;
    }

    /**
     * A copy of the PDF, certified with DocMDP permission 1.
     */
    static File certifiedPdf(File in, File out) throws IOException
    {
        try (PDDocument doc = PDDocument.load(in))
        {
            // Records DocMDP permission 1, under which the tests expect both signing and
            // timestamping to be refused.
            MaPDFSigUtils.setMDPPermission(doc, new PDSignature(), 1);
            doc.save(out);
        }
        return out;
    }

    /**
     * The command line: the leading arguments, then the options.
     */
    static String[] args(String[] leading, String... options)
    {
        // Example: leading {a, b} and options {c} give {a, b, c}.
        String[] args = Arrays.copyOf(leading, leading.length + options.length);
        System.arraycopy(options, 0, args, leading.length, options.length);
        return args;
    }

    static KeyPair keyPair() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Valid from fromDays to toDays around now, signed by issuerKey; self-signed without issuer.
     */
    static X509Certificate certificate(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
        int fromDays, int toDays, KeyUsage keyUsage, KeyPurposeId extendedKeyUsage) throws Exception
    {
        // Without an issuer the subject also serves as issuer name, and issuerKey must then be the
        // subject's own private key to give a self-signed certificate.
        X500Name issuerName = issuer != null ? X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()) : new X500Name(subject);
        long now = System.currentTimeMillis();
        // fromDays -1 and toDays 365 give a window from one day ago to one year ahead.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(SERIAL.incrementAndGet()),
            new Date(now + fromDays * DAY), new Date(now + toDays * DAY), new X500Name(subject), key);
        if (keyUsage != null)
            builder.addExtension(Extension.keyUsage, true, keyUsage);
        if (extendedKeyUsage != null)
            builder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(extendedKeyUsage));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    static File keystore(File file, PrivateKey key, X509Certificate... chain) throws Exception
    {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        // Loading with null makes an empty store, which must happen before any entry can be set.
        keystore.load(null, null);
        // The single entry is named "signer", and both the key and the store are protected by PIN;
        // the chain runs from the leaf upward.
        keystore.setKeyEntry("signer", key, PIN.toCharArray(), chain);
        try (OutputStream output = new FileOutputStream(file))
        {
            keystore.store(output, PIN.toCharArray());
        }
        return file;
    }

    /**
     * A keystore with a self-signed certificate.
     */
    static File keystore(File file, int fromDays, int toDays, KeyUsage keyUsage, KeyPurposeId extendedKeyUsage) throws Exception
    {
        KeyPair keys = keyPair();
        return keystore(file, keys.getPrivate(),
            certificate("CN=" + file.getName(), keys.getPublic(), null, keys.getPrivate(), fromDays, toDays, keyUsage, extendedKeyUsage));
    }

    static File keystore(File file) throws Exception
    {
        // The default: valid from yesterday for a year, with no usage extensions.
        return keystore(file, -1, 365, null, null);
    }

    /**
     * The stand-in on a free loopback port, asking for TSA_USER and TSA_PASSWORD.
     */
    static HttpServer tsa() throws Exception
    {
        // Port 0 lets the system choose a free port; url reads that port back from the server's
        // address.
        return TsaStub.start(0, TSA_USER, TSA_PASSWORD);
    }

    static String url(HttpServer tsa)
    {
        return "http://127.0.0.1:" + tsa.getAddress().getPort() + "/";
    }

    /**
     * A loopback URL where nothing listens.
     */
    static String unusedUrl() throws IOException
    {
        // The port is bound only to learn a free number and is closed on return, so nothing
        // listens there unless another process takes it in between.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /**
     * Runs sign_info_verify on the PDF, expects the result and returns what it showed.
     */
    static String verify(File pdf, MaPDFSignResult expected)
    {
        PrintStream standardOut = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        // Everything the verifier prints goes into the buffer; the finally block restores the real
        // stream even when the assertion fails.
        System.setOut(new PrintStream(shown, true));
        try
        {
            assertEquals(expected, MaPDFShowVerifySignature.execCommandLine(new String[] { "sign_info_verify", "-if", pdf.getPath() }));
        }
        finally
        {
            System.setOut(standardOut);
        }
        return shown.toString(StandardCharsets.UTF_8);
    }

    /**
     * poppler's pdfsig, an independent checker, finds that many valid signatures. Skipped where
     * it is not installed (.ci/run installs it).
     */
    static void assertPdfsigValid(File pdf, int signatures) throws Exception
    {
        // Skips the test rather than failing it where pdfsig is not installed.
        Assumptions.assumeTrue(new File("/usr/bin/pdfsig").canExecute(), "pdfsig is not installed");
        // Errors are merged into the report so that they appear in the assertion message.
        Process process = new ProcessBuilder("/usr/bin/pdfsig", pdf.getPath()).redirectErrorStream(true).start();
        String report = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read in full before waiting, so a full pipe cannot stall the process.
        process.waitFor();
        // As with the verifier, pieces minus one count the occurrences of the phrase.
        assertEquals(signatures, report.split("Signature is Valid", -1).length - 1, report);
    }
}
