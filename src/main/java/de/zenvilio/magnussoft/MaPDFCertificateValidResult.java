/*
 * Lists the outcomes of checking a certificate's validity against a signing time, each with a
 * fixed integer code.
 */
package de.zenvilio.magnussoft;

public enum MaPDFCertificateValidResult {
    ValidAtSigningTime(0),
    ExpiredAtSigningTime(1),
    NotYetValidAtSigningTime(2),
    InvalidNoSigningTime(3);

    private final int value;

    MaPDFCertificateValidResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
