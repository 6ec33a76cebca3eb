/*
 * Drives the sign_add_pkcs12 command of MaPDFCreateSignature in a temporary folder. Each test gets
 * a fresh one-page PDF, a self-signed keystore and a local TSA server that is stopped afterwards.
 * Signed output is checked by reading its signature dictionary, by running
 * MaPDFShowVerifySignature through TestInputs.verify, and by pdfsig where it is installed. Failure
 * tests compare the returned MaPDFSignResult, then list the folder to show that no output file was
 * written.
 */
package de.zenvilio.magnussoft.signature;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import de.zenvilio.magnussoft.MaPDFSignResult;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaPDFCreateSignatureTest
{
    @TempDir
    File dir;

    private File input;
    private File keystore;
    private HttpServer tsa;

    @BeforeEach
    void makeInputs() throws Exception
    {
        // The upper-case extension matters: the default output name below comes out as
        // Report_signed.pdf with a lower-case extension.
        input = TestInputs.pdf(new File(dir, "Report.PDF"));
        keystore = TestInputs.keystore(new File(dir, "signer.p12"));
        tsa = TestInputs.tsa();
    }

    @AfterEach
    void stopTsa()
    {
        tsa.stop(0);
    }

    /**
     * Shared options come first and the test's own options follow, so a repeated option such as a
     * wrong -ksp comes after the correct one.
     */
    private MaPDFSignResult sign(File in, String... options)
    {
        return MaPDFCreateSignature.execCommandLine(TestInputs.args(
            new String[] { "sign_add_pkcs12", "-if", in.getPath(), "-ksf", keystore.getPath(), "-ksp", TestInputs.PIN }, options));
    }

    @Test
    void signsIncrementallyBesideTheInputAndCanSignAgain() throws Exception
    {
        assertEquals(MaPDFSignResult.Success, sign(input, "-sn", "Jane", "-sl", "Berlin", "-sr", "Approved", "-sc", "jane@example.org"));
        File signed = new File(dir, "Report_signed.pdf");
        try (PDDocument doc = PDDocument.load(signed))
        {
            PDSignature signature = doc.getLastSignatureDictionary();
            assertEquals("adbe.pkcs7.detached", signature.getSubFilter());
            assertEquals("Jane|Berlin|Approved|jane@example.org",
                signature.getName() + "|" + signature.getLocation() + "|" + signature.getReason() + "|" + signature.getContactInfo());
            // Signing here leaves DocMDP permission 2, which still allows a further signature, as
            // the second signing below shows.
            assertEquals(2, MaPDFSigUtils.getMDPPermission(doc));
        }
        // the input is unchanged at the start of the incremental update
        byte[] original = Files.readAllBytes(input.toPath());
        // An incremental update only appends, so the first original.length bytes of the output
        // must equal the input.
        assertArrayEquals(original, Arrays.copyOf(Files.readAllBytes(signed.toPath()), original.length));

        // the next default name, and a second signature on the signed output
        assertEquals(MaPDFSignResult.Success, sign(input));
        assertTrue(new File(dir, "Report_signed1.pdf").exists());
        File twice = new File(dir, "twice.pdf");
        assertEquals(MaPDFSignResult.Success, sign(signed, "-of", twice.getPath()));

        TestInputs.verify(twice, MaPDFSignResult.Success);
        // Both signatures must be valid, so the first still verifies after the second update.
        TestInputs.assertPdfsigValid(twice, 2);
    }

    @Test
    void externalSigningGivesAnEquallyValidSignature() throws Exception
    {
        File signed = new File(dir, "external.pdf");
        // -ex selects external signing; its output must pass the same checks as the normal path.
        assertEquals(MaPDFSignResult.Success, sign(input, "-ex", "-of", signed.getPath()));

        TestInputs.verify(signed, MaPDFSignResult.Success);
        TestInputs.assertPdfsigValid(signed, 1);
    }

    @Test
    void addsTheSignatureTimestampFromTheTsa() throws Exception
    {
        File signed = new File(dir, "stamped.pdf");
        assertEquals(MaPDFSignResult.Success, sign(input, "-of", signed.getPath(),
            "-tsa", TestInputs.url(tsa), "-tsau", TestInputs.TSA_USER, "-tsap", TestInputs.TSA_PASSWORD));

        // The verifier's report names the timestamp certificate, which shows that the token is
        // embedded in the signature.
        assertTrue(TestInputs.verify(signed, MaPDFSignResult.Success).contains("Timestamp certificate: CN=TSA stand-in"));
        TestInputs.assertPdfsigValid(signed, 1);
    }

    @Test
    void reportsTsaFailures() throws Exception
    {
        // An unknown URL scheme fails before any connection; a port where nothing listens gives a
        // connect failure; a wrong TSA password makes the server refuse, which shows up as a read
        // failure.
        assertEquals(MaPDFSignResult.Failed_InvalidTimeStampURL, sign(input, "-tsa", "foo://x"));
        // Each case names its own output so that a leftover file could not turn the next case into
        // OutputFileAlreadyExists.
        assertEquals(MaPDFSignResult.Failed_TSAOpenConnectionFailed, sign(input, "-of", new File(dir, "a.pdf").getPath(), "-tsa", TestInputs.unusedUrl()));
        assertEquals(MaPDFSignResult.Failed_TSAReadResponseFailed, sign(input, "-of", new File(dir, "b.pdf").getPath(),
            "-tsa", TestInputs.url(tsa), "-tsau", TestInputs.TSA_USER, "-tsap", "wrong"));
        // no unsigned output is left behind
        assertEquals(Set.of("Report.PDF", "signer.p12"), Set.of(dir.list()));
    }

    @Test
    void refusesWhatItMayNotWrite() throws Exception
    {
        File certified = TestInputs.certifiedPdf(input, new File(dir, "certified.pdf"));
        File existing = TestInputs.pdf(new File(dir, "existing.pdf"));

        // Permission 1 of the certified input forbids any change, including a new signature.
        assertEquals(MaPDFSignResult.Failed_NotPermittedDueToDocMDP, sign(certified));
        assertEquals(MaPDFSignResult.Failed_OutputFileAlreadyExists, sign(input, "-of", existing.getPath()));
        assertEquals(MaPDFSignResult.Failed_MissingArguments, MaPDFCreateSignature.execCommandLine(new String[] { "sign_add_pkcs12", "-if", input.getPath() }));
        assertEquals(MaPDFSignResult.Failed_KeystoreFileLoadFailed_Or_KeystoreDataInvalid_Or_WrongOrMissingKeystorePin, sign(input, "-ksp", "wrong"));
        // A keystore is not a PDF, so loading it as the input fails.
        assertEquals(MaPDFSignResult.Failed_InputFileLoadFailed, sign(keystore));
        // None of the refused runs wrote a file; only the inputs made above remain.
        assertEquals(Set.of("Report.PDF", "signer.p12", "certified.pdf", "existing.pdf"), Set.of(dir.list()));
    }
}
