/*
 * Drives check_pkcs12 of MaPDFKeystoreChecker with keystores from TestInputs, each holding one
 * self-signed RSA key under the shared PIN. Validity windows are set in days around now. Key usage
 * and extended key usage extensions are added only when given, to show which combinations the
 * checker accepts and which result it reports for the others.
 */
package de.zenvilio.magnussoft.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.zenvilio.magnussoft.MaPDFSignResult;

import java.io.File;

import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaPDFKeystoreCheckerTest
{
    @TempDir
    File dir;

    private static MaPDFSignResult check(File keystore, String... options)
    {
        return MaPDFKeystoreChecker.execCommandLine(
            TestInputs.args(new String[] { "check_pkcs12", "-ksf", keystore.getPath(), "-ksp", TestInputs.PIN }, options));
    }

    @Test
    void acceptsAKeystoreThatCanSign() throws Exception
    {
        // A certificate with no usage extensions at all is accepted.
        assertEquals(MaPDFSignResult.Success, check(TestInputs.keystore(new File(dir, "good.p12"))));
        // the signing purposes in key usage and extended key usage
        assertEquals(MaPDFSignResult.Success, check(TestInputs.keystore(new File(dir, "usage.p12"), -1, 365,
            new KeyUsage(KeyUsage.nonRepudiation), KeyPurposeId.id_kp_emailProtection)));
    }

    @Test
    void reportsKeystoreAndValidityFailures() throws Exception
    {
        File good = TestInputs.keystore(new File(dir, "good.p12"));

        assertEquals(MaPDFSignResult.Failed_MissingArguments, MaPDFKeystoreChecker.execCommandLine(new String[] { "check_pkcs12" }));
        assertEquals(MaPDFSignResult.Failed_KeystoreFileNotFound, check(new File(dir, "missing.p12")));
        assertEquals(MaPDFSignResult.Failed_KeystoreFileLoadFailed_Or_KeystoreDataInvalid_Or_WrongOrMissingKeystorePin,
            check(good, "-ksp", "wrong"));
        // Valid from 30 days ago to 1 day ago, so already expired; the next keystore starts
        // tomorrow and runs to day 30, so it is not valid yet.
        assertEquals(MaPDFSignResult.Failed_CertificateExpiredAtSigningTime, check(TestInputs.keystore(new File(dir, "old.p12"), -30, -1, null, null)));
        assertEquals(MaPDFSignResult.Failed_CertificateNotYetValidAtSigningTime, check(TestInputs.keystore(new File(dir, "new.p12"), 1, 30, null, null)));
    }

    @Test
    void reportsWhichUsageIsWrongUnlessIgnored() throws Exception
    {
        File wrongKey = TestInputs.keystore(new File(dir, "key.p12"), -1, 365, new KeyUsage(KeyUsage.keyEncipherment), null);
        File wrongExKey = TestInputs.keystore(new File(dir, "exkey.p12"), -1, 365, null, KeyPurposeId.id_kp_serverAuth);
        File wrongBoth = TestInputs.keystore(new File(dir, "both.p12"), -1, 365, new KeyUsage(KeyUsage.keyEncipherment), KeyPurposeId.id_kp_serverAuth);

        // keyEncipherment alone fails the key usage check and serverAuth alone fails the extended
        // check; each case, and both together, has its own result.
        assertEquals(MaPDFSignResult.Failed_CertificateIsNotForSigning_WrongKey, check(wrongKey));
        assertEquals(MaPDFSignResult.Failed_CertificateIsNotForSigning_WrongExKey, check(wrongExKey));
        assertEquals(MaPDFSignResult.Failed_CertificateIsNotForSigning_WrongKeyAndExKey, check(wrongBoth));
        // -iwcu lets the check pass even when both usages are wrong.
        assertEquals(MaPDFSignResult.Success, check(wrongBoth, "-iwcu"));
    }
}
