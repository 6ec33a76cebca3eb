/*
 * Runs Main in a separate JVM and checks its process exit status for each command word. This shows
 * that a handler's result becomes the exit code. With no further arguments, every known command
 * must stop at its own missing-arguments result.
 */
package de.zenvilio.magnussoft;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

class MainTest
{
    private static int exitStatus(String... args) throws Exception
    {
        // Four leading slots hold the running JVM's java binary, -cp, the same class path and
        // Main's class name; the arguments follow them.
        String[] command = new String[args.length + 4];
        command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = Main.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // inheritIO shows the child's output in the test log; waitFor returns its exit status.
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    @Test
    void dispatchesOnTheCommandWordAndExitsWithItsResult() throws Exception
    {
        // No arguments at all is an invalid command line, while a first word that no handler knows
        // is an unknown command.
        assertEquals(MaPDFSignResult.Failed_InvalidCommandLine.getValue(), exitStatus());
        assertEquals(MaPDFSignResult.Failed_UnknownCommand.getValue(), exitStatus("sign"));
        // each handler's own result becomes the exit status
        assertEquals(MaPDFSignResult.Failed_MissingArguments.getValue(), exitStatus("test_load"));
        assertEquals(MaPDFSignResult.Failed_MissingArguments.getValue(), exitStatus("check_pkcs12"));
        assertEquals(MaPDFSignResult.Failed_MissingArguments.getValue(), exitStatus("sign_add_pkcs12"));
        assertEquals(MaPDFSignResult.Failed_MissingArguments.getValue(), exitStatus("sign_add_ts"));
        assertEquals(MaPDFSignResult.Failed_MissingArguments.getValue(), exitStatus("sign_info_verify"));
    }
}
