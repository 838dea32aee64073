/*
 * Command-line example that finds credentials.json on the classpath and parses it as JSON. It
 * prints to standard output the region or endpoint, the access key and the secret key from the
 * AWS, Ceph and ECS sections. Any failure is caught once and printed as a single message, whether
 * it is a missing file, a missing section or a value of the wrong type.
 */
package example;

import java.io.File;
import java.io.FileReader;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class CredReader {

    private static final String defaultCredentialFile = "credentials.json";

    public static void main(String[] args) {
        CredReader reader = new CredReader();

        reader.printCreds();
    }

    private void printCreds() {
        JSONParser parser = new JSONParser();

        try {
            ClassLoader classLoader = getClass().getClassLoader();
            // getResource returns null when the file is not on the classpath. The URL only yields
            // an openable path when the resource is a plain file rather than a jar entry.
            String fileName = new File(classLoader.getResource(defaultCredentialFile).toURI()).getPath();
            JSONObject jsonObject;
            // try-with-resources closes the reader as soon as parsing finishes, before any section
            // is read.
            try (FileReader fileReader = new FileReader(fileName)) {
                jsonObject = (JSONObject) parser.parse(fileReader);
            }

            // get returns null for an absent section, and the println calls below then throw a
            // NullPointerException that lands in the catch block.
            JSONObject awsJsonObject = (JSONObject) jsonObject.get("AWS");
            JSONObject cephJsonObject = (JSONObject) jsonObject.get("Ceph");
            JSONObject ecsJsonObject = (JSONObject) jsonObject.get("ECS");

            System.out.println("aws region: " + awsJsonObject.get("Region"));
            System.out.println("aws accesskey: " + awsJsonObject.get("AccessKey"));
            System.out.println("aws secretkey: " + awsJsonObject.get("SecretKey"));

            System.out.println("ceph endpoint: " + cephJsonObject.get("EndPoint"));
            System.out.println("ceph accesskey: " + cephJsonObject.get("AccessKey"));
            System.out.println("ceph secretkey: " + cephJsonObject.get("SecretKey"));

            System.out.println("ecs endpoint: " + ecsJsonObject.get("EndPoint"));
            System.out.println("ecs accesskey: " + ecsJsonObject.get("AccessKey"));
            System.out.println("ecs secretkey: " + ecsJsonObject.get("SecretKey"));

        } catch (Exception e) {
            System.out.print("Caught exception: " + e);
        }
    }
}
