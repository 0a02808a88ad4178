// Stand-in for the host platform's shell helper: runs the command with bash.
package org.fenlario.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ShellUtils {
    public static ShellResult runAndReturn(String command) {
        File out = null;
        File err = null;
        try {
            out = File.createTempFile("shell-out-", ".txt");
            err = File.createTempFile("shell-err-", ".txt");
            int code = new ProcessBuilder("bash", "-c", command)
                    .redirectOutput(out).redirectError(err).start().waitFor();
            return new ShellResult(code, new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8),
                    new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return new ShellResult(-1, "", e.toString());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new ShellResult(-1, "", e.toString());
        } finally {
            if (out != null) {
                out.delete();
            }
            if (err != null) {
                err.delete();
            }
        }
    }
}
