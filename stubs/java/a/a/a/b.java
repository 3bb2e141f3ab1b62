// Stand-in for the root-shell library that RootShell calls as a.a.a.b.a: on the stand-in phone
// (this machine, as root) the given shell, the machine's su, is the root shell.
package a.a.a;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class b {
    /**
     * Starts shell, writes each command and then exit to its input, and returns every line it
     * printed, in order, with its error output too when wantStderr. environment holds extra
     * NAME=value pairs, or is null. Never null: a shell that cannot start gives no lines.
     */
    public static List<String> a(String shell, String[] commands, String[] environment, boolean wantStderr) {
        List<String> lines = new ArrayList<String>();
        try {
            ProcessBuilder builder = new ProcessBuilder(shell);
            if (wantStderr) {
                builder.redirectErrorStream(true);
            } else {
                builder.redirectError(ProcessBuilder.Redirect.DISCARD);
            }
            if (environment != null) {
                for (String pair : environment) {
                    int equals = pair.indexOf('=');
                    builder.environment().put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
            Process process = builder.start();
            Writer input = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
            for (String command : commands) {
                input.write(command + "\n");
            }
            input.write("exit\n");
            input.close();
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            while ((line = output.readLine()) != null) {
                lines.add(line);
            }
            output.close();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lines;
    }
}
