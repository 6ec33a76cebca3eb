/*
 * Drives sign_add_ts of MaPDFCreateSignedTimeStamp, with a local TSA server started for each test.
 * The success case checks the new dictionary's type and subfilter and then runs the verifier. The
 * failure case steps through missing arguments, a bad URL, an unreachable TSA, wrong credentials
 * and a certified input, then lists the folder to show that nothing was written.
 */
package de.zenvilio.magnussoft.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import de.zenvilio.magnussoft.MaPDFSignResult;

import java.io.File;
import java.util.Set;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaPDFCreateSignedTimeStampTest
{
    @TempDir
    File dir;

    private File input;
    private HttpServer tsa;

    @BeforeEach
    void makeInputs() throws Exception
    {
        input = TestInputs.pdf(new File(dir, "in.pdf"));
        tsa = TestInputs.tsa();
    }

    @AfterEach
    void stopTsa()
    {
        tsa.stop(0);
    }

    /**
     * Every option is always passed, so a case varies only the files, the URL and the password.
     */
    private static MaPDFSignResult stamp(File in, File out, String tsaUrl, String password)
    {
        return MaPDFCreateSignedTimeStamp.execCommandLine(new String[] { "sign_add_ts", "-if", in.getPath(), "-of", out.getPath(),
            "-tsa", tsaUrl, "-tsau", TestInputs.TSA_USER, "-tsap", password });
    }

    @Test
    void addsADocumentTimestampOverTheDocument() throws Exception
    {
        File stamped = new File(dir, "stamped.pdf");
        assertEquals(MaPDFSignResult.Success, stamp(input, stamped, TestInputs.url(tsa), TestInputs.TSA_PASSWORD));

        try (PDDocument doc = PDDocument.load(stamped))
        {
            PDSignature signature = doc.getLastSignatureDictionary();
            // A document timestamp's dictionary has /Type /DocTimeStamp, and its subfilter marks
            // the contents as a bare RFC 3161 token.
            assertEquals(COSName.DOC_TIME_STAMP, signature.getCOSObject().getCOSName(COSName.TYPE));
            assertEquals("ETSI.RFC3161", signature.getSubFilter());
        }
        TestInputs.verify(stamped, MaPDFSignResult.Success);
    }

    @Test
    void reportsWhyNoTimestampWasAdded() throws Exception
    {
        File certified = TestInputs.certifiedPdf(input, new File(dir, "certified.pdf"));

        // Only the input is given: no output, no URL, no credentials.
        assertEquals(MaPDFSignResult.Failed_MissingArguments, MaPDFCreateSignedTimeStamp.execCommandLine(new String[] { "sign_add_ts", "-if", input.getPath() }));
        assertEquals(MaPDFSignResult.Failed_InvalidTimeStampURL, stamp(input, new File(dir, "a.pdf"), "foo://x", TestInputs.TSA_PASSWORD));
        assertEquals(MaPDFSignResult.Failed_TSAOpenConnectionFailed, stamp(input, new File(dir, "b.pdf"), TestInputs.unusedUrl(), TestInputs.TSA_PASSWORD));
        // With a wrong password the server refuses, which is reported as a failed read of the
        // response, not as a failed connection.
        assertEquals(MaPDFSignResult.Failed_TSAReadResponseFailed, stamp(input, new File(dir, "c.pdf"), TestInputs.url(tsa), "wrong"));
        // Permission 1 on the certified input forbids even a timestamp.
        assertEquals(MaPDFSignResult.Failed_NotPermittedDueToDocMDP, stamp(certified, new File(dir, "d.pdf"), TestInputs.url(tsa), TestInputs.TSA_PASSWORD));
        // no unsigned output is left behind
        assertEquals(Set.of("in.pdf", "certified.pdf"), Set.of(dir.list()));
    }
}
