/*
 * Serves as the program entry point: it matches the first argument exactly against each tool's
 * command constant, runs that tool's command-line handler with the full argument array, and exits
 * with the numeric code of the returned result.
 */
package de.zenvilio.magnussoft;

import de.zenvilio.magnussoft.signature.MaPDFCreateSignature;
import de.zenvilio.magnussoft.signature.MaPDFCreateSignedTimeStamp;
import de.zenvilio.magnussoft.signature.MaPDFKeystoreChecker;
import de.zenvilio.magnussoft.signature.MaPDFShowVerifySignature;
import de.zenvilio.magnussoft.signature.MaPDFTestLoader;

public class Main {

    public static void main(String[] args) {
        int exitCode = MaPDFSignResult.Success.getValue();
        // An empty argument list yields exit code 2, and an unmatched first argument yields 4, for
        // example a command given in different letter case.
        if (args.length <= 0) {
            exitCode = MaPDFSignResult.Failed_InvalidCommandLine.getValue();
        } else if (args[0].equals(MaPDFTestLoader.command)) {
            exitCode = MaPDFTestLoader.execCommandLine(args).getValue();
        } else if (args[0].equals(MaPDFKeystoreChecker.command)) {
            exitCode = MaPDFKeystoreChecker.execCommandLine(args).getValue();
        } else if (args[0].equals(MaPDFCreateSignature.command)) {
            exitCode = MaPDFCreateSignature.execCommandLine(args).getValue();
        } else if (args[0].equals(MaPDFCreateSignedTimeStamp.command)) {
            exitCode = MaPDFCreateSignedTimeStamp.execCommandLine(args).getValue();
        } else if (args[0].equals(MaPDFShowVerifySignature.command)) {
            exitCode = MaPDFShowVerifySignature.execCommandLine(args).getValue();
        } else {
            exitCode = MaPDFSignResult.Failed_UnknownCommand.getValue();
        }

        System.exit(exitCode);
    }
}
