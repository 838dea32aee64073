package example;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class CredReaderTest {

    @Test
    public void printsTheThreeSectionsOfTheClasspathCredentials() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            CredReader.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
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
}
