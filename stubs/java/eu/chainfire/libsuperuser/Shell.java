// Stand-in for the libsuperuser library's Shell: runs commands with the machine's shell.
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the libsuperuser library's Shell (not on Maven Central), with only the members this
 * tree calls: SU.available(), SU.run(String) and SH.run(String). It runs real commands with the
 * machine's shell: the command lines are written to the standard input of "sh" (or "su") and the
 * standard output is returned line by line, or null when the shell could not be run.
 */
public class Shell {

    private static List<String> run(String shell, String command) {
        try {
            Process process = new ProcessBuilder(shell).redirectErrorStream(false).start();
            try (OutputStream in = process.getOutputStream()) {
                in.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
            }
            List<String> output = new ArrayList<>();
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = out.readLine()) != null) {
                    output.add(line);
                }
            }
            process.waitFor();
            return output;
        } catch (Exception e) {
            return null;
        }
    }

    public static class SH {
        public static List<String> run(String command) {
            return Shell.run("sh", command);
        }
    }

    public static class SU {
        public static List<String> run(String command) {
            return Shell.run("su", command);
        }

        /** True when "su" runs and its "id" says uid 0. */
        public static boolean available() {
            List<String> output = run("id");
            if (output == null) {
                return false;
            }
            for (String line : output) {
                if (line.contains("uid=0")) {
                    return true;
                }
            }
            return false;
        }
    }
}
