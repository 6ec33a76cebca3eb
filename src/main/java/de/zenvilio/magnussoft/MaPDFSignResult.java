/*
 * Enumerates every result of the command-line tools, success and each failure cause, with a fixed
 * integer per constant. Main passes that integer to System.exit, so these numbers are the process
 * exit codes.
 */
package de.zenvilio.magnussoft;

public enum MaPDFSignResult {

    /**
     * Only Success carries zero, so callers can treat any nonzero exit code as a failure; the
     * failure codes run consecutively from 1 to 63.
     */
    Success(0),
    Failed_UnknownError(1),
    Failed_InvalidCommandLine(2),
    Failed_MissingArguments(3),
    Failed_UnknownCommand(4),

    Failed_InputFileNotFound(5),
    Failed_InputFileLoadFailed(6),
    Failed_InputFileAccessDenied(7),
    Failed_InvalidOrRequiredInputFilePassword(8),

    Failed_OutputFileAlreadyExists(9),
    Failed_OutputFileNotCreated(10),
    Failed_OutputFileAccessDenied(11),

    Failed_NotPermittedDueToDocMDP(12),

    Failed_SigningIOError(13),

    Failed_KeystoreFileNotFound(14),
    Failed_KeystoreFileAccessDenied(15),
    Failed_InternError_NoKeystoreImplProvider(16),
    /**
     * One code covers several causes because KeyStore.load reports an unreadable file, corrupt
     * data and a wrong or missing pin all as IOException, and MaPDFCreateSignature maps that
     * exception here.
     */
    Failed_KeystoreFileLoadFailed_Or_KeystoreDataInvalid_Or_WrongOrMissingKeystorePin(17),
    Failed_NoKeystoreIntegrityCheckAlgorithm(18),
    Failed_CouldNotLoadAKeystoreCertificate(19),
    Failed_KeystoreNotLoaded(20),
    Failed_NoKeystoreKeyRecoverAlgorithm(21),
    Failed_WrongKeystorePin(22),
    Failed_CertificateExpiredAtSigningTime(23),
    Failed_CertificateNotYetValidAtSigningTime(24),
    Failed_CertificateParseError(25),
    Failed_NoCertificateFound(26),
    Failed_InvalidTimeStampURL(27),
    Failed_NoTimeStampHashAlgorithm(28),
    Failed_NoHashAlgorithm(29),
    Failed_ToAddBouncyCastleSecurityProvider(30),
    Failed_ToGetSignedContent(31),
    Failed_ToInitSignedData(32),
    Failed_NoCertificatesInSignature(33),
    Failed_NoSignersInSignature(34),
    Failed_SignerDoesNotMatchAnyCertificates(35),
    Failed_ToCreateX509CertificateFromSigner(36),
    Failed_ToExtractTimeStamp(37),
    Failed_ToValidateTimeStamp(38),
    Failed_ToVerifyTimeStampCertificateChain(39),
    Failed_ToCheckCertificateUsage(40),
    Failed_ToCheckTimeStampCertificateUsage(41),
    Failed_ToCreateX509CertificateFromTimeStamp(42),
    Failed_ToCheckCertificateSelfSigned(43),
    Failed_ToVerifySignature(44),
    Failed_ToVerifySignatureCertificateChain(45),
    Failed_ToVerifySignatureCertificateChainNoSignDate(46),
    Failed_NoX509ImplProvider(47),
    Failed_X509CertificateParseError(48),
    Failed_ToCreateTimeStampFromSignedData(49),
    Failed_MissingCertStringInSignatureDictionary(50),
    Failed_UnknownSignatureType(51),
    Failed_MissingSignatureType(52),
    Failed_MissingSignatureDictionary(53),
    Failed_InvalidSignatureByteRange(54),
    Failed_ToCheckSignatureByteRange(55),
    /**
     * These three codes split by which usage check failed: key usage only, extended key usage
     * only, or both.
     */
    Failed_CertificateIsNotForSigning_WrongKey(56),
    Failed_CertificateIsNotForSigning_WrongExKey(57),
    Failed_CertificateIsNotForSigning_WrongKeyAndExKey(58),
    Failed_TSAOpenConnectionFailed(59),
    Failed_TSASendRequestFailed(60),
    Failed_TSAReadResponseFailed(61),
    Failed_TSAValidateTimeStampResponseFailed(62),
    Failed_TSAResponseHasNoTimeStampToken(63);

    /**
     * The code is stored explicitly rather than taken from ordinal(), so reordering or inserting
     * constants leaves existing exit codes unchanged as long as each keeps its number.
     */
    private final int value;

    MaPDFSignResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
