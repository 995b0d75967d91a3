package launch;

import java.io.File;
import java.nio.file.Files;

/**
 * Packed by LauncherIT as data/My_Little_Investigations.jar: records its arguments and working
 * folder, then prints the text of print.txt when that file is there, and that of printerr.txt
 * to standard error.
 */
public class FakeGame {
    public static void main(String[] args) throws Exception {
        Files.writeString(new File("args.txt").toPath(), String.join(" ", args) + "\n" + new File("").getAbsolutePath());
        File print = new File("print.txt");
        if (print.exists()) {
            System.out.println(Files.readString(print.toPath()));
        }
        File printErr = new File("printerr.txt");
        if (printErr.exists()) {
            System.err.println(Files.readString(printErr.toPath()));
        }
    }
}
