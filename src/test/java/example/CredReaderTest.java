/*
 * Checks CredReader's output from the bundled credentials.json in two ways. It runs `main` in
 * process with System.out redirected to a buffer and compares all nine printed lines. It also
 * launches a child JVM whose classpath starts with a folder containing a space, holding a copy of
 * that file, and checks the first line printed.
 */
package example;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CredReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsTheThreeSectionsOfTheClasspathCredentials() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush pushes each println into the buffer, and the finally block restores the real
        // stdout even if `main` throws.
        System.setOut(new PrintStream(out, true));
        try {
            CredReader.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // Splitting on `\R` accepts any line separator, so the comparison holds for both `\n` and
        // `\r\n` output.
        assertEquals(Arrays.asList(
                "aws region: US-WEST-2",
                "aws accesskey: YOUR_AWS_ACCESS_KEY",
                "aws secretkey: YOUR_AWS_SECRET_KEY",
                "ceph endpoint: http://ceph.example.com:7480",
                "ceph accesskey: YOUR_CEPH_ACCESS_KEY",
                "ceph secretkey: YOUR_CEPH_SECRET_KEY",
                "ecs endpoint: http://ecs.example.com:9020",
                "ecs accesskey: YOUR_ECS_ACCESS_KEY",
                "ecs secretkey: YOUR_ECS_SECRET_KEY"),
                Arrays.asList(out.toString(StandardCharsets.UTF_8).split("\\R")));
    }

    @Test
    public void readsCredentialsFromAClasspathFolderWithASpaceInItsPath() throws Exception {
        File dir = tmp.newFolder("with space");
        // `toURI` turns the resource URL into a path with any escaped characters decoded, so the
        // copy works from any location.
        Files.copy(Paths.get(CredReader.class.getClassLoader().getResource("credentials.json")
                .toURI()), new File(dir, "credentials.json").toPath());
        // The spaced folder comes before the test classpath, so the child's class loader finds
        // that copy of credentials.json first.
        Process reader = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                dir + File.pathSeparator + System.getProperty("java.class.path"),
                CredReader.class.getName()).redirectErrorStream(true).start();
        String out = new String(reader.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // `readAllBytes` returns only after the child closes its output, and only the first line
        // is compared.
        assertEquals("aws region: US-WEST-2", out.split("\\R")[0]);
    }
}
