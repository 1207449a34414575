// Build step, run by Maven at process-resources: writes every form of src/main/forms into the
// layout that GameCanvas.readEncryptedResource reads (a 4-byte big-endian length, then each byte
// stored as 127 - (b ^ 0xff)).
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class PackForms {
    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        for (File form : new File(args[0]).listFiles()) {
            byte[] data = Files.readAllBytes(form.toPath());
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(out, form.getName())));
            dos.writeInt(data.length);
            for (int i = 0; i < data.length; i++) {
                dos.write(127 - ((data[i] & 0xff) ^ 0xff));
            }
            dos.close();
        }
    }
}
