/*
 * Tests MaPDFShowVerifySignature (sign_info_verify) through TestInputs.verify, which captures what
 * it prints. Inputs come from the project's own signing and timestamp commands, and for the SHA-1
 * subfilters from signWith, which drives PDFBox directly with a callback that builds the signature
 * contents. Several checks count or order lines such as "Verified: yes" and "Covers whole
 * document", so they depend on the verifier's output wording.
 */
package de.zenvilio.magnussoft.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import de.zenvilio.magnussoft.MaPDFSignResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collections;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaPDFShowVerifySignatureTest
{
    @TempDir
    File dir;

    /**
     * The output file is always named explicitly.
     */
    private static MaPDFSignResult sign(File in, File out, File keystore)
    {
        return MaPDFCreateSignature.execCommandLine(new String[] { "sign_add_pkcs12", "-if", in.getPath(), "-of", out.getPath(),
            "-ksf", keystore.getPath(), "-ksp", TestInputs.PIN });
    }

    /**
     * Lets a lambda that throws checked exceptions act as the signer; signWith wraps any of them
     * in an IOException, the only checked exception PDFBox's callback allows.
     */
    private interface Signer
    {
        byte[] sign(byte[] content) throws Exception;
    }

    /**
     * A signature of the given subfilter, made with PDFBox and the signer.
     */
    private static File signWith(File in, File out, String subFilter, X509Certificate cert, Signer signer) throws Exception
    {
        try (PDDocument doc = PDDocument.load(in); FileOutputStream output = new FileOutputStream(out))
        {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(COSName.getPDFName(subFilter));
            signature.setSignDate(Calendar.getInstance());
            // Only the x509 case puts the certificate in the /Cert entry; the PKCS#7 case carries
            // it inside the CMS instead.
            if (cert != null)
                signature.getCOSObject().setItem(COSName.CERT, new COSString(cert.getEncoded()));
            // PDFBox passes the signed byte ranges, which leave out the Contents placeholder, and
            // writes the returned bytes into Contents.
            doc.addSignature(signature, content -> {
                try
                {
                    return signer.sign(IOUtils.toByteArray(content));
                }
                catch (Exception e)
                {
                    throw new IOException(e);
                }
            });
            // The incremental save runs the callback and appends the signature after the original
            // bytes.
            doc.saveIncremental(output);
        }
        return out;
    }

    @Test
    void verifiesTwoSignaturesAndADocumentTimestamp() throws Exception
    {
        File keystore = TestInputs.keystore(new File(dir, "signer.p12"));
        File once = new File(dir, "once.pdf");
        File twice = new File(dir, "twice.pdf");
        File stamped = new File(dir, "stamped.pdf");
        assertEquals(MaPDFSignResult.Success, sign(TestInputs.pdf(new File(dir, "in.pdf")), once, keystore));
        // A second signature over the signed file, then a document timestamp over that, leave
        // three signatures in the stamped file.
        assertEquals(MaPDFSignResult.Success, sign(once, twice, keystore));
        HttpServer tsa = TestInputs.tsa();
        try
        {
            assertEquals(MaPDFSignResult.Success, MaPDFCreateSignedTimeStamp.execCommandLine(new String[] { "sign_add_ts", "-if", twice.getPath(),
                "-of", stamped.getPath(), "-tsa", TestInputs.url(tsa), "-tsau", TestInputs.TSA_USER, "-tsap", TestInputs.TSA_PASSWORD }));
        }
        finally
        {
            // The server is stopped even when stamping fails.
            tsa.stop(0);
        }

        String shown = TestInputs.verify(stamped, MaPDFSignResult.Success);
        // Three occurrences of the phrase split the text into four pieces, so the count is 3; the
        // limit -1 keeps a trailing empty piece when the text ends with the phrase.
        assertEquals(3, shown.split("Verified: yes", -1).length - 1, shown);
        // The order matters: each later update follows the first two signatures, so they cover
        // only part of the file, and only the last one, the timestamp, spans it all.
        assertTrue(shown.matches("(?s).*Covers whole document: false.*Covers whole document: false.*Covers whole document: true.*"), shown);
    }

    @Test
    void reportsAChangedUnsignedOrMissingInput() throws Exception
    {
        File in = TestInputs.pdf(new File(dir, "in.pdf"));
        File signed = new File(dir, "signed.pdf");
        assertEquals(MaPDFSignResult.Success, sign(in, signed, TestInputs.keystore(new File(dir, "signer.p12"))));
        byte[] bytes = Files.readAllBytes(signed.toPath());
        // ISO-8859-1 maps each byte to one char, so the string index is also the byte index.
        int index = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("/MediaBox");
        // Changing "/MediaBox" to "/mediaBox" keeps the length, and so every offset, but alters
        // signed bytes, which must make verification fail.
        bytes[index + 1] = 'm';
        File changed = new File(dir, "changed.pdf");
        Files.write(changed.toPath(), bytes);

        TestInputs.verify(changed, MaPDFSignResult.Failed_ToVerifySignature);
        // The unsigned input has no signature dictionary at all.
        TestInputs.verify(in, MaPDFSignResult.Failed_MissingSignatureDictionary);
        assertEquals(MaPDFSignResult.Failed_MissingArguments, MaPDFShowVerifySignature.execCommandLine(new String[] { "sign_info_verify" }));
    }

    @Test
    void verifiesTheSha1Subfilters() throws Exception
    {
        KeyPair keys = TestInputs.keyPair();
        // Self-signed, valid from yesterday for a year, and without usage extensions.
        X509Certificate cert = TestInputs.certificate("CN=SHA-1 signer", keys.getPublic(), null, keys.getPrivate(), -1, 365, null, null);
        File in = TestInputs.pdf(new File(dir, "in.pdf"));

        // For adbe.pkcs7.sha1 the CMS signs the SHA-1 digest of the ranges, embedded as its
        // content because of the true flag, not the ranges themselves.
        File pkcs7 = signWith(in, new File(dir, "pkcs7.pdf"), "adbe.pkcs7.sha1", null, content -> {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA1withRSA", keys.getPrivate(), cert));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(content);
            return generator.generate(new CMSProcessableByteArray(digest), true).getEncoded();
        });
        // For adbe.x509.rsa_sha1 the contents are a raw RSA signature wrapped as a DER OCTET
        // STRING, and the certificate travels in /Cert.
        File x509 = signWith(in, new File(dir, "x509.pdf"), "adbe.x509.rsa_sha1", cert, content -> {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(keys.getPrivate());
            signature.update(content);
            return new DEROctetString(signature.sign()).getEncoded();
        });

        TestInputs.verify(pkcs7, MaPDFSignResult.Success);
        TestInputs.verify(x509, MaPDFSignResult.Success);
    }

    @Test
    void buildsTheChainOfACertificateThatIsNotSelfSigned() throws Exception
    {
        KeyPair caKeys = TestInputs.keyPair();
        // The CA is valid from 10 days ago for about ten years and is self-signed.
        X509Certificate ca = TestInputs.certificate("CN=Test CA", caKeys.getPublic(), null, caKeys.getPrivate(), -10, 3650, null, null);
        KeyPair keys = TestInputs.keyPair();
        // Its issuer name comes from the CA's subject, and it is signed with the CA's key.
        X509Certificate signer = TestInputs.certificate("CN=Issued signer", keys.getPublic(), ca, caKeys.getPrivate(), -1, 365, null, null);
        File in = TestInputs.pdf(new File(dir, "in.pdf"));
        File withCa = new File(dir, "with-ca.pdf");
        File withoutCa = new File(dir, "without-ca.pdf");

        // The key entry's chain lists the signer first, then the CA.
        assertEquals(MaPDFSignResult.Success, sign(in, withCa, TestInputs.keystore(new File(dir, "chain.p12"), keys.getPrivate(), signer, ca)));
        assertEquals(MaPDFSignResult.Success, sign(in, withoutCa, TestInputs.keystore(new File(dir, "leaf.p12"), keys.getPrivate(), signer)));

        assertTrue(TestInputs.verify(withCa, MaPDFSignResult.Success).contains("Self-signed: false"));
        // Without the CA in the keystore, the verifier cannot build a chain for a certificate that
        // is not self-signed.
        TestInputs.verify(withoutCa, MaPDFSignResult.Failed_ToVerifySignatureCertificateChain);
    }
}
