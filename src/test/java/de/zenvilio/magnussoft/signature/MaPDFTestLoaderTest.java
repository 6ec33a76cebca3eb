/*
 * Drives test_load of MaPDFTestLoader with the short or long input option and an optional
 * password. The encrypted input is made by protecting a plain PDF with the user password "user",
 * the owner password "owner" and default permissions. The second test covers each reason a load
 * can fail before the file is read as a PDF.
 */
package de.zenvilio.magnussoft.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.zenvilio.magnussoft.MaPDFSignResult;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaPDFTestLoaderTest
{
    @TempDir
    File dir;

    private static MaPDFSignResult load(String... options)
    {
        return MaPDFTestLoader.execCommandLine(TestInputs.args(new String[] { "test_load" }, options));
    }

    @Test
    void loadsPlainAndEncryptedPdfs() throws Exception
    {
        File plain = TestInputs.pdf(new File(dir, "plain.pdf"));
        File encrypted = new File(dir, "encrypted.pdf");
        try (PDDocument doc = PDDocument.load(plain))
        {
            doc.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
            doc.save(encrypted);
        }

        assertEquals(MaPDFSignResult.Success, load("-if", plain.getPath()));
        // The long option name works like -if, and the user password opens the encrypted file.
        assertEquals(MaPDFSignResult.Success, load("--input-file", encrypted.getPath(), "-ip", "user"));
        // A missing password and a wrong one both give the same result.
        assertEquals(MaPDFSignResult.Failed_InvalidOrRequiredInputFilePassword, load("-if", encrypted.getPath()));
        assertEquals(MaPDFSignResult.Failed_InvalidOrRequiredInputFilePassword, load("-if", encrypted.getPath(), "-ip", "wrong"));
    }

    @Test
    void reportsWhyAFileDoesNotLoad() throws Exception
    {
        File text = new File(dir, "text.pdf");
        Files.writeString(text.toPath(), "no pdf");

        assertEquals(MaPDFSignResult.Failed_MissingArguments, load());
        // -if with no value is a command line error, unlike no options at all, which counts as
        // missing arguments.
        assertEquals(MaPDFSignResult.Failed_InvalidCommandLine, load("-if"));
        assertEquals(MaPDFSignResult.Failed_InputFileNotFound, load("-if", new File(dir, "missing.pdf").getPath()));
        // The file exists but its bytes are not a PDF.
        assertEquals(MaPDFSignResult.Failed_InputFileLoadFailed, load("-if", text.getPath()));
    }
}
